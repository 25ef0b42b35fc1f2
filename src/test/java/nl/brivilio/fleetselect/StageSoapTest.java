package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

import nl.brivilio.json.MBJSONArray;
import nl.brivilio.json.MBJSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The live stage's SOAP calls, sent and read as StageActivity sends and reads them. */
@RunWith(RobolectricTestRunner.class)
public class StageSoapTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    /** The user's credentials, then the fields; answers the AutoBLOX element of resultDict. */
    private static MBJSONObject call(Activity activity, String method, int requestCode, String identifier, String... fields) throws InterruptedException {
        ArrayList<Pair<String, String>> settings = SoapService.buildCredentialParams(activity);

        for (int i = 0; i < fields.length; i += 2) {
            settings.add(new Pair<>(fields[i], fields[i + 1]));
        }

        StubServerRule.Reply reply = new StubServerRule.Reply();
        SoapService.callServiceWithIdentifier(activity, activity, method, settings, reply, requestCode, null, identifier);
        HashMap<String, Object> result = reply.await();
        assertEquals(requestCode, reply.requestCode);
        assertEquals("ok", result.get("status"));
        assertEquals(identifier, result.get("requestIdentifier"));
        return ((MBJSONObject) result.get("resultDict")).optJSONObject("AutoBLOX");
    }

    private static MBJSONObject stageCar(MBJSONObject autoblox, String carSaleStatusID) {
        MBJSONArray cars = FleetApi.getJsonArray(autoblox.optJSONObject("Stage"), "StageCar");

        for (int i = 0; i < cars.length(); i++) {
            if (cars.optJSONObject(i).optString("CarSaleStatusID").equals(carSaleStatusID)) {
                return cars.optJSONObject(i);
            }
        }

        return null;
    }

    @Test
    public void aBidOnTheHighestBidPlusAStepShowsInTheNextStageCars() throws Exception {
        StubServerRule.logIn("dealer1", "welkom1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String token = call(activity, "wsGetStageToken", 3, null, "slotID", "101").optJSONObject("Stage").optString("token");
        assertFalse(token.isEmpty());

        MBJSONObject car = stageCar(call(activity, "wsGetStageCars", 4, null, "token", token, "slotID", "101"), "5001");
        assertEquals("4500", car.optString("HighestBid"));
        assertEquals("0", car.optString("IsHighestBidder"));

        // requestedIncreaseBid: the highest bid plus the step of the first button.
        String bid = String.valueOf(Integer.parseInt(car.optString("HighestBid")) + Integer.parseInt(car.optString("BidIncrease01")));
        MBJSONObject status = call(activity, "wsPlaceBid", 5, "5001", "carSaleStatusID", "5001", "bid", bid, "isBuyNow", "0").optJSONObject("Status");
        assertEquals("true", status.optString("Success"));

        car = stageCar(call(activity, "wsGetStageCars", 4, null, "token", token, "slotID", "101"), "5001");
        assertEquals("4600", car.optString("HighestBid"));
        assertEquals("1", car.optString("IsHighestBidder"));
    }

    @Test
    public void anUnknownTokenAnswersErrorCode1AndANewTokenGivesTheCars() throws Exception {
        StubServerRule.logIn("dealer1", "welkom1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MBJSONObject refused = call(activity, "wsGetStageCars", 4, null, "token", "verlopen", "slotID", "103");
        assertEquals("1", refused.optJSONObject("Status").optString("ErrorCode"));
        assertNull(refused.optJSONObject("Stage"));

        // As StageActivity does on ErrorCode "1": a new token, then the cars. Slot 103 has a
        // single car, which still comes as a list of one.
        String token = call(activity, "wsGetStageToken", 3, null, "slotID", "103").optJSONObject("Stage").optString("token");
        MBJSONObject stage = call(activity, "wsGetStageCars", 4, null, "token", token, "slotID", "103");
        assertNull(stage.optJSONObject("Status"));
        assertEquals(1, FleetApi.getJsonArray(stage.optJSONObject("Stage"), "StageCar").length());
        assertEquals("21000", stageCar(stage, "5008").optString("HighestBid"));
    }
}
