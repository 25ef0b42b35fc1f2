/*
 * Drives one stage car card on its own, with no server, to check which of its bid-button clicks
 * reach the listener. RecordingListener turns each callback into a short tag, so the single
 * assertion at the end compares the whole run of bids and refusals at once. The fields stageCar
 * builds decide whether the user is highest bidder when bind or updateState hands them to the
 * view.
 */
package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

import nl.brivilio.json.MBJSONObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StageCarBidLockTest {

    /**
     * Each callback appends one tag, and the bid tag carries the increase, so the assertion shows
     * which button sent each bid.
     */
    static class RecordingListener implements StageCarListener {
        final ArrayList<String> events = new ArrayList<>();

        public void requestedCarInfo(MBJSONObject car) { events.add("info"); }
        public void requestedReducedLimitExplanation() { events.add("reduced"); }
        public void requestedIncreaseBid(int increase, MBJSONObject car) { events.add("bid " + increase); }
        public void requestedTaxRefundOnExportExplanation() { events.add("tax"); }
        public void increaseBidRequestDeniedBecauseOfProcessingBid() { events.add("busy"); }
        public void increaseBidRequestDeniedBecauseOfRecentlyUnlockedBtns() { events.add("just unlocked"); }
    }

    /** A running stage car as the SOAP stage reply gives it. */
    private static MBJSONObject stageCar(boolean highestBidder) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("CarSaleStatusID", "5001");
        fields.put("IsRunning", "1");
        fields.put("IsHighestBidder", highestBidder ? "1" : "0");
        fields.put("HighestBid", "4500");
        fields.put("UserBid", "4500");
        // The three increases differ, so the bid tags tell btn1, btn2 and btn3 apart as 100, 250
        // and 500.
        fields.put("BidIncrease01", "100");
        fields.put("BidIncrease02", "250");
        fields.put("BidIncrease03", "500");
        return new MBJSONObject(fields);
    }

    @Test
    public void aBidIsRefusedWhileOneIsSentAndForTwoSecondsAfterWhileStillHighest() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StageCarView view = new StageCarView(activity, 300, 0);
        RecordingListener listener = new RecordingListener();
        view.setStageCarListener(listener);
        JSONObject info = new JSONObject().put("title", "Volkswagen Golf").put("CarSlotIndex", "1");
        view.bind(stageCar(true), 0, info, false);

        // Against the expected list: btn1 sends "bid 100" and starts processing, and btn2 while it
        // is still processing gives "busy". After clearProgress the user is still highest, so btn3
        // gives "just unlocked".
        view.findViewById(R.id.btn1).performClick();
        view.findViewById(R.id.btn2).performClick();
        view.clearProgress();
        view.findViewById(R.id.btn3).performClick();

        // Overbid in the meantime: the lock no longer holds.
        view.updateState(stageCar(false), 0, info, false);
        view.findViewById(R.id.btn2).performClick();
        view.clearProgress();

        view.updateState(stageCar(true), 0, info, false);
        // 2100 ms outlasts the two-second window after clearProgress, so btn3 now sends "bid 500"
        // even though the user is highest again.
        Thread.sleep(2100);
        view.findViewById(R.id.btn3).performClick();

        assertEquals("[bid 100, busy, just unlocked, bid 250, bid 500]", listener.events.toString());
    }
}
