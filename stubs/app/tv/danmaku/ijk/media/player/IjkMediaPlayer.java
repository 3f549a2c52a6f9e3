// Plain stand-in for ijkplayer's player (tv.danmaku.ijk.media.player.IjkMediaPlayer), a native
// library no package registry serves. Own minimal code, not the library's. It decodes and draws
// nothing, but keeps a real player state: the data source, prepared, playing, the position (from
// the uptime clock while playing) and the file's duration, read from the file's own header (AVI:
// the main header's microseconds per frame times total frames; MP4: the movie header's duration
// over its time scale). A file whose header it cannot read is reported through OnErrorListener,
// as a player that cannot open it would. Callbacks come on the main looper.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class IjkMediaPlayer implements IMediaPlayer {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private File mDataSource;
	private boolean mPrepared = false;
	private boolean mPlaying = false;
	private boolean mRendered = false;
	/** Position when playback last started, paused or sought. */
	private long mPosition = 0;
	/** Uptime at which playback last started from mPosition. */
	private long mStartedAt = 0;
	private long mDuration = 0;
	private int mWhichView = 0;

	private OnPreparedListener mOnPreparedListener;
	private OnInfoListener mOnInfoListener;
	private OnErrorListener mOnErrorListener;

	/**
	 * Loads the player's native libraries once, through libLoader or, when null, the system. The
	 * stand-in has none to load.
	 */
	public static void loadLibrariesOnce(LibLoader libLoader) {
	}

	/**
	 * Starts native profiling of the named library. The stand-in has no native code to profile.
	 */
	public static void native_profileBegin(String libName) {
	}

	/**
	 * Loads a native library by name.
	 */
	public interface LibLoader {
		void loadLibrary(String libName);
	}

	/**
	 * Which view of the app shows this player's picture.
	 */
	public void setWhichView(int whichView) {
		mWhichView = whichView;
	}

	public int getWhichView() {
		return mWhichView;
	}

	/**
	 * Only files: a file: URI or a bare path.
	 */
	@Override
	public void setDataSource(Context context, Uri uri) throws IOException {
		String scheme = uri.getScheme();
		if (scheme != null && !"file".equals(scheme)) {
			throw new IOException("unsupported source: " + uri);
		}
		mDataSource = new File(uri.getPath());
	}

	@Override
	public void prepareAsync() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				long duration = -1;
				try {
					duration = readDuration(mDataSource);
				} catch (IOException e) {
					duration = -1;
				}
				if (duration < 0) {
					if (mOnErrorListener != null) {
						mOnErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
					}
					return;
				}
				mDuration = duration;
				mPosition = 0;
				mPrepared = true;
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
				}
			}
		});
	}

	@Override
	public void start() {
		if (!mPrepared || mPlaying) {
			return;
		}
		if (mPosition >= mDuration) {
			mPosition = 0;
		}
		mStartedAt = SystemClock.uptimeMillis();
		mPlaying = true;
		mHandler.postDelayed(mCompletion, mDuration - mPosition);
		if (!mRendered) {
			mRendered = true;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mOnInfoListener != null) {
						mOnInfoListener.onInfo(IjkMediaPlayer.this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
					}
				}
			});
		}
	}

	private final Runnable mCompletion = new Runnable() {
		@Override
		public void run() {
			mPlaying = false;
			mPosition = mDuration;
		}
	};

	@Override
	public void pause() {
		if (mPlaying) {
			mPosition = getCurrentPosition();
			mPlaying = false;
			mHandler.removeCallbacks(mCompletion);
		}
	}

	@Override
	public void stop() {
		pause();
		mPrepared = false;
	}

	@Override
	public void seekTo(long msec) {
		if (!mPrepared) {
			return;
		}
		mPosition = Math.max(0, Math.min(msec, mDuration));
		if (mPlaying) {
			mStartedAt = SystemClock.uptimeMillis();
			mHandler.removeCallbacks(mCompletion);
			mHandler.postDelayed(mCompletion, mDuration - mPosition);
		}
	}

	@Override
	public void release() {
		stop();
		mHandler.removeCallbacksAndMessages(null);
		mOnPreparedListener = null;
		mOnInfoListener = null;
		mOnErrorListener = null;
	}

	@Override
	public boolean isPlaying() {
		return mPlaying;
	}

	@Override
	public long getCurrentPosition() {
		if (!mPlaying) {
			return mPosition;
		}
		return Math.min(mDuration, mPosition + SystemClock.uptimeMillis() - mStartedAt);
	}

	@Override
	public long getDuration() {
		return mDuration;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	/**
	 * The duration in ms from the file's header, or -1 when it is neither an AVI nor an MP4 whose
	 * header says it.
	 */
	private static long readDuration(File file) throws IOException {
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			if (in.length() >= 12 && "RIFF".equals(tag(in, 0)) && "AVI ".equals(tag(in, 8))) {
				return aviDuration(in);
			}
			return mp4Duration(in);
		} finally {
			in.close();
		}
	}

	private static String tag(RandomAccessFile in, long pos) throws IOException {
		byte[] b = new byte[4];
		in.seek(pos);
		in.readFully(b);
		return new String(b, "US-ASCII");
	}

	private static long le32(RandomAccessFile in) throws IOException {
		long v = 0;
		for (int i = 0; i < 4; i++) {
			v |= ((long) in.read()) << (8 * i);
		}
		return v;
	}

	/**
	 * Walks the RIFF chunks, entering lists, up to the main AVI header 'avih'.
	 */
	private static long aviDuration(RandomAccessFile in) throws IOException {
		long pos = 12;
		while (pos + 8 <= in.length()) {
			String id = tag(in, pos);
			long size = le32(in);
			if ("LIST".equals(id)) {
				pos += 12;
			} else if ("avih".equals(id)) {
				long usPerFrame = le32(in);
				in.skipBytes(12);
				long totalFrames = le32(in);
				return usPerFrame * totalFrames / 1000;
			} else {
				pos += 8 + size + (size & 1);
			}
		}
		return -1;
	}

	/**
	 * Walks the boxes, entering 'moov', up to the movie header 'mvhd'.
	 */
	private static long mp4Duration(RandomAccessFile in) throws IOException {
		long pos = 0;
		while (pos + 8 <= in.length()) {
			in.seek(pos);
			long size = in.readInt() & 0xFFFFFFFFL;
			String type = tag(in, pos + 4);
			int header = 8;
			if (size == 1) {
				size = in.readLong();
				header = 16;
			} else if (size == 0) {
				size = in.length() - pos;
			}
			if (size < header) {
				return -1;
			}
			if ("moov".equals(type)) {
				pos += header;
			} else if ("mvhd".equals(type)) {
				int version = in.read();
				in.skipBytes(3 + (version == 1 ? 16 : 8));
				long timescale = in.readInt() & 0xFFFFFFFFL;
				long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
				return timescale == 0 ? -1 : duration * 1000 / timescale;
			} else {
				pos += size;
			}
		}
		return -1;
	}
}
