package mr.ultrasound.ultrasync.main;

import android.widget.BaseAdapter;

/**
 * Base adapter that lets callers ask whether loading is in progress.
 */
public abstract class ListAdapterInterface extends BaseAdapter {
	public abstract boolean isBusy();
}
