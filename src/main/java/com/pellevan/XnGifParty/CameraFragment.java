/*
 * Records short bursts of camera preview frames into native GIF slots, one slot per pane of the
 * chosen layout. initCapture sets the layout, pane count and native output, show picks the pane
 * and its overlays, and startCapture opens that pane's native slot. The preview callback then
 * passes throttled frames to invokeAddFrame until enough are kept, and finishCapture closes the
 * slot and tells OnCaptureFinishedListener. The preview is built in onResume and removed in
 * onPause, so frames only arrive while the fragment is resumed.
 */
package com.pellevan.XnGifParty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ch.halcyon.squareprogressbar.SquareProgressView;

import java.io.File;

public class CameraFragment extends Fragment {

	static {
		System.loadLibrary("xngif");
	}

	private CameraHelper mCameraHelper;

	private int mCameraId = 0;
	private CameraView mPreview;

	private OrientationEventListener mOrientationEventListener = null;
	private int mCurrentOrientation = 0;
	private int mOrientationCompensation = 0;

	/**
	 * mCaptureIsRunning gates frame intake and close(); mRecordingStarted blocks tap-to-start and
	 * camera switching during a run. Both are set in startCapture and cleared in finishCapture or
	 * on cancel.
	 */
	private boolean mCaptureIsRunning = false;
	private boolean mRecordingStarted = false;
	private int mCaptureCount;
	/**
	 * One flag per pane, allocated by initCapture with reset; hasAllCapture and finishCapture read
	 * it, so neither may run before that.
	 */
	private boolean[] mCaptureStatus;
	/**
	 * Pane being recorded, set by show and passed to invokeStart and invokeAddFrame.
	 */
	private int mCaptureIndex;

	/**
	 * Counts kept frames starting from 1; a run ends once it exceeds mPhotoNeeded.
	 */
	private int mPhotoIndex = 0;
	private int mPhotoNeeded = 20;
	/**
	 * The minimum gap in milliseconds between two accepted frames: 100 ms allows at most 10 frames
	 * per second.
	 */
	private int mCaptureFrameInterval = 100;

	private int mLayout = LAYOUT_GRID4;

	/**
	 * Layout codes stored by initCapture and passed to invokeInit: GRID4 gives four panes, ONE
	 * gives one, HORZ2 and VERT2 give two.
	 */
	public static int LAYOUT_GRID4 = 0;
	public static int LAYOUT_HORZ2 = 1;
	public static int LAYOUT_VERT2 = 2;
	public static int LAYOUT_ONE = 3;

	public native static int invokeInit(int layout, String path, int quality,
			int rotation, int flip);

	public static native int invokeAddFrame(int index, byte[] buffer, int width,
			int height);

	public static native int invokeStart(int index, int orientation);

	public static native int invokeFinish();

	public static native int invokeGetNumberOfFrames();

	public static native int invokeGetFrameWidth();

	public static native int invokeGetFrameHeight();

	public static native int invokeSwap(int index1, int index2);

	/**
	 * GifView fills a bitmap it allocates through this call and treats a return of 0 as success.
	 */
	public native static int invokeGetFrame(int index, int frame,
			Bitmap bitmap, int effect);

	public static native int invokeCheckSize(int width, int height);

	public static native int invokeGifCreate(String path, int width,
			int height, int effector);

	public native static int invokeGifCreateStart(String path, int width,
			int height);

	public native static int invokeGifCreateFinish();

	public static native int invokeGifCreateStep(int frame, int delay,
			Bitmap bitmap);

	private OnFragmentInteractionListener mListener;

	public interface OnCaptureFinishedListener {
		void onCaptureFinished();

		void onCaptureCancelled();
	}

	OnCaptureFinishedListener mCallback;

	public void setOnCaptureFinishedListener(OnCaptureFinishedListener callback) {
		mCallback = callback;
	}

	public static CameraFragment newInstance(String param1, String param2) {
		CameraFragment fragment = new CameraFragment();
		return fragment;
	}

