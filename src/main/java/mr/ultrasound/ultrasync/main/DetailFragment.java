/*
 * Shows one patient's exam details and a grid of that patient's thumbnails, loaded by an AsyncTask
 * whose native call adds each item through addToDetailList. The flags isRetrieving and
 * hasRetrievedData limit each patient to a single load across onStart calls, and refreshData
 * resets them on a patient change. A tap opens an image browser or an external video player. A
 * long tap switches to selection mode, where taps check items for deletion or photo processing.
 * Each mode change broadcasts which toolbar buttons the host should enable.
 */
package mr.ultrasound.ultrasync.main;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.photoalbum.browser.ImageBrowserEx;
import mr.ultrasound.ultrasync.tool.MyThumbnailUtils;
import mr.ultrasound.ultrasync.tool.MyToast;

public class DetailFragment extends Fragment {
	/**
	 * True from onPreExecute until the task finishes or a current task is cancelled; while it is
	 * set, startTask does nothing.
	 */
	private boolean isRetrieving = false;
	private boolean hasRetrievedData = false; // 保证每次加载患者只且只加载一次详细信息
	/**
	 * The latest task started; onCancelled compares itself with this so that a replaced task
	 * cannot wipe the newer patient's list.
	 */
	private AsyncRetrieveData retrievingDetailTask = null;
	private static final String POSITION = "pos";
	private static final int ITEM_DELETE = 1;

	/**
	 * Set through newInstance or setShownPos and only read back by getShownPos.
	 */
	private int position = -1;
	/**
	 * -1 means no patient: startTask then only updates the empty view, and isValidPos rejects
	 * every deletion.
	 */
	private int patientIndex = -1;
	private Patient m_CurPatient;
	
	/**
	 * The same list object is handed to the adapter; the task's thread appends to it and clear
	 * empties it, both under this fragment's monitor.
	 */
	private List<Detail>  detailList = new ArrayList<Detail>();
	/**
	 * Adapter positions of the checked items; every setMode call empties it.
	 */
	private List<Integer> deletedItems = new ArrayList<Integer>();
	private GridView detailGrid;
	DetailListAdapter detailListAdapter;
	private ClickMode clickMode = ClickMode.ItemClickMode;
	/**
	 * Set when the patient info bar is tapped, so that regulateUI keeps the grid shown even when
	 * the list is empty; refreshData clears it.
	 */
	private boolean b_freezonprogress = false;

	// patient's information
	private TextView detail_exam_patid;

	private TextView detail_exam_name;

	private TextView detail_exam_type;

	private TextView detail_exam_sex;

	private TextView detail_exam_age;

	private TextView detail_exam_time;
	
	private Button icom_btn;

	private LinearLayout patient_info_layout;
	
	// 加载显示图片视图
	private LinearLayout tipView;
	private ProgressBar progressBar;
	private TextView tip;

	/**
	 * Only fields are set here because no views exist yet; loading begins in onStart.
	 */
	public static DetailFragment newInstance(int pos, int patient_index, Patient patient) {
		final DetailFragment detail = new DetailFragment();
		detail.patientIndex = patient_index;
		detail.setShownPos(pos);
		detail.m_CurPatient = patient;
		return detail;
	}
	
	/**
	 * The same patient object is ignored. For a new one the order matters: stop the old load,
	 * empty the list, show the new info, reset the flags, start a new load.
	 */
	public void refreshData(Patient patient, int index) {
		if (m_CurPatient != patient) {
			m_CurPatient = patient;
			patientIndex = index;
			// The previous patient's load stops adding to the list before it is emptied.
			cancelTask();
			// 刷新当前数据
			clear();
			setPaitentInfo();
			// 刷新动态数据
			b_freezonprogress = false;
			// These resets cannot be left to onCancelled: it runs later on the main thread, when
			// retrievingDetailTask already points at the new task, so it skips them, and a stale
			// true would block startTask.
			isRetrieving = false;
			hasRetrievedData = false;
			startTask(patientIndex);
		}
	}
	
