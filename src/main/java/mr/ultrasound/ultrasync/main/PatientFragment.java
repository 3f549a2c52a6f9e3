/*
 * Shows a list of patients fetched through native code and lets the user filter it by name and
 * date range, open one patient's details, or mark several patients for deletion. A background
 * AsyncRetrieveData task fills patientList from an array of exam series indices. The isRetrieving
 * and hasRetrievedData flags ensure that only one fetch runs at a time and that a finished fetch
 * is not repeated until updateContent resets them. Clicks are routed by clickMode: a tap selects a
 * patient and pushes it to DetailFragment, while a long press switches to a marking mode where
 * taps toggle positions in deletedItems. The host's icons are enabled through broadcasts.
 * progressBar and tip come from the activity layout, so onActivityCreated must run before any list
 * or UI work.
 */
package mr.ultrasound.ultrasync.main;

import android.app.ListFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.iretrieve.MyCalendar;
import mr.ultrasound.ultrasync.tool.MyToast;

public class PatientFragment extends ListFragment {

	/**
	 * True from onPreExecute until onPostExecute or onCancelled runs; while it is set,
	 * updateContent refuses new queries and startTask does nothing.
	 */
	private boolean isRetrieving = false;
	/**
	 * Set only after a fetch completes, so onStart does not reload when the fragment starts again;
	 * reset and cancellation clear it.
	 */
	private boolean hasRetrievedData = false;
	private AsyncRetrieveData retrievingPatientTask = null;
	private boolean isFirstTime = true;
	private PatientListAdapter patientListAdapter;

	private String pat_name = "";
	/**
	 * The dates are julian values from checkDate, which leaves both as 0 when the date fields were
	 * empty or failed validation.
	 */
	private int patdate_from = 0;
	private int patdate_to = 0;
	private List<Patient> patientList = new ArrayList<Patient>();
	private ProgressBar progressBar;
	/**
	 * List positions marked for deletion, in the order they were marked; every mode change empties
	 * it.
	 */
	private List<Integer> deletedItems = new ArrayList<Integer>();
	private ClickMode clickMode = ClickMode.ItemClickMode;
	private TextView tip;

	private PopupWindow popupWindow;
	private EditText patname;
	private MyCalendar fromdate;
	private MyCalendar todate;
	/**
	 * Results of the last checkDate call, read by the query button handler.
	 */
	private int fromdate_julian;
	private int todate_julian;
	private Button query;

	private boolean isRetrieving() {
		return isRetrieving;
	}

	/**
	 * A new search runs only when no fetch is running and the adapter permits it; reset clears
	 * hasRetrievedData first, otherwise startTask would skip the request.
	 */
	public void updateContent(String name, int fromdate, int todate) {
		if (!isRetrieving() && allowToUpdate()) {
			reset(name, fromdate, todate);
			startTask(name, fromdate, todate);

			refreshDatailFragment(-1);
		} else {
			MyToast.Toast(getActivity(), R.string.waiting_tip);
		}
	}

	/**
	 * Without an adapter, updates are always refused.
	 */
	private boolean allowToUpdate() {
		boolean ret = false;
		if (patientListAdapter != null) {
			ret = patientListAdapter.allowToUpdate();
		}
		return ret;
	}

	private void reset(String name, int fromdate, int todate) {
		deletedItems.clear();
		setMode(ClickMode.ItemClickMode);
		setCondition(name, fromdate, todate);
		isRetrieving = false;
		hasRetrievedData = false;
		clear();
		retrievingPatientTask = null;
	}

	public String getCondition() {
		return pat_name;
	}

	private void setCondition(String name, int fromdate, int todate) {
		this.pat_name = name;
		this.patdate_from = fromdate;
		this.patdate_to = todate;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.patient_list, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-sends the remembered selection to the detail pane after resuming; -1 means nothing is
		// selected.
		int pos = patientListAdapter.getSelectItem();
		if (pos >= 0) {
			refreshDatailFragment(pos);
		}
		// A retrieval under way keeps its progress tip; onPostExecute regulates the UI.
		if (!isRetrieving())
			regulateUI();

		// restore focus status
		getListView().setFocusable(true);
		getListView().setFocusableInTouchMode(true);
		getListView().requestFocus();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Loads without a name filter, using the stored dates; once a load has completed,
		// hasRetrievedData makes this a no-op.
		startTask("", patdate_from, patdate_to);
	}

