/*
 * Exercises the live auction stage end to end against the stub server. Each test logs in, opens
 * the stage for auction 101 and waits for the first group, then changes server state and waits for
 * the screen to catch up on a later poll. shown, card and text read the cards inside stageLayout,
 * and logSince reads the stage's own log view. setOnStage flips a car's stage field while holding
 * the state's lock. Because the stage keeps polling, stopPolling tears the activity down after
 * every test.
 */
package nl.brivilio.fleetselect;

import static nl.brivilio.fleetselect.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import fleetstub.FleetState;

/**
 * The live stage of auction 101, opened as home, the agenda and the result list open it (extra
 * slotId). Two cars fit side by side, so its four stage cars make two groups: 5001 and 5002, then
 * 5003 and the closed 5004. The stage polls every 2 s on its own timers; waitFor lets them run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp")
public class StageTest {

    /**
     * A fresh server and state for each test, so every test starts from the same stage cars.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Kept so stopPolling can reach the activity the test opened. It stays null when a test fails
     * before openStage builds it.
     */
    private ActivityController<StageActivity> controller;

    private StageActivity openStage() throws Exception {
        // startApp drops the static caches of earlier tests and waits for config and accessories,
        // so the stage opens in a loaded app.
        StubServerRule.startApp();
        StubServerRule.logIn("dealer1", "welkom1");
        Intent intent = new Intent(StubServerRule.context(), StageActivity.class).putExtra("slotId", "101");
        controller = Robolectric.buildActivity(StageActivity.class, intent).setup();
        // The first poll answers on worker threads. Returning before the first group appears would
        // make every card lookup return null.
        waitFor(() -> shown(controller.get()).equals("[5001, 5002]"));
        return controller.get();
    }

    @After
    public void stopPolling() {
        // The isDestroyed check skips a stage that is already torn down. Pausing is what stops the
        // polling, as the pause test checks, and the full teardown keeps one test's stage from
        // running on into the next.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** The places on stage, left to right: a car's CarSaleStatusID, or EMPTY. */
    private static String shown(StageActivity stage) {
        LinearLayout places = stage.findViewById(R.id.stageLayout);
        List<String> shown = new ArrayList<>();

        for (int i = 0; i < places.getChildCount(); i++) {
            View place = places.getChildAt(i);
            // Any child that is not a StageCarView counts as a free place, so a group holding one
            // car reads "[5003, EMPTY]" and an empty stageLayout reads "[]".
            shown.add(place instanceof StageCarView ? ((StageCarView) place).getCarSaleStatusID() : "EMPTY");
        }

        return shown.toString();
    }

    private static StageCarView card(StageActivity stage, String carSaleStatusID) {
        LinearLayout places = stage.findViewById(R.id.stageLayout);

        for (int i = 0; i < places.getChildCount(); i++) {
            // The match is on CarSaleStatusID, not on position, so a card is found wherever it
            // sits in the group.
            if (places.getChildAt(i) instanceof StageCarView && ((StageCarView) places.getChildAt(i)).getCarSaleStatusID().equals(carSaleStatusID)) {
                return (StageCarView) places.getChildAt(i);
            }
        }

        // null means the car is not in the current group. text() on it then throws a
        // NullPointerException, and inside waitFor that ends the test at once.
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The stage's own log from the last line holding the text on. */
    private static String logSince(StageActivity stage, String text) {
        String log = text(stage.getWindow().getDecorView(), R.id.logView);
        // lastIndexOf gives -1 when the text was never logged, and substring(-1) then throws, so
        // the text must already be in the log. Starting at its last occurrence keeps older lines
        // from satisfying the check.
        return log.substring(log.lastIndexOf(text));
    }

    private void setOnStage(String carSaleStatusID, boolean onStage) {
        FleetState state = stub.server.getState();

        // The lock is the state object itself, the same one tests hold around several changes.
        // synchronized is reentrant, so calling this inside such a block does not block.
        synchronized (state) {
            state.car(carSaleStatusID).fields.put("stage", onStage ? "1" : "0");
        }
    }

    @Test
    public void carsAreShownInGroupsWithCountdownsFromTheServerTime() throws Exception {
        // The server's clock runs an hour ahead: end times count from its time, not the device's.
        stub.server.getState().clockOffsetMillis = 3600 * 1000;
        // The offset is set before openStage, so the very first reply already carries the shifted
        // server time.
        StageActivity stage = openStage();

        // A token count above zero shows a token was fetched before polling. For 5001, 900 s is
        // 15:00, and the pattern accepts 14:40 to 14:59, which leaves up to 20 s for start-up. A
        // countdown taken from the device clock would be an hour off and fail.
        assertTrue(stub.server.getState().tokenCount() > 0);
        // 5001 closes 900 s after the server started.
        assertTrue(text(card(stage, "5001"), R.id.countdownTV), text(card(stage, "5001"), R.id.countdownTV).matches("14:[45]\\d"));
        // Amounts use a period as the thousands separator, with a space after the euro sign.
        assertEquals("€ 4.500", text(card(stage, "5001"), R.id.currentBidValueTV));
        assertEquals("+100", text(card(stage, "5001"), R.id.bidIncreaseTV1));
        assertEquals(View.VISIBLE, card(stage, "5002").findViewById(R.id.reducedLimitExplanationTV).getVisibility());
        // Two cars remain after the first group of two, and the next-group label counts them. The
        // first group has no group before it, so the previous label is gone.
        assertTrue(text(stage.getWindow().getDecorView(), R.id.nextSlotGroup).contains("nog 2 auto's"));
        assertEquals(View.GONE, stage.findViewById(R.id.previousSlotGroup).getVisibility());
    }

    @Test
    public void switchingGroupsKeepsWorkingWhenTheGroupsEmpty() throws Exception {
        StageActivity stage = openStage();

        // In the second group, 5004 is closed but still on stage. It keeps its place and gets an
        // overlay instead of being dropped.
        stage.findViewById(R.id.nextSlotGroup).performClick();
        assertEquals("[5003, 5004]", shown(stage));
        // 5004 closed with dealer1's bid above its reserve price.
        assertEquals(View.VISIBLE, card(stage, "5004").findViewById(R.id.overlayV).getVisibility());
        assertEquals("Verkocht* aan u", text(card(stage, "5004"), R.id.expiredReasonTV));
        assertTrue(text(stage.getWindow().getDecorView(), R.id.previousSlotGroup).contains("nog 2 auto's"));
        // Going back and then forward again checks both directions before the stage is emptied
        // from the second group.
        stage.findViewById(R.id.previousSlotGroup).performClick();
        assertEquals("[5001, 5002]", shown(stage));
        stage.findViewById(R.id.nextSlotGroup).performClick();

        // The stage empties while the second group is on screen, then one car comes back.
        for (String car : new String[]{"5001", "5002", "5003", "5004"}) {
            // After all four cars leave, the screen must show no places at all rather than keep
            // the group it was on.
            setOnStage(car, false);
        }
        waitFor(() -> shown(stage).equals("[]"));
        setOnStage("5003", true);
        // A single car in a group still takes up two places, and the second one stays empty.
        waitFor(() -> shown(stage).equals("[5003, EMPTY]"));
    }

    @Test
    public void whenTheCurrentGroupAndAnEarlierOneEmptyTogetherTheGroupBeforeItShows() throws Exception {
        // Four groups: 5001 and 5002, 5003 and 5004, 6001 and 6002, 6003 and 6004.
        for (int i = 1; i <= 4; i++) {
            // Each copy of 5003 gets CarSlotIndex 5 + i, so 6001 to 6004 get 6 to 9.
            stub.server.getState().copyCar("5003", String.valueOf(6000 + i)).fields.put("CarSlotIndex", String.valueOf(5 + i));
        }
        StageActivity stage = openStage();
        stage.findViewById(R.id.nextSlotGroup).performClick();
        stage.findViewById(R.id.nextSlotGroup).performClick();
        // Two clicks on next land on the third group.
        assertEquals("[6001, 6002]", shown(stage));

        // Holding the lock across the four changes makes them a single step for anything else that
        // takes the same lock. The first and third groups vanish together, and the stage must land
        // on the group before the current one.
        synchronized (stub.server.getState()) {
            for (String car : new String[]{"5001", "5002", "6001", "6002"}) {
                setOnStage(car, false);
            }
        }
        waitFor(() -> shown(stage).equals("[5003, 5004]"));
    }

    @Test
    public void aReplyThatComesAfterThePauseStartsNoPollAndTheResumeStartsAgain() throws Exception {
        StageActivity stage = openStage();

        // Counted from the last "Received", a started request means a poll is out with no reply
        // yet. Pausing right then puts its reply after the pause.
        synchronized (stub.server.getState()) {
            // The next poll goes out and waits for the server while the screen pauses.
            waitFor(() -> logSince(stage, "Received").contains("request to retrieve stage cars started"));
            controller.pause();
        }
        // Three seconds covers more than one 2 s poll interval, so a poll restarted by the late
        // reply would have logged its start.
        long quiet = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > quiet);
        // Only the log after "stopped listeners" counts, so requests from before the pause cannot
        // fail the check.
        assertFalse(logSince(stage, "stopped listeners").contains("request to retrieve stage cars started"));

        controller.resume();
        // After resume, a fresh reply must appear after "started listeners", which shows that
        // polling started again.
        waitFor(() -> logSince(stage, "started listeners").contains("Received"));
    }

    @Test
    public void aNewTokenIsFetchedWhenTheServerAnswersErrorCode1() throws Exception {
        StageActivity stage = openStage();

        stub.server.getState().expireTokens();
        // The wait ends when the state holds exactly one token, the one fetched after the expiry.
        waitFor(() -> stub.server.getState().tokenCount() == 1);
        // The polling goes on with the new token.
        stub.server.getState().placeBid("dealer2", "welkom2", "5002", "7600");
        // Another user's bid only reaches the screen through a poll, so seeing 7.600 shows that
        // polls succeed with the new token.
        waitFor(() -> text(card(stage, "5002"), R.id.currentBidValueTV).equals("€ 7.600"));
    }

    @Test
    public void aBidThroughAnIncrementButtonMakesTheUserHighestBidderUntilOverbid() throws Exception {
        StageActivity stage = openStage();
        StageCarView golf = card(stage, "5001");
        assertEquals("U heeft nog geen bod gedaan!", text(golf, R.id.yourBidStateTV));

        // btn1 bids 100 above the 4500 on screen, so 4600 must come back on a poll.
        golf.findViewById(R.id.btn1).performClick();
        waitFor(() -> text(card(stage, "5001"), R.id.currentBidValueTV).equals("€ 4.600"));
        // Checks that the server recorded 4600 as this user's own bid, not just that the screen
        // shows it.
        assertEquals(4600, stub.server.getState().userBid(stub.server.getState().car("5001"), "dealer1"));
        assertEquals("U heeft het hoogste bod!", text(card(stage, "5001"), R.id.yourBidStateTV));

        stub.server.getState().placeBid("dealer2", "welkom2", "5001", "4700");
        // The higher bid of another user must turn the state text into the overbid message on a
        // later poll.
        waitFor(() -> text(card(stage, "5001"), R.id.currentBidValueTV).equals("€ 4.700"));
        assertEquals("U bent overboden!", text(card(stage, "5001"), R.id.yourBidStateTV));

        // At the reserve price the slider's static image gives way to its animation.
        stub.server.getState().placeBid("dealer2", "welkom2", "5001", "6000");
        waitFor(() -> text(card(stage, "5001"), R.id.currentBidValueTV).equals("€ 6.000"));
        // A null drawable shows the static slider picture was removed once the bid reached 6000.
        assertNull(((ImageView) card(stage, "5001").findViewById(R.id.priceSliderImageView)).getDrawable());
    }

    @Test
    public void aCarLeavingTheStageLeavesAnEmptyPlace() throws Exception {
        StageActivity stage = openStage();

        // The car leaves, but its place stays, so 5002 does not shift left.
        setOnStage("5001", false);
        waitFor(() -> shown(stage).equals("[EMPTY, 5002]"));
    }

    @Test
    public void twoFailedCallsInARowShowTheRetryDialog() throws Exception {
        StageActivity stage = openStage();

        // With the server gone every poll fails. The wait covers the failed calls needed before
        // the error dialog shows.
        stub.server.stop();
        waitFor(() -> StubServerRule.latestMessage().equals("Er is een onbekende fout opgetreden bij het ophalen van de auto's."));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Opnieuw proberen", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The neutral button retries and the negative one leaves. Waiting for isFinishing confirms
        // that the negative button closes the stage.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(stage::isFinishing);
    }

    @Test
    public void theResultsListOfTheStageLeavesOutTheCarsSeenAndReturns() throws Exception {
        StageActivity stage = openStage();

        stage.findViewById(R.id.nextSlotGroup).performClick();
        // The count of 1 matches the single car the list below shows, 5005, which is not among the
        // four on stage.
        assertTrue(text(stage.getWindow().getDecorView(), R.id.showSearchResultsButton).startsWith("toon te veilen auto's lijst (1)"));
        stage.findViewById(R.id.showSearchResultsButton).performClick();
        // The click only starts an Intent. The test builds SearchResultsActivity from it itself.
        Intent intent = shadowOf(stage).getNextStartedActivity();
        assertEquals("101", intent.getStringExtra("slotId"));
        // With this extra set, the list leaves out its auction header rows, which is checked below
        // through headers().
        assertTrue(intent.getBooleanExtra("dontShowVeilingHeaders", false));

        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
        waitFor(() -> !StubServerRule.cards(results).isEmpty());
        assertEquals(1, StubServerRule.cards(results).size());
        assertEquals("5005", StubServerRule.carOf(StubServerRule.cards(results).get(0)).optString("carSaleStatusID"));
        assertTrue(StubServerRule.headers(results.findViewById(R.id.linear_container)).isEmpty());

        results.onBackPressed();
        // getBooleanExtra defaults to true here, so reading false proves the list set itemChanged
        // itself.
        assertFalse(shadowOf(results).getResultIntent().getBooleanExtra("itemChanged", true));
        // The result is handed back by hand, as the system would. The stage must still show the
        // second group it was on.
        shadowOf(stage).receiveResult(intent, Activity.RESULT_OK, shadowOf(results).getResultIntent());
        assertEquals("[5003, 5004]", shown(stage));
    }
}
