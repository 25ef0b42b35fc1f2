/*
 * Drives FleetApi's request layer against the stub server and checks the cache file a reply is
 * written to. A successful JSON reply is stored under the given file name and can be read back
 * with readCachedJson. A reply that cannot be parsed as JSON ends with status "failed" and leaves
 * the earlier cache untouched.
 */
package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** FleetApi's request layer against the stand-in: the cache a reply is written to. */
@RunWith(RobolectricTestRunner.class)
public class FleetApiRequestTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = StubServerRule.context();

    private static String url(String path) {
        // Prefixes the production base URL, which the rule's server answers for, so the request
        // goes to the stub server.
        return FleetApi.getProdBaseUrl(StubServerRule.context()) + path;
    }

    @Test
    public void theCachedReplyIsReadBackAndAFailedCallLeavesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String fileName = FleetApi.getLookupValuesFileName(context);
        // Nothing has been fetched yet, so the cache read yields null.
        assertNull(FleetApi.readCachedJson(context, fileName));

        // As MainActivity loads the lookup values: the reply is read back from its cache file.
        StubServerRule.Reply reply = new StubServerRule.Reply();
        FleetApi.sendRequestFromMap(activity, activity, reply, new HashMap<>(), 9, url("/fs/lookup_values.php"), fileName);
        // The Reply blocks in await until the request reports back, so the cache is read only
        // after the write is done.
        assertEquals("ok", reply.await().get("status"));
        assertEquals("10.000 km", FleetApi.readCachedJson(context, fileName).getJSONArray("kmStandItems").get(0));

        // A reply that is no JSON (here an XML page) fails and does not replace the cache.
        StubServerRule.Reply notJson = new StubServerRule.Reply();
        FleetApi.sendRequestFromMap(activity, activity, notJson, new HashMap<>(), 9, url("/fs/brand_model.php"), fileName);
        assertEquals("failed", notJson.await().get("status"));
        // The same file name is used for both calls, so the unchanged first entry shows that the
        // failed reply wrote nothing.
        assertEquals("10.000 km", FleetApi.readCachedJson(context, fileName).getJSONArray("kmStandItems").get(0));
    }
}
