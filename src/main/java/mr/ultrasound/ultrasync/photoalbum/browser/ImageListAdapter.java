/*
 * Adapter for the thumbnail list: each row shows its Detail's cached bitmap, or a busy placeholder
 * while a LoadThumbnail task runs on a private HandlerThread. Results come back to mHandler as
 * Update_UI messages carrying a Thumbnail, whose bitmap is stored in the Detail as a SoftReference
 * before the visible row is repainted. Each getView first calls clear on Details outside the
 * visible range, so rows scrolled back into view load again. The row count is held in count,
 * separately from the list, so removals go through deleteItemAt. setListView must be called before
 * getView.
 */
package mr.ultrasound.ultrasync.photoalbum.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.lang.ref.SoftReference;
import java.util.List;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.main.Detail;
import mr.ultrasound.ultrasync.main.ListAdapterInterface;
import mr.ultrasound.ultrasync.main.LoadThumbnail;
import mr.ultrasound.ultrasync.main.Thumbnail;
import mr.ultrasound.ultrasync.main.ThumbnailView;

public class ImageListAdapter extends ListAdapterInterface {
	private ImgViewHolder holder;

	private Context context;
	private LayoutInflater mInflater;
	private List<Detail> list;
	private ListView image_thumb = null;
	private LinearLayout image_thumba_layout = null;

	private HandlerThread infoThread = null;
	private Handler workHandler = null;

	private boolean isBusy = false;
	/**
	 * -1 means no row is selected.
	 */
	int selectItem = -1;
	private int count = 0;

	private int selectColor;
	private int img_size_width;
	private int img_size_height;

	public static final int Update_UI = 2;
	/**
	 * Handler() binds to the looper of the thread building the adapter, so results are applied on
	 * that thread and not on the worker.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Update_UI:
				Thumbnail thumbnail = (Thumbnail) msg.obj;
				// A result can arrive after deleteItemAt has moved its item to a lower position, so
				// it goes to the item of its path; a result whose item is gone is dropped.
				followToItem(thumbnail);
				// Results for positions beyond the current count are dropped.
				if (thumbnail.pos < 0 || thumbnail.pos >= getCount())
					return;
				Detail detail = (Detail) getItem(thumbnail.pos);
				// A failed load leaves bmpRef null, so the row keeps its placeholder.
				detail.bmpRef = null;
				if(thumbnail.thumb != null)
					detail.bmpRef = new SoftReference<Bitmap>(thumbnail.thumb);
				list.set(thumbnail.pos, detail);

				// Clearing the flag lets a later getView queue a new load, for example after a
				// null result or after the soft reference is collected.
				detail.setLoadedImage(false);
				if(thumbnail.thumb != null)
					updateViewAt(thumbnail.pos);
				break;
			default:
				break;
			}
		}
	};

	public ImageListAdapter(Context context, List<Detail> list, int pos) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);

		this.list = list;
		this.context = context;
		this.img_size_width = (int) context.getResources().getDimension(R.dimen.thumbnail_width);
		this.img_size_height = (int) context.getResources().getDimension(R.dimen.thumbnail_height);
		selectColor = context.getResources().getColor(R.color.selectedItem);

		selectItem = pos;
		// The count is taken from the list once, and afterwards only deleteItemAt changes it.
		count = list.size();

		initWorkThread();
	}

	private void initWorkThread() {
		infoThread = null;
		workHandler = null;
		// With a single worker thread, thumbnails are decoded one at a time in the order they are
		// posted.
		infoThread = new HandlerThread("image_view_thumbnail_thread");
		infoThread.start();
		workHandler = new Handler(infoThread.getLooper());
	}

	public void quitWorkThread() {
		infoThread.quit();
		workHandler = null;
		infoThread = null;
	}

	public void setListView(ListView v) {
		image_thumb = v;
	}

	public void setBusy(boolean busy) {
		isBusy = busy;
	}

	public boolean isBusy() {
		return isBusy;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int c) {
		count = c;
	}

	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public void setSelectItem(int pos) {
		selectItem = pos;
	}

	public int getSelectItem() {
		return selectItem;
	}

	/**
	 * Keeps selectItem pointing at the same item. With row 5 selected, deleting 2 moves it to 4,
	 * deleting 5 clears it to -1, and deleting 7 leaves it at 5.
	 */
	public void deleteItemAt(int pos) {
		int count = getCount();
		Detail detail = list.remove(pos);
		detail.clear();
		setCount(count - 1);

		// selected position param change
		if (selectItem > pos)
			selectItem--;
		else if(selectItem == pos)
			selectItem = -1;
	}

