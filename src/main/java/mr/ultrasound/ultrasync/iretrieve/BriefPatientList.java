/*
 * Lists the exam series found by a native query and lets the user pick which to download. A query
 * runs as updateContent, then prepare and reset, then an AsyncRetrieveData task that fills
 * briefPatientList in the background and hands the count to the adapter once it finishes. The
 * fragment and its adapter share that list, and the isRetrieving and hasRetrievedData flags decide
 * whether a new query may start. A long click switches to multi-select mode, where taps collect
 * series indices in downloadItems for RetrieveService. A tap in normal mode instead fills the
 * DetailedPatient fragment.
 */
package mr.ultrasound.ultrasync.iretrieve;

import android.app.ListFragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.main.ClickMode;
import mr.ultrasound.ultrasync.main.CmdInterface;
import mr.ultrasound.ultrasync.main.ComparatorValues;
import mr.ultrasound.ultrasync.main.ServerMng;
import mr.ultrasound.ultrasync.tool.MyToast;

public class BriefPatientList extends ListFragment
{
	private static final String Name = "BriefPatientList";
	private BriefPatientListAdapter briefPatientListAdapter;
	/**
	 * Message code that mHandler turns into a query with no filter.
	 */
	private static int Update_UI = 0x0a;
	/**
	 * True from onPreRefresh until the task finishes or is cancelled; prepare refuses a new query
	 * while it is set.
	 */
	private boolean isRetrieving = false;
	/**
	 * Set only by onPostRefresh, and it stops the private startTask from querying again until
	 * reset clears it.
	 */
	private boolean hasRetrievedData = false;
	/**
	 * The running query, if any; reset sets it to null so that an older task's onCancelled no
	 * longer touches the list.
	 */
	private AsyncRetrieveData retrievingBriefPatientTask = null;
	private boolean isFirstTime = true;
	/**
	 * Filter of the last query, as stored by setCondition.
	 */
	private String pat_id = "", pat_name = "";
	private int patdate_from = 0, patdate_to = 0;
	private float yDown;
	private static final int Y_OFFSET = 5;
	/**
	 * The same list instance is given to the adapter in initAdapter, so it is only cleared and
	 * refilled, never replaced.
	 */
	private List<BriefPatient> briefPatientList = new ArrayList<BriefPatient>();

	private Button tab2_info_download, tab2_info_delete;
	private EditText patid, patname;
	private MyCalendar fromdate, todate;
	private Button query;
	/**
	 * Julian dates that checkDate writes for the search popup; both are 0 when no date is picked.
	 */
	private int fromdate_julian = 0;
	private int todate_julian = 0;
	private PopupWindow popupWindow;
	private RefreshableView refreshable_view;
	/**
	 * Intent extra keys that RetrieveService reads for the server address and the series indices.
	 */
	public static final String TASK_IP = "mr.ultrasound.medsight.iretrieve.IRetrieve.ip";
	public static final String TASK_IDS = "mr.ultrasound.medsight.iretrieve.IRetrieve.ids";
	/**
	 * Series indices checked in multi-select mode; every mode change empties it.
	 */
	private ArrayList<Integer> downloadItems = new ArrayList<Integer>();
	private ClickMode clickMode = ClickMode.ItemClickMode;

	/**
	 * Returns the matching exam series indices, or null, which onRefresh treats as no results.
	 */
	private native int[] getExamIndexLst(String pat_id, String pat_name, int pat_from, int pat_to);

	private boolean isRetrieving()
	{
		return isRetrieving;
	}

	private void clearContent()
	{
		reset("", "", 0, 0);
		regulateUI();
	}

	public void onNetDisconnected()
	{
		clearContent();
	}

	public void onPermissionChanged()
	{
		clearContent();
	}

	/**
	 * Returns false without querying when prepare refuses; otherwise the list is already cleared
	 * and the task has been started.
	 */
	public boolean updateContent(String pat_id, String pat_name, int pat_from,
			int pat_to)
	{
		boolean ret = prepare(pat_id, pat_name, pat_from, pat_to);
		if (!ret)
		{
			return false;
		} else
		{
			startTask(pat_id, pat_name, pat_from, pat_to);
			return true;
		}
	}

