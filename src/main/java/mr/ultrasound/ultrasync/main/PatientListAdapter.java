/*
 * Adapter for a list of patients whose brief exam info is loaded in the background and cached per
 * row. When getView finds no cached BasicInfo for a patient, it shows the busy panel and posts a
 * LoadTask to a private HandlerThread. The result returns to mHandler as message 1 carrying a
 * LoadInfo. The handler stores the info in a SoftReference on the matching Patient and redraws
 * that row if it is on screen. msgNum counts loads still outstanding, and allowToUpdate reports
 * whether it is zero. The selected index and the click mode decide each row's colours and whether
 * it shows a checkbox or an arrow.
 */
package mr.ultrasound.ultrasync.main;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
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
import java.util.List;

import mr.ultrasound.ultrasync.R;

public class PatientListAdapter extends BaseAdapter
{

    private LayoutInflater mInflater;
    /**
     * The caller's list object is kept, so deleteItemAt and the result handler change that same
     * list in place.
     */
    private List<Patient> list;

    private ViewHolder holder;
    private ListView listView;

    private HandlerThread infoThread = null;
    private Handler       workHandler = null;
    /**
     * Incremented for each task addTask posts and decremented when its result message is handled.
     */
    private int           msgNum = 0;

    private boolean   isBusy = false;
    private ClickMode clickMode = ClickMode.ItemClickMode; 

    /**
     * -1 means no row is selected; deleteItemAt shifts or clears it when rows are removed.
     */
    int selectItem = -1;            // 选中项的索引
    private int selectColor;
    private int selectTextColor;
    private int normalTextColor;

    public PatientListAdapter(Context context, List<Patient> list)
    {
        mInflater = LayoutInflater.from(context);

        this.list = list;
        
        selectColor = context.getResources().getColor(R.color.selectedItem);
        selectTextColor = context.getResources().getColor(R.color.list_text_selected_color);
        normalTextColor = context.getResources().getColor(R.color.ctrl_text_color);

        initWorkThread();
    }

    /**
     * Clears the static LoadTask stop flag, which quitWorkThread and setBusy(true) set, then
     * starts a fresh worker looper and zeroes the pending count.
     */
    private void initWorkThread()
    {
        LoadTask.setStop(false);

        infoThread = null;
        workHandler = null;
        infoThread = new HandlerThread("retrieve_briefExam_thread");
        infoThread.start();
        workHandler = new Handler(infoThread.getLooper());
        
        msgNum = 0;
    }

    /**
     * Raises the stop flag before quitting; HandlerThread.quit discards any posted tasks that have
     * not started yet.
     */
    public void quitWorkThread()
    {
        LoadTask.setStop(true);

        infoThread.quit();

        workHandler = null;
        infoThread = null;
    }

    /**
     * True only when every posted load has had its result message handled.
     */
    public boolean allowToUpdate()
    {
        return ( msgNum == 0 );
    }

    /**
     * The busy state is mirrored into the LoadTask stop flag, so setBusy(true) also raises it.
     */
    public void setBusy(boolean busy)
    {
        isBusy = busy;
        LoadTask.setStop(busy);
    }

    public boolean getBusy()
    {
        return isBusy;
    }
    
    public void setListView(ListView lst)
    {
        listView = lst;
    }

    @Override
    public int getCount()
    {
        return (list == null ? 0 : list.size());
    }

    /**
     * Unchecks every patient so checkbox state does not carry over between modes.
     */
    public void setMode(ClickMode mod)
    {
        clickMode = mod;
        clearItemCheckedState();
    }

    private void clearItemCheckedState()
    {
        for ( int i = 0; i < getCount(); i++ )
        {
            ( (Patient) getItem(i) ).setChecked(false);
        }
    }

