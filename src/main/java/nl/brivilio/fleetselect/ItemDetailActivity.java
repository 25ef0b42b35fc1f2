/*
 * Shows one auction car from the intent extra "object" as a tabbed detail screen. onCreate turns
 * carData into an ordered list of title/value rows and builds the tab bar. Each tab method hides
 * all five panels and shows its own; the general and damage panels are built once behind flags,
 * the rest on each visit. Row highlights and notes live in itemNotes, a JSON object whose features
 * are keyed by row id, which this class and the row listeners read and change before
 * NotesStore.saveNotes. Favourite changes and the accessory catalogue return through onResponse by
 * request code. Back hands the caller the car JSON and didVeilingAction.
 */
package nl.brivilio.fleetselect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.stfalcon.imageviewer.listeners.OnImageChangeListener;

import com.joanzapata.iconify.Iconify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import coil.request.ImageRequest;

import static nl.brivilio.fleetselect.FleetApi.applyLinkStyle;
import static nl.brivilio.fleetselect.FleetApi.dpToPx;
import static nl.brivilio.fleetselect.FleetApi.finishWithAnimation;
import static nl.brivilio.fleetselect.FleetApi.getSharingTitle;
import static nl.brivilio.fleetselect.FleetApi.showMessageDialog;

/**
 * The activity is the click listener for its own buttons, tab containers and the row views
 * FleetApi builds, the item listener for the photo grid, the receiver of API replies, and the
 * CarDetailListener that takes bid updates.
 */
public class ItemDetailActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ApiResponseCallback, CarDetailListener {
    /**
     * Car shown on screen; onCarUpdated replaces it as a whole, onCreate and onResponse change its
     * isFavorite in place, and finishWithResult sends it back to the caller as a string.
     */
    private JSONObject carData;
    /**
     * List mode passed on to FleetApi.buildVeilingList; it is 2 when the intent carries no "type".
     */
    private int type;
    /**
     * Row views that buildVeilingList returns under "rowHashMap", keyed by objectID; null until
     * the general tab is first built, which refreshCarRowView and onCarUpdated both check.
     */
    private HashMap<String, Object> rowViews;
    /**
     * Ordered records with id, title and value appended by addRow; the general list draws them in
     * exactly this order.
     */
    private JSONArray detailRows;
    /**
     * Notes for this car: "carName" plus a "features" object whose keys are row ids and whose
     * values hold name, value, marked and notes. It has package access so the row listeners can
     * change it, and it stays null until stored notes exist or ensureItemNotes runs.
     */
    JSONObject itemNotes;
    private FragmentManager.OnBackStackChangedListener backStackListener;
    /**
     * Set by the reminder and calendar actions, kept across instance-state saves and returned to
     * the caller in finishWithResult.
     */
    private boolean didVeilingAction;
    /**
     * Set when notes come back while the general tab is selected; onResume then rebuilds that tab
     * once and clears it.
     */
    private boolean needsReload;
    /**
     * Tag number of the selected tab, the same value its container carries; updateTabColors reads
     * it and onActivityResult compares it.
     */
    private int currentTab;
    /**
     * Makes the general list build once; onActivityResult clears it after notes change so the next
     * showGeneralTab builds the list again.
     */
    private boolean infoLoaded;
    /**
     * Makes the damage fragment be added to its container only on the first visit.
     */
    private boolean damageLoaded;
    /**
     * Created only in addDetailRow's auction-time row, so both stay null when the car has no such
     * row; the update methods check for that.
     */
    private TextView calendarView, bellView;
    /**
     * Request codes tell the replies in onResponse and onActivityResult apart, so they must
     * stay distinct.
     */
    private int favoriteRequestCode = 6;
    private int optionsRequestCode = 7;
    /**
     * Reply of ItemNotesActivity, read in onActivityResult rather than onResponse.
     */
    private int notesRequestCode = 100;
    /**
     * Loading dialog from toggleFavorite; onResponse dismisses it on whichever reply arrives next.
     */
    private AlertDialog progressDialog;
    /**
     * Registered as a field initialiser, because registerForActivityResult must be called before
     * the activity is started; every permission answer goes to whatever pendingCallback holds at
     * that moment.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    this::invokeAndClearCallback);
    /**
     * Callback waiting for the permission answer; invokeAndClearCallback runs it once and then
     * sets it back to null.
     */
    private ResultCallback pendingCallback;

