/*
 * Robolectric tests that drive MainActivity's login flows through the StubServerRule server:
 * refused and accepted logins, logout, the hidden server switch behind ten logo taps, and the
 * first-run onboarding dialogs. The first two tests set loggedInFSBefore before starting the app,
 * and the third leaves it unset, which is when the onboarding dialog is expected at start. Dialogs
 * are walked in sequence with the StubServerRule helpers; each lookup gets the dialog handled just
 * before it, or null for the first. Results are read from the on-screen labels, the started
 * intents, the credentials in Hawk and the "settings" preferences.
 */
package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * The same "settings" file that the tests seed before start and whose keys the app writes
     * (lastServer, showServerSwitch, loggedInFSBefore), so assertions read what the app stored.
     */
    private final SharedPreferences settings = StubServerRule.context().getSharedPreferences("settings", Context.MODE_PRIVATE);

    /** Fills the dialog's fields in order and taps the button. */
    private static void fill(Dialog dialog, String button, String... values) {
        // Values go to the fields by position, so the login dialog gets user name then password,
        // and they are typed before the tap so the fields are filled when the button acts.
        StubServerRule.type(dialog, values);
        StubServerRule.click(dialog, button);
    }

    /**
     * The loginForm view's text switches between "Inloggen" and "Uitloggen", so it reports the
     * login state as the user sees it.
     */
    private static String label(MainActivity main) {
        return ((TextView) main.findViewById(R.id.loginForm)).getText().toString();
    }

    @Test
    public void aWrongLoginIsRefusedTheRightOneRunsTheChosenActionAndLogoutEndsIt() throws Exception {
        // commit writes synchronously, so the flag is stored before the activity starts.
        settings.edit().putBoolean("loggedInFSBefore", true).commit();
        MainActivity main = StubServerRule.startApp(new Intent(Intent.ACTION_MAIN)).get();

        // Logged out, "Biedingen en bewaard" asks for the login first.
        main.findViewById(16).performClick();
        AlertDialog login = StubServerRule.nextDialog(null);
        // The password field is a text password field, so the keyboard neither suggests nor learns it.
        EditText password = (EditText) StubServerRule.findViews(login.getWindow().getDecorView(), view -> view instanceof EditText).get(1);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        // Two refused pairs, both fields empty and a known user with a wrong password; the refusal
        // replaces the login dialog, so each pass ends by picking up the new one.
        for (String[] wrong : new String[][] {{"", ""}, {"dealer1", "welkom2"}}) {
            fill(login, "Inloggen", wrong);
            AlertDialog refused = StubServerRule.dialogWith("De gebruikersnaam en/of het wachtwoord zijn incorrect.");
            StubServerRule.click(refused, "OK");
            login = StubServerRule.nextDialog(refused);
            assertEquals("Veilex login", shadowOf(login).getTitle().toString());
            // getNextStartedActivity consumes the queued start, so each pass checks afresh that a
            // refused login opened nothing.
            assertNull(shadowOf(main).getNextStartedActivity());
        }

        fill(login, "Inloggen", "dealer1", "welkom1");
        // The login completes asynchronously; peek leaves the queued intent in place, so the next
        // line can still take it.
        StubServerRule.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("SearchResultsActivity differentPath=/biedingen & bewaard mijnBiedingenEnBewaard=true noToolBar=true", StubServerRule.describe(shadowOf(main).getNextStartedActivity()));
        assertEquals("dealer1/welkom1", Hawk.get("username") + "/" + Hawk.get("password"));
        // No server was chosen, so the login is recorded against "live".
        assertEquals("live", settings.getString("lastServer", null));
        assertEquals("Uitloggen", label(main));
        assertEquals("Welkom dealer1", ((TextView) main.findViewById(R.id.welcomeSpace)).getText().toString());

        // While logged in, the same view acts as logout.
        main.findViewById(R.id.loginForm).performClick();
        // A single assertFalse over the OR fails if the login flag or either stored credential is
        // left behind.
        assertFalse(FleetApi.isLoggedIn(main) || Hawk.contains("username") || Hawk.contains("password"));
        assertEquals("Inloggen", label(main));
    }

    @Test
    public void tenTapsOnTheLogoLetTheUserPickTheServer() throws Exception {
        // baseUrl_test points the "Test" server at the StubServerRule server, so choosing it below
        // logs in there.
        settings.edit().putBoolean("loggedInFSBefore", true).putString("baseUrl_test", stub.server.getBaseUrl()).commit();
        MainActivity main = StubServerRule.startApp(new Intent(Intent.ACTION_MAIN)).get();
        // Nine taps are one short: the switch must still be off, which pins the threshold at
        // exactly ten.
        for (int i = 0; i < 9; i++) {
            main.findViewById(R.id.imageLogo).performClick();
        }
        assertFalse(settings.getBoolean("showServerSwitch", false));
        main.findViewById(R.id.imageLogo).performClick();
        assertTrue(settings.getBoolean("showServerSwitch", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.versionNumber).getVisibility());

        // With the switch on, logging in first asks which server to use.
        main.findViewById(R.id.loginForm).performClick();
        AlertDialog servers = StubServerRule.nextDialog(null);
        assertEquals("Op welke server wilt u inloggen?", shadowOf(servers).getMessage().toString());
        StubServerRule.click(servers, "Test");
        assertEquals("v4.9 (test)", ((TextView) main.findViewById(R.id.versionNumber)).getText().toString());
        fill(StubServerRule.nextDialog(servers), "Inloggen", "dealer2", "welkom2");
        // This login starts no activity, so the wait is on stored credentials instead.
        StubServerRule.waitFor(() -> FleetApi.hasCredentials(main));
        assertEquals("test", settings.getString("lastServer", null));

        // Another ten taps turn the switch back off.
        for (int i = 0; i < 10; i++) {
            main.findViewById(R.id.imageLogo).performClick();
        }
        assertFalse(settings.getBoolean("showServerSwitch", false));
    }

    @Test
    public void theOnboardingRefusesPrivateUsersMailsTheSignUpLinkAndLetsCustomersLogIn() throws Exception {
        MainActivity main = StubServerRule.startApp(new Intent(Intent.ACTION_MAIN)).get();
        Dialog onboarding = StubServerRule.dialogWith("Welkom bij de Veilex Veiling app");
        StubServerRule.click(onboarding, "Ik ben een particulier");
        // A private user is refused with this message and gets no login.
        Dialog refused = StubServerRule.dialogWith("Bedankt voor uw interesse in de Veilex Veiling app. Echter is deze App momenteel alleen nog beschikbaar voor autobedrijven met een RDW en KVK nummer. Wij hopen u in de toekomst te mogen verwelkomen op één van onze veilingen.");
        StubServerRule.click(refused, "OK");

        // Logged out, a menu row shows the onboarding again.
        main.findViewById(1).performClick();
        onboarding = StubServerRule.nextDialog(refused);
        StubServerRule.click(onboarding, "Zakelijke klant, maar nog geen relatie");
        Dialog signUp = StubServerRule.nextDialog(onboarding);
        StubServerRule.click(signUp, "Mail mij de aanmeldlink");
        Dialog mail = StubServerRule.nextDialog(signUp);
        // An address without "@" is refused before anything is sent, and the mail dialog comes
        // back after OK.
        fill(mail, "Versturen", "geen adres");
        Dialog invalid = StubServerRule.dialogWith("Voer een geldig e-mailadres in");
        StubServerRule.click(invalid, "OK");
        mail = StubServerRule.nextDialog(invalid);
        fill(mail, "Versturen", "inkoop@garage.example");
        StubServerRule.dialogWith("De aanmeldlink is zojuist verstuurd naar het opgegeven e-mailadres.");
        // Locked on the state object, since the server records events off the test thread; only
        // one event is listed, so the bad address was never sent.
        synchronized (stub.server.getState()) {
            assertEquals("[sendLink inkoop@garage.example]", stub.server.getState().events.toString());
        }

        main.findViewById(1).performClick();
        onboarding = StubServerRule.nextDialog(onboarding);
        StubServerRule.click(onboarding, "Zakelijke klant en reeds aangemeld");
        fill(StubServerRule.nextDialog(onboarding), "Inloggen", "dealer1", "welkom1");
        StubServerRule.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Unlike the first test's login, this one opens /aanbod with no extra flags.
        assertEquals("SearchResultsActivity differentPath=/aanbod", StubServerRule.describe(shadowOf(main).getNextStartedActivity()));
        // A successful login sets the flag that the other tests seed to start past the onboarding.
        assertTrue(settings.getBoolean("loggedInFSBefore", false));
    }
}