    @Override
    public Object getItem(int position)
    {
        return (list == null ? null :  list.get(position));
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public int getSelectItem()
    {
        return selectItem;
    }

    public void setSelectItem(int pos)
    {
        selectItem = pos;
    }

    /**
     * Removes and clears the patient, then keeps the selection pointing at the same row: with
     * selectItem 4, deleting 2 gives 3, deleting 4 gives -1 and deleting 6 leaves 4.
     */
    public void deleteItemAt(int pos)
    {
        Patient ptt = list.remove(pos);
        ptt.clear();

        if ( selectItem > pos )
        {
            --selectItem;
        }
        else if ( selectItem == pos )
        {
            selectItem = -1;
        }
    }

    /**
     * Child views of one row, kept as the row view's tag so recycled rows skip findViewById; info
     * is the BasicInfo last shown in the row.
     */
    class ViewHolder
    {
        TextView exam_patid;
        TextView exam_name;
        TextView exam_type;
        TextView exam_sex;
        TextView exam_age;
        TextView exam_time;
        LinearLayout cb_shell;
        LinearLayout patient_shell;
        LinearLayout busy_shell;
        CheckBox checkBox;
        Button local_rarrow_icon;
        BasicInfo info;

        /**
         * Drops the info and the six text views; the layouts, checkbox and button stay referenced.
         */
        public void clear()
        {
            info = null;

            exam_patid = null;
            exam_name = null;
            exam_type = null;
            exam_sex = null;
            exam_age = null;
            exam_time = null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled view is reused only if it carries a holder; otherwise a new row is inflated
        // and tagged.
        if (convertView != null && convertView.getTag() != null)
        {
            holder = (ViewHolder) convertView.getTag();
        }
        else
        {
            convertView = mInflater.inflate(R.layout.patient_list_item, null);
            holder = new ViewHolder();

            holder.exam_patid = (TextView) convertView.findViewById(R.id.exam_patid);
            holder.exam_name = (TextView) convertView.findViewById(R.id.exam_name);
            holder.exam_type = (TextView) convertView.findViewById(R.id.exam_type);
            holder.exam_sex = (TextView) convertView.findViewById(R.id.exam_sex);
            holder.exam_age = (TextView) convertView.findViewById(R.id.exam_age);
            holder.exam_time = (TextView) convertView.findViewById(R.id.exam_time);

            holder.cb_shell = (LinearLayout) convertView.findViewById(R.id.cb_shell);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.deleted_pos);

            holder.patient_shell = (LinearLayout) convertView.findViewById(R.id.patient_shell);
            holder.busy_shell = (LinearLayout) convertView.findViewById(R.id.busy_shell);

            holder.local_rarrow_icon = (Button) convertView.findViewById(R.id.local_rarrow_icon);
            
            convertView.setTag(holder);
        }
        
        Patient ptt = (Patient) getItem(position);

        // A null reference means this patient's info has not been delivered yet.
        if ( null == ptt.infoRef )
        {
            holder.busy_shell.setVisibility(View.VISIBLE);
            holder.patient_shell.setVisibility(View.INVISIBLE);

            // addTask skips patients already marked loaded, so repeated getView calls for a
            // pending row queue only one task.
            addTask(false, position, ptt, 0);
        }
        else
        {
            // The SoftReference can be cleared by the garbage collector, which is the else-if
            // branch below, and then the info is requested again.
            BasicInfo info = ptt.infoRef.get();

            if ( null != info )
            {
                holder.busy_shell.setVisibility(View.GONE);

                holder.exam_patid.setText(info.exam_patid);
                holder.exam_name.setText(info.exam_name);
                holder.exam_type.setText(info.exam_type);
                holder.exam_sex.setText(info.exam_sex);
                holder.exam_age.setText(info.exam_age);
                holder.exam_time.setText(info.exam_time);

                holder.info = info;

                holder.patient_shell.setVisibility(View.VISIBLE);
            }
            else if ( null == info )
            {
                holder.busy_shell.setVisibility(View.VISIBLE);
                holder.patient_shell.setVisibility(View.INVISIBLE);

                addTask(false, position, ptt, 0);
                Log.d("info == null", "info == null, pos " + position);
                Log.d("info == null", "info == null, exam_seriesIndex is " + ptt.getExam_seriesIndex());
            }
        }
        
        // Long-click mode shows the checkbox with the patient's checked state and hides the arrow,
        // while click mode does the reverse.
        if ( clickMode == ClickMode.ItemLongClickMode )
        {
            holder.cb_shell.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.local_rarrow_icon.setVisibility(View.GONE);
            holder.checkBox.setChecked(ptt.isChecked());
        }
        else if ( clickMode == ClickMode.ItemClickMode )
        {
            holder.cb_shell.setVisibility(View.GONE);
            holder.local_rarrow_icon.setVisibility(View.VISIBLE);
        }

        if ( position == selectItem )
        {
            convertView.setBackgroundColor(selectColor);

            holder.exam_patid.setTextColor(selectTextColor);
            holder.exam_name.setTextColor(selectTextColor);
            holder.exam_type.setTextColor(selectTextColor);
            holder.exam_sex.setTextColor(selectTextColor);
            holder.exam_age.setTextColor(selectTextColor);
            holder.exam_time.setTextColor(selectTextColor);
        }
        else
        {
            holder.exam_patid.setTextColor(normalTextColor);
            holder.exam_name.setTextColor(normalTextColor);
            holder.exam_type.setTextColor(normalTextColor);
            holder.exam_sex.setTextColor(normalTextColor);
            holder.exam_age.setTextColor(normalTextColor);
            holder.exam_time.setTextColor(normalTextColor);

            convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    /**
     * The loaded flag marks a load in flight and is cleared by the result handler; with delay true
     * the task runs after 3000 ms.
     */
    private void addTask(boolean delay, int position, Patient ptt, int failedTimes)
    {
        if (!ptt.isLoaded())
        {
            ptt.setLoaded(true);
            Runnable r = new LoadTask(position, ptt.getExam_seriesIndex(), mHandler);
            if ( delay )
            {
                workHandler.postDelayed(r, 3000);
            }
            else
            {
                workHandler.post(r);
            }
            synchronized (this)
            {
                msgNum++;
            }
        }
    }

    /**
     * Built without a looper argument, so it runs on the thread that created the adapter, where it
     * can safely touch the list and the views.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Message 1 is a LoadTask result whose obj is a LoadInfo.
            if ( msg.what == 1 )
            {
                synchronized (this)
                {
                    --msgNum;
                }

                LoadInfo loadInfo = (LoadInfo) msg.obj;

                // Deletions move a patient to a lower position, so the result goes to the patient
                // of its series index; a result whose patient is gone is dropped.
                while ( loadInfo.pos >= 0 && ( loadInfo.pos >= getCount() || loadInfo.exam_seriesIndex
                        != ( (Patient) getItem(loadInfo.pos) ).getExam_seriesIndex() ) )
                {
                    // Example: a result for pos 5 with series 42 while item 3 was deleted and the
                    // count is now 5: pos 5 is out of range, and pos 4 holds series 42, so it
                    // stops at 4.
                    --loadInfo.pos;
                }
                if ( loadInfo.pos >= 0 && loadInfo.pos < getCount() )
                {
                    Patient ptt = (Patient) getItem(loadInfo.pos);

                    // A null result leaves infoRef null, so the next getView for this patient
                    // requests it again.
                    ptt.infoRef = null;
                    if (loadInfo.info != null)
                    {
                        ptt.infoRef = new SoftReference<BasicInfo>(loadInfo.info);
                    }

                    list.set(loadInfo.pos, ptt);
                    // Clearing the flag lets addTask queue this patient again later.
                    ptt.setLoaded(false);

                    if ( null != loadInfo.info )
                    {
                        updateViewAt(loadInfo.pos);
                    }
                }
            }
        }
    };

    /**
     * Maps an adapter position to a ListView child by subtracting the first visible position: with
     * first visible 10, position 13 is child 3. Rows that are off screen give a null view and are
     * left for getView to bind.
     */
    private void updateViewAt(int pos)
    {
        int                 first_pos = listView.getFirstVisiblePosition();
        View                view = listView.getChildAt(pos - first_pos);
        Patient             ptt;
        BasicInfo           info;
        ViewHolder          holder;


        if ( null != view )
        {
            ptt = (Patient) getItem(pos);

            info = ptt.infoRef.get();

            holder = (ViewHolder)view.getTag();
            {
                holder.busy_shell.setVisibility(View.GONE);

                holder.exam_patid.setText(info.exam_patid);
                holder.exam_name.setText(info.exam_name);
                holder.exam_type.setText(info.exam_type);
                holder.exam_sex.setText(info.exam_sex);
                holder.exam_age.setText(info.exam_age);
                holder.exam_time.setText(info.exam_time);

                holder.info = info;

                holder.patient_shell.setVisibility(View.VISIBLE);
            }
        }
    }


}