    /**
     * Builds the screen in a fixed order: parse the car, build header and tabs, apply the cached
     * favourite flag, collect detail rows, load notes, then open the first tab, with the bidding
     * panel on top when the intent asks for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FleetApi.lockOrientationIfSmall(this);
        FleetApi.overrideTransitionDefault(this);

        setContentView(R.layout.activity_item_detail);
        FleetApi.applyLinkStyleToViews(this, true,
                findViewById(R.id.saveContainer),
                findViewById(R.id.contactContainer),
                findViewById(R.id.shareContainer),
                findViewById(R.id.notesButtonContainer));
        FleetApi.applyPlainLinkStyleToViews(this,
                findViewById(R.id.generalAdditionalText));

        // The intent must carry "object" as a car JSON string; a parse failure is only logged and
        // carData keeps its null.
        Bundle extras = getIntent().getExtras();
        final String backTitle = extras.getString("path");
        final boolean noLabel;
        try {
            carData = new JSONObject(extras.getString("object"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (getIntent().getExtras().getBoolean("noLabel", false)) {
            noLabel = true;
        } else {
            noLabel = false;
        }

        type = getIntent().getExtras().getInt("type", 2);

        findViewById(R.id.photoContent).setBackgroundColor(Color.WHITE);
        findViewById(R.id.generalAdditionalText).setBackgroundColor(Color.WHITE);
        findViewById(R.id.generalList).setBackgroundColor(Color.WHITE);
        findViewById(R.id.optionsContent).setBackgroundColor(Color.WHITE);
        findViewById(R.id.optionsInfoText).setBackgroundColor(Color.WHITE);
        // Taps on photo thumbnails reach onItemClick, which opens the full-screen viewer.
        GridView gridView = (GridView) findViewById(R.id.imageGridview);
        gridView.setOnItemClickListener(this);

        UiHelper.resetState(this);

        findViewById(R.id.generalContent).setBackgroundColor(Color.WHITE);


        // The header title is the caller's "path" extra with "detail" appended, so "X" becomes
        // "Xdetail".
        UiHelper.resetHeader(this, this, backTitle + "detail", noLabel);
        // The tabs depend on the car's damage, technical and accessory reports, so carData must be
        // parsed before this call.
        buildTabs();

        ArrayList<String> params = new ArrayList<>();

        // The in-memory favourite map written in onResponse overrides the flag carried in
        // the intent. A toggle made earlier in this process therefore wins over the copy the
        // caller passed.
        HashMap<String, String> favorites = FleetApi.favoritesByCarId;
        if (favorites != null) {
            if (carData.has("carId")) {
                String carId = carData.optString("carId");
                if (favorites.containsKey(carId)) {
                    try {
                        // The cached value is a string, so the "1" test below applies to it just
                        // as to the intent's flag.
                        carData.put("isFavorite", favorites.get(carData.optString("carId")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Only the string "1" counts as saved; a missing flag or "0" shows the plain save label.
        if (carData.has("isFavorite") && carData.optString("isFavorite").equals("1")) {
            showSavedLabel();
        } else {
            showSaveLabel();
        }

        UiHelper.buildBackNavigation(this, this, params);
        // Started empty here; each add call below appends to it, so the call order is the display
        // order.
        detailRows = new JSONArray();

        String priceBuyNowStr = carData.optString("priceBuyNow");

        // A buy-now price of "0" counts as no price, so the row appears only for a real amount.
        boolean hasPriceBuyNow = priceBuyNowStr != null && !priceBuyNowStr.equals("") && !priceBuyNowStr.equals("0");

        if (hasPriceBuyNow) {
            // Added before every other field so it tops the general list.
            addFormattedField(carData, "Direct kopen voor", "priceBuyNow", "", true);
        }

        addField(carData, "Veiling", "veilingName");
        // This row's title comes from the car itself; addDetailRow recognises the row by that same
        // text and gives it the calendar and bell icons.
        addField(carData, carData.optString("veilingTimeIndexText"), "veilingTimeForDisplay");
        addField(carData, "Kenteken", "licenceNrForDisplay");
        addField(carData, "Afgelezen km stand", "kmstand");

        addField(carData, "Verklaarbaarheid km stand", "mileageStatusForDisplay");

        addField(carData, "Eerste toelating", "datumEersteToelatingForDisplay");
        addField(carData, "Eerste afgifte NL", "datumEersteToelatingNLForDisplay");
        addField(carData, "Transmissie", "transmission");
        addField(carData, "Brandstof", "fuel");
        addField(carData, "Cilinders", "EngineCylinders");
        // The suffix goes after the capitalised value, so 1598 shows as "1598 cc"; an empty field
        // adds neither row nor suffix.
        addFieldWithSuffix(carData, "Motorinhoud", "EngineVolumeCc", " cc");
        addFieldWithSuffix(carData, "Gewicht", "WeightKg", " kg");
        addField(carData, "Deuren", "NumberOfDoors");
        addFieldWithSuffix(carData, "Vermogen", "EnginePowerKw", " kW");
        addField(carData, "Emissiecode", "EmissionCode");
        addField(carData, "Energielabel", "EnergyLabel");
        addFieldWithSuffix(carData, "Wielbasis", "WheelbaseCm", " cm");
        addField(carData, "Hoogte laadruimte", "ContainerHeightCm");
        addFieldWithSuffix(carData, "Laadvermogen", "CargoCapacityKg", " kg");
        // Price rows pass shouldFormatPrice, so FleetApi.formatPriceString formats them unless the
        // value is "n/a", and their first letter is left as it is.
        addFormattedField(carData, "Inzet", "priceStart", "", true);
        addFormattedField(carData, "BPM", "BPM", "", true);
        addFormattedField(carData, "Rest BPM", "RestBPM", "", true);
        addField(carData, "Fiscaal", "Fiscaal");
        addField(carData, "Parallel import", "IsParallelImport");
        addField(carData, "Kleur", "ExtColor");
        addField(carData, "Land van registratie", "countryRegistration");
        addField(carData, "Herkomst", "Herkomst");
        addField(carData, "Beschikbaar", "available");
        addField(carData, "APK vervaldatum", "datumAPKVerval");

        // Accessory facts go through addSimpleRow, so each row's title doubles as the id its notes
        // are stored under.
        if (carData.has("accessoriesReport")) {
            try {
                JSONObject accessoriesReport = carData.getJSONObject("accessoriesReport");
                String maintBookPresent = accessoriesReport.optString("maintBookPresent");
                // A missing key gives "" from optString and adds no row.
                if (!maintBookPresent.equals("")) {
                    addSimpleRow("Onderhoudsboekje", maintBookPresent);
                }
                String maintTo = accessoriesReport.optString("onderhoudTotKm");
                if (!maintTo.equals("")) {
                    addSimpleRow("Onderhoud tot", maintTo);
                }
                String distributorReplacedKm = accessoriesReport.optString("distributorReplacedKm");
                if (!distributorReplacedKm.equals("")) {
                    addSimpleRow("Distr. vervangen", distributorReplacedKm);
                }
                String numberOfKeys = accessoriesReport.optString("numberOfKeys");
                if (!numberOfKeys.equals("")) {
                    addSimpleRow("Aantal sleutels", numberOfKeys);
                }
                String navCDPresent = accessoriesReport.optString("navCDPresent");
                if (!navCDPresent.equals("")) {
                    addSimpleRow("Navigatie CD", navCDPresent);
                }
                String spareTyrePresent = accessoriesReport.optString("spareTyrePresent");
                if (!spareTyrePresent.equals("")) {
                    addSimpleRow("Reservewiel", spareTyrePresent);
                }
                String wheelLockPresent = accessoriesReport.optString("wheelLockPresent");
                if (!wheelLockPresent.equals("")) {
                    addSimpleRow("Wielsloten", wheelLockPresent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Notes for this car are looked up by carId; an empty carId leaves itemNotes null.
        JSONObject notesObj = NotesStore.loadNotes(this);
        if (notesObj != null) {
            String carId = carData.optString("carId");
            if (carId.length() > 0) {
                itemNotes = notesObj.optJSONObject(carId);
            }
        }

        findViewById(R.id.saveContainer).setOnClickListener(this);
        findViewById(R.id.contactContainer).setOnClickListener(this);
        findViewById(R.id.shareContainer).setOnClickListener(this);
        findViewById(R.id.notesButtonContainer).setOnClickListener(this);

        FleetApi.trackEvent(this, "ObjectDetailView", "Object", FleetApi.buildTitle(carData, true, true));

        // Registered before any fragment can open, so closing the last bidding or contact panel
        // fades the overlay out.
        getSupportFragmentManager().addOnBackStackChangedListener(getBackStackListener());

        if (getIntent().getExtras().getBoolean("showBiddingInDetailView", false)) {
            // The general tab comes first: its clearBackStack would close the bidding panel again.
            showGeneralTab();
            openBidding();
        } else {

            // The flag is written before the dialog shows, so the tip appears only once even when
            // the screen is left without pressing OK. The tip is skipped when the screen opens
            // with bidding.
            SharedPreferences preferences = getSharedPreferences("settings", 0);
            if (!preferences.getBoolean("didShowNotesTip", false)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("didShowNotesTip", true);
                editor.apply();

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Nieuw!");
                builder.setMessage(
                        "U kunt nu notities maken en belangrijke informatie markeren. " +
                                "Door op een regel te drukken zal de regel " +
                                "geel gemarkeerd worden. Door er nogmaals op te drukken kan " +
                                "de markering verwijderd worden of kan er ook nog een notitie " +
                                "gemaakt worden.\n\n" +
                                "Notities worden enkel in de app op dit apparaat opgeslagen en " +
                                "kunnen via instellingen worden verzonden per e-mail.");

                builder.setPositiveButton("OK", null);
                builder.create().show();

                // Seeds an example note on the licence-plate row unless that row already has an
                // entry, so the first general list shows a highlighted row with a note icon.
                JSONObject featureLicenceNrForDisplay = null;
                if (itemNotes != null) {
                    JSONObject featuresObj = itemNotes.optJSONObject("features");
                    if (featuresObj != null) {
                        featureLicenceNrForDisplay = featuresObj.optJSONObject("licenceNrForDisplay");
                    }
                }

                if (featureLicenceNrForDisplay == null) {
                    JSONObject obj = new JSONObject();
                    if (itemNotes == null) {
                        // ensureItemNotes gives itemNotes an empty features object, which the
                        // lookup below then finds.
                        ensureItemNotes();
                    }
                    JSONObject featuresObj = itemNotes.optJSONObject("features");
                    if (featuresObj != null) {
                        try {
                            // obj goes into features before it is filled; as features holds that
                            // same object, the fields put on it afterwards appear there too.
                            featuresObj.put("licenceNrForDisplay", obj);
                            obj.put("name", "Kenteken");
                            obj.put("marked", "1");
                            String licenceNrForDisplay = carData.optString("licenceNrForDisplay");
                            // The value is stored only when the car has a licence number.
                            if (licenceNrForDisplay.length() > 0) {
                                obj.put("value", licenceNrForDisplay);
                            }
                            obj.put("notes", "Voorbeeld notitie");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Saved only when features exists; the tip itself was already recorded as
                        // shown.
                        NotesStore.saveNotes(this);
                    }
                }
            }

            // Called after the seeding above so addDetailRow already sees the example note.
            showGeneralTab();
        }
    }

    /**
     * Builds the tab bar from a list of entries, each with a title, an Iconify icon code and a
     * numeric tag. General, photos and options always appear; damage and technical only when the
     * car has data for them.
     */
    private void buildTabs() {
        ArrayList<HashMap<String, Object>> tabList = new ArrayList<>();

        HashMap<String, Object> tabMap = new HashMap<>();
        tabMap.put("title", "Algemeen");
        tabMap.put("iconTitle", "{fa-info-circle}");
        // The tag is the only link between a tab view and its content: onClick and the show
        // methods use these same numbers.
        tabMap.put("tag", 894591);
        tabList.add(tabMap);

        tabMap = new HashMap<>();
        tabMap.put("title", "Foto's");
        tabMap.put("iconTitle", "{fa-picture-o}");
        tabMap.put("tag", 894592);
        tabList.add(tabMap);

        tabMap = new HashMap<>();
        tabMap.put("title", "Opties");
        tabMap.put("iconTitle", "{fa-star}");
        tabMap.put("tag", 894594);
        tabList.add(tabMap);

        boolean showDamageTab = false;
        JSONObject damageReport = carData.optJSONObject("damageReport");
        if (damageReport != null) {
            String remarks = damageReport.optString("remarks");
            JSONArray damageItems = damageReport.optJSONArray("damageItems");
            // The damage tab appears for non-empty remarks or at least one damage item; an empty
            // damageItems array alone does not show it.
            if (!remarks.equals("") || (damageItems != null && damageItems.length() != 0)) {
                showDamageTab = true;
            }
        }
        if (showDamageTab) {
            tabMap = new HashMap<>();
            tabMap.put("title", "Schade");
            tabMap.put("iconTitle", "{fa-search}");
            tabMap.put("tag", 894595);
            tabList.add(tabMap);
        }

        // The technical tab appears for technical items, for technical remarks, or, failing both,
        // for any of the seven tyre fields that showTechnicalTab lists.
        boolean showTechTab = false;
        JSONObject technicalReport = carData.optJSONObject("technicalReport");
        if (technicalReport != null) {
            JSONArray technicalItems = technicalReport.optJSONArray("technicalItems");
            if (technicalItems != null && technicalItems.length() != 0) {
                showTechTab = true;
            }
            if (!showTechTab) {
                String remarks = technicalReport.optString("remarks");
                if (!remarks.equals("")) {
                    showTechTab = true;
                }
            }
        }
        if (!showTechTab) {
            JSONObject accessoriesReport = carData.optJSONObject("accessoriesReport");
            if (accessoriesReport != null) {
                // Counts filled tyre fields; only whether the count exceeds zero matters, so a car
                // with just tireSpare set gets 1 and shows the tab.
                int tyreCount = 0;
                String wheelRimSize = accessoriesReport.optString("wheelRimSize");
                if (!wheelRimSize.equals("")) {
                    tyreCount++;
                }
                String tireLF = accessoriesReport.optString("tireLF");
                if (!tireLF.equals("")) {
                    tyreCount++;
                }
                String tireRF = accessoriesReport.optString("tireRF");
                if (!tireRF.equals("")) {
                    tyreCount++;
                }
                String tireLB = accessoriesReport.optString("tireLB");
                if (!tireLB.equals("")) {
                    tyreCount++;
                }
                String tireRB = accessoriesReport.optString("tireRB");
                if (!tireRB.equals("")) {
                    tyreCount++;
                }
                String tireSpare = accessoriesReport.optString("tireSpare");
                if (!tireSpare.equals("")) {
                    tyreCount++;
                }
                String tireSpareState = accessoriesReport.optString("tireSpareState");
                if (!tireSpareState.equals("")) {
                    tyreCount++;
                }

                if (tyreCount > 0) {
                    showTechTab = true;
                }
            }
        }
        if (showTechTab) {
            tabMap = new HashMap<>();
            tabMap.put("title", "Techniek");
            tabMap.put("iconTitle", "{fa-cogs}");
            tabMap.put("tag", 894596);
            tabList.add(tabMap);
        }

        LinearLayout tabSelectorLine = (LinearLayout) findViewById(R.id.tabSelectorLine);
        // Cleared first so a second call does not add the tabs twice.
        tabSelectorLine.removeAllViews();

        int tabIndex = 0;

        for (HashMap<String, Object> tabItem : tabList) {
            RelativeLayout tabContainer = new RelativeLayout(this);
            tabContainer.setMinimumHeight(dpToPx(this, 61));
            // Every tab container gets this same id, so onClick and updateTabColors tell them
            // apart only by tag.
            tabContainer.setId(894590);
            // The tag is stored as an Integer; readers cast it back with (int).
            tabContainer.setTag(Integer.valueOf(tabItem.get("tag").toString()));
            tabContainer.setOnClickListener(this);

            LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Equal weights give each tab the same share of the width left beside the separators,
            // so four tabs each get a quarter of it.
            containerLayoutParams.weight = 1;
            tabSelectorLine.addView(tabContainer, containerLayoutParams);

            TextView iconView = new TextView(this);
            iconView.setText(tabItem.get("iconTitle").toString());

            iconView.setTextColor(Color.parseColor("#444444"));
            iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f);
            Iconify.addIcons(iconView);
            // Ids 894600 and 894598 mark the icon and the title so updateTabColors can find and
            // recolour them.
            iconView.setId(894600);
            RelativeLayout.LayoutParams viewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            viewLayoutParams.topMargin = dpToPx(this, 10);
            viewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            viewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            tabContainer.addView(iconView, viewLayoutParams);

            TextView viewTabTitle = new TextView(this);
            viewTabTitle.setText(tabItem.get("title").toString());
            applyLinkStyle(this, viewTabTitle);

            viewTabTitle.setTextColor(Color.DKGRAY);
            viewTabTitle.setId(894598);

            if (FleetApi.isLowDensity(this)) {
                viewTabTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            } else {
                viewTabTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            }

            viewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);


            // Places the title under the icon through the icon's id, which only needs to be unique
            // within this container.
            viewLayoutParams.addRule(RelativeLayout.BELOW, 894600);
            viewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

            viewLayoutParams.topMargin = dpToPx(this, 4);
            tabContainer.addView(viewTabTitle, viewLayoutParams);

            // A separator follows every tab but the last, so n tabs get n − 1 separators;
            // separators have no id, so updateTabColors passes over them.
            if (tabIndex != tabList.size() - 1) {
                View tabContainerSeparator = new View(this);
                tabContainerSeparator.setBackgroundColor(Color.parseColor("#dcdcdc"));
                tabContainerSeparator.setTag(Integer.valueOf(tabItem.get("tag").toString()));

                containerLayoutParams = new LinearLayout.LayoutParams(dpToPx(this, 1), dpToPx(this, 37));
                containerLayoutParams.setMargins(0, dpToPx(this, 5), 0, dpToPx(this, 5));
                containerLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                tabSelectorLine.addView(tabContainerSeparator, containerLayoutParams);
            }

