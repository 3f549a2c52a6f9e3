/*
 * Lists download tasks as BriefPatient rows and updates them through CmdInterface callbacks.
 * onCreate binds a TaskManageListAdapter over pat_list and sets up row clicks and a popup wired to
 * a TMOptionMenuAdapter and the list adapter. addTaskList adds or re-queues tasks as Wait without
 * refreshing; addTaskListFinish then posts one refresh. updateContent applies state and step
 * changes and drops rows that reach step 100. onNetDisconnected fails all active rows. Refreshes
 * from updateTaskList go through mHandler, while updateContent notifies the adapter directly.
 */
package mr.ultrasound.ultrasync.taskmanage;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.iretrieve.BriefPatient;
import mr.ultrasound.ultrasync.main.CmdInterface;
import mr.ultrasound.ultrasync.tool.MyBaseActivity;

public class TaskManage extends MyBaseActivity implements CmdInterface
{
	private List<BriefPatient> pat_list = new ArrayList<BriefPatient>();
	private TaskManageListAdapter list_adapter;
	private ListView task_listview = null;
	
	TaskManageOptionMenu opiton_menu;
    /**
     * Created during field initialisation, so it posts to the looper of the thread that constructs
     * the activity.
     */
    private final Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("taskmanage", "OnCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taskmanage);

		task_listview = (ListView) findViewById(R.id.tasklist);
		list_adapter = new TaskManageListAdapter(this, pat_list, task_listview);
		
		task_listview.setAdapter(list_adapter);

		InitListViewEvent();

	    opiton_menu = new TaskManageOptionMenu(this);

		opiton_menu.update();
		opiton_menu.SetBodyAdapter(new TMOptionMenuAdapter(this));
		opiton_menu.SetPatlistAdapter(list_adapter);
		opiton_menu.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.rounded_corners_pop));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		updateTaskList();
	}

	/**
	 * Tasks are matched by series index. A known one is reset to Wait instead of being added
	 * twice. The list is not refreshed here; addTaskListFinish does that.
	 */
	public void addTaskList(final NetTaskPatInfo task)
	{
		Log.d("TaskManage::addTaskList", "check exist patient");
		
		boolean bNeedAdd = true;
		int n_series_index = task.nSeriesIndex;

		int count = list_adapter.getCount();
		for (int j = 0; j < count; ++j)
		{
			BriefPatient targ = list_adapter.getItem(j);
			if (targ.getExam_seriesIndex() == n_series_index)
			{
				bNeedAdd = false;
				targ.SetDownloadState(BriefPatient.DownloadStatus.Wait);
				break;
			}
		}

		if (bNeedAdd)
		{
			BriefPatient patient = new BriefPatient();
			patient.setExam_seriesIndex(n_series_index);
			patient.SetDownloadState(BriefPatient.DownloadStatus.Wait);
			list_adapter.addPatient(patient, task);

			Log.d("TaskManage::addTaskList", "patientid:"
					+ String.valueOf(n_series_index));
		}
	}

	public void addTaskListFinish()
	{
		updateTaskList();
	}

	/**
	 * Posting defers notifyDataSetChanged to mHandler's thread instead of running it in the
	 * caller.
	 */
	private void updateTaskList()
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				list_adapter.notifyDataSetChanged();
			}
		});
	}

	private void InitListViewEvent() 
	{	
		task_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// While the popup is showing, a click only dismisses it; the next click opens it
				// for the tapped row.
				if (opiton_menu != null) {
					if (opiton_menu.isShowing()) {
						opiton_menu.dismiss();		
					} else {
						BriefPatient cur_pat = list_adapter.getItem(arg2);
						
						// draw menu
						opiton_menu.SetCurPatient(cur_pat);
						// States without menu entries show no popup.
						if( opiton_menu.getMenuCount() > 0 )
						{
							int[] location = new int[2];
							arg1.getLocationOnScreen(location);
							
							// Centres the popup on the row; a 600-wide row with a 200-wide popup
							// gives (600 - 200) / 2 = 200.
							int x_pos = (arg1.getWidth() - opiton_menu.getWidth()) / 2;
							
							// showAsDropDown places the popup below the anchor. Shifting up by row
							// height plus popup height puts it above the row instead; a 100-high
							// row and a 150-high popup give -250.
							int y_pos = 0 - arg1.getHeight() - opiton_menu.getContentView().getHeight();
							opiton_menu.showAsDropDown(arg1, x_pos, y_pos);
							Log.d("ShowOptionMenu location:",  String.valueOf(x_pos) + "," + String.valueOf(y_pos)); 
						}
					}
				}
			}

		});
	}
	
	@Override
	public void find(View v)
	{
	}

	@Override
	public void delete()
	{
	}

	@Override
	public void download()
	{
	}

	@Override
	public void upload()
	{
	}

	@Override
	public void procPhoto()
	{
	}

	/**
	 * Updates the first row with a matching series index. Init statuses and rows already Failed
	 * are skipped. Statuses are compared with download states by numeric value. A state change
	 * closes an open popup, because its entries depend on that state.
	 */
	@Override
	public void updateContent(int series_index, RetrieveStatus status,
			int step, String extra_msg)
	{
		int count = list_adapter.getCount();
		
		for (int i = 0; i < count; ++i)
		{
			BriefPatient targ = list_adapter.getItem(i);
			if (targ.getExam_seriesIndex() == series_index)
			{
				if (status.value() != BriefPatient.DownloadStatus.Init.value()
						&& targ.GetDownloadState() != BriefPatient.DownloadStatus.Failed)
				{
					if (status.value() != targ.GetDownloadState().value())
					{
						if (opiton_menu != null && opiton_menu.isShowing())
							opiton_menu.dismiss();

						targ.SetDownloadState(status.value());
					}

					list_adapter.setPaitentStep(series_index, step, extra_msg);
				}
				break;
			}
		}

		// Step 100 removes the row even when the state update above was skipped or no row matched.
		if (step == 100)
			list_adapter.delPaient(series_index);

		list_adapter.notifyDataSetChanged();
	}

	@Override
	public void onNetDisconnected()
	{
		int count = list_adapter.getCount();
		for (int i = 0; i < count; ++i)
		{
			BriefPatient targ = list_adapter.getItem(i);
			// Only Retrieving and Wait rows become Failed; finished, failed and cancelled rows
			// keep their state.
			if (BriefPatient.DownloadStatus.Retrieving == targ.GetDownloadState()
					|| BriefPatient.DownloadStatus.Wait == targ.GetDownloadState())
				targ.SetDownloadState(BriefPatient.DownloadStatus.Failed);
		}

		updateTaskList();
	}

	@Override
	public void onPermissionChanged(int permission)
	{
		
	}
}
