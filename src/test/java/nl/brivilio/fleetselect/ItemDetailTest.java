/*
 * Opens the car detail screen as the result list does and checks its tabs, row marks and notes,
 * the notes screen, the favourite, contact, share, calendar and reminder actions, and the damage
 * view. openDetail starts the app, logs in, opens an auction's list and taps a card. It keeps the
 * list and the started intent in fields, so a test can build the detail again or hand its result
 * back to the list with receiveResult. Robolectric does not pass results between activities built
 * on their own, so each test forwards them by hand. Picture checks poll with waitFor until the
 * loaded bitmap matches what the image endpoint serves.
 */
package nl.brivilio.fleetselect;

import static nl.brivilio.fleetselect.StubServerRule.findText;
import static nl.brivilio.fleetselect.StubServerRule.findViews;
import static nl.brivilio.fleetselect.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.GregorianCalendar;
import java.util.List;

import coil.drawable.CrossfadeDrawable;
import fleetstub.ImageEndpoint;

/**
 * The car detail, opened as the result list opens it: a card's tap starts ItemDetailActivity with
 * the extras object, path, showBiddingInDetailView and noLabel. Car 5001 (auction 101) has
 * photos, accessories and damage and technical reports; 5006 is in tomorrow's auction 102.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * The list the detail was opened from; results are handed back to it and its cards are read
     * again afterwards.
     */
    private SearchResultsActivity results;
    /**
     * The intent the card tap started; building another detail from it gives the same car under
     * other settings.
     */
    private Intent detailIntent;

    /** Home loaded, dealer1 logged in, the auction's list open and the car's card tapped. */
    private ItemDetailActivity openDetail(String slotId, String carSaleStatusID) throws Exception {
        // The app starts before the login, and the list opens after it, so the cards are built for
        // the logged-in dealer.
        StubServerRule.startApp();
        StubServerRule.logIn("dealer1", "welkom1");
        results = StubServerRule.openResults(slotId);
        StubServerRule.card(results, carSaleStatusID).performClick();
        // The tap only queues the intent, so the detail activity is built from it here.
        detailIntent = shadowOf(results).getNextStartedActivity();
        return Robolectric.buildActivity(ItemDetailActivity.class, detailIntent).setup().get();
    }

    private static View tab(ItemDetailActivity detail, int tag) {
        // Tabs are views with id 894590 whose tag equals the given number. The int is boxed to an
        // Integer for equals, so a tab tagged with another type never matches.
        List<View> tabs = findViews(detail.findViewById(R.id.tabSelectorLine), view -> view.getId() == 894590 && view.getTag().equals(tag));
        // Null when the car has no such tab, which tests use to check that a tab is absent.
        return tabs.isEmpty() ? null : tabs.get(0);
    }

    /** The general tab's row with this title: title, value (or icons), note icon. */
    private static ViewGroup row(ItemDetailActivity detail, String title) {
        // The row is the parent of the view showing its title. A missing title makes findText
        // return null and this line throw.
        return (ViewGroup) findText(detail.findViewById(R.id.generalList), title).getParent();
    }

    private static int background(View view) {
        // A row with no background counts as transparent. Any other background is taken to be a
        // ColorDrawable.
        return view.getBackground() == null ? Color.TRANSPARENT : ((ColorDrawable) view.getBackground()).getColor();
    }

    private static View noteIcon(ViewGroup row) {
        // The notes icon is the row's last child.
        return row.getChildAt(row.getChildCount() - 1);
    }

    /**
     * Whether the view shows the picture the stand-in serves at this URL, loaded: a bitmap of the
     * served size in its colour (within JPEG's rounding), also as the end of a cross-fade. Not the
     * placeholder or the error picture.
     */
    private static boolean showsPicture(ImageView view, String url) {
        // Coil can show a cross-fade from placeholder to picture, and only the end drawable of
        // that fade is the loaded picture.
        Drawable drawable = view.getDrawable() instanceof CrossfadeDrawable ? ((CrossfadeDrawable) view.getDrawable()).getEnd() : view.getDrawable();

        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }

        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Only the centre pixel is compared, since the endpoint serves one colour per path.
        int shown = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        int served = ImageEndpoint.colour(Uri.parse(url).getPath());
        // The bitmap must have the served size exactly. Each channel may differ by at most 8 to
        // allow for JPEG rounding: a served red of 200 shown as 195 differs by 5 and passes.
        return bitmap.getWidth() == ImageEndpoint.WIDTH && bitmap.getHeight() == ImageEndpoint.HEIGHT
                && Math.abs(Color.red(shown) - Color.red(served)) <= 8 && Math.abs(Color.green(shown) - Color.green(served)) <= 8
                && Math.abs(Color.blue(shown) - Color.blue(served)) <= 8;
    }

    /** Waits until an image view under root shows the picture at this URL, loaded. */
    private static void awaitPicture(String where, View root, String url) throws InterruptedException {
        try {
            // Polls until some image view anywhere under root shows the picture.
            waitFor(() -> !findViews(root, view -> view instanceof ImageView && showsPicture((ImageView) view, url)).isEmpty());
        } catch (AssertionError e) {
            // waitFor fails with a bare AssertionError on timeout. This replaces it with one
            // naming the place and URL.
            throw new AssertionError(where + " shows no loaded picture " + url);
        }
    }

    private static AlertDialog latestDialog() {
        // The most recent AlertDialog, from which type reads its text field.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static JSONObject storedFeature(Context context, String rowId) {
        // Notes are stored per car id, and 7001 is the car behind card 5001. The result is null
        // when that car has no stored notes.
        JSONObject car = NotesStore.loadNotes(context).optJSONObject("7001");
        return car == null ? null : car.optJSONObject("features").optJSONObject(rowId);
    }

    @Test
    public void theTabsShowTheRowsPhotosOptionsDamageAndTechnique() throws Exception {
        ItemDetailActivity detail = openDetail("101", "5001");

        // A row's value is its second child.
        assertEquals("AB-123-C", ((TextView) row(detail, "Kenteken").getChildAt(1)).getText().toString());
        assertEquals("2", ((TextView) row(detail, "Aantal sleutels").getChildAt(1)).getText().toString());
        // The auction-time row, with its calendar and bell icons.
        String auctionTime = new JSONObject(detail.getIntent().getStringExtra("object")).getString("veilingTimeForDisplay");
        // The expected time comes from the intent's own extra, so the test does not fix a time.
        // The value cell holds the time text first, then the icons.
        assertEquals(auctionTime, ((TextView) ((ViewGroup) row(detail, "Sluit op").getChildAt(1)).getChildAt(0)).getText().toString());

        // The tab tagged 894592 shows the photo content with a grid of the car's two photos.
        tab(detail, 894592).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.photoContent).getVisibility());
        GridView grid = detail.findViewById(R.id.imageGridview);
        assertEquals(2, grid.getAdapter().getCount());
        JSONArray photos = new JSONObject(detail.getIntent().getStringExtra("object")).getJSONArray("images");
        awaitPicture("the photo grid", grid, photos.getString(0));
        awaitPicture("the photo grid", grid, photos.getString(1));
        // Tapping position 1 opens the full-screen viewer on the second photo, so its counter
        // reads "2/2".
        grid.performItemClick(null, 1, 1);
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        assertNotNull(findText(viewer.getWindow().getDecorView(), "2/2"));
        awaitPicture("the full-screen viewer", viewer.getWindow().getDecorView(), photos.getString(1));
        // The viewer is dismissed so it does not cover the next tab.
        viewer.dismiss();

        // Accessory ids "1, 3" matched against the catalogue home loaded.
        tab(detail, 894594).performClick();
        // Only the accessories whose ids the car lists are shown, with the car's own note on them.
        View options = detail.findViewById(R.id.optionsList);
        assertNotNull(findText(options, "Navigatiesysteem"));
        assertNotNull(findText(options, "Parkeersensoren"));
        assertNull(findText(options, "Trekhaak"));
        assertNotNull(findText(options, "Navigatie zonder kaartupdate."));

        tab(detail, 894595).performClick();
        // The damage tab adds its fragment through a transaction that runs on the main looper, so
        // the looper is idled before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.damageFragment).getVisibility());
        assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.damageFragment) instanceof DamageDetailFragment);

        tab(detail, 894596).performClick();
        View technique = detail.findViewById(R.id.technicalList);
        // The tab tagged 894596 lists the tyres, the brakes and the technical note from the
        // technical report.
        assertNotNull(findText(technique, "Michelin 205/55 R16, 6 mm"));
        assertNotNull(findText(technique, "Remschijven voor, slijtage"));
        assertNotNull(findText(technique, "Distributieriem vervangen bij 80.000 km."));

        // A car without reports has no damage and technique tabs.
        StubServerRule.card(results, "5002").performClick();
        // Card 5002 belongs to the same list, so a second detail is built from the intent its tap
        // started.
        ItemDetailActivity astra = Robolectric.buildActivity(ItemDetailActivity.class, shadowOf(results).getNextStartedActivity()).setup().get();
        assertNotNull(tab(astra, 894594));
        assertNull(tab(astra, 894595));
        assertNull(tab(astra, 894596));
    }

    @Test
    public void rowsAreMarkedUnmarkedAndNotedPerUserAndServer() throws Exception {
        ItemDetailActivity detail = openDetail("101", "5001");
        ViewGroup km = row(detail, "Afgelezen km stand");

        // The first tap on an unmarked row marks it at once: it turns yellow and is stored as "1".
        km.performClick();
        assertEquals(Color.parseColor("#FDFFBE"), background(km));
        assertEquals("1", storedFeature(detail, "kmstand").optString("marked"));

        km.performClick();
        // On a marked row the tap opens a dialog. Its neutral button leads to a note entry, which
        // the positive button saves, and the note icon then shows.
        StubServerRule.press(AlertDialog.BUTTON_NEUTRAL);
        StubServerRule.type(latestDialog(), "Teller vervangen");
        StubServerRule.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, noteIcon(km).getVisibility());
        assertEquals("Teller vervangen", storedFeature(detail, "kmstand").optString("notes"));

        km.performClick();
        // The positive button of the marked row's dialog unmarks it. The row returns to white and
        // is stored as "0", but the note stays.
        StubServerRule.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Color.WHITE, background(km));
        assertEquals("0", storedFeature(detail, "kmstand").optString("marked"));
        assertEquals("Teller vervangen", storedFeature(detail, "kmstand").optString("notes"));

        // Another user, then another server, has notes of their own.
        StubServerRule.logIn("dealer2", "welkom2");
        // The same intent is built again under dealer2, who sees no note icon because notes are
        // kept per user.
        ItemDetailActivity other = Robolectric.buildActivity(ItemDetailActivity.class, detailIntent).setup().get();
        assertEquals(View.INVISIBLE, noteIcon(row(other, "Afgelezen km stand")).getVisibility());
        StubServerRule.logIn("dealer1", "welkom1");
        // The test server's URL is set to the stub's own URL, so only the server name differs from
        // the live setup.
        StubServerRule.context().getSharedPreferences("settings", 0).edit().putString("serverName", "test").putString("baseUrl_test", stub.server.getBaseUrl()).commit();
        other = Robolectric.buildActivity(ItemDetailActivity.class, detailIntent).setup().get();
        // Under the server name "test" the note is not found, so notes are kept per server name,
        // not per URL.
        assertEquals(View.INVISIBLE, noteIcon(row(other, "Afgelezen km stand")).getVisibility());

        StubServerRule.context().getSharedPreferences("settings", 0).edit().putString("serverName", "live").commit();
        other = Robolectric.buildActivity(ItemDetailActivity.class, detailIntent).setup().get();
        // Back on "live", dealer1's note shows again.
        assertEquals(View.VISIBLE, noteIcon(row(other, "Afgelezen km stand")).getVisibility());
    }

    @Test
    public void theNotesScreenAddsEditsAndDeletesNotesAndHandsThemBack() throws Exception {
        ItemDetailActivity detail = openDetail("101", "5001");

        detail.findViewById(R.id.notesButtonContainer).performClick();
        Intent notesIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(ItemNotesActivity.class.getName(), notesIntent.getComponent().getClassName());
        // The notes screen is given the car id 7001, not the card's 5001, and notes are stored
        // under that id.
        assertEquals("7001", notesIntent.getStringExtra("carId"));
        ItemNotesActivity notes = Robolectric.buildActivity(ItemNotesActivity.class, notesIntent).setup().get();
        View list = notes.findViewById(R.id.linearLayoutContent);

        for (String text : new String[]{"Eerste", "Tweede"}) {
            ((EditText) notes.findViewById(R.id.editTextNotes)).setText(text);
            // Each click of the add button adds the text in the field as a new note.
            notes.findViewById(R.id.buttonAdd).performClick();
        }
        ((View) findText(list, "Eerste").getParent()).performClick();
        // Tapping a note opens a dialog: the positive button saves the typed text over the note,
        // and the negative button deletes the note.
        StubServerRule.type(latestDialog(), "Eerste, aangepast");
        StubServerRule.press(AlertDialog.BUTTON_POSITIVE);
        ((View) findText(list, "Tweede").getParent()).performClick();
        StubServerRule.press(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(findText(list, "Eerste, aangepast"));
        assertNull(findText(list, "Tweede"));
        assertNull(findText(list, "Eerste"));

        notes.onBackPressed();
        // Back returns RESULT_OK, and the result intent carries the notes back to the detail.
        assertEquals(Activity.RESULT_OK, shadowOf(notes).getResultCode());
        // The detail stores the returned notes. The edited note is first, since "Tweede" was
        // deleted.
        shadowOf(detail).receiveResult(notesIntent, Activity.RESULT_OK, shadowOf(notes).getResultIntent());
        JSONObject stored = NotesStore.loadNotes(detail).getJSONObject("7001");
        assertEquals("Eerste, aangepast", stored.getJSONArray("generalNotes").getJSONObject(0).getString("notes"));
        // The summary row shows its notes icon now that the car has general notes.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.objectRow).findViewById(814).getVisibility());

        // Once every note is deleted, the car has no notes and the icon goes.
        detail.findViewById(R.id.notesButtonContainer).performClick();
        // A new notes screen is opened, so it starts from the stored notes.
        notesIntent = shadowOf(detail).getNextStartedActivity();
        notes = Robolectric.buildActivity(ItemNotesActivity.class, notesIntent).setup().get();
        ((View) findText(notes.findViewById(R.id.linearLayoutContent), "Eerste, aangepast").getParent()).performClick();
        StubServerRule.press(AlertDialog.BUTTON_NEGATIVE);
        notes.onBackPressed();
        shadowOf(detail).receiveResult(notesIntent, Activity.RESULT_OK, shadowOf(notes).getResultIntent());
        // Deleting the only note leaves the car with none, so view 814 in the summary row is
        // hidden again.
        assertEquals(View.GONE, detail.findViewById(R.id.objectRow).findViewById(814).getVisibility());
    }

    @Test
    public void homeOnTheNotesScreenReachesHome() throws Exception {
        ItemDetailActivity detail = openDetail("101", "5001");
        detail.findViewById(R.id.notesButtonContainer).performClick();
        Intent notesIntent = shadowOf(detail).getNextStartedActivity();
        ItemNotesActivity notes = Robolectric.buildActivity(ItemNotesActivity.class, notesIntent).setup().get();

        // The home button is found by the shared button id and the home tag.
        findViews(notes.getWindow().getDecorView(), view -> view.getId() == UiHelper.buttonId && UiHelper.homeTag.equals(view.getTag())).get(0).performClick();
        shadowOf(detail).receiveResult(notesIntent, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
        // The notes screen's result makes the detail finish with RESULT_CLOSE as well, which
        // passes the request to close on to the screen below.
        assertTrue(detail.isFinishing());
        assertEquals(ResultCodes.RESULT_CLOSE, shadowOf(detail).getResultCode());
    }

    @Test
    public void theFavouriteIsSetAndClearedAndReturnedToTheList() throws Exception {
        ItemDetailActivity detail = openDetail("101", "5001");
        // View 806 on the card is hidden while the car is no favourite.
        assertEquals(View.GONE, StubServerRule.card(results, "5001").findViewById(806).getVisibility());
        TextView save = detail.findViewById(R.id.saveContainer);
        assertEquals("Bewaar", save.getText().toString());

        save.performClick();
        // Saving goes to the server first, so the label changes only after the reply; waitFor
        // polls for it.
        waitFor(() -> save.getText().toString().equals("Bewaard"));
        assertEquals("Wilt u een herinnering wanneer deze auto wordt geveild?", StubServerRule.latestMessage());
        // After saving, the screen offers a reminder, which the negative button declines. The
        // server then holds 5001 among dealer1's favourites.
        StubServerRule.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(stub.server.getState().favourites.get("dealer1").contains("5001"));

        detail.onBackPressed();
        // The detail's result updates the card's car data and shows view 806 on the card.
        shadowOf(results).receiveResult(detailIntent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals("1", StubServerRule.carOf(StubServerRule.card(results, "5001")).optString("isFavorite"));
        assertEquals(View.VISIBLE, StubServerRule.card(results, "5001").findViewById(806).getVisibility());

        StubServerRule.card(results, "5001").performClick();
        // A new detail is opened from the updated card, so it starts as saved.
        detailIntent = shadowOf(results).getNextStartedActivity();
        detail = Robolectric.buildActivity(ItemDetailActivity.class, detailIntent).setup().get();
        TextView saved = detail.findViewById(R.id.saveContainer);
        assertEquals("Bewaard", saved.getText().toString());
        saved.performClick();
        waitFor(() -> saved.getText().toString().equals("Bewaar"));
        // Removing confirms with a toast and clears the server's favourite. The result sets the
        // card back to "0" and hides view 806.
        assertEquals("Verwijderd", ShadowToast.getTextOfLatestToast());
        assertFalse(stub.server.getState().favourites.get("dealer1").contains("5001"));
        detail.onBackPressed();
        shadowOf(results).receiveResult(detailIntent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals("0", StubServerRule.carOf(StubServerRule.card(results, "5001")).optString("isFavorite"));
        assertEquals(View.GONE, StubServerRule.card(results, "5001").findViewById(806).getVisibility());
    }

    @Test
    public void theContactOverlayDialsMailsAboutTheCarAndOpensMaps() throws Exception {
        ItemDetailActivity detail = openDetail("101", "5001");

        detail.findViewById(R.id.contactContainer).performClick();
        // The contact overlay is added as a fragment in the detail's root view, and the looper is
        // idled so that it is in place.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment contact = detail.getSupportFragmentManager().findFragmentById(R.id.detailsRoot);
        assertTrue(contact instanceof ContactFragment);
        View view = contact.getView();
        String address = ((TextView) view.findViewById(R.id.lblAddress)).getText().toString();
        assertEquals("Veilingweg 1\n3500 AA Utrecht\nTel: 030 - 123 45 67\nFax: 0301234568", address);

        view.findViewById(R.id.btnTel).performClick();
        // The neutral button of the call dialog dials. The dial URI holds the number without its
        // spaces and dash.
        StubServerRule.press(AlertDialog.BUTTON_NEUTRAL);
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0301234567"), dial.getData());

        view.findViewById(R.id.btnEmail).performClick();
        Intent mail = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("info@dealer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(FleetApi.buildContactSubject(detail), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail body names the car and its licence plate and ends in the app link with the
        // object id 9001, the card's object id, not its car id.
        assertTrue(body, body.contains("Volkswagen Golf 1.0 TSI Comfortline") && body.contains("Kenteken: AB-123-C") && body.contains("bcaveilingapp://object?id=9001"));

        view.findViewById(R.id.btnMaps).performClick();
        Intent maps = shadowOf(detail).getNextStartedActivity();
        // The map opens in the maps app, aimed at the address built from street, city and country.
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
        assertTrue(maps.getData().toString().contains("Veilingweg 1, Utrecht, NL"));

        view.findViewById(R.id.lblBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Back removes the overlay fragment again once the looper has run.
        assertNull(detail.getSupportFragmentManager().findFragmentById(R.id.detailsRoot));
    }

    @Test
    public void shareSendsTheCarWithItsLink() throws Exception {
        ItemDetailActivity detail = openDetail("101", "5001");

        detail.findViewById(R.id.shareContainer).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        // The send intent is wrapped in a chooser, so the user picks the app to share with.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text quotes the short name of the car and ends in the object's app link.
        assertTrue(text, text.contains("'VW Golf'") && text.endsWith("bcaveilingapp://object?id=9001"));
    }

    @Test
    public void theAuctionTimeGoesIntoTheCalendarAndTheBellSchedulesAReminder() throws Exception {
        // The permission and the exact-alarm allowance are both granted, so the bell can post its
        // reminder and schedule it at an exact time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ItemDetailActivity detail = openDetail("102", "5006");
        // The icons sit in the second child of the value cell: first the calendar, then the bell.
        ViewGroup icons = (ViewGroup) ((ViewGroup) row(detail, "Sluit op").getChildAt(1)).getChildAt(1);
        GregorianCalendar start = new GregorianCalendar();
        start.add(GregorianCalendar.DAY_OF_MONTH, 1);
        // Auction 102 starts tomorrow at 10:00 local time. The calendar is rebuilt from year,
        // month and day so that seconds and milliseconds are zero, as they are in the event time.
        start = new GregorianCalendar(start.get(GregorianCalendar.YEAR), start.get(GregorianCalendar.MONTH), start.get(GregorianCalendar.DAY_OF_MONTH), 10, 0);

        icons.getChildAt(0).performClick();
        Intent event = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals(start.getTimeInMillis(), event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The event lasts one hour: 3,600,000 ms after the start.
        assertEquals(start.getTimeInMillis() + 3600000, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Dagveiling Eindhoven", event.getStringExtra(CalendarContract.Events.TITLE));

        TextView bell = (TextView) icons.getChildAt(1);
        bell.performClick();
        // The reminder is due 10 minutes before the start, 10 × 60,000 = 600,000 ms earlier.
        long remindAt = start.getTimeInMillis() - 10 * 60000;
        // The reminder is stored under the auction id "102" as the message, a semicolon, the due
        // time in milliseconds, a hash and the title.
        assertEquals("De veiling Dagveiling Eindhoven begint om 10:00 uur.;" + remindAt + "#Start veiling",
                detail.getSharedPreferences("alertsAgenda", 0).getString("102", null));
        AlarmManager alarms = (AlarmManager) detail.getSystemService(Context.ALARM_SERVICE);
        assertEquals(remindAt, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        // The alarm is set for that same moment, and the bell takes the primary colour once a
        // reminder is set.
        assertEquals(FleetApi.getPrimaryColor(), bell.getCurrentTextColor());

        detail.onBackPressed();
        // Back tells the list that an auction action was taken.
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("didVeilingAction", false));
    }

    @Test
    public void theDamageViewListsTheIncidentsPagesThroughTheirPhotosAndSwitchesToTheFloorPlan() throws Exception {
        ItemDetailActivity detail = openDetail("101", "5001");
        tab(detail, 894595).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View damage = detail.getSupportFragmentManager().findFragmentById(R.id.damageFragment).getView();
        // The pager shows the photos of all damages in a row; the toggle switches between photos
        // and floor plan.
        ImageViewPager pager = damage.findViewById(R.id.photoPager);
        TextView toggle = damage.findViewById(R.id.toggleButton);

        for (String text : new String[]{"Lichte gebruikssporen rondom.", "Niet acceptabele schade", "Acceptabele schade", "#1 van 3", "#2 van 3", "#3 van 3", "2 foto's", "1 foto", "Kras, ca. 10 cm"}) {
            // Each text must be somewhere in the damage view: the summary, the acceptable and
            // unacceptable headers, each damage's number and photo count, and an item's label.
            assertNotNull(text, findText(damage, text));
        }
        // Two photos, one, and a placeholder for the damage without photos.
        assertEquals(4, pager.getAdapter().getCount());
        // The plan's image and the markers of the first two damages.
        assertEquals(3, ((ViewGroup) damage.findViewById(R.id.floorLeftPercentRelativeLayout)).getChildCount());
        assertNotNull(findText(damage.findViewById(R.id.floorLeftPercentRelativeLayout), "2"));
        // Damage 2's marker lies on the left plan and damage 3's on the right.
        assertNotNull(findText(damage.findViewById(R.id.floorRightPercentRelativeLayout), "3"));

        ((View) findText(damage, "#2 van 3").getParent().getParent()).performClick();
        // Damage 1's two photos take pages 0 and 1, so tapping damage 2's entry jumps to page 2.
        assertEquals(2, pager.getCurrentItem());
        ((View) findText(damage.findViewById(R.id.floorRightPercentRelativeLayout), "3").getParent()).performClick();
        // Damage 3 has no photos, so its marker jumps to the placeholder on page 3, and the text
        // names that damage.
        assertEquals(3, pager.getCurrentItem());
        assertEquals("geen foto's voor schade #3 van 3", ((TextView) damage.findViewById(R.id.damageTextView)).getText().toString());
        damage.findViewById(R.id.previousButton).performClick();
        assertEquals(2, pager.getCurrentItem());
        damage.findViewById(R.id.previousButton).performClick();
        assertEquals(1, pager.getCurrentItem());
        // The previous button steps back one page each time, from 3 to 2 to 1, the second photo of
        // damage 1.
        assertEquals("2/2", ((TextView) damage.findViewById(R.id.counterTextView)).getText().toString());

        // On the second photo of the first damage, nothing lies before its group.
        assertEquals(View.INVISIBLE, damage.findViewById(R.id.previousButton).getVisibility());
        toggle.performClick();
        // On the floor plan the previous button is visible and the label offers the photos again.
        // Switching back restores the photos, and the button is hidden again on page 1.
        assertEquals(View.VISIBLE, damage.findViewById(R.id.floorplanRelativeLayout).getVisibility());
        assertEquals("Bekijk schadefoto's", toggle.getText().toString());
        assertEquals(View.VISIBLE, damage.findViewById(R.id.previousButton).getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, damage.findViewById(R.id.photoFrameLayout).getVisibility());
        assertEquals("Bekijk plattegrond", toggle.getText().toString());
        assertEquals(View.INVISIBLE, damage.findViewById(R.id.previousButton).getVisibility());
    }
}
