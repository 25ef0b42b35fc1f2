/*
 * Checks that RegistrationActivity refuses a sign-up on the device before anything is stored: an
 * empty address, a malformed one, unaccepted house rules, and a particular test account. open
 * starts the activity for slot 102, and submit types an address, taps register and returns the
 * message of the AlertDialog that answers. Each refusal is confirmed by the absence of
 * registerForAuctionEmailAddress in "settings".
 */
package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationChecksTest {

    private static RegistrationActivity open() {
        Intent intent = new Intent(StubServerRule.context(), RegistrationActivity.class).putExtra("slotID", "102");
        // setup takes the activity through create, start and resume, so its views and click
        // handlers are ready.
        return Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
    }

    /** Taps "Aanmelden" with this address and returns the message it answers with. */
    private static String submit(RegistrationActivity activity, String email) {
        ((EditText) activity.findViewById(R.id.emailAddressInput)).setText(email);
        activity.findViewById(R.id.registerButton).performClick();
        // The latest dialog is the one this tap just showed; it is cast to read the message
        // through the AlertDialog shadow.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void anEmptyOrBadAddressOrUnacceptedRulesAreRefusedBeforeAnythingIsSent() {
        StubServerRule.logIn("dealer1", "welkom1");
        RegistrationActivity activity = open();

        // The checks run in this order: empty address, then format, then the rules checkbox, which
        // is still unticked at the third call.
        assertEquals("Voer uw e-mailadres in.", submit(activity, ""));
        assertEquals("Voer een geldig e-mailadres in.", submit(activity, "dealer1.example"));
        assertEquals("U moet akkoord gaan met de huisregels om mee te kunnen doen aan een fysieke veiling.", submit(activity, "info@dealer.example"));
        // The key is absent, so none of the refused attempts stored the address.
        assertFalse(activity.getSharedPreferences("settings", 0).contains("registerForAuctionEmailAddress"));
    }

    @Test
    public void theStoreReviewUserMayNotRegister() {
        StubServerRule.logIn("apple-test", "review1");
        RegistrationActivity activity = open();
        // Ticking the rules leaves the account check as the only reason left to refuse.
        activity.findViewById(R.id.acceptRulesCheckbox).performClick();

        assertEquals("Action is not allowed for testing user.", submit(activity, "info@dealer.example"));
        assertFalse(activity.getSharedPreferences("settings", 0).contains("registerForAuctionEmailAddress"));
    }
}
