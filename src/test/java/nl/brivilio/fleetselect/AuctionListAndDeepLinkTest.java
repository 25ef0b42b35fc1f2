package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuctionListAndDeepLinkTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void theAgendaBecomesTheAuctionListLookedUpById() throws Exception {
        Context context = StubServerRule.context();
        StubServerRule.logIn("dealer1", "welkom1");
        StubServerRule.Reply reply = new StubServerRule.Reply();
        FleetApi.loadAgenda(context, null, reply, 1);
        // As AgendaActivity stores it.
        FleetApi.setVeilingListFromJson((JSONArray) reply.await().get("list"));

        Hashtable<String, String> auction = FleetApi.getVeilingInfo(context, "102");
        assertEquals("Dagveiling Eindhoven", auction.get("name"));
        assertEquals("0", auction.get("registered"));
        assertSame(auction, FleetApi.findVeilingById(context, "102"));
        assertNull(FleetApi.getVeilingInfo(context, "999"));
    }

    @Test
    public void anAppLinkIsKeptUntilHomeOpensItsCar() throws Exception {
        StubServerRule.logIn("dealer1", "welkom1");
        LoadingScreenActivity loading = Robolectric.buildActivity(LoadingScreenActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("bcaveilingapp://object?id=9002"))).setup().get();
        Context settings = StubServerRule.context();
        assertEquals("object", settings.getSharedPreferences("settings", 0).getString("loadAppSpecificType", null));
        assertEquals("9002", settings.getSharedPreferences("settings", 0).getString("loadAppSpecificId", null));

        StubServerRule.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(loading).getNextStartedActivity()).setup().get();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("9002", opened.getStringExtra("objectIds"));
        assertNull(settings.getSharedPreferences("settings", 0).getString("loadAppSpecificType", null));
    }

    @Test
    public void aScannedCodeIsAnAppLinkOrUnknown() {
        HashMap<String, String> link = FleetApi.parseDeepLinkCode("bcaveilingapp://object?id=9003", StubServerRule.context());
        assertEquals("object", link.get("appSpecificType"));
        assertEquals("9003", link.get("appSpecificId"));
        assertEquals("unknown", FleetApi.parseDeepLinkCode("https://www.example.com/auto/9003", StubServerRule.context()).get("appSpecificType"));
    }
}
