package mr.ultrasound.ultrasync.main;

import android.widget.BaseAdapter;

/**
 * Base adapter that lets callers ask whether loading is in progress.
 */
public abstract class ListAdapterInterface extends BaseAdapter {
	public abstract boolean isBusy();

	/**
	 * Deletions move an item to a lower position, so a thumbnail's position walks back to the
	 * item of its path; it ends at -1 when that item is gone.
	 */
	protected void followToItem(Thumbnail thumb) {
		while (thumb.pos >= 0 && (thumb.pos >= getCount()
				|| !thumb.path.equals(((Detail) getItem(thumb.pos)).getPath())))
			thumb.pos--;
	}
}
