/*
 * Checks two pieces of session state without the server rule: FleetApi and SoapService add the
 * stored credentials to requests only while "loggedIn" is true, and NotesStore keeps notes apart
 * per user, using StubServerRule.logIn to switch users.
 */
package nl.brivilio.fleetselect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The credentials that go along with requests, and the notes kept per user. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void credentialsGoAlongOnlyWhileLoggedIn() {
        Context context = StubServerRule.context();
        StubServerRule.logIn("dealer1", "welkom1");

        // Stored, but logged out: neither the HTTP nor the SOAP requests carry them.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("loggedIn", false).commit();
        HashMap<String, String> params = new HashMap<>();
        FleetApi.addCredentials(context, params);
        assertFalse(FleetApi.hasCredentials(context));
        assertTrue(params.isEmpty());
        assertTrue(SoapService.buildCredentialParams(context).isEmpty());
    }

    @Test
    public void notesSavedAfterAUserSwitchStayWithTheirUser() throws Exception {
        Context context = StubServerRule.context();
        StubServerRule.logIn("dealer1", "welkom1");
        NotesStore.clearNotes(context);
        // A note saved under key 7001 while logged in as dealer1.
        NotesStore.loadNotes(context).put("7001", new JSONObject().put("carName", "Volkswagen Golf"));
        NotesStore.saveNotes(context);

        StubServerRule.logIn("dealer2", "welkom2");
        // Saving right after switching to dealer2 must neither carry dealer1's notes along nor
        // lose them; switching back finds them again.
        NotesStore.saveNotes(context);
        assertFalse(NotesStore.loadNotes(context).has("7001"));
        StubServerRule.logIn("dealer1", "welkom1");
        assertTrue(NotesStore.loadNotes(context).has("7001"));
    }
}
