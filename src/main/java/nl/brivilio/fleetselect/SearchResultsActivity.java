/*
 * Shows the paged results of a vehicle search and keeps the rendered rows in step with changes
 * made on the screens it opens. onCreate copies the launch extras into a SearchViewModel and
 * starts the first search. The view model's results LiveData then drives every render: each
 * Success page goes through FleetApi.buildResultViews, and its card views and veiling header rows
 * are kept in rowViews and veilingItems. Scrolling near the bottom requests the next page from the
 * view model's offset, guarded by the loading flag. Sorting, bidding and veiling information open
 * as fragments inside a dim overlay, which the back stack listener hides once the stack is empty.
 * Results from child screens arrive in onActivityResult and update those stored rows in place, and
 * the caller learns through itemChanged or RESULT_CLOSE whether to refresh or close.
 */
package nl.brivilio.fleetselect;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.joanzapata.iconify.Iconify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passes itself as the listener to FleetApi.buildResultViews and to the header
 * helpers, so row clicks, veiling header actions and sort choices all come back to the methods
 * below.
 */
public class SearchResultsActivity extends GeneratedComponentActivity implements View.OnClickListener, ApiResponseCallback, ScrollViewListener, CarDetailListener, ItemActionListener, SortListener {
    private SearchViewModel viewModel;
    /**
     * Total hits reported by the last rendered page under "resultCount"; onScrollChanged compares
     * it with the view model's offset to decide whether another page exists.
     */
    private int totalResults;
    /**
     * Fixed at 20 in onCreate and only handed to buildResultViews.
     */
    private int pageSize;
    /**
     * Keeps a second page request from starting while one is pending; set before the first search
     * and before each loadMore, cleared after a render or an error.
     */
    private boolean loading;

    /**
     * Defaults to the search results path and may be replaced by the "differentPath" extra; a
     * trailing slash is added when it is passed to the filter and detail screens.
     */
    private String basePath;

    /**
     * A non-empty value makes the filter screen hide its slot filters.
     */
    private String slotId;

    /**
     * Each receiver in this list is unregistered from LocalBroadcastManager in onDestroy.
     */
    private ArrayList<BroadcastReceiver> receivers;

    /**
     * Read from the "type" extra with default 2 and passed unchanged to buildResultViews.
     */
    private int listType;
    private boolean noLabel;
    private boolean showDetailsIfOneResult;
    /**
     * Set when a single result opened the detail screen directly; onActivityResult then closes
     * this activity as well instead of showing the list.
     */
    private boolean itemDetailShown;
    private boolean showBiddingInDetailView;

    /**
     * When true, the sort flag handed to buildResultViews is forced to false.
     */
    private boolean hideVeilingHeaders;

    /**
     * Passed into each page's buildResultViews call and replaced by the "previousVeilingId" it
     * returns, or cleared when it returns none; reset at the start of every initial search.
     */
    private String previousVeilingId;

    /**
     * Veiling header rows collected across all pages; rebuilt from empty on an initial search and
     * searched by veilingId for alert, calendar and registration updates.
     */
    private ArrayList<AlertRowLayout> veilingItems;

    /**
     * Becomes true once a returned object has updated a card; reported to the caller by
     * returnItemChanged.
     */
    private boolean itemChanged;

    /**
     * Set by the plate input dialog and cleared by the first render after it, so the no-results
     * dialog appears only for that search.
     */
    private boolean plateSearch;

    /**
     * Created once and cached so the same instance is registered with the fragment manager.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * Maps an objectID to its card view; later pages are merged in, and a duplicate key keeps the
     * later card.
     */
    private HashMap<String, Object> rowViews;

