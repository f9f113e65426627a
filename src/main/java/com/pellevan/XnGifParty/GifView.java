/*
 * Plays frames held by the native capture library as an animation in an ImageView. One background
 * thread running GifPlayRunnable fetches each frame into a new bitmap, posts it to the UI thread
 * through mHandler, sleeps between frames and repeats passes while mIsPlayingGif is set. start
 * creates that thread or wakes a paused one, pause makes it wait on its lock, and stop wakes it,
 * ends its loops and joins it. OnResizeListener hears onResizeStarted when invokeCheckSize does
 * not return 1 at start, and onResizeFinished when it returns 1 after a pass.
 */
package com.pellevan.XnGifParty;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

/**
 * 
 * Use this class to display an animated GIF into an ImageView.
 * 
 */
public class GifView extends ImageView
{
	private boolean mIsPlayingGif = false;
	/**
	 * Latest frame, written by the playing thread and read by mUpdateResults on the UI thread.
	 */
	private Bitmap   mTmpBitmap;
	private int mEffect = 0;
	/**
	 * Frames per second; 10 gives a 100 ms sleep per frame.
	 */
	private int mFPS = 10;
	private int mDirection = DIRECTION_NORMAL;

	private Thread mPlayingThread;
	private GifPlayRunnable mPlayingRunnable;

    final Handler mHandler = new Handler();
    // Need handler for callbacks to the UI thread

