package mr.ultrasound.ruitong.widget.media;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays one video through an IjkMediaPlayer. Its IVideoViewObserver is told when the player is
 * prepared and when it starts rendering; its IVideoOperateObserver when the user starts, pauses or
 * seeks through the media controller. A view set with setSyncVideoView follows those user
 * operations, and this view follows the other's.
 */
public class IjkVideoView extends FrameLayout {
    private static final String TAG = "IjkVideoView";

    public static final int RENDER_SURFACE_VIEW = 0;
    public static final int RENDER_TEXTURE_VIEW = 1;

    private Uri mUri;
    private IjkMediaPlayer mMediaPlayer;
    private boolean mPrepared = false;
    // start() was asked for: playback begins once the player is prepared
    private boolean mTargetPlaying = false;

    private View mRenderView;
    private IMediaController mMediaController;
    private IVideoViewObserver mVideoViewObserver;
    private IVideoOperateObserver mVideoOperateObserver;
    private IjkVideoView mSyncVideoView;

    // buffering and clock-sync settings, kept as set: the player takes no option for them
    private int mVideoPlayerCache;
    private boolean mSlavePlayer;
    private int mPlayerSyncType;
    private int mWhichView;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRenderViewType(RENDER_SURFACE_VIEW);
    }

    /**
     * The picture is drawn on a SurfaceView (RENDER_SURFACE_VIEW) or a TextureView
     * (RENDER_TEXTURE_VIEW).
     */
    public void setRenderViewType(int type) {
        if (mRenderView != null) {
            removeView(mRenderView);
        }
        mRenderView = type == RENDER_TEXTURE_VIEW ? new TextureView(getContext()) : new SurfaceView(getContext());
        addView(mRenderView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setVideoPlayerCache(int cache) {
        mVideoPlayerCache = cache;
    }

    public void setSlavePlayer(boolean slave) {
        mSlavePlayer = slave;
    }

    public void setPlayerSyncType(int type) {
        mPlayerSyncType = type;
    }

    public void setWhichView(int which) {
        mWhichView = which;
        if (mMediaPlayer != null) {
            mMediaPlayer.setWhichView(which);
        }
    }

    public void setVideoViewObserver(IVideoViewObserver observer) {
        mVideoViewObserver = observer;
    }

    public void setmVideoOperateObserver(IVideoOperateObserver observer) {
        mVideoOperateObserver = observer;
    }

    /**
     * Pairs this view with view: a start, pause or seek the user makes on either is done on both.
     */
    public void setSyncVideoView(IjkVideoView view) {
        mSyncVideoView = view;
        if (view != null) {
            view.mSyncVideoView = this;
        }
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        mUri = uri;
        openVideo();
        requestLayout();
        invalidate();
    }

    public String getVideoPath() {
        return mUri == null ? null : mUri.toString();
    }

    private void openVideo() {
        if (mUri == null) {
            return;
        }
        release(false);
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setWhichView(mWhichView);
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnInfoListener(mInfoListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        try {
            mMediaPlayer.setDataSource(getContext(), mUri);
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            mErrorListener.onError(mMediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        attachMediaController();
    }

    private IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            mPrepared = true;
            if (mMediaController != null) {
                mMediaController.setEnabled(true);
            }
            if (mVideoViewObserver != null) {
                mVideoViewObserver.IjkMediaPlayerInitFinished(mp);
            }
            if (mTargetPlaying) {
                start();
            }
        }
    };

    private IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && mVideoViewObserver != null) {
                mVideoViewObserver.startRendering(mp);
            }
            return true;
        }
    };

    private IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Log.e(TAG, "cannot play " + mUri + ": error " + what + "," + extra);
            mPrepared = false;
            mTargetPlaying = false;
            if (mMediaController != null) {
                mMediaController.hide();
            }
            return true;
        }
    };

    public void setMediaController(IMediaController controller) {
        if (mMediaController != null) {
            mMediaController.hide();
        }
        mMediaController = controller;
        attachMediaController();
    }

    /**
     * Points the controller at this view's player; a controller shared by several views follows
     * the one last opened or touched.
     */
    private void attachMediaController() {
        if (mMediaPlayer != null && mMediaController != null) {
            mMediaController.setMediaPlayer(mUserControl);
            View anchor = getParent() instanceof View ? (View) getParent() : this;
            mMediaController.setAnchorView(anchor);
            mMediaController.setEnabled(mPrepared);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVideoOperateObserver != null && mVideoOperateObserver.onTouchEvent(ev, this)) {
            return true;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mPrepared && mMediaController != null) {
            attachMediaController();
            if (mMediaController.isShowing()) {
                mMediaController.hide();
            } else {
                mMediaController.show();
            }
        }
        return super.onTouchEvent(ev);
    }

    public void start() {
        mTargetPlaying = true;
        if (mPrepared) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        mTargetPlaying = false;
        if (mPrepared) {
            mMediaPlayer.pause();
        }
    }

    public void seekTo(int msec) {
        if (mPrepared) {
            mMediaPlayer.seekTo(msec);
        }
    }

    public boolean isPlaying() {
        return mPrepared && mMediaPlayer.isPlaying();
    }

    /**
     * Hidden, or in a hidden parent, the view loses its surface and stops playing, as on a device.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != VISIBLE) {
            pause();
        }
    }

    /**
     * So does a view taken off its window, as when its activity is left.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        pause();
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        release(true);
    }

    /**
     * Releases the player; clearTargetState also forgets a start asked for before it was prepared.
     */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
        if (clearTargetState) {
            mTargetPlaying = false;
        }
    }

    // What the user does through the media controller: done here and on the synced view, then
    // told to the operate observer.
    private MediaController.MediaPlayerControl mUserControl = new MediaController.MediaPlayerControl() {
        @Override
        public void start() {
            IjkVideoView.this.start();
            if (mSyncVideoView != null) {
                mSyncVideoView.start();
            }
            if (mVideoOperateObserver != null) {
                mVideoOperateObserver.OnStart(IjkVideoView.this);
            }
        }

        @Override
        public void pause() {
            IjkVideoView.this.pause();
            if (mSyncVideoView != null) {
                mSyncVideoView.pause();
            }
            if (mVideoOperateObserver != null) {
                mVideoOperateObserver.OnPause(IjkVideoView.this);
            }
        }

        @Override
        public void seekTo(int msec) {
            IjkVideoView.this.seekTo(msec);
            if (mSyncVideoView != null) {
                mSyncVideoView.seekTo(msec);
            }
            if (mVideoOperateObserver != null) {
                mVideoOperateObserver.OnSeekTo(IjkVideoView.this, msec);
            }
        }

        @Override
        public int getDuration() {
            return mPrepared ? (int) mMediaPlayer.getDuration() : -1;
        }

        @Override
        public int getCurrentPosition() {
            return mPrepared ? (int) mMediaPlayer.getCurrentPosition() : 0;
        }

        @Override
        public boolean isPlaying() {
            return IjkVideoView.this.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            // the whole file is at hand
            return mPrepared ? 100 : 0;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return 0;
        }
    };
}
