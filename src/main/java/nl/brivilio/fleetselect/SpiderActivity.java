/*
 * Shows the user's saved search agents as cards and lets the user add, edit and delete them and
 * switch alerts on or off for each one. Every server call runs on a new thread through FleetApi
 * with one of three request identifiers, and onResponse branches on that identifier. A list result
 * redraws the cards, and a successful delete or update reloads the list. Edits go to
 * SearchFieldsActivity and come back through onActivityResult as a string map, which is turned
 * into JSON and saved. After each successful list load the screen checks the notification
 * permission, the very first time behind an explanatory dialog, and a close-all result code is
 * passed up the activity chain.
 */
package nl.brivilio.fleetselect;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.joanzapata.iconify.Iconify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the layout and navigation bar buttons, and as the callback
 * that receives every server response sent from here.
 */
public class SpiderActivity extends AppCompatActivity implements View.OnClickListener, ApiResponseCallback {

    /**
     * Identifiers handed to the FleetApi request helpers and compared with the identifier argument
     * of onResponse, so the three values must stay distinct.
     */
    private static int LIST_REQUEST = 1;
    private static int DELETE_REQUEST = 2;
    private static int UPDATE_REQUEST = 3;

    /**
     * Last list received from the server; it stays null until the first successful load, and
     * onClick reads its length to enforce the agent limit.
     */
    private JSONArray _agentList;

    /**
     * Follows the server's settings_push_enabled value: false only when the list response reports
     * "0". updateNotificationStatus uses it to choose which warning to show.
     */
    private boolean _notificationsEnabled;

