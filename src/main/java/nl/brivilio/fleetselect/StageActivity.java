/*
 * Runs a live auction stage for one slot: it loads the slot's car list, gets a stage token, then
 * polls the cars on stage and lays them out in column groups the user can page through. Requests
 * report back to onResponse with an integer tag. The search result (1) starts requestStageCars,
 * which first fetches a token (3) when none is held, and each stage result (4) renders through
 * showCars and schedules the next poll. Bid results (5) mark cars as pending or failed and trigger
 * a refresh. startListeners and stopListeners start and cancel the Timer chains from the lifecycle
 * callbacks, and queued tracking events are flushed every minute.
 */
package nl.brivilio.fleetselect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;

import coil.Coil;
import coil.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import nl.brivilio.json.MBJSONArray;
import nl.brivilio.json.MBJSONObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import coil.request.ImageRequest;

/**
 * Activity that handles its own button clicks, receives every network response through onResponse
 * and listens to the car views' bid and info requests. Every Timer task in this class posts its
 * work through runOnUiThread, so those callbacks change fields on the UI thread. The background
 * threads started here only read slotId or work on copied lists.
 */
public class StageActivity extends Activity implements View.OnClickListener, ApiResponseCallback, StageCarListener {
    /**
     * Slot being shown, taken from the "slotId" intent extra. It is sent as "veiling" in the
     * search request and as "slotID" in the token and stage requests, and it is passed on to the
     * search results screen.
     */
    private String slotId;
    /**
     * Delay before the next poll after a successful stage response, in ms: the config value in
     * seconds times 1000, so "3" gives 3000. It stays 0 when the config value does not parse, and
     * the poll then falls back to 2000 ms.
     */
    private int refreshIntervalMs;
    /**
     * Server UTC time minus the device clock at the moment the stage response was handled, handed
     * to every car view for its countdown. Example: the server reports 12:00:03.000 while the
     * device reads 12:00:00.500, giving +2500.
     */
    private long serverTimeOffsetMs;
    /**
     * Each Timer owns a thread, and stopListeners cancels and nulls every one of these. The
     * bad-connection and event-flush timers repeat at a fixed rate; the others are one-shot and
     * replaced each time they are scheduled.
     */
    private Timer carsRefreshTimer, badConnectionTimer, carRedrawTimer, carCountdownTimer, eventFlushTimer, tokenRetryTimer;
    /**
     * stageToken is null until a token response succeeds, and stopListeners sets it back to null.
     * requestStageCars asks for a new token whenever it is null. stageAdvanceTime only feeds the
     * announcement text.
     */
    private String stageToken, stageAdvanceTime;
    /**
     * Full car list of the slot from the search response, sorted there. Its entries use the key
     * "carSaleStatusID" while stage cars use "CarSaleStatusID", and the two are matched on that
     * value.
     */
    private JSONArray carObjects;
    /**
     * Epoch ms of the current stage request's start and of its response. requestStageCars zeroes
     * both, and a start above 0 with a response of 0 means a request is in flight; both
     * updateBadConnection and the bid response check this.
     */
    private long responseMs, requestStartMs;
    /**
     * Groups of CarSaleStatusID values, one list per page of the stage, padded with "EMPTY" up to
     * columnCount when a group is created. showCars rebuilds them on each render.
     */
    private ArrayList<ArrayList<String>> slotGroups;
    /**
     * Index into slotGroups of the page being shown. The switcher clicks move it, and showCars
     * corrects it when groups are dropped or the index runs past the end.
     */
    int groupIndex;
    /**
     * When true, appendLog leaves the log's scroll position alone instead of jumping to the
     * bottom.
     */
    boolean autoScrollPaused;
    /**
     * The list last passed to showCars, kept so the group switcher can re-render without a new
     * request.
     */
    private ArrayList<MBJSONObject> stageCars;
    /**
     * Car views of the current group only, reused across renders by matching CarSaleStatusID so
     * their state survives a refresh.
     */
    private ArrayList<StageCarView> carViews;
    /**
     * Both hold CarSaleStatusID values that come back as the bid request identifier. Pending ids
     * clear a car view's progress on the next render and are then dropped. Failed ids make the
     * view show a failed bid until the user turns up as highest bidder.
     */
    private ArrayList<String> pendingBidRequestIds, failedBidRequestIds;
    /**
     * carStatusOrder is the id order of the sorted slot list and is used to sort stage cars.
     * seenStatusIds collects every id that has appeared on stage since the last search response.
     */
    private ArrayList<String> carStatusOrder, seenStatusIds;
    /**
     * Queued log requests and tracking events, each a flat string map. sendQueuedEvents sends them
     * and clears the lists.
     */
    private ArrayList<HashMap<String, String>> pendingRequests, pendingPodiumEvents;
    /**
     * Retry counters of the stage and token requests. A value of 0 allows one retry after 2 s; a
     * value of 1 means the next failure shows the retry dialog.
     */
    private int carsRetries;
    private int tokenRetries;
    /**
     * Threshold in ms above which a request counts as slow. It comes from config in seconds, and
     * updateBadConnection uses 4000 when it is 0.
     */
    private int badConnectionMs;
    private boolean badConnection;
    /**
     * Number of cars the server reports for the stage; when positive it caps columnCount.
     */
    private int stageCarCount;

    /**
     * Request codes that tell the detail screen and the search screen apart in onActivityResult.
     */
    private final int itemDetailRequestCode = 844;
    private final int searchRequestCode = 845;

    /**
     * Columns per group used at the last render; a change resets the grouping.
     */
    int columnCount;

