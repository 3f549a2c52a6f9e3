/*
 * Backs a list view of patients whose exam data is being downloaded, showing each row's patient
 * ID, name, task count and download state. Rows come from the patient list passed in at
 * construction. addPatient appends to that list and stores display info keyed by exam series
 * index, and setPaitentStep stores a progress step and message under the same key. getView
 * inflates or reuses a row and caches its child views in a ViewHolder. SetListItemByPaitentState
 * then reads the patient's download state and both maps to set icons, progress and error text.
 * Changes show only after notifyDataSetChanged rebuilds the visible rows.
 */
package mr.ultrasound.ultrasync.taskmanage;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.iretrieve.BriefInfo;
import mr.ultrasound.ultrasync.iretrieve.BriefPatient;
import mr.ultrasound.ultrasync.iretrieve.BriefPatient.DownloadStatus;

public class TaskManageListAdapter extends BaseAdapter
{
    /**
     * Kept by reference, so additions and removals made here change the caller's list as well;
     * indices in it are the adapter positions.
     */
    private List<BriefPatient> pat_list;
    private ListView list_view = null;
    Context context;
    /**
     * Latest step and message per exam series index, written only by setPaitentStep and read with
     * a fallback of 0 or an empty string.
     */
    private Map<Integer,TaskInfo> patId2TaskInfo = new HashMap<Integer,TaskInfo>();
    /**
     * Display info per exam series index, filled by addPatient; a row whose patient has no entry
     * here keeps whatever text its reused view showed before.
     */
    private Map<Integer,NetTaskPatInfo> patId2PatInfo = new HashMap<Integer,NetTaskPatInfo>();
    
    TaskManageListAdapter(Context context, List<BriefPatient> pat_list, ListView list_view)
    {
    	super();

        this.pat_list = pat_list;
        this.context = context;
        this.list_view = list_view;
    }
    
    
    
    /**
     * A repeated series index overwrites the earlier info while the list gains a second entry for
     * it; the result is true in every case.
     */
    public boolean addPatient(BriefPatient pat, NetTaskPatInfo patInfo)
    {
        pat_list.add(pat);
        
        patId2PatInfo.put(pat.getExam_seriesIndex(), patInfo);
        return true;
    }
    
    public void setPaitentStep(int series_index,int step,String strInfo)
    {
    	// A later call for the same series index replaces both the earlier step and its message.
    	patId2TaskInfo.put(series_index,new TaskInfo(step,strInfo));
    }
    
    public int getStepById(int series_index)
    {
    	// Returns 0 for a series index that has no stored step; SetListItemByPaitentState uses the
    	// result as the progress bar value.
    	return patId2TaskInfo.containsKey(series_index)?patId2TaskInfo.get(series_index).nStep:0;
    }
    
    public String getTaskInfo(int series_index)
    {
    	// Returns an empty string when nothing was stored, which SetListItemByPaitentState treats
    	// as no detail to add to the failure text.
    	return patId2TaskInfo.containsKey(series_index)?patId2TaskInfo.get(series_index).strInfo:"";
    }
    
    /**
     * Removes only the first list entry with this series index and leaves both maps untouched;
     * returns true whether or not a match was found.
     */
    public boolean delPaient(int series_index)
    {
        for(int i = 0; i < pat_list.size(); i++)
        {
            if(series_index == pat_list.get(i).getExam_seriesIndex())
            {
                pat_list.remove(i);
                // Stopping after the first match also avoids skipping the element that the removal
                // shifts into index i.
                break;
            }
        }
        return true;
    }
    
    @Override
    public int getCount()
    {
        return pat_list.size();
    }


    public BriefPatient getItem(int position)
    {
        return pat_list.get(position);
    }

    public long getItemId(int position)
    {
        // The position itself serves as the id, so an item's id changes once an earlier item is
        // removed.
        return position;
    }


