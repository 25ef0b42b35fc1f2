package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.orhanobut.hawk.Hawk;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Login state and the credentials that go along with requests. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private static HashMap<String, String> credentials() {
        HashMap<String, String> params = new HashMap<>();
        FleetApi.addCredentials(StubServerRule.context(), params);
        return params;
    }

    @Test
    public void onlyTheRightPasswordLogsIn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StubServerRule.Reply wrong = new StubServerRule.Reply();
        FleetApi.sendLogin(activity, activity, wrong, 5, "dealer1", "welkom2");
        assertEquals("invalidCredentials", wrong.await().get("status"));
        assertFalse(FleetApi.isLoggedIn(activity));

        StubServerRule.Reply right = new StubServerRule.Reply();
        FleetApi.sendLogin(activity, activity, right, 5, "dealer1", "welkom1");
        HashMap<String, Object> result = right.await();
        assertEquals("ok", result.get("status"));
        assertTrue(FleetApi.isLoggedIn(activity));
        // MainActivity stores what the reply carries.
        assertEquals("dealer1", result.get("username"));
        assertEquals("welkom1", result.get("password"));
    }

    @Test
    public void credentialsGoAlongOnlyWhileLoggedInAndLogoutForgetsThem() {
        Context context = StubServerRule.context();
        StubServerRule.logIn("dealer1", "welkom1");
        assertTrue(FleetApi.hasCredentials(context));
        assertEquals("dealer1", credentials().get("usrLoginName"));
        assertEquals("welkom1", credentials().get("usrPassword"));
        assertEquals(2, SoapService.buildCredentialParams(context).size());

        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("loggedIn", false).commit();
        assertFalse(FleetApi.hasCredentials(context));
        assertTrue(credentials().isEmpty());
        assertTrue(SoapService.buildCredentialParams(context).isEmpty());

        StubServerRule.logIn("dealer1", "welkom1");
        FleetApi.logout(Robolectric.buildActivity(Activity.class).setup().get(), null);
        assertFalse(FleetApi.isLoggedIn(context));
        assertFalse(Hawk.contains("username") || Hawk.contains("password"));
        assertTrue(credentials().isEmpty());
    }
}
