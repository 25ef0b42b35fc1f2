package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void loadsConfigAndDealerThenOpensHomeWithItsMenu() throws Exception {
        LoadingScreenActivity loading = Robolectric.setupActivity(LoadingScreenActivity.class);
        StubServerRule.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(FleetApi.getConfig(loading).has("searchFS"));
        assertTrue(FleetApi.getContactArray(loading).length() > 0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewGroup menu = main.findViewById(R.id.homeMenuContainer);
        assertTrue(menu.getChildCount() > 0);
        assertNotNull(menu.findViewById(1));
        assertNotNull(menu.findViewById(14));
    }

    @Test
    public void serverDownShowsUnreachableDialogWithRetry() throws Exception {
        stub.server.stop();
        LoadingScreenActivity loading = Robolectric.setupActivity(LoadingScreenActivity.class);
        StubServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Probeer opnieuw", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
