package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BidAgentCheckTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private static String message(Dialog dialog) {
        return dialog == null ? null : shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    /** Types the agent amount, taps "Instellen" and returns the dialog it answers with, if any. */
    private static String setAgent(View root, String amount) {
        Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) root.findViewById(R.id.bidding_agent_input)).setText(amount);
        root.findViewById(R.id.bidding_agent_button).performClick();
        Dialog after = ShadowDialog.getLatestDialog();
        return after == before ? null : message(after);
    }

    @Test
    public void anEmptyAgentOrOneBelowTheHighestBidIsRefused() throws Exception {
        StubServerRule.logIn("dealer1", "welkom1");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Golf 5001: dealer2 bid 4500.
        JSONObject car = new JSONObject().put("carSaleStatusID", "5001").put("carId", "7001").put("title", "Volkswagen Golf")
                .put("showSetBid", "1").put("showSetBidAgent", "1").put("showHighestBid", "1").put("showOwnBid", "1")
                .put("highestBid", "4500").put("priceStart", "4000").put("increaseBidMinimum", "100").put("isTender", "0");
        BiddingFragment fragment = new BiddingFragment();
        Bundle args = new Bundle();
        args.putString("object", car.toString());
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.getView();
        StubServerRule.waitFor(() -> root.findViewById(R.id.bidding_body).getVisibility() == View.VISIBLE);

        assertEquals("Geef een geldig bod op", setAgent(root, ""));
        assertEquals("De biedassistent moet hoger zijn dan het huidige hoogste bod van € 4.500", setAgent(root, "4499"));

        // The highest bid itself passes and is sent; the stand-in answers that dealer2's equal bid
        // stands.
        assertEquals(null, setAgent(root, "4500"));
        StubServerRule.waitFor(() -> "Uw biedassistent is al overboden door een andere winnaar. Stel uw assistent opnieuw in.".equals(message(ShadowDialog.getLatestDialog())));
    }
}
