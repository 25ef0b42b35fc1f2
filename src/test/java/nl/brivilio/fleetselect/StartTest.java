/*
 * Covers app start-up through LoadingScreenActivity. It checks that config and dealer data load
 * before home opens and that dialogs appear when there is no network or no server. It also checks
 * that an unsupported version is blocked, and that app links reach home or are parsed from a
 * scanned code. Each test gets a fresh stub server through the rule, and Robolectric's shadows
 * supply the started Intents and dialogs.
 */
package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.ViewGroup;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fleetstub.FleetStubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void loadsConfigAndDealerThenOpensHomeWithItsMenu() throws Exception {
        SharedPreferences settings = StubServerRule.context().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A new install has seen this version's update text already.
        assertEquals("4.9", settings.getString("updateTextCheckedAppVersion", null));

        LoadingScreenActivity loading = Robolectric.setupActivity(LoadingScreenActivity.class);
        // Also waiting for a dialog ends the wait early when loading fails. The next line then
        // gets null and fails with a NullPointerException instead of a 20 s timeout.
        StubServerRule.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(FleetApi.getConfig(loading).has("searchFS"));
        assertTrue(FleetApi.getContactArray(loading).length() > 0);
        // An empty or missing deviceID fails here, so loading must have stored one.
        assertFalse(settings.getString("deviceID", "").isEmpty());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewGroup menu = main.findViewById(R.id.homeMenuContainer);
        assertTrue(menu.getChildCount() > 0);
        assertNotNull(menu.findViewById(1));
        assertNotNull(menu.findViewById(14));
    }

    @Test
    public void serverDownShowsUnreachableDialogWithRetry() throws Exception {
        stub.server.stop();
        ConnectivityManager connectivity = StubServerRule.context().getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be put back before the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, loading must show the offline dialog even though the server is
        // also down.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LoadingScreenActivity loading = Robolectric.setupActivity(LoadingScreenActivity.class);
        AlertDialog offline = StubServerRule.nextDialog(null);
        assertTrue(shadowOf(offline).getMessage().toString().startsWith("Er is geen actieve verbinding met het internet."));

        // Back online, but the server is still down.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // nextDialog(offline) waits for a different dialog, so the offline dialog, still on
        // record, cannot end the wait.
        AlertDialog dialog = StubServerRule.nextDialog(offline);
        assertEquals("Er kon geen verbinding worden gemaakt met de server.", shadowOf(dialog).getMessage().toString());
        assertEquals("Probeer opnieuw", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // Port 0 takes any free port, so the new server has a new address and baseUrl_live is
        // rewritten before the retry. stub.server is replaced so the rule's after() stops this
        // server.
        stub.server = FleetStubServer.start(0);
        StubServerRule.context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("baseUrl_live", stub.server.getBaseUrl()).commit();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubServerRule.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnsupportedVersionIsBlockedWithTheUpdateDialog() throws Exception {
        // The minimum version set here lies above the app's own, so loading must stop at the
        // update dialog.
        stub.setConfig("minVersion", "5.0");
        LoadingScreenActivity loading = Robolectric.setupActivity(LoadingScreenActivity.class);
        AlertDialog dialog = StubServerRule.nextDialog(null);
        assertEquals("Open de website", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Nothing is started: the dialog blocks the way to home.
        assertNull(shadowOf(loading).peekNextStartedActivity());

        assertEquals("Updaten", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // click idles the main looper, so by the next lines the store Intent is started and the
        // loading screen is finishing.
        StubServerRule.click(dialog, "Updaten");
        assertEquals(Uri.parse("market://details?id=nl.brivilio.fleetselect"), shadowOf(loading).getNextStartedActivity().getData());
        assertTrue(loading.isFinishing());
    }

    @Test
    public void anAppLinkIsKeptAndOpenedOnHome() throws Exception {
        StubServerRule.logIn("dealer1", "welkom1");
        MainActivity main = StubServerRule.startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("bcaveilingapp://object?id=9001"))).get();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), opened.getComponent().getClassName());
        // The link's id is passed on as the objectIds extra of the results screen that home opens.
        assertEquals("9001", opened.getStringExtra("objectIds"));
        assertTrue(opened.getBooleanExtra("showDetailsIfOneResult", false));
        // Opened once: the stored link is gone.
        assertNull(StubServerRule.context().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("loadAppSpecificType", null));

        // A link of a kind this version does not know asks for an update.
        StubServerRule.startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("bcaveilingapp://veiling?id=101")));
        // The second start runs in the same settings as the first. An unknown link kind must end
        // in the update dialog.
        AlertDialog dialog = StubServerRule.nextDialog(null);
        assertEquals("Updaten", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void aScannedCodeIsAnAppLinkOrUnknown() {
        // An object link splits into its kind and its id. Any other text, such as an ordinary web
        // address, gives the kind "unknown".
        HashMap<String, String> link = FleetApi.parseDeepLinkCode("bcaveilingapp://object?id=9003", StubServerRule.context());
        assertEquals("object", link.get("appSpecificType"));
        assertEquals("9003", link.get("appSpecificId"));
        assertEquals("unknown", FleetApi.parseDeepLinkCode("https://www.example.com/auto/9003", StubServerRule.context()).get("appSpecificType"));
    }
}