            tabIndex++;
        }
    }

    /**
     * saveContainer is cast to TextView here and in showSavedLabel, so the layout must declare it
     * as a text view.
     */
    private void showSaveLabel() {
        TextView textView = (TextView) findViewById(R.id.saveContainer);
        textView.setText("Bewaar");
    }

    private void showSavedLabel() {
        TextView textView = (TextView) findViewById(R.id.saveContainer);
        textView.setText("Bewaard");
    }

    private void hideSaveProgress(boolean animated) {
    }

    /**
     * Sends the opposite of the current flag. carData and the favourite cache change only when the
     * server confirms in onResponse.
     */
    private void toggleFavorite() {
        boolean favorite;
        // The request asks for the opposite: a current "1" sends "0", anything else sends "1".
        if (carData.has("isFavorite") && carData.optString("isFavorite").equals("1")) {
            favorite = false;
        } else {
            favorite = true;
        }

        // The request runs off the main thread; its reply comes back through onResponse with
        // favoriteRequestCode.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("function", "setFavorite");
                params.put("carSaleStatusID", carData.optString("carSaleStatusID"));
                params.put("carID", carData.optString("carId"));
                params.put("isFavorite", favorite ? "1" : "0");

                FleetApi.sendFsRequest(ItemDetailActivity.this, ItemDetailActivity.this, ItemDetailActivity.this, params, favoriteRequestCode);
            }
        });

        // The dialog is created before the thread starts, so progressDialog is already set when
        // onResponse dismisses it.
        progressDialog = FleetApi.showLoadingDialog(this,
                favorite ? "Bezig met opslaan..." : "Bewaard object wordt verwijderd...",
                null,
                true,
                true);

        thread.start();
    }

    /**
     * Bell tap: if the auction is not registered, asks for notification permission and turns the
     * reminder on when granted; if it is registered, turns it off without asking.
     */
    private void toggleReminder() {
        String veilingId = carData.optString("veilingId");
        SharedPreferences settings = getSharedPreferences("settings", 0);
        SharedPreferences alertsSharedPrefs = getSharedPreferences("alertsAgenda", 0);
        // Same test as updateBellIcon, so a tap acts on what the icon shows: push enabled (true
        // when unset), an alertsAgenda entry for the auction that isn't "0", and the auction
        // channel allowed.
        boolean registered = settings.getBoolean("pushAuctions", true) &&
                alertsSharedPrefs.contains(veilingId) &&
                !alertsSharedPrefs.getString(veilingId, "").equals("0") &&
                NotificationHelper.isNotificationAllowed(this, "notificationChannelAuctionsId", true);
        if (!registered) {
            // Stored before the request because the launcher's answer arrives later, through
            // invokeAndClearCallback.
            pendingCallback = this::onReminderResult;
            NotificationHelper.requestNotificationPermission(this, permissionLauncher, pendingCallback);
        } else {
            setReminder(false);
        }
    }

    private void showGeneralTab() {
        FleetApi.trackEvent(this, "detailscherm", "navigatie", "informatie");

        // Set before updateTabColors, which reads it to pick the highlighted tab.
        currentTab = 894591;
        updateTabColors();

        // All panels are hidden first; hideDamageContent also pops any bidding, contact or
        // damage-detail fragment.
        hideGeneralContent();
        hidePhotoContent();
        hideOptionsContent();
        hideDamageContent();
        hideTechnicalContent();

        findViewById(R.id.generalContent).setVisibility(View.VISIBLE);
        // After the first build, later visits only make the panel visible until onActivityResult
        // clears infoLoaded.
        if (infoLoaded) {
            return;
        }
        infoLoaded = true;

        // The single car is wrapped as a one-item list so the shared list builder can draw its
        // header row.
        HashMap<String, Object> viewObjects = new HashMap<>();
        JSONArray wrapper = new JSONArray();
        wrapper.put(carData);
        viewObjects.put("objects", wrapper);
        viewObjects.put("resultCount", wrapper.length());
        HashMap<String, Object> result = FleetApi.buildVeilingList(this, this, this,
                R.id.objectRow, viewObjects, true, 0, 1, 0, type, true, false,
                null, null, 0,
                NotificationHelper.isNotificationAllowed(this, "notificationChannelAuctionsId", true));
        // Kept so refreshCarRowView and onCarUpdated can rebind this row later.
        rowViews = (HashMap<String, Object>) result.get("rowHashMap");

        String opmerkingen = carData.optString("opmerkingen");
        // Newlines become <br /> because the text goes through Html.fromHtml, which would fold
        // plain newlines into spaces.
        opmerkingen = opmerkingen.replace("\n", "<br />");
        // Under Espresso tests the remarks are blanked, which hides the remarks panel.
        if (FleetApi.isEspressoTest()) {
            opmerkingen = "";
        }
        TextView generalAdditionalText = (TextView) findViewById(R.id.generalAdditionalText);
        if (opmerkingen.equals("")) {
            generalAdditionalText.setVisibility(View.GONE);
        } else {
            generalAdditionalText.setVisibility(View.VISIBLE);
        }
        generalAdditionalText.setText(Html.fromHtml(opmerkingen));
        FleetApi.applyLinkStyle(this, generalAdditionalText);

        LinearLayout rowList = (LinearLayout) findViewById(R.id.generalList);

        // Rows are rebuilt from detailRows each time this part runs, reading itemNotes afresh for
        // highlights and note icons.
        rowList.removeAllViews();
        if (detailRows != null) {
            for (int i = 0; i < detailRows.length(); i++) {
                JSONObject detailRow = detailRows.optJSONObject(i);
                if (detailRow != null) {
                    addDetailRow(rowList, detailRow);
                }
            }
        }
    }

    /**
     * One-pixel grey line inset 13 dp from the left.
     */
    private static void addDivider(Context context, LinearLayout container) {
        addDividerWithMargin(context, container, 13);
    }

    private static void addDividerWithMargin(Context context, LinearLayout container, int leftMargin) {
        View divider = new View(context);
        divider.setBackgroundColor(Color.parseColor("#c8c8c8"));
        // Height is 1 raw pixel, not dp, so the line stays a hairline on every density.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        layoutParams.leftMargin = FleetApi.dpToPx(context, leftMargin);
        container.addView(divider, layoutParams);
    }

    /**
     * Fades in the dimming overlay for a bidding or contact panel and makes a tap on detailsRoot
     * close all such panels.
     */
    private void showOverlay() {
        // Skipped while finishing, when the views are about to be destroyed.
        if (isFinishing()) {
            return;
        }
        final View overlay = findViewById(R.id.overlay);

        findViewById(R.id.detailsRoot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearBackStack();
            }
        });

        // Alpha goes to 0 before the view becomes visible so it does not flash at full opacity
        // before the fade.
        overlay.setAlpha(0f);
        overlay.setVisibility(View.VISIBLE);
        overlay.animate().alpha(1f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // onAnimationEnd also runs when the animation is cancelled, so the final alpha is
                // set explicitly here.
                overlay.setAlpha(1f);
            }
        });
    }

    /**
     * Pops each named panel together with everything above it; a name not on the stack pops
     * nothing. The pops are queued, so the back stack listener sees the result later.
     */
    private void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack(BiddingFragment.TYPE, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.popBackStack(ContactFragment.contactType, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.popBackStack(DamageDetailFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Created once and cached, so onCreate registers a single listener instance.
     */
    private FragmentManager.OnBackStackChangedListener getBackStackListener() {
        if (backStackListener == null) {
            backStackListener = new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    FragmentManager fm = getSupportFragmentManager();
                    // When getBackStackEntryCount() is zero or below, the overlay fades out; a null
                    // manager is treated the same way.
                    if (fm == null || fm.getBackStackEntryCount() <= 0) {
                        hideOverlay();
                    }
                }
            };
        }
        return backStackListener;
    }

    /**
     * Fades the overlay out and, when the fade ends, hides both it and the fragment host
     * detailsRoot.
     */
    private void hideOverlay() {
        if (isFinishing()) {
            return;
        }
        final View overlay = findViewById(R.id.overlay);
        overlay.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                overlay.setVisibility(View.GONE);
                findViewById(R.id.detailsRoot).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Adds a BiddingFragment with the car as JSON over the content, under back-stack name
     * BiddingFragment.TYPE, so back or clearBackStack removes it.
     */
    private void openBidding() {
        showOverlay();
        Fragment fragment = new BiddingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("object", carData.toString());
        fragment.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // detailsRoot is made visible here because hideOverlay leaves it GONE.
        findViewById(R.id.detailsRoot).setVisibility(View.VISIBLE);
        ft.add(R.id.detailsRoot, fragment);
        ft.addToBackStack(BiddingFragment.TYPE);
        ft.commit();
    }

    /**
     * Same flow as openBidding with a ContactFragment; it shares BiddingFragment.TYPE as its
     * back-stack name.
     */
    private void openContact() {
        showOverlay();
        Fragment fragment = new ContactFragment();
        Bundle bundle = new Bundle();
        bundle.putString("object", carData.toString());
        fragment.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        findViewById(R.id.detailsRoot).setVisibility(View.VISIBLE);
        ft.add(R.id.detailsRoot, fragment);
        ft.addToBackStack(BiddingFragment.TYPE);
        ft.commit();
    }

    /**
     * Opens the notes screen with this car's notes as a JSON string; edits come back in
     * onActivityResult under notesRequestCode.
     */
    private void openNotes() {
        Intent intent = new Intent(this, ItemNotesActivity.class);
        Bundle extras = new Bundle();
        if (this.itemNotes == null) {
            // Created first so the extra below is never built from a null itemNotes.
            ensureItemNotes();
        }
        extras.putString("carId", carData.optString("carId"));
        extras.putString("itemNotesDict", itemNotes.toString());
        intent.putExtras(extras);
        startActivityForResult(intent, notesRequestCode);
    }

    /**
     * Rebuilt on every visit: hideTechnicalContent has emptied technicalList, then tyre rows,
     * technical items with their photos, and remarks are appended.
     */
    private void showTechnicalTab() {
        FleetApi.trackEvent(this, "detailscherm", "navigatie", "techniek");

        currentTab = 894596;
        updateTabColors();

        hideGeneralContent();
        hidePhotoContent();
        hideOptionsContent();
        hideDamageContent();
        hideTechnicalContent();

        findViewById(R.id.technicalContent).setVisibility(View.VISIBLE);

        LinearLayout technicalListView = (LinearLayout) findViewById(R.id.technicalList);

        // The tyre header always appears, followed by "Geen data" when no tyre field is filled.
        addSectionHeader(R.id.technicalList, "Banden:");

        if (!carData.has("accessoriesReport")) {
            addInfoText(R.id.technicalList, "Geen data");
        } else {
            int rowsAdded = 0;

            JSONObject accessoriesReport = carData.optJSONObject("accessoriesReport");
            if (accessoriesReport != null) {
                String wheelRimSize = accessoriesReport.optString("wheelRimSize");
                if (!wheelRimSize.equals("")) {
                    // An inch mark goes after the rim size, so 17 shows as 17 followed by a double
                    // quote.
                    addTechnicalRow(technicalListView, "Velggrootte", wheelRimSize + "\"");
                    rowsAdded++;
                }
                String tireLF = accessoriesReport.optString("tireLF");
                if (!tireLF.equals("")) {
                    addTechnicalRow(technicalListView, "Linksvoor", tireLF);
                    rowsAdded++;
                }
                String tireRF = accessoriesReport.optString("tireRF");
                if (!tireRF.equals("")) {
                    addTechnicalRow(technicalListView, "Rechtsvoor", tireRF);
                    rowsAdded++;
                }
                String tireLB = accessoriesReport.optString("tireLB");
                if (!tireLB.equals("")) {
                    addTechnicalRow(technicalListView, "Linksachter", tireLB);
                    rowsAdded++;
                }
                String tireRB = accessoriesReport.optString("tireRB");
                if (!tireRB.equals("")) {
                    addTechnicalRow(technicalListView, "Rechtsachter", tireRB);
                    rowsAdded++;
                }
                String tireSpare = accessoriesReport.optString("tireSpare");
                if (!tireSpare.equals("")) {
                    addTechnicalRow(technicalListView, "Reservewiel", tireSpare);
                    rowsAdded++;
                }
                String tireSpareState = accessoriesReport.optString("tireSpareState");
                if (!tireSpareState.equals("")) {
                    addTechnicalRow(technicalListView, "Staat reservewiel", tireSpareState);
                    rowsAdded++;
                }
            }

            if (rowsAdded == 0) {
                addInfoText(R.id.technicalList, "Geen data");
            }
        }

        if (carData.has("technicalReport")) {
            coil.ImageLoader imageLoader = coil.Coil.imageLoader(this);
            JSONObject technicalReport = carData.optJSONObject("technicalReport");
            if (technicalReport != null) {
                int rowsAdded = 0;

                JSONArray technicalItems = technicalReport.optJSONArray("technicalItems");
                if (technicalItems != null && technicalItems.length() != 0) {
                    // Counts the items block once, so the remarks part below knows the section
                    // header is already on screen.
                    rowsAdded++;

                    addSectionHeader(R.id.technicalList, "Technische staat:");

                    // Running number over the images of all items; showTechnicalImages flattens
                    // the images in the same order to open the viewer at it. Two photos on the
                    // first item and one on the second give that last photo index 2.
                    int imagesElementNumber = 0;
                    for (int i = 0; i < technicalItems.length(); i++) {
                        JSONObject technicalItem = technicalItems.optJSONObject(i);
                        if (technicalItem != null) {
                            String apkGroup = technicalItem.optString("apkGroup", "");
                            String apkItem = technicalItem.optString("apkItem", "");
                            String remarks = technicalItem.optString("remarks", "");
                            if (remarks != null && !remarks.equals("")) {
                                // The catch-all item text is replaced by the remarks; any other
                                // item gets them appended, so "X" with remarks "R" reads "X, R".
                                if (apkItem.equals("Anders, zie opmerking")) {
                                    apkItem = remarks;
                                } else {
                                    apkItem += ", " + remarks;
                                }
                            }
                            // No divider here; one follows the item's photos and spacing instead.
                            addLabeledRow(technicalListView, apkGroup, apkItem, false);

                            if (technicalItem.has("images")) {
                                JSONArray images = technicalItem.optJSONArray("images");
                                if (images != null) {
                                    for (int imagesIndex = 0; imagesIndex < images.length(); imagesIndex++) {
                                        JSONObject image = images.optJSONObject(imagesIndex);
                                        if (image != null) {
                                            // Copied to a final local so the click listener keeps
                                            // this image's index, not the counter's later value.
                                            final int imageIndex2 = imagesElementNumber;

                                            final ImageView remarksImage = new ImageView(this);
                                            remarksImage.setAdjustViewBounds(true);

                                            // The local drawable shows until Coil delivers the
                                            // remote image.
                                            int remarksImageResource = R.drawable.light_append_imageview;
                                            if (FleetApi.isLowDensity(this)) {
                                                remarksImageResource = R.drawable.light_append_imageview_small;
                                            }
                                            remarksImage.setImageResource(remarksImageResource);
                                            remarksImage.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View imageView) {
                                                    showTechnicalImages(imageIndex2, remarksImage);
                                                }
                                            });
                                            // Fixed 300 × 225 dp frame, a 4:3 box.
                                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx(this, 300), dpToPx(this, 225));
                                            layoutParams.setMargins(dpToPx(this, 13), dpToPx(this, 13), dpToPx(this, 13), 0);
                                            technicalListView.addView(remarksImage, layoutParams);
                                            String imageUrl = image.optString("imageURL");
                                            imageLoader.enqueue(new ImageRequest.Builder(this)
                                                    .data(Uri.parse(imageUrl))
                                                    .placeholder(FleetApi.isLowDensity(this) ? R.drawable.no_images_small : R.drawable.no_images)
                                                    .target(remarksImage)
                                                    .build());
                                            imagesElementNumber++;
                                        }
                                    }
                                }
                            }

                            // An empty 8 dp view plus an 8 dp margin separate the item from the
                            // divider.
                            View bottomMargin = new View(this);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(this, 8));
                            layoutParams.bottomMargin = dpToPx(this, 8);
                            technicalListView.addView(bottomMargin, layoutParams);
                            addDivider(this, technicalListView);
                        }
                    }
                }

                String remarks = technicalReport.optString("remarks");
                if (!remarks.equals("")) {
                    // The section header goes in here only when no items printed it above.
                    if (rowsAdded == 0) {
                        addSectionHeader(R.id.technicalList, "Technische staat:");
                    }

                    addSectionHeader(R.id.technicalList, "Opmerkingen");
                    addInfoText(R.id.technicalList, remarks);
                }
            }
        }
    }

    /**
     * Page loader for the image viewer; Coil loads each page's URL into the given view.
     */
    private void loadImageInto(coil.ImageLoader imageLoader, ImageView imageView, String imageUrl) {
        imageLoader.enqueue(new ImageRequest.Builder(this)
                .data(Uri.parse(imageUrl))
                .target(imageView)
                .build());
    }

    /**
     * Rebuilds the flat list of technical photo URLs in the order showTechnicalTab numbered them
     * and opens the viewer at index; with no photos nothing opens.
     */
    private void showTechnicalImages(int index, ImageView view) {
        ArrayList<String> images = new ArrayList<>();
        JSONObject technicalReport = carData.optJSONObject("technicalReport");
        if (technicalReport != null) {
            JSONArray technicalItems = technicalReport.optJSONArray("technicalItems");
            for (int i = 0; i < technicalItems.length(); i++) {
                JSONObject technicalItem = technicalItems.optJSONObject(i);
                if (technicalItem != null && technicalItem.has("images")) {
                    JSONArray imageList = technicalItem.optJSONArray("images");
                    if (imageList != null) {
                        for (int iterator = 0; iterator < imageList.length(); iterator++) {
                            JSONObject imageData = imageList.optJSONObject(iterator);
                            if (imageData != null) {
                                String imageUrl = imageData.optString("imageURL");
                                images.add(imageUrl);
                            }
                        }
                    }
                }
            }
        }
        if (images.size() > 0) {
            showImageViewer(images, index, view);
        }
    }

    /**
     * The damage fragment is added once to its container without a back-stack entry, so later
     * visits only make the container visible again.
     */
    private void showDamageTab() {
        FleetApi.trackEvent(this, "detailscherm", "navigatie", "schade");

        currentTab = 894595;
        updateTabColors();

        hideGeneralContent();
        hidePhotoContent();
        hideOptionsContent();
        hideDamageContent();
        hideTechnicalContent();

        findViewById(R.id.damageFragment).setVisibility(View.VISIBLE);
        if (damageLoaded) {
            return;
        }
        damageLoaded = true;

        Fragment fragment = new DamageDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("object", carData.toString());
        fragment.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.damageFragment, fragment);
        ft.commit();
    }

    /**
     * Without the accessory catalogue in FleetApi.cachedAccessories, a progress bar shows and the
     * catalogue is fetched on a background thread. onResponse caches it and calls this
     * method again if the options panel is still visible.
     */
    private void showOptionsTab() {
        FleetApi.trackEvent(this, "detailscherm", "navigatie", "opties");

        currentTab = 894594;
        updateTabColors();

        hideGeneralContent();
        hidePhotoContent();
        hideOptionsContent();
        hideDamageContent();
        hideTechnicalContent();

        findViewById(R.id.optionsContent).setVisibility(View.VISIBLE);
        TextView optionsInfoText = (TextView) findViewById(R.id.optionsInfoText);
        FleetApi.applyLinkStyle(this, optionsInfoText);
        LinearLayout optionsListView = (LinearLayout) findViewById(R.id.optionsList);
        // The info text starts hidden; only the list is used below.
        optionsInfoText.setVisibility(View.GONE);
        optionsListView.setVisibility(View.VISIBLE);
        // Emptied on every visit because the whole list is rebuilt, whether it ends as a progress
        // bar or as the grid.
        optionsListView.removeAllViews();

        ArrayList<HashMap<String, Object>> carAccessories = FleetApi.cachedAccessories;
        if (carAccessories == null) {
            UiHelper.addProgressBar(this, optionsListView);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // The catalogue address comes from the config key "accessories"; the reply
                    // arrives in onResponse under optionsRequestCode.
                    FleetApi.sendRequestNoMap(ItemDetailActivity.this, ItemDetailActivity.this, FleetApi.getConfig(ItemDetailActivity.this).optString("accessories"), "accessory", optionsRequestCode, "accessories.xml");
                }
            });
            thread.start();
        } else {

            coil.ImageLoader imageLoader = coil.Coil.imageLoader(this);
            boolean useSmallDevice = FleetApi.isLowDensity(this);
            try {
                // Two columns normally, one on low-density screens.
                int columnsPerRow = 2;
                if (useSmallDevice) {
                    columnsPerRow = 1;
                }
                if (!carData.has("accessoriesReport")) {
                    addInfoText(R.id.optionsList, "Geen data");
                } else {
                    // getJSONObject throws JSONException when the value is not an object; the
                    // catch below then leaves the panel as far as it got.
                    JSONObject accessoriesReport = carData.getJSONObject("accessoriesReport");
                    String accessoriesIdsString = accessoriesReport.optString("accessoriesIds");
                    if (accessoriesIdsString.equals("")) {
                        addInfoText(R.id.optionsList, "Geen data");
                    } else {
                        // Ids are split on comma plus space exactly, so "3, 7, 12" gives 3, 7 and
                        // 12, matched as strings against each catalogue entry's id; catalogue
                        // order decides display order.
                        List<String> accessoriesIds = Arrays.asList(accessoriesIdsString.split(", "));
                        ArrayList<HashMap<String, Object>> foundAccessories = new ArrayList<>();
                        for (int i = 0; i < carAccessories.size(); i++) {
                            HashMap<String, Object> carAccessory = carAccessories.get(i);
                            String carAccessoryId = ((String) carAccessory.get("id"));
                            if (accessoriesIds.contains(carAccessoryId)) {
                                foundAccessories.add(carAccessory);
                            }
                        }

                        if (foundAccessories.size() == 0) {
                            addInfoText(R.id.optionsList, "Geen data");
                        } else {
                            ArrayList<HashMap<String, Object>> rightAccessories = new ArrayList<>();
                            ArrayList<HashMap<String, Object>> leftAccessories = new ArrayList<>();
                            int foundAccessoriesCount = foundAccessories.size();
                            // Integer division already rounds down, so 5 items give 2 here.
                            int leftAccessoriesCount = (int) Math.floor(foundAccessoriesCount / 2);
                            // The left column takes the first half, plus the middle item when the count is odd
                            for (int i = 0; i < foundAccessories.size(); i++) {
                                HashMap<String, Object> carAccessory = foundAccessories.get(i);
                                // For 5 items in two columns the left list gets 0, 1 and 2 and the
                                // right 3 and 4; with one column every item goes left.
                                if (columnsPerRow == 1 || i < leftAccessoriesCount || (i == leftAccessoriesCount && foundAccessoriesCount % 2 == 1)) {
                                    leftAccessories.add(carAccessory);
                                } else {
                                    rightAccessories.add(carAccessory);
                                }
                            }
                            LinearLayout currentRow = null;

                            int leftListIterator = 0;
                            int rightListIterator = 0;

                            int rowsAdded = 0;

                            int columnNumber = 0;
                            // Alternates left and right picks and opens a new row at each left
                            // pick, so 5 items form rows (0,3), (1,4), (2): each column reads
                            // downwards in catalogue order.
                            for (int i = 0; i < foundAccessories.size(); i++) {
                                HashMap<String, Object> carAccessory;
                                if (columnNumber == 0) {
                                    carAccessory = leftAccessories.get(leftListIterator);
                                    leftListIterator++;
                                } else {
                                    carAccessory = rightAccessories.get(rightListIterator);
                                    rightListIterator++;
                                }
                                // currentRow == null also covers the first item.
                                if (columnNumber == 0 || currentRow == null) {
                                    currentRow = new LinearLayout(this);
                                    currentRow.setOrientation(LinearLayout.HORIZONTAL);

                                    // Only the first row gets 6 dp of top padding.
                                    if (rowsAdded == 0) {
                                        currentRow.setPadding(0, dpToPx(this, 6), 0, 0);
                                    }
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    optionsListView.addView(currentRow, layoutParams);
                                    rowsAdded++;
                                }

                                LinearLayout carRow = new LinearLayout(this);
                                carRow.setOrientation(LinearLayout.VERTICAL);
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                // Weight 1 splits a two-cell row evenly; a lone last cell takes
                                // the full width.
                                layoutParams.weight = 1;
                                currentRow.addView(carRow, layoutParams);

                                LinearLayout carRowContentLayout = new LinearLayout(this);
                                carRowContentLayout.setOrientation(LinearLayout.HORIZONTAL);
                                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                layoutParams.weight = 1;
                                carRow.addView(carRowContentLayout, layoutParams);

                                ImageView accessoryImage = new ImageView(this);
                                layoutParams = new LinearLayout.LayoutParams(dpToPx(this, 35),
                                        dpToPx(this, 35));
                                layoutParams.setMargins(dpToPx(this, 13), dpToPx(this, 10), 0, dpToPx(this, 13));

                                carRowContentLayout.addView(accessoryImage, layoutParams);

                                String imageURL = ((String) carAccessory.get("imageURL"));

                                // Entries without an image URL keep an empty 35 dp slot so the
                                // names stay aligned.
                                if (imageURL != null && !imageURL.isEmpty()) {
                                    imageLoader.enqueue(new ImageRequest.Builder(this)
                                            .data(imageURL)
                                            .target(accessoryImage)
                                            .build());
                                }

                                TextView accessoryText = new TextView(this);
                                accessoryText.setText(((String) carAccessory.get("name")));
                                accessoryText.setTextColor(FleetApi.getNavyColor());
                                accessoryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                                applyLinkStyle(this, accessoryText);
                                accessoryText.setIncludeFontPadding(false);
                                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                layoutParams.weight = 1;
                                layoutParams.setMargins(dpToPx(this, 15), dpToPx(this, 10), dpToPx(this, 10), dpToPx(this, 13));
                                layoutParams.gravity = Gravity.TOP;
                                carRowContentLayout.addView(accessoryText, layoutParams);
                                addDivider(this, carRow);

                                columnNumber++;
                                // Wraps back to column 0 after the last column; with one column it
                                // resets after every item, so each item opens its own row.
                                if (columnNumber > columnsPerRow - 1) {
                                    columnNumber = 0;
                                }
                            }
                        }
                    }
                    // Accessory remarks show whenever the report has them, even with no matched
                    // ids.
                    String remarks = accessoriesReport.optString("remarks");
                    if (!remarks.equals("")) {
                        addSectionHeader(R.id.optionsList, "Opmerkingen");
                        addInfoText(R.id.optionsList, remarks);
                    }
                }
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Info line at the default 13 sp size.
     */
    private void addInfoText(int contentLayout, String text) {
        addInfoTextWithSize(contentLayout, text, 13);
    }

    /**
     * Appends a dark text line with 13 dp side margins to the LinearLayout with the given id.
     */
    private void addInfoTextWithSize(int contentLayout, String text, int size) {
        LinearLayout generalList = (LinearLayout) findViewById(contentLayout);

        TextView titleTextView = new TextView(this);
        titleTextView.setText(text);
        titleTextView.setTextColor(Color.parseColor("#08253f"));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        applyLinkStyle(this, titleTextView);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(dpToPx(this, 13), dpToPx(this, 5), dpToPx(this, 13), 0);
        generalList.addView(titleTextView, layoutParams);
    }

    private void hideGeneralContent() {
        findViewById(R.id.generalContent).setVisibility(View.GONE);
    }

    private void hidePhotoContent() {
        findViewById(R.id.photoContent).setVisibility(View.GONE);
    }

    private void hideOptionsContent() {
        findViewById(R.id.optionsContent).setVisibility(View.GONE);
    }

    /**
     * Also pops the bidding, contact and damage-detail panels, so every tab switch closes them.
     */
    private void hideDamageContent() {
        findViewById(R.id.damageFragment).setVisibility(View.GONE);
        clearBackStack();
    }

    /**
     * Also empties the list; showTechnicalTab relies on this to start from nothing.
     */
    private void hideTechnicalContent() {
        findViewById(R.id.technicalContent).setVisibility(View.GONE);
        LinearLayout remarksList = (LinearLayout) findViewById(R.id.technicalList);
        remarksList.removeAllViews();
    }

    /**
     * Shows the car's photos as a grid of thumbnails, or a placeholder image when it has none;
     * rebuilt on every visit.
     */
    private void showPhotosTab() {
        FleetApi.trackEvent(this, "detailscherm", "navigatie", "media");

        currentTab = 894592;
        updateTabColors();

        hideGeneralContent();
        hidePhotoContent();
        hideOptionsContent();
        hideDamageContent();
        hideTechnicalContent();

        findViewById(R.id.generalContent).setVisibility(View.VISIBLE);

        // Stops before binding the adapter when the activity is finishing.
        if (isFinishing()) {
            return;
        }
        JSONArray images = carData.optJSONArray("images");

        ImageView imageView = (ImageView) findViewById(R.id.imageNoImages);
        GridView gridView = (GridView) findViewById(R.id.imageGridview);

        // Thumbnails follow the images array order, so a grid position equals the index
        // onItemClick passes to the viewer.
        if (images != null && images.length() > 0) {
            ArrayList<String> imagesArrayList = new ArrayList<>();
            for (int i = 0; i < images.length(); i++) {
                String imageUrl = images.optString(i);
                imagesArrayList.add(imageUrl);
            }

            ImageAdapter imageAdapter = new ImageAdapter(this, imagesArrayList);
            gridView.setAdapter(imageAdapter);
            imageView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        } else {
            // No photos: a placeholder sized for the screen density takes the grid's place.
            if (FleetApi.isLowDensity(this)) {
                imageView.setImageResource(R.drawable.no_images_small);
            } else {
                imageView.setImageResource(R.drawable.no_images);
            }
            imageView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }

        findViewById(R.id.generalContent).setVisibility(View.GONE);
        findViewById(R.id.photoContent).setVisibility(View.VISIBLE);
    }

    /**
     * Opens a full-screen pager over images starting at imageIndex, with an ImageViewerDialog
     * overlay whose position follows each swipe.
     */
    private void showImageViewer(ArrayList<String> images, int imageIndex, ImageView viewForProperOrientation) {
        final ImageViewerDialog dialog = new ImageViewerDialog(this, this);

        // The overlay gets the list, total and start position before the viewer is shown.
        dialog.images = images;

        dialog.setTotal(images.size());
        dialog.setPosition(imageIndex);

        coil.ImageLoader imageLoader = coil.Coil.imageLoader(this);
        dialog.viewer = new com.stfalcon.imageviewer.StfalconImageViewer.Builder<>(this,
                images,
                (imageView, imageUrl) -> loadImageInto(imageLoader, imageView, imageUrl)
        )
        .withStartPosition(imageIndex)
        .withOverlayView(dialog)
        .withImageChangeListener(new OnImageChangeListener() {
            @Override
            public void onImageChange(int position) {
                dialog.setPosition(position);
            }
        })
        .withImageMarginPixels(dpToPx(this, 8))
        .withHiddenStatusBar(false)
        .show();
    }

    /**
     * Stores a note for one row: finds or creates the entry under tagString, updates name and
     * value when given, sets or removes "notes", shows or hides the note icon to match, then saves
     * and rebinds the car row.
     */
    private void saveNote(String tagString, String itemName, String itemValue, TextView saveLabel, String text) {

        JSONObject featureItem = null;

        if (itemNotes != null) {
            JSONObject features = itemNotes.optJSONObject("features");
            if (features != null) {
                featureItem = features.optJSONObject(tagString);
            }
        }

        if (featureItem == null) {
            featureItem = new JSONObject();
            if (itemNotes == null) {
                ensureItemNotes();
            }

            JSONObject features = itemNotes.optJSONObject("features");
            try {
                // The new entry goes into features before it is filled; the fields set below land
                // in the same object.
                features.put(tagString, featureItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // A null name or value leaves any stored one unchanged.
            if (itemName != null) {
                featureItem.put("name", itemName);
            }
            if (itemValue != null) {
                featureItem.put("value", itemValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Null or empty text, as from the delete button, removes the notes key but keeps "marked",
        // so a highlighted row stays highlighted.
        if (text == null || text.length() == 0) {

            if (saveLabel != null) {
                // INVISIBLE keeps the icon's space, so the value column keeps its width.
                saveLabel.setVisibility(View.INVISIBLE);
            }
            featureItem.remove("notes");
        } else {

            if (saveLabel != null) {
                saveLabel.setVisibility(View.VISIBLE);
            }

            try {
                featureItem.put("notes", text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        NotesStore.saveNotes(ItemDetailActivity.this);
        refreshAfterChange();
    }

    /**
     * Replaces itemNotes with a new object holding a display name and an empty features object,
     * and puts it under carId in the object NotesStore.loadNotes returns. Each caller checks for
     * null first, since an existing object would be replaced.
     */
    final void ensureItemNotes() {
        itemNotes = new JSONObject();
        try {
            // The name reads "Kavel: <slot>, <plate> <sharing title> - <auction name>", with empty
            // parts left blank.
            String carName = "Kavel: " + carData.optString("CarSlotIndex") + ", " + carData.optString("licenceNrForDisplay")
                    + " " + getSharingTitle(carData)
                    + " - " + carData.optString("veilingName");
            itemNotes.put("carName", carName);
            JSONObject features = new JSONObject();
            itemNotes.put("features", features);
            JSONObject itemNotesCache = NotesStore.loadNotes(this);
            itemNotesCache.put(carData.optString("carId"), itemNotes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a multi-line text dialog prefilled with the row's stored note; the input callback
     * saves the typed text, the delete button saves null, and the neutral button closes without
     * change.
     */
    final void showNoteDialog(String tagString, String itemName, String itemValue, TextView saveLabel) {
        InputDialogBuilder inputDialog = new InputDialogBuilder(FleetApi.getDialogContext(this));
        inputDialog.inputCallback = new NoteCallback() {

            @Override
            public void onInput(String text) {

            }
        };

        inputDialog.setTitle("Notities:").setPositiveButton("Opslaan", null);
        inputDialog.inputCallback = new NoteCallback() {
            @Override
            public void onInput(String text) {

                // saveNote treats empty text like deletion.
                saveNote(tagString, itemName, itemValue, saveLabel, text);
            }
        };
        inputDialog.setNeutralButton("Annuleren", null);
        inputDialog.setNegativeButton("Verwijderen", new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface innerDialog, int which) {

                        // A null note makes saveNote drop the notes key and hide the row's icon.
                        saveNote(tagString, itemName, itemValue, saveLabel, null);
                    }
                });

        // Prefill stays "" when itemNotes, features or the row's entry is missing.
        String notes = "";
        JSONObject featureItem = null;

        if (itemNotes != null) {
            JSONObject features = itemNotes.optJSONObject("features");
            if (features != null) {
                featureItem = features.optJSONObject(tagString);
                if (featureItem != null) {
                    notes = featureItem.optString("notes");
                }
            }
        }

        inputDialog.createInputDialog(notes, "", 6, 1);
    }

    /**
     * Rebinds the car's header row after a notes, favourite or bid change.
     */
    private void refreshAfterChange() {
        refreshCarRowView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The grid position is the image index, as both lists come from the same images array in
        // order.
        openImageGallery(position, (view instanceof ImageView) ? (ImageView) view : null);
    }

    /**
     * The title also serves as the row id, so notes for these rows are keyed by their label.
     */
    protected void addSimpleRow(final String id, final String value) {
        this.addRow(id, value, id);
    }

    /**
     * Appends an id/title/value record to detailRows; a null value adds nothing.
     */
    protected void addRow(final String theTitle, final String theValue, final String id) {
        if (theValue == null) {
            return;
        }

        // Semicolons become line breaks, so "a;b" shows on two lines.
        final String value = theValue.replaceAll(";", "\n");

        JSONObject detailRow = new JSONObject();
        try {
            detailRow.put("id", id);
            detailRow.put("title", theTitle);
            detailRow.put("value", value);
            detailRows.put(detailRow);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the field with its first letter upper-cased when the car has a non-empty value.
     */
    protected void addField(JSONObject carData, String title, String fieldName) {
        addFormattedField(carData, title, fieldName, "", false);
    }

    protected void addFieldWithSuffix(JSONObject carData, String title, String fieldName, String suffix) {
        addFormattedField(carData, title, fieldName, suffix, false);
    }

    /**
     * The field name becomes the row id, the key notes and marks are stored under.
     */
    protected void addFormattedField(JSONObject carData, String title, String fieldName, String suffix, boolean shouldFormatPrice) {
        String fieldValue = carData.optString(fieldName);

        // Missing fields give "" from optString, so their rows are skipped.
        if (fieldValue != null && !fieldValue.equals("")) {

            if (shouldFormatPrice) {
                if (!fieldValue.equals("n/a")) {
                    fieldValue = FleetApi.formatPriceString(fieldValue, 2, true);
                }
            } else {
                // Upper-cases only the first character, so "automaat" becomes "Automaat" and "a"
                // becomes "A"; the rest keeps its case.
                String firstCharFieldValueString = fieldValue.substring(0, 1);
                firstCharFieldValueString = firstCharFieldValueString.toUpperCase();
                if (fieldValue.length() > 1) {
                    fieldValue = firstCharFieldValueString + fieldValue.substring(1);
                } else {
                    fieldValue = firstCharFieldValueString;
                }
            }

            addRow(title, fieldValue + suffix, fieldName);
        }
    }

    /**
     * Draws one general-list row: a title column, a value column chosen by the row kind, and a
     * note icon. The row is highlighted when its entry is marked, and a tap on it goes to
     * ItemRowClickListener.
     */
    protected void addDetailRow(LinearLayout listView, final JSONObject detailRow) {
        final String rowTitle = detailRow.optString("title");
        final String rowValue = detailRow.optString("value");

        JSONObject firstRowDict = null;
        if (itemNotes != null) {
            JSONObject features = itemNotes.optJSONObject("features");
            firstRowDict = features != null ? features.optJSONObject(detailRow.optString("id")) : null;
        }

        LinearLayout listLayoutRow = new LinearLayout(this);
        listLayoutRow.setOrientation(LinearLayout.HORIZONTAL);
        // weightSum 2 with two weight-1 columns splits the width left after the note icon evenly
        // between title and value.
        listLayoutRow.setWeightSum(2);
        listView.addView(listLayoutRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        final TextView rowImage = new TextView(this);

        // Only the string "1" highlights the row.
        if (firstRowDict != null && firstRowDict.optString("marked").equals("1")) {

            listLayoutRow.setBackgroundColor(Color.parseColor("#FDFFBE"));
        }

        // The listener also gets the note icon, so a note added from its dialog can show it.
        listLayoutRow.setOnClickListener(new ItemRowClickListener(this, detailRow, listLayoutRow, rowTitle, rowValue, rowImage));

        TextView rowTitleTextView = new TextView(this);
        rowTitleTextView.setText(rowTitle);
        FleetApi.applyTextSizeAndStyle(this, rowTitleTextView, 14f, true);
        rowTitleTextView.setTextColor(Color.parseColor("#4D4D4D"));
        rowTitleTextView.setSingleLine(false);
        rowTitleTextView.setMinimumWidth(dpToPx(this, 170));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = dpToPx(this, 13);
        layoutParams.topMargin = dpToPx(this, 10);
        layoutParams.bottomMargin = dpToPx(this, 10);
        layoutParams.rightMargin = dpToPx(this, 2);
        layoutParams.weight = 1;
        listLayoutRow.addView(rowTitleTextView, layoutParams);
        // The auction-time row is found by its title, the car's veilingTimeIndexText, which is how
        // onCreate added it.
        if (rowTitle.equals(carData.optString("veilingTimeIndexText"))) {
            LinearLayout col2Layout = new LinearLayout(this);
            col2Layout.setOrientation(LinearLayout.VERTICAL);
            layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = dpToPx(this, 10);
            layoutParams.rightMargin = dpToPx(this, 13);
            layoutParams.weight = 1;
            listLayoutRow.addView(col2Layout, layoutParams);

            TextView participateRowTextView = new TextView(this);
            participateRowTextView.setText(rowValue);
            participateRowTextView.setTextColor(FleetApi.getNavyColor());
            FleetApi.applyTextSizeAndStyle(this, participateRowTextView, 14f, false);
            participateRowTextView.setSingleLine(false);
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = dpToPx(this, 2);
            col2Layout.addView(participateRowTextView, layoutParams);

            LinearLayout iconRowLayout = new LinearLayout(this);
            iconRowLayout.setOrientation(LinearLayout.HORIZONTAL);
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.LEFT;
            col2Layout.addView(iconRowLayout, layoutParams);

            // Kept in a field so updateCalendarIcon can recolour it after addToCalendar.
            calendarView = new TextView(this);
            calendarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToCalendar();
                }
            });
            calendarView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            calendarView.setPadding(dpToPx(this, 2), 0, 0, 0);
            calendarView.setText("{fa-calendar-plus-o}");

            calendarView.setTextColor(FleetApi.getNavyColor());
            calendarView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            Iconify.addIcons(calendarView);
            iconRowLayout.addView(calendarView, new LinearLayout.LayoutParams(dpToPx(this, 40), dpToPx(this, 40)));
            // Coloured at once from the stored calendar flag.
            updateCalendarIcon();

            bellView = new TextView(this);
            bellView.setText("{fa-bell}");
            bellView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            bellView.setPadding(dpToPx(this, 5), 0, 0, 0);
            bellView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleReminder();
                }
            });

            bellView.setTextColor(FleetApi.getNavyColor());
            bellView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            Iconify.addIcons(bellView);
            LinearLayout.LayoutParams linearLayoutRowParticipate = new LinearLayout.LayoutParams(dpToPx(this, 40), dpToPx(this, 40));

            iconRowLayout.addView(bellView, linearLayoutRowParticipate);
            updateBellIcon();
        } else if (rowTitle.equals("Energielabel")) {
            LinearLayout col2Layout = new LinearLayout(this);
            col2Layout.setOrientation(LinearLayout.HORIZONTAL);
            layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = dpToPx(this, 2);
            layoutParams.topMargin = dpToPx(this, 10);
            layoutParams.rightMargin = dpToPx(this, 13);
            layoutParams.bottomMargin = dpToPx(this, 10);
            layoutParams.weight = 1;
            listLayoutRow.addView(col2Layout, layoutParams);

            LinearLayout energyLabel = new LinearLayout(this);
            energyLabel.setOrientation(LinearLayout.HORIZONTAL);
            energyLabel.setBackgroundColor(Color.DKGRAY);
            energyLabel.setPadding(dpToPx(this, 1), dpToPx(this, 1), dpToPx(this, 1), dpToPx(this, 1));
            col2Layout.addView(energyLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            TextView energyLabelTextView = new TextView(this);
            energyLabelTextView.setText(rowValue);
            energyLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            energyLabelTextView.setTextColor(Color.BLACK);

            String labelColor;
            // Values arrive capitalised by addFormattedField, so "a" matches A; anything outside A
            // to G gets a white badge.
            if (rowValue.equals("A")) {
                labelColor = "#339900";
            } else if (rowValue.equals("B")) {
                labelColor = "#33CC33";
            } else if (rowValue.equals("C")) {
                labelColor = "#CCCC33";
            } else if (rowValue.equals("D")) {
                labelColor = "#FFFF00";
            } else if (rowValue.equals("E")) {
                labelColor = "#FFCC00";
            } else if (rowValue.equals("F")) {
                labelColor = "#FF6600";
            } else if (rowValue.equals("G")) {
                labelColor = "#FF0000";
            } else {
                labelColor = "#FFFFFF";
            }

            energyLabelTextView.setBackgroundColor(Color.parseColor(labelColor));
            energyLabelTextView.setPadding(dpToPx(this, 10), 0, dpToPx(this, 10), 0);
            applyLinkStyle(this, energyLabelTextView);
            energyLabel.addView(energyLabelTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            TextView rowValueTextView = new TextView(this);
            rowValueTextView.setText(rowValue);
            String mileageStatusInRed = carData.optString("mileageStatusInRed");
            // The mileage row turns red only when the car's mileageStatusInRed is "1".
            if (rowTitle.equals("Verklaarbaarheid km stand") && mileageStatusInRed.equals("1")) {
                rowValueTextView.setTextColor(FleetApi.getRedColor());
            } else {
                rowValueTextView.setTextColor(FleetApi.getNavyColor());
            }

            FleetApi.applyTextSizeAndStyle(this, rowValueTextView, 14f, false);
            rowValueTextView.setSingleLine(false);
            layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = dpToPx(this, 2);
            layoutParams.topMargin = dpToPx(this, 10);
            layoutParams.rightMargin = dpToPx(this, 13);
            layoutParams.bottomMargin = dpToPx(this, 10);
            layoutParams.weight = 1;
            listLayoutRow.addView(rowValueTextView, layoutParams);
        }

        rowImage.setText("{fa-sticky-note-o}");
        rowImage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        rowImage.setGravity(Gravity.CENTER);

        rowImage.setTextColor(FleetApi.getPrimaryColorValue());
        // Tapping the icon edits the note directly, without touching the mark.
        rowImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNoteDialog(detailRow.optString("id"), rowTitle, rowValue, rowImage);
            }
        });


        Iconify.addIcons(rowImage);
        rowImage.setMinimumWidth(dpToPx(this, 45));
        rowImage.setMinimumHeight(dpToPx(this, 38));
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        listLayoutRow.addView(rowImage, layoutParams);

        // The icon stays hidden but keeps its space unless the entry has non-empty notes; saveNote
        // switches it later.
        boolean hasNotes = firstRowDict != null && firstRowDict.optString("notes").length() > 0;
        if (!hasNotes) {
            rowImage.setVisibility(View.INVISIBLE);
        }

        // Full-width divider, unlike the 13 dp inset ones in the other lists.
        addDividerWithMargin(this, listView, 0);
    }

    /**
     * Title/value row with a divider below it.
     */
    protected void addTechnicalRow(LinearLayout listView, final String techTitle, final String techValue) {
        addLabeledRow(listView, techTitle, techValue, true);
    }

    /**
     * Same two-column layout as addDetailRow, without marking, notes or special cases.
     */
    protected void addLabeledRow(LinearLayout listView, final String techTitle, final String techValue, boolean showDivider) {
        LinearLayout listLayoutRow = new LinearLayout(this);
        listLayoutRow.setOrientation(LinearLayout.HORIZONTAL);
        listLayoutRow.setWeightSum(2);
        listView.addView(listLayoutRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView rowTitleTextView = new TextView(this);
        rowTitleTextView.setText(techTitle);
        FleetApi.applyTextSizeAndStyle(this, rowTitleTextView, 14f, true);
        rowTitleTextView.setTextColor(Color.parseColor("#4D4D4D"));
        rowTitleTextView.setSingleLine(false);
        rowTitleTextView.setMinimumWidth(dpToPx(this, 170));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = dpToPx(this, 13);
        layoutParams.topMargin = dpToPx(this, 10);
        layoutParams.bottomMargin = dpToPx(this, 10);
        layoutParams.rightMargin = dpToPx(this, 2);
        layoutParams.weight = 1;
        listLayoutRow.addView(rowTitleTextView, layoutParams);

        TextView rowValueTextView = new TextView(this);
        rowValueTextView.setText(techValue);
        rowValueTextView.setTextColor(FleetApi.getNavyColor());
        FleetApi.applyTextSizeAndStyle(this, rowValueTextView, 14f, false);
        rowValueTextView.setSingleLine(false);
        layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = dpToPx(this, 2);
        layoutParams.topMargin = dpToPx(this, 10);
        layoutParams.rightMargin = dpToPx(this, 13);
        layoutParams.bottomMargin = dpToPx(this, 10);
        layoutParams.weight = 1;
        listLayoutRow.addView(rowValueTextView, layoutParams);

        if (showDivider) {
            addDivider(this, listView);
        }
    }

    /**
     * Bold header in the primary colour appended to the list with the given id.
     */
    private void addSectionHeader(int listView, final String headerTitle) {
        LinearLayout sectionContainer = (LinearLayout) findViewById(listView);

        TextView sectionHeaderText;
        sectionHeaderText = new TextView(this);
        sectionHeaderText.setTextColor(FleetApi.getPrimaryColor());
        sectionHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        FleetApi.applyLinkStyleBold(this, sectionHeaderText, true);
        sectionHeaderText.setText(headerTitle);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(dpToPx(this, 13), dpToPx(this, 10), dpToPx(this, 13), 0);
        sectionContainer.addView(sectionHeaderText, layoutParams);
    }

    /**
     * Runs the waiting callback with the permission answer and then clears it; an answer with
     * nothing waiting is ignored.
     */
    private void invokeAndClearCallback(Boolean result) {
        ResultCallback callback = pendingCallback;
        if (callback != null) {
            callback.onResult(result);
            pendingCallback = null;
        }
    }

    /**
     * Granted turns the reminder on; a denial shows the notifications-disabled dialog and changes
     * nothing.
     */
    private void onReminderResult(boolean granted) {
        if (granted) {
            setReminder(true);
        } else {
            NotificationHelper.showNotificationsDisabledDialog(this);
        }
    }

    /**
     * Asks FleetApi to set or clear the auction alert; the analytics event is sent only when that
     * call returns true, but the bell is refreshed and didVeilingAction set either way.
     */
    private void setReminder(boolean allow) {
        if (FleetApi.setAuctionAlert(this, carData.optString("veilingId"), true, allow)) {
            if (allow) {
                FleetApi.trackEvent(this, "detailscherm", "actie", "herinnering aangezet");
            } else {
                FleetApi.trackEvent(this, "detailscherm", "actie", "herinnering uitgezet");
            }
        }
        updateBellIcon();

        didVeilingAction = true;
    }

    /**
     * The bell is highlighted only when all four conditions hold, and otherwise shows slashed in
     * grey. With no auction-time row bellView is null and only the check runs.
     */
    private void updateBellIcon() {
        String veilingId = carData.optString("veilingId");
        SharedPreferences settings = getSharedPreferences("settings", 0);
        SharedPreferences alertsSharedPrefs = getSharedPreferences("alertsAgenda", 0);
        boolean registered = settings.getBoolean("pushAuctions", true) &&
                alertsSharedPrefs.contains(veilingId) &&
                !alertsSharedPrefs.getString(veilingId, "").equals("0") &&
                NotificationHelper.isNotificationAllowed(this, "notificationChannelAuctionsId", true);
        if (registered) {
            if (bellView != null) {
                bellView.setTextColor(FleetApi.getPrimaryColor());
                bellView.setText("{fa-bell}");
                Iconify.addIcons(bellView);
            }
        } else {
            if (bellView != null) {
                bellView.setTextColor(Color.parseColor("#444444"));
                bellView.setText("{fa-bell-slash}");
                Iconify.addIcons(bellView);
            }
        }
    }

    /**
     * Highlighted when the addedToCalendar preference holds "1" for this auction id, grey
     * otherwise.
     */
    private void updateCalendarIcon() {
        String veilingId = carData.optString("veilingId");
        SharedPreferences addedToCalendar = getSharedPreferences("addedToCalendar", 0);
        boolean addedToCalendarValue = addedToCalendar.contains(veilingId) && addedToCalendar.getString(veilingId, "").equals("1");
        if (addedToCalendarValue) {
            if (calendarView != null) {
                calendarView.setTextColor(FleetApi.getPrimaryColor());
            }
        } else {
            if (calendarView != null) {
                calendarView.setTextColor(Color.parseColor("#444444"));
            }
        }
    }

    private void addToCalendar() {
        String veilingId = carData.optString("veilingId");
        SharedPreferences addedToCalendar = getSharedPreferences("addedToCalendar", 0);
        SharedPreferences.Editor editor = addedToCalendar.edit();
        editor.putString(veilingId, "1");
        // commit writes to storage before returning, unlike apply.
        editor.commit();

        updateCalendarIcon();
        FleetApi.trackEvent(this, "detailscherm", "actie", "veiling in agenda geplaatst");

        didVeilingAction = true;

        Hashtable<String, String> selectedVeiling = null;

        // Looks up the auction's record by id in FleetApi's list; without it, or without its
        // "date", an error dialog shows and no calendar opens.
        ArrayList<Hashtable<String, String>> veilingList = FleetApi.getVeilingList();
        if (veilingList != null) {
            for (Hashtable<String, String> v : veilingList) {
                if (v.get("id").equals(veilingId)) {
                    selectedVeiling = v;
                    break;
                }
            }
        }

        if (selectedVeiling == null || !selectedVeiling.containsKey("date")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
            builder.setMessage("De veiling kon niet worden gevonden. Probeer het later nog eens.")
                    .setTitle("").setPositiveButton("OK", null);
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        String veilingDateString = selectedVeiling.get("date");
        // The date is read by position and needs at least 16 characters: day at 0–1, month at 3–4,
        // year at 6–9, hour at 11–12 and minute at 14–15, one separator character between each.
        veilingDateString = veilingDateString.substring(0, 16);
        int day = Integer.valueOf(veilingDateString.substring(0, 2));
        int month = Integer.valueOf(veilingDateString.substring(3, 5));
        int year = Integer.valueOf(veilingDateString.substring(6, 10));

        int hour = Integer.valueOf(veilingDateString.substring(11, 13));
        int minute = Integer.valueOf(veilingDateString.substring(14, 16));

        // GregorianCalendar months start at 0, hence month − 1; the time is taken in the device's
        // default time zone.
        Calendar startTime = new GregorianCalendar(year, month - 1, day, hour, minute);

        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime.getTimeInMillis());
        // End is start plus 60 × 60 × 1000 = 3,600,000 ms, one hour.
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, startTime.getTimeInMillis() + 60 * 60 * 1000);
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, "https://auctions.example");
        intent.putExtra(CalendarContract.Events.TITLE, selectedVeiling.get("name"));
        // Without a calendar app startActivity throws ActivityNotFoundException, which is answered
        // with a message dialog.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showMessageDialog(this, "Er is geen agenda app gevonden waar u de veiling aan kunt toevoegen.");
        }
    }

    /**
     * Only didVeilingAction is carried across recreation; the rest is rebuilt from the intent in
     * onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        didVeilingAction = savedInstanceState.getBoolean("didVeilingAction");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("didVeilingAction", didVeilingAction);
    }

    /**
     * Returns RESULT_OK with the current car JSON, including favourite and bid changes, plus
     * didVeilingAction.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putString("object", carData.toString());

        extras.putBoolean("didVeilingAction", didVeilingAction);
        intent.putExtras(extras);
        setResult(Activity.RESULT_OK, intent);
        finishWithAnimation(this);
    }

    @Override
    public void onBackPressed() {
        LogHelper.logWarning("back pressed");

        FragmentManager fm = getSupportFragmentManager();
        // When getBackStackEntryCount() is positive the default back handling runs; otherwise the
        // activity finishes with its result.
        if (fm != null && fm.getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            finishWithResult();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A notes result other than RESULT_CLOSE updates the notes; RESULT_CLOSE from any request
        // goes to the else branch and closes this screen too.
        if (requestCode == notesRequestCode && resultCode != ResultCodes.RESULT_CLOSE) {
            if (data != null && data.hasExtra("itemNotesDict")) {
                try {
                    Bundle extras = data.getExtras();
                    // The returned notes replace itemNotes and are put under carId in the object
                    // NotesStore.loadNotes returns.
                    itemNotes = new JSONObject(extras.getString("itemNotesDict"));
                    JSONObject itemNotesCache = NotesStore.loadNotes(this);
                    itemNotesCache.put(carData.optString("carId"), itemNotes);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Cleared so the general list is rebuilt with the new marks: at once in onResume if
            // that tab is selected, otherwise on the next visit.
            infoLoaded = false;
            if (currentTab == 894591) {
                needsReload = true;
            }
            refreshAfterChange();
        } else {
            // The close code is passed on to this screen's caller, the same as the home button
            // does.
            if (resultCode == ResultCodes.RESULT_CLOSE) {
                Intent returnIntent = new Intent();

                setResult(resultCode, returnIntent);
                finishWithAnimation(this);
            }
        }
    }

    /**
     * Walks the tab bar and colours the icon and title of the tab whose tag equals currentTab in
     * the primary colour, all others grey; separators lack the container id and are skipped.
     */
    private void updateTabColors() {
        LinearLayout tabSelectorLine = (LinearLayout) findViewById(R.id.tabSelectorLine);
        for (int i = 0; i < tabSelectorLine.getChildCount(); i++) {
            View childView = tabSelectorLine.getChildAt(i);
            if (childView.getId() == 894590) {
                ViewGroup viewGroup = (ViewGroup) childView;

                boolean isOn = false;
                // Unboxes the Integer tag set in buildTabs.
                int tag = (int) viewGroup.getTag();
                if (tag == currentTab) {
                    isOn = true;
                }
                for (int j = 0; j < viewGroup.getChildCount(); j++) {
                    View childChildView = viewGroup.getChildAt(j);
                    if (childChildView.getId() == 894600) {
                        TextView textView = (TextView) childChildView;
                        textView.setTextColor(isOn ? FleetApi.getPrimaryColor() : Color.parseColor("#444444"));
                    } else if (childChildView.getId() == 894598) {
                        TextView textView = (TextView) childChildView;
                        textView.setTextColor(isOn ? FleetApi.getPrimaryColor() : Color.parseColor("#444444"));
                    }
                }

            }
        }
    }

    /**
     * Dispatches taps by view id: header buttons, the share, notes, contact and save buttons, tab
     * containers, and numbered views inside the car row.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == UiHelper.buttonId) {
            // Home finishes with RESULT_CLOSE, the code onActivityResult passes on when a child
            // returns it; back returns the normal result.
            if (v.getTag().equals(UiHelper.homeTag)) {

                Intent returnIntent = new Intent();
                setResult(ResultCodes.RESULT_CLOSE, returnIntent);
                finishWithAnimation(this);

            } else {
                if (v.getTag().equals(UiHelper.backTag)) {

                    finishWithResult();
                }
            }
        } else if (v.getId() == R.id.shareContainer) {
            FleetApi.trackEvent(this, "detailscherm", "navigatie", "delen");

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The share text holds the app name, the sharing title and FleetApi's deep link for
            // this car.
            intent.putExtra(Intent.EXTRA_TEXT, "Via de " + FleetApi.getAppName(this) + " heb ik een '" + getSharingTitle(carData) + "' gevonden. " + FleetApi.getDeepLinkUrl(this, carData));
            startActivity(Intent.createChooser(intent, "Delen via:"));
        } else if (v.getId() == R.id.notesButtonContainer) {
            openNotes();
        } else if (v.getId() == 814) {
            if (FleetApi.hasGeneralNotes(this, carData)) {
                openNotes();
            }
        } else if (v.getId() == R.id.contactContainer) {
            FleetApi.trackEvent(this, "detailscherm", "navigatie", "contact");

            openContact();
        } else if (v.getId() == R.id.saveContainer) {
            toggleFavorite();
        } else if (v.getId() == 894590) {
            // Tab containers carry their tab number as tag
            int tag = (int) v.getTag();
            if (tag == 894591) {
                showGeneralTab();
            } else if (tag == 894592) {
                showPhotosTab();
            } else if (tag == 894594) {
                showOptionsTab();
            } else if (tag == 894595) {
                showDamageTab();
            } else if (tag == 894596) {
                showTechnicalTab();
            }
        } else if (v.getId() != 800) {
            if (v.getId() == 802) {
                openImageGallery(0, (v instanceof ImageView) ? (ImageView) v : null);
            } else {
                if (v.getId() == 804
                        || v.getId() == 812) {
                    FleetApi.trackEvent(this, "detailscherm", "navigatie", "biedscherm");

                    openBidding();
                } else if (v.getId() == 815) {
                    showMessageDialog(this, "De limietprijs is gehaald, de auto zal worden gegund aan de hoogste bieder.");
                }
            }
        }
    }

    /**
     * Collects the car's photo URLs in array order and opens the viewer at imageIndex.
     */
    private void openImageGallery(int imageIndex, ImageView viewForProperOrientation) {
        JSONArray images = carData.optJSONArray("images");
        ArrayList<String> imagesArrayList = new ArrayList<>();
        for (int i = 0; i < images.length(); i++) {
            String imageUrl = images.optString(i);
            if (imageUrl != null) {
                imagesArrayList.add(imageUrl);
            }
        }
        showImageViewer(imagesArrayList, imageIndex, viewForProperOrientation);
    }

    /**
     * When this runs, UiHelper state is reset as in onCreate and the views are kept.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UiHelper.resetState(this);
    }

    /**
     * Consumes needsReload set by a notes result and rebuilds the general list now that the screen
     * is visible again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (needsReload) {
            needsReload = false;
            showGeneralTab();
        }

        FleetApi.trackScreen(this, "detailscherm");
    }

    /**
     * Ignores replies once finishing; otherwise dismisses any loading dialog and branches on the
     * request code.
     */
    @Override
    public void onResponse(HashMap<String, Object> map, int requestCode) {
        if (isFinishing()) {
            return;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (requestCode == optionsRequestCode) {
            // Options replies act only while the options panel is visible; otherwise the catalogue
            // is not cached and the next visit fetches it again.
            if (findViewById(R.id.optionsContent).getVisibility() == View.VISIBLE) {
                if (map.get("status").equals("ok")) {
                    coil.ImageLoader imageLoader = coil.Coil.imageLoader(this);
                    ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("list");
                    // Cached even when null, so a later options visit starts another fetch.
                    FleetApi.cachedAccessories = list;
                    if (list == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
                        builder.setMessage("Er trad een probleem op bij het ophalen van de opties. Probeer het later nog eens")
                                .setPositiveButton("OK", null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        // On a missing list the user is moved back to the general tab after the
                        // error dialog.
                        showGeneralTab();
                    } else {
                        for (int i = 0; i < list.size(); i++) {
                            HashMap<String, Object> carAccessory = list.get(i);
                            String imageURL = (String) carAccessory.get("imageURL");
                            if (imageURL != null && !imageURL.isEmpty()) {
                                // Requests without a target only fetch each accessory image ahead
                                // of the grid being drawn.
                                imageLoader.enqueue(new ImageRequest.Builder(this)
                                        .data(imageURL)
                                        .build());
                            }
                        }
                        if (findViewById(R.id.optionsContent).getVisibility() == View.VISIBLE) {
                            // Calls showOptionsTab again, which now takes the cached branch and
                            // replaces the progress bar with the grid.
                            showOptionsTab();
                        }
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
                    builder.setMessage("Er trad een probleem op bij het ophalen van de opties. Probeer het later nog eens")
                            .setPositiveButton("OK", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    showGeneralTab();
                }
            }
        } else if (requestCode == favoriteRequestCode) {
            hideSaveProgress(false);

            if (((String) map.get("status")).equals("ok")) {

                try {
                    // The server's favoriteSet, not the requested value, becomes the car's flag.
                    carData.put("isFavorite", map.get("favoriteSet"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                HashMap<String, String> favorites = FleetApi.favoritesByCarId;
                if (favorites == null) {
                    favorites = new HashMap<>();
                }
                // Stored by carId so a later detail screen for this car in the same process shows
                // the same state, as onCreate reads this map.
                favorites.put(carData.optString("carId"), (String) map.get("favoriteSet"));
                FleetApi.favoritesByCarId = favorites;

                if (map.get("favoriteSet").equals("1")) {

                    SharedPreferences alertsSharedPrefs = getSharedPreferences("alertsAgenda", 0);
                    String veilingId = carData.optString("veilingId");

                    SharedPreferences settings = getSharedPreferences("settings", 0);

                    // Registered here means an alertsAgenda entry for the auction that isn't "0".
                    boolean registered = veilingId != null &&
                            alertsSharedPrefs.contains(veilingId) &&
                            !alertsSharedPrefs.getString(veilingId, "").equals("0");

                    // The reminder question comes only for an auction car not yet registered while
                    // push is on; otherwise a short "Bewaard" message shows.
                    if (registered ||
                            !carData.has("veilingTimeForDisplay") ||
                            !settings.getBoolean("pushAuctions", true)) {
                        UiHelper.showMessageWithOption(this, "Bewaard", Toast.LENGTH_SHORT, true);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
                        builder.setMessage("Wilt u een herinnering wanneer deze auto wordt geveild?")
                                .setTitle("Bewaard").setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // "Ja" goes through the same permission flow as a bell tap.
                                toggleReminder();
                            }
                        }).setNegativeButton("Nee", null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    showSavedLabel();
                    refreshAfterChange();
                } else {
                    UiHelper.showMessageWithOption(this, "Verwijderd", Toast.LENGTH_SHORT, true);
                    showSaveLabel();
                    refreshAfterChange();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
                builder.setMessage("Er is een fout opgetreden bij het opslaan van de instellingen. Probeer het later nog eens.")
                        .setPositiveButton("OK", null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Rebinds the car's header row, found in rowViews by objectID; does nothing before the general
     * tab has been built.
     */
    private void refreshCarRowView() {
        if (rowViews != null) {
            LinearLayout rowView = (LinearLayout) rowViews.get(carData.optString("objectID"));

            FleetApi.bindAuctionItemDetails(this, rowView, carData);
        }
    }

    /**
     * Takes a newer car from a bid: the row view's tag and carData are replaced, and a bid view is
     * added again when the row has a bid container.
     */
    @Override
    public void onCarUpdated(JSONObject updatedCar) {

        if (rowViews != null) {
            ViewGroup rowView = (ViewGroup) rowViews.get(updatedCar.optString("objectID"));

            rowView.setTag(updatedCar);
            carData = updatedCar;
            ViewGroup biddingRow = FleetApi.findBidContainer(rowView);
            if (biddingRow != null) {
                FleetApi.addBidView(this, updatedCar, biddingRow, this);
            }
        }
        // Runs even when rowViews is null, in which case refreshCarRowView does nothing.
        refreshAfterChange();
    }
}