	public CameraFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created here because onCreate runs before onCreateView, and init() asks it which cameras
		// exist.
		mCameraHelper = new CameraHelper(getContext());
	}

	@Override
	public void onResume() {
		super.onResume();
		// openCamera adds the preview into the view built by onCreateView, which already exists
		// when the fragment resumes.
		openCamera(mCameraId);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the camera and detaches the preview on every pause; onResume builds a new one.
		closeCamera();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_camera, container, false);
		init(view);
		return view;
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	public int getCameraId() {
		return mCameraId;
	}

	/**
	 * Prepares the screen for pane index: switch and flash buttons follow show_buttons, the square
	 * progress resets to 0, the overlay masks the other pane of a two-pane layout, and the
	 * progress image marks the active pane. For example, LAYOUT_HORZ2 with index 1 hides
	 * HIDE_HORZ_1 and shows progress_2_2. The progress image is hidden for LAYOUT_ONE or when
	 * buttons are hidden.
	 */
	public void show(boolean show_buttons, int index) {

		mCaptureIndex = index;
		getView().setVisibility(View.VISIBLE);
		getView().findViewById(R.id.button_switch).setVisibility(
				show_buttons ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.button_flash).setVisibility(
				show_buttons ? View.VISIBLE : View.GONE);
		SquareProgressView squareProgressBar = getView()
				.findViewById(R.id.sprogressbar);
		squareProgressBar.setProgress(0);

		int area_to_hide = OverlayPreview.HIDE_NONE;
		if (mLayout == LAYOUT_HORZ2) {
			if (mCaptureIndex == 0) {
				area_to_hide = OverlayPreview.HIDE_HORZ_2;
			} else {
				area_to_hide = OverlayPreview.HIDE_HORZ_1;
			}
		} else if (mLayout == LAYOUT_VERT2) {
			if (mCaptureIndex == 0) {
				area_to_hide = OverlayPreview.HIDE_VERT_2;
			} else {
				area_to_hide = OverlayPreview.HIDE_VERT_1;
			}

		}
		((OverlayPreview) getView().findViewById(R.id.overlay_preview))
				.hideArea(area_to_hide);
		ImageView view = getView().findViewById(R.id.progress);
		// Fallback when index matches no case below: progress_0 for the grid, progress_2_0 for any
		// other layout.
		int id = mLayout == LAYOUT_GRID4 ? R.drawable.progress_0
				: R.drawable.progress_2_0;
		if (mLayout == LAYOUT_GRID4) {
			switch (index) {
			case 0:
				id = R.drawable.progress_1;
				break;
			case 1:
				id = R.drawable.progress_2;
				break;
			case 2:
				id = R.drawable.progress_3;
				break;
			case 3:
				id = R.drawable.progress_4;
				break;
			}
		} else if (mLayout == LAYOUT_HORZ2 || mLayout == LAYOUT_VERT2) {
			switch (index) {
			case 0:
				id = R.drawable.progress_2_1;
				break;
			case 1:
				id = R.drawable.progress_2_2;
				break;
			}
		}
		view.setImageResource(id);

		getView().findViewById(R.id.progress).setVisibility(
				mLayout == LAYOUT_ONE || !show_buttons ? View.GONE
						: View.VISIBLE);
	}

	private void updateOverlay() {

	}

	/**
	 * A running capture is finished first, so its native slot is closed and marked recorded before
	 * the view is hidden.
	 */
	public void close() {
		if (mCaptureIsRunning) {
			finishCapture();
		}
		getView().setVisibility(View.GONE);
	}

	/**
	 * True only when every pane has been recorded.
	 */
	public boolean hasAllCapture() {

		for (int i = 0; i < mCaptureStatus.length; i++) {
			if (!mCaptureStatus[i]) {
				return false;
			}
		}
		return true;
	}

	public void initCapture(int layout) {
		initCapture(layout, true);
	}

	/**
	 * Sets the layout and pane count, creates the output folder, and derives rot from the display
	 * orientation and camera facing. With reset, native state is reinitialized into that folder
	 * and all pane flags are cleared; without it, as after a camera switch, recorded panes are
	 * kept and only the start and cancel buttons are reset.
	 */
	private void initCapture(int layout, boolean reset) {

		mLayout = layout;
		int count;

		if (layout == LAYOUT_GRID4) {
			count = 4;
		} else if (layout == LAYOUT_ONE) {
			count = 1;
		} else {
			count = 2;
		}
		String saved_folder = SettingsHelper.getOutputFolder(getActivity());
        File mediaStorageDir = new File(saved_folder);
        // mkdir creates only the last directory level; an existing folder is left as it is.
        mediaStorageDir.mkdir();
		
		int rot = 0;
		if (mPreview != null) {
			// Back camera: 90 gives 6, 180 gives 3, 270 or -90 gives 8, anything else 1. The front
			// camera starts from 4, 3, 2 or 7 for the same cases.
			switch (CameraHelper.getDisplayOrientation(-mCurrentOrientation,
					mCameraId)) {
			case 90:
				if (mPreview.isFacing())
					rot = 4;
				else
					rot = 6;
				break;
			case 180:
				rot = 3;
				break;
			case 270:
			case -90:
				if (mPreview.isFacing())
					rot = 2;
				else
					rot = 8;
				break;
			default:
				if (mPreview.isFacing())
					rot = 7;
				else
					rot = 1;
				break;
			}
			// For the front camera the four exact angles replace the first result, e.g. 180
			// becomes 4 instead of 3; -90 keeps the 2 set above.
			if (mPreview.isFacing()) {
				// reverser axe x (front)
				switch (CameraHelper.getDisplayOrientation(-mCurrentOrientation,
						mCameraId)) {
				case 0:
					rot = 2;
					break;
				case 180:
					rot = 4;
					break;
				case 90:
					rot = 7;
					break;
				case 270:
					rot = 5;
					break;
				}
				// pas de camera arrière (tablette), reverser l'axe
				if (!mCameraHelper.hasBackCamera()
						&& CameraHelper.getDisplayRotation(getActivity()) == 270) {
					rot = 0;
				}
			}

		}
		if (reset) {
			this.invokeInit(mLayout, saved_folder, 85, rot, 1);
			mCaptureCount = count;
			mCaptureStatus = new boolean[count];
			for (int i = 0; i < mCaptureStatus.length; i++) {
				mCaptureStatus[i] = false;
			}
		}

		getView().findViewById(R.id.button_start).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.button_cancel).setVisibility(View.GONE);

	}

	/**
	 * Does nothing without a preview. Otherwise it marks the run active, resets and tints the
	 * progress bar, swaps start for cancel, recomputes rot the same way initCapture does for the
	 * current orientation and camera, and opens native slot mCaptureIndex with it.
	 */
	public void startCapture() {
		if (mPreview != null) {
			mCaptureIsRunning = true;
			mRecordingStarted = true;
			mPhotoIndex = 1;
			SquareProgressView squareProgressBar = getView()
					.findViewById(R.id.sprogressbar);
			squareProgressBar.setProgress(0);
			squareProgressBar.setColor(Color.rgb(0xfb, 0x69, 0x6a));
			getView().findViewById(R.id.button_start).setVisibility(View.GONE);
			getView().findViewById(R.id.button_cancel).setVisibility(
					View.VISIBLE);
			int rot;

			switch (CameraHelper.getDisplayOrientation(-mCurrentOrientation,
					mCameraId)) {
			case 90:
				if (mPreview.isFacing())
					rot = 4;
				else
					rot = 6;
				break;
			case 180:
				rot = 3;
				break;
			case 270:
			case -90:
				if (mPreview.isFacing())
					rot = 2;
				else
					rot = 8;
				break;
			default:
				if (mPreview.isFacing())
					rot = 7;
				else
					rot = 1;
				break;
			}
			if (mPreview.isFacing()) {
				// reverser axe x (front)
				switch (CameraHelper.getDisplayOrientation(-mCurrentOrientation,
						mCameraId)) {
				case 0:
					rot = 2;
					break;
				case 180:
					rot = 4;
					break;
				case 90:
					rot = 7;
					break;
				case 270:
					rot = 5;
					break;
				}
				// pas de camera arrière (tablette), reverser l'axe
				if (!mCameraHelper.hasBackCamera()
						&& CameraHelper.getDisplayRotation(getActivity()) == 270) {
					rot = 0;
				}
			}

			this.invokeStart(mCaptureIndex, rot);
		}
	}

	/**
	 * Clears both run flags first so the frame callback stops feeding frames, then closes the
	 * native slot. The pane flag is set before the listener runs, so onCaptureFinished can already
	 * see it through hasAllCapture.
	 */
	private void finishCapture() {
		mCaptureIsRunning = false;
		mRecordingStarted = false;
		String saved_folder = SettingsHelper.getOutputFolder(getActivity());
		File mediaStorageDir = new File(saved_folder);

		this.invokeFinish();

		mCaptureStatus[mCaptureIndex] = true;

		if (mCallback != null) {
			mCallback.onCaptureFinished();
		}

		getView().findViewById(R.id.button_start).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.button_cancel).setVisibility(View.GONE);
	}

    private CameraView.FrameAvailableCallback mFrameAvailableCallback =
            new CameraView.FrameAvailableCallback() {
            	// Time of the last kept frame; it starts at 0, so the first frame after creation
            	// always passes the interval test.
            	private long mCurrentTime = 0;
                @Override
                public void onFrameAvailable(byte[] data, int width, int height) {
					// A frame is only kept while a capture runs and at least mCaptureFrameInterval
					// ms have passed since the last kept frame.
					if (mCaptureIsRunning && (mPhotoIndex == 0 || System.currentTimeMillis() - mCurrentTime >= mCaptureFrameInterval)) {
						mCurrentTime = System.currentTimeMillis();
						invokeAddFrame(mCaptureIndex,
								data, width,
								height);
						// Trace with mPhotoNeeded 20: startCapture sets 1, the first kept frame
						// makes it 2 and shows 10%, and the twentieth kept frame makes it 21,
						// above 20, so the run ends with the bar at 105%.
						mPhotoIndex++;
						SquareProgressView squareProgressBar = getView()
								.findViewById(R.id.sprogressbar);
						squareProgressBar.setProgress(mPhotoIndex * 100.0
								/ mPhotoNeeded);

						if (mPhotoIndex > mPhotoNeeded) {
							finishCapture();
						}
					}
                }
            };

    /**
     * Wires click handlers for a newly created view. Tapping the overlay and pressing start both
     * begin a run, each guarded by a different flag; camera switching is offered only when both a
     * front and a back camera exist, otherwise its button is hidden.
     */
    private void init(View view) {
		view.findViewById(R.id.view_parent).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});

		view.findViewById(R.id.overlay_preview).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!mRecordingStarted) {
							startCapture();
						}
					}
				});
		view.findViewById(R.id.button_flash).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
		if (mCameraHelper.hasFrontCamera() && mCameraHelper.hasBackCamera()) {
			view.findViewById(R.id.button_switch).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View _view) {
							if (!mRecordingStarted && mPreview != null) {
								// Moves to the next camera id and wraps: with two cameras, id 1
								// becomes 0.
								mCameraId = (mPreview.getCameraId() + 1)
										% mCameraHelper.getNumberOfCameras();
								// The old preview is stopped and removed before the new one is
								// added, so the container holds a single preview.
								mPreview.stop();
								((ViewGroup) view
										.findViewById(R.id.camera_preview))
										.removeView(mPreview);
								mPreview = null;
								// If the new CameraView throws, the exception is swallowed; with
								// mPreview still null, startCapture does nothing until the camera
								// is reopened.
								try {
									mPreview = new CameraView(getActivity(),
											mCameraId);
									mPreview.setFrameAvailableCallback(mFrameAvailableCallback);
									((ViewGroup) view
											.findViewById(R.id.camera_preview))
											.addView(mPreview);
									getView().findViewById(R.id.button_flash).setVisibility(
											mPreview.flashIsSupported() ? View.VISIBLE
													: View.GONE);
								} catch (Exception e) {
								}
								// Keeps recorded panes and native state; only the buttons are
								// reset.
								initCapture(mLayout, false);
							}
						}
					});
		} else
			view.findViewById(R.id.button_switch).setVisibility(View.GONE);

		view.findViewById(R.id.button_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Notifies first, then clears both run flags before close(), so close()
						// skips finishCapture and the aborted pane is not marked recorded.
						if (mCallback != null) {
							mCallback.onCaptureCancelled();
						}
						mCaptureIsRunning = false;
						mRecordingStarted = false;
						CameraFragment.this.close();
					}
				});

		view.findViewById(R.id.button_start).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!mCaptureIsRunning) {
							startCapture();
						}
					}
				});
		
	}

	public void openCamera(int cameraid) {
		openCamera(this.getView(), cameraid);
	}
	
	public void setCameraId(int cameraid) {
		mCameraId = cameraid;
	}
	
	/**
	 * A RuntimeException while building or attaching the preview is printed and not rethrown.
	 */
	private void openCamera(View view, int cameraid) {
		mCameraId = cameraid;
		try {
			mPreview = new CameraView(getActivity(), mCameraId);
			((ViewGroup) view.findViewById(R.id.camera_preview))
					.addView(mPreview);
			mPreview.setFrameAvailableCallback(mFrameAvailableCallback);
		} catch (final RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Without a preview this only clears the field, so repeated calls have no further effect.
	 */
	public void closeCamera() {
		if (mPreview != null) {
			mPreview.stop();
			((ViewGroup) getView().findViewById(R.id.camera_preview))
					.removeView(mPreview);
		}

		mPreview = null;
	}
}
