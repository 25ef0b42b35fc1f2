/*
 * Builds a screen of search filter rows from a lookup config, user settings and auction data,
 * keeps each pick in the filters map, and hands a copy of that map back to the caller.
 * loadSearchFields first makes sure FleetApi.sharedConfig is present, fetching it as request 1 if
 * needed. It then adds headers and rows, each backed by a FieldPickerHandler kept in fields. Picks
 * arrive in onResult, which updates filters, refreshes the model choices after a brand change,
 * and, unless bit 2 of type is set, saves filters to preferences and asks the view model for a
 * result count shown on the results button. With bit 2 set the screen edits a Zoekagent: it adds a
 * description field, shows a save button and requests no counts.
 */
package nl.brivilio.fleetselect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import icons.IconHelper;

public class SearchFieldsActivity extends BaseActivity implements View.OnClickListener, ApiCallback,
        ApiResponseCallback {

    /**
     * Keys are the row labels plus the companion keys merkId, modelId, brandstofId and kleurId.
     * Values are display text, or ids for vestiging and onlyAutomaticTransmission. onCreate
     * replaces the whole map with the intent's "filter" extra when one is given.
     */
    private HashMap<String, String> filters;
    /**
     * Only bit 2 is tested anywhere in this class. Set, it switches to the Zoekagent mode
     * (description row, yes/no automatic row, save button, no persisting or counting). Clear, it
     * gives the normal search mode.
     */
    private int type;
    /**
     * One handler per row, in the order the rows were created. Lookups by kind scan this list and
     * act on the first match.
     */
    private ArrayList<FieldPickerHandler> fields;
    /**
     * While true, onClick shows a wait toast and ignores every click.
     */
    private boolean busy = false;
    /**
     * Comes from the intent extra; when true, the Veiling section is skipped even in normal mode.
     */
    private boolean hideSlotFilters = false;
    /**
     * Provides the LiveData whose Loading, Success and Error states drive the results button
     * caption.
     */
    private SearchViewModel viewModel;

    /**
     * Finds the first model row (kind 23) and gives it the "models" list of the cached brand entry
     * whose "name" equals filters' "merk". If no brand is selected or none matches, the model row
     * gets an empty list. For example, merk "X" with entries [{name "X", models [A, B]}] gives
     * choices [A, B].
     */
    private void setModelsForBrand(ArrayList<HashMap<String, Object>> brandItems) {
        String selectedBrandName = filters.get("merk");
        for (int i = 0; i < fields.size(); i++) {
            FieldPickerHandler fph = fields.get(i);
            if (fph.getKind() == 23) {
                ArrayList<String> choicesB = new ArrayList<String>();
                if (selectedBrandName != null) {
                    for (HashMap<String, Object> itemDict : brandItems) {
                        if (((String) itemDict.get("name")).equals(selectedBrandName)) {
                            ArrayList<String> models = (ArrayList<String>) itemDict.get("models");
                            choicesB = models;
                            break;
                        }
                    }
                }
                fph.setChoices(choicesB);
                // Only the first model row is updated; the loop stops here.
                break;
            }
        }
    }

    /**
     * Rebuilds every row from scratch, so it can run twice: once with no config, where it only
     * starts the fetch, and again from onResponse once the config is stored.
     */
    private void loadSearchFields() {
        // A fresh list is needed because the container is emptied on the next line, and handlers
        // for the removed views must not stay in fields.
        fields = new ArrayList<FieldPickerHandler>();
        final LinearLayout fieldsCont = (LinearLayout) findViewById(R.id.activitySearchFields_fieldsContainer);
        fieldsCont.removeAllViews();

        JSONObject config;
        config = FleetApi.sharedConfig;
        ArrayList<String> choicesA = new ArrayList<String>();
        // No field can be built without the lookup config. So this fetches it off the main thread
        // as request 1 and returns early. onResponse stores the response in
        // FleetApi.sharedConfig and calls this method again, which then takes the normal path.
        if (config == null) {
            // This spinner stays until onResponse removes it after the config has loaded.
            UiHelper.addProgressBar(this, (LinearLayout) findViewById(R.id.activitySearchFields_fieldsContainer));
            final SearchFieldsActivity host = this;
            Thread t1 = new Thread(new Runnable() {

                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    String fileName = FleetApi.getLookupValuesFileName(host);

                    // The server type picks which URL key is read from the URL config. Any value
                    // other than "test" or "acceptance" uses "fs_lookup_values". onResponse reads
                    // the result back with loadLookupValues under the same file name.
                    if (FleetApi.getServerType(SearchFieldsActivity.this).equals("test")) {
                        FleetApi.requestLookupValues(SearchFieldsActivity.this, host,
                                host,
                                params, 1,
                                FleetApi.getUrlConfig(SearchFieldsActivity.this).optString("fs_lookup_values_testserver"),
                                fileName);
                    } else if (FleetApi.getServerType(SearchFieldsActivity.this).equals("acceptance")) {
                        FleetApi.requestLookupValues(SearchFieldsActivity.this, host, host, params,
                                1,
                                FleetApi.getUrlConfig(SearchFieldsActivity.this).optString("fs_lookup_values_acceptance_server"),
                                fileName);
                    } else {
                        FleetApi.requestLookupValues(SearchFieldsActivity.this, host, host, params,
                                1,
                                FleetApi.getUrlConfig(SearchFieldsActivity.this).optString("fs_lookup_values"),
                                fileName);
                    }
                }
            });
            t1.start();
            // Returning leaves fields empty, so applyFieldFilters and the brand fetch only happen
            // in the second call.
            return;
        }

        JSONArray items;
        // The auction section appears only in normal mode and only when the caller did not ask to
        // hide it.
        if ((type & 2) == 0 && hideSlotFilters == false) {
            addSectionHeader(fieldsCont, "Veiling");

            // We're showing the option to search for auction name
            // Get all available auctionsnames
            items = new JSONArray();
            // If no auction list is available, the Veiling row is still added, just with no
            // choices.
            ArrayList<Hashtable<String, String>> auctionsList = FleetApi.getAuctions();
            // Iterate trough the result
            if (auctionsList != null) {
                for (Hashtable<String, String> auction : auctionsList) {
                    String name = auction.get("name");
                    if (name == null) {
                        continue;
                    }
                    // Only add a name just once
                    boolean found = false;
                    // Removes duplicates with a linear scan of the titles added so far. The name
                    // serves as both title and id, so the stored value is the name. For example,
                    // auctions B, A, B give items B, A, and the sort below turns these into A, B.
                    for (int k=0; k<items.length(); k++) {
                        JSONObject itemsItem = items.optJSONObject(k);
                        if (itemsItem != null) {
                            if (itemsItem.optString("title").equals(name)) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (found == false) {
                        JSONObject item = new JSONObject();
                        try {
                            item.put("title", name);
                            item.put("id", name);
                            items.put(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Sort the items
            JSONArray sortedJsonArray = new JSONArray();
            List<JSONObject> jsonValues = new ArrayList<JSONObject>();
            for (int i = 0; i < items.length(); i++) {
                jsonValues.add(items.optJSONObject(i));
            }
            // Sorts by title without regard to case, so "b" and "A" come out as A, b.
            Collections.sort(jsonValues, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    String lid = lhs.optString("title");
                    String rid = rhs.optString("title");
                    return lid.compareToIgnoreCase(rid);
                }
            });
            for (int i = 0; i < jsonValues.size(); i++) {
                sortedJsonArray.put(jsonValues.get(i));
            }
            items = sortedJsonArray;

            // onResult stores the picked title under "veiling" as plain text.
            addListField("Veiling", 21, null, items, "veiling");

            // Date

            // Generate name for adding to the list
            ArrayList<String> dateStrsArr = new ArrayList<String>();
            // Starts at the current date in the device's default time zone.
            GregorianCalendar cal = new GregorianCalendar();

            // Builds ten entries, today plus the next nine, as dd-MM-yyyy with zero padding. For
            // example, day 5 of month 3 becomes "05-03-" followed by the year.
            for (int i=0; i<10; i++) {
                String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
                if (day.length() == 1) {
                    day = "0" + day;
                }
                String month = String.valueOf(cal.get(Calendar.MONTH) + 1); // +1 because it's 0 based

                if (month.length() == 1) {
                    month = "0" + month;
                }

                int year = cal.get(Calendar.YEAR);
                String dateStr = day + "-" + month + "-" + year;
                // The date moves forward only after it has been formatted, so entry 0 is today.
                // Calendar handles month and year ends, so day 31 of month 12 is followed by 01-01
                // of the next year.
                cal.add(Calendar.DAY_OF_MONTH, 1);

                // The " (vandaag)" suffix becomes part of the value stored in filters, because
                // onResult stores the selection text unchanged.
                if (i == 0) {
                    dateStr += " (vandaag)";
                    dateStrsArr.add(dateStr);
                } else {
                    dateStrsArr.add(dateStr);
                }
            }
            addListField("Veilingdatum", 22, dateStrsArr, null, "veiling_date");

        }

        // Only the Zoekagent mode gets the description row. It passes usePicker true and starts
        // with an empty choice list.
        if ((type & 2) != 0) {
            addSectionHeader(fieldsCont, "Zoekagent");
            addOptionedField("Omschrijving", 35, new ArrayList<String>(), null, "description", false,  true);
        }

        addSectionHeader(fieldsCont, "Voertuig");

        ArrayList<String> itemsRel = new ArrayList<String>();
        itemsRel.add("Personenwagen");
        itemsRel.add("Bedrijfswagen");
        addListField("Soort", 36, itemsRel, null, "soort");

        ArrayList<String> itemsStr = new ArrayList<String>();
        // Brand choices come from the user settings, not from the brand/model download. Without a
        // "brands" array, the Merk row has no choices.
        items = FleetApi.getUserSettings(this).optJSONArray("brands");
        if (items != null) {
            itemsStr = new ArrayList<String>();
            for (int i = 0; i < items.length(); i++) {
                itemsStr.add(items.optString(i));
            }
        }

        // Merk, Model and Kleur allow multiple picks only in normal mode.
        boolean multiSelect = ((type & 2) == 0);
        addFieldRow("Merk", 14, itemsStr, null,"merk", false, false, multiSelect);
        multiSelect = ((type & 2) == 0);
        // Model starts with no choices. setModelsForBrand fills them once the brand list is cached
        // and a brand is set.
        addFieldRow("Model", 23, new ArrayList<>(), null,"model", false, false, multiSelect);

        ArrayList<String> itemsKM = new ArrayList<String>();
        items = config.optJSONArray("kmStandItems");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                String str = items.optString(i);
                if (str != null) {
                    itemsKM.add(str);
                }
            }
        }
        // The true argument travels down as transparentBg and ends up as the handler's rangeMode.
        addFlaggedField("Kilometerstand", 17, itemsKM, null, "kilometerstand", true);

        // Read here, but used only near the end to decide whether the Vestiging row is shown.
        JSONArray branches = FleetApi.getBranches(this);
        // Years old field
        ArrayList<String> itemArr = new ArrayList<String>();

        items = config.optJSONArray("carAgeItems");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                String str = items.optString(i);
                if (str != null) {
                    itemArr.add(str);
                }
            }
        }

        // Also sets rangeMode. applyFieldFilters shows this row with autoSelect false, unlike the
        // other rows.
        addOptionedField("Jaren oud", 37, itemArr, null, "car_age", true, false);

        // Color field

        items = new JSONArray();
        // Converts config entries from name/id to the title/id shape the picker uses. onResult
        // later maps the picked title back to kleurId.
        JSONArray colorItems = config.optJSONArray("colorItems");
        if (colorItems != null) {
            for (int i = 0; i < colorItems.length(); i++) {
                JSONObject item = colorItems.optJSONObject(i);
                if (item != null) {
                    JSONObject itemsItem = new JSONObject();
                    try {
                        itemsItem.put("title", item.optString("name"));
                        itemsItem.put("id", item.optString("id"));
                        items.put(itemsItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        multiSelect = ((type & 2) == 0);
        addFieldRow("Kleur", 24, null, items, "kleur", false, false, multiSelect);

        // Car gearbox
        if ((type & 2) == 0) {
            itemsRel = new ArrayList<String>();
            itemsRel.add("Handgeschakeld");
            itemsRel.add("Automaat");
            addListField("Transmissie", 33, itemsRel, null, "transmissie");
        } else {
            items = new JSONArray();
            JSONObject item = new JSONObject();
            try {
                item.put("title", "Ja");
                item.put("id", "1");
                items.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            item = new JSONObject();
            try {
                item.put("title", "Nee");
                item.put("id", "0");
                items.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            addFieldRow("Enkel automaten", 38, null, items, "onlyAutomaticTransmission", false, false, false);
        }

        // Fuel

        items = new JSONArray();
        // Uses the same title/id shape as the colors. onResult turns the picked title into
        // brandstofId.
        JSONArray fuelItems = config.optJSONArray("fuelItems");
        if (fuelItems != null) {
            for (int i = 0; i < fuelItems.length(); i++) {
                JSONObject item = fuelItems.optJSONObject(i);
                if (item != null) {
                    JSONObject itemsItem = new JSONObject();
                    try {
                        itemsItem.put("title", item.optString("name"));
                        itemsItem.put("id", item.optString("id"));
                        items.put(itemsItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        addListField("Brandstof", 15, null, items, "brandstof");

        // Branch

        if (branches.length() > 1) {
            addFlaggedField("Vestiging", 34, null, branches, "vestiging", false);
        }

        // This must run after every row has been added, because it only walks fields.
        applyFieldFilters();

        // The brand/model list is cached process-wide in FleetApi.cachedBrands. A screen that finds
        // it empty fetches it as request 2, and onResponse then fills the model choices.
        if (FleetApi.cachedBrands == null) {
            final SearchFieldsActivity host = this;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    FleetApi.requestXmlList(host, host,
                            FleetApi.getUrlConfig(host).optString("brandModel"),
                            "brand",
                            2,
                            "brand_model.xml",
                            params);
                }
            });
            t.start();
        }
    }


    /**
     * addListField, addFlaggedField and addOptionedField form a chain of defaults into
     * addFieldRow. Each adds false for the next flag in turn: rangeMode, then usePicker, then
     * multiSelect.
     */
    private FieldPickerHandler addListField(String labelText, int kind, ArrayList<String> choices, JSONArray jsonChoices, String fieldName) {
        return addFlaggedField(labelText, kind, choices, jsonChoices, fieldName, false);
    }

    private FieldPickerHandler addFlaggedField(String labelText, int kind, ArrayList<String> choices, JSONArray jsonChoices, String fieldName, boolean transparentBg) {
        return addOptionedField(labelText, kind ,choices, jsonChoices, fieldName, transparentBg, false);
    }

    private FieldPickerHandler addOptionedField(String labelText, int kind ,ArrayList<String> choices, JSONArray jsonChoices, String fieldName, boolean transparentBg,  boolean usePicker) {
        return addFieldRow(labelText, kind, choices, jsonChoices, fieldName, transparentBg, usePicker, false);
    }

    /**
     * Appends a horizontal row with a 4dp top margin to the shared container, then a divider, then
     * fills the row. Adding the row before the divider keeps each divider beneath its row.
     */
    private FieldPickerHandler addFieldRow(String labelText, int kind, final ArrayList<String> choices, final JSONArray jsonChoices, String fieldName, final boolean transparentBg, final boolean usePicker, boolean multiSelect) {
        final LinearLayout spWrapper = (LinearLayout) findViewById(R.id.activitySearchFields_fieldsContainer);
        LinearLayout rowWrapper = new LinearLayout(this);
        rowWrapper.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rwLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        rwLp.topMargin = FleetApi.dpToPx(this, 4);
        spWrapper.addView(rowWrapper, rwLp);

        addDivider(spWrapper);

        FieldPickerHandler fph = createFieldRow(rowWrapper, labelText, kind, choices, jsonChoices, fieldName, transparentBg, usePicker, multiSelect);
        return fph;
    }

    /**
     * Adds an uppercase header in the theme color with 16dp side and top margins and a 35dp
     * minimum height, followed by a divider.
     */
    private void addSectionHeader(LinearLayout spWrapper, String text) {
        TextView labView = new TextView(this);
        labView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        labView.setTextColor(FleetApi.getThemeColor());
        FleetApi.applyFont(this, labView, true);
        labView.setText(text.toUpperCase());
        labView.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lvLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lvLp.topMargin = FleetApi.dpToPx(this, 16);
        lvLp.leftMargin = FleetApi.dpToPx(this, 16);
        lvLp.rightMargin = FleetApi.dpToPx(this, 16);
        labView.setMinimumHeight(FleetApi.dpToPx(this, 35));
        spWrapper.addView(labView, lvLp);
        addDivider(spWrapper);
    }

    private void addDivider(LinearLayout spWrapper) {
        View div = new View(this);
        div.setBackgroundColor(Color.parseColor("#CCCCCC"));
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, FleetApi.dpToPx(this, 1));
        spWrapper.addView(div, divLp);
    }

    /**
     * Fills a row with three parts: a label 110dp wide, a value that takes the remaining width
     * through weight 1 and ends in an ellipsis, and a 40dp icon column. The row id is the kind.
     * The label and value ids are the same on every row, so they are only unique within one row.
     */
    private FieldPickerHandler createFieldRow(LinearLayout rowWrapper, String labelText, int kind, final ArrayList<String> choices, final JSONArray jsonChoices, String fieldName, final boolean transparentBg, final boolean usePicker, boolean multiSelect) {
        rowWrapper.setId(kind);
        rowWrapper.setBackgroundColor(Color.WHITE);
        rowWrapper.setMinimumHeight(FleetApi.dpToPx(this, 40));

        TextView labView = new TextView(this);
        labView.setText(labelText);
        labView.setIncludeFontPadding(false);
        labView.setId(378);
        labView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        labView.setTextColor(getResources().getColor(R.color.theme_color_option_label));
        FleetApi.applyFont(this, labView, true);
        LinearLayout.LayoutParams lvLp = new LinearLayout.LayoutParams(FleetApi.dpToPx(this, 110),LinearLayout.LayoutParams.WRAP_CONTENT);
        lvLp.gravity = Gravity.CENTER_VERTICAL;
        lvLp.leftMargin = FleetApi.dpToPx(this, 16);
        rowWrapper.addView(labView, lvLp);

        TextView valView = new TextView(this);
        valView.setId(379);
        valView.setText("");
        valView.setIncludeFontPadding(false);
        valView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        valView.setSingleLine();
        valView.setTextColor(FleetApi.getValueColor());
        FleetApi.applyFont(this, valView, false);
        valView.setGravity(Gravity.RIGHT);
        valView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams vvLp = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
        vvLp.weight = 1;
        vvLp.gravity = Gravity.CENTER_VERTICAL;
        vvLp.leftMargin = FleetApi.dpToPx(this, 8);
        rowWrapper.addView(valView, vvLp);

        TextView sView = new TextView(this);
        sView.setText("\uf054");
        IconHelper.setIconFont(this, sView);
        sView.setTextColor(Color.parseColor("#CCCCCC"));
        sView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        sView.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams imLp = new LinearLayout.LayoutParams(FleetApi.dpToPx(this, 40),LinearLayout.LayoutParams.WRAP_CONTENT);
        imLp.gravity = Gravity.CENTER_VERTICAL;
        rowWrapper.addView(sView, imLp);

        // The handler gets both choice forms, either of which may be null, plus rangeMode and the
        // value view it updates. The activity is registered as its listener, so picks reach
        // onResult.
        FieldPickerHandler fph = new FieldPickerHandler();
        fph.setContainer(rowWrapper);
        fph.setChoices(choices);
        fph.setJsonChoices(jsonChoices);
        fph.rangeMode = transparentBg;
        fph.setValueView(valView);
        fph.usePicker = usePicker;

        fph.setMultiSelect(multiSelect);
        fph.setActivity(this);
        fph.setListener(this);
        fph.setKind(kind);
        fph.setLabel(fieldName);
        fph.setTitle(labelText);

        // A tap anywhere on the row goes to the handler.
        rowWrapper.setOnClickListener(fph);
        fields.add(fph);

        return fph;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the UI state is reset here; the rows and filters stay as they are.
        UiHelper.resetState(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The provider returns the same view model across configuration changes, so a pending
        // count request survives a rotation.
        viewModel = new ViewModelProvider(this).get(SearchViewModel.class);
        hideSlotFilters = getIntent().getBooleanExtra("hideSlotFilters", false);
        FleetApi.prepareActivity(this);
        FleetApi.prepareWindow(this);
        setContentView(R.layout.activity_search_fields);

        // The navigation bar color needs API 27 or higher, and the divider color and light-bar
        // setting need API 28 or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            getWindow().setNavigationBarColor(FleetApi.getThemeColor());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                getWindow().setNavigationBarDividerColor(FleetApi.getThemeColor());
                UiHelper.setLightNavigationBar(false, this);
            }
        }

        UiHelper.resetState(this);

        ProgressBar indi = (ProgressBar) findViewById(R.id.activitySearchFields_resultCountIndicator);
        ColorStateList csl = ColorStateList.valueOf(Color.WHITE);
        indi.setIndeterminateTintList(csl);

        // The intent must carry extras, because getExtras() returns null otherwise and this line
        // would throw. differentPath, when present, replaces the path built here.
        String path = getIntent().getExtras().getString("path");
        path += "filteren";

        type = getIntent().getExtras().getInt("type");
        String differentPath = getIntent().getExtras().getString("differentPath");

        if (differentPath != null) {
            path = differentPath;
        }

        ArrayList<String> menuItems = new ArrayList<String>();
        boolean noLab = getIntent().getExtras().getBoolean("noLabel", false);
        UiHelper.resetHeader(this, this, path, noLab);

        // The last argument is true only in the Zoekagent mode, where onClick handles the info
        // tag.
        UiHelper.buildNavigationBar(this, "SearchFields", this, menuItems, true, ((type & 2) != 0));

        // filters is always null for a new instance, and a "filter" extra then replaces it
        // outright instead of merging into it.
        if (filters == null) {
            filters = new HashMap<String, String>();
        }

        if (getIntent().getExtras().containsKey("filter")) {
            filters = (HashMap<String, String>) getIntent().getExtras().getSerializable("filter");
        }

        (findViewById(R.id.activitySearchFields_resultsBtn)).setOnClickListener(this);
        (findViewById(R.id.activitySearchFields_clearBtn)).setOnClickListener(this);

        // In the Zoekagent mode the button reads as a save button. In normal mode it stays blank
        // with a spinner until the first count arrives.
        final TextView resultsBtn = (TextView) findViewById(R.id.activitySearchFields_resultsBtn);
        if ((type & 2) != 0) {
            resultsBtn.setText(R.string.save_button_title);
        } else {
            resultsBtn.setText("");
            findViewById(R.id.activitySearchFields_resultCountIndicator).setVisibility(View.VISIBLE);
        }

        // type and filters must be set before this call, because applyFieldFilters reads them when
        // the rows are built.
        loadSearchFields();

        if ((type & 2) == 0) {
            final SearchFieldsActivity activity = this;

            // Loading shows the spinner, Success shows the count, and Error falls back to a plain
            // caption. For example, a count of 1 gives "Toon aanbod (1 resultaat)" and 12 gives
            // "Toon aanbod (12 resultaten)".
            viewModel.getResults().observe(activity, result -> {
                if (result instanceof Resource.Loading) {
                    (findViewById(R.id.activitySearchFields_resultCountIndicator)).setVisibility(View.VISIBLE);
                    resultsBtn.setText("");
                } else if (result instanceof Resource.Success) {
                    (findViewById(R.id.activitySearchFields_resultCountIndicator)).setVisibility(View.INVISIBLE);
                    // The success data must hold an Integer under "resultCount". A missing value
                    // would throw when it is unboxed.
                    final int resultCount = (int) ((java.util.HashMap<?, ?>) ((Resource.Success<java.util.HashMap<String, Object>>) result).getData()).get("resultCount");
                    String btnCaption = "Toon aanbod (";
                    if (resultCount == 1) {
                        btnCaption += "1 resultaat";
                    } else {
                        btnCaption += resultCount + " resultaten";
                    }
                    btnCaption += ")";
                    resultsBtn.setText(btnCaption);
                } else if (result instanceof Resource.Error) {
                    (findViewById(R.id.activitySearchFields_resultCountIndicator)).setVisibility(View.INVISIBLE);
                    resultsBtn.setText("Toon aanbod");
                }
            });
        }
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and on every return to the screen, so each visit records the screen
        // and, in normal mode, asks for a fresh count.
        super.onResume();
        FleetApi.trackScreen(this, "filteren");
        submitSearch();
    }

    /**
     * Asks before clearing; the cancel button only closes the dialog.
     */
    private void confirmClearFields() {
        AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
        builder.setTitle("Wissen");
        builder.setMessage("Wilt u alle velden leegmaken?")
                .setPositiveButton("Wissen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clearAllFields();
                    }
                })
                .setNegativeButton("Annuleren", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Removes every row key and its companion Id key. Keys outside this list, such as any that
     * came from the intent, stay in filters. It then saves, asks for a new count and redraws the
     * rows. With merk gone, applyFieldFilters also empties the model choices when the brands are
     * cached.
     */
    private void clearAllFields() {
        filters.remove("merk");
        filters.remove("merkId");
        filters.remove("brandstof");
        filters.remove("brandstofId");
        filters.remove("kilometerstand");
        filters.remove("veiling");
        filters.remove("veiling_date");
        filters.remove("model");
        filters.remove("modelId");
        filters.remove("kleur");
        filters.remove("kleurId");
        filters.remove("transmissie");
        filters.remove("vestiging");
        filters.remove("description");
        filters.remove("soort");
        filters.remove("car_age");
        filters.remove("onlyAutomaticTransmission");
        if ((type & 2) == 0) saveFilters();
        submitSearch();

        applyFieldFilters();
    }

    private void setFieldValue(FieldPickerHandler fp, String label) {
        // Defaults autoSelect to true. Only the car age row passes false.
        setFieldValueWithFlag(fp, label, true);
    }

    private void setFieldValueWithFlag(FieldPickerHandler fp, String label, boolean autoSelect) {
        // FleetApi.showFilterValue shows the filters entry for the given key on the row.
        FleetApi.showFilterValue(filters, fp, label, autoSelect);
    }

    /**
     * Maps each row kind to its filters key and shows the stored value; kinds not listed are left
     * alone. The Merk row comes before the Model row in fields, so the model choices are reset
     * before the model value is shown.
     */
    private void applyFieldFilters() {
        for (int i = 0; i < fields.size(); i++) {
            FieldPickerHandler fp = fields.get(i);
            int kind = fp.getKind();
            if (kind == 14) {
                setFieldValue(fp, "merk");
                final ArrayList<HashMap<String, Object>> models = FleetApi.cachedBrands;
                if (models != null) {
                    setModelsForBrand(models);
                }
            } else if (kind == 15) {
                setFieldValue(fp, "brandstof");
            } else if (kind == 17) {
                setFieldValue(fp, "kilometerstand");
            } else if (kind == 23) {
                setFieldValue(fp, "model");
            } else if (kind == 37) {
                setFieldValueWithFlag(fp, "car_age",false);
            } else if (kind == 21) {
                setFieldValue(fp, "veiling");
            } else if (kind == 22) {
                setFieldValue(fp, "veiling_date");
            } else if (kind == 34) {
                setFieldValue(fp, "vestiging");
            } else if (kind == 24) {
                setFieldValue(fp, "kleur");
            } else if (kind == 33) {
                setFieldValue(fp, "transmissie");
            } else if (kind == 38) {
                setFieldValue(fp, "onlyAutomaticTransmission");
            } else if (kind == 36) {
                setFieldValue(fp, "soort");
            } else if (kind == 35) {
                setFieldValue(fp, "description");
            }
        }
    }

    private void saveFilters() {
        // Clears and rewrites the whole "searchDict" store, so it always mirrors filters exactly.
        // commit writes synchronously on this thread.
        SharedPreferences pref = getSharedPreferences("searchDict", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.clear();
        for (String key: filters.keySet()) {
            edit.putString(key, filters.get(key));
        }
        edit.commit();
    }

    /**
     * In the Zoekagent mode no count is requested, so the results button keeps its save caption.
     */
    private void submitSearch() {
        if ((type & 2) == 0) {
            // Use the view model to get results
            viewModel.getResultsForFilter(filters, 0, true);
        }
    }

    private void showAgentInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
        // Opened from the navigation bar button with the info tag.
        builder.setMessage("Met de zoekagent ontvangt u een alert zodra AutoBLOX nieuwe kavels aanbiedt waar u naar op zoek bent.")
                .setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * First resets the Id keys for brand, model, fuel and color. For fuel and color, it then finds
     * the id by exact title match. For example, picking "Diesel" from {title "Diesel", id "3"}
     * stores brandstof "Diesel" and brandstofId "3". merkId and modelId stay empty here.
     */
    @Override
    public void onResult(FieldPickerHandler fph, String selection) {
        int kind = fph.getKind();
        if (kind == 14) {
            filters.put("merkId", "");
        } else if (kind == 23) {
            filters.put("modelId", "");
        } else if (kind == 15) {
            filters.put("brandstofId", "");

            JSONArray items = fph.getJsonChoices();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                String title = item.optString("title");
                if (title.equals(selection)) {
                    filters.put("brandstofId", item.optString("id"));
                    break;
                }
            }
        } else if (kind == 24) {
            filters.put("kleurId", "");

            JSONArray items = fph.getJsonChoices();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                String title = item.optString("title");
                if (title.equals(selection)) {
                    filters.put("kleurId", item.optString("id"));
                    break;
                }
            }
        }

        // If no title matches, nothing is stored and the previous value remains. Every other kind
        // stores the selection text under its label.
        if (kind == 34 || kind == 38) { // Both stored by ID
            JSONArray items = fph.getJsonChoices();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                String title = item.optString("title");
                if (title.equals(selection)) {
                    filters.put(fph.getLabel(), item.optString("id"));
                    break;
                }
            }
        } else {
            filters.put(fph.getLabel(), selection);
        }

        // After a brand change, the old model is no longer valid, so model and modelId are blanked
        // and the model row redraws empty before it gets the new brand's choices.
        if (kind == 14) {
            // Reset the model and pre-populate the models for the new brand.
            filters.put("model", "");
            filters.put("modelId", "");
            for (int i = 0; i < fields.size(); i++) {
                FieldPickerHandler fp = fields.get(i);
                if (fp.getKind() == 23) {
                    setFieldValue(fp, "model");
                    break;
                }
            }

            final ArrayList<HashMap<String, Object>> models = FleetApi.cachedBrands;
            if (models != null) {
                setModelsForBrand(models);
            }
        }

        // Saves first and then requests a count, both in normal mode only.
        if ((type & 2) == 0) saveFilters();
        submitSearch();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child screen that closes with RESULT_CLOSE makes this screen pass the same code up and
        // finish, so a whole chain of screens unwinds.
        if (resultCode == ResultCodes.RESULT_CLOSE) {
            Intent i = new Intent();
            setResult(ResultCodes.RESULT_CLOSE, i);
            FleetApi.finishActivity(this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        FleetApi.applyBackTransition(this, true);
    }

    @Override
    public void onClick(View v) {
        // Every click is blocked while busy, including home and back.
        if (busy) {
            UiHelper.showToast(this,"Nog een moment geduld a.u.b.");
            return;
        }
        if (v.getId() == UiHelper.buttonId) {
            // Home returns RESULT_CLOSE so that callers close too. Back returns RESULT_OK with no
            // filter data.
            if (v.getTag().equals(UiHelper.homeTag)) {
                Intent i = new Intent();
                setResult(ResultCodes.RESULT_CLOSE, i);
                FleetApi.finishActivity(this);
            } else if (v.getTag().equals(UiHelper.backTag)) {
                Intent i = new Intent();
                setResult(RESULT_OK, i);
                FleetApi.finishActivity(this);
            } else if (v.getTag().equals(UiHelper.infoTag)) {
                showAgentInfo();
            }
        } else if (v.getId() == R.id.activitySearchFields_resultsBtn) {
            // Working on a copy means the generated description never goes into filters or
            // preferences.
            HashMap<String, String> dict = (HashMap<String, String>) filters.clone();

            // In the Zoekagent mode with no description, one is built from all values joined with
            // ", ". HashMap iteration order decides the order of the parts. Anything over 30
            // characters is cut to 30 and followed by "...", so 45 characters become 33.
            if ((type & 2) != 0) {
                if (dict.get("description") == null || dict.get("description").equals("")) {
                    JSONObject filterJsonObj = new JSONObject();

                    for (String key: dict.keySet()) {
                        try {
                            filterJsonObj.put(key, dict.get(key));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    String t = FleetApi.joinValues(filterJsonObj, ", ");
                    if (t.length() > 30) {
                        t = t.substring(0, 30) + "...";
                    }
                    dict.put("description", t);
                }
            } else {
                // Normal mode saves filters before leaving, and does so even if no pick has been
                // made.
                saveFilters();
            }

            Bundle bundle = new Bundle();
            bundle.putSerializable("filter", dict);
            Intent i = new Intent();
            i.putExtras(bundle);
            // The caller reads the "filter" extra from the result with code 109.
            setResult(109, i);
            FleetApi.finishActivity(this);
        } else if (v.getId() == R.id.activitySearchFields_clearBtn) {
            confirmClearFields();
        }
    }

    @Override
    public void onResponse(HashMap<String, Object> map, int reqId) {
        // Responses that come in after the screen has started finishing are ignored.
        if (isFinishing()) {
            return;
        }
        if (reqId == 1) { // Search fields
            if (map.get("status").equals("ok")) {
                String fileName = FleetApi.getLookupValuesFileName(this);
                // A status of "ok" only means the download ended. The lookup values are then read
                // back from the file, and a failed read leads to the same non-cancelable error as
                // a failed request: a dialog that closes the screen.
                JSONObject response = FleetApi.loadLookupValues(this, fileName);
                if (response == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
                    builder.setCancelable(false);
                    builder.setMessage("Er trad een probleem op bij het ophalen van de zoekvelden. Probeer het later nog eens")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    FleetApi.finishActivity(SearchFieldsActivity.this);
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    // The config must be stored before loadSearchFields runs again; if it were
                    // not, that call would start another fetch instead of building the rows.
                    FleetApi.sharedConfig = response;
                    UiHelper.removeProgressBar((LinearLayout) findViewById(R.id.activitySearchFields_fieldsContainer));
                    loadSearchFields();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
                builder.setCancelable(false);
                builder.setMessage("Er trad een probleem op bij het ophalen van de zoekvelden. Probeer het later nog eens")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                FleetApi.finishActivity(SearchFieldsActivity.this);
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } else if (reqId == 2) { // Brands
            if (map.get("status").equals("ok")) {
                ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("list");
                // The process-wide cache lets later screens skip this download.
                FleetApi.cachedBrands = list;
                // Only the model choices change here; the displayed model value stays as it is.
                setModelsForBrand(list);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
                builder.setMessage("Er trad een probleem op bij het ophalen van de auto modellen. Probeer het later nog eens")
                        .setPositiveButton("OK", null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }
}
