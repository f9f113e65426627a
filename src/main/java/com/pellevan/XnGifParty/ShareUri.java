/*
 * Builds a row of up to twelve share buttons inside a supplied root view and hands a media Uri to
 * other apps through ACTION_SEND intents. At construction, availableShare asks the package manager
 * which installed activities accept the MIME type and maps recognised package names to service
 * ids. initializeShareView then fills button slots in a fixed order through setShareItem and hides
 * the leftover slots. A click goes to the OnShareListener if one is set; otherwise shareFile uses
 * the Uri from setUri to show a save toast, open the system chooser, or offer only the apps whose
 * package matches the service name.
 */
package com.pellevan.XnGifParty;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareUri {
	private String mTag;
	/**
	 * This default is always the type used for the construction-time app query, because
	 * setMimeType can only be called once the constructor has finished. A later change affects
	 * sharing but not which buttons appear.
	 */
	private String mMimeType = "image/jpeg";
	private String mAppName;
	private Uri mUri;
	private OnShareListener mOnShareListener;
    /**
     * Assigned at the end of initializeShareView and read by enableService. It holds "send" plus
     * each service detected on the device, whether or not that service got a button.
     */
    private Map<Integer, ShareItem> mItems;
    private Activity mActivity;
    private View mRootView;

    public static final int SHARE_SAVE = 0;
    public static final int SHARE_SEND = 1;
    public static final int SHARE_EMAIL = 2;
    public static final int SHARE_FACEBOOK = 3;
    public static final int SHARE_TWITTER = 4;
    public static final int SHARE_TUMBLR = 5;
    public static final int SHARE_FLICKR = 6;
    public static final int SHARE_INSTAGRAM = 7;
    public static final int SHARE_EYEEM = 8;
    public static final int SHARE_OPENIN = 9;
    public static final int SHARE_WHATSAPP = 10;
    public static final int SHARE_HANGOUT = 11;
    public static final int SHARE_TELEGRAM = 12;
    public static final int SHARE_GOOGLEPLUS = 13;
    public static final int SHARE_SAVEMP4 = 14;
    public static final int SHARE_SAVEGIF = 15;

    /**
     * Slots are filled from index 0 upward, so a service's position depends on which earlier
     * services were present.
     */
    private static final int[] mShareId = {
        R.id.icon1,
        R.id.icon2,
        R.id.icon3,
        R.id.icon4,
        R.id.icon5,
        R.id.icon6,
        R.id.icon7,
        R.id.icon8,
        R.id.icon9,
        R.id.icon10,
        R.id.icon11,
        R.id.icon12,
    };

    public ShareUri(Activity a, View rootView)
    {
    	mActivity = a;
    	mRootView = rootView;

    	// The button row is built during construction, so the root view must already contain all
    	// twelve icon views.
    	initializeShareView(false);
    }

    public ShareUri(Activity a, View rootView, boolean as_video)
    {
    	mActivity = a;
    	mRootView = rootView;

    	initializeShareView(as_video);
    }

    public void setUri(Uri uri) {
    	mUri = uri;
    }

    public void setOnShareListener(OnShareListener listener)
    {
        mOnShareListener = listener;
    }

    
    public void setText(String app, String tag)
    {
    	mAppName = app;
    	mTag = tag;
    }
    
    public void setMimeType(String mime_type)
    {
        mMimeType = mime_type;
    }
    
	/**
	 * The name is the substring shareFile later matches against package and activity names.
	 * idButton stays -1 until setShareItem binds the item to a slot.
	 */
	private class ShareItem {
		private String mName;
		public int idButton;
		public int idDrawable;
		
		ShareItem(String name) {
			mName = name;
			idButton = -1;
		}
		
		String name() { return mName; }
	}

	/**
	 * Returns "send" unconditionally, plus one entry per recognised service. For each resolved
	 * activity, only the first matching branch runs, so branch order decides ties. A package
	 * containing "android.gm" maps to "gmail" before the general "mail" test is reached. "mail"
	 * only fills the email slot while it is still empty, but a later "android.gm" package
	 * overwrites it.
	 */
	private Map<Integer, ShareItem> availableShare()
	{
		final Intent share = new Intent(Intent.ACTION_SEND);
		share.setType(mMimeType);
		Map<Integer, ShareItem> items = new HashMap<Integer, ShareItem>();
		items.put(SHARE_SEND, new ShareItem("send"));
		List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(share, 0);
		if (!resInfo.isEmpty()){
		    for (ResolveInfo info : resInfo){
		        if (info.activityInfo.packageName.toLowerCase().contains("android.gm")) {
			        items.put(SHARE_EMAIL, new ShareItem("gmail"));
			    }
		        else if (info.activityInfo.packageName.toLowerCase().contains("com.whatsapp")) {
			        items.put(SHARE_WHATSAPP, new ShareItem("whatsapp"));
			    }
		        else if (info.activityInfo.packageName.toLowerCase().contains("eyeem")) {
			        items.put(SHARE_EYEEM, new ShareItem("eyeem"));
			    }
		        else if (info.activityInfo.packageName.toLowerCase().contains("mail") && !items.containsKey(SHARE_EMAIL)) {
			        items.put(SHARE_EMAIL, new ShareItem("mail"));
			    }
		        else if (info.activityInfo.packageName.toLowerCase().contains("face")) {
			        items.put(SHARE_FACEBOOK, new ShareItem("face"));
			    }
		        else if (info.activityInfo.packageName.toLowerCase().contains("twi") || info.activityInfo.name.toLowerCase().contains("twi")) {
			        items.put(SHARE_TWITTER, new ShareItem("twi"));
			    }
		        else if (info.activityInfo.packageName.toLowerCase().contains("tumblr")) {
			        items.put(SHARE_TUMBLR, new ShareItem("tumblr"));
			    }
		        else if (info.activityInfo.packageName.toLowerCase().contains("flickr")) {
			        items.put(SHARE_FLICKR, new ShareItem("flickr"));
			    }
		        else if (info.activityInfo.packageName.toLowerCase().contains("instagram")) {
			        items.put(SHARE_INSTAGRAM, new ShareItem("instagram"));
			    }
		        else if (info.activityInfo.packageName.toLowerCase().contains("com.google.android.talk")) {
			        items.put(SHARE_HANGOUT, new ShareItem("com.google.android.talk"));
			    }
		        else if (info.activityInfo.packageName.toLowerCase().contains("telegram.messenger")) {
			        items.put(SHARE_TELEGRAM, new ShareItem("telegram.messenger"));
			    }
		        else if (info.activityInfo.packageName.toLowerCase().contains("com.google.android.apps.plus")) {
			        items.put(SHARE_GOOGLEPLUS, new ShareItem("com.google.android.apps.plus"));
			    }
		    }
		}

		return items;
	}

	/**
	 * Records an analytics event, then shares like shareFile, but it has no null-Uri check and no
	 * save branch, so "savegif" would be treated as a package-name filter.
	 */
	private void share(String name, Uri uri)
	{
		AnalyticsHelper.sendEvent(mActivity, "UX", name);
		if (name.equals("send")) {
			// Launch the Share chooser
			final Intent sharingIntent = new Intent( android.content.Intent.ACTION_SEND);
	 		sharingIntent.setType(mMimeType);
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Made by " + mAppName);
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "" );
			sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
			mActivity.startActivity(Intent.createChooser(sharingIntent, "Share via"));
		} else {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
	
			final Intent share = new Intent(Intent.ACTION_SEND);
			share.setType(mMimeType);
			List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(share, 0);
			if (!resInfo.isEmpty()){
				for (ResolveInfo info : resInfo) {
					Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND); 
					targetedShare.setType(mMimeType);
					
					// The package name is not lowercased, but the activity name is. The service
					// name is used as given, so "twi" matches any package or lowercased activity
					// name containing "twi".
					if (info.activityInfo.packageName.contains(name) || info.activityInfo.name.toLowerCase().contains(name)) {
						targetedShare.putExtra(android.content.Intent.EXTRA_TEXT, mTag + " #pellevan");
		                targetedShare.putExtra(android.content.Intent.EXTRA_SUBJECT, "Made by " + mAppName);
		                targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
		                targetedShare.setPackage(info.activityInfo.packageName);
		                targetedShareIntents.add(targetedShare);
					}
				}
				if (targetedShareIntents.size() != 0) {
					// The first matching intent becomes the chooser's main target, and the rest
					// are added as initial intents, so the chooser lists only matching apps. If
					// nothing matches, no activity is started.
					Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
					mActivity.startActivity(chooserIntent);
				}
			}
			
		}
	}

	// Binds the next free share button to the given service; returns the next free button index
	private int setShareItem(final Map<Integer, ShareItem> items, final int id, int idx, int id_drawable, int id_string)
	{
		// Once all twelve slots are used, this returns the array length, so later calls do nothing
		// and the hiding loop in initializeShareView runs zero times.
		if (idx >= mShareId.length) return mShareId.length;
	    final int id_button = mShareId[idx];
	    // The fixed save and open-in actions always get a slot. Every other service gets one only
	    // if availableShare detected it; otherwise idx is returned unchanged and the next service
	    // takes this slot.
	    if (items.containsKey(id) || id == SHARE_SAVE || id == SHARE_SAVEGIF || id == SHARE_SAVEMP4 || id == SHARE_OPENIN) {
	        idx++;
		    // The fixed actions have no map entry, so only detected services record their button
		    // and drawable.
		    if (items.get(id) != null) {
		        items.get(id).idButton = id_button;
		        items.get(id).idDrawable = id_drawable;
		    }
	        // The drawable goes in the top compound position, above the label text.
	        mRootView.findViewById(id_button).setVisibility(View.VISIBLE);
	        ((TextView)mRootView.findViewById(id_button)).setCompoundDrawablesWithIntrinsicBounds(0, id_drawable, 0, 0);
	        ((TextView)mRootView.findViewById(id_button)).setText(id_string);
		    // "savegif" and "savemp4" reach shareFile's save branch, which only shows a toast with
		    // the Uri's path.
		    if (id == SHARE_SAVEGIF)
		    {
		    	mRootView.findViewById(id_button).setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			            Helper.startButtonAnim(mActivity, v, 1);
			            if (mOnShareListener != null) {
			            	mOnShareListener.OnShare("savegif");
			            } else {
			                shareOn("savegif");
			            }
			        }
			    });
			}
		    else if (id == SHARE_SAVEMP4)
		    {
		    	mRootView.findViewById(id_button).setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			            Helper.startButtonAnim(mActivity, v, 1);
			            if (mOnShareListener != null) {
			            	mOnShareListener.OnShare("savemp4");
			            } else {
			                shareOn("savemp4");
			            }
			        }
			    });
			}
		    else if (id == SHARE_OPENIN)
		    {
		    	// Open-in uses the "send" name, which opens the unfiltered system chooser instead
		    	// of filtering by package.
		    	mRootView.findViewById(id_button).setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			            Helper.startButtonAnim(mActivity, v, 1);
			            if (mOnShareListener != null) {
			            	mOnShareListener.OnShare("send");
			            } else {
			                shareOn("send");
			            }
			        }
			    });
			}
			else
			{
				mRootView.findViewById(id_button).setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			            Helper.startButtonAnim(mActivity, v, 1);
			            if (mOnShareListener != null) {
			            	// This branch is only reached for ids that are keys in the captured
			            	// map, so items.get(id) is non-null here. The map is never changed
			            	// after construction.
			            	mOnShareListener.OnShare(items.get(id).name());
			            } else {
			                shareOn(items.get(id).name());
			            }
			        }
			    });
			}
		}
		// idx is advanced only when a button was bound.
		return idx;
	}
	
    /**
     * Does nothing when uri is null, which is the case if setUri was never called. The "send"
     * branch sets the subject "Made by", while the targeted branch sets "Edited with".
     */
    public void shareFile(String name, Uri uri)
    {

    	if (uri != null) {

			// No file is written here; the caller is expected to have saved already, and this only
			// reports the Uri path.
			if (name.equals("save") || name.equals("savegif") || name.equals("savemp4")) {
				Toast.makeText(mActivity, uri.getPath() + " saved", Toast.LENGTH_SHORT).show();
			} else if (name.equals("send")) {
				// Launch the Share chooser
				final Intent sharingIntent = new Intent( android.content.Intent.ACTION_SEND);
		 		sharingIntent.setType(mMimeType);
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Made by " + mAppName);
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "" );
				sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
				mActivity.startActivity(Intent.createChooser(sharingIntent, "Share via"));
			} else {
				List<Intent> targetedShareIntents = new ArrayList<Intent>();
	
				final Intent share = new Intent(Intent.ACTION_SEND);
				share.setType(mMimeType);
				List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(share, 0);
				if (!resInfo.isEmpty()){
					for (ResolveInfo info : resInfo){
						Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND); 
						targetedShare.setType(mMimeType);
						
						// Each matching activity yields its own intent restricted to that package,
						// so an app with several matching activities appears more than once.
						if (info.activityInfo.packageName.contains(name) || info.activityInfo.name.toLowerCase().contains(name)) {
							targetedShare.putExtra(android.content.Intent.EXTRA_TEXT, mTag + " #pellevan");
			                targetedShare.putExtra(android.content.Intent.EXTRA_SUBJECT, "Edited with " + mAppName);
			                targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
			                targetedShare.setPackage(info.activityInfo.packageName);
			                targetedShareIntents.add(targetedShare);
						}
					}
				    if (targetedShareIntents.size() != 0) {
				    	// The first intent is removed before the rest are converted, so it is not
				    	// listed twice in the chooser.
				    	Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
				    	chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
				    	mActivity.startActivity(chooserIntent);
				    }
				}
			}
    	}
    }
    
    private void shareOn(String name) {
    	shareFile(name, mUri);
    }

	/**
	 * Slot order is fixed: the two save buttons (video mode only), then email, twitter, telegram,
	 * facebook, instagram, hangout and open-in. For example, with as_video false and only email
	 * and twitter apps found, email takes slot 0, twitter slot 1 and open-in slot 2, and slots 3
	 * to 11 are hidden. At most nine slots are filled, so at least three are always hidden.
	 */
	private void initializeShareView(boolean as_video)
	{

		final Map<Integer, ShareItem> items = availableShare();

		int idx = 0;
		if (as_video) {
		    idx = setShareItem(items, SHARE_SAVEMP4, idx, R.drawable.button_savevideo, R.string.share_save_video);
		    idx = setShareItem(items, SHARE_SAVEGIF, idx, R.drawable.button_savegif, R.string.share_save_gif);
		}
	    idx = setShareItem(items, SHARE_EMAIL, idx, R.drawable.button_email, R.string.share_email);
		idx = setShareItem(items, SHARE_TWITTER, idx, R.drawable.button_twitter, R.string.share_twitter);
		idx = setShareItem(items, SHARE_TELEGRAM, idx, R.drawable.button_telegram, R.string.share_telegram);
	    idx = setShareItem(items, SHARE_FACEBOOK, idx, R.drawable.button_facebook, R.string.share_facebook);
	    idx = setShareItem(items, SHARE_INSTAGRAM, idx, R.drawable.button_instagram, R.string.share_instagram);
		idx = setShareItem(items, SHARE_HANGOUT, idx, R.drawable.button_hangout, R.string.share_hangout);
		idx = setShareItem(items, SHARE_OPENIN, idx, R.drawable.button_openin, R.string.share_openin);
		// Hides every slot past the last one filled, so unused icons take no layout space.
		for (int i = idx; i < mShareId.length; i++)
	        mRootView.findViewById(mShareId[i]).setVisibility(View.GONE);

		mItems = items;
	}

	/**
	 * Must be called after construction, because mItems is set there. Detected services without a
	 * slot, such as tumblr or the "send" entry, keep idButton -1 and are skipped. A disabled
	 * button is also drawn with gray text.
	 */
	void enableService(int id, boolean enable)
	{
		// Only services that have a map entry and a button can be toggled. The fixed save and
		// open-in actions are not in the map, so they are ignored.
		if (mItems.get(id) != null && mItems.get(id).idButton != -1) {
			mRootView.findViewById(mItems.get(id).idButton).setEnabled(enable);
			((TextView) mRootView.findViewById(mItems.get(id).idButton))
					.setTextColor(enable ? Color.WHITE : Color.GRAY);
		}
	}

	/**
	 * Receives "savegif", "savemp4", "send" or a detected service name such as "twi", and replaces
	 * the default sharing for button clicks.
	 */
	public interface OnShareListener {
	    public void OnShare(String name);
	}
}