    /**
     * Holds the alert continuation while the permission request is open; onPermissionResult runs
     * it once and then clears it.
     */
    private ResultCallback pendingAlertCallback;
    /**
     * Registered in the field initializer because AndroidX requires result launchers to be
     * registered before the activity is started.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

    /**
     * The fragment containers sit inside this overlay, so each fragment is added right after it is
     * shown. A tap on either overlay view pops every fragment, and the isFinishing check avoids
     * animating views of a closing activity.
     */
    private void showDimOverlay() {
        if (isFinishing()) {
            return;
        }

        final View dimView = findViewById(R.id.dim_overlay);
        dimView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popAllFragments();
            }
        });
        findViewById(R.id.dim_overlay_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popAllFragments();
            }
        });
        // Alpha is set to 0 before the view becomes visible, so it never shows at full opacity
        // before the fade starts.
        dimView.setAlpha(0.0f);
        dimView.setVisibility(View.VISIBLE);
        ObjectAnimator anim = ObjectAnimator.ofFloat(dimView, View.ALPHA, 0.0f, 1.0f);
        anim.setDuration(200);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator a) {
            }

            // The list overlay appears only after the fade has ended, so its tap handler is active
            // only while the dim is fully shown.
            @Override
            public void onAnimationEnd(Animator a) {
                findViewById(R.id.dim_overlay_list).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator a) {
            }

            @Override
            public void onAnimationRepeat(Animator a) {
            }
        });
        anim.start();
    }

    /**
     * Fades out over 200 ms; both views go GONE only when the animation ends, so the fade stays
     * visible.
     */
    private void hideDimOverlay() {
        if (isFinishing()) {
            return;
        }

        final View dimView = findViewById(R.id.dim_overlay);
        ObjectAnimator anim = ObjectAnimator.ofFloat(dimView, View.ALPHA, 1.0f, 0.0f);
        anim.setDuration(200);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator a) {
            }

            @Override
            public void onAnimationEnd(Animator a) {
                dimView.setVisibility(View.GONE);
                findViewById(R.id.dim_overlay_list).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator a) {
            }

            @Override
            public void onAnimationRepeat(Animator a) {
            }
        });
        anim.start();
    }

    /**
     * Each pop removes the named entry and everything above it. The pops are queued, and the back
     * stack listener hides the overlay once the count reaches zero. A name not on the stack pops
     * nothing.
     */
    private void popAllFragments() {
        final FragmentManager fm = getSupportFragmentManager();

        // The bidding fragment is added without a fragment tag, so only its back stack name
        // BiddingFragment.TYPE can find it here.
        fm.popBackStack(BiddingFragment.TYPE, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.popBackStack(VeilingInformationFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.popBackStack(SortFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * One listener serves all three overlay fragments: it does nothing while entries remain and
     * fades the overlay out after the last one is removed, whether by back press or by
     * popAllFragments.
     */
    private FragmentManager.OnBackStackChangedListener getBackStackListener() {
        if(this.backStackListener == null) {
            this.backStackListener = new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    FragmentManager fm = getSupportFragmentManager();

                    // The overlay must stay while any fragment is still stacked.
                    if (fm != null && fm.getBackStackEntryCount() > 0) {
                        return;
                    }

                    hideDimOverlay();
                }
            };
        }

        return this.backStackListener;
    }

    /**
     * Order matters: the views and the scroll listener are set up first, then the extras fill the
     * view model and the fields, then the results observer is attached, and only then does the
     * first search start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
        // Obtained through ViewModelProvider, so the same view model and its offset and filter
        // survive a configuration change.
        viewModel = new ViewModelProvider(this).get(SearchViewModel.class);

        FleetApi.initActivity(this);
        FleetApi.prepareActivity(this);

    setContentView(R.layout.search_results2);

    UiHelper.resetState(this);

    final ObservableScrollView scroll = findViewById(R.id.search_result_scroll_view);

    TextView plateIcon = findViewById(R.id.plate_icon);
    TextView filterIcon = findViewById(R.id.filter_icon);
    TextView sortIcon = findViewById(R.id.sort_icon);
    Iconify.addIcons(plateIcon, filterIcon, sortIcon);
        findViewById(R.id.imagePlate).setOnClickListener(this);
        findViewById(R.id.image_filter).setOnClickListener(this);
        findViewById(R.id.image_sort).setOnClickListener(this);
        FleetApi.applyTextStyle(this, (TextView) findViewById(R.id.text_results), true);
        FleetApi.applyCaptionStyle(this, findViewById(R.id.plate_caption));
        FleetApi.applyCaptionStyle(this, findViewById(R.id.sort_caption));
        FleetApi.applyCaptionStyle(this, findViewById(R.id.filter_caption));
        // Scroll events go to onScrollChanged, which loads the next page.
        scroll.setScrollViewListener(this);
        // Set before the first search so scrolling cannot request a second page before the first
        // one has rendered.
        loading = true;
        pageSize = 20;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The launch intent must carry an extras bundle; it is dereferenced here and again below
        // without a null check.
        listType = extras.getInt("type", 2);

        slotId = getIntent().getStringExtra("slotId");

        // These search inputs go into the view model before the initial runSearch call at the end
        // of this method.
        viewModel.setVeiling(slotId);
        viewModel.setObjects(getIntent().getStringExtra("objectIds"));
        viewModel.setMineAndSaved(getIntent().getBooleanExtra("mijnBiedingenEnBewaard", false));
        viewModel.setSpider(getIntent().getBooleanExtra("spider", false));
        viewModel.setExcludeIds(getIntent().getStringExtra("excludeIds"));

        receivers = new ArrayList<>();


        basePath = "/aanbod/zoeken/zoekresultaten";

        hideVeilingHeaders = getIntent().getBooleanExtra("dontShowVeilingHeaders", false);

        noLabel = getIntent().getExtras().getBoolean("noLabel", false);
        showDetailsIfOneResult = getIntent().getExtras().getBoolean("showDetailsIfOneResult", false);
        showBiddingInDetailView = getIntent().getExtras().getBoolean("showBiddingInDetailView", false);

        // Must be applied before resetHeader, which receives basePath.
        String differentPath = getIntent().getExtras().getString("differentPath");
        if (differentPath != null)
            basePath = differentPath;

        UiHelper.resetHeader(this, this, basePath, noLabel);

        UiHelper.buildBackNavigation(this, this, new ArrayList<>());

        // Loading, Success and Error states drive the whole screen. For an initial search the
        // Loading state clears the list and scrolls to the top; for a later page it only shows the
        // page progress footer.
        viewModel.getResults().observe(this, state -> {
            if (state instanceof Resource.Loading) {
                if (viewModel.isInitialSearch()) {
                    findViewById(R.id.text_results).setVisibility(View.INVISIBLE);
                }
                findViewById(R.id.notice_container).setVisibility(View.GONE);
                if (viewModel.isInitialSearch()) {
                    previousVeilingId = null;
                    findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
                    scroll.scrollTo(0, 0);
                    LinearLayout linear = findViewById(R.id.linear_container);
                    linear.removeAllViews();
                } else {
                    findViewById(R.id.page_progress_container).setVisibility(View.VISIBLE);
                }
            } else if (state instanceof Resource.Success) {
                // The success data must be a map whose "objects" entry, if present, is a
                // JSONArray.
                HashMap<String, Object> response = (HashMap<String, Object>) ((Resource.Success) state).getData();
                JSONArray arrayObjects = (JSONArray) response.get("objects");

                boolean flag = false;

                if (showDetailsIfOneResult) { // always show details when there is one result
                    if (arrayObjects != null && arrayObjects.length() == 1) {
                        flag = true;
                    }
                }

                // Example: with showDetailsIfOneResult set and one object returned, the detail
                // screen opens and no list is built. With zero, two or a missing array, the list
                // is rendered.
                if (flag) {
                    itemDetailShown = true;
                    JSONObject oObject = arrayObjects.optJSONObject(0);

                    openItemDetail(oObject);
                } else {
                    showSearchResults(response);
                }
            } else if (state instanceof Resource.Error) {
                // The error message is compared directly, so Error states must carry a non-null
                // message.
                if (((Resource.Error) state).getMessage().equals("invalidCredentials")) {
                    FleetApi.logout(this, this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Uw inloggegevens zijn niet meer geldig. U wordt nu uitgelogd en kunt daarna opnieuw inloggen.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    returnToCaller();
                                }
                            });
                    // Cancelling the dialog also closes the screen, so either way of dismissing it
                    // leaves the search.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            returnToCaller();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    // Any other error shows the notice with the retry button and clears loading so
                    // paging can resume after a retry.
                    findViewById(R.id.notice_container).setVisibility(View.VISIBLE);
                    loading = false;
                    findViewById(R.id.loading_container).setVisibility(View.GONE);
                    findViewById(R.id.progress_container).setVisibility(View.GONE);
                    findViewById(R.id.page_progress_container).setVisibility(View.GONE);
                }
            }
        });
        // The retry button and the external link container are handled in onClick.
        findViewById(R.id.tryAgainButton).setOnClickListener(this);

        findViewById(R.id.bca_container).setOnClickListener(this);

        // The first page uses no filter options and starts at offset 0.
        runSearch(null, 0, true);

        // Registered after the first search is started; from then on, emptying the back stack
        // hides the overlay.
        getSupportFragmentManager().addOnBackStackChangedListener(getBackStackListener());
    }

    /**
     * This activity's own onActivityResult answers RESULT_CLOSE by closing itself too, so a close
     * from a deeper screen passes up through it.
     */
    private void returnToCaller() {
        Intent returnIntent = new Intent();
        setResult(ResultCodes.RESULT_CLOSE, returnIntent);
        FleetApi.finishActivity(this);
    }

    /**
     * initialSearch decides in the observer whether the list is cleared or the new page is
     * appended.
     */
    private void runSearch(HashMap<String, String> options, int startResults, boolean initialSearch) {
        viewModel.getResultsForFilter(options, startResults, initialSearch);
    }

    /**
     * Requests the next page with the current filter and the offset stored by the previous render.
     */
    private void loadMore() {
        runSearch(viewModel.getFilter().getValue(), viewModel.getOffset(), false);
    }

    /**
     * Runs for each successful page: it renders the page, merges the new rows into the stored
     * maps, advances the offset and clears the progress views.
     */
    private void showSearchResults(HashMap<String, Object> response) {
        // Only the exact value "sortAsc" turns the sort flag on; a missing key reads as "" and
        // leaves it off.
        SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        String sortKey = sharedPreferences.getString("sortKey", "");

        boolean sort = sortKey.equals("sortAsc");

        // An initial search starts the header list from scratch; later pages append to it.
        if (viewModel.isInitialSearch()) {
            veilingItems = null;
        }

        View contentContainer = findViewById(R.id.content_container);

        // Columns are the container width in dp divided by the minimum card width, rounded down.
        // Example: a 360 dp phone container gives 360 / 150 = 2, and an 800 dp tablet container
        // gives 800 / 190 = 4. An unmeasured container yields 0.
        int minimumCardWidth = FleetApi.isTablet(this) ? 190 : 150;
        int columns = FleetApi.pxToDp(this, contentContainer.getMeasuredWidth()) / minimumCardWidth;

        // The returned table carries "resultCount", "startResultsAt" and "rowHashMap", and may
        // carry "veilingViews" and "previousVeilingId".
        Hashtable<String, Object> table = FleetApi.buildResultViews(this, this, null, R.id.linear_container, response, viewModel.isInitialSearch(), viewModel.getOffset(), pageSize, R.id.text_results, listType, false, hideVeilingHeaders ? false : sort, previousVeilingId, this, columns, NotificationHelper.isNotificationAllowed(this, "notificationChannelAuctionsId", true));

        if(veilingItems == null) {
            veilingItems = new ArrayList<>();
        }

        if (table.containsKey("veilingViews")) {
            ArrayList<AlertRowLayout> items = (ArrayList<AlertRowLayout>) table.get("veilingViews");
            veilingItems.addAll(items);
        }

        // Both counts come back as strings and are parsed here, so a non-numeric value throws
        // NumberFormatException. The new offset is what loadMore sends next.
        totalResults = Integer.parseInt((String) table.get("resultCount"));
        viewModel.setOffset(Integer.parseInt((String) table.get("startResultsAt")));
        if (table.containsKey("previousVeilingId"))
            previousVeilingId = (String) table.get("previousVeilingId");
        else
            previousVeilingId = null;

        // A null map can occur if this is the first render even when the search is not marked
        // initial.
        if(viewModel.isInitialSearch() || rowViews == null) {
            rowViews = new HashMap<>();
        }

        // The table must always include "rowHashMap"; it is iterated without a null check.
        HashMap<String, Object> objects = (HashMap<String, Object>) table.get("rowHashMap");
        for(String key : objects.keySet()) {
            rowViews.put(key, objects.get(key));
        }

        // Paging may resume only after the progress views are reset.
        loading = false;
        findViewById(R.id.loading_container).setVisibility(View.GONE);
        findViewById(R.id.progress_container).setVisibility(View.GONE);
        findViewById(R.id.page_progress_container).setVisibility(View.GONE);

        // The flag is cleared whether or not results were found, so later pages never show the
        // dialog.
        if (plateSearch) { // only when searched with plate
            plateSearch = false;

            if (totalResults == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Er zijn geen kavels gevonden.").setNeutralButton("OK", null).setPositiveButton("Opnieuw zoeken", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        retrySearch(dialog, id);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    private void retrySearch(DialogInterface dialog, int id) {
        showPlateSearch();
    }

    /**
     * The alert counts as on when "pushAuctions" is enabled (default true), the "alertsAgenda"
     * entry for this veiling exists and is not "0", and the notification channel is allowed. An
     * alert that is on is switched off at once. Otherwise permission is requested first. Example:
     * an entry of "0" leads to the permission request and, if granted, to setVeilingAlert(true).
     */
    private void requestAlert(String veilingId) {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean isNotifyOn = prefs.getBoolean("pushAuctions", true);
        SharedPreferences alertAgendaDict = getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE);
        boolean alertOn = isNotifyOn && alertAgendaDict.contains(veilingId) && !alertAgendaDict.getString(veilingId, "").equals("0")
                && NotificationHelper.isNotificationAllowed(this, "notificationChannelAuctionsId", true);

        if (alertOn) {
            setVeilingAlert(false, veilingId);
        } else {
            // The callback captures veilingId, so the result still reaches the right row after the
            // system permission prompt.
            pendingAlertCallback = permitted -> onAlertPermission(veilingId, permitted);
            NotificationHelper.requestNotificationPermission(this, permissionLauncher, pendingAlertCallback);
        }
    }

    /**
     * Runs when the permission launcher returns. The stored callback runs at most once, and
     * clearing it keeps a later result from reaching an old request.
     */
    private void onPermissionResult(Boolean granted) {
        if (pendingAlertCallback != null) {
            pendingAlertCallback.onResult(granted);
            pendingAlertCallback = null;
        }
    }

    /**
     * A denied permission leaves the alert unchanged and shows the notifications-disabled dialog.
     */
    private void onAlertPermission(String veilingId, boolean granted) {
        if (granted) {
            setVeilingAlert(true, veilingId);
        } else {
            NotificationHelper.showNotificationsDisabledDialog(this);
        }
    }

    private void setVeilingAlert(boolean setting, String veilingId) {
        // Tracking and the row update happen only when updateAuctionAlert reports success, so a
        // failed update leaves the icon as it was.
        if (FleetApi.updateAuctionAlert(this, veilingId, true, setting)) {
            FleetApi.trackEvent(this, "aanbod", "actie", setting ? "alert aangezet" : "alert uitgezet");
            AlertRowLayout rowLayout = findVeilingItem(veilingId);
            if (rowLayout != null) {
                rowLayout.setAlert(setting);
            }
        }
    }

    /**
     * Returns the first stored header whose veilingId matches, or null when no page has been
     * rendered or nothing matches; headers without an id are skipped.
     */
    private AlertRowLayout findVeilingItem(String veilingId) {
        if (veilingItems != null) {
            for (AlertRowLayout v : veilingItems) {
                if (v.veilingId != null)
                    if (v.veilingId.equals(veilingId)) {
                        return v;
                    }
            }
        }
        return null;
    }

    /**
     * Dispatches every click by view id. Card-level views use fixed numeric ids and carry their
     * data in the view tag.
     */
    @Override
    public void onClick(View v) {
        // Header buttons share one id and are told apart by their String tag. Back returns
        // RESULT_OK with itemChanged; home closes with RESULT_CLOSE.
        if (v.getId() == UiHelper.buttonId) {
            if (((String) v.getTag()).equals(UiHelper.backTag)) {
                returnItemChanged();
                FleetApi.finishActivity(this);
            } else {
                if (((String) v.getTag()).equals(UiHelper.homeTag)) {
                    returnToCaller();
                }
            }
        } else if (v.getId() == R.id.imagePlate)
        {
            FleetApi.trackEvent(this, "aanbod", "actie", "zoek op kenteken");

            showPlateSearch();
        } else if (v.getId() == R.id.image_filter) {
            FleetApi.trackEvent(this, "aanbod", "actie", "filteren");

            openFilter();
        } else if (v.getId() == R.id.image_sort) {
            FleetApi.trackEvent(this, "aanbod", "actie", "sorteren");

            // The overlay is shown before the fragment is added because the fragment is placed
            // inside it. The back stack name SortFragment.TAG lets popAllFragments remove it.
            showDimOverlay();

            Fragment fragment = new SortFragment();

            Bundle bundle = new Bundle();
            SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
            bundle.putString("activeSortKey", sharedPreferences.getString("sortKey", ""));

            fragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.dim_overlay, fragment, SortFragment.TAG);
            transaction.addToBackStack(SortFragment.TAG);
            transaction.commit();
        } else if (v.getId() == 800 || v.getId() == 802) {
            openItemDetail((JSONObject) v.getTag());
        } else if (v.getId() == 804 || v.getId() == 812) {
            FleetApi.trackEvent(this, "aanbod", "navigatie", "biedscherm");

            JSONObject object = (JSONObject) v.getTag();

            showDimOverlay();

            Fragment fragment = new BiddingFragment();

            Bundle bundle = new Bundle();
            bundle.putString("object", object.toString());

            fragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.dim_overlay, fragment);
            transaction.addToBackStack(BiddingFragment.TYPE);
            transaction.commit();
        } else if (v.getId() == 811) {
            String slotId = (String) v.getTag();

            Hashtable<String, String> veilingInfo = null;

            ArrayList<Hashtable<String, String>> veilingList = FleetApi.getVeilingList();
            if (veilingList != null) {
                for (Hashtable<String, String> hash : veilingList) {
                    if (((String) hash.get("id")).equals(slotId)) {
                        veilingInfo = hash;
                        break;
                    }
                }
            }

            // A slot missing from the list, or a list that was never loaded, ends the click
            // without any feedback.
            if (veilingInfo == null)
                return;

            boolean stageIsActive = false; // is het podium/slot geopend?

            if (veilingInfo.containsKey("stageIsActive") && ((String) veilingInfo.get("stageIsActive")).equals("1")) {
                stageIsActive = true;
            }

            // The stage opens only when "stageIsActive" is "1"; any other value does nothing.
            if (stageIsActive) {
                openStage(slotId);
            }
        } else if (v.getId() == 815) {
            FleetApi.showMessage(this, "De limietprijs is gehaald, de auto zal worden gegund aan de hoogste bieder.");
        } else if (v.getId() == R.id.tryAgainButton) {
            // Repeats the last request with the same offset and initial flag, so a failed first
            // page reloads as a new search and a failed later page reloads just that page.
            runSearch(viewModel.getFilter().getValue(), viewModel.getOffset(), viewModel.isInitialSearch());
        } else if (v.getId() == R.id.bca_container) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bca.com/nl/nl/"));
            startActivity(browserIntent);
        }
    }

    /**
     * Reapplies the same UiHelper state reset as onCreate after the configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

        UiHelper.resetState(this);
    }

    private void openFilter() {
        Intent intent = new Intent(this, SearchFieldsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("path", basePath + "/");
        HashMap<String, String> options2 = new HashMap<>();
        // Every saved search field is copied into the filter map; the values are cast to String,
        // so any other stored type throws ClassCastException.
        SharedPreferences dict = getSharedPreferences("searchDict", Context.MODE_PRIVATE);
        Map<String, ?> values = dict.getAll();
        for (String key : values.keySet()) {
            options2.put(key, (String) values.get(key));
        }
        bundle.putSerializable("filter", options2);
        // Asks the filter screen to return the filter to this activity instead of starting its own
        // search.
        bundle.putBoolean("returnFilter", true);
        if(slotId != null && !slotId.isEmpty()) {
            bundle.putBoolean("hideSlotFilters", true);
        }
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    /**
     * Confirming the dialog replaces the current filter with a plate-only search starting at
     * offset 0.
     */
    private void showPlateSearch() {
        InputDialogBuilder builder = new InputDialogBuilder(FleetApi.getDialogContext(this));
        builder.inputCallback = new NoteCallback() {
            @Override
            public void onInput(String input) {
                HashMap<String, String> options = new HashMap<>();
                options.put("kenteken", input);
                plateSearch = true;// mark search with plate; this result is used to try again on empty result
                runSearch(options, 0, true);
            }
        };
        builder.setTitle("Kenteken:").setPositiveButton("Zoeken", null).setNegativeButton("Annuleren", null);
        builder.showInputDialog();
    }

    /**
     * The branches are checked in order: a close request wins over everything else; then the
     * registration result; then the single-result detail case; and only after those does a
     * returned object update the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == ResultCodes.RESULT_CLOSE) {
            Intent returnIntent = new Intent();
            setResult(ResultCodes.RESULT_CLOSE, returnIntent);
            FleetApi.finishActivity(this);
        } else if (requestCode == 300) {// refresh veiling rows when returned from registration

            // After registration each header gets fresh veiling info; headers with no info
            // available keep their old state.
            if(veilingItems != null) {
                for (AlertRowLayout item : veilingItems) {
                    Hashtable<String, String> veilingInfo = FleetApi.getVeilingInfo(this, item.veilingId);
                    if(veilingInfo != null) {
                        item.veilingInfo = veilingInfo;
                        FleetApi.refreshVeilingHeader(this, item);
                    }
                }
            }
        } else if (itemDetailShown) {
            // Example: the single result opened the detail screen, and when it returns this
            // activity passes itemChanged on and closes, so the caller never sees a one-row list.
            returnItemChanged();
            FleetApi.finishActivity(this);
        } else if (data != null && data.hasExtra("object")) {
            // A returned object that fails to parse is logged, stays null and changes nothing.
            JSONObject object = null;

            try {
                object = new JSONObject(data.getExtras().getString("object"));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            if (object != null) {
                // The card is updated in place: the new tag makes later clicks use the fresh data,
                // the bid container and row are redrawn, and itemChanged is set for the caller.
                if (rowViews != null) {
                    if (object.has("objectID") && rowViews.containsKey(object.optString("objectID"))) {
                        ViewGroup card = (ViewGroup) rowViews.get(object.optString("objectID"));

                        card.setTag(object);

                        ViewGroup layout = FleetApi.findBidContainer(card);
                        if (layout != null) {
                            FleetApi.updateBidContainer(this, object, layout, this);
                        }

                        FleetApi.updateRowView(this, card, object);

                        itemChanged = true;
                    }
                }

                // After a veiling action, every header with that id reloads its calendar mark and
                // alert state from preferences. The loop does not stop at the first match, so
                // headers repeated across pages all update.
                if(data.getBooleanExtra("didVeilingAction", false)) {
                    String veilingId = object.optString("veilingId");

                    if(veilingItems != null && veilingId.length() > 0) {
                        for (AlertRowLayout v : veilingItems) {
                            if (v.veilingId != null) {
                                if(v.veilingId.equals(veilingId)) {
                                    SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
                                    boolean isNotifyOn = prefs.getBoolean("pushAuctions", true);
                                    SharedPreferences alertAgendaDict = getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE);

                                    SharedPreferences calendarPrefs = getSharedPreferences("addedToCalendar", Context.MODE_PRIVATE);
                                    // Only a stored "1" adds the calendar mark; other values leave
                                    // the mark as it is.
                                    if(calendarPrefs.contains(veilingId) && calendarPrefs.getString(veilingId, "").equals("1")) {
                                        v.markAddedToCalendar();
                                    }

                                    // Same rule as requestAlert: the push setting, a non-"0"
                                    // agenda entry and an allowed channel must all hold.
                                    boolean alertOn = isNotifyOn && alertAgendaDict.contains(veilingId) && !alertAgendaDict.getString(veilingId, "").equals("0")
                                            && NotificationHelper.isNotificationAllowed(this, "notificationChannelAuctionsId", true);

                                    v.setAlert(alertOn);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, so the caller receives it.
        returnItemChanged();

        super.onBackPressed();

        FleetApi.onNavigateBack(this, true);
    }

    /**
     * Always returns RESULT_OK; the caller reads "itemChanged" to decide whether its own list
     * needs refreshing.
     */
    private void returnItemChanged() {
        Intent returnIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("itemChanged", itemChanged);
        returnIntent.putExtras(bundle);
        setResult(RESULT_OK, returnIntent);
    }

    /**
     * Starts the detail screen with request code 0. Its returned object is handled in
     * onActivityResult, unless the screen was opened for a single result, in which case this
     * activity closes.
     */
    private void openItemDetail(JSONObject object) {
        Intent intent = new Intent(this, ItemDetailActivity.class);
        Bundle bundle = new Bundle();

        JSONObject newObject = null;
        try {
            // The round trip through a string makes a separate copy, so removing bid fields never
            // changes the card's tag object.
            newObject = new JSONObject(object.toString());

            HashMap<String, String> objectCache = FleetApi.cachedCars;

            if (objectCache != null) {
                // userBid and highestBid are dropped only when cachedCars is set and holds this
                // carId. onResponse nulls cachedCars, so after that call bids are always
                // passed through.
                if (object.has("carId")) {
                    String carId = object.optString("carId");
                    if (objectCache.containsKey(carId)) {
                        if (newObject.has("userBid")) {
                            newObject.remove("userBid");
                        }
                        if (newObject.has("highestBid")) {
                            newObject.remove("highestBid");
                        }
                    }
                }
            }

            // A JSON failure here is only logged, and the detail screen does not open.
            bundle.putString("object", newObject.toString());
            bundle.putString("path", basePath + "/");
            bundle.putBoolean("showBiddingInDetailView", showBiddingInDetailView);
            bundle.putBoolean("noLabel", noLabel);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the list afterwards makes a second pass skip the loop.
        if (receivers != null) {
            for (BroadcastReceiver bReceiver : receivers) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(bReceiver);
            }
            receivers = null;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        FleetApi.trackScreen(this, "aanbod");
    }

    /**
     * Paging trigger: it fires only while fewer than totalResults have been loaded and no request
     * is pending.
     */
    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        if(viewModel.getOffset() < totalResults) {
            // more results are available
            if (!loading) {
                int hiddenHeight = 800;
                // Example: a content height of 5000, a view height of 1000 and a margin of 800
                // give a threshold of 3200, so any y of 3200 or more loads the next page.
                if (y >= scrollView.getChildAt(0).getHeight() - scrollView.getHeight() - hiddenHeight) {
                    // Set before loadMore so further scroll events during the request cannot start
                    // a duplicate page.
                    loading = true;
                    loadMore();
                }
            }
        }
    }

    /**
     * Only tracks the event; the calendar mark itself is refreshed in onActivityResult.
     */
    @Override
    public void onCalendarAdded(String veilingId) {
        FleetApi.trackEvent(this, "aanbod", "actie", "veiling in agenda geplaatst");
    }

    /**
     * A header's alert toggle goes through the permission-aware requestAlert.
     */
    @Override
    public void onAlertToggled(String veilingId) {
        requestAlert(veilingId);
    }

    /**
     * Uses request code 0, so a RESULT_CLOSE from the stage also closes this activity.
     */
    @Override
    public void openStage(String slotId) {
        FleetApi.trackEvent(this, "aanbod", "actie", "podium wordt geopend");

        Intent intent = new Intent(this, StageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("slotId", slotId);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onShowAuction(String slotId) {

    }

    /**
     * Registration is blocked only when veiling info exists, the user is not yet registered, and
     * "registrationsLimitReached" is "1". When the info is missing, the registration screen opens
     * anyway.
     */
    @Override
    public void openRegistration(String slotId) {
        Hashtable<String, String> registrationResponse = FleetApi.getVeilingInfo(this, slotId);
        if (registrationResponse != null) {
            boolean hasRegistered = false;
            String registered = registrationResponse.get("registered");
            if (registered != null && registered.equals("1"))
                hasRegistered = true;
            if (!hasRegistered) {
                String registrationsLimitReached = registrationResponse.get("registrationsLimitReached");
                if (registrationsLimitReached != null && registrationsLimitReached.equals("1")) {
                    FleetApi.showMessage(this, "Het maximum aantal bezoekers voor de fysieke veilingen van de dag van uw keuze is bereikt. U kunt het om 09.00 uur op de dag van de veiling nogmaals proberen; wie weet hebben mensen zich afgemeld. Uiteraard kunt u altijd online meebieden.");
                    return;
                }
            }
        }

        // Register for veiling
        Intent intent = new Intent(this, RegistrationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("slotID", slotId);
        intent.putExtras(bundle);
        // Request code 300 makes onActivityResult refresh every veiling header when the
        // registration screen returns.
        startActivityForResult(intent, 300);
    }

    /**
     * Nothing happens if the slot has no cached veiling info.
     */
    @Override
    public void onInfoRequested(String slotId) {
        Hashtable<String, String> veiling = FleetApi.getVeilingInfo(this, slotId);
        if (veiling != null) {
            showVeilingInfo(veiling);
        }
    }

    private void showVeilingInfo(Hashtable<String, String> veiling) {
        FleetApi.trackEvent(this, "aanbod", "actie", "veilinginformatie opgevraagd");

        // Each string field is copied into a JSONObject; a key that cannot be put is logged and
        // skipped.
        JSONObject object = new JSONObject();
        for (String key : veiling.keySet()) {
            try {
                object.put(key, veiling.get(key));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        showDimOverlay();

        Fragment fragment = new VeilingInformationFragment();

        Bundle bundle = new Bundle();
        bundle.putString("object", object.toString());

        fragment.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The same TAG serves as fragment tag and back stack name, which popAllFragments relies
        // on.
        transaction.add(R.id.dim_overlay, fragment, VeilingInformationFragment.TAG);
        transaction.addToBackStack(VeilingInformationFragment.TAG);
        transaction.commit();
    }

    @Override
    public void onSortChanged(String sortKey) {
        // Popping first lets the back stack listener fade the overlay while the new sort is
        // applied.
        popAllFragments();

        changeSort(sortKey);
    }

    private void changeSort(String sortKey) {
        SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A null or empty key removes the stored sort, which showSearchResults then reads as not
        // ascending.
        if (sortKey != null && sortKey.length() != 0) {
            editor.putString("sortKey", sortKey);
        } else {
            editor.remove("sortKey");
        }
        // commit writes synchronously, so the new key is stored before the search below renders
        // and reads it.
        editor.commit();

        // A new sort restarts from offset 0 as an initial search with the current filter.
        runSearch(viewModel.getFilter().getValue(), 0, true);
    }

    /**
     * Updates only the card tag and its bid container. Unlike the returned-object path in
     * onActivityResult, it neither redraws the row nor sets itemChanged.
     */
    @Override
    public void onCarUpdated(JSONObject object) {
    if (rowViews != null) {
        if (object.has("objectID") && rowViews.containsKey(object.optString("objectID"))) {
            ViewGroup card = (ViewGroup) rowViews.get(object.optString("objectID"));
            card.setTag(object);

            ViewGroup layout = FleetApi.findBidContainer(card);
            if (layout != null) {
                FleetApi.updateBidContainer(this, object, layout, this);
            }
        }
    }
}

    /**
     * Only request code 1 is handled, and its "status" must be present. An "ok" response may
     * replace FleetApi's veiling list, then renders the same way as the observer's Success branch.
     */
    @Override
    public void onResponse(HashMap<String, Object> response, int requestCode) {
        if (requestCode == 1) {
            String status = (String) response.get("status");

            if (status.equals("ok") == true) {
                // Each veiling becomes a map of its keys to their optString values, and entries
                // that are not objects are skipped. This is the list the stage click searches by
                // "id".
                if (response.containsKey("veilingList")) {
                    JSONArray veilingArray = (JSONArray) response.get("veilingList");

                    ArrayList<Hashtable<String, String>> veilingList = new ArrayList<>();

                    for (int i = 0; i < veilingArray.length(); i++) {
                        JSONObject veilingObject = veilingArray.optJSONObject(i);
                        if (veilingObject != null) {

                            Iterator<String> keys = veilingObject.keys();

                            Hashtable<String, String> fields = new Hashtable<>();

                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                fields.put(key, veilingObject.optString(key));
                            }

                            veilingList.add(fields);
                        }
                    }

                    FleetApi.setVeilingList(veilingList);
                }

                JSONArray arrayObjects = (JSONArray) response.get("objects");

                // Clearing cachedCars means openItemDetail stops dropping "userBid" and
                // "highestBid" from then on.
                FleetApi.cachedResults = null;
                FleetApi.cachedCars = null;

                final JSONArray objects = arrayObjects;
                final HashMap<String, Object> newResponse = response;

                // The response may arrive off the main thread, so the view work is posted to the
                // UI thread, where it runs at once if already there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean flag = false;

                        if (showDetailsIfOneResult) { // always show details when there is one result
                            if (objects.length() == 1) {
                                flag = true;
                            }
                        }

                        if (flag) {
                            itemDetailShown = true;
                            JSONObject oObject = objects.optJSONObject(0);

                            openItemDetail(oObject);
                        } else {
                            showSearchResults(newResponse);
                        }
                    }
                });
            } else if (status.equals("invalidCredentials") == true) {
                // Same logout dialog as the observer's Error branch; either button or cancel
                // returns to the caller.
                FleetApi.logout(this, this);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Uw inloggegevens zijn niet meer geldig. U wordt nu uitgelogd en kunt daarna opnieuw inloggen.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                returnToCaller();
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        returnToCaller();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                // Any other status shows the retry notice and clears loading, as the observer's
                // Error branch does.
                findViewById(R.id.notice_container).setVisibility(View.VISIBLE);
                loading = false;
                findViewById(R.id.loading_container).setVisibility(View.GONE);
                findViewById(R.id.progress_container).setVisibility(View.GONE);
                findViewById(R.id.page_progress_container).setVisibility(View.GONE);
            }
        }
    }
}
