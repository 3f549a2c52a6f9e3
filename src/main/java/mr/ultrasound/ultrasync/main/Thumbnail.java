package mr.ultrasound.ultrasync.main;

import android.graphics.Bitmap;

/**
 * Carries a thumbnail bitmap with its list position, its file's path and a stop flag.
 */
public class Thumbnail
{
	public int pos;
	public String path;
	public boolean stop;
	public Bitmap thumb;
}
