/*
 * List adapter over a caller-owned list of servers. It shows each server's name and highlights one
 * selected position with its own background and text colors. The row count comes from setCount,
 * not from the list's size, so the owner decides when entries added to the list become visible.
 * getItem reads the list directly, so the count must not exceed the list size.
 */
package mr.ultrasound.ultrasync.iretrieve;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import mr.ultrasound.ultrasync.R;

public class ServerListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Server> list;
    private ViewHolder holder;
    /**
     * Position to highlight; -1 highlights no row.
     */
    int selectItem = -1;
    /**
     * Rows reported to the ListView; it starts at zero, so nothing shows until setCount is called.
     */
    private int count = 0;
    private int selectColor;
    private int selectTextColor;
    private int normalTextColor;
    
    public ServerListAdapter(Context context, List<Server> list) {
        mInflater = LayoutInflater.from(context);
        this.list = list;
        selectColor = context.getResources().getColor(R.color.selectedItem);
        selectTextColor = context.getResources().getColor(R.color.list_text_selected_color);
        normalTextColor = context.getResources().getColor(R.color.ctrl_text_color);
    }

    public int getCount() {
        return count;
    }
    
    public void setCount(int count) {
        this.count = count;
    }

    public Object getItem(int position) {
        // A position at or beyond the list size throws from List.get.
        return list == null ? null : list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public int getSelectItem() {
        return selectItem;
    }

    public void setSelectItem(int selectItem) {
        this.selectItem = selectItem;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view without a ViewHolder tag is treated like a missing one and inflated
        // again.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.server_list_item, null);
            holder = new ViewHolder();
            holder.server_name = (TextView) convertView.findViewById(R.id.server_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Server server = (Server) getItem(position);
        holder.server_name.setText(server.name);
        // Each branch sets both background and text color, so a reused row never keeps the
        // previous row's look.
        if (position == selectItem) {
            convertView.setBackgroundColor(selectColor);
            holder.server_name.setTextColor(selectTextColor);
        }
        else {
            // A transparent background clears the highlight left on a recycled row.
            convertView.setBackgroundColor(Color.TRANSPARENT);
            holder.server_name.setTextColor(normalTextColor);
        }
        return convertView;
    }

    class ViewHolder {
        TextView server_name;

        public void clear() {
            server_name = null;
        }
    }
}
