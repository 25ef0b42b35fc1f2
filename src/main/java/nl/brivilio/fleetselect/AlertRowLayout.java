/*
 * Builds one horizontal row from an auction's string map: a weighted text column, optional buttons
 * and three fixed-size icons, with every tap passed on together with veilingId. refresh creates
 * all child views, including the bell and calendar views, so it must run before those are touched;
 * the constructor calls it last, once the fields are set. Two preference files set the row's look:
 * "addedToCalendar" colours the calendar icon, while "alertsAgenda" and the "pushAuctions" setting
 * choose the bell. Adding to the calendar stores the flag itself and then hands the event to a
 * calendar app.
 */
package nl.brivilio.fleetselect;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.provider.CalendarContract;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;

import java.util.Hashtable;

/**
 * The header row of one auction: its name and date, a stage button while the stage is open, a
 * register button for a physical auction, and icons for the calendar, the reminder bell and the
 * info. Each tap goes to the ItemActionListener with the auction's id.
 */
public class AlertRowLayout extends LinearLayout {

    /**
     * Read from "id" once, in the constructor. Putting a new veilingInfo in place later leaves it
     * unchanged, so taps and stored states keep using the original id.
     */
    public String veilingId;
    public Hashtable<String, String> veilingInfo;

    private final ItemActionListener listener;
    /**
     * Kept so that updateBell can use it again after a refresh; setAlert replaces it.
     */
    private boolean alertsEnabled;
    /**
     * Both views are recreated by every refresh, so these fields always point at the current
     * children.
     */
    private TextView calendarView;
    private TextView bellView;

    /**
     * alertsEnabled: whether auction notifications may be shown at all; without it the bell shows
     * off whatever is stored.
     */
    public AlertRowLayout(Context context, Hashtable<String, String> veilingInfo, ItemActionListener listener, boolean alertsEnabled) {
        super(context);
        this.veilingInfo = veilingInfo;
        this.veilingId = veilingInfo.get("id");
        this.listener = listener;
        this.alertsEnabled = alertsEnabled;

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        setPadding(FleetApi.dpToPx(context, 10), FleetApi.dpToPx(context, 5), FleetApi.dpToPx(context, 5), FleetApi.dpToPx(context, 5));

        // Runs only after all fields are assigned, because it reads veilingInfo, veilingId,
        // listener and alertsEnabled.
        refresh();
    }