    /**
     * 获得listitem的视图
     * 
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	ViewHolder holder;
        // A recycled view without a tag cannot supply a holder, so a fresh row is inflated for it
        // as well.
        if(convertView == null ||  convertView.getTag() == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.taskmanage_list_item, null);
            holder = new ViewHolder();
            holder.patient_shell = (LinearLayout)convertView.findViewById(R.id.patient_shell);
            holder.pat_id = (TextView)convertView.findViewById(R.id.pat_id);
            holder.pat_name = (TextView)convertView.findViewById(R.id.pat_name);
            holder.pat_taskcount = (TextView)convertView.findViewById(R.id.pat_taskcount);
            holder.examstate_shell = (LinearLayout)convertView.findViewById(R.id.exam_state_shell);
            holder.wait_downloaded_btn = (Button)convertView.findViewById(R.id.wait_download_btn);
            holder.download_progress = (ProgressBar)convertView.findViewById(R.id.download_progress);
            holder.error_info = (TextView)convertView.findViewById(R.id.error_info);

            holder.waiting_shell = (LinearLayout)convertView.findViewById(R.id.exam_wait_shell);
            holder.waiting_process = (ProgressBar)convertView.findViewById(R.id.exam_wait_progress);
            
            // The tag lets later calls that receive this view as convertView skip every
            // findViewById lookup.
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder)convertView.getTag();
        
        Log.d("taskmanage::getview", "getview "+String.valueOf(position));
        
        SetListItemByPaitentState(position, holder);
        
        // A new listener is attached on every bind because a reused row may now stand for a
        // different position.
        holder.wait_downloaded_btn.setOnClickListener(new listitemButtonListener(position));
        
        return convertView;
    }
    
   
    /**
     * 根据病人数据的下载状态，设置listitem视图
     * @param position
     * @param holder
     */
    private void SetListItemByPaitentState(int position, ViewHolder holder)
    {
        BriefPatient patient = getItem(position);
        BriefPatient.DownloadStatus download_state = patient.GetDownloadState();
        
        
        Log.d("taskmanage::getview", "DownloadStatus："+ download_state);
        
        if(download_state == DownloadStatus.Success)
        {
            // A finished row shows the finish icon and a full bar, with both primary and secondary
            // progress set to the bar's maximum.
            holder.examstate_shell.setVisibility(View.VISIBLE);
            holder.wait_downloaded_btn.setVisibility(View.VISIBLE);
            holder.wait_downloaded_btn.setBackgroundResource(R.drawable.list_download_finish);
            holder.error_info.setVisibility(View.INVISIBLE);
            holder.download_progress.setVisibility(View.VISIBLE);
            holder.download_progress.setProgress(holder.download_progress.getMax());
            holder.download_progress.setSecondaryProgress(holder.download_progress.getMax());
        }
        else if(download_state  == DownloadStatus.Wait)
        {
            holder.examstate_shell.setVisibility(View.VISIBLE);
            holder.wait_downloaded_btn.setVisibility(View.VISIBLE);
            holder.wait_downloaded_btn.setBackgroundResource(R.drawable.list_download_waitting);
            holder.error_info.setVisibility(View.INVISIBLE);
            holder.download_progress.setVisibility(View.INVISIBLE);
        }
        else if(download_state  == DownloadStatus.Retrieving)
        {
            holder.examstate_shell.setVisibility(View.VISIBLE);
            holder.wait_downloaded_btn.setVisibility(View.GONE);
            holder.error_info.setVisibility(View.INVISIBLE);
            
            // The stored step is the bar value. With a maximum of 100, step 40 draws the bar at
            // 40. Step 100 or more skips the update and leaves the bar's visibility and value as
            // the reused view had them.
            int progress = getStepById(patient.getExam_seriesIndex());
            if(progress < holder.download_progress.getMax())
            {
                holder.download_progress.setVisibility(View.VISIBLE);
                holder.download_progress.setProgress(progress);
                holder.download_progress.setSecondaryProgress(progress);
            }

        }
        else if(download_state  == DownloadStatus.Failed || download_state == DownloadStatus.Canceled )
        {
            // A failed or canceled row shows the fail icon and the error field. The error text
            // itself is written further down, and only when display info exists.
            holder.examstate_shell.setVisibility(View.VISIBLE);
            holder.wait_downloaded_btn.setVisibility(View.VISIBLE);
            holder.wait_downloaded_btn.setBackgroundResource(R.drawable.list_download_fail);
            holder.download_progress.setVisibility(View.INVISIBLE);
            holder.error_info.setVisibility(View.VISIBLE);
            
        }
        else
        {
        	  // Any other state only hides the bar; the other widgets keep their state from the
        	  // view's previous use.
        	  holder.download_progress.setVisibility(View.INVISIBLE);
        }

        Log.d("taskmanage::getview","set visible finished");

       // Identity text, task count and error message are written only when addPatient has stored
       // info for this series index.
       if(patId2PatInfo.containsKey(patient.getExam_seriesIndex()))
        {
        	NetTaskPatInfo nettask_patinfo=patId2PatInfo.get(patient.getExam_seriesIndex());
              holder.waiting_shell.setVisibility(View.GONE); 
              holder.pat_id.setText(nettask_patinfo.strPatientID);
              holder.pat_name.setText(nettask_patinfo.strPatientName);
              holder.pat_taskcount.setText(String.valueOf(nettask_patinfo.nTaskContent));
              
             holder.info = nettask_patinfo;
             

             //alter the listitem if the patient has been failed or manual canceled
             if(download_state  == DownloadStatus.Failed || download_state == DownloadStatus.Canceled )
             {
                String strTaskInfo = getTaskInfo(patient.getExam_seriesIndex());
                holder.error_info.setVisibility(View.VISIBLE);
                holder.error_info.setTextColor(Color.RED);
                // Canceled shows only the canceled string. Failed adds ':' and the stored message
                // when there is one, so a stored "x" gives the failed string followed by ":x".
                String str_error_info = (download_state == DownloadStatus.Canceled? context.getString(R.string.user_canceled):context.getString(R.string.download_failed));
                if(!strTaskInfo.isEmpty() && download_state == DownloadStatus.Failed )
                {
                    str_error_info += ":";
                    str_error_info += strTaskInfo;
                }

                holder.error_info.setText(str_error_info);
                Log.d("GetView", "patient failed"  +String.valueOf(position));
             }
            
            holder.patient_shell.setVisibility(View.VISIBLE);
        }
    }
    

