// Plain stand-in for the ijkplayer video player's interface (tv.danmaku.ijk.media.player), a
// native library no package registry serves. Own minimal code, not the library's: the calls the
// app's IjkVideoView makes.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

/**
 * A media player: set a data source, prepare it (asynchronously), then start, pause and seek.
 */
public interface IMediaPlayer {
	/** onInfo what: the first video frame was rendered. Same value as android's MediaPlayer. */
	int MEDIA_INFO_VIDEO_RENDERING_START = 3;
	/** onError what: the source could not be read or played. Same value as android's MediaPlayer. */
	int MEDIA_ERROR_UNKNOWN = 1;

	void setDataSource(Context context, Uri uri) throws IOException;

	void prepareAsync();

	void start();

	void pause();

	void stop();

	void seekTo(long msec);

	void release();

	boolean isPlaying();

	long getCurrentPosition();

	long getDuration();

	void setOnPreparedListener(OnPreparedListener listener);

	void setOnInfoListener(OnInfoListener listener);

	void setOnErrorListener(OnErrorListener listener);

	interface OnPreparedListener {
		void onPrepared(IMediaPlayer mp);
	}

	interface OnInfoListener {
		boolean onInfo(IMediaPlayer mp, int what, int extra);
	}

	interface OnErrorListener {
		boolean onError(IMediaPlayer mp, int what, int extra);
	}
}