    /**
     * Appends a line to the on-screen log and the warning log, keeping the on-screen text bounded.
     */
    private void appendLog(String str) {
        LogHelper.logWarning(str);
        TextView logView = (TextView) findViewById(R.id.logView);
        String currentString = logView.getText().toString();
        LogHelper.logWarning(str);
        if (currentString != null) {
            str = currentString + "\n" + str;
        }
        int length = str.length();
        // Once the text passes 10000 chars, only the last 5000 are kept. For 10200 chars, length
        // becomes 5200 and substring(5200) leaves 5000.
        if (length > 10000) {
            length -= 5000;
            str = str.substring(length);
        }
        logView.setText(str);
        if (!autoScrollPaused) {
            final ScrollView logScroll = (ScrollView) findViewById(R.id.logScroll);

            // Posting defers the scroll until the new text has been laid out, so FOCUS_DOWN
            // reaches the real end.
            logScroll.post(new Runnable() {
                public void run() {
                    logScroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Called every 500 ms by badConnectionTimer. An in-flight request is slow once its age passes
     * the threshold, and a finished one is judged by its duration. With no request started (both
     * times 0), the previous flag stays. Example: with a threshold of 4000, a request out for 4500
     * ms with no response counts as slow.
     */
    private void updateBadConnection() {
        // Covers a missing or unparsable config value, which leaves the field at 0.
        if (badConnectionMs == 0) {
            badConnectionMs = 4000; // in milliseconds
        }
        if (requestStartMs > 0 && responseMs == 0) {
            if (new GregorianCalendar().getTimeInMillis() - requestStartMs > badConnectionMs) {
                badConnection = true;
            }
        }
        else if (requestStartMs > 0 && responseMs > 0) {
            // A finished request can also clear the flag, so the warning is hidden again when a
            // fast response arrives.
            if (responseMs - requestStartMs > badConnectionMs) {
                badConnection = true;
            } else {
                badConnection = false;
            }
        }
        View badConnectionView = findViewById(R.id.errorConnectionSlow);
        if (badConnection) {
            // Events are queued only on the switch from hidden to shown. A long slow spell is
            // therefore logged once rather than every 500 ms.
            if (badConnectionView.getVisibility() == View.GONE) {
                badConnectionView.setVisibility(View.VISIBLE);
                // track podiumCode for slechte connectie
                addPodiumEvent("podium", "slechte connectie", "1");
                queueLogEvent("stageDidShowBadConnection", null);
            }
        } else {
            badConnectionView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the screen to its loading state: messages and switcher hidden, overlay shown and
     * stage layout emptied. slotGroups, carViews and the token are left as they are.
     */
    private void resetViews() {
        findViewById(R.id.errorNoAuctionViewer).setVisibility(View.GONE);
        findViewById(R.id.errorNoAnnouncement).setVisibility(View.GONE);
        findViewById(R.id.showSearchResultsButton).setVisibility(View.GONE);
        findViewById(R.id.errorConnectionSlow).setVisibility(View.GONE);
        findViewById(R.id.loadingOverlay).setVisibility(View.VISIBLE);

        // Drops bid marks, so no stale progress clear or failure flag is applied on the next
        // render.
        pendingBidRequestIds = failedBidRequestIds = null;

        findViewById(R.id.groupSwitcher).setVisibility(View.GONE);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.stageLayout);
        mainLayout.removeAllViews();
    }

    /**
     * Sends the slot's search request from a new thread, and the answer arrives in onResponse with
     * tag 1. The endpoint comes from the config key "searchFS".
     */
    private void requestSearchResults() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> valueMap = new HashMap<String, String>();
                valueMap.put("veiling", slotId);
                FleetApi.addCredentials(StageActivity.this, valueMap);

                FleetApi.sendRequestFromMap(StageActivity.this, StageActivity.this, StageActivity.this, valueMap, 1, FleetApi.getConfig(StageActivity.this).optString("searchFS"), null);
            }
        }).start();
    }

    private void requestStageCars() {
        // A refresh Timer that called this has fired; cancelling it ends its thread.
        if (carsRefreshTimer != null) {
            carsRefreshTimer.cancel();
        }
        // Zeroing both times marks that no request is in flight. The token path below therefore
        // leaves updateBadConnection idle and lets the bid response refresh.
        requestStartMs = responseMs = 0;
        // Without a token the stage request cannot be built. The token response (tag 3) calls back
        // into this method once a token is stored.
        if (stageToken == null) {
            appendLog("will retrieve stage token (token not yet set)");
            requestStageToken();
        } else {
            ArrayList settings = SoapService.buildCredentialParams(this);
            settings.add(new androidx.core.util.Pair("token", stageToken));
            settings.add(new androidx.core.util.Pair("slotID", slotId));

            // The start time is taken just before the call, so the measured duration covers only
            // the stage request. The response is handled under tag 4.
            requestStartMs = new GregorianCalendar().getTimeInMillis();
            SoapService.callService(this, this, "wsGetStageCars", settings, this, 4, null);
            appendLog("request to retrieve stage cars started");
        }
    }

    /**
     * Asks for a stage token. The result is handled in onResponse under tag 3, which calls
     * requestStageCars again on success.
     */
    private void requestStageToken() {
        ArrayList settings = SoapService.buildCredentialParams(this);
        settings.add(new androidx.core.util.Pair("slotID", slotId));

        SoapService.callService(StageActivity.this, StageActivity.this, "wsGetStageToken", settings, StageActivity.this, 3, null);
    }

    /**
     * Queues a tracking event. Nothing is sent until sendQueuedEvents runs, either on the minute
     * flush or in stopListeners.
     */
    private void addPodiumEvent(String eventCode, String action, String label) {
        if (pendingPodiumEvents == null) {
            pendingPodiumEvents = new ArrayList<HashMap<String, String>>();
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("event", eventCode);
        params.put("action", action);
        params.put("label", label);

        pendingPodiumEvents.add(params);
    }

    /**
     * Each tick uses a new one-shot Timer stored in the field, so stopListeners cancels the tick
     * that is pending at that moment. Ticks come every 100 ms. The Timer of the tick that fired
     * is cancelled first, which ends its thread.
     */
    private void scheduleCarCountdown() {
        if (carViews != null) {
            for (StageCarView carView : carViews) {
                carView.updateCountdown();
            }
        }

        if (carCountdownTimer != null) {
            carCountdownTimer.cancel();
        }
        carCountdownTimer = new Timer();
        carCountdownTimer.schedule(new TimerTask() {
            public void run() {
                // The TimerTask runs on the Timer's own thread, so the next tick, which touches
                // views, is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        scheduleCarCountdown();
                    }
                });
            }
        }, 100);
    }

