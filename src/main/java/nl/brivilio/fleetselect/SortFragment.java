package nl.brivilio.fleetselect;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The sort choices, laid over the result list. The chosen key goes to the activity, a
 * SortListener. A key is sent to the server as a parameter name with value "1"; an empty arg
 * activeSortKey means the default, sortAsc (auction and lot number), the only order under which
 * the list shows auction headers. Taps beside the card reach the dim overlay, which closes it.
 */
public class SortFragment extends Fragment {

    protected static String TAG = "SortFragment";

    protected static final String[] SORT_KEYS = {"sortAsc", "sortDesc", "sortPriceAsc", "sortPriceDesc", "sortKmAsc", "sortYearDesc"};
    protected static final String[] SORT_LABELS = {"Kavelnummer oplopend", "Kavelnummer aflopend", "Prijs laag - hoog", "Prijs hoog - laag", "Kilometerstand laag - hoog", "Bouwjaar nieuw - oud"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();

        String activeSortKey = getArguments().getString("activeSortKey", "");
        if (activeSortKey.length() == 0) {
            activeSortKey = "sortAsc";
        }

        FrameLayout root = new FrameLayout(context);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.WHITE);
        card.setClickable(true);
        int padding = FleetApi.dpToPx(context, 15);
        card.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(context);
        titleView.setText("Sorteren op");
        titleView.setTextColor(FleetApi.getNavyColor());
        titleView.setPadding(0, 0, 0, FleetApi.dpToPx(context, 5));
        FleetApi.applyTextSizeAndStyle(context, titleView, 18, true);
        card.addView(titleView);

        for (int i = 0; i < SORT_KEYS.length; i++) {
            final String key = SORT_KEYS[i];
            boolean active = key.equals(activeSortKey);

            TextView choiceView = new TextView(context);
            // the active choice is marked with a check mark
            choiceView.setText((active ? "\u2713 " : "") + SORT_LABELS[i]);
            choiceView.setTextColor(active ? FleetApi.getPrimaryColor() : FleetApi.getNavyColor());
            choiceView.setGravity(Gravity.CENTER_VERTICAL);
            choiceView.setMinHeight(FleetApi.dpToPx(context, 44));
            FleetApi.applyTextSizeAndStyle(context, choiceView, 15, active);
            choiceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SortListener) getActivity()).onSortChanged(key);
                }
            });
            card.addView(choiceView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        int margin = FleetApi.dpToPx(context, 20);
        cardParams.setMargins(margin, margin, margin, margin);
        root.addView(card, cardParams);
        return root;
    }
}