	private void startTask(String name, int fromdate, int todate) {
		if (!isRetrieving && !hasRetrievedData) {
			Log.d("patient", "onStart");
			retrievingPatientTask = new AsyncRetrieveData();
			// The id criterion is always empty, so only the name and dates filter the lookup.
			retrievingPatientTask.setCondition("", name, fromdate, todate);
			retrievingPatientTask.execute();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("patient", "onDestroy");
		// Cancelling makes the task end through onCancelled instead of onPostExecute, so its
		// results are never added to the list.
		cancelTask();
	}

	private void cancelTask() {
		if (retrievingPatientTask != null) {
			AsyncTask.Status status = retrievingPatientTask.getStatus();
			// cancel(true) may also interrupt the worker thread; a task that has already FINISHED
			// is left alone.
			if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
				retrievingPatientTask.cancel(true);
			}
		}
	}

	private void clear() {
		// The selection is reset first so the adapter never refers to a row that is about to
		// vanish; each Patient's own clear runs before the list is emptied.
		patientListAdapter.setSelectItem(-1);

		int size = patientList.size();
		for (int i = 0; i < size; i++) {
			Patient patient = patientList.get(i);
			patient.clear();
		}
		patientList.clear();

		patientListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The order matters: initCtrl and setMode both use the adapter created here.
		initAdapter();
		initCtrl();
		setMode(ClickMode.ItemClickMode);
	}

	private void setMode(ClickMode mode) {
		// Every mode change drops existing marks, and the delete icon is enabled only outside
		// item-click mode.
		clickMode = mode;
		patientListAdapter.setMode(mode);
		deletedItems.clear();
		setDefaultExclusion(mode == ClickMode.ItemClickMode);
		displayPatientList();
	}

	private void initAdapter() {
		patientListAdapter = new PatientListAdapter(getActivity(), patientList);
	}

