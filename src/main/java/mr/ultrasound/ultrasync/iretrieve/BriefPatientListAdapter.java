/*
 * Shows exam rows whose brief info is loaded lazily, one task at a time, on a private
 * HandlerThread. getView posts a LoadBriefInfo task whenever a row has no info, or its
 * soft-referenced info was collected, or its first load failed. Each task answers through
 * mHandler, which stores the result as a SoftReference and redraws the row if it is on screen. The
 * row count comes from setCount, not from the list size. msgNum tracks tasks that are still
 * outstanding. The click mode decides whether a row shows a checkbox or a download-status icon.
 */
package mr.ultrasound.ultrasync.iretrieve;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.iretrieve.BriefPatient.DownloadStatus;
import mr.ultrasound.ultrasync.main.ClickMode;

public class BriefPatientListAdapter extends BaseAdapter{
	private HandlerThread infoThread = null;
	private Handler workHandler = null;
	/**
	 * Tasks posted by addTask that have not yet been answered in mHandler; allowToUpdate tests it
	 * for zero.
	 */
	private int msgNum = 0;
	/**
	 * Mirrored into LoadBriefInfo's shared stop flag, so while busy a task that runs sends back
	 * null and its row falls back to the busy placeholder on the next bind.
	 */
	private boolean isBusy = false;
	private ClickMode clickMode = ClickMode.ItemClickMode;
	public static final int Update_UI = 1;
	/**
	 * -1 means no highlighted row; getView compares it with each position.
	 */
	int selectItem = -1;
	/**
	 * Set only through setCount; getItem indexes list with positions below it, so it must not
	 * exceed list.size().
	 */
	private int count = 0;

	private final static int MaxRetrievedTimes = 1;
	private List<BriefPatient> list;
	private LayoutInflater mInflater;
	/**
	 * Holder of the row most recently bound by getView; updateViewAt reads its own holder from the
	 * view tag instead.
	 */
	private ViewHolder holder;
	private ListView listView;
	private int selectColor;
	private int selectTextColor;
	private int normalTextColor;

	public BriefPatientListAdapter(Context context, List<BriefPatient> list) {
		mInflater = LayoutInflater.from(context);
		this.list = list;
		selectColor = context.getResources().getColor(R.color.selectedItem);
		selectTextColor = context.getResources().getColor(R.color.list_text_selected_color);
		normalTextColor = context.getResources().getColor(R.color.ctrl_text_color);
		initWorkThread();
	}

	private void initWorkThread() {
		// Clears the stop flag that every LoadBriefInfo reads, so tasks posted to the new thread
		// actually fetch.
		LoadBriefInfo.setStop(false);
		infoThread = null;
		workHandler = null;
		infoThread = new HandlerThread("retrieve_briefExam_thread");
		infoThread.start();
		// Runnables posted here run one at a time, in posting order, on the worker thread.
		workHandler = new Handler(infoThread.getLooper());
		msgNum = 0;
	}

	public void quitWorkThread() {
		// The stop flag is set before quitting so a task already running skips its native fetch;
		// quitting the looper drops tasks still queued.
		LoadBriefInfo.setStop(true);
		infoThread.quit();
		workHandler = null;
		infoThread = null;
	}
	public boolean allowToUpdate() {
		// True only when every posted load has been answered.
		return msgNum == 0;
	}
	public void setBusy(boolean busy) {
		isBusy = busy;
		LoadBriefInfo.setStop(busy);
	}

	public boolean getBusy() {
		return isBusy;
	}

	public void setListView(ListView lst_patient) {
		listView = lst_patient;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int c) {

		count = c;
	}

	public void setMode(ClickMode mode) {
		clickMode = mode;
		// Unchecks every row so that checks made in long-click mode do not carry over into the
		// other mode.
		clearItemCheckedState();
	}

	public void clearItemCheckedState() {
		for (int i = 0; i < getCount(); i++) {
			BriefPatient patient = (BriefPatient) getItem(i);
			patient.setChecked(false);
		}
	}