	/**
	 * If rows 3 to 8 are visible, clear is called on items 0 to 2 and 9 onward. image_thumb must
	 * already be set.
	 */
	public void RecycleRes() {
		int firstVisiblePos = image_thumb.getFirstVisiblePosition();
		int lastVisiblePos = image_thumb.getLastVisiblePosition();
		for (int i = 0; i < getCount(); i++) {
			if (i < firstVisiblePos || i > lastVisiblePos) {
				Detail d = (Detail) getItem(i);
				d.clear();
			}
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		RecycleRes();
		Detail d = (Detail) getItem(position);

		try {
			// Recycled views without a holder tag are treated like new rows and inflated again.
			if ((convertView == null) || convertView.getTag() == null) {
				convertView = mInflater
						.inflate(R.layout.image_list_item, null);

				// Creates a ViewHolder and store references to the two children
				// views
				holder = new ImgViewHolder();
				
				holder.imageView = (ThumbnailView) convertView.findViewById(R.id.image_thumb);
				holder.imageView.setType(d.getType());
				holder.image_busy_shell = (LinearLayout) convertView
						.findViewById(R.id.image_busy_shell);

				image_thumba_layout = (LinearLayout) convertView
						.findViewById(R.id.image_thumba_layout);
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the
				// child views.
				holder = (ImgViewHolder) convertView.getTag();
				holder.imageView.setType(d.getType());
				// The row's own layout, not the one of the row inflated last.
				image_thumba_layout = (LinearLayout) convertView
						.findViewById(R.id.image_thumba_layout);
			}

			// The inner layout gets the selected or list color, and the whole row's background is
			// set again at the end.
			if (getSelectItem() == position) {
				image_thumba_layout.setBackgroundColor(context.getResources()
						.getColor(R.color.selectedItem));
			} else {
				image_thumba_layout.setBackgroundColor(context.getResources()
						.getColor(R.color.listview_bgcolor));
			}

			// Both a missing reference and a collected bitmap show the placeholder and queue a
			// load.
			if (d.bmpRef == null) {
				holder.image_busy_shell.setVisibility(View.VISIBLE);
				holder.imageView.setVisibility(View.INVISIBLE);
				addTask(false, position, d, holder);
			} else {
				Bitmap bmp = d.bmpRef.get();
				if (bmp != null) {
					holder.image_busy_shell.setVisibility(View.GONE);
					holder.imageView.setImageBitmap(bmp);
					holder.imageView.setVisibility(View.VISIBLE);
				} else if (bmp == null) {
					holder.image_busy_shell.setVisibility(View.VISIBLE);
					holder.imageView.setVisibility(View.INVISIBLE);
					addTask(false, position, d, holder);
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		
		// The row itself is tinted with selectColor only while its position is the selected one.
		if (position == selectItem) {
			convertView.setBackgroundColor(selectColor);
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}

	/**
	 * The loaded flag is set before posting, so repeated getView calls for the same row queue at
	 * most one task until mHandler clears the flag. With delay, the task waits 3000 ms.
	 */
	private void addTask(boolean delay, int position, Detail detail,
			ImgViewHolder holder) {
		if (!detail.isLoadedImage()) {
			detail.setLoadedImage(true);
			Runnable r = new LoadThumbnail(position, detail.getType(),
					img_size_width, img_size_height, detail.getPath(), mHandler, context, true);
			if (delay)
				workHandler.postDelayed(r, 3000);
			else
				workHandler.post(r);
		}
	}

	/**
	 * The row's child index is its position minus the first visible position, so position 7 with 4
	 * first visible is child 3. Rows off screen give null and are drawn from bmpRef by a later
	 * getView.
	 */
	private void updateViewAt(int pos) {
		int firstVisiblePos = image_thumb.getFirstVisiblePosition();
		View view = image_thumb.getChildAt(pos - firstVisiblePos);
		if (view == null)
			return;

		Bitmap bmp;
		Detail detail = (Detail) getItem(pos);
		if (detail.bmpRef == null)
			return;

		bmp = detail.bmpRef.get();
		ImgViewHolder holder = (ImgViewHolder) view.getTag();
		holder.imageView.setImageBitmap(bmp);
		holder.imageView.setVisibility(View.VISIBLE);
		holder.image_busy_shell.setVisibility(View.GONE);
	}

	/**
	 * Stored as the row's tag so recycled rows skip findViewById.
	 */
	static class ImgViewHolder {
		ThumbnailView imageView;
		LinearLayout image_busy_shell;
	}

}