    /**
     * Rebuilds the child views from veilingInfo, for instance after it was replaced with newer
     * auction data.
     */
    public void refresh() {
        // Cleared first, so calling refresh again replaces the children instead of adding a second
        // set.
        removeAllViews();
        Context context = getContext();

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShowAuction(veilingId);
            }
        });

        TextView titleView = new TextView(context);
        titleView.setText(veilingInfo.get("name"));
        titleView.setTextColor(FleetApi.getNavyColor());
        FleetApi.applyTextSizeAndStyle(context, titleView, 16, true);
        textLayout.addView(titleView);

        TextView dateView = new TextView(context);
        dateView.setText(veilingInfo.get("date"));
        dateView.setTextColor(Color.parseColor("#444444"));
        FleetApi.applyTextSizeAndStyle(context, dateView, 13, false);
        textLayout.addView(dateView);

        // A width of 0 with weight 1 gives the text column whatever space is left, which pushes
        // the buttons and icons to the right edge.
        addView(textLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // Only the exact string "1" counts; a missing key or any other value shows no stage
        // button.
        if ("1".equals(veilingInfo.get("stageIsActive"))) {
            addButton("Podium", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.openStage(veilingId);
                }
            });
        }

        if ("1".equals(veilingInfo.get("isPhysicalAuction"))) {
            // The label reflects the registered flag, and both labels open the same registration
            // action.
            addButton("1".equals(veilingInfo.get("registered")) ? "Aangemeld" : "Aanmelden", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.openRegistration(veilingId);
                }
            });
        }

        calendarView = addIcon("{fa-calendar-plus-o}", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToCalendar();
            }
        });
        bellView = addIcon("{fa-bell}", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAlertToggled(veilingId);
            }
        });
        addIcon("{fa-info-circle}", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onInfoRequested(veilingId);
            }
        });

        // This has to come after the icons are added, because markAddedToCalendar and updateBell
        // write to calendarView and bellView.
        SharedPreferences calendarPrefs = context.getSharedPreferences("addedToCalendar", Context.MODE_PRIVATE);
        if (calendarPrefs.getString(veilingId, "").equals("1")) {
            markAddedToCalendar();
        }
        updateBell();
    }

    private void addButton(String label, View.OnClickListener onClick) {
        TextView button = new TextView(getContext());
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        button.setBackgroundColor(FleetApi.getPrimaryColor());
        button.setGravity(Gravity.CENTER);
        int padding = FleetApi.dpToPx(getContext(), 8);
        // The vertical padding is half the horizontal padding: at density 2, 8 dp is 16 px across
        // and 8 px up and down.
        button.setPadding(padding, padding / 2, padding, padding / 2);
        button.setOnClickListener(onClick);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = FleetApi.dpToPx(getContext(), 5);
        addView(button, params);
    }

    private TextView addIcon(String icon, View.OnClickListener onClick) {
        TextView iconView = new TextView(getContext());
        iconView.setText(icon);
        // addIcons must come after setText, because it replaces the {fa-…} token in the current
        // text with the glyph.
        Iconify.addIcons(iconView);
        iconView.setTextColor(FleetApi.getNavyColor());
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        iconView.setGravity(Gravity.CENTER);
        iconView.setOnClickListener(onClick);
        // A fixed 40 dp square gives each icon the same tap area, whatever the glyph's width.
        addView(iconView, new LinearLayout.LayoutParams(FleetApi.dpToPx(getContext(), 40), FleetApi.dpToPx(getContext(), 40)));
        return iconView;
    }

    /**
     * Shows the stored reminder state: the bell is on only when auction notifications are
     * allowed (alertsEnabled), auction pushes are on in the settings and this auction has a
     * reminder other than "0" in alertsAgenda.
     */
    public void setAlert(boolean alertsEnabled) {
        this.alertsEnabled = alertsEnabled;
        updateBell();
    }

    private void updateBell() {
        SharedPreferences settings = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences alerts = getContext().getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE);
        // The contains check is required because a missing key reads as "", which is not "0" and
        // would otherwise count as on. Example: a stored "0" or no entry gives the slashed bell,
        // while any other stored reminder gives the plain bell, but only when alertsEnabled is set
        // and pushAuctions is true, which is also its default.
        boolean on = alertsEnabled && settings.getBoolean("pushAuctions", true)
                && alerts.contains(veilingId) && !alerts.getString(veilingId, "").equals("0");
        if (on) {
            bellView.setText("{fa-bell}");
            bellView.setTextColor(FleetApi.getPrimaryColor());
        } else {
            bellView.setText("{fa-bell-slash}");
            bellView.setTextColor(Color.parseColor("#444444"));
        }
        // The icon token is set again on each call, so addIcons has to run again to turn the new
        // text into a glyph.
        Iconify.addIcons(bellView);
    }

    /**
     * Highlights the calendar icon: the auction is in the device calendar.
     */
    public void markAddedToCalendar() {
        calendarView.setTextColor(FleetApi.getPrimaryColor());
    }

    /**
     * Opens the calendar app with a one-hour event at the auction's date ("dd-MM-yyyy HH:mm") and
     * remembers in addedToCalendar that it was added.
     */
    private void addToCalendar() {
        Context context = getContext();
        // The date is parsed before anything is stored. A date shorter than 16 characters or with
        // non-digits throws here, and in that case no flag, highlight or listener call happens.
        long start = FleetApi.auctionStart(veilingInfo.get("date")).getTimeInMillis();

        SharedPreferences.Editor editor = context.getSharedPreferences("addedToCalendar", Context.MODE_PRIVATE).edit();
        editor.putString(veilingId, "1");
        // The flag is saved, the icon is marked and the listener is told before the calendar app
        // opens. So the icon stays marked even when no calendar app is found or the user discards
        // the event.
        editor.commit();
        markAddedToCalendar();
        listener.onCalendarAdded(veilingId);

        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
        // The event lasts exactly one hour: start plus 60 × 60 × 1000 = 3600000 ms.
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, start + 60 * 60 * 1000);
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
        intent.putExtra(CalendarContract.Events.TITLE, veilingInfo.get("name"));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            FleetApi.showMessageDialog(context, "Er is geen agenda app gevonden waar u de veiling aan kunt toevoegen.");
        }
    }
}
