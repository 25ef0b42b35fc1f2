/*
 * Drives the search screens under Robolectric against the server held by StubServerRule. Each test
 * logs in through startHome, opens a screen from home, and follows every intent an activity starts
 * by building the next activity from that captured intent. Results go back through returnResult.
 * Asynchronous work is awaited by polling visible text or view state with waitFor. Server state is
 * seeded before the app starts and checked afterwards, alongside the "searchDict", "settings" and
 * "alertsAgenda" preferences the app writes. The helpers pick, pickRange, waitForText and cards
 * wrap the repeated dialog and list steps.
 */
package nl.brivilio.fleetselect;

import static nl.brivilio.fleetselect.StubServerRule.card;
import static nl.brivilio.fleetselect.StubServerRule.dialogSaying;
import static nl.brivilio.fleetselect.StubServerRule.findText;
import static nl.brivilio.fleetselect.StubServerRule.headers;
import static nl.brivilio.fleetselect.StubServerRule.nextDialog;
import static nl.brivilio.fleetselect.StubServerRule.openFromHome;
import static nl.brivilio.fleetselect.StubServerRule.press;
import static nl.brivilio.fleetselect.StubServerRule.returnResult;
import static nl.brivilio.fleetselect.StubServerRule.startHome;
import static nl.brivilio.fleetselect.StubServerRule.started;
import static nl.brivilio.fleetselect.StubServerRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.orhanobut.hawk.Hawk;

