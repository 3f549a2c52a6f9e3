/*
 * Plays one or two IjkVideoView streams full screen. The ultrasound video always fills the screen,
 * and a gesture video, when given, appears as a quarter-height overlay. Each player reports
 * readiness through IjkMediaPlayerInitFinished. With two videos, playback waits until both have
 * reported, then links them with setSyncVideoView and starts both. The OnStart, OnPause and
 * OnSeekTo callbacks copy each control action to the second view, and the button swaps which view
 * fills the screen.
 */
package mr.ultrasound.ruitong;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;

import mr.ultrasound.medsight.R;
import mr.ultrasound.ruitong.widget.media.AndroidMediaController;
import mr.ultrasound.ruitong.widget.media.IVideoOperateObserver;
import mr.ultrasound.ruitong.widget.media.IVideoViewObserver;
import mr.ultrasound.ruitong.widget.media.IjkVideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class SubActivity extends AppCompatActivity implements IVideoViewObserver, IVideoOperateObserver ,View.OnClickListener {

    private IjkVideoView videoView;
    private IjkVideoView videoView_2;

    private MediaController mc;
    private Button mSizeChangeButton;
    private AndroidMediaController mMediaController;

    /**
     * Set in onCreate from whether a non-empty gestureVideo extra arrived; it decides whether
     * videoView_2 is ever set up, started or mirrored.
     */
    private boolean doubleVideo = false;

    private String ultrasoundVideo;
    private String gestureVideo;
    private boolean mainView = true; /* true means ultrasound video is main view. */

    /**
     * Counts player-ready callbacks, so that in two-video mode playback starts only when the count
     * reaches 2.
     */
    private int playerInited = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        ultrasoundVideo = getIntent().getStringExtra("ultrasoundVideo");
        gestureVideo = getIntent().getStringExtra("gestureVideo");
        // A null or empty gesture URL both mean single-video mode.
        if (gestureVideo != null && !gestureVideo.isEmpty()) {
            doubleVideo = true;
        } else {
            doubleVideo = false;
        }

        super.onCreate(savedInstanceState);
        // Must come before setContentView, which follows a few lines later.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_sub);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int widthPixels = dm.widthPixels;
        int height = dm.heightPixels;

        mSizeChangeButton = (Button) findViewById(R.id.change);
        mSizeChangeButton.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        mMediaController = new AndroidMediaController(this, false);
        mMediaController.setSupportActionBar(actionBar);

        // The native player libraries are loaded before any view is given a URI and creates its
        // IjkMediaPlayer.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        videoView = (IjkVideoView) findViewById(R.id.video_view);
        videoView.setMediaController(mMediaController);
        videoView.setVideoURI(Uri.parse(ultrasoundVideo));
        videoView.setVideoViewObserver(this);

        if (doubleVideo) {
            videoView_2 = (IjkVideoView) findViewById(R.id.video_view_2);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView_2.getLayoutParams();
            // Overlay height is a quarter of the screen, for example 480 pixels on a
            // 1920-pixel-tall display.
            params.height = height / 4;
            videoView_2.setLayoutParams(params);
            videoView_2.bringToFront();
            videoView_2.setVideoURI(Uri.parse(gestureVideo));
            videoView_2.setVideoViewObserver(this);
            // Both views share one controller, so its controls drive the main view, and the
            // callbacks below copy each action to this one.
            videoView_2.setMediaController(mMediaController);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The main view is already released in onStop; only the optional second view is released
        // here.
        if (videoView_2 != null) {
            videoView_2.stopPlayback();
            videoView_2.release(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Released on every stop, so returning to this activity does not resume the main video.
        videoView.stopPlayback();
        videoView.release(true);
    }

    @Override
    public void IjkMediaPlayerInitFinished(IMediaPlayer mediaPlayer) {
        // In two-video mode the first callback only raises the count to 1, and the second raises
        // it to 2, which links and starts both views. Later callbacks push the count past 2 and
        // start nothing. In single mode every callback starts the main view.
        playerInited++;
        if (doubleVideo) {
            if (playerInited == 2) {
                videoView.setSyncVideoView(videoView_2);
                videoView.start();
                videoView_2.start();
            }
        } else {
            videoView.start();
        }

    }

    @Override
    public void OnStart(View view) {
        // The view argument is ignored; play, pause and seek are copied to the second view only
        // when it exists.
        if (doubleVideo) {
            videoView_2.start();
        }
    }

    @Override
    public void OnPause(View view) {
        if (doubleVideo) {
            videoView_2.pause();
        }
    }

    @Override
    public void OnSeekTo(View view, int msec) {
        if (doubleVideo) {
            videoView_2.seekTo(msec);
            // For example, seeking to 30 seconds sends 30000 msec to the second view and logs
            // "seekto 30000".
            Log.i("info", "seekto " + msec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev, View view) {
        // Returning false leaves touches unconsumed.
        return false;
    }

    @Override
    public void startRendering(IMediaPlayer mediaPlayer) {
        // which stays 0 on every path, so the debug line, logged only when a controller exists,
        // always reads which=0.
        int which = 0;

        if (mediaPlayer == null) {
            which = 0;
        } else {
            if (mediaPlayer instanceof IjkMediaPlayer) {
                IjkMediaPlayer ijkmp = (IjkMediaPlayer)mediaPlayer;
            }
        }

        if (mMediaController != null) {
            Log.d("ltt_test_start", "video startRendering, which=" + which);
        }
    }


    @Override
    public void onClick(View view) {
        // The second view only exists when two videos are shown
        if (videoView_2 == null) {
            return;
        }
        // On a 1080 by 1920 screen, the chosen main view becomes 1080 by 1920 and the other
        // becomes 270 by 480. Gravity RIGHT alone places it at the top right of the FrameLayout.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        if (mainView) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView_2.getLayoutParams();
            params.height = height;
            params.width = width;
            params.gravity = Gravity.CENTER;
            videoView_2.setLayoutParams(params);

            FrameLayout.LayoutParams params_2 = (FrameLayout.LayoutParams) videoView.getLayoutParams();
            params_2.height = height / 4;
            params_2.width = width / 4;
            params_2.gravity = Gravity.RIGHT;
            videoView.setLayoutParams(params_2);
            FrameLayout layout = (FrameLayout)findViewById(R.id.layout_first);
            FrameLayout layout_root = (FrameLayout) findViewById(R.id.layout_root);
            // Raises layout_first in the drawing order of layout_root.
            layout_root.bringChildToFront(layout);
            // Toggling mainView makes the next click reverse the swap.
            mainView = false;
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
            params.height = height;
            params.width = width;
            params.gravity = Gravity.CENTER;
            videoView.setLayoutParams(params);

            FrameLayout.LayoutParams params_2 = (FrameLayout.LayoutParams) videoView_2.getLayoutParams();
            params_2.height = height / 4;
            params_2.width = width / 4;
            params_2.gravity = Gravity.RIGHT;
            videoView_2.setLayoutParams(params_2);
            FrameLayout layout = (FrameLayout)findViewById(R.id.layout_second);
            FrameLayout layout_root = (FrameLayout) findViewById(R.id.layout_root);
            layout_root.bringChildToFront(layout);
            mainView = true;
        }
    }
}
