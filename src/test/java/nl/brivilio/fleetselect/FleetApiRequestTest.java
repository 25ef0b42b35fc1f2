package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** FleetApi's request layer against the stand-in: the reply types callers cast, lists, failures, the cache. */
@RunWith(RobolectricTestRunner.class)
public class FleetApiRequestTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = StubServerRule.context();

    private static String url(String path) {
        return FleetApi.getProdBaseUrl(StubServerRule.context()) + path;
    }

    @Test
    public void aJsonReplyKeepsTheTypesItsCallersCast() throws Exception {
        StubServerRule.logIn("dealer1", "welkom1");
        HashMap<String, String> params = new HashMap<>();
        params.put("limit", "2");
        params.put("startAt", "0");
        FleetApi.addCredentials(context, params);
        StubServerRule.Reply reply = new StubServerRule.Reply();
        // As SearchRepositoryImpl searches: no activity, the answer comes on the request thread.
        FleetApi.sendRequestFromMap(context, null, reply, params, 0, url("/fs/search.php"), null);
        HashMap<String, Object> result = reply.await();

        assertEquals("ok", (String) result.get("status"));
        int resultCount = (int) result.get("resultCount");
        JSONArray objects = (JSONArray) result.get("objects");
        assertEquals(2, objects.length());
        assertTrue(resultCount > 2);
        assertTrue(objects.get(0) instanceof JSONObject);
    }

    @Test
    public void anXmlListGivesAMapPerElementWithNestedChildrenAsAList() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StubServerRule.Reply reply = new StubServerRule.Reply();
        FleetApi.requestXmlList(activity, reply, url("/fs/brand_model.php"), "brand", 2, "brand_model.xml", new HashMap<>());
        HashMap<String, Object> result = reply.await();

        assertEquals("ok", result.get("status"));
        HashMap<String, ArrayList<String>> models = new HashMap<>();

        for (HashMap<String, Object> brand : (ArrayList<HashMap<String, Object>>) result.get("list")) {
            models.put((String) brand.get("name"), (ArrayList<String>) brand.get("models"));
        }

        // A brand with a single model still has a list of models.
        assertEquals(Arrays.asList("Golf"), models.get("Volkswagen"));
        assertEquals(Arrays.asList("Transit Custom"), models.get("Ford"));
    }

    @Test
    public void aFailedCallAnswersStatusFailedAlone() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StubServerRule.Reply notFound = new StubServerRule.Reply();
        FleetApi.sendRequestFromMap(context, activity, notFound, new HashMap<>(), 9, url("/fs/missing.php"), null);
        assertEquals("{status=failed}", notFound.await().toString());

        stub.server.stop();
        StubServerRule.Reply down = new StubServerRule.Reply();
        FleetApi.sendRequestNoMap(activity, down, url("/fs/accessories.php"), "accessory", 10, "accessories.xml");
        assertEquals("{status=failed}", down.await().toString());
    }

    @Test
    public void theCachedReplyIsReadBackAndAFailedCallLeavesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String fileName = FleetApi.getLookupValuesFileName(context);
        assertNull(FleetApi.readCachedJson(context, fileName));

        // As MainActivity loads the lookup values: the reply is read back from its cache file.
        StubServerRule.Reply reply = new StubServerRule.Reply();
        FleetApi.sendRequestFromMap(activity, activity, reply, new HashMap<>(), 9, url("/fs/lookup_values.php"), fileName);
        assertEquals("ok", reply.await().get("status"));
        assertEquals("10.000 km", FleetApi.readCachedJson(context, fileName).getJSONArray("kmStandItems").get(0));

        // A reply that is no JSON (here an XML page) fails and does not replace the cache.
        StubServerRule.Reply notJson = new StubServerRule.Reply();
        FleetApi.sendRequestFromMap(activity, activity, notJson, new HashMap<>(), 9, url("/fs/brand_model.php"), fileName);
        assertEquals("failed", notJson.await().get("status"));
        assertEquals("10.000 km", FleetApi.readCachedJson(context, fileName).getJSONArray("kmStandItems").get(0));
    }
}