	/**
	 * Needs the views from initCtrl. If infoRef or the object its get returns is null, the labels
	 * keep their old text and the icon button stays hidden.
	 */
	private void setPaitentInfo()
	{
		if (null != m_CurPatient && null != m_CurPatient.infoRef) {
			BasicInfo info = m_CurPatient.infoRef.get();
			if (null != info) {
				detail_exam_patid.setText(info.exam_patid);
				detail_exam_name.setText(info.exam_name);
				detail_exam_type.setText(info.exam_type);
				detail_exam_sex.setText(info.exam_sex);
				detail_exam_age.setText(info.exam_age);
				detail_exam_time.setText(info.exam_time);
				icom_btn.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setCurPatient(Patient patient) {
		m_CurPatient = patient;
	}

	public int getShownPos() {
		return position;
	}

	public void setShownPos(int pos) {
		position = pos;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The views inside are found later through the activity in initCtrl, not through this
		// returned view.
		return inflater.inflate(R.layout.detail_list, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start; after a completed load hasRetrievedData turns this into a no-op
		// until refreshData resets it.
		startTask(patientIndex);
	}

	private void startTask(int patient_index) {
		if (patient_index != -1) {
			// 保证每次加载患者只且只加载一次详细信息
			if (!isRetrieving && !hasRetrievedData) {
				Log.d("detail", "onStart");
				retrievingDetailTask = new AsyncRetrieveData();
				// Start our task
				retrievingDetailTask.execute(patient_index);
			}
		} else {
			// With no patient there is nothing to load, so only the empty or grid view is chosen.
			regulateUI();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setBusy(false);
	}

	@Override
	public void onPause() {
		// The adapter is marked busy while the fragment is paused; onResume clears this and
		// refreshes the grid.
		setBusy(true);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("detail", "onDestroy");
		cancelTask();
		// The adapter's worker thread is stopped here, so the adapter cannot be reused after
		// destruction.
		detailListAdapter.quitWorkThread();
	}

	private void cancelTask() {
		if (null != retrievingDetailTask) {
			AsyncTask.Status status = retrievingDetailTask.getStatus();
			// A finished task is left alone. Cancelling runs onCancelled, which empties the list
			// and resets the flags so the next start reloads, unless a newer task has replaced it.
			if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING)
				retrievingDetailTask.cancel(true);
		}
	}

	/**
	 * 清除显示的图片
	 */
	private synchronized void clear() {
		GridView grid = detailGrid;
		int count = grid.getChildCount();
		int i;
		for (i = 0; i < count; ++i) {
			FrameLayout fl = (FrameLayout) grid.getChildAt(i);
			ThumbnailView iv = (ThumbnailView) fl.findViewById(R.id.thumbnailView);
			BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
			bd.setCallback(null);
		}
		detailListAdapter.setCount(0);
		detailListAdapter.setSelectItem(-1);
		for (i = 0, count = detailList.size(); i < count; ++i) {
			Detail detail = detailList.get(i);
			detail.clear();
		}
		detailList.clear();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter must exist before initCtrl attaches it to the grid, and setBusy and setMode
		// both use it.
		initAdapter();
		// 事件响应
		initCtrl();
		setBusy(false);
		setMode(ClickMode.ItemClickMode);
	}
	
	/**
	 * Each switch drops the current selection. Tap mode disables the delete, process and upload
	 * buttons, and selection mode enables them.
	 */
	private void setMode(ClickMode mode) {
		clickMode = mode;
		detailListAdapter.setMode(mode);
		deletedItems.clear();
		setDefaultExclusion(mode == ClickMode.ItemClickMode);
		displayDetailList();
	}

	private void initAdapter() {
		detailListAdapter = new DetailListAdapter(getActivity(), detailList);
	}

	private void initCtrl() {
		// The views are found through the activity, so the inflated layout must already be
		// attached to it.
		detailGrid = (GridView) getActivity().findViewById(R.id.detailGrid);
		detailGrid.setAdapter(detailListAdapter);
		detailListAdapter.setGridView(detailGrid);
		detailGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				if (isDetailValid(position)) {

					if (clickMode == ClickMode.ItemLongClickMode) {
						rspItemSelected(v, position);
					} else if (clickMode == ClickMode.ItemClickMode){
						rspItemClicked(position);
					}
				}

			}
		});

		// A long tap in selection mode leaves it. Otherwise it enters selection mode and checks
		// the pressed item. Returning true keeps the plain click listener from also firing.
		detailGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				if (isDetailValid(position)) {
					if (clickMode == ClickMode.ItemLongClickMode) {
						setMode(ClickMode.ItemClickMode);
					} else {
						setMode(ClickMode.ItemLongClickMode);
						setItemClicked(view, position);
					}
				}

				return true;
			}
		});

		detailGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				switch (scrollState) {
					// Only the idle state clears the busy flag and redraws; the other states
					// change nothing.
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						setBusy(false);
						break;
				}
			}
		});

		patient_info_layout = (LinearLayout) getActivity().findViewById(R.id.patient_info_layout);
		patient_info_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is set first so that a later regulateUI keeps the grid instead of the
				// empty tip. The host activity must implement IStation.
				b_freezonprogress = true;
				IStation p_active = (IStation) getActivity();
				if (p_active != null) {
					updateBtnStatus(false);
					p_active.switchView(1);
				}
			}
		});
		
		tipView = (LinearLayout) getActivity().findViewById(R.id.detail_thumb_empty);
		progressBar = (ProgressBar) getActivity().findViewById(R.id.detail_thumb_progress);
		tip = (TextView) getActivity().findViewById(R.id.detail_thumb_tip);
		detail_exam_patid = (TextView) getActivity().findViewById(R.id.detail_exam_patid);
		detail_exam_name = (TextView) getActivity().findViewById(R.id.detail_exam_name);
		detail_exam_type = (TextView) getActivity().findViewById(R.id.detail_exam_type);
		detail_exam_sex = (TextView) getActivity().findViewById(R.id.detail_exam_sex);
		detail_exam_age = (TextView) getActivity().findViewById(R.id.detail_exam_age);
		detail_exam_time = (TextView) getActivity().findViewById(R.id.detail_exam_time);
		icom_btn = (Button) getActivity().findViewById(R.id.left_rarrow_icon);
		icom_btn.setVisibility(View.GONE);
		setPaitentInfo();
	}
	
	/**
	 * Items whose bitmap is not loaded, or has been released, ignore taps.
	 */
	private boolean isDetailValid(int position) {
		Detail detail = (Detail) detailListAdapter.getItem(position);
		return detail != null && detail.bmpRef != null && detail.bmpRef.get() != null;
	}

	private void setBusy(boolean flag) {
		detailListAdapter.setBusy(flag);
		if (!flag)
			displayDetailList();
	}

	private void rspItemSelected(View v, int position) {
		setItemClicked(v, position);
	}
	
	/**
	 * which_player defaults to 1. Frames always open the built-in browser. Cines open the browser
	 * when it is 1 and an external player when it is 2. Any other type is only logged.
	 */
	private void rspItemClicked(int position) {
		// 刷新显示后选中项
		detailListAdapter.setSelectItem(position);
		displayDetailList();
		Detail detail = (Detail) detailListAdapter.getItem(position);
		
		SharedPreferences sharedPre = getActivity().getSharedPreferences("setting", getActivity().MODE_PRIVATE);
		int which = sharedPre.getInt("which_player", 1);

		if (detail.getType() == MyThumbnailUtils.MyThumbnail_Frame
				|| (detail.getType() == MyThumbnailUtils.MyThumbnail_Cine && which == 1)) {
			Intent intent = new Intent(getActivity(), ImageBrowserEx.class);
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList(ImageBrowserEx.LIST_DATA, getBrowserData(which));
			
			// When the browser list leaves out cines, the tapped position must be shifted to match
			// it.
			bundle.putInt(POSITION, rePositionBrowserThumbnail(which, position));

			intent.putExtras(bundle);
			startActivity(intent);
        } else if (detail.getType() == MyThumbnailUtils.MyThumbnail_Cine && which == 2) {

        	Intent intent;
        	
        	try {
            	// Failures such as no installed app for AVI video are caught and shown as a toast.
            	intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Uri uri = Uri.fromFile(new File(detail.getPath()));
                intent.setDataAndType(uri, "video/x-msvideo");

    			startActivity(intent);
            } catch (Exception e) {
		    	if (getActivity() != null)
		    		MyToast.Toast(getActivity(), R.string.start_player_failed);
            }
		} else {
			Log.d("ImageBrowser", "the file's format is wrong");
		}
	}

	/**
	 * Collects the paths of frame items in adapter order.
	 */
	private ArrayList<String> getImgPaths() {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < detailListAdapter.getCount(); ++i) {
			Detail detail = (Detail) detailListAdapter.getItem(i);
			if ((detail.getType() != MyThumbnailUtils.MyThumbnail_Cine)
					&& (detail.getType() == MyThumbnailUtils.MyThumbnail_Frame)) {
				list.add(detail.getPath());
			}
		}
		return list;
	}
	
	/**
	 * With which 2, cines are left out because the external player shows them; otherwise every
	 * item goes to the browser.
	 */
	private ArrayList<Detail> getBrowserData(int which) {
		ArrayList<Detail> list = new ArrayList<Detail>();
		for (int i = 0; i < detailListAdapter.getCount(); ++i) {
			Detail detail = (Detail) detailListAdapter.getItem(i);
			
			if (which != 2 || detail.getType() != MyThumbnailUtils.MyThumbnail_Cine) {
				list.add(detail);
			}
		}
		return list;
	}
	
	/**
	 * Subtracts the cines that come before pos. For types Cine, Frame, Cine, Frame and pos 3 with
	 * which 2, two cines come first, so the result is 1, the index of that frame in the filtered
	 * list.
	 */
	private int rePositionBrowserThumbnail(int which, int pos) {
		int cinesBefore = 0;
		for (int i = 0; i < detailListAdapter.getCount(); ++i) {
			Detail detail = (Detail) detailListAdapter.getItem(i);
			if (which == 2 && detail.getType() == MyThumbnailUtils.MyThumbnail_Cine
					&& pos > i) {
				++cinesBefore;
			}
		}
		return pos - cinesBefore;
	}

	/**
	 * True means tap mode, so the three buttons get the opposite value.
	 */
	private void setDefaultExclusion(boolean b) {
		updateDeleteBtnStatus(!b);
		updateProcBtnStatus(!b);
		updateUploadBtnStatus(!b);
	}

	private void updateBtnStatus(boolean b) {
		updateDeleteBtnStatus(b);
		updateProcBtnStatus(b);
		updateUploadBtnStatus(b);
	}

	/**
	 * Toggles both the Detail and its checkbox. The Integer removal removes by value, not by
	 * index. Unchecking the last item returns to tap mode through updateCtrl.
	 */
	private void setItemClicked(View item, int position) {
		Detail d = (Detail) detailListAdapter.getItem(position);
		boolean checked = !d.isChecked();
		CheckBox deleted_pos = (CheckBox) item.findViewById(R.id.ddeleted_pos);
		deleted_pos.setChecked(checked);
		d.setChecked(checked);
		if (checked) {
			deletedItems.add(position);
		} else {
			deletedItems.remove(new Integer(position));
		}
		updateCtrl(deletedItems.size());
	}

	private void updateCtrl(int count) {
		setDeleteTip(count);
		if (count == 0) {
			setMode(ClickMode.ItemClickMode);
		}
	}

	private void setDeleteTip(int count) {
		Resources res = getResources();
		StringBuffer strBuf = new StringBuffer("");
		strBuf.append(res.getString(R.string.tip_head));
		strBuf.append(count);
		strBuf.append(res.getString(R.string.tip_tail));
	}

	private void updateDeleteBtnStatus(boolean b) {
		updateBtnStatus(2, b);
	}

	private void updateProcBtnStatus(boolean b) {
		updateBtnStatus(4, b);
	}

	private void updateUploadBtnStatus(boolean b) {
		updateBtnStatus(5, b);
	}
	
	/**
	 * Per the callers, index 2 is delete, 4 is process and 5 is upload; the host's receiver
	 * listens for this action.
	 */
	private void updateBtnStatus(int index, boolean b) {
		Intent intent = new Intent("mr.ultrasound.medsight.main.Groups.updateIcon");
		intent.putExtra("which_icon", index);
		intent.putExtra("which_icon_enabled", b);
		getActivity().sendBroadcast(intent);
	}
	
	/**
	 * Returns a path only when exactly one non-AVI item is selected; otherwise it shows a toast
	 * and returns null. For "scan.AVI" the suffix ".avi" contains "avi", so it is rejected, and
	 * with nothing selected the format toast appears.
	 */
	public String getUSPhotoPath() {
		String strPath = null;
		if (deletedItems.size() >= 2) {
	    	MyToast.Toast(getActivity(), R.string.should_be_selected_one);
		} else {
			if (!deletedItems.isEmpty()) {
				int pos = deletedItems.get(0);
				Detail detail = (Detail) detailListAdapter.getItem(pos);
				strPath = detail.getPath();
			}
    		if (null == strPath || strPath.substring(strPath.lastIndexOf(".")).toLowerCase().contains("avi")) {
		    	MyToast.Toast(getActivity(), R.string.should_be_png_format);
		    	strPath = null;
    		}
		}
		return strPath;
	}
	
	public void deleteDetails() {
		if (!deletedItems.isEmpty()) {
			deleteDetails(deletedItems);
		}
	}

	/**
	 * Items are removed one at a time by position through the adapter, so the order
	 * ComparatorValues gives decides whether later positions still point at the intended items.
	 */
	private void deleteDetails(List<Integer> list) {
		if (list.size() > 0) {
			Collections.sort(list, new ComparatorValues());

			int count = 0;
			int pos;

			for (Iterator<Integer> iter = list.iterator(); iter.hasNext();) {
				pos = iter.next();

				if (isValidPos(pos)) {
					Detail detail = (Detail) detailListAdapter.getItem(pos);
					String path = detail.getPath();
					// Only after the native delete succeeds is the cached thumbnail file on disk
					// removed and the item dropped from the adapter.
					if (deleteDetail(patientIndex, path)) {
						String thumbnail_path = MyThumbnailUtils.getThumbnailTempPath(path);
						File temp_thumb = new File(thumbnail_path);

						if (temp_thumb.exists() ) {
							temp_thumb.delete();
						}
						//缓存应该删除，但内存的图片暂时不删除
						++count;

						detailListAdapter.deleteItemAt(pos);
					}
				}
			}
			if (count > 0) {
				// 清除提示信息
				setDeleteTip(0);
				updateDetails();
				MyToast.Toast(getActivity(), R.string.delete_success);
			} else {
				MyToast.Toast(getActivity(), R.string.delete_failed);
			}
			
			// Selection mode stays on only if some checked items failed to delete while others
			// remain. The list cleared afterwards is deletedItems itself, so the selection is
			// dropped either way.
			if (detailListAdapter.getCount() == 0 || count == list.size()) {
				setMode(ClickMode.ItemClickMode);
			}
			list.clear();
		}
	}

	/**
	 * Deletes a single position with its own toast. Unlike the batch version, it leaves the cached
	 * thumbnail file.
	 */
	private void deleteDetail(int pos) {
		if (isValidPos(pos)) {
			Detail detail = (Detail) detailListAdapter.getItem(pos);
			String path = detail.getPath();
			boolean ret = deleteDetail(patientIndex, path);
			if (ret) {
				detailListAdapter.deleteItemAt(pos);
				updateDetails();
				MyToast.Toast(getActivity(), R.string.delete_success);
			} else {
				MyToast.Toast(getActivity(), R.string.delete_failed);
			}
		}
	}

	/**
	 * An invalid position also shows the failure toast as a side effect, so a batch can show it
	 * more than once.
	 */
	private boolean isValidPos(int pos) {
		boolean ret;
		if (patientIndex >= 0 && pos >= 0 && pos < detailListAdapter.getCount()) {
			ret = true;
		} else {
			ret = false;
			MyToast.Toast(getActivity(), R.string.delete_failed);
		}
		return ret;
	}

	/**
	 * Shows the grid when items remain; otherwise it shows the no-detail tip without the progress
	 * spinner.
	 */
	private void updateDetails() {
		if (null != detailList && detailList.size() > 0) {
			displayDetailList();
		} else {
			detailGrid.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			tip.setText(R.string.no_detail);
			tipView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A custom AsyncTask for loading patient's thumbnails from file
	 */
	class AsyncRetrieveData extends AsyncTask<Integer, Void, Void> {
		/**
		 * Runs on the main thread before the background work, so startTask sees isRetrieving right
		 * away.
		 */
		@Override
		protected void onPreExecute() {
			isRetrieving = true;
			prepareUI();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Integer... params) {
			// The native loader fills detailList through addToDetailList. Nothing is returned, and
			// the adapter count is only updated afterwards.
			getDetailList(params[0]);
			return null;
		}

		@Override
		protected void onCancelled(Void result) {
			Log.d("detail", "onCancelled");
			if (retrievingDetailTask == this) {
				// 删除数据
				clear();
				// 重新加载数据
				isRetrieving = false;
				hasRetrievedData = false;
			}
			super.onCancelled(result);
		}

		@Override
		protected void onPostExecute(Void result) {
			// The adapter count changes only here, so items added during the load are not shown
			// until it finishes.
			detailListAdapter.setCount(getDetailCount());
			regulateUI();
			// 保证每次加载患者只且只加载一次详细信息
			isRetrieving = false;
			hasRetrievedData = true;
			super.onPostExecute(result);
		}
	}

	/**
	 * Called by getDetailList on the task's thread; a task that cancelTask interrupted adds
	 * nothing more.
	 */
	private synchronized void addToDetailList(Detail detail) {
		// cancel(true) interrupts the task's thread, which sets the flag this checks.
		if (!Thread.currentThread().isInterrupted())
			detailList.add(detail);
	}
	
	private void prepareUI() {
		detailGrid.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		tip.setText(R.string.waiting);
		tipView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * An empty list shows the no-detail tip unless b_freezonprogress is set; in every other case
	 * the grid is shown and refreshed.
	 */
	private void regulateUI() {
		if (!b_freezonprogress && (null == detailList || detailList.size() <= 0)) {
			detailGrid.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			tip.setText(R.string.no_detail);
			tipView.setVisibility(View.VISIBLE);
		} else {
			tipView.setVisibility(View.GONE);
			detailGrid.setVisibility(View.VISIBLE);
			displayDetailList();
		}
	}

	private void displayDetailList() {
		detailListAdapter.notifyDataSetChanged();
	}

	private int getDetailCount() {
		return detailList.size();
	}

	/**
	 * Load the detail image set from file
	 */
	private native void getDetailList(int patientIndex);

	/**
	 * Deletes the file at the given path for the patient and reports success; deleteDetails and
	 * deleteDetail only change the adapter when it returns true.
	 */
	private native boolean deleteDetail(int patientIndex,
			String detailOfPatientIndex);
}