    /**
     * Same one-shot chain as the countdown, toggling the blink every 500 ms; the fired Timer is
     * cancelled the same way.
     */
    private void scheduleCarRedraw() {
        if (carViews != null) {
            for (StageCarView carView : carViews) {
                carView.toggleBlink();
            }
        }

        if (carRedrawTimer != null) {
            carRedrawTimer.cancel();
        }
        carRedrawTimer = new Timer();
        carRedrawTimer.schedule(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        scheduleCarRedraw();
                    }
                });
            }
        }, 500);
    }

    /**
     * Renders the stage from a list of cars with IsStageON "1". It works out the columns from the
     * screen width, sorts the cars by slot order and rebuilds slotGroups so each car keeps its
     * column across polls. It then draws the current group, reusing existing views, and finally
     * sets the switcher labels, the remaining-cars button and the empty-state messages.
     */
    private void showCars(ArrayList<MBJSONObject> stageCars) {
        // Kept so the switcher clicks can re-render the same data.
        this.stageCars = stageCars;

        // how much free space is available?
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.stageLayout);
        mainLayout.removeAllViews();
        ArrayList<StageCarView> newCarViews = new ArrayList<StageCarView>();

        // how many cars do we show per group?

        LogHelper.logFormatted("this.findViewById(R.id.mainLayout).getMeasuredWidth()", this.findViewById(R.id.mainLayout).getMeasuredWidth());
        LogHelper.logFormatted("FleetApi.isLargeScreen(this)", FleetApi.isLargeScreen(this));
        LogHelper.logFormatted("FleetApi.pxToDp(this, this.findViewById(R.id.mainLayout).getMeasuredWidth())", FleetApi.pxToDp(this, this.findViewById(R.id.mainLayout).getMeasuredWidth()));

        // Column width in dp by screen class; the measured width in dp divided by it gives the
        // column count. Example: 700 dp gives 4 columns on a normal screen, 4 on a small one and 3
        // on a large one.
        int carFormFactor = 170;
        if (FleetApi.isSmallScreen(this)) {
            carFormFactor = 150;
        } else if (FleetApi.isLargeScreen(this)) {
            carFormFactor = 190;
        }

        int myColumnCount = FleetApi.pxToDp(this,  this.findViewById(R.id.mainLayout).getMeasuredWidth()) / carFormFactor;
        // Example: 4 columns fit but stageCarCount is 2, so 2 columns are used and each car gets
        // half the width.
        if (this.stageCarCount > 0 && myColumnCount > this.stageCarCount) {
            myColumnCount = this.stageCarCount;
        }

        if (myColumnCount < 1) {
            myColumnCount = 1;
        }

        // Group lengths are fixed by columnCount when groups are created, so a new count restarts
        // the grouping from the first group.
        if (columnCount != myColumnCount) {
            slotGroups = null;
            groupIndex = 0;
        }
        columnCount = myColumnCount;


        // Set numbers of Cols
        mainLayout.setWeightSum(columnCount);
        if (stageCars.size() > 0) {
            findViewById(R.id.errorNoAuctionViewer).setVisibility(View.GONE);

            // get new car statuses and filter current slot arrangement
            Collections.sort(stageCars, new Comparator<MBJSONObject>() {
                // Orders cars by the position of their id in carStatusOrder, and puts ids absent
                // from it after those present. The scan stops once both positions are found.
                // Example: with order [12, 7, 30], cars 30 and 7 get positions 2 and 1, so 7 comes
                // first.
                public int compare(MBJSONObject lhs, MBJSONObject rhs) {
                    String lhsStatus = lhs.optString("CarSaleStatusID");
                    String rhsStatus = rhs.optString("CarSaleStatusID");

                    int lhsI = -1;
                    int rhsI = -1;

                    int arrayPos = 0;
                    for (String status : carStatusOrder) {
                        if (status.equals(lhsStatus)) {
                            lhsI = arrayPos;
                            if (rhsI > -1) {
                                break;
                            }
                        }
                        else if (status.equals(rhsStatus)) {
                            rhsI = arrayPos;
                            if (lhsI > -1) {
                                break;
                            }
                        }

                        arrayPos++;
                    }

                    if (lhsI == -1 && rhsI == -1) {
                        return 0;
                    } else if (lhsI == -1) {
                        return 1;
                    } else if (rhsI == -1) {
                        return -1;
                    }
                    else if (lhsI < rhsI) {
                        return -1;
                    }
                    else if (lhsI > rhsI) {
                        return 1;
                    }
                    else {
                        return 0;
                    }
                }
            });

            // Ids are collected in sorted order. seenStatusIds grows with every new id and is only
            // reset by the next search response.
            ArrayList<String> orderedCarStatuses = new ArrayList<String>();
            for (MBJSONObject car : stageCars) {
                String carStatus = car.optString("CarSaleStatusID");
                orderedCarStatuses.add(carStatus);

                if (seenStatusIds == null) {
                    seenStatusIds = new ArrayList<String>();
                }
                if (!seenStatusIds.contains(carStatus)) {
                    seenStatusIds.add(carStatus);
                }
            }

            // The groups are rebuilt in two passes. Existing groups keep each id in its column
            // while it is still on stage and get "EMPTY" otherwise. Ids not yet placed then fill
            // free columns or a new group, so a car stays in the same column for as long as it is
            // on stage.
            ArrayList<ArrayList<String>> newSlotGroups = new ArrayList<ArrayList<String>>();

            if (slotGroups != null) {
                for (ArrayList<String> slotGroup : slotGroups) {
                    boolean slotGroupVisible = false;
                    ArrayList<String> carStatusesForGroup = new ArrayList<String>();
                    for (String slot : slotGroup) {
                        boolean found = false;
                        for (String oStatus : orderedCarStatuses) {
                            if (oStatus.equals(slot)) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            carStatusesForGroup.add(slot);
                            slotGroupVisible = true;
                        }
                        else {
                            carStatusesForGroup.add("EMPTY");
                        }


                    }
                    // A group with no car left on stage is dropped, and groupIndex is shifted so
                    // the user stays on the same group. With groups 0, 1, 2 and groupIndex 2,
                    // dropping group 1 makes groupIndex 1, which is still the same group. If the
                    // current group itself is dropped, the view moves to the one before it; at
                    // index 0 it stays 0, which is now the following group. newSlotGroups.size()
                    // is the dropped group's place in the new list.
                    if (slotGroupVisible) {
                        newSlotGroups.add(carStatusesForGroup);
                    } else {
                        if (groupIndex == newSlotGroups.size()) {
                            if (groupIndex != 0) {
                                --groupIndex;
                            }
                        }
                        else if (groupIndex > newSlotGroups.size()) {
                            --groupIndex;
                        }
                    }
                }
            }

            // which orderedCarStatuses values are not present in newSlotGroups?
            for (String oStatus : orderedCarStatuses) {
                boolean found = false;
                for (ArrayList<String> slotGroup : newSlotGroups) {
                    for (String slot : slotGroup) {
                        if (oStatus.equals(slot)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }

                // where do we put this missing value?
                if (!found) {
                    // A new id goes to the first "EMPTY" of the current group, otherwise to the
                    // first "EMPTY" of any group, otherwise into a new group. Example: with 3
                    // columns, current group [12, EMPTY, 30] and new id 7, the group becomes [12,
                    // 7, 30].
                    boolean idsChanged = false;
                    // check if it can be put in current
                    if (newSlotGroups.size() > groupIndex) {

                        // newSlotGroups can be empty or shorter than groupIndex + 1, for instance
                        // on the first render or after groups were dropped.
                        ArrayList<String> currentSlotGroup = newSlotGroups.get(groupIndex);
                        ArrayList<String> newCurrentSlotGroup = new ArrayList<String>();

                        for (String slot : currentSlotGroup) {
                            if (!idsChanged && slot.equals("EMPTY")) {
                                newCurrentSlotGroup.add(oStatus);
                                idsChanged = true;
                            } else {
                                newCurrentSlotGroup.add(slot);
                            }
                        }

                        if (idsChanged) {
                            newSlotGroups.set(groupIndex, newCurrentSlotGroup);
                        }
                    }

                    if (idsChanged) {
                        continue;
                    }

                    // or in the first group with an empty slot
                        int secondaryGroupIndex = -1;
                        // secondaryGroupIndex follows the position of slotGroup so the changed
                        // copy replaces it in place.
                        for (ArrayList<String> slotGroup : newSlotGroups) {
                            ++secondaryGroupIndex;

                            ArrayList<String> newSlotGroup = new ArrayList<String>();
                            for (String slot : slotGroup) {
                                if (!idsChanged && slot.equals("EMPTY")) {
                                    newSlotGroup.add(oStatus);
                                    idsChanged = true;
                                } else {
                                    newSlotGroup.add(slot);
                                }
                            }

                            if (idsChanged) {
                                newSlotGroups.set(secondaryGroupIndex, newSlotGroup);
                                break;
                            }
                        }

                    if (idsChanged) {
                        continue;
                    }

                    // or add new slotGroup
                    ArrayList<String> newSlotGroup = new ArrayList<String>();
                    // A new group starts with the id and is padded with "EMPTY" to columnCount,
                    // e.g. [7, EMPTY, EMPTY] for 3 columns. It is appended at the end, so the
                    // group on screen does not change.
                    newSlotGroup.add(oStatus);

                    while (newSlotGroup.size() < columnCount) {
                        newSlotGroup.add("EMPTY");
                    }

                    newSlotGroups.add(newSlotGroup);
                }
            }
            slotGroups = newSlotGroups;
            // Clamps after switcher clicks or dropped groups; with 2 groups, a groupIndex of 3
            // becomes 1. stageCars is non-empty here, so slotGroups has at least one group and the
            // index is not negative.
            groupIndex = Math.min(groupIndex, slotGroups.size() - 1);

            ArrayList<String> currentGroup = slotGroups.get(groupIndex);

            int counter = -1;
            for (String carSaleStatusID : currentGroup) {
                counter += 1;

                // The placeholder keeps the column occupied so the other cars do not widen. It
                // gets the same weight and margins as a car view.
                if (carSaleStatusID.equals("EMPTY")) {
                    int setHeight = 0;
                    BoundedLinearLayout emptyCarView =  new BoundedLinearLayout(this, FleetApi.dpToPx(this, 250), setHeight);
                    emptyCarView.setBackgroundColor(0);
                    emptyCarView.setMinimumWidth(FleetApi.dpToPx(this, 250));

                    LinearLayout.LayoutParams carParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    carParams.weight = 1;
                    int margin = FleetApi.dpToPx(this, 4);
                    int sideMargin = FleetApi.dpToPx(this, 2);
                    // Outer edges get 4 dp and inner edges 2 dp, so neighbours end up 4 dp apart,
                    // like the screen edges. For 3 columns the first gets 4 left and 2 right, the
                    // middle 2 and 2, the last 2 and 4. A single column gets 4 on both sides.
                    carParams.setMargins(
                            counter == 0 ? margin : sideMargin,
                            margin, counter == currentGroup.size() - 1 ?  margin : sideMargin, margin);

                    mainLayout.addView(emptyCarView, carParams);

                    appendLog("did add empty car view");
                    continue;
                }

                // find matching car
                MBJSONObject theCar = null;
                // Every non-"EMPTY" id in the group was kept or added only because it occurs in
                // this list, so a match is found.
                for (MBJSONObject car : stageCars) {
                    if (car.optString("CarSaleStatusID").equals(carSaleStatusID)) {
                        theCar = car;
                        break;
                    }
                }

                // check if current carView has matching carid
                StageCarView carView = null;
                // An existing view for the id is reused, so its progress, blink and countdown
                // state survive the refresh; otherwise a new view is bound. Views not in the
                // current group are left out of newCarViews and dropped.
                boolean carViewIsNew = false;
                if (carViews != null) {
                    for (StageCarView curView : carViews) {
                        if (curView.getCarSaleStatusID().equals(carSaleStatusID)) {
                            carView = curView;
                            break;
                        }
                    }
                }
                if (carView == null) {
                    carViewIsNew = true;
                    carView = new StageCarView(this, FleetApi.dpToPx(this, 250), FleetApi.dpToPx(this, 600));
                    carView.setStageCarListener(this);
                    carView.setMinimumWidth(FleetApi.dpToPx(this, 250));
                    newCarViews.add(carView);
                }
                else {
                    // a bid on this car has been answered
                    if (pendingBidRequestIds != null && pendingBidRequestIds.contains(carSaleStatusID)) {
                        // The id came back from a bid response since the last render, so the bid's
                        // progress indicator is cleared now that fresh data is shown.
                        carView.clearProgress();
                    }
                    newCarViews.add(carView);
                }

                // see if a previous bid on this car failed
                boolean failedPrevIncrease = false;
                // A failed bid keeps its flag on every render until the server reports
                // IsHighestBidder "1" for that car. The flag is then lifted and the id removed.
                if (failedBidRequestIds != null) {
                    for (String id : failedBidRequestIds) {
                        if (id.equals(carSaleStatusID)) {
                            failedPrevIncrease = true;
                            break;
                        }
                    }
                }

                if (failedPrevIncrease) {
                    // if we were highest bidder in current
                    if (theCar != null) {
                        String isHighestBidder = theCar.optString("IsHighestBidder");
                        if (isHighestBidder.equals("1")) {
                            failedPrevIncrease = false;
                            failedBidRequestIds.remove(carSaleStatusID);
                        }
                    }
                }

                 // Detail record from the slot list, matched on the lowercase key; it is null when
                 // the car is not in carObjects.
                 JSONObject theCarJson = null;
                if (carObjects != null) {
                    for (int i = 0; i < carObjects.length(); ++i) {
                        JSONObject curCarJson = carObjects.optJSONObject(i);
                        if (curCarJson != null) {
                            String carStatus = curCarJson.optString("carSaleStatusID");
                            if (carStatus.equals(carSaleStatusID)) {
                                theCarJson = curCarJson;
                                break;
                            }
                        }
                    }
                }
                // Stops rendering once the activity is finishing, leaving carViews as they were.
                if (isFinishing()) {
                    return;
                }

                // Reused views only refresh their state, while new ones are bound from scratch.
                if (!carViewIsNew) {
                    carView.updateState(theCar, serverTimeOffsetMs, theCarJson, failedPrevIncrease);
                } else {
                    carView.bind(theCar, serverTimeOffsetMs, theCarJson, failedPrevIncrease);
                }

                LinearLayout.LayoutParams carParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                carParams.weight = 1;
                int margin = FleetApi.dpToPx(this, 4);
                int sideMargin = FleetApi.dpToPx(this, 2);
                carParams.setMargins(
                        counter == 0 ? margin : sideMargin,
                        margin, counter == currentGroup.size() - 1 ?  margin : sideMargin, margin);

                mainLayout.addView(carView, carParams);
            }

        } else {
            // No car is on stage, so the grouping restarts from the first group when cars return.
            slotGroups = null;
            groupIndex = 0;
        }
        // carViews now holds only this group's views, which the timers and the detail screen's
        // result act on.
        carViews = newCarViews;
        // Pending marks are applied once, so later renders do not clear progress again.
        pendingBidRequestIds = null;

        // SHOW SLOT SWITCHER
        TextView prevGroupView = (TextView) findViewById(R.id.previousSlotGroup);

        // The previous-group label counts the cars in all groups before the current one. With
        // exactly one car, soleCarStatus is that car and its short title and slot index are added.
        // Example: groups [12, EMPTY] and [7, 30] at index 1 give "nog 1 auto: <title>, kavel
        // <index>".
        if (slotGroups != null && groupIndex > 0) {
            int carCount = 0;
            String soleCarStatus = null;

            for (int i = 0; i < groupIndex; ++i) {
                for (String slot : slotGroups.get(i)) {
                    if (!slot.equals("EMPTY")) {
                        ++carCount;
                        soleCarStatus = slot;
                    }
                }
            }

            // The "{fa-...}" markup is replaced by the chevron icon when Iconify.addIcons runs
            // below.
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

            // chevron
            stringBuilder.append("  {fa-chevron-left @color/colorOrange}  ");

            // "NOG .. AUTO('S)"
            int spanBegin = stringBuilder.length();
            // The black underline spans start after the chevron, so the icon keeps its own colour.
            stringBuilder.append("nog " + carCount + " " + (carCount == 1 ? "auto" : "auto's"));
            if (carCount == 1 && soleCarStatus != null && carObjects != null) {
                // lookup json object (title, slot index)
                JSONObject theCarJson = null;
                for (int i = 0; i < carObjects.length(); ++i) {
                    JSONObject curCarJson = carObjects.optJSONObject(i);
                    if (curCarJson != null) {
                        String carStatus = curCarJson.optString("carSaleStatusID");
                        if (carStatus.equals(soleCarStatus)) {
                            theCarJson = curCarJson;
                            break;
                        }
                    }
                }

                if (theCarJson != null) {
                    // position
                    stringBuilder.append(": " + theCarJson.optString("titleShort") + ", kavel " + theCarJson.optString("CarSlotIndex"));
                }
            }
            stringBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), spanBegin, stringBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(new UnderlineSpan(), spanBegin, stringBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // (1 car) get bid if it's not because of -1 bid or no bid
            if (carCount == 1 && soleCarStatus != null) {
                // The bid is shown only for a single car the user has bid on (UserBid > 0). It
                // shows the highest bid, green if the user holds it and red otherwise. An
                // unparsable UserBid leaves 0 and hides the amount; an unparsable HighestBid shows
                // 0.
                MBJSONObject carObject = null;
                for (MBJSONObject car : stageCars) {
                    if (car.optString("CarSaleStatusID").equals(soleCarStatus)) {
                        carObject = car;
                        break;
                    }
                }

                if (carObject != null) {
                    int userBid = 0;
                    String userBidStr = carObject.optString("UserBid");
                    try {
                        userBid = Integer.parseInt(userBidStr);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    if (userBid > 0) {

                        spanBegin = stringBuilder.length();

                        boolean isHighestBidder = carObject.optString("IsHighestBidder").equals("1");
                        String highestBidStr = carObject.optString("HighestBid");
                        int highestBid = 0;
                        try {
                            highestBid = Integer.parseInt(highestBidStr);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        stringBuilder.append(" " + FleetApi.formatCurrency(Double.valueOf(highestBid), 0, ""));
                        stringBuilder.setSpan(new ForegroundColorSpan(isHighestBidder ? Color.parseColor("#27ae60") : FleetApi.getRedColor()), spanBegin, stringBuilder.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        stringBuilder.setSpan(new UnderlineSpan(), spanBegin, stringBuilder.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            prevGroupView.setText(stringBuilder);
            prevGroupView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            prevGroupView.setTextColor(FleetApi.getPrimaryColor());
            Iconify.addIcons(prevGroupView);

            prevGroupView.setVisibility(View.VISIBLE);
        } else {
            prevGroupView.setText(null);
            prevGroupView.setVisibility(View.GONE);
        }

        TextView nextGroupView = (TextView) findViewById(R.id.nextSlotGroup);

        // Builds the same label for the groups after the current one. Here the chevron is appended
        // at the end and the bid amount is also bold. Example: 3 groups at index 0 count the cars
        // in groups 1 and 2.
        if (slotGroups != null && groupIndex < slotGroups.size() - 1) {
            int carCount = 0;
            String soleCarStatus = null;

            for (int i = (groupIndex + 1); i < slotGroups.size(); ++i) {
                for (String slot : slotGroups.get(i)) {
                    if (!slot.equals("EMPTY")) {
                        ++carCount;
                        soleCarStatus = slot;
                    }
                }
            }

            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            int spanBegin;

            // "NOG .. AUTO('S)"
            spanBegin = stringBuilder.length();
            stringBuilder.append("nog " + carCount + " " + (carCount == 1 ? "auto" : "auto's"));
            if (carCount == 1 && soleCarStatus != null && carObjects != null) {
                // lookup json object (title, slot index)
                JSONObject theCarJson = null;
                for (int i = 0; i < carObjects.length(); ++i) {
                    JSONObject curCarJson = carObjects.optJSONObject(i);
                    if (curCarJson != null) {
                        String carStatus = curCarJson.optString("carSaleStatusID");
                        if (carStatus.equals(soleCarStatus)) {
                            theCarJson = curCarJson;
                            break;
                        }
                    }
                }

                if (theCarJson != null) {
                    // position
                    stringBuilder.append(": " + theCarJson.optString("titleShort") + ", kavel " + theCarJson.optString("CarSlotIndex"));
                }
            }
            stringBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), spanBegin, stringBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(new UnderlineSpan(), spanBegin, stringBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // (1 car) get bid if it's not because of -1 bid or no bid
            if (carCount == 1 && soleCarStatus != null) {
                MBJSONObject carObject = null;
                for (MBJSONObject car : stageCars) {
                    if (car.optString("CarSaleStatusID").equals(soleCarStatus)) {
                        carObject = car;
                        break;
                    }
                }

                if (carObject != null) {
                    int userBid = 0;
                    String userBidStr = carObject.optString("UserBid");
                    try {
                        userBid = Integer.parseInt(userBidStr);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    if (userBid > 0) {
                        spanBegin = stringBuilder.length();

                        boolean isHighestBidder = carObject.optString("IsHighestBidder").equals("1");
                        String highestBidStr = carObject.optString("HighestBid");
                        int highestBid = 0;
                        try {
                            highestBid = Integer.parseInt(highestBidStr);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        stringBuilder.append(" " + FleetApi.formatCurrency(Double.valueOf(highestBid), 0, ""));
                        stringBuilder.setSpan(new ForegroundColorSpan(isHighestBidder ? Color.parseColor("#27ae60") : FleetApi.getRedColor()), spanBegin, stringBuilder.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), spanBegin, stringBuilder.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        stringBuilder.setSpan(new UnderlineSpan(), spanBegin, stringBuilder.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            stringBuilder.append("  {fa-chevron-right @color/colorOrange}  ");

            nextGroupView.setText(stringBuilder);
            nextGroupView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            nextGroupView.setTextColor(FleetApi.getPrimaryColor());
            Iconify.addIcons(nextGroupView);

            nextGroupView.setVisibility(View.VISIBLE);
        } else {
            nextGroupView.setText(null);
            nextGroupView.setVisibility(View.GONE);
        }

        // The switcher bar is hidden only when neither side has a label.
        if (prevGroupView.getVisibility() == View.GONE && nextGroupView.getVisibility() == View.GONE) {
            findViewById(R.id.groupSwitcher).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.groupSwitcher).setVisibility(View.VISIBLE);
        }

        // show number of cars in the slot that have not been on stage yet
        int totalCarsInSlot = carObjects == null ? 0 : carObjects.length();
        // Cars still to come are the slot list size minus the ids seen on stage. For example, 20
        // cars in the slot with 6 seen puts 14 on the button.
        if (seenStatusIds != null) {
            totalCarsInSlot -= seenStatusIds.size();
        }

        TextView seeAllCarsButton = (TextView) findViewById(R.id.showSearchResultsButton);
        if (totalCarsInSlot > 0) {
            seeAllCarsButton.setVisibility(View.VISIBLE);
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            stringBuilder.append("toon te veilen auto's lijst (" + totalCarsInSlot + ")   ");
            stringBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), 0, stringBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, stringBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.append("{fa-chevron-right 12sp @color/colorOrange}");
            seeAllCarsButton.setText(stringBuilder);
            seeAllCarsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            Iconify.addIcons(seeAllCarsButton);
        }
        else {
            seeAllCarsButton.setVisibility(View.GONE);
        }

        // With no car view, the no-auction message shows when nothing remains. When cars are still
        // to come, the announcement text set from the search response shows instead.
        if (carViews.size() == 0) {
            if (totalCarsInSlot <= 0) {
                findViewById(R.id.errorNoAuctionViewer).setVisibility(View.VISIBLE);
                findViewById(R.id.errorNoAnnouncement).setVisibility(View.GONE);
            } else {
                findViewById(R.id.errorNoAuctionViewer).setVisibility(View.GONE);
                findViewById(R.id.errorNoAnnouncement).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.errorNoAuctionViewer).setVisibility(View.GONE);
            findViewById(R.id.errorNoAnnouncement).setVisibility(View.GONE);
        }
    }

    /**
     * Queues a log request with the event name and a Unix timestamp in seconds (ms / 1000). It is
     * sent with the next flush.
     */
    private void queueLogEvent(String logEvent, String logValue) {
        appendLog("will log event: " + logEvent);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("function", "logEvent");
        params.put("eventTimestamp", String.valueOf(new GregorianCalendar().getTimeInMillis() / 1000));
        params.put("logEvent", logEvent);
        if (logValue != null) {
            params.put("logValue", logValue);
        }

        if (pendingRequests == null) {
            pendingRequests = new ArrayList<HashMap<String, String>>();
        }
        pendingRequests.add(params);
    }

    /**
     * Sends both queues on background threads. It is called by the minute flush timer and by
     * stopListeners.
     */
    private void sendQueuedEvents() {
        // send podium events
        if (pendingPodiumEvents != null) {
            // The list is copied and the field nulled before the thread starts. Events queued
            // meanwhile go into a fresh list for the next flush and are not sent twice.
            final ArrayList<HashMap<String, String>> eventsCopy = (ArrayList<HashMap<String, String>>) pendingPodiumEvents.clone();

            pendingPodiumEvents = null;

            new Thread(new Runnable() {
                public void run() {
                    for (HashMap<String, String> event : eventsCopy) {
                        FleetApi.trackEvent(StageActivity.this, event.get("event"), event.get("action"), event.get("label"));
                        if (!isFinishing()) {
                            final String message = "did send log event: " + event.get("event") + ", action: " + event.get("action") + ", label: " + event.get("label");
                            // views may only be touched on the UI thread
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    appendLog(message);
                                }
                            });
                        }
                    }
                }
            }).start();
        }

        if (pendingRequests != null) {
            final ArrayList<HashMap<String, String>> requestsCopy = (ArrayList<HashMap<String, String>>) pendingRequests.clone();

            pendingRequests = null;

            new Thread(new Runnable() {
                public void run() {
                    for (HashMap<String, String> params : requestsCopy) {
                        // Each request is sent in order on this thread, and the UI log line is
                        // posted afterwards.
                        FleetApi.sendFsRequest(StageActivity.this, StageActivity.this, null, params, 0);
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Checked again because the activity can start finishing
                                    // between posting and running.
                                    if (isFinishing()) {
                                        return;
                                    }
                                    appendLog("did send request: " + params.get("function"));
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Stops all polling and clears the stage before asking. "Opnieuw proberen" restarts the whole
     * chain from the slot search through startListeners; the other button closes the screen.
     */
    private void showRetryDialog() {
        stopListeners();
        resetViews();
        AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));

        builder.setMessage("Er is een onbekende fout opgetreden bij het ophalen van de auto's.")
                .setNeutralButton("Opnieuw proberen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startListeners();
                    }
                });
        builder.setNegativeButton("Annuleren", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                FleetApi.finishWithAnimation(StageActivity.this);
            }
        });
        builder.create().show();
    }

    /**
     * Starts from scratch: the retry counters reset, then the slot search that leads into polling,
     * the redraw and countdown chains, a slowness check every 500 ms and an event flush every 60
     * s. The last two start at once. Called from onResume and the retry dialog.
     */
    private void startListeners() {
        carsRetries = tokenRetries = 0;

        requestSearchResults();
        scheduleCarRedraw();

        badConnectionTimer = new Timer();
        badConnectionTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        updateBadConnection();
                    }
                });
            }
        }, 0, 500);

        scheduleCarCountdown();

        eventFlushTimer = new Timer();
        eventFlushTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        sendQueuedEvents();
                    }
                });
            }
        }, 0, 60000);

        appendLog("started listeners");
    }

    /**
     * Cancels every timer and nulls its field, so repeat calls from onPause, onStop and onDestroy
     * only flush. Requests already sent still answer through onResponse.
     */
    private void stopListeners() {
        if (badConnectionTimer != null) {
            badConnectionTimer.cancel();
            badConnectionTimer = null;
        }
        if (carsRefreshTimer != null) {
            carsRefreshTimer.cancel();
            carsRefreshTimer = null;
        }
        if (tokenRetryTimer != null) {
            tokenRetryTimer.cancel();
            tokenRetryTimer = null;
        }
        if (carCountdownTimer != null) {
            carCountdownTimer.cancel();
            carCountdownTimer = null;
        }
        if (carRedrawTimer != null) {
            carRedrawTimer.cancel();
            carRedrawTimer = null;
        }
        if (eventFlushTimer != null) {
            eventFlushTimer.cancel();
            eventFlushTimer = null;
        }
        // With no token, a stage response still in flight returns early in onResponse instead of
        // scheduling another poll.
        stageToken = null;
        // Flushes queued events now so they are not held until the next start.
        sendQueuedEvents();

        appendLog("stopped listeners");
    }

    /**
     * The detail screen returns the car JSON under "object", and the matching visible view updates
     * its favorite mark from it. The search screen reports "itemChanged", and the stage is then
     * reset to its loading state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == itemDetailRequestCode) {
            if (intent != null && intent.hasExtra("object")) {
                String objectString = intent.getExtras().getString("object");
                JSONObject carObject = null;
                try {
                    carObject = new JSONObject(objectString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (carObject != null) {
                    String carStatus = carObject.optString("carSaleStatusID");
                    if (carViews != null) {
                        for (StageCarView carView : carViews) {
                            if (carView.getCarSaleStatusID().equals(carStatus)) {
                                carView.updateFavorite(carObject);
                                break;
                            }
                        }
                    }
                }
            }
        }
        else if (requestCode == searchRequestCode) {
            if (intent != null) {
                if (intent.getBooleanExtra("itemChanged", false)) {
                    // an item has changed, so reset the views
                    resetViews();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.backButton) {
            FleetApi.finishWithAnimation(this);
        }
        else if (view.getId() == R.id.closeButton) {
            Intent intent = new Intent();
            // Sets RESULT_CLOSE with an empty intent before finishing; the back button finishes
            // without setting a result.
            setResult(ResultCodes.RESULT_CLOSE, intent);
            FleetApi.finishWithAnimation(this);
        }
        else if (view.getId() == R.id.limitPriceExplanation) {
            String message = "Het verwerken van een bod kan afhankelijk van uw internetverbinding enkele seconden duren. Wilt u geen auto's missen bied dan ruim op tijd of stel een biedassistent in.\n\n *: Verkocht betekent: verkocht onder voorbehoud. U krijgt een definitieve bevestiging van uw aankoop, zodra de inkoper/administrator het voertuig in haar bedrijfsvoorraad opgenomen heeft. Deze regel is enkel van toepassing voor een open verkoop via de administrator.";
            FleetApi.showMessageDialog(this, message);
        }
        else if (view.getId() == R.id.logTag) {
            View logContainer = findViewById(R.id.logContainer);
            if (logContainer.getVisibility() == View.GONE) {
                logContainer.setVisibility(View.VISIBLE);
            } else {
                logContainer.setVisibility(View.GONE);
            }
        }
        else if (view.getId() == R.id.showSearchResultsButton) {
            Class targetClass = SearchResultsActivity.class;
            Intent intent = new Intent(this, targetClass);

            Bundle extras = new Bundle();
            extras.putBoolean("dontShowVeilingHeaders", true);
            extras.putString("slotId", slotId);

            // seenStatusIds
            String seenStatusesStr = "";
            // Seen ids are joined with commas, so 12, 7 and 30 become "12,7,30", and are passed as
            // "excludeIds". With no ids seen yet, the extra is left out.
            if (seenStatusIds != null) {
                for (String status : seenStatusIds) {
                    if (seenStatusesStr.length() > 0) {
                        seenStatusesStr += ",";
                    }
                    seenStatusesStr += status;
                }
                extras.putString("excludeIds", seenStatusesStr);
            }

            intent.putExtras(extras);
            startActivityForResult(intent, searchRequestCode);
        }
        else if (view.getId() == R.id.previousSlotGroup) {
            // Previous is floored at 0 here. Next is not bounded here because showCars clamps
            // groupIndex to the last group.
            --groupIndex;
            if (groupIndex < 0) {
                groupIndex = 0;
            }
            showCars(stageCars);
        }
        else if (view.getId() == R.id.nextSlotGroup) {
            ++groupIndex;
            showCars(stageCars);
        }
    }

    /**
     * Sets up the layout, reads config and wires the clicks. Requests start later, in onResume
     * through startListeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FleetApi.lockOrientationIfSmall(this);
        FleetApi.overrideTransitionDefault(this);

        setContentView(R.layout.activity_stage);

        // Config values are in seconds. A value that does not parse leaves the field at 0, which
        // the stage poll replaces with 2000 ms and updateBadConnection with 4000 ms.
        String refreshIntervalString = FleetApi.getConfig(this).optString("getStageCarsRefreshInterval");
        try {
            refreshIntervalMs = Integer.parseInt(refreshIntervalString) * 1000;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        String badConnectionSecondsStr = FleetApi.getConfig(this).optString("stageShowConnectionErrorAfterInterval");
        try {
            badConnectionMs = Integer.parseInt(badConnectionSecondsStr);
            badConnectionMs *= 1000;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        findViewById(R.id.showSearchResultsButton).setOnClickListener(this);

        final TextView backButton = (TextView) findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
        final TextView limitPriceExplanation = (TextView) findViewById(R.id.limitPriceExplanation);
        limitPriceExplanation.setOnClickListener(this);

        findViewById(R.id.previousSlotGroup).setOnClickListener(this);
        findViewById(R.id.nextSlotGroup).setOnClickListener(this);

        findViewById(R.id.closeButton).setOnClickListener(this);

        slotId = this.getIntent().getStringExtra("slotId");

        Iconify.addIcons(backButton, limitPriceExplanation);

        FleetApi.applyPlainLinkStyleToViews(this,
                findViewById(R.id.errorNoAnnouncement),
                findViewById(R.id.errorNoAuctionViewer),
                findViewById(R.id.errorConnectionSlow));

        // hide the log toggle
        findViewById(R.id.logTag).setVisibility(View.GONE);

        // Shows the loading overlay until the first stage response hides it.
        resetViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopListeners();
    }

    /**
     * Pausing ends every timer and drops the token, while resuming starts again from the slot
     * search. Each return to the screen therefore reloads the slot list and fetches a new token.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startListeners();

        FleetApi.trackScreen(this, "podium");
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopListeners();
    }

    /**
     * Opens the detail screen for a car view by finding the slot-list record with the same id and
     * passing it as a JSON string. If the id is not in carObjects, only a log line is written.
     */
    @Override
    public void requestedCarInfo(MBJSONObject car) {
        String carStatus = car.optString("CarSaleStatusID");

        JSONObject theCarObject = null;
        if (carObjects != null) {
            for (int i = 0; i < carObjects.length(); ++i) {
                JSONObject curCarJson = carObjects.optJSONObject(i);
                if (curCarJson != null) {
                    String carStatus2 = curCarJson.optString("carSaleStatusID");
                    if (carStatus2.equals(carStatus)) {
                        theCarObject = curCarJson;
                        break;
                    }
                }
            }
        }

        if (theCarObject == null) {
            appendLog("could not show car info: carObject == NULL");
            return;
        }

        Class targetClass = ItemDetailActivity.class;
        Intent intent = new Intent(this, targetClass);

        Bundle extras = new Bundle();
        extras.putString("object", theCarObject.toString());

        intent.putExtras(extras);

        startActivityForResult(intent, itemDetailRequestCode);
    }

    /**
     * Places a bid of the current highest bid plus addAmount: HighestBid "5000" with addAmount 250
     * sends "5250", and an unparsable HighestBid counts as 0. The car id is passed as identifier
     * and comes back as "requestIdentifier" in the tag 5 response.
     */
    @Override
    public void  requestedIncreaseBid(int addAmount, MBJSONObject car) {
        // track podiumCode for bod geplaatst, label = carSaleStatusID
        String carStatus = car.optString("CarSaleStatusID");
        addPodiumEvent("podium", "bod geplaatst", carStatus);

        String highestBidStr = car.optString("HighestBid");
        int highestBid = 0;
        try {
            highestBid = Integer.parseInt(highestBidStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        highestBid += addAmount;

        String bidValue = String.valueOf(highestBid);

        ArrayList settings = SoapService.buildCredentialParams(this);
        settings.add(new androidx.core.util.Pair("carSaleStatusID", carStatus));
        settings.add(new androidx.core.util.Pair("bid", bidValue));
        settings.add(new androidx.core.util.Pair("isBuyNow", "0"));

        SoapService.callServiceWithIdentifier(this, this, "wsPlaceBid", settings, this, 5, null, carStatus);
    }

    @Override
    public void requestedReducedLimitExplanation() {
        String message = "De limietprijs is verlaagd";
        FleetApi.showMessageDialog(this, message);
    }

    @Override
    public void requestedTaxRefundOnExportExplanation() {
        String message = "Rest BPM teruggave bij export";
        FleetApi.showMessageDialog(this, message);
    }

    /**
     * Both denials only record themselves: each queues one tracking event and one log request.
     */
    @Override
    public void increaseBidRequestDeniedBecauseOfProcessingBid() {
        // track podiumCode for bod geweigerd vanwegen verwerken ander bod
        addPodiumEvent("podium", "bod geweigerd vanwegen verwerken ander bod", "1");
        queueLogEvent("increaseBidRequestDeniedBecauseOfProcessingBid", null);
    }

    @Override
    public void increaseBidRequestDeniedBecauseOfRecentlyUnlockedBtns() {
        // track podiumCode for bod geweigerd vanwegen recentelijk bod verwerkt
        addPodiumEvent("podium", "bod geweigerd vanwegen recentelijk bod verwerkt", "1");
        queueLogEvent("increaseBidRequestDeniedBecauseOfRecentlyUnlockedBtns", null);
    }

    /**
     * Dispatches every response by the tag given when sending: 1 slot search, 2 stage list in map
     * form, 3 token, 4 stage cars, 5 bid. Each branch reads "status" and treats "ok" as a usable
     * answer.
     */
    @Override
    public void onResponse(HashMap<String, Object> resultObject, int tag) {
        if (tag == 1) { // get search results
            String status = (String) resultObject.get("status");
            if (status.equals("ok")) {

                // Reset so the remaining-cars count starts over for the new list.
                seenStatusIds = null;

                // On a parse failure stageCarCount keeps its previous value.
                String stageCarCountStr = (String) resultObject.get("stageCarCount");
                try {
                    stageCarCount = Integer.parseInt(stageCarCountStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    appendLog("could not parse integer from stageCarCountString: " + stageCarCountStr);
                }

                TextView stagePretense = (TextView) findViewById(R.id.errorNoAnnouncement);
                stageAdvanceTime = null;
                if (resultObject.containsKey("stageAdvanceTime")) {
                    stageAdvanceTime = (String) resultObject.get("stageAdvanceTime");
                }

                // The announcement shows the first stage time when given, else the slot start
                // time, else a generic not-started text.
                if (stageAdvanceTime == null) {
                    String slotTime = null;
                    if (resultObject.containsKey("slotTime")) {
                        slotTime = (String) resultObject.get("slotTime");
                    }

                    if (slotTime != null) {
                        stagePretense.setText("De afloop begint om " + slotTime);
                    }
                    else {
                        stagePretense.setText("De veiling is nog niet begonnen.");
                    }
                }
                else {
                    stagePretense.setText("De eerste auto verschijnt hier om " + stageAdvanceTime);
                }

                JSONArray carObj = (JSONArray) resultObject.get("objects");

                // sort by own bid first, favorite second, then lowest carSaleStatusID
                ArrayList<JSONObject> tempArray = new ArrayList<JSONObject>();
                for (int i = 0; i < carObj.length(); ++i) {
                    JSONObject carJson = carObj.optJSONObject(i);
                    if (carJson != null) {
                        tempArray.add(carJson);
                    }
                }

                // Cars with a real own bid come first (userBid not empty, "0" or "-1"), then
                // favorites ("isFavorite" "1"), then ascending numeric carSaleStatusID, where an
                // unparsable id counts as 0. Example: id 50 with a bid of 900, a favorite with id
                // 10 and a plain car with id 5 sort as 50, 10, 5.
                Collections.sort(tempArray, new Comparator<JSONObject>() {
                    public int compare(JSONObject o1, JSONObject o2) {

                        // car has bidded? first
                        String userBid1Str = o1.optString("userBid");
                        boolean hasBid1 = false;
                        if (userBid1Str.length() > 0) {
                            if (!userBid1Str.equals("0") && !userBid1Str.equals("-1")) {
                                hasBid1 = true;
                            }
                        }

                        String userBid2Str = o2.optString("userBid");
                        boolean hasBid2 = false;
                        if (userBid2Str.length() > 0) {
                            if (!userBid2Str.equals("0") && !userBid2Str.equals("-1")) {
                                hasBid2 = true;
                            }
                        }

                        if (hasBid1 && !hasBid2) {
                            return -1;
                        }
                        else if (!hasBid1 && hasBid2) {
                            return 1;
                        }

                        // car is favorite? first
                        boolean isFavorite1 = o1.optString("isFavorite").equals("1");
                        boolean isFavorite2 = o2.optString("isFavorite").equals("1");

                        if (isFavorite1 && !isFavorite2) {
                            return -1;
                        }
                        else if (!isFavorite1 && isFavorite2) {
                            return 1;
                        }

                        // sort on carSaleStatusID
                        String carSaleStatusIDStr1 = o1.optString("carSaleStatusID");
                        String carSaleStatusIDStr2 = o2.optString("carSaleStatusID");

                        int carSaleStatusID1 = 0;
                        try {
                            carSaleStatusID1 = Integer.parseInt(carSaleStatusIDStr1);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        int carSaleStatusID2 = 0;
                        try {
                            carSaleStatusID2 = Integer.parseInt(carSaleStatusIDStr2);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        if (carSaleStatusID1 < carSaleStatusID2) {
                            return -1;
                        }
                        else if (carSaleStatusID1 > carSaleStatusID2) {
                            return 1;
                        }
                        else {
                            return 0;
                        }
                    }
                });

                JSONArray finalArray = new JSONArray();
                for (JSONObject pJson : tempArray) {
                    finalArray.put(pJson);
                }

                carObjects = finalArray;
                // Rebuilt from the sorted list; showCars sorts stage cars by position in it.
                carStatusOrder = new ArrayList<String>();

                // load images into cache
                ImageLoader imageLoader = Coil.imageLoader(this);

                for (int i = 0; i < carObjects.length(); ++i) {
                    JSONObject carJson = carObjects.optJSONObject(i);
                    if (carJson != null) {
                        carStatusOrder.add(carJson.optString("carSaleStatusID"));

                        // get main image for carview
                        JSONArray imageArray = carJson.optJSONArray("images");
                        if (imageArray != null && imageArray.length() > 0) {
                            String imageUrl = imageArray.optString(0);

                            // Only the first image of each car is queued with Coil, with no view
                            // as target, so it is loaded ahead of the car views.
                            imageLoader.enqueue(new ImageRequest.Builder(this).data(Uri.parse(imageUrl)).build());
                        }
                    }
                }

                appendLog("cars in slot: " + carObjects.length());
                // Polling starts only after carStatusOrder is set, because the sort in showCars
                // iterates it.
                requestStageCars();
            }
            else {
                String info = "could not retrieve cars in slot, status = " + (String) resultObject.get("status");
                appendLog(info);
                // A failed search is not retried automatically; the dialog lets the user restart.
                showRetryDialog();
            }
        }
        else if (tag == 2) { // load stage cars
            // Handles stage cars in map-list form. It applies the same IsStageON filter as tag 4,
            // caps the columns at 2 and polls again after 2000 ms, on failure too.
            if (resultObject.get("status").equals("ok")) {
                ArrayList<HashMap<String, String>> returnArray = (ArrayList<HashMap<String, String>>) resultObject.get("list");
                // make list objects and filter on IsStageON
                findViewById(R.id.loadingOverlay).setVisibility(View.GONE);

                ArrayList<MBJSONObject> firstArray = new ArrayList<MBJSONObject>();

                stageCarCount = 2;

                for (HashMap<String, String> carValues : returnArray) {
                    String isStageON = carValues.get("IsStageON");
                    if (isStageON != null && isStageON.equals("1")) {

                        MBJSONObject carObject = new MBJSONObject(carValues);

                        firstArray.add(carObject);
                    }
                }
                appendLog("Received " + firstArray.size() + " stage cars");
                showCars(firstArray);
                carsRefreshTimer = new Timer();
                carsRefreshTimer.schedule(new TimerTask() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                requestStageCars();
                            }
                        });
                    }
                }, 2000);
            }
            else { // could not parse, retry
                findViewById(R.id.loadingOverlay).setVisibility(View.GONE);
                appendLog("Error getting stageCars with tester, parsing failed");
                carsRefreshTimer = new Timer();
                carsRefreshTimer.schedule(new TimerTask() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                requestStageCars();
                            }
                        });
                    }
                }, 2000);
            }
        }
        else if (tag == 3) { // get token
            // The token is looked up through resultDict, its top-level dictionary, then "Stage",
            // then "token". Any missing level or an empty token counts as a failure.
            String status;
            boolean requestSuccess = false;

            status = (String) resultObject.get("status");
            if (status.equals("ok")) {
                MBJSONObject resultObj = (MBJSONObject) resultObject.get("resultDict");
                MBJSONObject autobloxDict = resultObj.optJSONObject("AutoBLOX");
                if (autobloxDict == null) {
                    appendLog("error retrieving token: autobloxDict null");
                } else {
                    // start content download
                    MBJSONObject stageDict = autobloxDict.optJSONObject("Stage");
                    if (stageDict == null) {
                        appendLog("error retrieving token: stageDict null");
                    } else {
                        String token = stageDict.optString("token");
                        if (token == null || token.length() == 0) {
                            appendLog("error retrieving token: token empty or null");
                        } else {
                            // Success resets the retry count and goes straight on to the stage
                            // request.
                            tokenRetries = 0;
                            stageToken = token;
                            appendLog("received token");

                            requestStageCars();

                            requestSuccess = true;
                        }
                    }
                }
            } else {
                appendLog("error retrieving stage token: status = " + status);
            }

            if (!requestSuccess) {
                // The first failure retries after 2 s, and a second one in a row shows the retry
                // dialog. tokenRetries returns to 0 only on success or in startListeners.
                if (tokenRetries > 0) {
                    appendLog("getStageToken failed second time, will show error dialog");
                    showRetryDialog();
                }
                else {
                    appendLog("getStageToken failed, will retry in 2 sec");
                    ++tokenRetries;

                    tokenRetryTimer = new Timer();
                    tokenRetryTimer.schedule(new TimerTask() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    requestStageToken();
                                }
                            });
                        }
                    }, 2000);
                }
            }
        }
        else if (tag == 4) {
            // Setting responseMs marks the request as finished for updateBadConnection and the bid
            // handler. The duration goes into the log line.
            long requestDuration = 0;
            responseMs = new GregorianCalendar().getTimeInMillis();
            if (requestStartMs > 0) {
                requestDuration = responseMs - requestStartMs;
            }

            findViewById(R.id.loadingOverlay).setVisibility(View.GONE);
            // stopListeners dropped the token while this request was out: no new poll starts here.
            if (stageToken == null) {
                return;
            }

            String status;
            boolean requestSuccess = false;

            status = (String) resultObject.get("status");
            if (status.equals("ok")) {
                MBJSONObject resultObj = (MBJSONObject) resultObject.get("resultDict");
                MBJSONObject autobloxDict = resultObj.optJSONObject("AutoBLOX");
                if (autobloxDict == null) {
                    appendLog("error retrieving token: autobloxDict null");
                } else {
                    String errorCode;

                    MBJSONObject statusDict = autobloxDict.optJSONObject("Status");
                    boolean proceed = true;
                    if (statusDict != null) {
                        errorCode = statusDict.optString("ErrorCode");

                        // ErrorCode "1" fetches a new token, whose response restarts this request,
                        // and the return skips the retry counting. Any other non-empty code counts
                        // as a failed poll.
                        if (errorCode.equals("1")) {
                            appendLog("token expired or invalid");
                            // get new token
                            requestStageToken();
                            return;
                        } else if (errorCode.length() > 0) {
                            // other error code
                            appendLog("unknown errorCode: " + errorCode);
                            proceed = false;
                        }
                    }
                    if (proceed) {
                        MBJSONObject stageDict = autobloxDict.optJSONObject("Stage");
                        if (stageDict == null) {
                            appendLog("error retrieving stage cars: stageDict null");
                        } else {
                            // Reaching the Stage dictionary resets the retry count.
                            carsRetries = 0;

                            String serverTime = stageDict.optString("ServerTimeUTC");
                            if (serverTime != null && serverTime.length() > 0) {
                                // get offset between my own and server time
                                try {
                                    // Server time arrives as UTC text with milliseconds. A parse
                                    // error keeps the previous offset.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    Date date = sdf.parse(serverTime);
                                    if (date != null) {
                                        Calendar calendar = new GregorianCalendar();
                                        serverTimeOffsetMs = date.getTime() - calendar.getTimeInMillis();
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                            }

                            MBJSONArray resultsArray = FleetApi.getJsonArray(stageDict, "StageCar");
                            ArrayList<MBJSONObject> firstArray = new ArrayList<MBJSONObject>();
                            for (int i = 0; i < resultsArray.length(); ++i) {
                                MBJSONObject stageCarDict = resultsArray.optJSONObject(i);
                                if (stageCarDict != null) {
                                    String isStageON = stageCarDict.optString("IsStageON");
                                    // Only cars flagged IsStageON "1" are rendered.
                                    if (isStageON.equals("1")) {
                                        firstArray.add(stageCarDict);
                                    }
                                }

                            }

                            // Builds a dd-MM-yyyy HH:mm:ss log prefix by hand, padding single
                            // digits, so hour 9 and minute 7 give "09:07". Calendar.MONTH is
                            // 0-based, hence the + 1.
                            Calendar calendar = new GregorianCalendar();

                            int day = calendar.get(Calendar.DAY_OF_MONTH);
                            int month = calendar.get(Calendar.MONTH);
                            int year = calendar.get(Calendar.YEAR);

                            int hour = calendar.get(Calendar.HOUR_OF_DAY);
                            int minutes = calendar.get(Calendar.MINUTE);

                            String dayStr = Integer.toString(day);
                            if (dayStr.length() == 1) {
                                dayStr = "0" + dayStr;
                            }
                            String monthStr = Integer.toString(month + 1);
                            if (monthStr.length() == 1) {
                                monthStr = ("0" + monthStr);
                            }

                            String hourStr = Integer.toString(hour);
                            if (hourStr.length() == 1) {
                                hourStr = "0" + hourStr;
                            }
                            String minutesStr = Integer.toString(minutes);
                            if (minutesStr.length() == 1) {
                                minutesStr = "0" + minutesStr;
                            }

                            String secondsStr = Integer.toString(calendar.get(Calendar.SECOND));
                            if (secondsStr.length() == 1) {
                                secondsStr = "0" + secondsStr;
                            }

                            String logDatePrefix = dayStr + "-" + monthStr + "-" + year + " " + hourStr + ":" + minutesStr + ":" + secondsStr + " ";

                            appendLog(logDatePrefix + "Received " + firstArray.size() + " stage cars in " + requestDuration + " millisec.");

                            showCars(firstArray);

                            // Each successful poll schedules exactly one next request, so polling
                            // forms a chain. It ends when a response does not reschedule or when
                            // stopListeners cancels the timer.
                            carsRefreshTimer = new Timer();
                            carsRefreshTimer.schedule(new TimerTask() {
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            requestStageCars();
                                        }
                                    });
                                }
                            }, refreshIntervalMs == 0 ? 2000 : refreshIntervalMs);

                            requestSuccess = true;
                        }
                    }
                }
            } else {
                appendLog("error retrieving stage token: status = " + status);
            }

            // One retry follows after 2 s. A second consecutive failure stops polling and shows
            // the retry dialog.
            if (!requestSuccess) {
                if (carsRetries > 0) {
                    appendLog("getStageCars failed second time, will show error dialog");
                    showRetryDialog();
                }
                else {
                    appendLog("getStageCars failed, will retry in 2 sec");
                    ++carsRetries;
                    carsRefreshTimer = new Timer();
                    carsRefreshTimer.schedule(new TimerTask() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    requestStageCars();
                                }
                            });
                        }
                    }, 2000);
                }
            }
        }
        else if (tag == 5) { // place bid
            String status;
            boolean requestSuccess = false;

            // The identifier is the car id sent with the bid. It is marked pending whether or not
            // the bid succeeded, so its progress clears on the next render.
            if (resultObject.containsKey("requestIdentifier")) {
                String identifier = (String) resultObject.get("requestIdentifier");
                if (pendingBidRequestIds == null) {
                    pendingBidRequestIds = new ArrayList<String>();
                }
                pendingBidRequestIds.add(identifier);
            }

            status = (String) resultObject.get("status");
            // Success needs an "ok" status plus a Status Success of "true"; anything else is
            // logged as a failure.
            if (status.equals("ok")) {
                MBJSONObject resultObj = (MBJSONObject) resultObject.get("resultDict");
                MBJSONObject autobloxDict = resultObj.optJSONObject("AutoBLOX");
                if (autobloxDict == null) {
                    appendLog("error placing bid: autobloxDict null");
                } else {
                    MBJSONObject statusDict = autobloxDict.optJSONObject("Status");
                    if (statusDict != null) {
                        String success = statusDict.optString("Success");
                        if (success.equals("true")) {
                            appendLog("placed bid!");
                            requestSuccess = true;
                        }
                        else {
                            String errorCode = statusDict.optString("ErrorCode");
                            String errorMessage = statusDict.optString("ErrorMessage");
                            appendLog("error placing bid: success != true. Errorcode: " + errorCode + ", ErrorMessage: " + errorMessage);
                        }
                    }
                    else {
                        appendLog("error placing bid: statusDict == null");
                    }
                }
            } else {
                appendLog("error placing bid: status = " + status);
            }

            // Failures are remembered by car id, so the view shows the failed bid until the server
            // names the user highest bidder.
            if (!requestSuccess) {
                if (resultObject.containsKey("requestIdentifier")) {
                    String carStatus = (String) resultObject.get("requestIdentifier");
                    if (failedBidRequestIds == null) {
                        failedBidRequestIds = new ArrayList<String>();
                    }
                    failedBidRequestIds.add(carStatus);
                }
            }

            // If a stage request is already out, its response will show the bid's effect.
            // Otherwise the scheduled poll is cancelled and a fresh request is sent, and its
            // response schedules the next poll.
            if (requestStartMs > 0 && responseMs == 0) {
                appendLog("getStageCars already running, will not refresh after placing bid");
            } else {
                if (carsRefreshTimer != null) {
                    carsRefreshTimer.cancel();
                    carsRefreshTimer = null;
                }

                appendLog("getStageCars not running, will refresh immediately after placing bid");
                requestStageCars();
            }
        }
    }
}
