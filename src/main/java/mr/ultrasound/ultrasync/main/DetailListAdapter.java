/*
 * Grid adapter that shows one thumbnail per Detail and loads missing thumbnails on a background
 * HandlerThread. When an item's soft-referenced bitmap is absent or has been reclaimed, getView
 * shows a busy placeholder and queues a LoadThumbnail. That runnable posts an Update_UI message
 * back to mHandler, which matches the result to its item by path, stores the bitmap and repaints
 * only that cell if it is on screen. The item count is held apart from the list and must be kept
 * in step through setCount and deleteItemAt. setGridView must be called before any result arrives,
 * and quitWorkThread ends loading for the adapter's lifetime.
 */
package mr.ultrasound.ultrasync.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.lang.ref.SoftReference;
import java.util.List;

import mr.ultrasound.ultrasync.R;

public class DetailListAdapter extends ListAdapterInterface {
	/**
	 * Message code LoadThumbnail uses for its result; mHandler acts on no other code.
	 */
	public static final int Update_UI = 2;
	private HandlerThread infoThread = null;
	private Handler workHandler = null;
	private boolean isBusy = false;
	private ClickMode clickMode = ClickMode.ItemClickMode;

	/**
	 * Scratch field reassigned on every getView call; it carries no state from one call to the
	 * next.
	 */
	private ViewHolder holder;
	private LayoutInflater mInflater;
	private Context context;
	private List<Detail> list;
	private GridView gridView;
	private int img_size_width;
	private int img_size_height;
	private int selectColor;

	class ViewHolder {
		ThumbnailView imageView;
		CheckBox checkBox;
		LinearLayout dcb_shell;
		LinearLayout busy_shell;
	}

    /**
     * Position of the highlighted item, or -1 for none; deleteItemAt shifts it to follow
     * deletions.
     */
    int selectItem = -1;

	public DetailListAdapter(Context context, List<Detail> list) {
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
		this.context = context;

		this.img_size_width = (int) context.getResources().getDimension(R.dimen.thumbnail_width);
		this.img_size_height = (int) context.getResources().getDimension(R.dimen.thumbnail_height);
		this.selectColor = context.getResources().getColor(R.color.selectedItem);

		initWorkThread();
	}

	private void initWorkThread() {
		infoThread = null;
		workHandler = null;

		infoThread = new HandlerThread("retrieve_thumbnail_thread");
		infoThread.start();

		workHandler = new Handler(infoThread.getLooper());
	}

	public void setGridView(GridView v) {
		this.gridView = v;
	}

	/**
	 * Pending loads are dropped with the looper, and because workHandler becomes null, no
	 * thumbnail may be requested after this call.
	 */
	public void quitWorkThread() {
		infoThread.quit();
		
		workHandler = null;
		infoThread = null;
	}

	public void setBusy(boolean busy) {
		this.isBusy = busy;
	}

	public boolean isBusy() {
		return isBusy;
	}
	
	/**
	 * Count reported to the view, independent of list.size(); callers set it, and every loop here
	 * is bounded by it.
	 */
	private int count = 0;

	public int getCount() {
		return this.count;
	}

	public void setCount(int c) {
		this.count = c;
	}

	/**
	 * Switching modes unchecks every item so no old selection carries into the new mode.
	 */
	public void setMode(ClickMode mode) {
		this.clickMode = mode;
		clearItemCheckedState();
	}

	private void clearItemCheckedState() {
		for (int i = 0; i < getCount(); i++) {
			Detail p = (Detail) getItem(i);
			p.setChecked(false);
		}
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setSelectItem(int pos) {
		selectItem = pos;
	}

	/**
	 * Removes and releases the item, then moves the highlight: with selectItem 4, deleting 2 gives
	 * 3, deleting 4 gives -1 and deleting 6 leaves 4.
	 */
	public void deleteItemAt(int pos) {
		int count = getCount();
		Detail detail = list.remove(pos);
		detail.clear();
		setCount(count - 1);

		if (selectItem > pos) {
			selectItem--;
		} else if (selectItem == pos) {
			selectItem = -1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Detail d = (Detail) getItem(position);

		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.detail_list_item, null);
			holder = new ViewHolder();
			holder.imageView = (ThumbnailView) convertView.findViewById(R.id.thumbnailView);
			holder.imageView.setType(d.getType());
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.ddeleted_pos);
			holder.dcb_shell = (LinearLayout) convertView.findViewById(R.id.dcb_shell);
			holder.busy_shell = (LinearLayout) convertView.findViewById(R.id.busy_shell);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled cell may have shown an item of another type, so the type is applied again
			// on every bind.
			holder.imageView.setType(d.getType());
		}