    /**
     * Agent most recently handed to saveAgent, kept so the retry dialog can resend it; an ok or
     * reachedLimit update response clears it.
     */
    private JSONObject _pendingAgent;
    /**
     * Receives the next permission answer; deliverPermissionResult calls it once and then clears
     * it.
     */
    private ResultCallback _pendingPermissionCallback;
    /**
     * Registered in a field initializer because AndroidX requires result launchers to be
     * registered before the activity reaches the STARTED state; answers go to
     * deliverPermissionResult.
     */
    private final ActivityResultLauncher<String> _notificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::deliverPermissionResult);

    /**
     * Copies each key of the agent into a string map, with optString turning numbers and other
     * values into text. It then opens SearchFieldsActivity with type 2 and that map as the
     * "filter" extra. Request code 0 sends the outcome to onActivityResult, where a result code of
     * 109 with a "filter" extra is saved as an agent.
     */
    private void openEditForm(final JSONObject agent)
    {
        Intent intent = new Intent(this, SearchFieldsActivity.class);

        Bundle b = new Bundle();
        b.putInt("type", 2);

        HashMap<String, String> map = new HashMap();
        Iterator<String> iter = agent.keys();
        while (iter.hasNext())
        {
            String key = iter.next();
            map.put(key, agent.optString(key));
        }

        b.putSerializable("filter", map);



        intent.putExtras(b);

        startActivityForResult(intent, 0);
    }

    /**
     * Leaves with result code ResultCodes.RESULT_CLOSE, the code onActivityResult also checks. Each
     * activity in the chain therefore passes it on and finishes too.
     */
    private void finishWithResult()
    {
        Intent returnIntent = new Intent();
        setResult(ResultCodes.RESULT_CLOSE, returnIntent);
        FleetApi.finishWithAnimation(this);
    }

    /**
     * The launcher hands over a Boolean, which goes to the waiting callback before the field is
     * cleared, so an answer with no callback waiting is dropped.
     */
    private void deliverPermissionResult(Boolean isGranted)
    {
        if (_pendingPermissionCallback != null)
        {
            _pendingPermissionCallback.onResult(isGranted);
            _pendingPermissionCallback = null;
        }
    }

    /**
     * OK handler of the tip dialog. Only the first-time tip asks for permission, so the tip opened
     * from the info button simply closes.
     */
    private void requestNotificationPermission(boolean firstTime, DialogInterface dialog, int which)
    {
        if (firstTime)
        {
            _pendingPermissionCallback = this::updateNotificationStatus;
            NotificationHelper.requestNotificationPermission(this, _notificationPermissionLauncher, _pendingPermissionCallback);
        }
    }

    /**
     * Rebuilds the pinCars container from scratch; old cards are removed first, so repeated calls
     * after each reload never duplicate entries. Each agent becomes a grey card: its description
     * sits at the top left, its specs below in one or two columns, a bell icon at the top right,
     * and a row of edit, delete and alert links along the bottom. A null list leaves the container
     * empty, and an empty list shows a single message instead of cards.
     */
    private void renderAgentList(JSONArray agentList)
    {
        LinearLayout mainLayout = findViewById(R.id.pinCars);
        mainLayout.removeAllViews();

        _agentList = agentList;

        if (agentList != null)
        {
            for (int i = 0; i < agentList.length(); i++)
            {
                // Declared final so the click handlers created below each capture their own agent.
                final JSONObject agent = agentList.optJSONObject(i);

                RelativeLayout cardView = new RelativeLayout(this);

                cardView.setMinimumHeight(FleetApi.dpToPx(this, 100));
                cardView.setBackgroundColor(Color.parseColor("#f1f1f1"));

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = FleetApi.dpToPx(this, 5);
                layoutParams.leftMargin = FleetApi.dpToPx(this, 20);
                layoutParams.rightMargin = FleetApi.dpToPx(this, 20);
                layoutParams.bottomMargin = FleetApi.dpToPx(this, 10);

                mainLayout.addView(cardView, layoutParams);

                // The description is built with newline as the separator and then split back into
                // lines, so the lines can be spread over columns.
                String carSpecs = FleetApi.buildCarDescription(agent, "\n");

                String[] carSpecLines = carSpecs.split("\n");

                int speclinesCount = carSpecLines.length;
                ArrayList<String> specLinesFirst = new ArrayList<String>();
                ArrayList<String> specLinesSecond = new ArrayList<String>();

                // Up to four lines stay in one column; with more lines, the first column takes the
                // larger half.
                if (speclinesCount > 4)
                {
                    for (int j = 0; j < speclinesCount; j++)
                    {
                        if ((speclinesCount % 2 == 1 && j <= Math.floor(speclinesCount / 2)) || j < speclinesCount / 2)
                        {
                            specLinesFirst.add(carSpecLines[j]);
                        }
                        else
                        {
                            specLinesSecond.add(carSpecLines[j]);
                        }
                    }
                }
                else
                {
                    for (int j = 0; j < speclinesCount; j++)
                    {
                        specLinesFirst.add(carSpecLines[j]);
                    }
                }

                String description = agent.optString("description");

                // An agent saved without a description gets a generic label, so every card has a
                // title for the other views to sit under.
                if (description.equals(""))
                {
                    description = "Uw zoekagent";
                }


                TextView descriptionTextView = new TextView(this);
                descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                descriptionTextView.setText(description);
                descriptionTextView.setTextColor(Color.parseColor("#444444"));
                // Ids 110 and 111 only need to be unique among one card's children. The BELOW
                // rules refer to them, and RelativeLayout resolves such rules against siblings, so
                // every card can reuse the same ids.
                descriptionTextView.setId(110);


                FleetApi.applyLinkStyleBold(this, descriptionTextView, true);

                RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
                textViewParams.leftMargin = FleetApi.dpToPx(this, 10);
                textViewParams.topMargin = FleetApi.dpToPx(this, 10);

                // -1 is RelativeLayout.TRUE, the value that switches on a rule that takes no
                // anchor, such as ALIGN_PARENT_LEFT.
                textViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                textViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);

                cardView.addView(descriptionTextView, textViewParams);


                LinearLayout detailsLayout = new LinearLayout(this);
                detailsLayout.setOrientation(LinearLayout.HORIZONTAL);
                detailsLayout.setId(111);

                RelativeLayout.LayoutParams detailsLayoutParams = new RelativeLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
                detailsLayoutParams.topMargin = FleetApi.dpToPx(this, 8);
                detailsLayoutParams.bottomMargin = FleetApi.dpToPx(this, 5);

                detailsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                detailsLayoutParams.addRule(RelativeLayout.BELOW, 110);

                cardView.addView(detailsLayout, detailsLayoutParams);



                TextView firstSpecColumnTextView = new TextView(this);
                firstSpecColumnTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                firstSpecColumnTextView.setText(TextUtils.join("\n", specLinesFirst));
                firstSpecColumnTextView.setTextColor(Color.parseColor("#444444"));

                FleetApi.applyLinkStyle(this, firstSpecColumnTextView);

                LinearLayout.LayoutParams specColumnLayoutParams = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
                specColumnLayoutParams.leftMargin = FleetApi.dpToPx(this, 10);
                detailsLayout.addView(firstSpecColumnTextView, specColumnLayoutParams);

                // The second column view is only created when the split above moved lines into it,
                // which happens only for more than four lines.
                if (specLinesSecond.size() > 0)
                {
                    TextView secondSpecColumnTextView = new TextView(this);
                    secondSpecColumnTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    secondSpecColumnTextView.setText(TextUtils.join("\n", specLinesSecond));
                    secondSpecColumnTextView.setTextColor(Color.parseColor("#444444"));

                    FleetApi.applyLinkStyle(this, secondSpecColumnTextView);

                    LinearLayout.LayoutParams secondSpecColumnLayoutParams = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
                    secondSpecColumnLayoutParams.leftMargin = FleetApi.dpToPx(this, 20);
                    detailsLayout.addView(secondSpecColumnTextView, secondSpecColumnLayoutParams);
                }


                LinearLayout buttonLayout = new LinearLayout(this);
                buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

                // Edit and delete share these params, 80 by 35 passed through dpToPx; the alert
                // link gets its own wider 105 params further down.
                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(FleetApi.dpToPx(this, 80), FleetApi.dpToPx(this, 35));

                TextView editButton = new TextView(this);
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        openEditForm(agent);
                    }
                });

                editButton.setText(Html.fromHtml("<u>bewerken</u>"));
                editButton.setTextColor(Color.parseColor("#333333"));
                editButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                FleetApi.applyLinkStyle(this, editButton);
                editButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                editButton.setPadding(FleetApi.dpToPx(this, 10), 0, 0, 0);
                buttonLayout.addView(editButton, buttonLayoutParams);


                TextView deleteButton = new TextView(this);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Deletion has to be confirmed. Only the Yes button sends a request, and
                        // No just closes the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(SpiderActivity.this));
                        builder.setMessage("Weet u zeker dat u de zoekagent wilt verwijderen?")
                                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // The overlay goes up before the request thread starts;
                                        // the DELETE_REQUEST branch of onResponse hides it again.
                                        SpiderActivity.this.findViewById(R.id.loadingOverlay).setVisibility(View.VISIBLE);

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                SpiderActivity.this.showLoading(false);
                                                HashMap<String, String> params = new HashMap<>();
                                                params.put("function", "deleteSearchAgent");
                                                // The server identifies the agent by its id field.
                                                // The list is reloaded only after an ok response.
                                                params.put("searchAgentId", agent.optString("id"));


                                                FleetApi.addCredentials(SpiderActivity.this, params);

                                                FleetApi.sendRequestFromMap(SpiderActivity.this, SpiderActivity.this, SpiderActivity.this, params, DELETE_REQUEST, FleetApi.getFsFunctionsUrl(SpiderActivity.this), null);
                                            }
                                        }).start();

                                    }
                                })
                                .setNegativeButton("Nee", null);

                        AlertDialog alert = builder.create();
                        alert.show();

                    }
                });

                deleteButton.setTextColor(Color.parseColor("#333333"));
                deleteButton.setText(Html.fromHtml("<u>verwijderen</u>"));
                deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                FleetApi.applyLinkStyle(this, deleteButton);
                deleteButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                deleteButton.setPadding(FleetApi.dpToPx(this, 10), 0, 0, 0);
                buttonLayout.addView(deleteButton, buttonLayoutParams);


                // Any value other than "1", including a missing key, counts as off. This
                // normalised value picks the link text and the bell icon at render time.
                String push_on = agent.optString("push_enabled");
                if (push_on == null || !push_on.equals("1"))
                {
                    push_on = "0";
                }
                else
                {
                    push_on = "1";
                }


                TextView togglePushButton = new TextView(this);
                togglePushButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SpiderActivity.this.findViewById(R.id.loadingOverlay).setVisibility(View.VISIBLE);

                        // Read again at click time instead of using the render-time value, so a
                        // second click on the same card sees whatever the first click stored in
                        // the agent.
                        String push_on = agent.optString("push_enabled");
                        if (push_on == null || !push_on.equals("1"))
                        {
                            push_on = "0";
                        }
                        else
                        {
                            push_on = "1";
                        }

                        // The tracked label names the new state: alerts that are currently on are
                        // being turned off by this click.
                        FleetApi.trackEvent(SpiderActivity.this, "zoekagent", "actie", push_on.equals("1") ? "alert uitgezet" : "alert aangezet");

                        try
                        {
                            // The flip is written into the same JSONObject held in _agentList, and
                            // the whole agent is then sent through saveAgent. The card is only
                            // redrawn once the update succeeds and the list reloads.
                            agent.put("push_enabled", push_on.equals("0") ? "1" : "0");
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        SpiderActivity.this.saveAgent(agent);
                    }
                });

                togglePushButton.setTextColor(Color.parseColor("#333333"));
                togglePushButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                FleetApi.applyLinkStyle(this, togglePushButton);
                String onOffText = push_on.equals("1") ? "uitzetten" : "aanzetten";
                togglePushButton.setText(Html.fromHtml("<u>alert " + onOffText + "</u>"));
                togglePushButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                togglePushButton.setPadding(FleetApi.dpToPx(this, 10), 0, 0, 0);
                buttonLayout.addView(togglePushButton, new LinearLayout.LayoutParams(FleetApi.dpToPx(this, 105), FleetApi.dpToPx(this, 35)));



                LinearLayout pushLayout = new LinearLayout(this);
                pushLayout.setOrientation(LinearLayout.VERTICAL);

                // Performs the same flip-and-save as the alert link above; the bell icon shares
                // this listener.
                View.OnClickListener pushActionFunction = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SpiderActivity.this.findViewById(R.id.loadingOverlay).setVisibility(View.VISIBLE);

                        String push_on = agent.optString("push_enabled");
                        if (push_on == null || !push_on.equals("1"))
                        {
                            push_on = "0";
                        }
                        else
                        {
                            push_on = "1";
                        }

                        FleetApi.trackEvent(SpiderActivity.this, "zoekagent", "actie", push_on.equals("1") ? "alert uitgezet" : "alert aangezet");

                        try
                        {
                            agent.put("push_enabled", push_on.equals("0") ? "1" : "0");
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        SpiderActivity.this.saveAgent(agent);
                    }
                };
                pushLayout.setOnClickListener(pushActionFunction);


                TextView pushTextView2 = new TextView(this);
                // Iconify.addIcons replaces the {fa-...} token with an icon glyph: a bell when
                // alerts are on, a crossed-out bell when off. Only the "on" state uses the primary
                // colour.
                pushTextView2.setText(push_on.equals("1") ? "{fa-bell}" : "{fa-bell-slash}");
                Iconify.addIcons(pushTextView2);
                pushTextView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                pushTextView2.setOnClickListener(pushActionFunction);
                pushTextView2.setTextColor(push_on.equals("1") ? FleetApi.getPrimaryColor() : Color.parseColor("#444444"));
                pushTextView2.setGravity(Gravity.TOP | Gravity.RIGHT);
                pushTextView2.setPadding(0, FleetApi.dpToPx(this, 10), FleetApi.dpToPx(this, 10), 0);

                RelativeLayout.LayoutParams pushTextViewParams = new RelativeLayout.LayoutParams(FleetApi.dpToPx(this, 40), FleetApi.dpToPx(this, 40));
                pushTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                pushTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                cardView.addView(pushTextView2, pushTextViewParams);


                RelativeLayout.LayoutParams buttonLayoutParams2 = new RelativeLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
                buttonLayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                buttonLayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                // This rule anchors to id 111 of the details row set above, so the two values must
                // match.
                buttonLayoutParams2.addRule(RelativeLayout.BELOW, 111);

                cardView.addView(buttonLayout, buttonLayoutParams2);
            }

            // Checked inside the non-null branch, so the empty message appears only when the
            // server returned a list with no entries.
            if (_agentList.length() == 0)
            {
                TextView label = new TextView(this);
                label.setText("U heeft nog geen zoekagenten toegevoegd.");
                label.setGravity(Gravity.LEFT);
                label.setTextColor(Color.DKGRAY);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = FleetApi.dpToPx(this, 10);
                layoutParams.leftMargin = FleetApi.dpToPx(this, 25);
                layoutParams.rightMargin = FleetApi.dpToPx(this, 25);
                layoutParams.bottomMargin = FleetApi.dpToPx(this, 10);

                mainLayout.addView(label, layoutParams);
            }

        }
    }

    /**
     * Shows the overlay, then sends getSearchAgentList with the stored credentials on a new
     * thread, keeping the network call off the UI thread. The answer reaches onResponse under
     * LIST_REQUEST, which hides the overlay and redraws the cards. Called from onCreate, after
     * each successful delete or update, and from the list retry dialog.
     */
    private void loadAgents()
    {


        showLoading(true);

        new Thread(new Runnable() {
            @Override
            public void run() {

                HashMap<String, String> params = new HashMap<>();
                params.put("function", "getSearchAgentList");


                FleetApi.addCredentials(SpiderActivity.this, params);

                FleetApi.sendRequestFromMap(SpiderActivity.this, SpiderActivity.this, SpiderActivity.this, params, LIST_REQUEST, FleetApi.getFsFunctionsUrl(SpiderActivity.this), null);
            }
        }).start();

    }

    /**
     * Sets the warning text under the list from the permission answer and the server-side push
     * setting. If permission is granted, a disabled server setting shows a grey notice first, a
     * blocked search-profile channel shows the red error, and otherwise the text is cleared. If
     * permission is refused, the red error is shown regardless of the setting.
     */
    private void updateNotificationStatus(boolean allowed)
    {


        TextView notificationAlert = findViewById(R.id.notificationAlertSpider);

        if (allowed)
        {
            if (!_notificationsEnabled)
            {
                notificationAlert.setText("Let op, onder instellingen staat het ontvangen van alerts voor nieuw aanbod via de zoekagent uitgeschakeld.");
                notificationAlert.setTextColor(Color.DKGRAY);
            }
            else if (!NotificationHelper.isNotificationAllowed(this, "notificationChannelSearchProfileId", false))
            {
                notificationAlert.setText("Notificaties kunnen niet worden ingesteld. Controleer via instellingen of uw apparaat notificaties voor deze app toestaat en probeer het opnieuw.");
                notificationAlert.setTextColor(Color.parseColor("#B90000"));
            }
            else
            {
                notificationAlert.setText("");
            }

        }
        else
        {
            notificationAlert.setText("Notificaties kunnen niet worden ingesteld. Controleer via instellingen of uw apparaat notificaties voor deze app toestaat en probeer het opnieuw.");
            notificationAlert.setTextColor(Color.parseColor("#B90000"));
        }
    }

    /**
     * The OK button leads to requestNotificationPermission, which only asks when firstTime is
     * true. The list response passes true once, and the info button passes false.
     */
    private void showZoekmelderTip(boolean firstTime)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
        builder.setMessage("Met de zoekagent ontvangt u een alert zodra AutoBLOX nieuwe kavels aanbiedt waar u naar op zoek bent.")
                .setPositiveButton("OK", (dialog, id) -> requestNotificationPermission(firstTime, dialog, id));

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens SearchResultsActivity in spider mode without its toolbar. Request code 0 routes its
     * result to onActivityResult, so a close-all result from there closes this screen too.
     */
    private void openSearchResults()
    {

        FleetApi.trackEvent(SpiderActivity.this, "zoekagent", "navigatie", "resultaten");

        Intent intent = new Intent(this, SearchResultsActivity.class);

        Bundle b = new Bundle();
        b.putBoolean("spider", true);
        b.putBoolean("noToolBar", true);

        intent.putExtras(b);

        startActivityForResult(intent, 0);
    }

    /**
     * Shown after a failed update. Try again resends _pendingAgent, which still holds the agent
     * because only ok and reachedLimit responses clear it.
     */
    private void showRetryDialog()
    {



        AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
        builder.setMessage("Helaas kan de zoekagent op dit moment niet worden aangepast.")
                .setPositiveButton("Probeer opnieuw", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        SpiderActivity.this.saveAgent(_pendingAgent);


                    }
                });
        builder.setNegativeButton("Annuleren", null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Both helpers toggle the loadingOverlay view from the layout; it covers the screen while a
     * request runs.
     */
    private void showLoading(boolean showAlert)
    {
        findViewById(R.id.loadingOverlay).setVisibility(View.VISIBLE);
    }

    private void hideLoading(boolean showErrorDialog)
    {
        findViewById(R.id.loadingOverlay).setVisibility(View.GONE);

    }

    /**
     * Fills in defaults before saving: a missing or empty id becomes "-1", push and mail alerts
     * default to "1", and SMS defaults to "0". The map is changed in place and then copied key by
     * key into a JSONObject of strings for saveAgent. For example, a map holding only a
     * description is sent with id "-1", push_enabled "1", mail_enabled "1", sms_enabled "0" and
     * that description.
     */
    private void saveAgentFromFilter(HashMap<String, String> obj)
    {

        String id = obj.get("id");
        if (id == null || id.equals(""))
        {
            obj.put("id", "-1");
        }

        String on = obj.get("push_enabled");
        if (on == null || on.equals(""))
        {
            obj.put("push_enabled", "1");
        }

        on = obj.get("mail_enabled");
        if (on == null || on.equals(""))
        {
            obj.put("mail_enabled", "1");
        }
        on = obj.get("sms_enabled");
        if (on == null || on.equals(""))
        {
            obj.put("sms_enabled", "0");
        }

        final JSONObject agent = new JSONObject();

        Set<String> keys = obj.keySet();
        for (String k : keys)
        {
            try
            {
                agent.put(k, obj.get(k));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        saveAgent(agent);
    }

    /**
     * Keeps the agent for a retry, shows the overlay, and posts a JSON body holding function
     * updateSearchAgent, the agent under searchAgent, and the credentials on a new thread. New
     * agents and edits both go through here; the UPDATE_REQUEST branch of onResponse tells them
     * apart by the searchAgentIsNew field. Unlike list and delete, which send form parameters from
     * a map, this request sends JSON.
     */
    private void saveAgent(final JSONObject agent)
    {
        _pendingAgent = agent;
        showLoading(false);

        new Thread(new Runnable() {
            @Override
            public void run() {


                JSONObject json = new JSONObject();
                try
                {

                    json.put("function", "updateSearchAgent");
                    json.put("searchAgent", agent);


                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                FleetApi.addCredentialsToJson(SpiderActivity.this, json);
                FleetApi.postJsonRequest(SpiderActivity.this, SpiderActivity.this, SpiderActivity.this, json, UPDATE_REQUEST, FleetApi.getFsFunctionsUrl(SpiderActivity.this), null);

            }
        }).start();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Another activity ended with ResultCodes.RESULT_CLOSE, so this one passes the same code on
        // and closes as well.
        if (resultCode == ResultCodes.RESULT_CLOSE)
        {
            Intent returnIntent = new Intent();
            setResult(ResultCodes.RESULT_CLOSE, returnIntent);
            FleetApi.finishWithAnimation(this);
        }
        else if (resultCode == 109)
        {
            Bundle b = data.getExtras();
            HashMap<String, String> filter = (HashMap<String, String>) b.getSerializable("filter");
            saveAgentFromFilter(filter);

        }
        else if (resultCode == 107) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
            builder.setMessage("De zoekagent is opgeslagen. U ontvangt een alert zodra AutoBLOX nieuwe kavels aanbiedt waar u naar op zoek bent.")
                    .setPositiveButton("OK", null);
            AlertDialog alert = builder.create();
            alert.show();

        }

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();


        // Applied after super.onBackPressed has begun finishing the activity, so the app's own
        // back transition replaces the default one.
        FleetApi.overrideTransition(this, true);
    }

    @Override
    public void onClick(View v)
    {
        // The layout buttons are matched by resource id. The navigation bar buttons all share
        // UiHelper.buttonId and are told apart by their tag.
        int viewId = v.getId();

        if (viewId == R.id.addCarList)
        {
            // The limit comes from the app config as a string. No local check is made if the value
            // is empty or unparsable, or if the list has not loaded yet; in those cases the
            // server's reachedLimit answer still applies. For example, limit "3" with three agents
            // gives 3 >= 3, so the dialog shows instead of the form.
            String limit = FleetApi.getConfig(this).optString("searchAgentLimit");
            boolean max = false;
            if (limit.length() > 0 && _agentList != null)
            {
                try
                {
                    max = this._agentList.length() >= Integer.parseInt(limit);
                }
                catch (NumberFormatException e)
                {
                    max = false;
                }
            }

            if (max)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
                builder.setMessage("U heeft het maximum aantal in te stellen zoekagenten bereikt.")
                        .setPositiveButton("OK", null);
                AlertDialog alert = builder.create();
                alert.show();
            }
            else
            {

                // Adding opens the same form as editing, with type 2, but without a "filter"
                // extra.
                Intent intent = new Intent(this, SearchFieldsActivity.class);

                Bundle b = new Bundle();
                b.putInt("type", 2);

                intent.putExtras(b);

                startActivityForResult(intent, 0);
            }

        }
        else if (viewId == R.id.showResults)
        {
            openSearchResults();
        }
        else if (viewId == UiHelper.buttonId)
        {
            String tag = (String) v.getTag();

            // Back returns RESULT_OK, so the caller stays open. Home uses the close code, so each
            // screen in the chain finishes.
            if (tag.equals(UiHelper.backTag))
            {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                FleetApi.finishWithAnimation(this);
            }
            else if (tag.equals(UiHelper.homeTag))
            {
                finishWithResult();
            }
            else if (tag.equals(UiHelper.infoTag))
            {
                // Passing false keeps the tip informational; it does not trigger a permission
                // request.
                showZoekmelderTip(false);
            }

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Reapplies UiHelper state after a configuration change delivered to this activity.
        UiHelper.resetState(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FleetApi.lockOrientationIfSmall(this);
        FleetApi.overrideTransitionDefault(this);

        // The layout must be set before the findViewById calls below and the UiHelper setup that
        // works on this activity.
        setContentView(R.layout.activity_spider);
        UiHelper.resetState(this);
        UiHelper.resetHeader(this, this, null, false);
        UiHelper.buildNavigationBar(this, null, this, new ArrayList<>(), true, true);

        View addCarList = findViewById(R.id.addCarList);
        addCarList.setOnClickListener(this);

        View showResults = findViewById(R.id.showResults);
        showResults.setOnClickListener(this);


        // The list request starts last, after the overlay and container views exist.
        loadAgents();

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Tracked on every resume, including returns from child activities.
        FleetApi.trackScreen(SpiderActivity.this, "zoekagent");
    }


    /**
     * Each server answer arrives here with the identifier given when the request was sent; the
     * result's "status" string chooses between success and failure handling.
     */
    @Override
    public void onResponse(HashMap<String, Object> result, int identifier) {
        if (identifier == DELETE_REQUEST)
        {
            hideLoading(true);
            if (result.get("status").equals("ok"))
            {
                // Reloading makes the deleted card disappear; the overlay goes back up until the
                // new list arrives.
                loadAgents();

                UiHelper.showToastWithDuration(this, "De zoekagent is verwijderd", Toast.LENGTH_SHORT);

                FleetApi.trackEvent(SpiderActivity.this, "zoekagent", "actie", "verwijderd");

            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
                builder.setMessage("Helaas kan de zoekagent op dit moment niet worden verwijderd. Probeer het later nog eens.")
                        .setPositiveButton("OK", null);
                AlertDialog alert = builder.create();
                alert.show();

                hideLoading(true);
            }
        }
        else if (identifier == LIST_REQUEST)
        {
            String status = (String) result.get("status");
            if (status.equals("ok"))
            {
                hideLoading(true);
                renderAgentList((JSONArray) result.get("list"));


                // Push alerts count as enabled unless the server explicitly sends "0"; a missing
                // field keeps them on.
                _notificationsEnabled = true;
                if (result.get("settings_push_enabled") != null && result.get("settings_push_enabled").equals("0"))
                {
                    _notificationsEnabled = false;
                }

                TextView notificationAlert = findViewById(R.id.notificationAlertSpider);
                if (!_notificationsEnabled)
                {
                    notificationAlert.setText("Let op, onder instellingen staat het ontvangen van alerts voor nieuw aanbod via de zoekagent uitgeschakeld.");
                    notificationAlert.setTextColor(Color.DKGRAY);
                }


                // The tip flag is stored right after the dialog is shown, so the tip appears only
                // once while the preference is kept, even if it is dismissed without pressing OK.
                // Later loads go straight to the permission request.
                SharedPreferences settingsData = getSharedPreferences("settings", Context.MODE_PRIVATE);
                boolean didShowZoekmelderTipFS = settingsData.getBoolean("didShowZoekmelderTipFS", false);
                if (!didShowZoekmelderTipFS)
                {
                    showZoekmelderTip(true);

                    SharedPreferences.Editor editor = settingsData.edit();
                    editor.putBoolean("didShowZoekmelderTipFS", true);
                    editor.apply();
                }
                else
                {
                    _pendingPermissionCallback = this::updateNotificationStatus;
                    NotificationHelper.requestNotificationPermission(this, _notificationPermissionLauncher, _pendingPermissionCallback);
                }
            }
            else if (status.equals("invalidCredentials"))
            {
                // Logout clears the login. Both OK and cancelling the dialog close the whole chain
                // with the close code.
                FleetApi.logout(this, this);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Uw inloggegevens zijn niet meer geldig. U wordt nu uitgelogd en kunt daarna opnieuw inloggen.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SpiderActivity.this.finishWithResult();
                            }
                        });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        SpiderActivity.this.finishWithResult();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
            else
            {
                // Any other status offers a retry; Cancel finishes only this screen, without the
                // close code.
                hideLoading(false);


                AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
                builder.setMessage("De lijst met zoekagenten kon niet worden opgehaald.")
                        .setPositiveButton("Probeer opnieuw", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                SpiderActivity.this.loadAgents();
                            }
                        });
                builder.setNegativeButton("Annuleren", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                FleetApi.finishWithAnimation(SpiderActivity.this);
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
        else if (identifier == UPDATE_REQUEST)
        {
            hideLoading(true);
            String status = (String) result.get("status");
            if (status.equals("ok"))
            {
                // Reloading redraws the cards with the saved values, which also refreshes the bell
                // icons and alert links after a toggle.
                loadAgents();

                // searchAgentIsNew equal to "1" marks a newly created agent, and anything else an
                // edit; only the toast and the tracking label differ.
                if (result.get("searchAgentIsNew").equals("1"))
                {
                    UiHelper.showToastWithDuration(this, "De zoekagent is toegevoegd", Toast.LENGTH_SHORT);

                    FleetApi.trackEvent(SpiderActivity.this, "zoekagent", "actie", "toegevoegd");
                }
                else
                {
                    UiHelper.showToast(this, "De zoekagent is aangepast");

                    FleetApi.trackEvent(SpiderActivity.this, "zoekagent", "actie", "aangepast");

                }

                _pendingAgent = null;
            }
            else if (status.equals("reachedLimit"))
            {

                AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
                builder.setMessage("U heeft het maximum aantal in te stellen zoekagenten bereikt.")
                        .setPositiveButton("OK", null);
                AlertDialog alert = builder.create();
                alert.show();

                // At the limit the agent is dropped instead of being kept, so no retry is offered.
                _pendingAgent = null;
            }
            else
            {
                // Any other status keeps _pendingAgent and offers the retry dialog.
                showRetryDialog();
            }
        }
    }
}
