/*
 * Adapter that shows a list of strings and tracks which are selected and which fall inside an
 * allowed index range. Selection is kept as strings in selectedItems, either one or many, and
 * selectedIndex marks the last chosen position. minIndex and maxIndex bound the range.
 * selectPosition, setMinIndex and setMaxIndex update these fields together, and the changes reach
 * getView through notifyDataSetChanged. Rows outside the range are greyed unless they are the
 * selected one.
 */
package nl.brivilio.fleetselect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;

import java.util.ArrayList;

/**
 * Generic ListAdapter for selectable list items
 */
public class SelectableListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<String> items;
    /**
     * The caller's list is kept and changed in place by toggleItem; null means nothing is
     * selected.
     */
    protected ArrayList<String> selectedItems;
    private LayoutInflater inflater;
    /**
     * Zero means no custom colour, and getView then falls back to the grey from FleetApi.
     */
    protected int textColor;
    /**
     * Set to -1 when the range moves past the selected position.
     */
    private int selectedIndex = 0;
    private int minIndex;
    private int maxIndex;
    private boolean allowAll;
    private boolean multiSelect;

    public SelectableListAdapter(Activity a, ArrayList<String> d, boolean allowAll, ArrayList<String> selectedItems, boolean multiSelect) {
        activity = a;
        items = d;
        this.allowAll = allowAll;
        this.selectedItems = selectedItems;
        this.multiSelect = multiSelect;
        minIndex = 0;
        // getCount reads items, so it must be assigned first; the start value is one past the last
        // row, so no row is greyed at first.
        maxIndex = getCount();
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    protected int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Selection is matched by string, so rows with equal text select and deselect together.
     * Example, single select: ["A"] toggled at "B" gives ["B"], and toggling "B" again gives [].
     */
    protected void toggleItem(int index) {
        if (index < 0) {
            this.selectedItems = null;
        } else {
            // get position state
            String item = items.get(index);
            boolean setState = false;
            if (this.selectedItems == null || !this.selectedItems.contains(item)) {
                setState = true;
            } else {
                setState = false;
            }

            if (setState) {
                if (this.selectedItems == null) {
                    this.selectedItems = new ArrayList<String>();
                }
                if (!this.selectedItems.contains(item)) {
                    if (!multiSelect) {
                        this.selectedItems.clear();
                    }
                    this.selectedItems.add(item);
                }
            } else {
                if (this.selectedItems != null && this.selectedItems.contains(item)) {
                    this.selectedItems.remove(item);
                }
            }
        }
        // notify changed list
        notifyDataSetChanged();
    }

    /**
     * Example without simple select: with minIndex 3, selecting 1 lowers minIndex to 1; with
     * maxIndex 2, selecting 5 raises it to 5.
     */
    protected void selectPosition(int index, boolean isSimpleSelect) {
        toggleItem(index);
        selectedIndex = index;

        if (isSimpleSelect) {
            // clear multi select list
            minIndex = 0;
            selectedItems = null;
        } else if (index > -1 && index < minIndex) {
            minIndex = index;
        }

        if (index > maxIndex) {
            maxIndex = index;
        }
    }

    protected void setMaxIndex(int index) {
        // With allowAll, zero means no upper limit, so the range runs to the item count.
        if (index == 0 && allowAll == true) {
            maxIndex = getCount();
        } else {
            maxIndex = index;
        }
        // set 0 as min if max is lower
        if (index < minIndex) {
            minIndex = 0;
        }
        // reset selectedIndex if maxIndex is lower
        if (selectedIndex > maxIndex) {
            selectedIndex = -1;
            selectedItems = null;
        }
        notifyDataSetChanged();
    }

    protected void setMinIndex(int index) {
        minIndex = index;
        // reset max if min is higher
        if (index > maxIndex) {
            maxIndex = getCount();
        }
        // reset selectedIndex if minIndex is higher
        if (selectedIndex < minIndex) {
            selectedIndex = -1;
        }
        // also notify changes
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = items.get(position);
        TextView textView = null;
        View view = null;
        TextView icon = null;
        // Icons are set up only on newly inflated rows; a recycled row already had this done when
        // it was inflated.
        if (convertView == null) {
            view = inflater.inflate(R.layout.selectable_listitem, parent, false);
            textView = (TextView) view.findViewById(R.id.listitemTitle);
            icon = (TextView) view
                    .findViewById(R.id.listitemIconLeft);
            // init icon (set font, etc.)
            Iconify.addIcons(icon);
        } else {
            view = convertView;
            textView = (TextView) view.findViewById(R.id.listitemTitle);
            LogHelper.logWarning("rusing view with title" + ((TextView)view.findViewById(R.id.listitemTitle)).getText().toString() + " for view " + item);
            icon = (TextView) view
                    .findViewById(R.id.listitemIconLeft);
        }

        // Example of the colour rules below: with min 2, max 5 and selectedIndex 7, row 6 is
        // greyed while row 7 keeps the normal colour.
        textView.setText(item);

        // set text color
        if (maxIndex >= 0 && position > maxIndex && position != this.selectedIndex) {
            // light dark for selectable items outside range
            textView.setTextColor(Color.parseColor("#DDDDDD"));
        } else if (minIndex >= 0 && position < minIndex && position != this.selectedIndex) {
            // light dark for selectable items outside range
            textView.setTextColor(Color.parseColor("#DDDDDD"));
        } else {
            // use textColor if set, else the default grey text color
            textView.setTextColor((textColor == 0) ? FleetApi.getGreyTextColor() : textColor);
        }

        // set selected
        if (selectedItems != null && selectedItems.contains(item)) {
            // Both branches set the icon and the style, because a recycled row still shows the
            // state of its last item.
            icon.setVisibility(View.VISIBLE);
            LogHelper.logWarning("setting bold:" + item);
            FleetApi.applyLinkStyleToViews(activity, true, textView);
        } else {
            LogHelper.logWarning("setting regular:" + item);
            // INVISIBLE keeps the icon's space, so the text does not shift between selected and
            // unselected rows.
            icon.setVisibility(View.INVISIBLE);
            FleetApi.applyPlainLinkStyleToViews(activity, textView);
        }

        return view;
    }
}
