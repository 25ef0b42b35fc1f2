/*
 * Fills a list with KeyValueItem rows, each inflated from row_viewpager_item and showing one text
 * label.
 */
package nl.brivilio.fleetselect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemListAdapter extends ArrayAdapter<KeyValueItem> {

    public ItemListAdapter(Context context, int resource, ArrayList<KeyValueItem> datas) {
        super(context, resource, datas);
    }

    @Override
    public View getView(int i, View view, ViewGroup vg) {
        ViewHolder holder;
        // Recycled rows reuse the ViewHolder kept in their tag, so the label lookup runs only once
        // per inflated row.
        if (view == null) {
            view = LayoutInflater.from(this.getContext()).inflate(R.layout.row_viewpager_item, vg, false);

            holder = new ViewHolder();
            holder.label = (TextView) view.findViewById(R.id.row_viewpager_item_label);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        KeyValueItem item = this.getItem(i);

        if (item != null) {
            // The label shows the entry in the item's values map stored under the item's own key.
            // A null item leaves the recycled label text unchanged.
            holder.label.setText((CharSequence) item.getValues().get(item.getKey()));
        }

        return view;
    }

    private static class ViewHolder {
        private TextView label;
    }

}
