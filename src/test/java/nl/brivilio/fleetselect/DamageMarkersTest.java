/*
 * Renders DamageDetailFragment in a bare FragmentActivity, from a car JSON built here and a
 * FleetApi.sharedConfig swapped for three blueprint plans. It then reads the visible texts back
 * through StubServerRule.texts to check the list numbering and which plan each marker is drawn on.
 * No server is needed, but the static config must be put back after each test.
 */
package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DamageMarkersTest {

    // Static: other tests find the config as they left it.
    private final JSONObject savedConfig = FleetApi.sharedConfig;

    @After
    public void restoreSharedConfig() {
        // Runs in @After, so the config is put back even when the test fails.
        FleetApi.sharedConfig = savedConfig;
    }

    private static JSONObject damage(String groupNo, String part, String x, String y, String blueprint, String... images) throws Exception {
        // All fields are strings, as the server sends them. incidentNo copies groupNo, and every
        // damage is an acceptable scratch.
        return new JSONObject().put("groupNo", groupNo).put("incidentNo", groupNo).put("isAcceptable", "1").put("partName", part)
                .put("damageType", "Kras").put("positionX", x).put("positionY", y).put("damageBlueprintImageId", blueprint)
                .put("images", new JSONArray(java.util.Arrays.asList(images)));
    }

    /**
     * Keeps the texts starting with prefix; an empty prefix keeps all of them. The result is a
     * list's toString, e.g. "[2, 3]".
     */
    private static String texts(View view, String prefix) {
        ArrayList<String> texts = new ArrayList<>();
        for (String text : StubServerRule.texts(view)) {
            if (text.startsWith(prefix)) {
                texts.add(text);
            }
        }
        return texts.toString();
    }

    private static View showDamage() throws Exception {
        JSONArray plans = new JSONArray();
        for (String id : new String[]{"1", "2", "3"}) {
            plans.put(new JSONObject().put("id", id).put("imageUrl", "file:///android_asset/plan" + id + ".png"));
        }
        // Replaces the whole config, so only the plan list is present while the fragment runs.
        FleetApi.sharedConfig = new JSONObject().put("blueprintImageItems", plans);

        JSONArray items = new JSONArray();
        items.put(damage("1", "Bumper voor", "0.5", "0.3", "2", "https://x/1a.jpg", "https://x/1b.jpg"));
        items.put(damage("2", "Portier links", "0.2", "0.6", "1"));
        // A second damage in group 1, so it is listed right after Bumper voor despite its later
        // place in the array. At x 0.97 it lies almost at the plan's right edge.
        items.put(damage("1", "Motorkap", "0.97", "0.5", "1", "https://x/3.jpg"));
        items.put(damage("3", "Dak", "0.5", "0.5", "3", "https://x/4.jpg"));
        // Empty positions: listed as damage 5 but never drawn on a plan.
        items.put(damage("4", "Velg", "", "", "1"));
        JSONObject car = new JSONObject().put("carSaleStatusID", "5001")
                .put("damageReport", new JSONObject().put("damageItems", items));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DamageDetailFragment fragment = new DamageDetailFragment();
        Bundle args = new Bundle();
        args.putString("object", car.toString());
        fragment.setArguments(args);
        // commitNow builds the fragment's view before returning, so getView is not null.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    @Test
    public void markersCarryTheNumberOfTheirDamageInTheListOnTheFirstTwoPlans() throws Exception {
        View root = showDamage();
        // Listed by group: Bumper voor, Motorkap (group 1), Portier links, Dak, Velg.
        assertEquals("[#1 van 5, #2 van 5, #3 van 5, #4 van 5, #5 van 5]", texts(root.findViewById(R.id.contentLayout), "#"));
        // Plans 1 and 2 are shown; Dak lies on plan 3 and Velg has no position, so they get no marker.
        assertEquals("[2, 3]", texts(root.findViewById(R.id.floorLeftPercentRelativeLayout), ""));
        // Markers carry the list position, not groupNo. Plan 1, on the left, holds Motorkap (#2)
        // and Portier links (#3); plan 2, on the right, holds Bumper voor (#1).
        assertEquals("[1]", texts(root.findViewById(R.id.floorRightPercentRelativeLayout), ""));
    }
}
