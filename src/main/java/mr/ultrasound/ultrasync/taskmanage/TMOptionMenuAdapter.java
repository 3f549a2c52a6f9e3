/*
 * Supplies the popup menu entries for the selected task row, chosen by that patient's download
 * state. InitStateMenu maps each state's numeric value to an array of entries: cancel for
 * Retrieving, delete for Failed, Canceled and Wait. getCount, makeMenuBody and OnMenuSelected each
 * re-read the current patient's state, so SetCurPatient must run before the menu is built or used.
 * SetPatlistAdapter must run before a selection can act. A selection is dispatched by the chosen
 * entry's drawable id, so each id stands for one action.
 */
package mr.ultrasound.ultrasync.taskmanage;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.iretrieve.BriefPatient;
import mr.ultrasound.ultrasync.tool.MyToast;

public class TMOptionMenuAdapter extends BaseAdapter
{
	private Context mContext;
	/**
	 * Keyed by DownloadStatus.value(); a state with no key has no menu.
	 */
	private Map<Integer, OptionMenu[]> stateMenu = new HashMap<Integer, OptionMenu[]>();
	private TaskManageListAdapter list_adapter;
	private BriefPatient patient;

	public TMOptionMenuAdapter(Context context)
	{
		mContext = context;
		// Must follow the mContext assignment, because building the labels calls
		// mContext.getString.
		InitStateMenu();
	}

	public void InitStateMenu()
	{
		final OptionMenu[] RetrieveingMenu = 
			{
					new OptionMenu(android.R.drawable.ic_menu_close_clear_cancel,
							mContext.getString(R.string.cancel)) 
			};
		
		stateMenu.put(BriefPatient.DownloadStatus.Retrieving.value(), RetrieveingMenu);

		final OptionMenu[] FailedMenu = 
			{
					new OptionMenu(android.R.drawable.ic_menu_delete,
							mContext.getString(R.string.delete)) 
			};
		
		stateMenu.put(BriefPatient.DownloadStatus.Failed.value(), FailedMenu);
		// Failed and Canceled share one array instance.
		stateMenu.put(BriefPatient.DownloadStatus.Canceled.value(), FailedMenu);
		
		final OptionMenu[] WaitMenu = 
			{
				 new OptionMenu(android.R.drawable.ic_menu_delete, 
						 mContext.getString(R.string.delete) )
			};
		
		stateMenu.put(BriefPatient.DownloadStatus.Wait.value(), WaitMenu);
		
	}
	
	public void SetCurPatient(BriefPatient pat)
	{
		patient = pat;
	}

	// Edit the listview content.
	public void SetPatlistAdapter(TaskManageListAdapter list_adapter)
	{
		this.list_adapter = list_adapter;
	}
	
	@Override
	public int getCount()
	{
		// With no patient set, the lookup key is 0.
		int n_state = 0;
		if( patient != null )
		{
			n_state = patient.GetDownloadState().value();
		}
		
		// A state with no registered menu yields zero entries, which lets the caller skip showing
		// the popup.
		if( stateMenu.containsKey(n_state))
		{
			return stateMenu.get(n_state).length;
		}
		else
		{
			return 0;
		}
	}

	@Override
	public Object getItem(int position)
	{
		// Returns a freshly built view rather than a data object, the same as getView.
		return makeMenuBody(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is ignored, so a new layout is built on every call.
		return makeMenuBody(position);
	}

	private LinearLayout makeMenuBody(int position)
	{
		LinearLayout rst = new LinearLayout(mContext);
		rst.setOrientation(LinearLayout.VERTICAL);
		rst.setGravity(Gravity.CENTER);
		rst.setPadding(0, 0, 0, 0);

		int n_state = 0;
		if( patient != null )
		{
			n_state =  patient.GetDownloadState().value();
		}
		
		// position must be below getCount for the same state, or the array index is out of range.
		OptionMenu[] menus = stateMenu.get(n_state);
		ImageView img = new ImageView(mContext);
		img.setBackgroundResource(menus[position].resId);
		rst.addView(img, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

		TextView text_view = new TextView(mContext);
		text_view.setText(menus[position].MenuName);
		text_view.setTextColor(Color.WHITE);
		text_view.setTextSize(15);
		rst.addView(text_view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

		return rst;
	}

	public void OnMenuSelected( int position )
	{
		int n_state = 0;
		if( patient != null )
		{
			n_state =  patient.GetDownloadState().value();
		}
		
		OptionMenu[] menus = stateMenu.get(n_state);
		// The resource id doubles as the action identifier for the branches below.
		int menu_id = menus[position].resId;
		
		if( menu_id == android.R.drawable.ic_menu_close_clear_cancel )
		{
			if (list_adapter != null && patient != null)
			{
				int n_series_index = patient.getExam_seriesIndex();
				// Native result: 0 means success, 1 shows a no-permission toast, and any other
				// value shows an unknown-error toast. A successful cancel leaves the list row in
				// place.
				int n_ret = cancelExam(n_series_index);
				if (n_ret != 0)
				{
					if( 1 == n_ret )
						MyToast.Toast(mContext, R.string.delete_error_nopermission);
					else
						MyToast.Toast(mContext, R.string.delete_unknown_error);
				}
			}
			
			Log.d("OptionMenu", "exec cancel menu. patid:" + String.valueOf(patient.getExam_seriesIndex()) );
		}
		else if( menu_id == android.R.drawable.ic_menu_delete )
		{
			if (list_adapter != null && patient != null)
			{
				int n_series_index = patient.getExam_seriesIndex();

				// A waiting task must first be cancelled natively, and its row is removed only if
				// that returns 0. Failed and Canceled rows are removed from the list directly.
				if( n_state == BriefPatient.DownloadStatus.Wait.value() )
				{
					int n_ret = cancelExam(n_series_index);
					if( n_ret == 0 )
					{
						list_adapter.delPaient(n_series_index);
						list_adapter.notifyDataSetChanged();
					}
					else
					{
						if( 1 == n_ret )
							MyToast.Toast(mContext, R.string.delete_error_nopermission);
						else
							MyToast.Toast(mContext, R.string.delete_unknown_error);
					}
				}
				else
				{
					list_adapter.delPaient(n_series_index);
					list_adapter.notifyDataSetChanged();
				}
			}
			
			Log.d("OptionMenu", "exec delete menu. patid:" + String.valueOf(patient.getExam_seriesIndex()) );
		}
	}
	
	// native method.
	private static native int cancelExam(int seriesIndex);
}