	/**
	 * sel_list holds exam series indexes, not list positions; only matching rows still in Wait go
	 * back to Init, and every other state is left as it is.
	 */
	public void clearSelPatDownloadState(ArrayList<Integer> sel_list) {
		for (int i = 0; i < getCount(); i++) {
			BriefPatient patient = (BriefPatient) getItem(i);
			if (sel_list.contains(patient.getExam_seriesIndex())) {
				if (patient.GetDownloadState() == DownloadStatus.Wait)
					patient.SetDownloadState(DownloadStatus.Init);
			}
		}
	}
	public Object getItem(int position) {
		// Null only when list is null; a position outside list makes list.get throw.
		return list == null ? null : list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public int getSelectItem() {
		return selectItem;
	}

	public void setSelectItem(int pos) {
		selectItem = pos;
	}
	@SuppressLint("NewApi") public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled view without a tag is inflated again, so the ViewHolder cast in the else
		// branch always finds a holder.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.briefpatient_list_item, null);
			holder = new ViewHolder();
			holder.exam_patid = (TextView) convertView.findViewById(R.id.exam_patid);
			holder.exam_name = (TextView) convertView.findViewById(R.id.exam_name);
			holder.exam_sex = (TextView) convertView.findViewById(R.id.exam_sex);
			holder.exam_age = (TextView) convertView.findViewById(R.id.exam_age);
			holder.exam_time = (TextView) convertView.findViewById(R.id.exam_time);
			holder.downloaded_pos = (CheckBox) convertView.findViewById(R.id.downloaded_pos);
			holder.check_layout = (LinearLayout) convertView.findViewById(R.id.check_layout);
			holder.briefpatient_shell = (LinearLayout) convertView.findViewById(R.id.briefpatient_shell);
			holder.busy_shell = (LinearLayout) convertView.findViewById(R.id.busy_shell);
			holder.layout_download_state = (LinearLayout) convertView.findViewById(R.id.layout_download_state);
			holder.img_downloaded_state = (Button) convertView.findViewById(R.id.img_downloaded_state);
			// Starts hidden; the item-click branch below shows it again according to the download
			// status.
			holder.layout_download_state.setVisibility(View.GONE);
			holder.rarrow_icon = (Button) convertView.findViewById(R.id.rarrow_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BriefPatient patient = (BriefPatient) getItem(position);
		DownloadStatus download_state = patient.GetDownloadState();
		// Long-click mode shows the checkbox bound to the patient's checked flag and hides the
		// arrow and the status icon. Item-click mode shows the arrow and picks an icon: finish for
		// Success, waiting for Wait or Retrieving, fail for Failed or Canceled; any other status
		// hides the icon.
		if (clickMode == ClickMode.ItemLongClickMode) {
			holder.downloaded_pos.setVisibility(View.VISIBLE);
			holder.check_layout.setVisibility(View.VISIBLE);
			holder.downloaded_pos.setChecked(patient.isChecked());// 根据选中情况更改check的状态
			holder.layout_download_state.setVisibility(View.GONE);
			holder.rarrow_icon.setVisibility(View.GONE);
		} else if (clickMode == ClickMode.ItemClickMode) {
			holder.downloaded_pos.setVisibility(View.GONE);
			holder.check_layout.setVisibility(View.GONE);
			holder.rarrow_icon.setVisibility(View.VISIBLE);
			holder.layout_download_state.setVisibility(View.GONE);
			if (download_state == DownloadStatus.Success) {
				holder.layout_download_state.setVisibility(View.VISIBLE);
				holder.img_downloaded_state.setVisibility(View.VISIBLE);
				holder.img_downloaded_state.setBackgroundResource(R.drawable.list_download_finish);
			} else if (download_state == DownloadStatus.Wait) {
				holder.layout_download_state.setVisibility(View.VISIBLE);
				holder.img_downloaded_state.setVisibility(View.VISIBLE);
				holder.img_downloaded_state.setBackgroundResource(R.drawable.list_download_waitting);
			} else if (download_state == DownloadStatus.Retrieving) {
				holder.layout_download_state.setVisibility(View.VISIBLE);
				holder.img_downloaded_state.setVisibility(View.VISIBLE);
				holder.img_downloaded_state.setBackgroundResource(R.drawable.list_download_waitting);
			} else if (download_state == DownloadStatus.Failed || download_state == DownloadStatus.Canceled) {
				holder.layout_download_state.setVisibility(View.VISIBLE);
				holder.img_downloaded_state.setVisibility(View.VISIBLE);
				holder.img_downloaded_state.setBackgroundResource(R.drawable.list_download_fail);
			} else {
				holder.layout_download_state.setVisibility(View.GONE);
			}
		}

		// With no reference yet, the row shows the busy shell and queues an immediate load;
		// addTask ignores the request if a load for this patient is already pending.
		if (patient.infoRef == null) {
			holder.busy_shell.setVisibility(View.VISIBLE);
			holder.briefpatient_shell.setVisibility(View.INVISIBLE);
			addTask(false, position, patient, 0);
		} else {
			// The GC may clear a soft reference under memory pressure; get then returns null and
			// the branch below reloads the info.
			BriefInfo info = patient.infoRef.get();
			if (info != null) {
				holder.busy_shell.setVisibility(View.GONE);
				holder.exam_patid.setText(info.exam_patid);
				holder.exam_name.setText(info.exam_name);
				holder.exam_sex.setText(info.exam_sex);
				holder.exam_age.setText(info.exam_birthday);
				holder.exam_time.setText(info.exam_time);
				holder.info = info;
				holder.briefpatient_shell.setVisibility(View.VISIBLE);
				// a single failed load is retried once after a delay
				if (info.failedTimes > 0 && info.failedTimes < 2) {
					holder.busy_shell.setVisibility(View.VISIBLE);
					holder.briefpatient_shell.setVisibility(View.INVISIBLE);
					// Example: the first fetch fails, so failedTimes is 1 and a reload is posted
					// 3000 ms later carrying 1. If that reload also fails, the count becomes 2,
					// the condition stops retrying, and the row keeps showing the failed info.
					addTask(true, position, patient, info.failedTimes);
				}
			}else if (info == null) {
				holder.busy_shell.setVisibility(View.VISIBLE);
				holder.briefpatient_shell.setVisibility(View.INVISIBLE);
				addTask(false, position, patient, 0);
			}
		}
		// Both branches set the colours because a recycled view still carries the previous row's
		// background and text colours.
		if (position == selectItem) {
			convertView.setBackgroundColor(selectColor);
			holder.exam_patid.setTextColor(selectTextColor);
			holder.exam_name.setTextColor(selectTextColor);
			holder.exam_sex.setTextColor(selectTextColor);
			holder.exam_age.setTextColor(selectTextColor);
			holder.exam_time.setTextColor(selectTextColor);
		} else {
			holder.exam_patid.setTextColor(normalTextColor);
			holder.exam_name.setTextColor(normalTextColor);
			holder.exam_sex.setTextColor(normalTextColor);
			holder.exam_age.setTextColor(normalTextColor);
			holder.exam_time.setTextColor(normalTextColor);
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}
	
	/**
	 * The loaded flag marks a pending task: it is set here and cleared in mHandler, so each
	 * patient has at most one queued load. delay posts the task 3000 ms later, and msgNum counts
	 * only the tasks actually posted.
	 */
	private void addTask(boolean delay, int position, BriefPatient patient, int failedTimes) {
		Runnable r = null;
		if (!patient.isLoaded()) {
			patient.setLoaded(true);
			r = new LoadBriefInfo(position, patient.getExam_seriesIndex(), failedTimes, mHandler);
			if (delay)
				workHandler.postDelayed(r, 3000);
			else
				workHandler.post(r);
			synchronized (this) {
				msgNum++;
			}
		}
	}

	private void updateViewAt(int pos) {
		int firstVisiblePos = listView.getFirstVisiblePosition();
		// getChildAt indexes only the visible children, hence the offset by the first visible
		// position; for a row scrolled off screen it returns null and nothing is drawn until
		// getView binds the row.
		View view = listView.getChildAt(pos - firstVisiblePos);
		if(view != null)
		{
			BriefPatient patient = (BriefPatient) getItem(pos);
			// This is the info mHandler stored just before calling here.
			BriefInfo info = patient.infoRef.get();
			
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.busy_shell.setVisibility(View.GONE);
			holder.exam_patid.setText(info.exam_patid);
			holder.exam_name.setText(info.exam_name);
			holder.exam_sex.setText(info.exam_sex);
			holder.exam_age.setText(info.exam_birthday);
			holder.exam_time.setText(info.exam_time);
			holder.info = info;
			holder.briefpatient_shell.setVisibility(View.VISIBLE);
			// In item-click mode the row keeps the download-state icon getView gave it.
			if (clickMode == ClickMode.ItemLongClickMode)
				holder.layout_download_state.setVisibility(View.GONE);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Update_UI) {
				synchronized (this) {
					msgNum--;
				}
				LoadInfo loadInfo = (LoadInfo) msg.obj;
				// A result whose position is no longer below getCount is dropped, although msgNum
				// was already decremented above.
				if(loadInfo.pos >= 0 && loadInfo.pos < getCount())
				{
					BriefPatient patient = (BriefPatient) getItem(loadInfo.pos);
					// Cleared first so that a null result, sent when loads are stopped, leaves no
					// reference and the next getView queues the load again.
					patient.infoRef = null;
					if (loadInfo.info != null)
						patient.infoRef = new SoftReference<BriefInfo>(loadInfo.info);
					list.set(loadInfo.pos, patient);
					// Clears the pending mark so getView can queue another load, such as the
					// delayed retry.
					patient.setLoaded(false);
					
					if (loadInfo.info != null)
						updateViewAt(loadInfo.pos);
				}
			}
		}
	};

	/**
	 * Caches a row's subviews in the view tag so that recycled rows skip findViewById.
	 */
	class ViewHolder {
		LinearLayout briefpatient_shell;
		LinearLayout busy_shell;
		LinearLayout layout_download_state;
		BriefInfo info;
		TextView exam_patid;
		TextView exam_name;
		TextView exam_sex;
		TextView exam_age;
		TextView exam_time;
		CheckBox downloaded_pos;
		LinearLayout check_layout;
		Button img_downloaded_state;
		Button rarrow_icon;

		public void clear() {
			info = null;
			exam_name = null;
			exam_time = null;
		}
	}

}
