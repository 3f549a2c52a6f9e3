/*
 * Declares callbacks for when rendering starts and when player initialization finishes.
 */
package mr.ultrasound.ruitong.widget.media;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public interface IVideoViewObserver {

    public void startRendering(IMediaPlayer mediaPlayer);

    public void IjkMediaPlayerInitFinished(IMediaPlayer mediaPlayer);
}
