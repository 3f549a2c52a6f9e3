/*
 * Configures an IjkVideoView as soon as it is constructed and registers itself as both the view's
 * operation observer and its rendering observer, so the view calls back into this object. Once the
 * player reports that initialization has finished, it sets the sync type and view selector and
 * then starts playback. The rendering callback only logs the value from the player, and the touch,
 * start, pause and seek callbacks take no action.
 */
package mr.ultrasound.ruitong.widget.media;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoViewConfiguration implements IVideoViewObserver, IVideoOperateObserver {
    private IjkVideoView videoView;

    public VideoViewConfiguration(IjkVideoView videoView) {
        this.videoView = videoView;
        // init dereferences videoView at once, so passing null fails here with a
        // NullPointerException.
        init();
    }

    private void init() {
        /* 缓存视频 */
        videoView.setVideoPlayerCache(14);
        /* 渲染类型 */
        videoView.setRenderViewType(IjkVideoView.RENDER_TEXTURE_VIEW);
        /* 设置操作观察者 */
        videoView.setmVideoOperateObserver(this);
        /* 设置渲染观察者 */
        videoView.setVideoViewObserver(this);
        videoView.setSlavePlayer(false);
        videoView.setWhichView(1);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event, View anchor) {
        return false;
    }

    @Override
    public void startRendering(IMediaPlayer mp) {
        // which stays 0 when mp is null or is not an IjkMediaPlayer, so the log then shows
        // which=0.
        int which = 0;
        if (mp != null) {
            if (mp instanceof IjkMediaPlayer) {
                IjkMediaPlayer ikjPlayer = (IjkMediaPlayer) mp;
                which = ikjPlayer.getWhichView();
            }
        }
        Log.d("ltt_test_start", "video startRendering, which=" + which);
    }

    @Override
    public void OnStart(View view) {
    }

    @Override
    public void OnPause(View view) {
    }

    @Override
    public void OnSeekTo(View view, int time) {
    }

    @Override
    public void IjkMediaPlayerInitFinished(IMediaPlayer mp) {
        Log.d("ltt_test_start", "video IjkMediaPlayerInitFinished");
        videoView.setPlayerSyncType(1);
        // This repeats the same setWhichView value that init applied, just before playback begins.
        videoView.setWhichView(1);
        // In this class, start is called only from this callback, after the sync type and view are
        // set.
        videoView.start();
    }

}
