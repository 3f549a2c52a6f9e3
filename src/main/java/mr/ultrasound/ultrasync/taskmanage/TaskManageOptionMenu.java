/*
 * Shows a popup menu as a single-column grid whose entries come from a TMOptionMenuAdapter.
 * SetBodyAdapter has to be called before SetCurPatient, SetPatlistAdapter or getMenuCount, since
 * those forward to the adapter field, which is null until then. Tapping an entry highlights it in
 * yellow, passes its position to the adapter's OnMenuSelected and closes the popup.
 */
package mr.ultrasound.ultrasync.taskmanage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import mr.ultrasound.ultrasync.iretrieve.BriefPatient;

public class TaskManageOptionMenu extends PopupWindow
{

    private LinearLayout mLayout;
    private GridView gridView;
    private TMOptionMenuAdapter menuAdapter;

    public TaskManageOptionMenu(Context context)
    {

        super(context);
        // A vertical wrap-content container that holds only the grid and becomes the popup's
        // content.
        mLayout = new LinearLayout(context);

        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));


        gridView = new GridView(context);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A transparent selector removes the default press highlight, so the background colour set
        // by SetBodySelect is the only selection cue.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setNumColumns(1);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setVerticalSpacing(0);
        gridView.setHorizontalSpacing(0);
        gridView.setPadding(0, 0, 0, 0);
        gridView.setGravity(Gravity.CENTER);
        gridView.setOnItemClickListener(new OptionMenuClickEvent());
        gridView.setFocusableInTouchMode(true);

        mLayout.addView(gridView);

        setContentView(mLayout);
        // The width is fixed at 150 pixels and the height follows the content; being focusable
        // lets the popup receive key and touch focus.
        setWidth(150);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setTouchable(true);
        setFocusable(true);

    }

    /**
     *
     * @param index  current selected body index
     * @param color_sel  selected color
     *
     */
    public void SetBodySelect(int index,int color_sel)
    {
        // Counts only the item views currently attached to the grid, so index must be below that
        // count and each child must be a LinearLayout. index counts from the first visible child.
        int count = gridView.getChildCount();
        for(int i = 0; i < count; i++)
        {
            if(i != index)
            {
                LinearLayout current_item = (LinearLayout) gridView.getChildAt(i);
                current_item.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        LinearLayout selected_item = (LinearLayout) gridView.getChildAt(index);
        selected_item.setBackgroundColor(color_sel);
    }


    /**
     *
     * @param menu_adapter  OptionMenuItem's adapter
     *
     */
    public void SetBodyAdapter(TMOptionMenuAdapter menu_adapter)
    {
        // Kept so the forwarding methods below can reach it, besides being handed to the grid.
        this.menuAdapter =  menu_adapter;
        gridView.setAdapter(menu_adapter);
    }

    /**
     *
     * @param pat  current selected patient
     *
     */
    public void SetCurPatient(BriefPatient pat)
    {
        menuAdapter.SetCurPatient(pat);
    }

    /**
     *
     * @param list_adapter  listview item's adapter
     *
     */
    public void SetPatlistAdapter(TaskManageListAdapter list_adapter)
    {
        menuAdapter.SetPatlistAdapter(list_adapter);
    }

    /**
     *
     * @return menuAdapter's count
     *
     */
    public int getMenuCount()
    {
        return menuAdapter.getCount();
    }


    /**
     * menu item click listener define
     *
     */
    class OptionMenuClickEvent implements AdapterView.OnItemClickListener
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Highlights first, then acts on the entry, then closes the popup.
            SetBodySelect(position, Color.YELLOW);

            menuAdapter.OnMenuSelected(position);

            dismiss();

        }
    }
}