	/**
	 * A toast explains a refusal for being busy or for a bad address; on success the old results,
	 * selection and detail pane are gone.
	 */
	public boolean prepare(String pat_id, String pat_name, int pat_from,
			int pat_to)
	{
		if (isRetrieving() || !allowToUpdate())
		{
			MyToast.Toast(getActivity(), R.string.waiting_tip);
			return false;
		}
		if (!isValidIP() || !connectToServer())
			return false;

		reset(pat_id, pat_name, pat_from, pat_to);
		return true;
	}

	/**
	 * False while the adapter does not exist yet, so prepare refuses any query made before
	 * onActivityCreated.
	 */
	private boolean allowToUpdate()
	{
		boolean ret = false;
		if (briefPatientListAdapter != null)
			ret = briefPatientListAdapter.allowToUpdate();
		return ret;
	}

	public boolean isBusy()
	{
		return isRetrieving() || !allowToUpdate();
	}

	/**
	 * Tries in order: the server's checked flag, then a remembered non-empty password, then the
	 * Verify dialog, stopping at the first success.
	 */
	private boolean checkPassword()
	{
		boolean ret = false;
		if (ServerMng.getChecked())
		{
			ret = true;
		} else
		{
			String rpw = ServerMng.getPW(getActivity());
			if (!rpw.isEmpty())
				ret = checkRememberedPW(rpw);

			if (!ret)
				ret = checkOnline();
		}

		return ret;
	}

	private boolean checkRememberedPW(String pw)
	{
		return checkPW(pw, false);
	}

	private boolean checkOnline()
	{
		boolean ret = false;
		Verify dlg = new Verify(getActivity());
		if (dlg.showDialog() == Verify.DialogResult.OK)
			ret = true;

		return ret;
	}

	/**
	 * verifyPassword's result counts as success only when it is above 0, and connectedTip reports
	 * it either way.
	 */
	private boolean checkPW(String pw, boolean writeToDisk)
	{
		int ret = ServerMng.verifyPassword(getActivity(), pw, writeToDisk);
		ServerMng.connectedTip(getActivity(), ret);
		return ret > 0;
	}

	/**
	 * Nulling the task reference last makes a task that is still running skip onCancelledRefresh
	 * when it is later cancelled.
	 */
	private void reset(String pat_id, String pat_name, int pat_from, int pat_to)
	{
		downloadItems.clear();
		setMode(ClickMode.ItemClickMode);

		setCondition(pat_id, pat_name, pat_from, pat_to);
		isRetrieving = false;
		hasRetrievedData = false;
		clear();
		refreshDatailedPatient(-1);
		retrievingBriefPatientTask = null;
	}

	private void setCondition(String pat_id, String pat_name, int pat_from,
			int pat_to)
	{
		this.pat_id = pat_id;
		this.pat_name = pat_name;
		this.patdate_from = pat_from;
		this.patdate_to = pat_to;
	}

	/**
	 * Runs only after reset, because a finished query leaves hasRetrievedData set and blocks any
	 * new one.
	 */
	private void startTask(String pat_id, String pat_name, int pat_from,
			int pat_to)
	{
		if (!isRetrieving && !hasRetrievedData)
		{
			Log.d("patient", "onStart");
			retrievingBriefPatientTask = new AsyncRetrieveData();
			retrievingBriefPatientTask.setCondition(pat_id, pat_name, pat_from,
					pat_to);
			retrievingBriefPatientTask.execute();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.briefpatient_list, container,
				false);

		refreshable_view = (RefreshableView) view
				.findViewById(R.id.refreshable_view);
		refreshable_view.setTimeId(0);
		// The refreshable view gets this fragment so its pull gesture can work with the list.
		refreshable_view.setListFragment(this);

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		regulateUI();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Clearing the adapter's busy flag also redraws the list through setBusy.
		setBusy(false);

		regulateUI();

		getListView().setFocusable(true);
		getListView().setFocusableInTouchMode(true);
		boolean bret = getListView().requestFocus();

		Log.d("onResume", "requestFocus return:" + String.valueOf(bret));
	}

	@Override
	public void onPause()
	{
		// Marks the adapter busy before the fragment pauses, and onResume undoes it.
		setBusy(true);
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d("briefpatient", "onDestroy");

		// Cancel first, so the background query stops before the adapter's work thread is told to
		// quit.
		cancelTask();
		briefPatientListAdapter.quitWorkThread();
		disconnectToServer();
	}

	private void regulateUI()
	{
		if (briefPatientList != null && briefPatientList.size() <= 0)
		{
		}

		displayPatientList();
	}