	private void initCtrl() {
		setListAdapter(patientListAdapter);
		patientListAdapter.setListView(getListView());

		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().requestFocus(); // focus
		getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {

						// A long press toggles between the two modes; entering marking mode also
						// marks the pressed row, so deletedItems starts with one entry.
						if (clickMode == ClickMode.ItemLongClickMode) {
							setMode(ClickMode.ItemClickMode);
						} else {
							setMode(ClickMode.ItemLongClickMode);
							setItemClicked(view, position);
						}
						// Returning true consumes the press so that it is not also treated as a
						// plain click.
						return true;
					}
				});

		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// While the finger drags or the list flings, the adapter is told the list is busy;
				// when scrolling stops, the list is redrawn.
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					setBusy(false);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					setBusy(true);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					setBusy(true);
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// These views are looked up in the activity's layout rather than the fragment's, and
		// prepareUI and regulateUI update them.
		progressBar = (ProgressBar) getActivity().findViewById(
				R.id.progressBar);
		tip = (TextView) getActivity().findViewById(R.id.tip);
	}

	public void showKeywordsInputting(View v) {

		// Each call builds a new popup and input view, so patname, fromdate, todate and query
		// always refer to the latest popup.
		popupWindow = new PopupWindow(getInputView(),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.rounded_corners_pop));
		popupWindow.setOutsideTouchable(true);
		// Focusable lets the EditText receive key input; INPUT_METHOD_NEEDED with ADJUST_RESIZE
		// keeps the soft keyboard available and resizes content around it.
		popupWindow.setFocusable(true);
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.update();

		// For example, an anchor at screen position (40, 300) with height 60 places the popup's
		// top-left corner at (40, 360).
		int location[] = new int[2];
		v.getLocationOnScreen(location);

		// show the popup just below the anchor view
		popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0],
				location[1] + v.getHeight());

	}

	private View getInputView() {
		View advanced_search = LayoutInflater.from(getActivity()).inflate(
				R.layout.advanced_search, null);
		initInputCtrl(advanced_search);
		return advanced_search;
	}

	private void initInputCtrl(View v) {
		v.findViewById(R.id.search_by_id).setVisibility(View.GONE); // hide search by id
		patname = (EditText) v.findViewById(R.id.patname);
		fromdate = (MyCalendar) v.findViewById(R.id.fromdate);
		todate = (MyCalendar) v.findViewById(R.id.todate);
		query = (Button) v.findViewById(R.id.query);
		query.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An invalid range keeps the popup open for correction; on success the host
				// switches to view 1, the search starts, and the popup is dismissed and forgotten.
				if (checkDate()) {
					IStation activity = (IStation) getActivity();
					if (activity != null) {
						activity.switchView(1);
					}

					updateContent(patname.getText().toString(), fromdate_julian,
							todate_julian);

					popupWindow.dismiss();
					popupWindow = null;
				}
			}
		});
	}

	private boolean checkDate() {
		// Returns false only when both dates are set and either the end is before the start or the
		// end is later than now, each case with its own toast. When both fields are empty it
		// returns true with both julian values 0. When exactly one is filled it returns true and
		// reads both julian values from the pickers as they stand.
		boolean rightDate = true;

		String from = fromdate.getDate(true);
		String to = todate.getDate(true);

		fromdate_julian = 0;
		todate_julian = 0;

		if (!from.isEmpty() && !to.isEmpty()) {

			Time start = new Time();
			start.parse(from);
			// toMillis(false) honours the isDst value set by parse rather than recomputing it.
			long startTime = start.toMillis(false);

			Time end = new Time();
			end.parse(to);
			long endTime = end.toMillis(false);

			if (endTime < startTime) {
				MyToast.Toast(this.getActivity(), R.string.date_rev);
				rightDate = false;
			} else {
				Time cur = new Time();
				cur.setToNow();
				long curTime = cur.toMillis(false);
				if (curTime < endTime) {
					MyToast.Toast(this.getActivity(), R.string.date_pass);
					rightDate = false;
				}
			}

			if (rightDate) {
				fromdate_julian = fromdate.getJulianDate();
				todate_julian = todate.getJulianDate();
			}

		} else if (from.isEmpty() && to.isEmpty()) {
		} else {
			fromdate_julian = fromdate.getJulianDate();
			todate_julian = todate.getJulianDate();
		}

		return rightDate;
	}

	private void setDefaultExclusion(boolean d) {
		updateDeleteBtnStatus(!d);
	}

	// toggle the item's delete mark
	private void setItemClicked(View item, int position) {
		// The checkbox and the Patient are updated together so the row shows the same state when
		// the adapter rebinds it.
		Patient patient = (Patient) patientListAdapter.getItem(position);
		boolean checked = !patient.isChecked();

		CheckBox checkBox = (CheckBox) item.findViewById(R.id.deleted_pos);
		checkBox.setChecked(checked);
		patient.setChecked(checked);

		if (checked) {
			deletedItems.add(position);
		} else {
			// Boxing the position selects remove(Object), which removes the value rather than the
			// element at that index; for example, removing position 3 from [5, 3] leaves [5].
			deletedItems.remove(new Integer(position));
		}

		// Unmarking the last row returns the list to item-click mode.
		updateCtrl(deletedItems.size());
	}

	// leave delete mode when nothing is marked
	private void updateCtrl(int count) {
		if (count == 0) {
			setMode(ClickMode.ItemClickMode);
		}
	}

	private void setBusy(boolean busy) {
		patientListAdapter.setBusy(busy);

		if (!busy) {
			displayPatientList();
		}
	}

	private void updateFindBtnStatus(boolean enabled) {
		updateBtnStatus(1, enabled);
	}

	private void updateDeleteBtnStatus(boolean enabled) {
		updateBtnStatus(2, enabled);
	}

	private void updateBtnStatus(int index, boolean enabled) {
		// The host listens for this action; index 1 stands for the find icon and 2 for the delete
		// icon. Nothing is sent while the fragment is detached.
		Intent intent = new Intent("mr.ultrasound.medsight.main.Groups.updateIcon");
		intent.putExtra("which_icon", index);
		intent.putExtra("which_icon_enabled", enabled);

		if (getActivity() != null) {
			getActivity().sendBroadcast(intent);
		}
	}

	public void deletePatients() {
		// Passing the field itself means the final clear in the overload empties deletedItems.
		deletePatients(deletedItems);
	}

	private void deletePatients(List<Integer> list) {

		if (list.size() > 0) {
			// Positions are ordered by ComparatorValues before any row is removed.
			Collections.sort(list, new ComparatorValues());
			int count = 0;

			for (Iterator<Integer> iter = list.iterator(); iter.hasNext();) {
				int pos = iter.next();

				// Each position is checked against the current count, which shrinks as rows are
				// removed; an out-of-range position is skipped with a failure toast.
				if (isValidPos(pos)) {
					Patient patient = (Patient) patientListAdapter.getItem(pos);
					int index = patient.getExam_seriesIndex();
					// A row leaves the adapter only when native deletion of its exam series index
					// reports success.
					if (nativeDeletePatient(index)) {
						count++;
						patientListAdapter.deleteItemAt(pos);
					}
				}
			}

			if (count > 0) {
				regulateUI();
				displayPatientList();
				MyToast.Toast(getActivity(), R.string.delete_success);
			} else {
				MyToast.Toast(getActivity(), R.string.delete_failed);
			}

			// Marking mode stays on only when some deletions failed and rows remain; for example,
			// 3 marked, 2 deleted and 5 left keeps the mode, though the marks are still cleared
			// below.
			if (patientListAdapter.getCount() == 0 || count == list.size()) {
				setMode(ClickMode.ItemClickMode);
			}

			list.clear();
		}
	}

	private boolean isValidPos(int pos) {
		boolean valid;

		if (pos < 0 || pos >= patientListAdapter.getCount()) {
			valid = false;
			MyToast.Toast(getActivity(), R.string.delete_failed);
		} else {
			valid = true;
		}
		return valid;
	}

	private void prepareUI() {
		progressBar.setVisibility(View.VISIBLE);
		tip.setText(R.string.waiting);
	}

	private void regulateUI() {
		// With rows present, the progress bar and tip are left as they are; with none, the bar is
		// hidden and the tip shows the no-data text.
		if (patientList != null && patientList.size() > 0) {

		} else {
			progressBar.setVisibility(View.GONE);
			tip.setText(R.string.no_data);
		}

		displayPatientList();
	}

	private void displayPatientList() {
		patientListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Taps toggle delete marks in marking mode and open details in item-click mode.
		if (clickMode == ClickMode.ItemLongClickMode) {
			rspItemSelected(v, position);
		} else if (clickMode == ClickMode.ItemClickMode) {
			rspItemClicked(position);
		}
	}

	private void rspItemSelected(View v, int position) {
		setItemClicked(v, position);
	}

	private void rspItemClicked(int position) {
		// Positions outside the adapter's range are ignored.
		if (position >= 0 && position < patientListAdapter.getCount()) {
			patientListAdapter.setSelectItem(position);
			displayPatientList();

			Patient patient = (Patient) patientListAdapter.getItem(position);

			Log.d("onListItemClick", "onListItemClick pos : " + position);
			Log.d("onListItemClick", "onListItemClick exam_seriesIndex : "
					+ patient.getExam_seriesIndex());

			refreshDatailFragment(position);

			IStation activity = (IStation) getActivity();

			if (activity != null) {
				// After the detail pane is refreshed, the host is asked to switch to view 2.
				activity.switchView(2);
			}
		}
	}

	public void updateIndex(int pos) {
		// Only the adapter's selection changes; the list is not redrawn and the detail pane is not
		// refreshed.
		patientListAdapter.setSelectItem(pos);
	}

	private void refreshDatailFragment(int pos) {
		// The Patient is read from patientList but its index is read from the adapter at the same
		// position, so pos must be below the list size; a negative pos does nothing.
		if (pos >= 0) {
			Patient patient = patientList.get(pos);
			DetailFragment detail = (DetailFragment) getFragmentManager()
					.findFragmentById(R.id.detail_list);
			detail.refreshData(patient, getPatientIndex(pos));
		}
	}

	private int getPatientIndex(int pos) {
		return (pos < 0) ? -1 : ((Patient) patientListAdapter.getItem(pos))
				.getExam_seriesIndex();
	}

	/**
	 * setCondition must be called before execute; doInBackground runs off the UI thread, and the
	 * other callbacks run on it and change the fragment's flags and views.
	 */
	class AsyncRetrieveData extends AsyncTask<String, Void, Void> {

		private String patid = "";
		private String patname = "";
		private int patdate_from = 0;
		private int patdate_to = 0;
		private List<Patient> found = new ArrayList<Patient>();

		public void setCondition(String id, String name, int fromdate, int todate) {
			this.patid = id;
			this.patname = name;
			this.patdate_from = fromdate;
			this.patdate_to = todate;
		}

		@Override
		protected void onPreExecute() {
			isRetrieving = true;
			prepareUI();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {

			// The native lookup yields the matching exam series indices; a null result is logged
			// and treated as no results.
			int[] arr = getExamIndexLst(patid, patname, patdate_from, patdate_to);

			if (arr == null) {
				Log.d("PatientFragment", "arr is null");
			} else {
				Log.d("PatientFragment", "arr.length : " + arr.length);
				// Each index becomes a Patient collected in found; cancelling stops the loop
				// early. onPostExecute moves them to the adapter's patientList on the UI thread.
				for (int i = 0; i < arr.length && !isCancelled(); i++) {
					Patient patient = new Patient();
					patient.setExam_seriesIndex(arr[i]);
					found.add(patient);
				}
			}

			return null;
		}

		@Override
		protected void onCancelled(Void result) {
			Log.d("patient", "onCancelled");
			// Partial results, never added to patientList, are dropped and hasRetrievedData stays
			// false, so the next startTask will fetch again.
			clear();
			isRetrieving = false;
			hasRetrievedData = false;
			// These assignments reach the task's own date fields, which shadow the fragment's
			// fields.
			patdate_from = 0;
			patdate_to = 0;
			super.onCancelled(result);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Results enter patientList only here, on the UI thread; regulateUI runs before
			// isRetrieving is cleared.
			patientList.addAll(found);
			regulateUI();
			isRetrieving = false;
			hasRetrievedData = true;
			patdate_from = 0;
			patdate_to = 0;
			super.onPostExecute(result);
		}
	}

	/**
	 * Implemented natively; true means the patient with this exam series index was deleted.
	 */
	private native boolean nativeDeletePatient(int index);

	/**
	 * Implemented natively; searches by id, name and julian date bounds and returns exam series
	 * indices or null.
	 */
	private native int[] getExamIndexLst(String patid, String patname,
			int fromdate, int todate);
}
