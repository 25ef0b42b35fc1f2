/*
 * Checks AppRater against its "mbapprater" preferences. Each test seeds the first-use date, the
 * use count and the last-increment date, then starts MainActivity through StubServerRule. It then
 * follows the prompts by their Dutch texts and reads back the flags each answer stores. The first
 * test answers satisfied (store page), then unsatisfied (feedback mail), then cancel (twenty-day
 * reminder), removing the stored flag before each new round. The second shows that missing either
 * the week of use or the sixth use means no prompt.
 */
package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    @Test
    public void theRatingPromptComesWhenDueAndEachAnswerIsKept() throws Exception {
        // The state is locked because the server's threads read it while the test writes.
        synchronized (stub.server.getState()) {
            stub.server.getState().auction("101").fields.put("stageIsActive", "0");
        }
        // First used eight days ago, five uses so far, the last one five hours ago: this start is the sixth.
        long now = System.currentTimeMillis();
        SharedPreferences rater = StubServerRule.context().getSharedPreferences("mbapprater", Context.MODE_PRIVATE);
        // The last use is five hours back, past the four-hour gap, so this start is counted: 5 + 1
        // = 6 uses, with eight days of use past the week.
        rater.edit().putLong("kMBAppraterFirstUseDate", now - 8 * DAY).putInt("kMBAppraterUseCount", 5)
                .putLong("kMBAppraterLastIncrementDate", now - 5 * 3600000L).commit();
        StubServerRule.logIn("dealer1", "welkom1");
        MainActivity main = StubServerRule.startApp(new Intent(Intent.ACTION_MAIN)).get();
        AlertDialog prompt = StubServerRule.dialogWith("Bent u tevreden met deze app?");
        // The use is counted before the prompt is judged, so the sixth start itself already
        // qualifies.
        assertEquals(6, rater.getInt("kMBAppraterUseCount", 0));
        StubServerRule.click(prompt, "Ja!");
        StubServerRule.click(StubServerRule.dialogWith("Zou u dan een beoordeling willen geven in de store?"), "Ja!");
        // The store answer opens a market URI for the app's own package.
        assertEquals(Uri.parse("market://details?id=nl.brivilio.fleetselect"), shadowOf(main).getNextStartedActivity().getData());
        assertTrue(rater.getBoolean("kMBAppraterDidSubmitRating", false));
        // After an answer it never asks again.
        prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        AppRater.promptIfNeeded(main);
        assertSame(prompt, ShadowDialog.getLatestDialog());

        // Only the answer flag is removed; the eight days and six uses stay, so the next call
        // prompts again.
        rater.edit().remove("kMBAppraterDidSubmitRating").commit();
        AppRater.promptIfNeeded(main);
        StubServerRule.click(StubServerRule.dialogWith("Bent u tevreden met deze app?"), "Nee");
        StubServerRule.click(StubServerRule.dialogWith("Zou u dan aan ons willen doorgeven hoe we de app kunnen verbeteren?"), "Oké");
        assertEquals(Uri.parse("mailto:info@feedback.example?subject=App feedback Veiling app"), shadowOf(main).getNextStartedActivity().getData());
        assertTrue(rater.getBoolean("kMBAppraterDidSubmitFeedback", false));

        // "Annuleren" asks again only after twenty days.
        rater.edit().remove("kMBAppraterDidSubmitFeedback").commit();
        AppRater.promptIfNeeded(main);
        StubServerRule.click(StubServerRule.dialogWith("Bent u tevreden met deze app?"), "Annuleren");
        prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        AppRater.promptIfNeeded(main);
        assertSame(prompt, ShadowDialog.getLatestDialog());
        // Twenty-one days ago is past the twenty-day reminder, so the question returns.
        rater.edit().putLong("kMBAppraterReminderRequestDate", now - 21 * DAY).commit();
        AppRater.promptIfNeeded(main);
        StubServerRule.dialogWith("Bent u tevreden met deze app?");
    }

    @Test
    public void noPromptBeforeAWeekOfUseOrBeforeTheSixthUse() throws Exception {
        long now = System.currentTimeMillis();
        SharedPreferences rater = StubServerRule.context().getSharedPreferences("mbapprater", Context.MODE_PRIVATE);
        StubServerRule.context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("loggedInFSBefore", true).commit();
        MainActivity main = StubServerRule.startApp(new Intent(Intent.ACTION_MAIN)).get();
        // Counted once per four hours: a second start soon after is not a new use.
        assertEquals(1, rater.getInt("kMBAppraterUseCount", 0));
        // Called again within four hours of the start, so the count stays at 1.
        AppRater.countUseIfDue(main);
        assertEquals(1, rater.getInt("kMBAppraterUseCount", 0));

        // Ten uses but only six days: one day short of the week.
        rater.edit().putLong("kMBAppraterFirstUseDate", now - 6 * DAY).putInt("kMBAppraterUseCount", 10).commit();
        AppRater.promptIfNeeded(main);
        // Thirty days but only five uses: one short of six.
        rater.edit().putLong("kMBAppraterFirstUseDate", now - 30 * DAY).putInt("kMBAppraterUseCount", 5).commit();
        AppRater.promptIfNeeded(main);
        // Null means no dialog at all was created during this test.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
