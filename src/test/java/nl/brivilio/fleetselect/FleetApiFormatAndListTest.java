/*
 * Checks FleetApi's static helpers without a server: Dutch price and number formatting, the
 * building of result-list cards over two pages, and the grouping of a damage report into display
 * entries. The list test fills a real LinearLayout through buildResultViews. That call writes the
 * count text and appends auction headers and car cards to the views whose ids it is given. It
 * returns a table whose startResultsAt and previousVeilingId become the input of the next page
 * call. Because setVeilingListFromJson replaces a static auction list, each test saves that list
 * before it runs and puts it back afterwards.
 */
package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FleetApiFormatAndListTest {

    /**
     * Ids given to the test's own list and count views, so buildResultViews can find them in the
     * activity's content view by id.
     */
    private static final int LIST_ID = 4711;
    private static final int COUNT_ID = 4712;

    // The auction list is static: other tests find it as they left it.
    private Object savedAuctions;

    /**
     * The field is private, so it is reached by reflection, and it is static, so get is passed
     * null as the instance. JUnit runs this before each test, so the restore below always has a
     * value to write back.
     */
    @Before
    public void saveAuctions() throws Exception {
        savedAuctions = auctionsField().get(null);
    }

    @After
    public void restoreAuctions() throws Exception {
        // Runs even when a test fails, so the list from setVeilingListFromJson never leaks into
        // the next test.
        auctionsField().set(null, savedAuctions);
    }

    private static java.lang.reflect.Field auctionsField() throws Exception {
        // Throws NoSuchFieldException if the field is renamed, which makes both the save and the
        // restore fail at once instead of leaving the list changed.
        java.lang.reflect.Field field = FleetApi.class.getDeclaredField("veilingList");
        field.setAccessible(true);
        return field;
    }

    @Test
    public void pricesAndNumbersUseDutchNotation() {
        // A whole amount drops the decimals: "12500" becomes "€ 12.500", with a dot grouping the
        // thousands. "12500.5" keeps two decimals after a comma, padded to "12.500,50". With false
        // the euro sign is left off, and a "-" input is returned as it is.
        assertEquals("€ 12.500", FleetApi.formatPriceString("12500", 2, true));
        assertEquals("€ 12.500,50", FleetApi.formatPriceString("12500.5", 2, true));
        assertEquals("4.500", FleetApi.formatPriceString("4500", 2, false));
        assertEquals("-", FleetApi.formatPriceString("-", 2, true));

        // formatEuro takes a number rather than a string; with 0 decimals even zero is shown with
        // the euro sign. formatCurrency with an empty symbol yields only the grouped digits, so
        // 1234567 becomes "1.234.567".
        assertEquals("€ 12.500", FleetApi.formatEuro(12500, 0));
        assertEquals("€ 0", FleetApi.formatEuro(0, 0));
        assertEquals("1.234.567", FleetApi.formatCurrency(1234567.0, 0, ""));

        // Typed input on the search form: a comma is the decimal separator, dots group thousands.
        assertEquals("1.250,00", FleetApi.formatNumber("1250", 2));
        // "1.250" is read as 1250 and "1250,5" as 1250.5, but "12.5" gives "12,50", so a dot is
        // not always taken as a grouping mark. Text that is no number, such as "veel", comes back
        // unchanged.
        assertEquals("1.250,00", FleetApi.formatNumber("1.250", 2));
        assertEquals("1.250,50", FleetApi.formatNumber("1250,5", 2));
        assertEquals("12,50", FleetApi.formatNumber("12.5", 2));
        assertEquals("veel", FleetApi.formatNumber("veel", 2));
    }

    /** A car as the stand-in's search answers it, seen by dealer1. */
    private static JSONObject car(String objectID, String veilingId, String highestBid, String userBid, String running, String limitReached) throws Exception {
        // The card fields are all strings. carId is "7" plus the objectID, so 9001 gets car id
        // 79001. Every car starts at 9000, which a card shows when no bid exists. running sets
        // both showSetBid and showSetBidAgent, and "-" in a bid field means no bid.
        JSONObject car = new JSONObject();
        car.put("objectID", objectID);
        car.put("carId", "7" + objectID);
        car.put("title", "Auto " + objectID);
        car.put("priceStart", "9000");
        car.put("veilingId", veilingId);
        car.put("veilingName", "Veiling " + veilingId);
        car.put("veilingTimeForDisplay", "01-01-2030 09:00");
        car.put("images", new JSONArray());
        car.put("highestBid", highestBid);
        car.put("userBid", userBid);
        car.put("isFavorite", "0");
        car.put("showOwnBid", "1");
        car.put("showHighestBid", "1");
        car.put("showSetBid", running);
        car.put("showSetBidAgent", running);
        car.put("isLimitReached", limitReached);
        return car;
    }

    private static List<String> texts(Object card) {
        // The row map holds its cards as Object, hence the cast before the texts of a card's views
        // are collected.
        return StubServerRule.texts((View) card);
    }

    private static Hashtable<String, Object> page(Activity activity, boolean initial, int startAt, String previousVeilingId, String resultCount, JSONObject... cars) {
        // The response carries the cars under "objects" and the total under "resultCount". A
        // HashMap of these is what buildResultViews reads.
        HashMap<String, Object> response = new HashMap<>();
        response.put("objects", new JSONArray(java.util.Arrays.asList(cars)));
        response.put("resultCount", resultCount);
        // The listener does nothing, since no test here taps a card. Only initial, startAt and
        // previousVeilingId change between the two pages; the other arguments stay fixed.
        return FleetApi.buildResultViews(activity, v -> { }, null, LIST_ID, response, initial, startAt, 3, COUNT_ID,
                2, false, true, previousVeilingId, null, 1, false);
    }

    @Test
    public void resultCardsShowTitlePriceAndBidStateAndThePagesFollowOn() throws Exception {
        // Robolectric builds and starts a plain Activity, so the views can be laid out under a
        // real window without any app screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        TextView count = new TextView(activity);
        count.setId(COUNT_ID);
        root.addView(count);
        LinearLayout list = new LinearLayout(activity);
        list.setId(LIST_ID);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        // The count and list views must be in the content view before the first page is built,
        // because they are looked up by their ids.
        activity.setContentView(root);

        JSONArray auctions = new JSONArray();
        auctions.put(new JSONObject().put("id", "101").put("name", "Veiling 101").put("date", "01-01-2030 09:00"));
        auctions.put(new JSONObject().put("id", "102").put("name", "Veiling 102").put("date", "02-01-2030 09:00"));
        // Auctions 101 and 102 must be known before the cards are built, since each header is made
        // for the auction a car belongs to.
        FleetApi.setVeilingListFromJson(auctions);

        Hashtable<String, Object> first = page(activity, true, 0, null, "5",
                car("9001", "101", "4500", "-", "1", "0"),
                car("9002", "101", "5000", "4750", "1", "0"),
                car("9004", "102", "3600", "3600", "0", "1"));
        // The count text shows the resultCount of "5", not the 3 cars on this page.
        assertEquals("5 kavels gevonden", count.getText().toString());
        assertEquals("5", first.get("resultCount"));
        // startResultsAt is the next offset: 0 plus the 3 cars shown gives "3". previousVeilingId
        // is the auction of the last card, 9004 in 102.
        assertEquals("3", first.get("startResultsAt"));
        assertEquals("102", first.get("previousVeilingId"));
        // An auction header before the first car of each auction.
        assertEquals(2, ((ArrayList<?>) first.get("veilingViews")).size());

        HashMap<?, ?> rows = (HashMap<?, ?>) first.get("rowHashMap");
        // Car 9001 has userBid "-", so its card shows only the highest bid and no own-bid line.
        // The view with id 812 is present because the car is running.
        List<String> noOwnBid = texts(rows.get("9001"));
        assertTrue(noOwnBid.toString(), noOwnBid.contains("Auto 9001"));
        assertTrue(noOwnBid.contains("Hoogste bod: € 4.500"));
        assertFalse(noOwnBid.toString(), noOwnBid.toString().contains("Uw bod"));
        assertNotNull(((View) rows.get("9001")).findViewById(812));

        // Car 9002 has an own bid of 4750, below the highest of 5000, so its card reports being
        // overbid.
        List<String> overbid = texts(rows.get("9002"));
        assertTrue(overbid.toString(), overbid.contains("Uw bod: € 4.750"));
        assertTrue(overbid.contains("U bent overboden"));

        // Closed: the highest bidder sees it, with the limit notice and no "Bieden".
        View closed = (View) rows.get("9004");
        // Car 9004's own bid equals the highest bid, 3600 against 3600, so it shows the
        // highest-bidder line. Its isLimitReached of "1" adds view 815. Its showSetBid of "0"
        // leaves out view 812.
        assertTrue(texts(closed).contains("U bent hoogste bieder"));
        assertNotNull(closed.findViewById(815));
        assertNull(closed.findViewById(812));

        // The next page continues auction 102 without a new header; a short page ends the list.
        Hashtable<String, Object> second = page(activity, false, 3, "102", "5",
                car("9006", "102", "-", "-", "1", "0"));
        // Passing "102" as previousVeilingId means car 9006 of auction 102 gets no new header.
        assertEquals(0, ((ArrayList<?>) second.get("veilingViews")).size());
        // One car is fewer than the 3 of the first page, so the offset jumps to the result count
        // "5" rather than 3 + 1 = 4. Car 9006 has highestBid "-", so its card falls back to the
        // start price of 9000.
        assertEquals("5", second.get("startResultsAt"));
        assertTrue(texts(((HashMap<?, ?>) second.get("rowHashMap")).get("9006")).contains("Inzet: € 9.000"));
        // The first page added 2 headers and 3 cards, and the second page added 1 card, so 2 + 3 +
        // 1 = 6 children.
        assertEquals(6, list.getChildCount());
    }

    @Test
    public void damagesOfOneGroupAreListedTogetherWithTheirPhotosOrAPlaceholder() throws Exception {
        JSONArray items = new JSONArray();
        items.put(new JSONObject().put("groupNo", "1").put("incidentNo", "1").put("isAcceptable", "1").put("partName", "Bumper voor")
                .put("images", new JSONArray().put(new JSONObject().put("imageURL", "https://x/1a.jpg")).put(new JSONObject().put("imageURL", "https://x/1b.jpg"))));
        items.put(new JSONObject().put("groupNo", "2").put("incidentNo", "2").put("isAcceptable", "0").put("partName", "Portier links"));
        items.put(new JSONObject().put("groupNo", "1").put("incidentNo", "3").put("isAcceptable", "1").put("partName", "Motorkap")
                .put("images", new JSONArray().put(new JSONObject().put("imageURL", "https://x/3.jpg").put("imageItemForDisplay", "Deuk"))));
        JSONObject car = new JSONObject().put("damageReport", new JSONObject().put("damageItems", items));

        // The context is passed as null, and "none.png" is the picture given to a damage that has
        // no photos of its own.
        ArrayList<JSONObject> damages = FleetApi.buildDamageReportList(null, car, "none.png");
        assertEquals(3, damages.size());
        // Each damage becomes its own entry with one item. Both damages of group 1 (incidents 1
        // and 3) come before the group 2 damage, although the group 2 damage came second in the
        // input.
        assertEquals("Bumper voor", damages.get(0).getJSONArray("itemArray").getJSONObject(0).getString("partName"));
        assertEquals("Motorkap", damages.get(1).getJSONArray("itemArray").getJSONObject(0).getString("partName"));
        assertEquals("Portier links", damages.get(2).getJSONArray("itemArray").getJSONObject(0).getString("partName"));

        // isAcceptable "1" and "0" become the strings "true" and "false".
        assertEquals("true", damages.get(0).getString("isAcceptable"));
        assertEquals("false", damages.get(2).getString("isAcceptable"));
        assertEquals(2, damages.get(0).getJSONArray("imageArray").length());
        // A photo becomes a map whose key is spelled "imageUrl", whereas the input key is
        // "imageURL". The photo's imageItemForDisplay is copied along with it.
        HashMap<?, ?> tipped = (HashMap<?, ?>) damages.get(1).getJSONArray("imageArray").get(0);
        assertEquals("https://x/3.jpg", tipped.get("imageUrl"));
        assertEquals("Deuk", tipped.get("imageItemForDisplay"));
        // Incident 2 has no images array, so its imageArray holds the one placeholder map pointing
        // at the given "none.png".
        assertEquals("none.png", ((HashMap<?, ?>) damages.get(2).getJSONArray("imageArray").get(0)).get("imageUrl"));
    }
}
