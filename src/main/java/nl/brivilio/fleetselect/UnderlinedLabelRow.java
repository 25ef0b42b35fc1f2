/*
 * A horizontal row view that inflates a row layout and styles its label as a bold link. Callers
 * set text, iconRes and colored, then call updateContent to show the text underlined with the
 * icon.
 */
package nl.brivilio.fleetselect;

import android.content.Context;
import android.text.Html;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UnderlinedLabelRow extends LinearLayout {

	String text;
	int iconRes;
	boolean colored;

    public UnderlinedLabelRow(Context context) {
        super(context);

        init(context);
    }

    private void init(Context context) {
        inflate(getContext(), R.layout.listrow_above_stores, this);
        initViews();
    }

    protected void initViews() {
        TextView name = findViewById(R.id.rowName);
        FleetApi.applyLinkStyleBold(getContext(), name, true);
    }

    void updateContent() {
        TextView name = findViewById(R.id.rowName);
        // The text is wrapped in u tags and parsed as HTML, so any markup inside text is
        // interpreted rather than shown literally.
        name.setText(Html.fromHtml("<u>" + this.text + "</u>"));
		// Both branches use color state lists, so the label color still follows the view's state;
		// colored only chooses which list is used.
		if (colored) {
			name.setTextColor(getResources().getColorStateList(R.color.my_normal_textcolor_bid_bundles_states, getContext().getTheme()));
		} else {
			name.setTextColor(getResources().getColorStateList(R.color.my_heavier_textcolor_states, getContext().getTheme()));
		}

        ImageView iconView = findViewById(R.id.row_icon);
        iconView.setImageResource(this.iconRes);
    }
}
