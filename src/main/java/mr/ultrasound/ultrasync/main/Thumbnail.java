package mr.ultrasound.ultrasync.main;

import android.graphics.Bitmap;

/**
 * Carries a thumbnail bitmap with its list position and a stop flag.
 */
public class Thumbnail
{
	public int pos;
	public boolean stop;
	public Bitmap thumb;
}