/** The jobs of issue 12: search fields, search results and search agents, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /**
     * Each test gets its own rule instance; its server state is reached through
     * stub.server.getState() to seed cars, auctions, favourites and agents before startHome runs.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    /** Taps the items of the list dialog the row opened. */
    static AlertDialog pick(Activity activity, int row, String... items) throws InterruptedException {
        // The latest dialog is taken before the click so that nextDialog can tell the dialog this
        // click opens from one that was already showing.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(row).performClick();
        AlertDialog dialog = nextDialog(before);
        ListView list = dialog.getListView();
        for (String item : items) {
            int position = -1;
            // Linear scan that keeps the last index whose item equals the text, or -1 when none
            // does; for items [Diesel, Benzine] and "Benzine" it ends at 1.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                position = list.getAdapter().getItem(i).equals(item) ? i : position;
            }
            assertTrue(item + " not offered", position >= 0);
            // Every item is clicked on the same list in turn, so one call can pick several entries
            // from one dialog.
            list.performItemClick(null, position, 0);
        }
        // The dialog is handed back so the caller can dismiss it; the first test dismisses the
        // dialogs of rows 24, 14 and 23 this way.
        return dialog;
    }

    /** Picks from/to in a range dialog and confirms. */
    static void pickRange(Activity activity, int row, int from, int to) throws InterruptedException {
        // Same capture-before-click step as in pick, so that nextDialog finds the range dialog
        // this row opens.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(row).performClick();
        StubServerRule.pickRange(nextDialog(before), from, to);
    }

    static void waitForText(Activity activity, int id, String text) throws InterruptedException {
        TextView view = activity.findViewById(id);
        // The view is looked up once and polled until its text matches exactly, so "1 kavel
        // gevonden" and "1 kavels gevonden" count as different.
        StubServerRule.waitFor(() -> view.getText().toString().equals(text));
    }

    /** The carSaleStatusIDs of the result cards, in list order. */
    static List<String> cards(Activity activity) {
        // Duplicates are kept, so a HashSet of this list can reveal a card that was loaded twice.
        List<String> ids = new ArrayList<>();
        for (View card : StubServerRule.cards(activity)) {
            ids.add(StubServerRule.carOf(card).optString("carSaleStatusID"));
        }
        return ids;
    }

    // ---------------------------------------------------------------------------------------
    // Jobs
    // ---------------------------------------------------------------------------------------

    @Test
    public void searchFieldsPickEachFilterWithALiveCountThenReturnAndClearIt() throws Exception {
        // Every test starts logged in as dealer1 from the home screen, and home item 1 opens the
        // unfiltered list.
        MainActivity main = startHome("dealer1", "welkom1");
        ActivityController<SearchResultsActivity> results = openFromHome(main, 1, SearchResultsActivity.class);
        // Baseline of 8 lots with no filter set; the counts below are all measured against it.
        waitForText(results.get(), R.id.text_results, "8 kavels gevonden");

        // Clearing the in-memory config and deleting the lookup-values file leaves the fields
        // screen nothing cached, so it must fetch the values and write the file again, as the
        // asserts after it check.
        FleetApi.sharedConfig = null;
        new File(main.getFilesDir(), FleetApi.getLookupValuesFileName(main)).delete();
        results.get().findViewById(R.id.image_filter).performClick();
        Intent request = started(results.get(), SearchFieldsActivity.class);
        // The list is paused and stopped, as it would be behind the fields screen, so that its
        // later restart and resume run the reload with the new filter.
        results.pause().stop();
        // Built from the captured intent, so the fields screen gets exactly the extras the list
        // sent.
        SearchFieldsActivity fields = Robolectric.buildActivity(SearchFieldsActivity.class, request).setup().get();
        // Row 15 is only built once the lookup values have arrived, so waiting for it keeps the
        // asserts from running before the fetch ends.
        StubServerRule.waitFor(() -> fields.findViewById(15) != null);
        assertNotNull(FleetApi.sharedConfig);
        assertTrue(new File(main.getFilesDir(), FleetApi.getLookupValuesFileName(main)).exists());
        waitForText(fields, R.id.activitySearchFields_resultsBtn, "Toon aanbod (8 resultaten)");

        // Benzine narrows 8 lots to 6, and the range after it narrows 6 to 4.
        pick(fields, 15, "Benzine");
        waitForText(fields, R.id.activitySearchFields_resultsBtn, "Toon aanbod (6 resultaten)");
        pickRange(fields, 17, 1, 2);
        waitForText(fields, R.id.activitySearchFields_resultsBtn, "Toon aanbod (4 resultaten)");
        // This range leaves the count at 4.
        pickRange(fields, 37, 1, -1);
        // Each pick's count is awaited before the next: the searches run side by side.
        waitForText(fields, R.id.activitySearchFields_resultsBtn, "Toon aanbod (4 resultaten)");
        // Grijs alone gives 1 lot and adding Rood raises it to 2, so colours widen the match; they
        // come back joined as "Grijs, Rood".
        pick(fields, 24, "Grijs").dismiss();
        waitForText(fields, R.id.activitySearchFields_resultsBtn, "Toon aanbod (1 resultaat)");
        pick(fields, 24, "Rood").dismiss();
        waitForText(fields, R.id.activitySearchFields_resultsBtn, "Toon aanbod (2 resultaten)");
        pick(fields, 14, "Volkswagen").dismiss();
        waitForText(fields, R.id.activitySearchFields_resultsBtn, "Toon aanbod (1 resultaat)");
        // The Golf pick on row 23 only runs once FleetApi.cachedBrands has been filled.
        StubServerRule.waitFor(() -> FleetApi.cachedBrands != null);
        pick(fields, 23, "Golf").dismiss();
        pick(fields, 21, "Dagveiling Utrecht");
        pick(fields, 34, "Utrecht");
        waitForText(fields, R.id.activitySearchFields_resultsBtn, "Toon aanbod (1 resultaat)");

        fields.findViewById(R.id.activitySearchFields_resultsBtn).performClick();
        // The fields screen finishes with result code 109, which the list and the agents screen
        // both receive through returnResult.
        assertEquals(109, shadowOf(fields).getResultCode());
        // The filter travels as a serializable HashMap of strings; the cast is unchecked.
        HashMap<String, String> filter = (HashMap<String, String>) shadowOf(fields).getResultIntent().getSerializableExtra("filter");
        assertEquals("Volkswagen", filter.get("merk"));
        assertEquals("Golf", filter.get("model"));
        assertEquals("Benzine", filter.get("brandstof"));
        assertEquals("Grijs, Rood", filter.get("kleur"));
        assertEquals("50.000 km-100.000 km", filter.get("kilometerstand"));
        assertEquals("vanaf 3 jaar", filter.get("car_age"));
        assertEquals("Dagveiling Utrecht", filter.get("veiling"));
        // vestiging holds "1" rather than any of the labels that were picked.
        assertEquals("1", filter.get("vestiging"));
        // The returned filter equals the whole "searchDict" store, so the screen saves exactly
        // what it returns and nothing more.
        assertEquals(filter, new HashMap<>(main.getSharedPreferences("searchDict", Context.MODE_PRIVATE).getAll()));

        // Back on the list, which the new filter has changed.
        returnResult(results.get(), request, fields);
        // Restart and resume make the list reload with the stored filter, which leaves one lot
        // (singular "kavel").
        results.restart().resume();
        waitForText(results.get(), R.id.text_results, "1 kavel gevonden");

        results.get().findViewById(R.id.image_filter).performClick();
        request = started(results.get(), SearchFieldsActivity.class);
        // A freshly built fields screen fills its rows from the stored filter, so the brand text
        // of row 14 already reads Volkswagen before any pick.
        SearchFieldsActivity again = Robolectric.buildActivity(SearchFieldsActivity.class, request).setup().get();
        assertEquals("Volkswagen", ((TextView) again.findViewById(14).findViewById(379)).getText().toString());
        waitForText(again, R.id.activitySearchFields_resultsBtn, "Toon aanbod (1 resultaat)");
        Dialog before = ShadowDialog.getLatestDialog();
        // Clearing needs confirmation; only the positive button clears the filter.
        again.findViewById(R.id.activitySearchFields_clearBtn).performClick();
        press(nextDialog(before), AlertDialog.BUTTON_POSITIVE);
        // After clearing, the count returns to the unfiltered 8, the brand text is empty and
        // "searchDict" holds nothing.
        waitForText(again, R.id.activitySearchFields_resultsBtn, "Toon aanbod (8 resultaten)");
        assertEquals("", ((TextView) again.findViewById(14).findViewById(379)).getText().toString());
        assertTrue(main.getSharedPreferences("searchDict", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void searchFieldsWithoutTheirLookupValuesSaySoAndClose() throws Exception {
        MainActivity main = startHome("dealer1", "welkom1");
        SearchResultsActivity results = openFromHome(main, 1, SearchResultsActivity.class).get();
        waitForText(results, R.id.text_results, "8 kavels gevonden");
        // With the server stopped and the config cleared, the lookup values can be neither fetched
        // nor taken from memory.
        stub.server.stop();
        FleetApi.sharedConfig = null;
        results.findViewById(R.id.image_filter).performClick();
        SearchFieldsActivity fields = Robolectric.buildActivity(SearchFieldsActivity.class, started(results, SearchFieldsActivity.class)).setup().get();
        press(dialogSaying(fields, "Er trad een probleem op bij het ophalen van de zoekvelden. Probeer het later nog eens"), AlertDialog.BUTTON_POSITIVE);
        // The screen finishes once the error dialog is confirmed, and row 15 is never built.
        assertTrue(fields.isFinishing());
        assertNull(fields.findViewById(15));
    }

    @Test
    public void searchResultsLoadTheNextPageOnScrollingAndASortChoiceReordersThem() throws Exception {
        // Seventeen copies of car 5007 get ids 6001 to 6017 and CarSlotIndex 3 to 19 (i=1 gives
        // 6001 and 3). Together with the 8 seeded lots this makes 25.
        for (int i = 1; i <= 17; i++) {
            stub.server.getState().copyCar("5007", String.valueOf(6000 + i)).fields.put("CarSlotIndex", String.valueOf(2 + i));
        }
        MainActivity main = startHome("dealer1", "welkom1");
        SearchResultsActivity results = openFromHome(main, 1, SearchResultsActivity.class).get();
        waitForText(results, R.id.text_results, "25 kavels gevonden");
        // The first load shows 20 of the 25 cards, so the rest must come from a second page.
        assertEquals(20, cards(results).size());
        assertEquals("5001", cards(results).get(0));
        assertEquals("Dagveiling Utrecht", headers(results.findViewById(R.id.linear_container)).get(0).veilingInfo.get("name"));

        ObservableScrollView scroll = results.findViewById(R.id.search_result_scroll_view);
        // Scrolling by the full height of the content reaches the bottom, which loads the next
        // page.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        StubServerRule.waitFor(() -> cards(results).size() == 25);
        // All 25 ids are distinct, so the second page adds only the remaining 5 and repeats none.
        assertEquals(25, new HashSet<>(cards(results)).size());

        results.findViewById(R.id.image_sort).performClick();
        // Idles the main looper for 300 ms so the sort panel's fade finishes before its views are
        // measured.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // After the fade the list's dim view covers the header only: the panel and the list keep their size.
        assertEquals(View.VISIBLE, results.findViewById(R.id.dim_overlay_list).getVisibility());
        assertTrue(findText(results.findViewById(R.id.dim_overlay), "Prijs laag - hoog").getHeight() > 0);
        assertTrue(results.findViewById(R.id.search_result_scroll_view).getHeight() > 0);
        // The stored order is marked.
        assertNotNull(findText(results.findViewById(R.id.dim_overlay), "\u2713 Kavelnummer oplopend"));
        findText(results.findViewById(R.id.dim_overlay), "Prijs laag - hoog").performClick();
        // After the sort choice the list reloads its first page of 20, with 5004 first in price
        // order.
        StubServerRule.waitFor(() -> cards(results).size() == 20 && cards(results).get(0).equals("5004"));
        assertEquals("sortPriceAsc", main.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("sortKey", ""));
        // In price order the cards are not grouped under auction headers.
        assertTrue(headers(results.findViewById(R.id.linear_container)).isEmpty());
        assertEquals("5001", cards(results).get(1));
    }

    @Test
    public void mineAndSavedShowsTheFavouritesWithTheOwnBids() throws Exception {
        // 5002 saved as the detail's favourite button saves it (ItemDetailTest); 5004 has dealer1's bid.
        stub.server.getState().favourites.computeIfAbsent("dealer1", user -> new HashSet<>()).add("5002");
        MainActivity main = startHome("dealer1", "welkom1");
        // Home item 16 opens the list of the user's favourites and bids; it holds both the saved
        // lot and the lot dealer1 bid on.
        SearchResultsActivity mine = openFromHome(main, 16, SearchResultsActivity.class).get();
        waitForText(mine, R.id.text_results, "2 kavels gevonden");
        assertEquals(new HashSet<>(Arrays.asList("5002", "5004")), new HashSet<>(cards(mine)));
        assertEquals(View.VISIBLE, card(mine, "5002").findViewById(806).getVisibility());
    }

    @Test
    public void anAuctionsResultsShowItsHeaderWithAlertRegistrationAndStage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Auction 102 gets an active stage before the app loads; the header's Podium tap later
        // opens StageActivity for it.
        stub.server.getState().auction("102").fields.put("stageIsActive", "1");
        MainActivity main = startHome("dealer1", "welkom1");
        AgendaActivity agenda = openFromHome(main, 14, AgendaActivity.class).get();
        // The agenda shows three auction headers; the second (index 1) is the one for auction 102.
        StubServerRule.waitFor(() -> headers(agenda.findViewById(R.id.agendaList)).size() == 3);
        headers(agenda.findViewById(R.id.agendaList)).get(1).getChildAt(0).performClick();
        Intent request = started(agenda, SearchResultsActivity.class);
        assertEquals("102", request.getStringExtra("slotId"));
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, request).setup().get();
        waitForText(results, R.id.text_results, "2 kavels gevonden");
        // Only cars 5006 and 5007 belong to auction 102, in this order.
        assertEquals(Arrays.asList("5006", "5007"), cards(results));
        AlertRowLayout header = headers(results.findViewById(R.id.linear_container)).get(0);
        assertEquals("102", header.veilingId);

        // The reminder: on, stored for the auction's start, and off again.
        TextView bell = (TextView) header.getChildAt(header.getChildCount() - 2);
        bell.performClick();
        // Switching the reminder on stores, under the auction id, a value that starts with the
        // reminder text and a ';' separator.
        assertTrue(main.getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE).getString("102", "").startsWith("De veiling Dagveiling Eindhoven begint om 10:00 uur.;"));
        assertEquals(FleetApi.getPrimaryColor(), bell.getCurrentTextColor());
        bell.performClick();
        // Switching it off stores "0" instead of removing the key, and the bell turns back to
        // #444444.
        assertEquals("0", main.getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE).getString("102", ""));
        assertEquals(Color.parseColor("#444444"), bell.getCurrentTextColor());

        findText(header, "Podium").performClick();
        assertEquals("102", started(results, StageActivity.class).getStringExtra("slotId"));

        findText(header, "Aanmelden").performClick();
        Intent registration = started(results, RegistrationActivity.class);
        // The registration screen reads the id from "slotID", while the stage and results screens
        // use "slotId".
        assertEquals("102", registration.getStringExtra("slotID"));
        RegistrationActivity register = Robolectric.buildActivity(RegistrationActivity.class, registration).setup().get();
        ((TextView) register.findViewById(R.id.emailAddressInput)).setText("inkoop@dealer.example");
        register.findViewById(R.id.acceptRulesCheckbox).performClick();
        register.findViewById(R.id.registerButton).performClick();
        // The confirmation names the auction's day as FleetApi.getVeilingInfo reports it, and the
        // address that was entered.
        press(dialogSaying(register, "U bent aangemeld voor de fysieke veiling van " + FleetApi.getVeilingInfo(register, "102").get("day") + ". Uw QR-code is verstuurd naar inkoop@dealer.example."), AlertDialog.BUTTON_POSITIVE);
        returnResult(results, registration, register);
        // Once the registration result comes back, the header reads "Aangemeld".
        assertNotNull(findText(headers(results.findViewById(R.id.linear_container)).get(0), "Aangemeld"));
    }

    @Test
    public void anOverbidPushOpensItsOwnCarsDetailAfterAnEarlierOneCarSearchAndItsReturnClosesTheList() throws Exception {
        MainActivity running = startHome("dealer1", "welkom1");
        SearchResultsActivity offers = openFromHome(running, 1, SearchResultsActivity.class).get();
        waitForText(offers, R.id.text_results, "8 kavels gevonden");
        // A plate search narrows the list to one lot; this is the earlier one-car search that the
        // push must not reuse.
        offers.findViewById(R.id.imagePlate).performClick();
        AlertDialog plate = dialogSaying(offers, "Kenteken:");
        type(plate, "AB-123-C");
        press(plate, AlertDialog.BUTTON_POSITIVE);
        waitForText(offers, R.id.text_results, "1 kavel gevonden");

        // The push's notification is tapped: the loading screen again, then home with the alert.
        Intent push = new Intent(StubServerRule.context(), LoadingScreenActivity.class);
        // These extras are the ones the loading screen reads from a push; pushInfo is the id the
        // app looks up.
        push.putExtra("startFromPush", true);
        push.putExtra("pushTitle", "Overboden");
        push.putExtra("pushMessage", "U bent overboden op de Astra");
        push.putExtra("pushType", "overbidden");
        push.putExtra("pushInfo", "9002");
        MainActivity main = StubServerRule.startApp(push).get();
        AlertDialog alert = dialogSaying(main, "U bent overboden op de Astra");
        assertEquals("Bod aanpassen", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(alert, AlertDialog.BUTTON_POSITIVE);
        Intent request = started(main, SearchResultsActivity.class);
        // The push's pushInfo is passed on to the list as objectIds.
        assertEquals("9002", request.getStringExtra("objectIds"));

        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, request).setup().get();
        // The list opens the detail by itself, without a tap, once the pushed id has been loaded.
        StubServerRule.waitFor(() -> shadowOf(results).peekNextStartedActivity() != null);
        Intent detail = started(results, ItemDetailActivity.class);
        // The detail gets car 5002 although the push carried 9002, so the list looks up the car
        // that belongs to the pushed id.
        assertEquals("5002", new JSONObject(detail.getStringExtra("object")).optString("carSaleStatusID"));
        assertTrue(detail.getBooleanExtra("showBiddingInDetailView", false));
        // Waiting and idling before the check shows that no second detail follows, for example
        // from the earlier plate search.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(results).peekNextStartedActivity());

        // A RESULT_OK from the detail closes the list and passes RESULT_OK back to the screen that
        // opened it.
        shadowOf(results).receiveResult(detail, Activity.RESULT_OK, new Intent());
        assertTrue(results.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(results).getResultCode());
    }

    @Test
    public void invalidCredentialsLogOutAndCloseTheList() throws Exception {
        MainActivity main = startHome("dealer1", "welkom1");
        // Overwriting the stored password makes the list's first request fail its login.
        Hawk.put("password", "verlopen");
        SearchResultsActivity results = openFromHome(main, 1, SearchResultsActivity.class).get();
        AlertDialog dialog = dialogSaying(results, "Uw inloggegevens zijn niet meer geldig. U wordt nu uitgelogd en kunt daarna opnieuw inloggen.");
        // Logout and removal of the password happen as soon as the dialog shows, before it is
        // confirmed.
        assertFalse(FleetApi.isLoggedIn(main));
        assertFalse(Hawk.contains("password"));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(results.isFinishing());
        // RESULT_CLOSE tells the opener to close as well, unlike a plain back.
        assertEquals(ResultCodes.RESULT_CLOSE, shadowOf(results).getResultCode());
    }

    /** Taps the agent card's link with this text and waits until the list has come back. */
    private static void tapAgentLink(SpiderActivity spider, String text) throws InterruptedException {
        findText(spider.findViewById(R.id.pinCars), text).performClick();
        // The overlay hides once the agent list has been fetched again after the action.
        StubServerRule.waitFor(() -> spider.findViewById(R.id.loadingOverlay).getVisibility() == View.GONE);
    }

    /** Saves the agent form and hands its result to the agents screen, which sends it. */
    private static void saveAgentForm(SpiderActivity spider, Intent request, SearchFieldsActivity form, String toast) throws InterruptedException {
        form.findViewById(R.id.activitySearchFields_resultsBtn).performClick();
        assertEquals(109, shadowOf(form).getResultCode());
        returnResult(spider, request, form);
        // Both conditions are needed: the toast alone can appear before the list has finished
        // reloading.
        StubServerRule.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()) && spider.findViewById(R.id.loadingOverlay).getVisibility() == View.GONE);
    }

    @Test
    public void searchAgentsAreAddedEditedSwitchedShownAndDeletedWithoutTouchingTheSearchFilter() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A brand is already in the user's own search filter, so that the agent saves can be shown
        // to leave it untouched.
        StubServerRule.context().getSharedPreferences("searchDict", Context.MODE_PRIVATE).edit().putString("merk", "Opel").commit();
        MainActivity main = startHome("dealer1", "welkom1");
        SpiderActivity spider = openFromHome(main, 2, SpiderActivity.class).get();
        // The agents screen first shows its explanation dialog, which has to be confirmed before
        // the list can be used.
        press(dialogSaying(spider, "Met de zoekagent ontvangt u een alert zodra AutoBLOX nieuwe kavels aanbiedt waar u naar op zoek bent."), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(findText(spider.findViewById(R.id.pinCars), "U heeft nog geen zoekagenten toegevoegd."));

        // A new agent: only a brand, so its description is made from it.
        spider.findViewById(R.id.addCarList).performClick();
        Intent request = started(spider, SearchFieldsActivity.class);
        SearchFieldsActivity form = Robolectric.buildActivity(SearchFieldsActivity.class, request).setup().get();
        // Row 14 appears only once the form has loaded its fields; row 35 is also present on the
        // agent form.
        StubServerRule.waitFor(() -> form.findViewById(14) != null);
        assertNotNull(form.findViewById(35));
        pick(form, 14, "Volkswagen");
        saveAgentForm(spider, request, form, "De zoekagent is toegevoegd");
        // With only a brand set, the agent's title is the brand itself, and its criteria read
        // "Merk: Volkswagen".
        assertNotNull(findText(spider.findViewById(R.id.pinCars), "Volkswagen"));
        assertNotNull(findText(spider.findViewById(R.id.pinCars), "Merk: Volkswagen"));

        // Edited: a colour added.
        tapAgentLink(spider, "bewerken");
        request = started(spider, SearchFieldsActivity.class);
        // Editing passes the agent's own filter to the form, which fills its rows from it.
        assertEquals("Volkswagen", ((HashMap<String, String>) request.getSerializableExtra("filter")).get("merk"));
        SearchFieldsActivity edit = Robolectric.buildActivity(SearchFieldsActivity.class, request).setup().get();
        assertEquals("Volkswagen", ((TextView) edit.findViewById(14).findViewById(379)).getText().toString());
        pick(edit, 24, "Grijs");
        saveAgentForm(spider, request, edit, "De zoekagent is aangepast");
        // The criteria lines are joined by a newline in the order brand, colour.
        assertNotNull(findText(spider.findViewById(R.id.pinCars), "Merk: Volkswagen\nKleur: Grijs"));
        // The server still holds one agent, so the edit replaced the agent instead of adding a
        // second one.
        assertEquals(1, stub.server.getState().searchAgents.get("dealer1").size());

        // The normal search filter is the user's own, not the agent's.
        assertEquals(Collections.singletonMap("merk", "Opel"), main.getSharedPreferences("searchDict", Context.MODE_PRIVATE).getAll());

        tapAgentLink(spider, "alert uitzetten");
        // Each tap flips push_enabled on the server between "0" and "1", and the link text flips
        // to match.
        assertEquals("0", stub.server.getState().searchAgents.get("dealer1").get(0).get("push_enabled"));
        tapAgentLink(spider, "alert aanzetten");
        assertEquals("1", stub.server.getState().searchAgents.get("dealer1").get(0).get("push_enabled"));
        assertNotNull(findText(spider.findViewById(R.id.pinCars), "alert uitzetten"));

        spider.findViewById(R.id.showResults).performClick();
        Intent resultsIntent = started(spider, SearchResultsActivity.class);
        // The "spider" extra tells the list to show the agent's matches rather than the search
        // filter's.
        assertTrue(resultsIntent.getBooleanExtra("spider", false));
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, resultsIntent).setup().get();
        waitForText(results, R.id.text_results, "1 kavel gevonden");
        // Only lot 5001 matches a grey Volkswagen.
        assertEquals(Arrays.asList("5001"), cards(results));

        findText(spider.findViewById(R.id.pinCars), "verwijderen").performClick();
        press(dialogSaying(spider, "Weet u zeker dat u de zoekagent wilt verwijderen?"), AlertDialog.BUTTON_POSITIVE);
        // Deleting asks for confirmation, then the empty-list text returns and the server holds no
        // agents for dealer1.
        StubServerRule.waitFor(() -> findText(spider.findViewById(R.id.pinCars), "U heeft nog geen zoekagenten toegevoegd.") != null);
        assertTrue(stub.server.getState().searchAgents.get("dealer1").isEmpty());
    }
}
