/*
 * Drives the bid overlay through the UI and checks both its texts and what the server's FleetState
 * recorded. The helpers are used in order. overlay waits for the fragment's first refresh. bids
 * and ownBidColour read its summary line. setAgent types and submits a bid agent, and
 * fromTheResults logs in and opens car 5001's overlay from the results of auction 101. Bids and
 * agents travel over the network on other threads, so every result is awaited with waitFor instead
 * of read at once. Amounts show in Dutch form with a dot per thousand.
 */
package nl.brivilio.fleetselect;

import static nl.brivilio.fleetselect.StubServerRule.latestMessage;
import static nl.brivilio.fleetselect.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import fleetstub.FleetState;

/**
 * The bid overlay on car 5001 (highest bid 4500 by dealer2, steps of 100), opened from the
 * detail as an overbid push opens it and from the cards of the result list of auction 101; and on
 * the tender 5008.
 */
@RunWith(RobolectricTestRunner.class)
public class BiddingTest {

    /**
     * Gives each test stub.server, whose state the assertions read directly.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /** The bid overlay's view once its first refresh is shown. */
    private static View overlay(FragmentActivity activity, int containerId) throws Exception {
        // Runs pending main-thread work so the fragment transaction has committed; otherwise
        // findFragmentById can return null.
        shadowOf(Looper.getMainLooper()).idle();
        // The container is R.id.dim_overlay in the results screen and R.id.detailsRoot in the
        // detail screen.
        View overlay = activity.getSupportFragmentManager().findFragmentById(containerId).getView();
        // "Hoogste bod" appears once the first answer from the server is shown, in both the normal
        // and the tender layout.
        waitFor(() -> bids(overlay).contains("Hoogste bod"));
        return overlay;
    }

    /** Highest bid, own bid and bid agent as the overlay shows them, one a line. */
    private static String bids(View overlay) {
        // Trimmed so tests can compare the whole text exactly, without leading or trailing line
        // breaks.
        return ((TextView) overlay.findViewById(R.id.bidding_bidlatest_text)).getText().toString().trim();
    }

    /** The colour the overlay shows the own bid's amount in. */
    private static int ownBidColour(View overlay) {
        // The cast needs the text to have been set as styled text; plain text would throw here.
        Spanned text = (Spanned) ((TextView) overlay.findViewById(R.id.bidding_bidlatest_text)).getText();
        // The index of the first character after the label, which is the euro sign of the amount,
        // e.g. in "Uw bod: € 21.000".
        int amount = text.toString().indexOf("Uw bod: ") + "Uw bod: ".length();
        // Takes the first colour span over that one character; with no span there the array is
        // empty and this throws.
        return text.getSpans(amount, amount + 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }

    private static View fromTheResults(String username, String password) throws Exception {
        StubServerRule.startApp();
        StubServerRule.logIn(username, password);
        SearchResultsActivity results = StubServerRule.openResults("101");
        StubServerRule.card(results, "5001").findViewById(812).performClick();
        // The results screen shows the overlay in its dim container.
        return overlay(results, R.id.dim_overlay);
    }

    private static void setAgent(View overlay, String amount) {
        ((EditText) overlay.findViewById(R.id.bidding_agent_input)).setText(amount);
        // Typing alone sends nothing; only the button click checks the amount and submits it.
        overlay.findViewById(R.id.bidding_agent_button).performClick();
    }

    private FleetState state() {
        // The live state behind the server; placing bids on it directly skips the app, so the
        // overlay sees them only after a refresh.
        return stub.server.getState();
    }

    @Test
    public void fromTheDetailTheOwnBidIsPlacedAndConfirmed() throws Exception {
        StubServerRule.startApp();
        StubServerRule.logIn("dealer1", "welkom1");
        // As home opens the offer after an overbid push: straight into the detail, bidding open.
        Intent offers = new Intent(StubServerRule.context(), SearchResultsActivity.class)
                .putExtra("showBiddingInDetailView", true).putExtra("showDetailsIfOneResult", true).putExtra("noToolBar", true)
                .putExtra("objectIds", "9001").putExtra("differentPath", "/aanbod");
        // With one object id and showDetailsIfOneResult, the results screen starts the detail
        // itself instead of showing a list.
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, offers).setup().get();
        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        waitFor(() -> shadowOf(results).peekNextStartedActivity() != null);
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, shadowOf(results).getNextStartedActivity()).setup().get();
        View overlay = overlay(detail, R.id.detailsRoot);