	/**
	 * cancel(true) interrupts the background query. onCancelled then runs instead of
	 * onPostRefresh, and calls onCancelledRefresh if no reset has replaced the task.
	 */
	private void cancelTask()
	{
		if (isRetrieving() && retrievingBriefPatientTask != null)
		{
			AsyncTask.Status status = retrievingBriefPatientTask.getStatus();
			if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING)
				retrievingBriefPatientTask.cancel(true);
		}
	}

	private void disconnectToServer()
	{

	}

	/**
	 * Synchronized on the fragment, like the appending block in onRefresh, so a running query
	 * cannot add items while the list is emptied. The count drops to 0 before the list is cleared.
	 */
	private synchronized void clear()
	{
		briefPatientListAdapter.setCount(0);
		briefPatientListAdapter.setSelectItem(-1);
		int size = briefPatientList.size();
		for (int i = 0; i < size; i++)
		{
			BriefPatient patient = briefPatientList.get(i);
			patient.clear();
		}

		briefPatientList.clear();

		briefPatientListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The adapter must exist before initCtrl binds it and before setMode calls it.
		initAdapter();
		initCtrl();
		setMode(ClickMode.ItemClickMode);
	}

	/**
	 * Click mode disables the download icon and multi-select mode enables it, by way of
	 * setDefaultExclusion.
	 */
	private void setMode(ClickMode mode)
	{
		clickMode = mode;
		briefPatientListAdapter.setMode(mode);
		downloadItems.clear();
		setDefaultExclusion(mode == ClickMode.ItemClickMode);

		displayPatientList();
	}

	public void initAdapter()
	{
		briefPatientListAdapter = new BriefPatientListAdapter(getActivity(),
				briefPatientList);
	}

	public void initCtrl()
	{
		setListAdapter(briefPatientListAdapter);
		briefPatientListAdapter.setListView(getListView());

		getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener()
				{
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id)
					{
						// A tap that ended a pull on the refreshable view is swallowed once, and
						// the moved flag is reset.
						if (refreshable_view.getMoved())
						{
							refreshable_view.resetMoved();
						} else if (clickMode == ClickMode.ItemLongClickMode)
						{
							briefPatientListAdapter.clearItemCheckedState();
							// This runs before setMode, because setMode empties downloadItems and
							// the adapter still needs the checked indices.
							briefPatientListAdapter
									.clearSelPatDownloadState(downloadItems);
							setMode(ClickMode.ItemClickMode);
						} else
						{
							setMode(ClickMode.ItemLongClickMode);
							setItemClicked(view, position);
						}

						return true;
					}
				});

		getListView().setOnScrollListener(new AbsListView.OnScrollListener()
		{

			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Busy toggling applies only while the refreshable view reports no pull going on.
				// Fling and touch scroll mark the adapter busy; idle clears it and redraws.
				if (refreshable_view.getStatus() == RefreshableView.STATUS_REFRESH_FINISHED)
				{
					switch (scrollState)
					{
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						setBusy(true);
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						setBusy(false);
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						setBusy(true);
						break;
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
			}
		});

		getListView().setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					yDown = event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					float yMove = event.getRawY();
					int distance = (int) (yMove - yDown);
					// Consumes every move less than Y_OFFSET (5) raw pixels up or down from the
					// press, so the list only sees drags of at least 5 px. For example, pressing
					// at y=300 and moving to y=303 gives distance 3 and is swallowed.
					if (Math.abs(distance) < Y_OFFSET)
						return true;
				}

				return false;
			}
		});
	}

	/**
	 * Only clearing the flag redraws; setting it just tells the adapter.
	 */
	private void setBusy(boolean flag)
	{
		briefPatientListAdapter.setBusy(flag);
		if (!flag)
		{
			displayPatientList();
		}
	}

	private void updateFindBtnStatus(boolean enabled)
	{
		updateBtnStatus(1, enabled);
	}

	private void updateDownloadBtnStatus(boolean enabled)
	{
		updateBtnStatus(3, enabled);
	}

	/**
	 * Broadcasts the icon state; the find icon is sent as 1 and the download icon as 3, and
	 * nothing is sent once the fragment is detached.
	 */
	private void updateBtnStatus(int which_icon, boolean enabled)
	{
		Intent intent = new Intent(
				"mr.ultrasound.medsight.main.Groups.updateIcon");
		intent.putExtra("which_icon", which_icon);
		intent.putExtra("which_icon_enabled", enabled);
		if (getActivity() != null)
			getActivity().sendBroadcast(intent);
	}

	public void downloadPatients()
	{
		downloadPatients(downloadItems);
	}

	/**
	 * The indices are sorted with ComparatorValues before they go to the service; an empty
	 * selection starts nothing.
	 */
	private void downloadPatients(ArrayList<Integer> downloadItems)
	{
		if (downloadItems.size() > 0)
		{
			Collections.sort(downloadItems, new ComparatorValues());
			startService(ServerMng.getIp(), downloadItems);
			setMode(ClickMode.ItemClickMode);

			downloadItems.clear();
		}
	}

	public void startService(String ip, ArrayList<Integer> downloadItems)
	{
		Intent start = new Intent(getActivity(), RetrieveService.class);
		start.putExtra(TASK_IP, ip);
		// A copy: the caller clears downloadItems right after, and an intent that is not parcelled
		// on its way keeps the very list.
		start.putIntegerArrayListExtra(TASK_IDS, new ArrayList<Integer>(downloadItems));
		getActivity().startService(start);
		Log.d(Name, "RetrieveService has started!");
	}

	public void showKeywordsInputting(View parent)
	{
		// Focusable with INPUT_METHOD_NEEDED so the keyboard can reach the text fields, and
		// resized when the keyboard shows.
		popupWindow = new PopupWindow(getInputView(), ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.rounded_corners_pop));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.update();
		int[] location = new int[2];
		parent.getLocationOnScreen(location);
		// Placed just under the anchor view, for example an anchor at screen (0,120) that is 48 px
		// high puts the popup at (0,168).
		popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0],
				location[1] + parent.getHeight());
	}

	private View getInputView()
	{
		View advanced_search = LayoutInflater.from(getActivity()).inflate(
				R.layout.advanced_search, null);
		initInputCtrl(advanced_search);
		return advanced_search;
	}

	private void initInputCtrl(View view)
	{
		patid = (EditText) view.findViewById(R.id.patid);
		patname = (EditText) view.findViewById(R.id.patname);

		fromdate = (MyCalendar) view.findViewById(R.id.fromdate);
		todate = (MyCalendar) view.findViewById(R.id.todate);
		query = (Button) view.findViewById(R.id.query);
		query.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// A rejected date range keeps the popup open; otherwise the popup closes whether
				// or not updateContent accepts the query.
				if (checkDate())
				{
					IRetrieve activity = (IRetrieve) getActivity();

					if (activity != null)
						activity.switchView(1);

					pat_id = patid.getText().toString().trim();
					pat_name = patname.getText().toString().trim();
					updateContent(pat_id, pat_name, fromdate_julian,
							todate_julian);
					popupWindow.dismiss();
					popupWindow = null;
				}
			}
		});
	}

	private boolean isValidIP()
	{
		boolean isValidIP = true;
		String ip_str = ServerMng.getIp();
		if (ip_str.isEmpty())
		{
			MyToast.Toast(getActivity(), R.string.server_list_title);
			isValidIP = false;
		} else if (!ServerMng.isValidIP(ip_str))
		{
			MyToast.Toast(getActivity(), R.string.ip_err);
			isValidIP = false;
		}

		return isValidIP;
	}

	/**
	 * Returns false only when both dates are set and the range is reversed or ends after now. In
	 * that case both Julian dates stay 0.
	 */
	private boolean checkDate()
	{
		boolean rightDate = true;
		String from = fromdate.getDate(true);
		String to = todate.getDate(true);

		fromdate_julian = 0;
		todate_julian = 0;

		// With both dates set, each is parsed and compared in milliseconds. For example, a range
		// that ends after now is rejected with date_pass.
		if (!from.isEmpty() && !to.isEmpty())
		{
			Time start = new Time();
			start.parse(from);
			long startTime = start.toMillis(false);

			Time end = new Time();
			end.parse(to);
			long endTime = end.toMillis(false);

			if (endTime < startTime)
			{
				MyToast.Toast(getActivity(), R.string.date_rev);
				rightDate = false;
			} else
			{
				Time cur = new Time();
				cur.setToNow();
				long curTime = cur.toMillis(false);
				if (curTime < endTime)
				{
					MyToast.Toast(getActivity(), R.string.date_pass);
					rightDate = false;
				}
			}

			if (rightDate)
			{
				fromdate_julian = fromdate.getJulianDate();
				todate_julian = todate.getJulianDate();
			}

		} else if (!from.isEmpty() || !to.isEmpty())
		{
			fromdate_julian = fromdate.getJulianDate();
			todate_julian = todate.getJulianDate();
		}

		return rightDate;
	}

	private boolean connectToServer()
	{
		boolean isConnected = true;
		if (!isConnected)
		{
			disconnectToServer();

			MyToast.Toast(getActivity(), R.string.ip_connect_failed);
		}

		return isConnected;
	}

	private void setDefaultExclusion(boolean d)
	{
		if (d)
			updateDownloadBtnStatus(false);
		else
			updateDownloadBtnStatus(true);
	}

	/**
	 * Flips the item's check state. A checked item goes to Wait and joins downloadItems, and an
	 * unchecked one goes back to Init.
	 */
	private void setItemClicked(View view, int position)
	{
		BriefPatient p = (BriefPatient) briefPatientListAdapter.getItem(position);
		boolean checked = false;
		if (!p.isChecked())
		{
			checked = true;
		}
		CheckBox downloaded_pos = (CheckBox) view
				.findViewById(R.id.downloaded_pos);
		downloaded_pos.setChecked(checked);
		p.setChecked(checked);

		if (checked)
		{
			p.SetDownloadState(BriefPatient.DownloadStatus.Wait);
			downloadItems.add(p.getExam_seriesIndex());
		} else
		{
			p.SetDownloadState(BriefPatient.DownloadStatus.Init);
			// Boxing the index makes this remove(Object), which removes the value; an int would
			// remove by position.
			downloadItems.remove(new Integer(p.getExam_seriesIndex()));
		}

		updateCtrl(downloadItems.size());
	}

	/**
	 * Unchecking the last item falls back to click mode, which also disables the download icon.
	 */
	private void updateCtrl(int count)
	{
		setDownloadTip(count);
		if (count == 0)
			setMode(ClickMode.ItemClickMode);
	}

	private void setDownloadTip(int count)
	{
		Resources res = getResources();
		StringBuffer strBuf = new StringBuffer("");
		strBuf.append(res.getString(R.string.tip_head) + count);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// The moved flag is checked first, as in the long-click handler, so the end of a pull is
		// never taken as a tap.
		if (refreshable_view.getMoved())
		{
			refreshable_view.resetMoved();
		} else if (clickMode == ClickMode.ItemLongClickMode)
			rspItemSelected(v, position);
		else if (clickMode == ClickMode.ItemClickMode)
			rspItemClicked(position);
	}

	private void rspItemSelected(View v, int position)
	{
		setItemClicked(v, position);
	}

	/**
	 * A position in range becomes the selection, fills the detail pane and switches the activity
	 * to view 2. Any other position only redraws.
	 */
	private void rspItemClicked(int position)
	{
		if (position >= 0
				&& position < briefPatientListAdapter.getCount())
		{
			briefPatientListAdapter.setSelectItem(position);
			displayPatientList();

			// show details
			BriefPatient patient = (BriefPatient) briefPatientListAdapter
					.getItem(position);
			Log.d("onListItemClick", "onListItemClick pos : " + position);
			Log.d("onListItemClick", "onListItemClick exam_seriesIndex : "
					+ patient.getExam_seriesIndex());
			refreshDatailedPatient(position);

			// switch to detail view
			IRetrieve p_active = (IRetrieve) getActivity();
			if (p_active != null && position >= 0)
				p_active.switchView(2);

		} else
		{
			briefPatientListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A missing detail fragment or a position past the count does nothing. A negative position
	 * passes null info, and an item whose infoRef yields null sends nothing.
	 */
	public void refreshDatailedPatient(int pos)
	{
		DetailedPatient detailedPatient = (DetailedPatient) getFragmentManager()
				.findFragmentById(R.id.detailedpatient);
		if (detailedPatient == null
				|| pos >= briefPatientListAdapter.getCount())
			return;

		if (pos < 0)
		{
			detailedPatient.updateContent(pos, null);
		} else
		{
			BriefPatient patient = (BriefPatient) briefPatientListAdapter
					.getItem(pos);
			BriefInfo info = (patient != null && patient.infoRef != null) ? patient.infoRef.get() : null;
			if (info != null)
				detailedPatient.updateContent(pos, info);
		}
	}

	/**
	 * Finds the first item with this series index and copies the service's status into it; an
	 * unknown index changes nothing but the list is still redrawn.
	 */
	public void updateContent(int series_index, CmdInterface.RetrieveStatus status, int info,
			String sInfo)
	{
		int count = briefPatientListAdapter.getCount();
		for (int i = 0; i < count; i++)
		{
			BriefPatient targ = (BriefPatient) briefPatientListAdapter.getItem(i);
			if (targ.getExam_seriesIndex() != series_index)
			{
				continue;
			}

			// An Init status never overwrites the state an item already has.
			if (status.value() != BriefPatient.DownloadStatus.Init.value())
				targ.SetDownloadState(status.value());
			break;
		}

		briefPatientListAdapter.notifyDataSetChanged();
	}

	private void displayPatientList()
	{
		briefPatientListAdapter.notifyDataSetChanged();
	}

	private void prepareUI()
	{
		displayPatientList();
	}

	/**
	 * Cancels any running query and clears everything, then posts Update_UI so the query itself
	 * starts from the handler rather than inside this call.
	 */
	public void startTask()
	{
		clearBriefPatientList();
		mHandler.sendEmptyMessage(Update_UI);
	}

	private void clearBriefPatientList()
	{
		cancelTask();
		clearContent();
	}

	public boolean terminateCurTask(int series_index)
	{
		return RetrieveService.terminateCurTask(series_index);
	}

	/**
	 * Reacts only to Update_UI, and runs an unfiltered query through updateContent, which may
	 * still refuse it.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			if (msg.what == Update_UI)
			{
				updateContent("", "", 0, 0);
			}
		}
	};

	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground, and cancellation
	 * replaces onPostExecute with onCancelled.
	 */
	class AsyncRetrieveData extends AsyncTask<Void, Void, Void>
	{
		/**
		 * The task keeps its own copy of the filter, so later changes to the fragment's fields do
		 * not affect a running query.
		 */
		private String pat_id = "", pat_name = "";
		private int pat_from = 0, pat_to = 0;

		public void setCondition(String pat_id, String pat_name, int pat_from,
				int pat_to)
		{
			this.pat_id = pat_id;
			this.pat_name = pat_name;
			this.pat_from = pat_from;
			this.pat_to = pat_to;
		}

		@Override
		protected void onPreExecute()
		{
			onPreRefresh();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			onRefresh(pat_id, pat_name, pat_from, pat_to);
			return null;
		}

		@Override
		protected void onCancelled(Void result)
		{
			// A task that reset has already replaced leaves the list and flags to the new one.
			if (retrievingBriefPatientTask == this)
				onCancelledRefresh();
			super.onCancelled(result);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			onPostRefresh();
			super.onPostExecute(result);
		}

	}

	/**
	 * Sets the busy flag before doInBackground starts, so prepare refuses a second query.
	 */
	public void onPreRefresh()
	{
		isRetrieving = true;
		prepareUI();
	}

	/**
	 * Runs on the AsyncTask background thread. A null result leaves the list empty. Items are
	 * appended here, but the adapter's count stays unchanged until onPostRefresh sets it. Once
	 * cancelTask has interrupted the task, it appends nothing more to the list clear empties.
	 */
	public void onRefresh(String pat_id, String pat_name, int pat_from,
			int pat_to)
	{
		int[] nodeArray = getExamIndexLst(pat_id, pat_name, pat_from, pat_to);
		if (nodeArray == null)
		{
			Log.d(Name, "nodeArray is null");
			return;
		}

		Log.d(Name, "nodeArray.length : " + nodeArray.length);
		for (int i = 0; i < nodeArray.length; i++)
		{
			BriefPatient patient = new BriefPatient();
			patient.setExam_seriesIndex(nodeArray[i]);
			// The interrupt check and the append are under the same lock as clear, so a cancelled
			// task cannot add an item after clear has run.
			synchronized (this)
			{
				if (Thread.currentThread().isInterrupted())
					return;
				briefPatientList.add(patient);
			}
		}
	}

	/**
	 * Cancelling the current task runs this instead of onPostRefresh, so partial results are
	 * dropped and a later startTask may query again.
	 */
	public void onCancelledRefresh()
	{
		Log.d("briefpatient", "onCancelled");
		clear();
		isRetrieving = false;
		hasRetrievedData = false;
	}

	/**
	 * Publishing the count only here means the adapter shows none of the new items until the whole
	 * query is done. For example, 12 series found means a count of 12.
	 */
	public void onPostRefresh()
	{
		briefPatientListAdapter.setCount(getPatientCount());
		regulateUI();

		isRetrieving = false;
		hasRetrievedData = true;
	}

	private int getPatientCount()
	{
		return briefPatientList.size();
	}
}
