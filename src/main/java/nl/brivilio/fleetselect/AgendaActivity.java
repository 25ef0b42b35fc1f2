/*
 * Shows the auction agenda as rows built from the API's auction list, with an optional filter that
 * keeps only physical auctions and an overlay that shows auction info or the legend. onResume
 * starts a background load, and the reply comes back through onResponse with cmd 2. That reply
 * stores the list in FleetApi, rebuilds the rows in reloadAuctionList and, while the activity is
 * resumed, schedules another load 60 seconds later; onPause cancels that timer. Row actions arrive
 * through the ItemActionListener methods, which open other activities, toggle alerts after a
 * notification permission request, or show the info fragment. A RESULT_CLOSE from any child
 * activity closes this one and passes the same code to its parent.
 */
package nl.brivilio.fleetselect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgendaActivity extends FragmentActivity implements View.OnClickListener, ApiResponseCallback, ItemActionListener {

    /**
     * Header path: "/agenda" unless the intent's "path" extra overrides it in onCreate.
     */
    private String path;
    /**
     * Last list read from FleetApi. It stays null until the first reloadAuctionList, and
     * refreshAgenda uses that to decide whether to show the loading indicator.
     */
    private ArrayList<Hashtable<String, String>> auctions;
    /**
     * Rows in display order, replaced on each rebuild; findAgendaItem searches it so an alert
     * change can update the visible row.
     */
    private ArrayList<AlertRowLayout> agendaItems;
    /**
     * At most one pending refresh. It is created only in onResponse while resumed and cleared by
     * stopRefreshTimer.
     */
    private Timer refreshTimer;
    private FragmentManager.OnBackStackChangedListener backStackListener;
    /**
     * Starts from the "filterOnPhysicalAuctionsActive" extra and is flipped by a tap on the footer
     * filter.
     */
    private boolean physicalOnly;
    /**
     * Registered as a field initializer, so it exists before the activity starts, as the Activity
     * Result API requires. Its result is forwarded to whatever callback is pending at that moment.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> { onNotificationPermission(granted); });
    /**
     * Set just before a permission request and used once by onNotificationPermission. The
     * launcher's lambda has no slot id, so the id travels in this callback.
     */
    private ResultCallback pendingPermissionCallback;

    /**
     * Footer label: an icon glyph chosen by physicalOnly, then three spaces, then the label text.
     * Each part gets its own spans, so the icon and the text can be sized and shifted separately.
     */
    private void updateFilterLabel() {
        TextView tv = findViewById(R.id.agendaFooterFilter);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (physicalOnly) {
            sb.append("\uf14a");
        } else {
            sb.append("\uf0c8");
        }
        // These spans cover 0..length while only the glyph exists. With SPAN_EXCLUSIVE_EXCLUSIVE,
        // text appended later falls outside them, so the 1.4x size and the icon typeface stay on
        // the glyph alone.
        sb.setSpan(new RelativeSizeSpan(1.4f), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new SyntheticStyleSpan(icons.IconHelper.getIconTypeface(this)), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ToggleColorSpan(Color.WHITE, Color.parseColor("#444444")), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append("   ");
        // Marks where the label starts, so the underline, colour and -6 baseline shift skip the
        // glyph and the spaces.
        int startIndex = sb.length();
        sb.append("Toon alleen fysieke veilingen");
        sb.setSpan(new ToggleColorSpan(Color.WHITE, Color.parseColor("#444444")), startIndex, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new UnderlineSpan(), startIndex, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new BaselineShiftSpan(-6), startIndex, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setText(sb);
    }

    /**
     * If this leaves the back stack empty, the listener from getBackStackListener calls
     * hideDetailOverlay.
     */
    private void popDetailFragment()
    {
        // Inclusive: also pops the fragment with this tag.
        getSupportFragmentManager().popBackStack(VeilingInformationFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Fades the dim background to alpha 0. Only when the fade ends are the background and the
     * detail container set to GONE, so both stay on screen during the animation.
     */
    private void hideDetailOverlay()
    {
        // No animation is started once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        final View overlay = findViewById(R.id.agendaDetailBg);
        // setListener replaces the listener that showDetailOverlay set on this view's animator, so
        // a fade-in that ends later cannot leave the overlay state mixed.
        overlay.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                overlay.setVisibility(View.GONE);
                AgendaActivity.this.findViewById(R.id.agendaDetail).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Creates the listener lazily and keeps it, so the same instance is returned on every call. It
     * hides the overlay whenever the back stack drops to zero entries.
     */
    private FragmentManager.OnBackStackChangedListener getBackStackListener()
    {
        if (backStackListener == null) {

            backStackListener = new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    FragmentManager fm = getSupportFragmentManager();

                    if (fm == null || fm.getBackStackEntryCount() <= 0) {
                        hideDetailOverlay();
                    }
                }
            };
        }

        return backStackListener;
    }

    /**
     * Linear search by veilingId. It returns the first match, or null when the list is not built
     * yet or the auction is filtered out.
     */
    private AlertRowLayout findAgendaItem(String id)
    {
        AlertRowLayout result = null;

        if (agendaItems != null) {

            for (AlertRowLayout ari : agendaItems)
            {
                if (ari.veilingId != null && ari.veilingId.equals(id)) {

                    result = ari;
                    break;
                }
            }
        }

        return result;
    }

    private void stopRefreshTimer()
    {
        if (refreshTimer != null)
        {
            // Cancel and clear, so onResponse can start a fresh timer and onPause is safe to
            // call repeatedly.
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * The loading indicator shows only while no list has been read yet, so periodic refreshes keep
     * the current rows visible.
     */
    private void refreshAgenda()
    {
        if (auctions == null) {
            findViewById(R.id.agendaLoading).setVisibility(View.VISIBLE);
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread. The result comes back through onResponse with cmd
                // 2.
                FleetApi.loadAgenda(AgendaActivity.this, AgendaActivity.this, AgendaActivity.this, 2);
            }
        });
        t.start();
    }

    /**
     * Rebuilds every row from FleetApi's cached list without fetching. It clears the layout, adds
     * one row per auction that passes the filter, and shows a day header only on the first row of
     * each run of equal dayFriendlyV2 values.
     */
    private void reloadAuctionList()
    {
        findViewById(R.id.agendaLoading).setVisibility(View.GONE);

        auctions = FleetApi.getVeilingList();

        LinearLayout layout = (LinearLayout) findViewById(R.id.agendaList);
        layout.removeAllViews();

        agendaItems = new ArrayList<AlertRowLayout>();
        String lastDay = null;
        int index = 0;

        // Width is measured in pixels and converted to dp to get the column count. Example: 760 dp
        // on a tablet gives 760 / 190 = 4 columns, and 400 dp on a phone gives 400 / 150 = 2. An
        // unmeasured wrapper gives width 0 and so 0 columns.
        int availableWidth = findViewById(R.id.agendaWrapper).getMeasuredWidth();

        availableWidth = FleetApi.pxToDp(this,availableWidth);

        int cols = availableWidth / (FleetApi.isTablet(this) ? 190 : 150);

        if (auctions != null)
        {
            // Read once per rebuild and passed to every row.
            boolean alertsEnabled = NotificationHelper.isNotificationAllowed(this, "notificationChannelAuctionsId", true);

            for (Hashtable<String, String> auction : auctions)
            {
                // Skipped auctions neither raise index nor change lastDay, so day grouping and the
                // first-row margin follow the visible rows only.
                if (physicalOnly)
                {
                    String isPhysical = auction.get("isPhysicalAuction");

                    if (isPhysical == null || !isPhysical.equals("1")) {
                        continue;
                    }
                }

                String day = auction.get("dayFriendlyV2");

                // lastDay changes only when the day changes. Example: days A, A, B give showDay
                // true, false, true.
                boolean showDay = true;
                if (lastDay != null)
                {
                    if (lastDay.equals(day))
                    {
                        showDay = false;
                    }
                    else {
                        lastDay = day;
                    }
                }
                else {
                    lastDay = day;
                }

                // Only the first visible row gets 8 dp; every later row gets 0.
                int dayBottomMargin = index == 0 ? FleetApi.dpToPx(this, 8) : 0;


                AlertRowLayout agendaItem = FleetApi.addAgendaItem(this,
                        this,
                        auction,
                        layout,
                        this,
                        showDay,
                        dayBottomMargin,
                        FleetApi.dpToPx(this, 600),
                        cols,
                        alertsEnabled
                );

                // Kept so setAlertForAuction can find this row by auction id.
                agendaItems.add(agendaItem);

                index++;
            }
        }

    }

    /**
     * Puts the dim background at alpha 0, makes it visible and fades it in. It also makes a tap on
     * the detail container pop the info fragment.
     */
    private void showDetailOverlay()
    {
        if (isFinishing()) {
            return;
        }

        final View overlay = findViewById(R.id.agendaDetailBg);
        findViewById(R.id.agendaDetail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgendaActivity.this.popDetailFragment();
            }
        });
        overlay.setAlpha(0.0f);
        overlay.setVisibility(View.VISIBLE);
        // Replaces the fade-out listener from hideDetailOverlay, so an interrupted fade-out can no
        // longer set the views to GONE.
        overlay.animate().alpha(1.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                overlay.setAlpha(1.0f);
            }
        });
    }

    /**
     * Copies every entry of the table into a JSONObject and passes it to the fragment as a string
     * under "object". The fragment is added and put on the back stack under the same TAG, so
     * popDetailFragment or the back key removes it.
     */
    private void showInfoFragment(Hashtable<String, String> info)
    {
        JSONObject obj = new JSONObject();

        for (String key : info.keySet()) {
            try {
                obj.put(key, info.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        showDetailOverlay();

        VeilingInformationFragment frag = new VeilingInformationFragment();
        Bundle data = new Bundle();
        data.putString("object", obj.toString());
        frag.setArguments(data);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Made visible again here because hideDetailOverlay leaves it GONE.
        View detailContainer = findViewById(R.id.agendaDetail);
        detailContainer.setVisibility(View.VISIBLE);

        ft.add(R.id.agendaDetail, frag, VeilingInformationFragment.TAG);
        ft.addToBackStack(VeilingInformationFragment.TAG);
        ft.commit();
    }

    /**
     * The event is tracked and the row updated only when FleetApi.setAuctionAlert returns true. A
     * row that is not shown is skipped.
     */
    private void setAlertForAuction(boolean enabled, String slotId)
    {
        if (FleetApi.setAuctionAlert(this, slotId, true, enabled))
        {
            FleetApi.trackEvent(this, "agenda", "actie", enabled ? "alert aangezet" : "alert uitgezet");

            AlertRowLayout ari = findAgendaItem(slotId);

            if (ari != null) {
                ari.setAlert(enabled);
            }
        }
    }

    /**
     * The alert counts as on only when all of these hold: the "pushAuctions" setting (default
     * true) is on, "alertsAgenda" has an entry for the slot whose value is not "0", and the
     * auctions channel is allowed. Example: a stored "0" counts as off, so a tap asks for
     * permission and then turns the alert on. Turning off needs no permission and happens at once.
     */
    private void toggleAlert(String slotId)
    {
        SharedPreferences prefsSettings = getSharedPreferences("settings", MODE_PRIVATE);
        boolean alertEnabled = prefsSettings.getBoolean("pushAuctions", true);

        SharedPreferences prefs = getSharedPreferences("alertsAgenda", MODE_PRIVATE);
        alertEnabled = (alertEnabled && prefs.contains(slotId) && !prefs.getString(slotId, "").equals("0") && NotificationHelper.isNotificationAllowed(this, "notificationChannelAuctionsId", true));

        if (alertEnabled) // Was enabled
        {
            setAlertForAuction(false, slotId);
        }
        else // Was disabled
        {
            pendingPermissionCallback = (boolean granted) -> {
                onAlertPermissionResult(slotId, granted);
            };
            NotificationHelper.requestNotificationPermission(this, notificationPermissionLauncher, pendingPermissionCallback);
        }
    }

    // ItemActionListener implementation

    @Override
    public void onShowAuction(String slotId) {
        FleetApi.trackEvent(this, "agenda", "navigatie", "toon veiling");

        // Opens search results for this slot. Of its result, onActivityResult reacts only to
        // RESULT_CLOSE.
        Intent intent = new Intent(AgendaActivity.this, SearchResultsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("slotId", slotId);
        intent.putExtras(bundle);

        startActivityForResult(intent, 0);
    }

    @Override
    public void onAlertToggled(String slotId) {
        toggleAlert(slotId);
    }

    @Override
    public void onCalendarAdded(String slotId) {
        // Only tracks the event; nothing else changes here.
        FleetApi.trackEvent(this, "agenda", "actie", "veiling in agenda geplaatst");
    }

    @Override
    public void openStage(String slotId) {

        FleetApi.trackEvent(this, "agenda", "actie", "podium wordt geopend");

        Intent intent = new Intent(AgendaActivity.this, StageActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("slotId", slotId);

        intent.putExtras(bundle);

        startActivityForResult(intent, 0);
    }

    @Override
    public void openRegistration(String slotId) {

        // The limit message shows only when the info says the user is not registered and the limit
        // is reached. Example: registered "1" opens registration even if the limit flag is "1".
        // With no info at all, registration opens too.
        Hashtable<String, String> info = FleetApi.getVeilingInfo(this, slotId);
        if (info != null)
        {
            String tmp = info.get("registered");
            boolean bRegistered = (tmp != null && tmp.equals("1"));

            if (!bRegistered)
            {
                tmp = info.get("registrationsLimitReached");

                if (tmp != null && tmp.equals("1"))
                {
                    FleetApi.showMessage(this, "Het maximum aantal bezoekers voor de fysieke veilingen van de dag van uw keuze is bereikt. U kunt het om 09.00 uur op de dag van de veiling nogmaals proberen; wie weet hebben mensen zich afgemeld. Uiteraard kunt u altijd online meebieden.");
                    return;
                }
            }
        }

        Intent intent = new Intent(this, RegistrationActivity.class);
        Bundle b = new Bundle();
        b.putString("slotID", slotId);
        intent.putExtras(b);

        // Request code 300 makes onActivityResult rebuild the list when registration returns.
        startActivityForResult(intent, 300);
    }

    @Override
    public void onInfoRequested(String slotId)
    {
        FleetApi.trackEvent(this, "agenda", "actie", "veilinginformatie opgevraagd");

        Hashtable<String, String> info = FleetApi.getVeilingInfo(this, slotId);

        // When no info exists for the slot, nothing is shown.
        if (info != null)
        {
            showInfoFragment(info);
        }
    }

    /**
     * Runs the stored callback once and clears it, so a later result with nothing pending does
     * nothing.
     */
    private void onNotificationPermission(Boolean granted) {
        if (pendingPermissionCallback != null) {

            pendingPermissionCallback.onResult(granted);
            pendingPermissionCallback = null;
        }
    }

    /**
     * Granted turns the alert on; denied shows the dialog that says notifications are off.
     */
    private void onAlertPermissionResult(String slotId, boolean granted)
    {
        if (granted) {
            setAlertForAuction(true, slotId);
        } else {
            NotificationHelper.showNotificationsDisabledDialog(this);
        }
    }

    /**
     * Tells the parent to close as well, with RESULT_CLOSE.
     */
    private void finishWithResult()
    {
        Intent returnIntent = new Intent();
        setResult(ResultCodes.RESULT_CLOSE,returnIntent);
        FleetApi.finishActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Checked before the request code, so a home request from any child wins. This activity
        // then passes RESULT_CLOSE up the chain.
        if(resultCode == ResultCodes.RESULT_CLOSE)
        {
            Intent returnIntent = new Intent();
            setResult(ResultCodes.RESULT_CLOSE,returnIntent);
            FleetApi.finishActivity(this);
        }
        else if (requestCode == 300)
        {
            // Rebuilds from the cached list only; no new load is started here.
            reloadAuctionList();
        }
    }


    @Override
    public void onClick(View v) {
        // Header button, legend icon and footer filter are told apart by view id.
        if(v.getId() == UiHelper.buttonId)
        {
            String tag =  (String) v.getTag();
            // The header button's tag selects the action. Back returns RESULT_OK and home returns
            // RESULT_CLOSE.
            if(tag.equals(UiHelper.backTag))
            {
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                FleetApi.finishActivity(this);
            }
            else if(tag.equals(UiHelper.homeTag))
            {
                finishWithResult();
            }
        }
        else if (v.getId() == R.id.agendaFooterIcon)
        {
            // A table holding only id "legenda" reuses the info fragment to show the legend.
            Hashtable<String, String> legenda = new Hashtable<String, String>();
            legenda.put("id", "legenda");

            showInfoFragment(legenda);
        }
        else if (v.getId() == R.id.agendaFooterFilter)
        {
            // The filter change redraws the label and rebuilds from the cached list, without a new
            // load.
            physicalOnly = !physicalOnly;
            updateFilterLabel();
            reloadAuctionList();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Called only for configuration changes this activity handles itself, so the activity is
        // not recreated and the header state is reset instead.
        UiHelper.resetState(this);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        FleetApi.initActivity(this);

        FleetApi.prepareWindow(this);

        setContentView(R.layout.agenda);

        path = "/agenda";
        Bundle b = this.getIntent().getExtras();
        String pathAddon = b.getString("path");

        physicalOnly = getIntent().getBooleanExtra("filterOnPhysicalAuctionsActive", false);

        if (pathAddon != null) {
            path = pathAddon;
        }

        UiHelper.resetHeader(this,this, path, false);
        // Back navigation is built with an empty list of searches.
        ArrayList<String> searches = new ArrayList<String>();
        UiHelper.buildBackNavigation(this, this, searches);
        FleetApi.styleTitleBar(this, (TextView) findViewById(R.id.titleBar));

        // Registered once here, so the overlay hides whenever the info fragment leaves the back
        // stack, whether by tap or by the back key.
        getSupportFragmentManager().addOnBackStackChangedListener(getBackStackListener());

        findViewById(R.id.agendaFooterIcon).setOnClickListener(this);

        // The footer is hidden only when the value is exactly "false". optString gives "" for a
        // missing key, so a config without it keeps the footer, the filter label and its click
        // handler.
        if (FleetApi.getConfig(this).optString("physicalAuctionsEnabled").equals("false"))
        {
            findViewById(R.id.agendaFooter).setVisibility(View.GONE);
        }
        else {

            TextView filter = (TextView) findViewById(R.id.agendaFooterFilter);
            filter.setOnClickListener(this);

            filter.setHighlightColor(Color.TRANSPARENT); // prevent TextView change background when highlight
            filter.setMovementMethod(new HighlightLinkMovementMethod());

            updateFilterLabel();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stopping here means no refresh fires while the activity is not in front.
        stopRefreshTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loads on every resume, so returning from a child activity shows fresh data.
        refreshAgenda();
        FleetApi.trackScreen(this, "agenda");
    }

    @Override
    public void onResponse(HashMap<String, Object> data, int cmd) {

        // Only cmd 2, the agenda load started in refreshAgenda, is handled.
        if (cmd == 2)
        {
            String status = (String)data.get("status");

            if (status.equals("ok")) {

                JSONArray jArray = (JSONArray) data.get("list");

                // Stored in FleetApi first, because reloadAuctionList reads the list back through
                // getVeilingList.
                FleetApi.setVeilingListFromJson(jArray);

                reloadAuctionList();

                // A pending timer is cancelled, and a reply that comes while paused starts none:
                // onResume refreshes again.
                stopRefreshTimer();
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    return;
                }
                // A single task, one minute later. TimerTask runs on the timer's own thread, so it
                // posts refreshAgenda to the UI thread, which touches views. Each successful reply
                // schedules the next one, so refreshes repeat every minute while resumed.
                refreshTimer = new Timer();
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshAgenda();
                            }
                        });
                    }
                }, 60000);
            }
            else if (status.equals("invalidCredentials"))
            {
                // Logged out before the dialog appears. Both OK and cancel finish with
                // RESULT_CLOSE.
                FleetApi.logout(this, this);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Uw inloggegevens zijn niet meer geldig. U wordt nu uitgelogd en kunt daarna opnieuw inloggen.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finishWithResult();
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult();
                    };
                });
                builder.create().show();
            }
            else {

                // Any other status: if FleetApi still holds an earlier list, the rows are rebuilt
                // from it. Only when there is no list at all does the error dialog show, and its
                // OK finishes without setting a result.
                ArrayList<Hashtable<String, String>> auctions = FleetApi.getVeilingList();

                if (auctions == null) {

                    View indicator = findViewById(R.id.agendaLoading);
                    indicator.setVisibility(View.GONE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
                    builder.setTitle("")
                            .setMessage("De agenda kon niet worden opgehaald. Probeer het later nog eens.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    FleetApi.finishActivity(AgendaActivity.this);
                                }
                            });
                    builder.create().show();
                }
                else {

                    reloadAuctionList();
                }
            }
        }
    }
}