		// No bitmap yet, so the spinner is shown and a load is queued; addTask ignores the request
		// if a load for this item is already in flight.
		if (d.bmpRef == null) {
			holder.busy_shell.setVisibility(View.VISIBLE);
			holder.imageView.setVisibility(View.INVISIBLE);
			addTask(false, position, d, holder);

		} else {
			Bitmap bmp = d.bmpRef.get();
			if (bmp != null) {
				holder.busy_shell.setVisibility(View.GONE);
				holder.imageView.setImageBitmap(bmp);
				holder.imageView.setVisibility(View.VISIBLE);

			} else if (bmp == null) {
				holder.busy_shell.setVisibility(View.VISIBLE);
				holder.imageView.setVisibility(View.INVISIBLE);

				addTask(false, position, d, holder);
			}
		}
		if (clickMode == ClickMode.ItemLongClickMode) {
			holder.dcb_shell.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(d.isChecked());
		} else if (clickMode == ClickMode.ItemClickMode) {
			holder.dcb_shell.setVisibility(View.GONE);
		}
		if (position == selectItem) {
			convertView.setBackgroundColor(selectColor);
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}

		return convertView;
	}

	/**
	 * isLoadedImage marks a load as in flight, so repeated getView calls for one item queue a
	 * single task; mHandler clears the flag when the result comes back. A delayed task waits 3000
	 * ms.
	 */
	private void addTask(boolean delay, int position, Detail detail, ViewHolder holder) {
		if (!detail.isLoadedImage()) {
			detail.setLoadedImage(true);

			Runnable r = new LoadThumbnail(position, detail.getType(), img_size_width, img_size_height, detail.getPath(), mHandler, context, false);
			if (delay) {
				workHandler.postDelayed(r, 3000);
			} else {
				workHandler.post(r);
			}
		}
	}

	private void updateViewAt(int pos) {
		// Grid children exist only for visible cells, so the index is offset by the first visible
		// position; an off-screen item yields null and is left for getView to draw later.
		int firstVisiblePos = gridView.getFirstVisiblePosition();
		View view = gridView.getChildAt(pos - firstVisiblePos);
		if (view != null) {
			Detail d = (Detail) getItem(pos);
			if (d.bmpRef != null) {
				Bitmap bmp = d.bmpRef.get();

				ViewHolder holder = (ViewHolder) view.getTag();
				holder.imageView.setImageBitmap(bmp);
				holder.imageView.setVisibility(View.VISIBLE);
				holder.busy_shell.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Created without a looper argument, so it runs on the thread that built the adapter, and
	 * worker results are applied there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Update_UI:
				Thumbnail thumb = (Thumbnail) msg.obj;
				// The result goes to the item of its path; a result whose item is gone is dropped.
				followToItem(thumb);
				// Example: a load queued for position 5, after item 2 was deleted, is walked back
				// to 4, where its path now sits; if its own item was deleted, the position ends at
				// -1 and this check drops the result.
				if (thumb.pos >= 0 && thumb.pos < getCount()) {
					Detail d = (Detail) getItem(thumb.pos);
					d.bmpRef = null;
					if (thumb.thumb != null) {
						d.bmpRef = new SoftReference<Bitmap>(thumb.thumb);
					}
					list.set(thumb.pos, d);

					// Clearing the flag lets a later getView queue a reload, for instance after a
					// null bitmap or after the soft reference is cleared.
					d.setLoadedImage(false);
					if (thumb.thumb != null) {
						updateViewAt(thumb.pos);
					}
				}
				break;
			}
		}
	};
}