    // Create runnable for posting
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            // Skips a bitmap that has been recycled by the time the post runs.
            if (mTmpBitmap != null && !mTmpBitmap.isRecycled()) {
                setImageBitmap(mTmpBitmap);
            }
        }
    };

    final Handler mSizeHandler = new Handler();
    final Runnable mSizeRunnable = new Runnable() {
        public void run() {
            if (mCallback != null) {
            	mCallback.onResizeFinished();
            }
        }
    };

    static boolean inter = false;

    public interface OnResizeListener
    {
    	public abstract void onResizeStarted();
        public abstract void onResizeFinished();
    }

    private OnResizeListener mCallback;

    public void setCallback(OnResizeListener callback)
    {
        mCallback = callback;
    }

    public GifView(Context context)
    {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private static final int DIRECTION_NORMAL = 0;
    private static final int DIRECTION_INVERSE = 1;
    private static final int DIRECTION_LOOP = 2;

    private volatile boolean mStopped = false;
    class GifPlayRunnable implements Runnable {
        @Override
        public void run()
        {
        	// Frame count and size are read once per thread, so frames captured later are only
        	// seen after stop and start create a new thread.
        	int n = CameraFragment.invokeGetNumberOfFrames();
        	int width = CameraFragment.invokeGetFrameWidth();
        	int height = CameraFragment.invokeGetFrameHeight();

        	do {
	            int ret = 0;
            	// Blocks here while paused; the for loop below leaves as soon as mPaused is set,
            	// so after onResume playback restarts at frame 0.
            	synchronized(mPauseLock) {
					while (mPaused) {
						try {
	   						mPauseLock.wait();
						} catch (InterruptedException e) {
						}
					}
				}

	            int nframes = n;
	            // LOOP runs 2n steps: with n = 5, f 0..4 shows frames 0..4 and f 5..9 shows 4..0,
	            // so the last frame appears twice in a row.
	            if (mDirection == DIRECTION_LOOP)
	            	nframes = n * 2;

	            for (int f = 0; f < nframes && mIsPlayingGif && !mPaused; ++f) {
			        Log.d("Xn", "Gif " + this);

			        if (mDirection == DIRECTION_LOOP)
			        	nframes = n * 2;
			        else
	                    nframes = n;

				    try {
	                    // A fresh ARGB_8888 bitmap per frame; an exception or OutOfMemoryError
	                    // drops that frame and the loop moves on.
	                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					    switch (mDirection) {
					    case DIRECTION_NORMAL:
				            ret = CameraFragment.invokeGetFrame(-1, f, bitmap, mEffect);
				            break;
					    case DIRECTION_INVERSE:
					    default:
				            ret = CameraFragment.invokeGetFrame(-1, n - f - 1, bitmap, mEffect);
				            break;
					    case DIRECTION_LOOP:
					    	// second half plays the frames backwards
					    	if (f >= n)
					            ret = CameraFragment.invokeGetFrame(-1, n - (f - n) - 1, bitmap, mEffect);
					    	else
					            ret = CameraFragment.invokeGetFrame(-1, f , bitmap, mEffect);
				            break;
					    }
	    	            // Only a 0 result is displayed; any other result leaves the previous frame
	    	            // on screen.
	    	            if (ret == 0) {
	    	            	mTmpBitmap = bitmap;
	    	            	mHandler.post(mUpdateResults);
	    	            }
				        try {
				            Thread.sleep(1000 / mFPS);
				        } catch (InterruptedException e) {
				            e.printStackTrace();
				        }
				    }
				    catch (Exception e1) {
				    } catch (OutOfMemoryError e) {
				    }
	            }

				// Runs after a full pass that was not cut short by a pause; a result of 1 posts
				// onResizeFinished.
				if (!mPaused && nframes > 0) {
					ret = CameraFragment.invokeCheckSize(width, height);
		            if (ret == 1) {
		            	mSizeHandler.post(mSizeRunnable);
		            }
				}

    			// Tells stop() that the current pass has ended; after joining the thread, stop() only
    			// spins on this flag while the thread is still alive.
    			synchronized (this) {
					mStopped = true;
				}
	        } while (mIsPlayingGif);
			Log.d("Xn", "THREAD finished");
        }
        
        private Object mPauseLock = new Object();
        private boolean mPaused = false;

        public void onPause() {
        	synchronized(mPauseLock) {
	            mPaused = true;
	        }
        }

        public void onResume() {
            synchronized(mPauseLock) {
                mPaused = false;
                mPauseLock.notifyAll();
            }
        }
    };

    /**
     * Does nothing when the native side holds no frames.
     */
    private void startPlayingThread()
    {
    	int nframes = CameraFragment.invokeGetNumberOfFrames();
    	if (nframes != 0) {
	    	Log.d("Xn", "THREAD start");
	    	
	    	mStopped = false;
	    	mIsPlayingGif = true;
	    	
	    	if (mPlayingRunnable != null) {
	    		mPlayingRunnable.onResume();
	    	} else {
		    	Log.d("Xn", "THREAD create");
		    	mPlayingRunnable = new GifPlayRunnable();
		    	mPlayingThread = new Thread(mPlayingRunnable);
				mPlayingThread.start();
	    	}
	    	if (mCallback != null) {
            	int width = CameraFragment.invokeGetFrameWidth();
            	int height = CameraFragment.invokeGetFrameHeight();
            	int ret = CameraFragment.invokeCheckSize(width, height);
	            // onResizeStarted is sent unless the size check already returns 1.
	            if (ret != 1)
	            	mCallback.onResizeStarted();
	        }
    	}
    }

    private void pausePlayingThread()
    {
    	if (mPlayingRunnable != null)
    		mPlayingRunnable.onPause();
    }

    public void pause()
    {
    	this.pausePlayingThread();
    }

    public void start()
    {
    	this.startPlayingThread();
    }

    /**
     * Force the gif to stop decoding.
     */
    public void stop()
    {
    	// onResume comes first so a thread waiting on the pause lock wakes up; clearing
    	// mIsPlayingGif then ends both loops, letting join return.
    	if (mPlayingRunnable != null) {
	    	mPlayingRunnable.onResume();
	    	mPlayingRunnable = null;

	        Log.d("Xn", "THREAD stop");
	    	mIsPlayingGif = false;
	    	mStopped = false;

	    	try {
	    		mPlayingThread.join();
    		} catch (Exception e) {
    		}

			synchronized(this) {
		    	while(!mStopped && mPlayingThread.isAlive()) {
		    	}
			}

	        mPlayingThread = null;
	        Log.d("Xn", "THREAD stop ok");
    	}
    }

    public void setFPS(int fps)
    {
    	mFPS = fps;
    }

    public void setEffect(int effect)
    {
    	mEffect = effect;
    }

}
