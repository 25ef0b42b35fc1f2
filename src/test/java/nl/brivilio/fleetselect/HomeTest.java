/*
 * Starts MainActivity against the stub server and checks the home screen: the guest and logged-in
 * welcome, each menu row and the screen it opens, the contact buttons, and the price list. A
 * second test follows the dialogs the version check raises on each return to home, in order: this
 * version's news once, then the active stage, then the forced update. A third test walks the info
 * dialog and its licence list. Dialogs are taken one after another through
 * StubServerRule.nextDialog, and started intents through the activity shadow's queue.
 */
package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private static Intent launcher() {
        // The launcher intent, so the app starts as it does from the home screen.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void theMenuAndTheContactButtonsOpenTheirScreens() throws Exception {
        // The shared server state is changed while holding its lock, so no other code locking it
        // can see the change half made.
        synchronized (stub.server.getState()) {
            // Turns off the stage of auction 101, so the active-stage dialog the version-check
            // test expects does not open over home here.
            stub.server.getState().auction("101").fields.put("stageIsActive", "0");
        }
        // Written with commit, which finishes before it returns, so the value is stored before the
        // app starts.
        StubServerRule.context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("loggedInFSBefore", true).commit();
        MainActivity main = StubServerRule.startApp(launcher()).get();
        assertEquals("Welkom bij de Veilex Veiling app", text(main, R.id.welcomeSpace));
        assertEquals("Inloggen", text(main, R.id.loginForm));

        StubServerRule.logIn("dealer1", "welkom1");
        // A fresh start after logging in, so home reads the new login state.
        ActivityController<MainActivity> started = StubServerRule.startApp(launcher());
        main = started.get();
        assertEquals("Welkom dealer1", text(main, R.id.welcomeSpace));
        assertEquals("Uitloggen", text(main, R.id.loginForm));
        // The physical-auctions row is red until its screen was viewed once.
        assertEquals(FleetApi.getRedColor(), ((ColorDrawable) main.findViewById(17).getBackground()).getColor());
        // Each row gives a view id, then how the started intent must be described. The loop clicks
        // that id and compares the whole row, so a wrong screen or a wrong extra shows up in the
        // failure.
        String[] opened = {
                "1 SearchResultsActivity differentPath=/aanbod",
                "16 SearchResultsActivity differentPath=/biedingen & bewaard mijnBiedingenEnBewaard=true noToolBar=true",
                "14 AgendaActivity",
                "17 VisitPhysicalAuctionsActivity",
                "2 SpiderActivity",
                "7 SettingsActivity"};
        for (String row : opened) {
            main.findViewById(Integer.parseInt(row.split(" ")[0])).performClick();
            // getNextStartedActivity takes the intent off the queue, so each click is compared
            // only with its own intent.
            assertEquals(row, row.split(" ")[0] + " " + StubServerRule.describe(shadowOf(main).getNextStartedActivity()));
        }
        // Pausing and resuming home makes it colour the rows again. Only now, after row 17's
        // screen was started, does the row turn from red to the primary colour.
        started.pause().resume();
        assertEquals(FleetApi.getPrimaryColor(), ((ColorDrawable) main.findViewById(17).getBackground()).getColor());

        main.findViewById(R.id.tel).performClick();
        // Null means no dialog has been handled yet. Later calls pass the dialog already seen.
        AlertDialog tel = StubServerRule.nextDialog(null);
        assertEquals("U kunt ons bereiken via\n030 - 123 45 67", shadowOf(tel).getMessage().toString());
        StubServerRule.click(tel, "Bellen");
        Intent dial = shadowOf(main).getNextStartedActivity();
        // The dial URI holds the number without the spaces and the dash shown in the message.
        assertEquals(Intent.ACTION_DIAL + " tel:0301234567", dial.getAction() + " " + dial.getData());

        main.findViewById(R.id.email).performClick();
        assertEquals(Uri.parse("mailto:info@dealer.example?subject=Contact vanuit app"), shadowOf(main).getNextStartedActivity().getData());

        main.findViewById(R.id.facebook).performClick();
        Intent facebook = shadowOf(main).getNextStartedActivity();
        assertEquals("WebViewActivity differentPath=/facebook type=3 urlToLoad=https://www.facebook.com/veilex", StubServerRule.describe(facebook));

        // The price list is a PDF: it is downloaded and handed to a PDF app.
        main.findViewById(R.id.prices).performClick();
        final MainActivity home = main;
        // The PDF is downloaded before the viewer intent starts, so the test waits for it. peek
        // leaves the intent queued for the next line to take.
        StubServerRule.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        assertTrue(pdf.getData().toString().endsWith("Veilex%20Prijslijst.pdf"));
        // The file must hold a real PDF: the first four bytes are the "%PDF" signature the format
        // starts with.
        try (InputStream in = new FileInputStream(FleetApi.getSharingFile(main, "Veilex Prijslijst.pdf"))) {
            assertEquals("%PDF", new String(in.readNBytes(4), "US-ASCII"));
        }
    }

    @Test
    public void theVersionCheckShowsTheNewsOnceThenTheActiveStageAndStopsAnOldVersion() throws Exception {
        // An update from an install that kept the old notice key: this version's news is due.
        SharedPreferences settings = StubServerRule.context().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The newer key is removed and only the older key is set. onCreate is then called by hand,
        // because Robolectric created the application before this test ran, and the check reads
        // these settings there.
        settings.edit().remove("updateTextCheckedAppVersion").putString("updatedNoticeShownVersion", "4.8").commit();
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        // The check has written the newer key, so this version's news is due on the next home
        // start.
        assertEquals("3.0", settings.getString("updateTextCheckedAppVersion", null));

        StubServerRule.logIn("dealer1", "welkom1");
        ActivityController<MainActivity> controller = StubServerRule.startApp(launcher());
        AlertDialog news = StubServerRule.nextDialog(null);
        assertEquals("Nieuw: Nieuw in deze versie: zoekagenten met pushberichten.", shadowOf(news).getTitle() + ": " + shadowOf(news).getMessage());
        StubServerRule.click(news, "OK");

        // Shown once: the next return to home checks the stage instead.
        controller.pause().resume();
        AlertDialog stage = StubServerRule.nextDialog(news);
        assertEquals("Podium: De afloop van 'Dagveiling Utrecht' is begonnen!", shadowOf(stage).getTitle() + ": " + shadowOf(stage).getMessage());
        StubServerRule.click(stage, "Tonen");
        // Choosing "Tonen" starts the stage screen for the auction whose stage is active.
        assertEquals("StageActivity slotId=101", StubServerRule.describe(shadowOf(controller.get()).getNextStartedActivity()));

        // Raising the server's minVersion makes the installed version too old at the next check.
        stub.setConfig("minVersion", "5.0");
        controller.pause().resume();
        AlertDialog update = StubServerRule.nextDialog(stage);
        assertEquals("De geïnstalleerde versie van de app wordt niet langer ondersteund.", shadowOf(update).getMessage().toString());
        StubServerRule.click(update, "Update downloaden");
        assertEquals(Uri.parse("market://details?id=nl.brivilio.fleetselect"), shadowOf(controller.get()).getNextStartedActivity().getData());
        // Besides opening the store page, the update dialog finishes home, so the old version
        // cannot be used further.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void theInfoListOpensTheDeveloperSiteAndEachLicence() throws Exception {
        StubServerRule.context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("loggedInFSBefore", true).commit();
        MainActivity main = StubServerRule.startApp(launcher()).get();
        main.findViewById(R.id.info).performClick();
        AlertDialog info = StubServerRule.nextDialog(null);
        assertEquals("v4.9 van deze app is ontwikkeld door Appwerk Studio", shadowOf(info).getTitle().toString());
        // Three entries; the first opens the developer's site and the third opens the licence
        // list.
        assertEquals(3, info.getListView().getAdapter().getCount());
        shadowOf(info).clickOnItem(0);
        // The item click is handled through the main looper, so it is run before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("https://www.appwerk.example"), shadowOf(main).getNextStartedActivity().getData());

        main.findViewById(R.id.info).performClick();
        info = StubServerRule.nextDialog(info);
        shadowOf(info).clickOnItem(2);
        Dialog licences = StubServerRule.nextDialog(info);
        String[] titles = {"Coil", "Hawk", "Iconify", "StfalconImageViewer", "ZXing"};
        // Each licence opens its own dialog on top of the list. Its page starts a pre block with
        // the library title and a newline, and it contains the licence text.
        for (int i = 0; i < titles.length; i++) {
            StubServerRule.click(licences, titles[i]);
            Dialog licence = StubServerRule.nextDialog(licences);
            assertEquals(titles[i], ((TextView) licence.findViewById(R.id.licenseTitle)).getText().toString());
            String html = shadowOf((WebView) licence.findViewById(R.id.licenseWebView)).getLastLoadDataWithBaseURL().data;
            assertTrue(html, html.contains("<pre>" + titles[i] + "\n") && html.contains("Apache License"));
            licence.findViewById(R.id.closeLicenseButton).performClick();
            // Closing a licence dismisses only that dialog; the list stays open for the next
            // title.
            assertTrue(!licence.isShowing() && licences.isShowing());
        }
    }
}