    private native BriefInfo getBriefInfo(long pThis,int index);



    /**
     * listitemButton event Handle
     *
     */

    class listitemButtonListener implements View.OnClickListener
    {
        /**
         * Captures the position at bind time; onClick reads the patient at that position and ends
         * by redrawing the list.
         */
        private int position;
        listitemButtonListener(int pos)
        {
            position = pos;
        }

        @Override
        public void onClick(View v)
        {
            boolean canel_state = false;
            BriefPatient patient = getItem(position);
            BriefPatient.DownloadStatus inner_state = patient.GetDownloadState();



            if( canel_state )
            {
                if(inner_state == BriefPatient.DownloadStatus.Retrieving ||inner_state == BriefPatient.DownloadStatus.Wait)
                {
                    patient.SetDownloadState(BriefPatient.DownloadStatus.Init);
                }
            }
            else
            {


                int count = getCount();
                for(int i = 0; i < count; i++)
                {

                }

                if(inner_state  == BriefPatient.DownloadStatus.Wait || inner_state == BriefPatient.DownloadStatus.Retrieving)
                {

                }
            }

            // Rebuilds every visible row through getView so that any state change is displayed.
            notifyDataSetChanged();

        }

    }

    /**
     * Child views of one row, stored as that row's tag, plus info pointing at the NetTaskPatInfo
     * the row last displayed.
     */
    public class ViewHolder   
    {
        LinearLayout patient_shell;
        TextView pat_id;
        TextView pat_name;
        TextView pat_taskcount;
        LinearLayout examstate_shell;
        Button wait_downloaded_btn;
        ProgressBar download_progress;
        TextView error_info;

        LinearLayout waiting_shell;
        ProgressBar waiting_process;
        
        NetTaskPatInfo info; //current patinfo     

        /**
         * Drops the info reference and two of the view references; the other view fields stay set.
         */
        public void clear()
        {
            info = null;
            pat_name=null;
            pat_taskcount=null;
        }        

        
    }
}
