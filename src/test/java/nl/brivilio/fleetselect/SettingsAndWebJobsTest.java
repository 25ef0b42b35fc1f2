/*
 * Follows home's own links into the settings screen and the web page under Robolectric, with the
 * server held by StubServerRule. Settings start from a per-user map in the server state that each
 * tap saves to and reloads from, so the test keeps that map and compares it with the checkboxes,
 * the local "settings" and "alertsAgenda" preferences, and the notes in NotesStore. The web test
 * calls the page's WebViewClient callbacks directly and feeds history entries, then checks that
 * back moves through the history before finishing, while home always finishes with RESULT_CLOSE.
 */
package nl.brivilio.fleetselect;

import static nl.brivilio.fleetselect.StubServerRule.answerPermission;
import static nl.brivilio.fleetselect.StubServerRule.dialogSaying;
import static nl.brivilio.fleetselect.StubServerRule.openFromHome;
import static nl.brivilio.fleetselect.StubServerRule.press;
import static nl.brivilio.fleetselect.StubServerRule.startHome;
import static nl.brivilio.fleetselect.StubServerRule.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The jobs of issue 15 reached from home's own links: the settings and the web page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndWebJobsTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    /** Taps the view and waits until the save and the reload after it have answered. */
    private static void tapAndWait(SettingsActivity settings, int id) throws InterruptedException {
        settings.findViewById(id).performClick();
        // The loader hides only after both the save and the reload that follows it have answered,
        // so the new values are visible once this returns.
        StubServerRule.waitFor(() -> settings.findViewById(R.id.settingsLoader).getVisibility() == View.GONE);
    }

    @Test
    public void settingsAreLoadedEachChoiceIsSavedAndTheNotesAreMailedAndDeleted() throws Exception {
        MainActivity main = startHome("dealer1", "welkom1");
        NotesStore.clearNotes(main);
        JSONObject note = new JSONObject().put("notes", "Krasje op de bumper");
        // One car note with a general note is seeded so that the mail body can be checked.
        NotesStore.loadNotes(main).put("7001", new JSONObject().put("carName", "Volkswagen Golf").put("generalNotes", new JSONArray().put(note)));
        NotesStore.saveNotes(main);
        // A stored reminder for auction 103, which switching auction alerts off has to remove.
        main.getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE).edit().putString("103", "De veiling begint;1893484800000").commit();
        // Map.of is immutable, so it is copied into a LinkedHashMap the server can update.
        // computeIfAbsent keeps any map already there, and the returned reference lets the test
        // read the saved values after each tap.
        Map<String, Integer> server = stub.server.getState().settings.computeIfAbsent("dealer1", user -> new java.util.LinkedHashMap<>(Map.of("pushSearchProfile", 1, "pushOverbidden", 0, "pushAuctions", 1, "pushAuctionsBefore", 0)));

        SettingsActivity settings = openFromHome(main, 7, SettingsActivity.class).get();
        StubServerRule.waitFor(() -> settings.findViewById(R.id.settingsLoader).getVisibility() == View.GONE);
        CheckBox auctions = settings.findViewById(R.id.settingsAuctionsCheckBox);
        CheckBox searchProfile = settings.findViewById(R.id.searchProfileSubTitle);
        CheckBox overbidden = settings.findViewById(R.id.settingsOverbiddenCheckBox);
        TextView alertTime = settings.findViewById(R.id.settingsAlertTimeTitle);
        assertTrue(auctions.isChecked());
        assertTrue(searchProfile.isChecked());
        assertFalse(overbidden.isChecked());
        // With pushAuctionsBefore at 0 on the server, the text reads 10 minutes.
        assertEquals("Toon alert 10 minuten voor de veiling start of de afloop begint.", alertTime.getText().toString());

        // Switching one on asks for the permission; a granted one makes its channel.
        tapAndWait(settings, R.id.settingsOverbiddenCheckBox);
        // The server has saved 1 before the permission question is answered.
        assertEquals(1, (int) server.get("pushOverbidden"));
        answerPermission(settings, true);
        assertTrue(overbidden.isChecked());
        // The granted permission creates this notification channel.
        assertTrue(settings.getSystemService(NotificationManager.class).getNotificationChannel("notificationChannelOverbiddenId") != null);
        tapAndWait(settings, R.id.searchProfileSubTitle);
        assertEquals(0, (int) server.get("pushSearchProfile"));
        assertFalse(searchProfile.isChecked());

        // Auction alerts off: the stored reminders go too, and so does the alert time.
        tapAndWait(settings, R.id.settingsAuctionsCheckBox);
        assertEquals(0, (int) server.get("pushAuctions"));
        assertTrue(main.getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE).getAll().isEmpty());
        // The local "pushAuctions" flag is switched off as well; the default of true in the read
        // makes a missing key fail the assert.
        assertFalse(main.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("pushAuctions", true));
        assertEquals(View.GONE, alertTime.getVisibility());
        tapAndWait(settings, R.id.settingsAuctionsCheckBox);
        assertEquals(1, (int) server.get("pushAuctions"));
        assertEquals(View.VISIBLE, alertTime.getVisibility());

        alertTime.performClick();
        AlertDialog times = dialogSaying(settings, "30 minuten");
        // Position 3 in the times list is the one that saves 30, as the wait below confirms.
        times.getListView().performItemClick(null, 3, 0);
        StubServerRule.waitFor(() -> server.get("pushAuctionsBefore") == 30 && settings.findViewById(R.id.settingsLoader).getVisibility() == View.GONE);
        assertEquals(30, main.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("pushAuctionsBefore", 0));
        assertEquals("Toon alert 30 minuten voor de veiling start of de afloop begint.", alertTime.getText().toString());

        settings.findViewById(R.id.sendNotesButton).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Notities vanuit app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body gives the car name, then on the next line "Algemene notitie:" followed by the
        // note text.
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Volkswagen Golf\nAlgemene notitie: Krasje op de bumper"));

        settings.findViewById(R.id.deleteNotesButton).performClick();
        press(dialogSaying(settings, "Wilt u alle gemaakte notities verwijderen?"), AlertDialog.BUTTON_POSITIVE);
        // Finding this dialog is the check; it needs no press.
        dialogSaying(settings, "De notities zijn verwijderd.");
        assertEquals(0, NotesStore.loadNotes(settings).length());
        settings.findViewById(R.id.sendNotesButton).performClick();
        dialogSaying(settings, "Er zijn nog geen notities gemaakt.");
        // With no notes left, only the dialog appears and no mail activity is started.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void aRefusedPermissionSaysNotificationsAreOff() throws Exception {
        MainActivity main = startHome("dealer1", "welkom1");
        // put replaces whatever map dealer1 had, so every setting starts off.
        stub.server.getState().settings.put("dealer1", new java.util.LinkedHashMap<>(Map.of("pushSearchProfile", 0, "pushOverbidden", 0, "pushAuctions", 0, "pushAuctionsBefore", 0)));
        SettingsActivity settings = openFromHome(main, 7, SettingsActivity.class).get();
        StubServerRule.waitFor(() -> settings.findViewById(R.id.settingsLoader).getVisibility() == View.GONE);
        tapAndWait(settings, R.id.settingsOverbiddenCheckBox);
        answerPermission(settings, false);
        press(dialogSaying(settings, "Notificaties staan uit"), AlertDialog.BUTTON_POSITIVE);
        // The confirmed dialog opens the app's details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void theWebPageShowsItsProgressGoesBackThroughItsHistoryAndHome() throws Exception {
        String url = stub.server.getBaseUrl() + "/facebook";
        // The contact's facebook link is pointed at the server's own URL, so the page loads from
        // it.
        stub.server.getState().extras.get("contact").get(0).fields.put("facebook", url);
        MainActivity main = startHome("dealer1", "welkom1");
        main.findViewById(R.id.facebook).performClick();
        Intent request = started(main, WebViewActivity.class);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, request).setup().get();
        WebView page = web.findViewById(R.id.webview);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());

        View progress = web.findViewById(R.id.webview_progressbar);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The client callbacks are called directly; the progress bar shows on start and hides on
        // finish.
        client.onPageStarted(page, url, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(page, url);
        assertEquals(View.GONE, progress.getVisibility());

        // Two history entries let the first back tap go back inside the page instead of closing
        // it.
        shadowOf(page).pushEntryToHistory(url);
        shadowOf(page).pushEntryToHistory(url + "/posts");
        View back = web.findViewById(R.id.backNavigationBar).findViewWithTag(UiHelper.backTag);
        back.performClick();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(web.isFinishing());
        // After one goBack the page has no earlier entry, so this tap finishes the screen with
        // RESULT_OK.
        back.performClick();
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

        WebViewActivity again = Robolectric.buildActivity(WebViewActivity.class, request).setup().get();
        // Home finishes with RESULT_CLOSE even on a fresh page, unlike back.
        again.findViewById(R.id.backNavigationBar).findViewWithTag(UiHelper.homeTag).performClick();
        assertTrue(again.isFinishing());
        assertEquals(ResultCodes.RESULT_CLOSE, shadowOf(again).getResultCode());
    }
}
