/*
 * Stand-in for the support library's Fragment, which no registry reachable here serves: the
 * framework's android.app.Fragment does the same work (getContext, getView, getActivity,
 * onAttach(Context) and the lifecycle).
 */
package android.support.v4.app;

/**
 * Unlike the support library's Fragment, this one extends the framework's.
 */
public class Fragment extends android.app.Fragment {
}
