/*
 * Home screen of the app. It builds the navigation menu, the contact buttons and the login
 * controls, and sends taps to the listing, agenda, watched bids, search agent, physical auctions
 * and settings screens. Screens that need an account use a pending-action scheme: the wanted
 * target is stored in pendingAction (plus any pending ids), login or onboarding runs, and
 * runPendingAction opens the target once onResponse sees a successful login reply. Server calls
 * run on background threads through FleetApi and come back to onResponse tagged with a request
 * type (5 login, 8 access link, 9 lookup values, 10 accessories, 12 stage check, 13 version
 * check). Each resume starts a chain: the version-check reply may show update text, or else
 * trigger the stage check, unless a stored link or push alert was already handled at start. Static
 * FleetApi caches are loaded in onCreate only while empty, and clearing them forces a reload on
 * recreation.
 */
package nl.brivilio.fleetselect;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.Iconify;
import com.orhanobut.hawk.Hawk;

import coil.Coil;
import coil.ImageLoader;
import coil.disk.DiskCache;
import coil.memory.MemoryCache;
import coil.request.ImageRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for every generated menu row and for the fixed logo, login and info
 * views. It also passes itself to FleetApi with each request, so every reply lands in onResponse.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, ApiResponseCallback {
    
    /**
     * Values for pendingAction. runPendingAction also matches two derived values:
     * defaultAction_agenda + 5 (7) for the agenda filtered on physical auctions, and
     * defaultAction_watchedBids - 1 (5) for opening an object from a link. A value of 0 means
     * nothing is pending.
     */
    private static final int defaultAction_generalFast = 0;
    private static final int defaultAction_overview = 1;
    private static final int defaultAction_agenda = 2;
    /**
     * Opens the search agent; pendingSpiderOpen decides whether that is the results listing or the
     * search agent screen.
     */
    private static final int defaultAction_openSpiderWithoutMenu = 3;
    private static final int defaultAction_watchedBids = 6;
    
    /**
     * Loading dialog for whichever login or access-link request is running. onResponse dismisses
     * it, and the cancel handlers set it to null so a late reply finds nothing to dismiss.
     */
    private AlertDialog progressDialog;
    
    /**
     * Flags that outlive a dialog. pendingOverbidOpen and pendingSpiderOpen are set by push alerts
     * and consumed by openOffers and openSearchAgent. loginCancelled makes onResponse ignore a
     * login reply that arrives after the user cancelled. pushHandled stops the version-check reply
     * from stacking its own dialog on top of a handled link or push.
     */
    private boolean
            pendingOverbidOpen,
            pendingSpiderOpen,
            loginCancelled,
            pushHandled;
    /**
     * Ids waiting for the screen that uses them: object ids for the overbid listing, a slot id for
     * openAgendaOrSlot, and one object id for openObject after login. Each opener clears its id
     * once it is used.
     */
    private String
            pendingObjectIds,
            pendingSlotId,
            pendingObjectId;
    /**
     * Screen to open after a successful login; runPendingAction reads it and then resets it to
     * defaultAction_generalFast.
     */
    private int pendingAction;
    
    /**
     * Hidden server-switch toggle state: lastTapTime marks the first logo tap of the current
     * 30-second window, and tapCount counts the taps inside it.
     */
    private GregorianCalendar lastTapTime;
    private int tapCount = 0;
    /**
     * Request code that onActivityResult uses to recognise the return from
     * VisitPhysicalAuctionsActivity.
     */
    private int physicalAuctionsRequestCode = 302;
    /**
     * Slot ids whose "stage became active" dialog this activity instance has already shown. The
     * list is created on first use and not cleared here, so each slot is announced at most once
     * per instance.
     */
    private ArrayList<String> shownStageIds;
    
    /**
     * Rebuilds the menu container from row maps. Each row needs an Integer "id" (also the view id
     * that onClick dispatches on) and a String "text". Optional keys pick the background
     * ("backgroundColor", else the primary color) and at most one icon kind, checked in the order
     * iconName, icon, iconTitle.
     */
    private void addMenuRows(ArrayList<HashMap<String, Object>> rows) {
        ViewGroup linearLayout = findViewById(R.id.homeMenuContainer);
        // Existing rows are removed first, so calling this on every resume does not stack
        // duplicate rows.
        linearLayout.removeAllViews();
        int i = 0;
        for (HashMap<String, Object> row : rows) {
            RelativeLayout relativeLayout = new RelativeLayout(this);
            // The cast unboxes the stored Integer, so a row without "id" fails here.
            relativeLayout.setId((Integer) row.get("id"));
            relativeLayout.setOnClickListener(this);
            if (row.containsKey("backgroundColor")) {
                relativeLayout.setBackgroundColor((Integer) row.get("backgroundColor"));
            } else {
                relativeLayout.setBackgroundColor(FleetApi.getPrimaryColor());
            }
            // Every icon view gets this same fixed id so the label can be placed RIGHT_OF it.
            // RelativeLayout resolves rule anchors among the children of one layout, so the rows
            // can share the id without clashing.
            int imageViewId = 290323;
            // iconName text is drawn with the app's icon font. iconIsLight selects the light
            // variant; otherwise iconIsSolid chooses between the solid and regular variants. A
            // missing flag counts as false.
            if (row.containsKey("iconName")) {
                TextView textView = new TextView(this);
                textView.setId(imageViewId);
                textView.setText((String) row.get("iconName"));
                // Duplicate parent state makes the icon follow the row's pressed and focused
                // states.
                textView.setDuplicateParentStateEnabled(true);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f);
                textView.setTextColor(Color.WHITE);
                textView.setGravity(Gravity.CENTER);
                if ((row.get("iconIsLight") != null && (Boolean) row.get("iconIsLight"))) {
                    icons.IconHelper.setIconFont(this, textView);
                } else {
                    boolean isSolid = (row.get("iconIsSolid") != null && (Boolean) row.get("iconIsSolid"));
                    icons.IconHelper.setIconFont(this, textView, isSolid);
                }
                
                // Every icon kind sits in a fixed 60dp column on the left that spans the full row
                // height.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(FleetApi.dpToPx(this, 60), ViewGroup.LayoutParams.MATCH_PARENT);
                // -1 is RelativeLayout.TRUE, the value a verb rule such as ALIGN_PARENT_LEFT
                // expects.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                relativeLayout.addView(textView, layoutParams);
            } else if (row.containsKey("icon")) {
                ImageView imageView = new ImageView(this);
                imageView.setId(imageViewId);
                imageView.setImageResource((Integer) row.get("icon"));
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FleetApi.dpToPx(this, 60), ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                relativeLayout.addView(imageView, params);
            } else if (row.containsKey("iconTitle")) {
                TextView lbl = new TextView(this);
                lbl.setId(imageViewId);
                lbl.setTextColor(Color.WHITE);
                lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f);
                lbl.setGravity(Gravity.CENTER);
                lbl.setText((String) row.get("iconTitle"));
                Iconify.addIcons(lbl);
                
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FleetApi.dpToPx(this, 60), ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                relativeLayout.addView(lbl, params);
            }
            
            TextView textView = new TextView(this);
            textView.setTextColor(Color.WHITE);
            textView.setText((String) row.get("text"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            
            // The label is centred vertically and placed just right of the icon column through the
            // shared imageViewId.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            params.addRule(RelativeLayout.RIGHT_OF, imageViewId);
            relativeLayout.addView(textView, params);
            
            // Each row is 250dp by 45dp and centred horizontally, with 20dp side margins and a 4dp
            // gap above.
            LinearLayout.LayoutParams allParams = new LinearLayout.LayoutParams(FleetApi.dpToPx(this, 250), FleetApi.dpToPx(this, 45));
            allParams.gravity = Gravity.CENTER_HORIZONTAL;
            int marginTop = FleetApi.dpToPx(this, 4);
            int marginRight = FleetApi.dpToPx(this, 20);
            // Worked case: with six rows, i runs from 0 to 5, and only i == 5 equals rows.size() -
            // 1, so only that row gets 8dp below.
            int marginBottom = i == rows.size() - 1 ? FleetApi.dpToPx(this, 8) : 0;//add margin to last item only
            allParams.setMargins(FleetApi.dpToPx(this, 20), marginTop, marginRight, marginBottom);
            
            linearLayout.addView(relativeLayout, allParams);
            
            i++;
        }
    }
    
    /**
     * Opens the screen recorded before login. It is called from onResponse after a successful
     * login, and from onActivityResult when credentials already exist. For example, tapping Agenda
     * while logged out stores 2, and after login this calls openAgendaOrSlot.
     */
    private void runPendingAction() {
        if (pendingAction == defaultAction_overview) {
            openOffers();
        } else if (pendingAction == defaultAction_agenda) {
            openAgendaOrSlot();
        } else if (pendingAction == defaultAction_agenda + 5) {//open physical auctions: show only agenda filtered
            openAgendaPhysicalFilter();
        } else if (pendingAction == defaultAction_openSpiderWithoutMenu) {
            openSearchAgent();
        } else if (pendingAction == defaultAction_watchedBids) {
            openWatchedBids();
        } else if (pendingAction == defaultAction_watchedBids - 1) {//open from link
            if (pendingObjectId != null) {
                openObject(pendingObjectId);
            }
        }
        // The reset also runs when no branch matched, so each pending action fires at most once
        // and a stale value cannot fire after a later login.
        pendingAction = defaultAction_generalFast;
    }
    
    /**
     * On a plain start without credentials, this clears any pending target. Onboarding is shown
     * only to users who have never logged in successfully; onResponse sets loggedInFSBefore after
     * a successful login.
     */
    private void handleLoggedOutStart() {
        final boolean loggedIn = FleetApi.hasCredentials(this);
        if (!loggedIn) {
            pendingAction = defaultAction_generalFast;
            SharedPreferences settings = getSharedPreferences("settings", 0);
            if (!settings.getBoolean("loggedInFSBefore", false)) {//nooit ingelogd
                showOnboarding();
            }
        }
    }
    
    /**
     * Asks the server, with the stored credentials, whether a stage recently became active; the
     * reply is onResponse type 12. Without credentials nothing is sent. The only caller is the
     * version-check reply, and only when it has no update text.
     */
    private void checkRecentlyActiveStages() {
        if (FleetApi.hasCredentials(this)) {
            new Thread(new Runnable() {
                public void run() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("function", "didStageRecentlyBecomeActive");
                    FleetApi.addCredentials(MainActivity.this, params);
                    FleetApi.sendFsRequest(MainActivity.this, MainActivity.this, MainActivity.this, params, 12);
                }
            }).start();
        }
    }
    
    /**
     * Acts on a link code stored in the settings preferences and reports whether one was found.
     * Both keys must be present; a half-written pair is left in place and false is returned.
     */
    private boolean handleStoredAppLink() {
        // handle app-specific links
        final SharedPreferences settings = getSharedPreferences("settings", 0);
        String linkType = settings.getString("loadAppSpecificType", null);
        String linkId = settings.getString("loadAppSpecificId", null);
        if (linkType != null && linkId != null) {
            {
                // The pair is removed before acting on it, so the same link is not replayed on a
                // later start or intent, even when acting on it opens another screen.
                final SharedPreferences.Editor editor = settings.edit();
                editor.remove("loadAppSpecificType");
                editor.remove("loadAppSpecificId");
                editor.apply();
            }
            
            // "unknown" shows a not-usable message, "open" only brings the app forward, "object"
            // opens that object (logging in first if needed), and any other type shows the update
            // dialog.
            if (linkType.equals("unknown")) {
                FleetApi.showMessageDialog(this, "De code is niet bruikbaar voor deze app.");
            } else if (linkType.equals("open")) {
                // no action for plain open links
            } else if (linkType.equals("object")) {
                openObject(linkId);
            } else {
                FleetApi.showUpdateDialog(this);
            }
            // true makes handleIncomingIntent mark the start as handled, which also suppresses the
            // version-check dialogs in onResponse.
            return true;
        }
        return false;
    }
    
    /**
     * Sends the version check on a background thread; the reply is onResponse type 13. The version
     * whose update text was last recorded is sent along when the key exists; onResponse writes
     * "4.9" to that key after a supported-version reply.
     */
    private void checkAppVersion() {
        new Thread(new Runnable() {
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("function", "checkVersion");
                SharedPreferences settings = getSharedPreferences("settings", 0);
                if (settings.contains("updateTextCheckedAppVersion")) {
                    params.put("updateTextCheckedAppVersion", settings.getString("updateTextCheckedAppVersion", ""));
                }
                FleetApi.sendFsRequest(MainActivity.this, MainActivity.this, MainActivity.this, params, 13);
            }
        }).start();
    }
    
    /**
     * Clears Coil's memory and disk caches and the sharing directory off the UI thread, then
     * recreates the activity on the UI thread. A failure to clear the sharing directory is only
     * logged, so the recreate still happens.
     */
    private void clearCacheAndRecreate() {
        new Thread(new Runnable() {
            public void run() {
                ImageLoader imageLoader = Coil.imageLoader(MainActivity.this);
                // Either cache can be absent when the image loader was built without it, so each
                // one is checked before clearing.
                MemoryCache memoryCache = imageLoader.getMemoryCache();
                if (memoryCache != null) {
                    memoryCache.clear();
                }
                DiskCache diskCache = imageLoader.getDiskCache();
                if (diskCache != null) {
                    diskCache.clear();
                }
                try {
                    FleetApi.clearSharingDirectory(MainActivity.this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The activity may have been closed while the caches were being cleared;
                        // in that case the recreate is skipped.
                        if (isFinishing()) {
                            return;
                        }
                        // recreate activity (home) from scratch
                        FleetApi.sharedConfig = null;
                        // These static caches are nulled along with sharedConfig. onCreate in the
                        // new instance then finds them empty and requests the lookup values and
                        // accessories again, while bidCarIds and favoritesByCarId start empty.
                        FleetApi.cachedAccessories = null;
                        FleetApi.cachedBrands = null;
                        FleetApi.bidCarIds = null;
                        FleetApi.favoritesByCarId = null;
                        recreate();
                    }
                });
            }
        }).start();
    }
    
    /**
     * Defines the six home menu rows. Their "id" values (1, 16, 14, 17, 2, 7) are the ids onClick
     * dispatches on, so changing one here needs the same change there.
     */
    private void buildHomeMenu() {
        final ArrayList<HashMap<String, Object>> menuItems = new ArrayList<>();
        HashMap<String, Object> aanbodItem = new HashMap<>();
        aanbodItem.put("text", "Aanbod");
        aanbodItem.put("icon", R.drawable.ico_listview);
        aanbodItem.put("id", 1);
        menuItems.add(aanbodItem);
        
        HashMap<String, Object> bewaardBiedingenItem = new HashMap<>();
        bewaardBiedingenItem.put("text", "Biedingen en bewaard");
        bewaardBiedingenItem.put("iconTitle", "{fa-bookmark}");
        bewaardBiedingenItem.put("id", 16);
        menuItems.add(bewaardBiedingenItem);
        
        HashMap<String, Object> agendaItem = new HashMap<>();
        agendaItem.put("text", "Agenda");
        agendaItem.put("iconTitle", "{fa-calendar}");
        agendaItem.put("id", 14);
        menuItems.add(agendaItem);
        
        HashMap<String, Object> physicals = new HashMap<>();
        physicals.put("text", "Fysieke veiling bezoeken");
        physicals.put("icon", R.drawable.ico_physical_auctions);
        // The physical auctions row is red until the user has opened that screen once
        // (openPhysicalAuctions sets the flag). It is never red in debug mode or when the config
        // sets physicalAuctionsEnabled to "false". optString returns "" for a missing key, so a
        // config without the key still allows the highlight. Because onResume rebuilds the menu,
        // the red goes away on the first return from that screen.
        if (getSharedPreferences("settings", 0).getBoolean("didViewVisitPhysicalAuctions", false) == false
                && !FleetApi.isDebugMode()
                && !FleetApi.getConfig(this).optString("physicalAuctionsEnabled").equals("false")) {
            physicals.put("backgroundColor", FleetApi.getRedColor());
        }
        physicals.put("id", 17);
        menuItems.add(physicals);
        
        HashMap<String, Object> zoekAgentItem = new HashMap<>();
        zoekAgentItem.put("text", "Zoekagent");
        zoekAgentItem.put("iconTitle", "{fa-search}");
        zoekAgentItem.put("id", 2);
        menuItems.add(zoekAgentItem);
        
        HashMap<String, Object> settingsItem = new HashMap<>();
        settingsItem.put("text", "Instellingen");
        settingsItem.put("iconTitle", "{fa-cog}");
        settingsItem.put("id", 7);
        menuItems.add(settingsItem);
        
        addMenuRows(menuItems);
    }
    
    /**
     * Downloads the lookup values on a background thread. The URL comes from the config key for
     * the current server: "test", "acceptance", or otherwise the live key. The file name passed
     * here is the one onResponse type 9 later reads back into FleetApi.sharedConfig. Called from
     * onCreate when no config is loaded, and after each server choice in attemptLogin.
     */
    private void loadLookupValues() {
        new Thread(new Runnable() {
            public void run() {
                HashMap<String, String> extraArgs = new HashMap<>();
                String fileName = FleetApi.getLookupValuesFileName(MainActivity.this);
                if (FleetApi.getServerName(MainActivity.this).equals("test")) {
                    FleetApi.sendRequestFromMap(MainActivity.this, MainActivity.this, MainActivity.this, extraArgs, 9, FleetApi.getConfig(MainActivity.this).optString("fs_lookup_values_testserver"), fileName);
                } else if (FleetApi.getServerName(MainActivity.this).equals("acceptance")) {
                    FleetApi.sendRequestFromMap(MainActivity.this, MainActivity.this, MainActivity.this, extraArgs, 9, FleetApi.getConfig(MainActivity.this).optString("fs_lookup_values_acceptance_server"), fileName);
                } else {
                    FleetApi.sendRequestFromMap(MainActivity.this, MainActivity.this, MainActivity.this, extraArgs, 9, FleetApi.getConfig(MainActivity.this).optString("fs_lookup_values"), fileName);
                }
            }
        }).start();
    }
    
    /**
     * Shows the alert for a push stored in the "push" preferences. All four values are read first
     * and then the whole file is cleared, "handlePush" included, so the alert appears once and is
     * not repeated on recreation.
     */
    private void showPendingPushAlert() {
        final SharedPreferences pushSettings = getSharedPreferences("push", 0);
        String msgType = pushSettings.getString("type", "");
        String title = pushSettings.getString("title", "");
        String message = pushSettings.getString("message", "");
        String pushInfo = pushSettings.getString("pushInfo", "");
        {
            SharedPreferences.Editor pushEditor = pushSettings.edit();
            pushEditor.clear();
            pushEditor.apply();
        }
        // An empty type shows nothing and leaves pushHandled false, so the version-check dialogs
        // can still appear.
        if (msgType.length() > 0) {
            if (msgType.equals("spider")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
                builder.setMessage(message).setTitle(title).setNeutralButton("Negeren", null);
                builder.setPositiveButton("Bekijken", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Makes openSearchAgent show the search agent results instead of the
                        // search agent screen; the flag survives a login round trip.
                        pendingSpiderOpen = true;
                        if (FleetApi.hasCredentials(MainActivity.this)) {
                            openSearchAgent();
                        } else {
                            // runPendingAction runs it once login succeeds.
                            pendingAction = defaultAction_openSpiderWithoutMenu;
                            startLogin();
                        }
                    }
                });
                builder.create().show();
                FleetApi.trackEvent(this, "home", "alert geopend", "zoekagent");
            } else if (msgType.equals("object_change")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
                builder.setMessage(message).setTitle(title).setNeutralButton("Negeren", null);
                builder.create().show();
                FleetApi.trackEvent(this, "home", "alert geopend", "prijswijziging");
            } else if (msgType.equals("veiling")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
                builder.setMessage(message).setTitle(title).setNeutralButton("Negeren", null);
                builder.setPositiveButton("Bekijken", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Here pushInfo carries a slot id, so openAgendaOrSlot opens that slot's
                        // listing instead of the whole agenda.
                        pendingSlotId = String.valueOf(pushInfo);
                        if (FleetApi.hasCredentials(MainActivity.this)) {
                            openAgendaOrSlot();
                        } else {
                            pendingAction = defaultAction_agenda;
                            startLogin();
                        }
                    }
                });
                builder.create().show();
                FleetApi.trackEvent(this, "home", "alert geopend", "start veiling");
            } else if (msgType.equals("overbidden")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
                builder.setMessage(message).setTitle(title).setNeutralButton("Negeren", null);
                builder.setPositiveButton("Bod aanpassen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Here pushInfo carries the object ids, so openOffers opens the listing on
                        // those objects with bidding shown in the detail view.
                        pendingOverbidOpen = true;
                        pendingObjectIds = pushInfo;
                        if (FleetApi.hasCredentials(MainActivity.this)) {
                            openOffers();
                        } else {
                            pendingAction = defaultAction_overview;
                            startLogin();
                        }
                    }
                });
                builder.create().show();
                FleetApi.trackEvent(this, "home", "alert geopend", "overboden");
            } else {//algemene melding
                AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
                builder.setMessage(message).setTitle(title).setPositiveButton("OK", null);
                builder.create().show();
                FleetApi.trackEvent(this, "home", "alert geopend", "melding");
            }
            // Set for every non-empty type, the plain notice included, so onResponse type 13 adds
            // no update-text or stage dialog on top.
            pushHandled = true;
        }
    }
    
    /**
     * Null and empty input are rejected by TextUtils.isEmpty before the platform email pattern
     * runs; the pattern must match the whole string, not just a part of it.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
    
    /**
     * Opens the listing. After an "overbidden" push, both pending fields are set and consumed
     * here, so the listing opens on those objects with the bidding panel; any later plain open
     * shows the full listing.
     */
    private void openOffers() {
        final Intent offersIntent = new Intent(this, SearchResultsActivity.class);
        Bundle extras = new Bundle();
        if (pendingOverbidOpen && pendingObjectIds != null) {
            extras.putBoolean("showBiddingInDetailView", true);
            extras.putBoolean("showDetailsIfOneResult", true);
            extras.putBoolean("noToolBar", true);
            extras.putString("objectIds", pendingObjectIds);
            pendingOverbidOpen = false;
            pendingObjectIds = null;
        }
        extras.putString("differentPath", "/aanbod");
        offersIntent.putExtras(extras);
        startActivityForResult(offersIntent, 0);
    }
    
    private void openAgendaOrSlot() {
        // A null or empty slot id both mean no slot, so the whole agenda opens.
        if (pendingSlotId == null || pendingSlotId.equals("")) {
            final Intent agendaIntent = new Intent(this, AgendaActivity.class);
            Bundle agendaExtras = new Bundle();
            agendaIntent.putExtras(agendaExtras);
            startActivityForResult(agendaIntent, 0);
        } else {
            final Intent offersIntent = new Intent(this, SearchResultsActivity.class);
            Bundle incomingArgs = new Bundle();
            incomingArgs.putString("slotId", pendingSlotId);
            offersIntent.putExtras(incomingArgs);
            startActivityForResult(offersIntent, 0);
            // Cleared after use so the next Agenda tap shows the agenda rather than this slot
            // again.
            pendingSlotId = null;
        }
    }
    
    /**
     * Opens the listing in bids-and-saved mode without a toolbar; differentPath labels the screen
     * for tracking.
     */
    private void openWatchedBids() {
        final Intent offersIntent = new Intent(this, SearchResultsActivity.class);
        Bundle incomingArgs = new Bundle();
        incomingArgs.putBoolean("noToolBar", true);
        incomingArgs.putBoolean("mijnBiedingenEnBewaard", true);
        incomingArgs.putString("differentPath", "/biedingen & bewaard");
        offersIntent.putExtras(incomingArgs);
        startActivityForResult(offersIntent, 0);
    }
    
    /**
     * With pendingSpiderOpen set by a search agent push, this opens the search agent results;
     * otherwise it opens the search agent screen. The flag is reset either way.
     */
    private void openSearchAgent() {
        if (pendingSpiderOpen) {
            final Intent spiderIntent = new Intent(this, SearchResultsActivity.class);
            Bundle sArgs = new Bundle();
            sArgs.putBoolean("spider", true);
            sArgs.putBoolean("noToolBar", true);
            spiderIntent.putExtras(sArgs);
            startActivityForResult(spiderIntent, 0);
        } else {
            final Intent spiderIntent = new Intent(this, SpiderActivity.class);
            Bundle sArgs = new Bundle();
            spiderIntent.putExtras(sArgs);
            startActivityForResult(spiderIntent, 0);
        }
        pendingSpiderOpen = false;
    }
    
    /**
     * Clears the login through FleetApi and then refreshes the welcome text and the login link.
     */
    private void logout() {
        FleetApi.logout(this, this);
        updateLoginUi();
    }
    
    /**
     * Entry point for every start and new intent. A stored app link takes precedence over a
     * pending push, and the plain start path runs only when there is neither. pushHandled is reset
     * first, so a value from an earlier intent does not block this intent's version-check dialogs.
     */
    private void handleIncomingIntent(Intent intent) {
        pushHandled = false;
        if (handleStoredAppLink()) {
            pushHandled = true;
        } else {
            SharedPreferences pushSettings = getSharedPreferences("push", 0);
            if (pushSettings.getBoolean("handlePush", false)) {
                showPendingPushAlert();
            } else {//gewone normale start
                handleLoggedOutStart();
            }
        }
    }
    
    /**
     * Wires the phone, email, facebook and prices views to the first entry of the contact array. A
     * null or empty array, or a first entry that is not an object, leaves these views without
     * listeners. onActivityResult calls this again when a child returns result 105.
     */
    private void setupContactButtons() {
        JSONArray contactList = FleetApi.getContactArray(this);
        if (contactList != null) {
            JSONObject contactPrime = null;
            if (contactList.length() > 0) {
                contactPrime = contactList.optJSONObject(0);
            }
            if (contactPrime != null) {
                
                String contactId = contactPrime.optString("id");
                final String phone = contactPrime.optString("tel");
                String phoneForDisplay = contactPrime.optString("telForDisplay");
                // With no display form the raw number is shown; for example "telForDisplay" "" and
                // "tel" "0201234567" show "0201234567".
                final String phoneDisplay = phoneForDisplay.length() == 0 ? phone : phoneForDisplay;
                final String email = contactPrime.optString("email");
                contactPrime.optString("twitter");
                final String facebook = contactPrime.optString("facebook");
                
                findViewById(R.id.tel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(MainActivity.this));
                        // The dialog shows the number, and only the "Bellen" button opens the
                        // dialer, prefilled with the raw number. ACTION_DIAL needs no call
                        // permission.
                        builder.setMessage("U kunt ons bereiken via\n" + phoneDisplay).setNeutralButton("Bellen", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                    intent.setData(Uri.parse("tel:" + phone));
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    FleetApi.showMessageDialog(MainActivity.this, "Er is geen telefoon-app gevonden");
                                }
                            }
                        });
                        builder.setNegativeButton("OK", null);
                        builder.create().show();
                        FleetApi.trackEvent(MainActivity.this, "Contact", "Tapped tel button", contactId);
                        FleetApi.trackEvent(MainActivity.this, "home", "actie", "telefoon");
                    }
                });

                findViewById(R.id.email).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                        // A mailto URI with a fixed subject opens the mail app; a device without
                        // one gets a message.
                        emailIntent.setData(Uri.parse("mailto:" + email + "?subject=" + "Contact vanuit app"));
                        try {
                            startActivity(emailIntent);
                        } catch (ActivityNotFoundException e) {
                            FleetApi.showMessageDialog(MainActivity.this, "Er is geen e-mail app geïnstalleerd.");
                        }
                        FleetApi.trackEvent(MainActivity.this, "Contact", "Tapped email button", contactId);
                        FleetApi.trackEvent(MainActivity.this, "home", "actie", "email");
                    }
                });

                findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The facebook link from the contact entry opens inside WebViewActivity
                        // instead of an external browser.
                        Intent facebookIntent = new Intent(MainActivity.this, WebViewActivity.class);
                        Bundle args = new Bundle();
                        args.putString("urlToLoad", facebook);
                        args.putInt("type", WebViewActivity.defaultType);
                        args.putString("differentPath", "/facebook");
                        facebookIntent.putExtras(args);
                        startActivityForResult(facebookIntent, 0);
                        FleetApi.trackEvent(MainActivity.this, "home", "actie", "facebook");
                    }
                });

                findViewById(R.id.prices).setOnClickListener(new View.OnClickListener() {
                    // Removes the spinner that onClick adds to the fragment container; it is
                    // passed as the download's completion callback.
                    private void removeProgressBar()
                    {
                        RelativeLayout viewRoot = findViewById(R.id.fragmentContainer);
                        UiHelper.removeProgressBar(viewRoot);
                    }
                    @Override
                    public void onClick(View v) {
                        String url = FleetApi.getConfig(MainActivity.this).optString("pricesUrl");
                        // A URL ending in ".pdf" in any letter case, such as "list.PDF", is
                        // downloaded while a spinner shows until the callback runs. Any other URL
                        // opens in the browser.
                        if (url.toLowerCase().endsWith(".pdf")) {
                            UiHelper.addCenteredProgressBar(MainActivity.this, findViewById(R.id.fragmentContainer));
                            UiHelper.downloadPdfInBackground(MainActivity.this, url, "Veilex Prijslijst", () -> removeProgressBar());
                        } else {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Shows the stored username when logged in and a generic welcome otherwise, and switches the
     * login link between "Uitloggen" and "Inloggen".
     */
    private void updateLoginUi() {
        boolean loggedIn = FleetApi.hasCredentials(this);
        
        TextView loginForm = (TextView) findViewById(R.id.loginForm);
        
        TextView welcomeSpace = findViewById(R.id.welcomeSpace);
        // Espresso test runs always get the generic welcome, so the text does not depend on the
        // stored account.
        if (loggedIn && !FleetApi.isEspressoTest()) {
            String username = (String) Hawk.get("username");
            welcomeSpace.setText("Welkom " + username);
        } else {
            welcomeSpace.setText("Welkom bij de Veilex Veiling app");
        }
        
        SpannableString message = new SpannableString(loggedIn ? "Uitloggen" : "Inloggen");
        // The span covers the whole text, so the link is underlined from end to end.
        message.setSpan(new UnderlineSpan(), 0, message.length(), 0);
        loginForm.setText(message);
    }
    
    /**
     * The label shows the current server's label. It is visible only when the hidden server switch
     * is on or the server is not "live". attemptLogin calls this after a server choice, and
     * onClick after toggling the switch.
     */
    private void updateVersionLabel() {
        String versionString = "v4.9 " + FleetApi.getServerLabel(this);
        ((TextView) findViewById(R.id.versionNumber)).setText(versionString);
        
        SharedPreferences settings = getSharedPreferences("settings", 0);
        boolean toShow =
                settings.getBoolean("showServerSwitch", false) == true
                        || !FleetApi.getServerName(this).equals("live");
        if (toShow) {
            findViewById(R.id.versionNumber).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.versionNumber).setVisibility(View.GONE);
        }
    }
    
    /**
     * Opens the stage screen for a slot; the "stage became active" dialog in onResponse uses it.
     */
    private void openStage(String slotId) {
        final Intent stageIntent = new Intent(this, StageActivity.class);
        Bundle extras = new Bundle();
        extras.putString("slotId", slotId);
        stageIntent.putExtras(extras);
        startActivityForResult(stageIntent, 0);
    }
    
    /**
     * Opens one object's details. With credentials, it opens the listing filtered to this id,
     * which shows the details directly when that is the only result. Without credentials, the id
     * and action 5 are stored and login starts; after login, runPendingAction calls back here and
     * the id is cleared.
     */
    private void openObject(String objectId) {
        boolean isIn = FleetApi.hasCredentials(this);
        
        if (isIn) {
            //show detail page
        } else {
            pendingObjectId = objectId;
            pendingAction = defaultAction_watchedBids - 1;
            startLogin();
        }
        
        if (isIn) {
            pendingObjectId = null;
            final Intent nextIntent = new Intent(this, SearchResultsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("objectIds", objectId);
            bundle.putBoolean("noToolBar", true);
            bundle.putBoolean("showDetailsIfOneResult", true);
            
            nextIntent.putExtras(bundle);
            startActivityForResult(nextIntent, 0);
        }
    }
    
    /**
     * Every login entry point in this class goes through here.
     */
    private void startLogin() {
        attemptLogin(true);
    }
    
    /**
     * Either logs in again silently with the stored values or asks the user for them; both paths
     * end with a type 5 reply in onResponse.
     */
    private void attemptLogin(boolean firstLogin) {
        // This is the silent re-login path. It needs stored username and password values, and the
        // same condition under which onResponse stores them. Otherwise the user picks a
        // server (when the switch is on) or gets the login dialog.
        if (FleetApi.isLoggedIn(this)
                && Hawk.contains("username") && Hawk.contains("password")) {
            final String username = (String) Hawk.get("username");
            final String password = (String) Hawk.get("password");
            // Reset here too, as showLoginDialog does, so an earlier cancel doesn't swallow this reply.
            loginCancelled = false;
            
            // The thread starts only after the loading dialog exists, so progressDialog is already
            // set before any reply could dismiss it.
            final Thread requestThread = new Thread(new Runnable() {
                public void run() {
                    FleetApi.sendLogin(MainActivity.this, MainActivity.this, MainActivity.this, 5, username, password);
                }
            });
            
            progressDialog = FleetApi.showLoadingDialog(this, "Controleren van gegevens...", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Interrupting the thread may not stop a request already in flight. That is
                    // why loginCancelled is also set, so onResponse ignores a late reply.
                    requestThread.interrupt();
                    progressDialog = null;
                    loginCancelled = true;
                }
            }, false, false);
            requestThread.start();
        } else {
            // Only with the hidden switch on (ten logo taps) does the user pick a server first.
            // Each choice stores the server, reloads that server's lookup values, updates the
            // version label and then shows the login dialog.
            if (getSharedPreferences("settings", 0).getBoolean("showServerSwitch", false) == true) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(FleetApi.getDialogContext(this));
                builder1.setMessage("Op welke server wilt u inloggen?")
                        .setNeutralButton("Live", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                FleetApi.setServerName(MainActivity.this, "live");
                                loadLookupValues();
                                updateVersionLabel();
                                showLoginDialog();
                            }
                        });
                builder1.setPositiveButton("Acceptatie", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FleetApi.setServerName(MainActivity.this, "acceptance");
                        loadLookupValues();
                        updateVersionLabel();
                        showLoginDialog();
                    }
                });
                builder1.setNegativeButton("Test", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FleetApi.setServerName(MainActivity.this, "test");
                        loadLookupValues();
                        updateVersionLabel();
                        showLoginDialog();
                    }
                });
                builder1.create().show();
            } else {
                showLoginDialog();
            }
        }
    }
    
    /**
     * Asks first-time users what kind of customer they are. Private users and businesses without
     * an account only get information, and their pending action is cleared. Existing business
     * customers go to login with the pending action kept, so runPendingAction opens the screen
     * they tapped. Users who logged in before skip straight to login.
     */
    private void showOnboarding() {
        SharedPreferences settings = getSharedPreferences("settings", 0);
        if (!settings.getBoolean("loggedInFSBefore", false)) {
            final TextInputDialogBuilder builder = new TextInputDialogBuilder(MainActivity.this);
            builder.addLabel("Veilex is marktleider op het gebied van online autoveilingen en biedt u de mogelijkheid om via uw smartphone auto’s te kopen. Om van deze App gebruik te maken vragen wij u eerst om hieronder een keuze te maken.");
            builder.addButton("Ik ben een particulier", new ClickCallback() {
                public void onClick(View v) {
                    final TextInputDialogBuilder builder1 = new TextInputDialogBuilder(MainActivity.this);
                    builder1.addLabel("Bedankt voor uw interesse in de Veilex Veiling app. Echter is deze App momenteel alleen nog beschikbaar voor autobedrijven met een RDW en KVK nummer. Wij hopen u in de toekomst te mogen verwelkomen op één van onze veilingen.");
                    builder1.addButton("OK", new ClickCallback() {
                        public void onClick(View v) {
                        }
                    });
                    builder1.showDialog("");
                    pendingAction = defaultAction_generalFast;
                }
            });
            builder.addButton("Zakelijke klant, maar nog geen relatie", new ClickCallback() {
                public void onClick(View v) {
                    final TextInputDialogBuilder builder1 = new TextInputDialogBuilder(MainActivity.this);
                    builder1.addLabel("Bedankt voor uw interesse in de Veiling app van Veilex. Om toegang te krijgen tot het veilingplatform moet u zich eerst aanmelden. Hiervoor heeft u een geldig RDW en KVK nummer nodig. Neem contact met ons op om u aan te melden bij Veilex.");
                    builder1.addButton("Bel direct naar Veilex", new ClickCallback() {
                        public void onClick(View v) {
                            // Same first-contact lookup as setupContactButtons, but it dials
                            // straight away without the confirmation dialog; a missing or empty
                            // contact list does nothing.
                            JSONArray contactList = FleetApi.getContactArray(MainActivity.this);
                            if (contactList != null) {
                                JSONObject contactPrime = null;
                                if (contactList.length() > 0) {
                                    contactPrime = contactList.optJSONObject(0);
                                }
                                if (contactPrime != null) {
                                    String contactId = contactPrime.optString("id");
                                    String phone = contactPrime.optString("tel");
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        intent.setData(Uri.parse("tel:" + phone));
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        FleetApi.showMessageDialog(MainActivity.this, "Er is geen telefoon-app gevonden");
                                    }
                                    FleetApi.trackEvent(MainActivity.this, "Contact", "Tapped tel button", contactId);
                                }
                            }
                        }
                    });
                    builder1.addButton("Mail mij de aanmeldlink", new ClickCallback() {
                        public void onClick(View v) {
                            // Opens the email input; the sign-up link request and its reply follow
                            // in requestAccessLink and onResponse type 8.
                            requestAccessLink();
                        }
                    });
                    builder1.addButton("Annuleren", null);
                    builder1.showDialog("Welkom bij de Veilex Veiling app");
                    pendingAction = defaultAction_generalFast;
                }
            });
            builder.addButton("Zakelijke klant en reeds aangemeld", new ClickCallback() {
                public void onClick(View v) {
                    startLogin();
                }
            });
            builder.showDialog("Welkom bij de Veilex Veiling app");
        } else {
            startLogin();
        }
    }
    
    /**
     * Lists the bundled library licenses, each with its raw resource id, sorted by title before
     * ListDialog shows them.
     */
    private void showLicenses() {
        ArrayList<HashMap<String, Object>> licenseItems = new ArrayList<>();
        {
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("title", "ZXing");
            entry.put("licenseRawResourceId", R.raw.lic_libs9zxing);
            licenseItems.add(entry);
        }
        {
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("title", "Iconify");
            entry.put("licenseRawResourceId", R.raw.lic_libs9iconify);
            licenseItems.add(entry);
        }
        {
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("title", "Coil");
            entry.put("licenseRawResourceId", R.raw.lic_libs9coil);
            licenseItems.add(entry);
        }
        {
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("title", "StfalconImageViewer");
            entry.put("licenseRawResourceId", R.raw.lic_libs9stfalconimageviewer);
            licenseItems.add(entry);
        }
        {
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("title", "Hawk");
            entry.put("licenseRawResourceId", R.raw.lic_libs9hawk);
            licenseItems.add(entry);
        }
        // Case-sensitive String.compareTo orders them Coil, Hawk, Iconify, StfalconImageViewer,
        // ZXing. An entry without a title would throw here.
        Collections.sort(licenseItems, new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
                return ((String) lhs.get("title")).compareTo((String) rhs.get("title"));
            }
        });
        
        ListDialog licenseDialog = new ListDialog(this);
        licenseDialog.showList(licenseItems);
    }
    
    /**
     * Shows the username and password dialog. onLogin sends the login on its own thread behind a
     * cancelable loading dialog, and the reply is onResponse type 5.
     */
    private void showLoginDialog() {
        loginCancelled = false;
        LoginDialogBuilder loginDialogBuilder = new LoginDialogBuilder(FleetApi.getDialogContext(this));
        loginDialogBuilder.listener = new LoginCallback() {
            @Override
            public void onLogin(final String username, final String password) {
                final Thread requestThread = new Thread(new Runnable() {
                    public void run() {
                        FleetApi.sendLogin(MainActivity.this, MainActivity.this, MainActivity.this, 5, username, password);
                    }
                });
                // Cancelling interrupts the thread and sets loginCancelled, so a reply that still
                // arrives is ignored and finds no dialog left to dismiss.
                progressDialog = FleetApi.showLoadingDialog(MainActivity.this, "Controleren van gegevens...", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        requestThread.interrupt();
                        progressDialog = null;
                        loginCancelled = true;
                    }
                }, false, false);
                requestThread.start();
            }
        };
        loginDialogBuilder.setTitle("Veilex login")
                .setMessage("Wachtwoord vergeten? Neem contact met ons op via de website.")
                .setPositiveButton("Inloggen", null)
                .setNegativeButton("Annuleren", null);
        loginDialogBuilder.buildDialog();
    }
    
    /**
     * Opens the agenda showing only active physical auctions; reached through pending action 7.
     */
    private void openAgendaPhysicalFilter() {
        final Intent agendaIntent = new Intent(this, AgendaActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("filterOnPhysicalAuctionsActive", true);
        agendaIntent.putExtras(extras);
        startActivityForResult(agendaIntent, 0);
    }
    
    /**
     * Asks for the email address that the sign-up link goes to.
     */
    private void requestAccessLink() {
        
        final TextInputDialogBuilder builder = new TextInputDialogBuilder(MainActivity.this);
        builder.addLabel("Uw e-mailadres:");
        EmailInputDialog input = new EmailInputDialog() {
            @Override
            public void onInput(View view, String value) {
                if (value != null) {
                    value = value.trim();
                }
                if (value != null && value.length() != 0) {
                    // An invalid address shows an error whose OK reopens this input dialog.
                    if (isValidEmail(value) == false) {
                        final TextInputDialogBuilder builder1 = new TextInputDialogBuilder(MainActivity.this);
                        builder1.addLabel("Voer een geldig e-mailadres in");
                        builder1.addButton("OK", new ClickCallback() {
                            public void onClick(View v) {
                                requestAccessLink();
                            }
                        });
                        builder1.showDialog("");
                    } else {
                        final String email = value;
                        Thread requestThread = new Thread(new Runnable() {
                            public void run() {
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("function", "sendLink");
                                params.put("email", email);
                                // Reply arrives as onResponse type 8, which acts only while
                                // progressDialog is set.
                                FleetApi.sendFsRequest(MainActivity.this, MainActivity.this, MainActivity.this, params, 8);
                            }
                        });
                        progressDialog = FleetApi.showLoadingDialog(MainActivity.this, "Bezig met versturen...", null, true, true);
                        requestThread.start();
                    }
                }
            }
        };
        builder.addInput(input);
        builder.addButton("Versturen", new ClickCallback() {
            public void onClick(View v) {
                String text = builder.getInputText();
                // The send button runs the typed text through the same onInput checks.
                input.onInput(v, text);
            }
        });
        builder.addButton("Annuleren", null);
        builder.showDialog("Mail mij de aanmeldlink");
    }
    
    /**
     * Records that the physical auctions screen has been seen, which drops the red highlight from
     * its menu row on the next buildHomeMenu. The screen opens with physicalAuctionsRequestCode so
     * onActivityResult can recognise its result.
     */
    private void openPhysicalAuctions() {
        
        {
            SharedPreferences settings = getSharedPreferences("settings", 0);
            if (settings.getBoolean("didViewVisitPhysicalAuctions", false) == false) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("didViewVisitPhysicalAuctions", true);
                editor.apply();
            }
        }
        
        final Intent nextIntent = new Intent(this, VisitPhysicalAuctionsActivity.class);
        Bundle bundle = new Bundle();
        nextIntent.putExtras(bundle);
        startActivityForResult(nextIntent, physicalAuctionsRequestCode);
    }
    
    /**
     * Handles results from child screens. The QR warning is hidden on every return. Result code
     * 105 from any child is checked first, then the physical auctions request code, then the
     * barcode scanner.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (findViewById(R.id.qrCodeWarning) != null) {
            findViewById(R.id.qrCodeWarning).setVisibility(View.GONE);
        }
        
        if (resultCode == 105) {
            setupContactButtons();
            // A 105 result must carry data with an "objectId" extra, or this line fails.
            openObject(data.getExtras().getString("objectId"));
        } else if (requestCode == physicalAuctionsRequestCode) {
            if (data != null && data.getBooleanExtra("requestForShowPhysicalAuctions", false)) {
                // Action 7 opens the agenda filtered to physical auctions: at once with
                // credentials, otherwise after onboarding and login.
                pendingAction = defaultAction_agenda + 5;
                
                if (FleetApi.hasCredentials(this)) {
                    runPendingAction();
                } else {
                    showOnboarding();
                }
            }
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {//barcode scanner result
            IntentResult activityResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (activityResult != null) {
                String contents = activityResult.getContents();
                if (contents != null) {
                    // The scanned text is parsed as a deep link, and a code without
                    // "appSpecificType" is ignored. "open" does nothing, "object" opens that
                    // object, and any other type, "unknown" included, shows the update dialog.
                    HashMap<String, String> result = FleetApi.parseDeepLinkCode(contents, this);
                    if (result.containsKey("appSpecificType")) {
                        String linkType = result.get("appSpecificType");
                        
                        if (linkType.equals("open")) {
                            // no action for plain open links
                        } else if (linkType.equals("object")) {
                            openObject(result.get("appSpecificId"));
                        } else {
                            FleetApi.showUpdateDialog(this);
                        }
                    }
                }
            }
        }
        
    }
    
    /**
     * Dispatches taps by view id: the logo, the menu row ids built in buildHomeMenu, and the fixed
     * login and info links. Menu screens that need an account open directly with credentials.
     * Otherwise the matching pendingAction is stored and onboarding starts, and runPendingAction
     * opens the screen after login.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imageLogo) {
            Calendar cal = lastTapTime;
            // A new window starts when there is no earlier tap or the window's first tap is more
            // than 30000 ms old. Later taps do not extend the window, so all ten taps must fall
            // within 30 seconds of the first.
            if (cal == null || ((cal.getTimeInMillis()) + 30000 < ((new GregorianCalendar()).getTimeInMillis()))) {
                lastTapTime = new GregorianCalendar();
                tapCount = 0;
            }
            // The count goes 1, 2, ... 10, and the tenth tap (10 > 9) flips the switch and resets
            // both counters.
            if (++tapCount > 9) {
                lastTapTime = null;
                tapCount = 0;
                SharedPreferences settings = getSharedPreferences("settings", 0);
                // This reads as (!stored) == true, which is simply the negation of the stored
                // value: off becomes on and on becomes off.
                boolean showServerSwitch = !settings.getBoolean("showServerSwitch", false) == true;
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("showServerSwitch", showServerSwitch);
                editor.apply();
                String message = showServerSwitch ? "Server switch bij inloggen: AAN" : "Server switch bij inloggen: UIT";
                UiHelper.showMessageWithOption(this, message, Toast.LENGTH_SHORT, true);
                updateVersionLabel();
            }
        } else if (id == 1) {
            
            FleetApi.trackEvent(this, "home", "navigatie", "aanbod");
            if (FleetApi.hasCredentials(this)) {
                openOffers();
            } else {
                // Stored before onboarding so runPendingAction can open the listing once login
                // succeeds.
                pendingAction = defaultAction_overview;
                
                boolean loggedIn = FleetApi.hasCredentials(this);
                if (!loggedIn) {
                    showOnboarding();
                } else {
                    startLogin();
                }
            }
        } else if (id == 14) {
            
            FleetApi.trackEvent(this, "home", "navigatie", "agenda");
            if (FleetApi.hasCredentials(this)) {
                openAgendaOrSlot();
            } else {
                pendingAction = defaultAction_agenda;
                
                boolean loggedIn = FleetApi.hasCredentials(this);
                if (!loggedIn) {
                    showOnboarding();
                } else {
                    startLogin();
                }
            }
        } else if (id == 16) {
            
            FleetApi.trackEvent(this, "home", "navigatie", "biedingen en bewaard");
            if (FleetApi.hasCredentials(this)) {
                openWatchedBids();
            } else {
                pendingAction = defaultAction_watchedBids;
                
                boolean loggedIn = FleetApi.hasCredentials(this);
                if (!loggedIn) {
                    showOnboarding();
                } else {
                    startLogin();
                }
            }
        } else if (id == 15) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
            builder.setMessage("todo").setTitle("").setPositiveButton("OK", null);
            builder.create().show();
        } else if (id == 2) {
            
            FleetApi.trackEvent(this, "home", "navigatie", "zoekagent");
            if (FleetApi.hasCredentials(this)) {
                openSearchAgent();
            } else {
                pendingAction = defaultAction_openSpiderWithoutMenu;
                
                boolean loggedIn = FleetApi.hasCredentials(this);
                if (!loggedIn) {
                    showOnboarding();
                } else {
                    startLogin();
                }
            }
        } else if (id == 8) {
            FleetApi.trackEvent(this, "home", "navigatie", "qr-scanner");
            IntentIntegrator scanner = new IntentIntegrator(this);
            // IntentIntegrator returns an install prompt when no scanner app is present and null
            // when the scan has started. The prompt's title, message and button texts are replaced
            // with Dutch ones.
            AlertDialog dialog = scanner.initiateScan(IntentIntegrator.QR_CODE_TYPES);
            if (dialog != null) {
                dialog.setTitle("Barcode Scanner installeren?");
                dialog.setMessage("Om barcodes te kunnen scannen, moet Barcode Scanner worden geïnstalleerd. Wilt u dat nu doen?");
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("Ja");
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText("Nee");
            } else {
                // Shown while the scan runs; onActivityResult hides it again on return.
                if (findViewById(R.id.qrCodeWarning) != null) {
                    findViewById(R.id.qrCodeWarning).setVisibility(View.VISIBLE);
                }
            }
        } else if (id == 7) {
            
            FleetApi.trackEvent(this, "home", "navigatie", "instellingen");
            final Intent settingsIntent = new Intent(this, SettingsActivity.class);
            Bundle extras = new Bundle();
            settingsIntent.putExtras(extras);
            startActivityForResult(settingsIntent, 0);
        } else if (id == 18) {
            // Id 18 clears the image caches and rebuilds the home screen from scratch.
            clearCacheAndRecreate();
        } else if (id == 19) {
            SharedPreferences settings = getSharedPreferences("settings", 0);
            SharedPreferences.Editor editor = settings.edit();
            // Forgetting loggedInFSBefore makes showOnboarding offer the full customer-type choice
            // again.
            editor.remove("loggedInFSBefore");
            editor.apply();
            showOnboarding();
        } else if (id == 17) {
            // Id 17 is the physical auctions menu row.
            openPhysicalAuctions();
        } else if (id == 9 || id == 10) {
        } else if (id == R.id.loginForm) {//inloggen of uitloggen
            boolean loggedIn = FleetApi.hasCredentials(this);
            if (loggedIn) {
                logout();
            } else {
                // Logging in through the link opens no screen afterwards.
                pendingAction = defaultAction_generalFast;
                
                startLogin();
            }
        } else if (id == R.id.info) {
            // Three entries whose list position maps back into sections, where "key" selects the
            // action.
            final ArrayList<KeyValueItem> sections = new ArrayList<>();
            
            Hashtable<String, String> infoAndContactItem = new Hashtable<>();
            infoAndContactItem.put("key", "infoAndContactBtn");
            infoAndContactItem.put("title", "Info en contact ontwikkelaar");
            sections.add(new KeyValueItem(infoAndContactItem, "title"));
            
            Hashtable<String, String> privacyPolicyItem = new Hashtable<>();
            privacyPolicyItem.put("key", "privacyPolicy");
            privacyPolicyItem.put("title", "Privacybeleid");
            sections.add(new KeyValueItem(privacyPolicyItem, "title"));
            
            Hashtable<String, String> licenseBtnItem = new Hashtable<>();
            licenseBtnItem.put("key", "licenseBtn");
            licenseBtnItem.put("title", "Licenties");
            sections.add(new KeyValueItem(licenseBtnItem, "title"));
            
            ItemListAdapter adapter = new ItemListAdapter(this, R.layout.item_arrow, sections);
            AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
            builder.setTitle("v4.9" + " van deze app is ontwikkeld door Appwerk Studio");
            builder.setNegativeButton("Sluiten", null);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    KeyValueItem item = sections.get(position);
                    String key = (String) item.getValues().get("key");
                    if (key.equals("infoAndContactBtn")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appwerk.example")));
                    } else if (key.equals("licenseBtn")) {
                        showLicenses();
                    } else if (key.equals("privacyPolicy")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appwerk.example/privacybeleid.pdf")));
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            // Removes the separators between the arrow items.
            dialog.getListView().setDividerHeight(0);
            dialog.show();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        UiHelper.resetState(this);
    }
    
    /**
     * Sets up the home layout and starts the loads. The static FleetApi caches are requested only
     * when empty, so they survive a plain recreation; clearCacheAndRecreate nulls them to force a
     * reload.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        
        // Navigation bar color needs API 27. The divider color and light navigation bar call
        // need API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            getWindow().setNavigationBarColor(FleetApi.getPrimaryColorValue());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                getWindow().setNavigationBarDividerColor(FleetApi.getPrimaryColorValue());
                UiHelper.setLightNavigationBar(false, this);
            }
        }
        
        FleetApi.setTransparentWindow(this);
        FleetApi.lockOrientationIfSmall(this);
        findViewById(R.id.imageLogo).setOnClickListener(this);
        setupContactButtons();
        
        // Turns the icon markup in the four contact texts into glyphs.
        Iconify.addIcons(
                (TextView) findViewById(R.id.tel),
                (TextView) findViewById(R.id.email),
                (TextView) findViewById(R.id.facebook),
                (TextView) findViewById(R.id.prices));
        
        FleetApi.applyLinkStyle(this, (TextView) findViewById(R.id.loginForm));
        FleetApi.applyLinkStyle(this, (TextView) findViewById(R.id.versionNumber));
        FleetApi.applyLinkStyle(this, (TextView) findViewById(R.id.welcomeSpace));
        FleetApi.applyLinkStyle(this, (TextView) findViewById(R.id.info));
        findViewById(R.id.loginForm).setOnClickListener(this);
        findViewById(R.id.info).setOnClickListener(this);
        
        // Intent handling runs before the first onResume, so pushHandled is already set when the
        // version check that reads it starts.
        handleIncomingIntent(getIntent());
        updateVersionLabel();
        
        if (FleetApi.sharedConfig == null) {
            loadLookupValues();
        }
        if (FleetApi.cachedAccessories == null) {
            new Thread(new Runnable() {
                public void run() {
                    // Requests the accessory list as type 10 with file name "accessories.xml";
                    // onResponse caches the list and preloads the images.
                    FleetApi.sendRequestNoMap(MainActivity.this, MainActivity.this, FleetApi.getConfig(MainActivity.this).optString("accessories"), "accessory", 10, "accessories.xml");
                }
            }).start();
        }
        
        NotificationHelper.fetchFcmToken(this);//just do it once at start
        
        {
            SharedPreferences settings = getSharedPreferences("settings", 0);
            // One-time wipe of the whole cache directory, guarded by a settings flag so later
            // starts skip it.
            if (settings.getBoolean("didClearCachePreCoil", false) == false) {//if cache is not cleared for non-coil
                FleetApi.deleteRecursively(getCacheDir());
                settings.edit().putBoolean("didClearCachePreCoil", true).apply();
            }
        }
    }
    
    /**
     * A new intent to the running instance goes through the same link and push handling as a fresh
     * start.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);//without this no new data on recreation from intent action
        handleIncomingIntent(intent);
    }
    
    /**
     * Runs on every return to home. It rebuilds the menu so the physical auctions highlight
     * reflects the latest flag, cancels this app's notifications, refreshes the login texts,
     * counts a use for the rating prompt, and starts the version-check chain that continues in
     * onResponse.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        buildHomeMenu();
        
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
        
        updateLoginUi();
        
        AppRater.countUseIfDue(this);
        FleetApi.trackScreen(this, "home");
        
        checkAppVersion();
    }
    
    @Override
    public void onResponse(HashMap<String, Object> data, int type) {
        if (type == 5) {//login
            // A reply after cancellation is dropped: no login state is stored and no pending
            // action runs.
            if (loginCancelled) {
                // login was cancelled while loading
            } else if (data.get("status").equals("ok")) {
                String username = (String) data.get("username");
                String password = (String) data.get("password");
                if (FleetApi.isLoggedIn(MainActivity.this)) {
                    Hawk.put("username", username);
                    Hawk.put("password", password);
                }
                FleetApi.trackEvent(this, "Home", "Login", username);
                updateLoginUi();
                // loggedInFSBefore lets later starts skip onboarding. commit writes synchronously
                // before runPendingAction opens another screen.
                SharedPreferences settings = getSharedPreferences("settings", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("loggedInFSBefore", true);
                editor.putString("lastServer", FleetApi.getServerName(MainActivity.this));
                editor.commit();
                runPendingAction();
            } else if (data.get("status").equals("invalidCredentials")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
                builder.setMessage("De gebruikersnaam en/of het wachtwoord zijn incorrect.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK starts login again, which shows the dialog once more unless a silent
                        // re-login applies.
                        startLogin();
                    }
                });
                builder.create().show();
                updateLoginUi();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
                builder.setMessage("Er trad een onbekende fout op tijdens het inloggen.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                        startLogin();
                    }
                });
                builder.create().show();
                updateLoginUi();
            }
            // Dismissed for every login outcome; after a cancel it is already null.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } else if (type == 8) {//request link
            // The reply is acted on only while the loading dialog is set. On failure, OK reopens
            // the email input.
            if (progressDialog != null) {
                progressDialog.dismiss();
                String status = (String) data.get("status");
                if (status.equals("ok")) {
                    TextInputDialogBuilder builder1 = new TextInputDialogBuilder(MainActivity.this);
                    builder1.addLabel("De aanmeldlink is zojuist verstuurd naar het opgegeven e-mailadres.");
                    builder1.addButton("OK", null);
                    builder1.showDialog("");
                } else {
                    TextInputDialogBuilder builder1 = new TextInputDialogBuilder(MainActivity.this);
                    builder1.addLabel("Er trad een fout op tijdens het versturen van de aanmeldlink. Probeer het later nog eens.");
                    builder1.addButton("OK", new ClickCallback() {
                        public void onClick(View v) {
                            requestAccessLink();
                        }
                    });
                    builder1.showDialog("");
                }
            }
        } else if (type == 12) {//didStageRecentlyBecomeActive
            String status = (String) data.get("status");
            if (status.equals("ok")) {
                // "1" means a stage has just become active. shownStageIds prevents repeats:
                // replies naming slot "A" on two resumes show the dialog only the first time.
                // Without an active stage the rating prompt may appear instead, so one reply leads
                // to at most one of these dialogs.
                if (data.get("stageRecentlyBecameActive").equals("1")) {
                    final String slotId = (String) data.get("slotId");
                    if (shownStageIds != null && shownStageIds.contains(slotId)) {
                        return;
                    }
                    if (shownStageIds == null) {
                        shownStageIds = new ArrayList<>();
                    }
                    shownStageIds.add(slotId);
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
                    builder.setTitle((String) data.get("title"));
                    builder.setMessage("De afloop van '" + data.get("stageTitle") + "' is begonnen!");
                    builder.setPositiveButton("Tonen", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            FleetApi.trackEvent(MainActivity.this, "home", "podium wordt geopend", slotId);
                            openStage(slotId);
                        }
                    });
                    builder.setNeutralButton("Annuleren", null);
                    builder.create().show();
                    FleetApi.trackEvent(this, "home", "podium notificatie getoond", slotId);
                } else {
                    AppRater.promptIfNeeded(this);
                }
            } else if (status.equals("invalidCredentials")) {
                // The stored credentials were rejected, so the user is logged out and told to log
                // in again.
                logout();
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Uw inloggegevens zijn niet meer geldig. U wordt nu uitgelogd en kunt daarna opnieuw inloggen.").setPositiveButton("OK", null);
                builder.create().show();
            }
        } else if (type == 9) {//lookupValues
            String status = ((String) data.get("status"));
            // On success the lookup values are read back from the same file name the request used.
            // If the read returns null, the previous sharedConfig stays.
            if (status.equals("ok")) {
                String fileName = FleetApi.getLookupValuesFileName(this);
                
                JSONObject savedConfig = FleetApi.readCachedJson(this, fileName);
                if (savedConfig != null) {
                    FleetApi.sharedConfig = savedConfig;
                }
            }
        } else if (type == 10) {//accessories
            String status = ((String) data.get("status"));
            if (status.equals("ok")) {
                ArrayList<HashMap<String, Object>> response = (ArrayList<HashMap<String, Object>>) data.get("list");
                FleetApi.cachedAccessories = response;
                // Each accessory with a non-empty imageURL is queued in Coil so its image is
                // already cached when a screen shows it.
                if (response != null) {
                    ImageLoader imageLoader = Coil.imageLoader(MainActivity.this);
                    for (int i = 0; i < response.size(); i++) {
                        HashMap<String, Object> item = response.get(i);
                        String accImgUrl = (String) item.get("imageURL");
                        if (accImgUrl != null && !accImgUrl.isEmpty()) {
                            // preload the accessory image
                            imageLoader.enqueue(new ImageRequest.Builder(MainActivity.this).data(accImgUrl).build());
                        }
                    }
                }
            }
        } else if (type == 13) {//checkVersion
            String status = ((String) data.get("status"));
            if (status.equals("ok")) {
                String versionIsSupported = (String) data.get("versionIsSupported");
                // "0" means this version is no longer supported. The dialog offers only the
                // update, and both the update button and cancelling close the activity. The store
                // app URI is tried first, then the store web page if no app handles it.
                if (versionIsSupported.equals("0")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(MainActivity.this));
                    builder.setMessage("De geïnstalleerde versie van de app wordt niet langer ondersteund.").setPositiveButton("Update downloaden", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String appPackageName = getApplicationContext().getPackageName();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            finish();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                    builder.create().show();
                } else {
                    if (pushHandled) {
                        return;//don't handle dialogs twice
                    }
                    SharedPreferences settings = getSharedPreferences("settings", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    // "4.9" matches the version label and is sent by checkAppVersion on later
                    // resumes as updateTextCheckedAppVersion.
                    editor.putString("updateTextCheckedAppVersion", "4.9");
                    editor.commit();
                    
                    String updateText = (String) data.get("updateText");
                    // Update text takes priority. The stage check (type 12) runs only when there
                    // is none, so one resume shows at most one of these dialogs.
                    if (updateText != null && updateText.length() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle("Nieuw");
                        builder.setMessage(updateText);
                        builder.setPositiveButton("OK", null);
                        builder.create().show();
                    } else {
                        checkRecentlyActiveStages();
                    }
                }
            } else {
                // A failed version check only logs a warning, and the stage check does not run.
                LogHelper.logWarning("checkVersion error");
            }
        }
    }
    
}
