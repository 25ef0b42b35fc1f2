/*
 * Builds a dialog that lists items, showing each item's "title" value as a tappable text row
 * followed by a thin divider. Tapping a row opens a LicenseDialog for that item's full map. The
 * dismiss label closes the dialog shown most recently. showList must be called before onClick can
 * close anything.
 */
package nl.brivilio.fleetselect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

// helper class for displaying a dialog with a list of clickable items.
public class ListDialog implements View.OnClickListener {
	
	private Activity activity;
	private View dialogView;
	/**
	 * Replaced by each showList call, so dismiss only closes the latest dialog.
	 */
	private Dialog dialog;
	
	public ListDialog(Activity activity) {
		this.activity = activity;
	}
	
	protected void showList(ArrayList<HashMap<String, Object>> items) {
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_list, null);
		
		dialogView = view;
		
		view.findViewById(R.id.lblDismiss).setOnClickListener(this);
		
		LinearLayout layout = (LinearLayout)view.findViewById(R.id.layoutItems);
		
		for (final HashMap<String, Object> item : items) {
			
			// The value under "title" must be a String, or the cast throws a ClassCastException.
			String title = (String)item.get("title");
			
			TextView textView = new TextView(activity);
			textView.setText(title);
			textView.setTextColor(Color.parseColor("#333333"));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			textView.setSingleLine(false);
			
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap creates a new LicenseDialog and passes it the whole item map, not
					// just the title.
					LicenseDialog licenseDialog = new LicenseDialog(activity);
					licenseDialog.showLicense(item);
				}
			});
			
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			
			textView.setMinHeight(FleetApi.dpToPx(activity, 40));
			
			// Rows fill the width with 13dp side margins and 5dp above and below, and each is at
			// least 40dp tall.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.leftMargin = FleetApi.dpToPx(layout.getContext(), 13);
			params.rightMargin = FleetApi.dpToPx(layout.getContext(), 13);
			params.topMargin = FleetApi.dpToPx(layout.getContext(), 5);
			params.bottomMargin = FleetApi.dpToPx(layout.getContext(), 5);
			layout.addView(textView, params);
			
			View separator = new View(activity);
			separator.setBackgroundColor(Color.parseColor("#CCCCCC"));
			// Each divider is 1dp tall and inset 13dp on the left only, so it runs to the right
			// edge.
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FleetApi.dpToPx(activity, 1));
			params.leftMargin = FleetApi.dpToPx(layout.getContext(), 13);
			layout.addView(separator, params);
		}
		
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Tapping outside also closes the dialog, without going through onClick.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(view);
		dialog.show();
		
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View button) {
		if (button.getId() == R.id.lblDismiss) {
			if (dialog != null)
				dialog.dismiss();
		}
;	}
	
}