        // Before any own bid, the own bid and the agent lines show "-".
        assertEquals("Hoogste bod: € 4.500\nUw bod: -\nBiedassistent: -", bids(overlay));
        // The own bid is offered one step above the highest bid.
        assertEquals("4600", ((EditText) overlay.findViewById(R.id.bidding_own_bid_input)).getText().toString());
        // 4600 is the highest bid of 4500 plus one step of 100.
        overlay.findViewById(R.id.bidding_own_bid_button).performClick();
        waitFor(() -> latestMessage().equals("Uw bod is ingesteld."));
        waitFor(() -> bids(overlay).contains("Uw bod: € 4.600"));
        // Read from the server state, so this proves the bid arrived and not just the display.
        assertEquals(4600, state().userBid(state().car("5001"), "dealer1"));
        // The summary row above takes the refreshed bids.
        assertTrue(StubServerRule.findText(detail.findViewById(R.id.objectRow), "U bent hoogste bieder") != null);
    }

    @Test
    public void theBidAgentIsSetAboveTheHighestBidRefusedWhenEmptyOrTooLowAndCleared() throws Exception {
        View overlay = fromTheResults("dealer1", "welkom1");

        // An empty amount is refused before anything is sent.
        setAgent(overlay, "");
        assertEquals("Geef een geldig bod op", latestMessage());
        // 4000 is below the 4500 highest bid; the isEmpty check below proves neither refusal
        // reached the server.
        setAgent(overlay, "4000");
        assertEquals("De biedassistent moet hoger zijn dan het huidige hoogste bod van € 4.500", latestMessage());
        assertTrue(state().bidAgents.isEmpty());

        // The maximum of 6000 lets the agent bid at once: 4500 + 100 = 4600 for dealer1.
        setAgent(overlay, "6000");
        waitFor(() -> latestMessage().equals("De biedassistent is ingesteld."));
        // The agent outbids dealer2 at once, one step up.
        waitFor(() -> bids(overlay).equals("Hoogste bod: € 4.600\nUw bod: € 4.600\nBiedassistent: € 6.000"));
        // The clear button shows only while an agent is set; after clearing it is GONE.
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.bidding_agent_clear_button).getVisibility());

        overlay.findViewById(R.id.bidding_agent_clear_button).performClick();
        waitFor(() -> latestMessage().equals("De biedassistent is verwijderd."));
        waitFor(() -> bids(overlay).endsWith("Biedassistent: -"));
        assertEquals(View.GONE, overlay.findViewById(R.id.bidding_agent_clear_button).getVisibility());
        assertTrue(state().bidAgents.isEmpty());
    }

    @Test
    public void anAgentOverbidAtOnceIsReported() throws Exception {
        // Agent keys are "user/car"; dealer2 already has an agent up to 8000 on 5001.
        state().bidAgents.put("dealer2/5001", 8000);
        View overlay = fromTheResults("dealer1", "welkom1");

        // dealer2's agent answers dealer1's maximum of 6000 with one step more, so the highest bid
        // becomes 6000 + 100 = 6100.
        setAgent(overlay, "6000");
        waitFor(() -> latestMessage().equals("Uw biedassistent is al overboden door een andere winnaar. Stel uw assistent opnieuw in."));
        waitFor(() -> bids(overlay).startsWith("Hoogste bod: € 6.100"));
    }

    @Test
    public void onTheTenderTheMinimumStakeIsTakenAndTheAgentWaitsForTheNotificationAnswer() throws Exception {
        // 5008 (auction 103) is a tender nobody has bid on: starting bid 21000, steps of 250.
        StubServerRule.startApp();
        StubServerRule.logIn("dealer1", "welkom1");
        SearchResultsActivity results = StubServerRule.openResults("103");
        StubServerRule.card(results, "5008").findViewById(812).performClick();
        View overlay = overlay(results, R.id.dim_overlay);
        // The minimum stake line shows only while nobody has bid; after the first bid below, the
        // text starts at the highest bid.
        assertEquals("De minimum inzet is € 21.000\nHoogste bod: -\nUw bod: -\nBiedassistent: -", bids(overlay));

        // A bid of exactly the minimum stake is taken.
        ((EditText) overlay.findViewById(R.id.bidding_own_bid_input)).setText("21000");
        overlay.findViewById(R.id.bidding_own_bid_button).performClick();
        waitFor(() -> latestMessage().equals("Uw bod is ingesteld."));
        waitFor(() -> bids(overlay).equals("Hoogste bod: € 21.000\nUw bod: € 21.000\nBiedassistent: -"));

        // On this path the agent waits for the notification permission before sending.
        setAgent(overlay, "22000");
        // Nothing is sent before the notification permission is answered.
        assertTrue(state().bidAgents.isEmpty());
        // Granting the permission lets the waiting agent go out.
        StubServerRule.answerPermission(results, true);
        waitFor(() -> latestMessage().equals("De biedassistent is ingesteld."));
        waitFor(() -> bids(overlay).endsWith("Biedassistent: € 22.000"));
        // Green while the own bid is the highest.
        assertEquals(Color.parseColor("#27ae60"), ownBidColour(overlay));

        // Overbid above the agent's maximum: the own bid turns red.
        assertNull(state().placeBid("dealer2", "welkom2", "5008", "23000"));
        // The overlay is not told of the direct bid, so the refresh button makes it read the bids
        // again.
        overlay.findViewById(R.id.bidding_bidlatest_button).performClick();
        // 23000 is above the agent's 22000 maximum, so no answer is bid and the own bid stays at
        // 21000.
        waitFor(() -> bids(overlay).startsWith("Hoogste bod: € 23.000\nUw bod: € 21.000"));
        assertEquals(FleetApi.getRedColor(), ownBidColour(overlay));
    }

    @Test
    public void theTestUserMayNotBid() throws Exception {
        // The test account logs in normally but every bid action is refused.
        View overlay = fromTheResults("apple-test", "review1");

        overlay.findViewById(R.id.bidding_own_bid_button).performClick();
        // The refusal is shown both as a message and as an alert dialog.
        assertEquals("Action is not allowed for testing user.", latestMessage());
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissed so the check below proves the agent refusal opened a new dialog, not the old
        // one.
        refusal.dismiss();
        setAgent(overlay, "6000");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != refusal);
        assertEquals("Action is not allowed for testing user.", latestMessage());
        // Neither the bid nor the agent reached the server state.
        assertEquals(0, state().userBid(state().car("5001"), "apple-test"));
        assertFalse(state().bidAgents.containsKey("apple-test/5001"));
    }
}
