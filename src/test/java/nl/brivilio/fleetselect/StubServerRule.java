/*
 * Gives the Robolectric tests their server and helpers. As a JUnit rule it starts a
 * FleetStubServer on a free port before each test, writes its address into the app's settings and
 * stops it afterwards. The static helpers log in and start screens from the Intents earlier
 * screens started. They also find views, dialogs and cards by walking the view tree. Anything that
 * waits goes through waitFor, which pumps the main looper so callbacks posted to the main thread
 * run, while tests change server data through server.getState() under that object's lock.
 */
package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import fleetstub.FleetState;
import fleetstub.FleetStubServer;

/**
 * Starts the stand-in back end with fresh state for each test and points the app at it, as the
 * base-address setting does on a device.
 */
public class StubServerRule extends ExternalResource {

    /**
     * Public and reassignable: a test that restarts the server stores the new one here so after()
     * stops it.
     */
    public FleetStubServer server;

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the system pick a free port, and getBaseUrl then carries that port.
        server = FleetStubServer.start(0);
        // commit writes synchronously, so the address is in place before any screen of the test
        // reads it.
        context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("baseUrl_live", server.getBaseUrl()).commit();
    }

    @Override
    protected void after() {
        // Stops whichever server the field holds at the end, including one a test started itself.
        server.stop();
    }

    public static Context context() {
        // The Robolectric application is shared by every screen of the test, so settings written
        // through it are the ones the app reads.
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the user's credentials as a successful login does. */
    public static void logIn(String username, String password) {
        // Credentials go to Hawk storage and the login flags to the settings file. lastServer
        // records the name FleetApi gives for the current server.
        Hawk.put("username", username);
        Hawk.put("password", password);
        context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("loggedIn", true)
                .putBoolean("loggedInFSBefore", true).putString("lastServer", FleetApi.getServerName(context())).commit();
    }

    /** An ApiResponseCallback that keeps the reply; await() runs the main looper until it came. */
    public static class Reply implements ApiResponseCallback {
        /**
         * Volatile because onResponse can run on another thread while await polls on the test
         * thread. result is written after requestCode, so a reader that sees result also sees
         * requestCode.
         */
        public volatile HashMap<String, Object> result;
        public volatile int requestCode;

        @Override
        public void onResponse(HashMap<String, Object> result, int requestCode) {
            this.requestCode = requestCode;
            this.result = result;
        }

        public HashMap<String, Object> await() throws InterruptedException {
            // A callback that never runs, or one that delivers a null result, ends in waitFor's
            // timeout.
            waitFor(() -> result != null);
            return result;
        }
    }

    /** Runs the main looper until the condition holds; requests answer on worker threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Twenty seconds in all. Past that the test fails with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(20);
        // The condition is checked before the looper runs, so an already true condition returns at
        // once without running pending tasks.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs what the main thread has queued, such as callbacks that requests post back.
            ShadowLooper.idleMainLooper();
            // The short sleep gives worker threads time to answer between rounds.
            Thread.sleep(20);
        }
    }

    /** Sets a config item of the stand-in (minVersion, updateText, …) as fleet.xml does. */
    public void setConfig(String name, String value) {
        // Locked on the state object, so code that takes the same lock never sees the change half
        // done.
        synchronized (server.getState()) {
            for (FleetState.Item item : server.getState().extras.get("config")) {
                // Every item with the name is updated. An unknown name changes nothing and raises
                // no error.
                if (item.get("name").equals(name)) {
                    item.fields.put("value", value);
                }
            }
        }
    }

    /**
     * Starts the app from the Intent as the launcher, a link or a notification does: the loading
     * screen, then home from the Intent the loading screen starts.
     */
    public static ActivityController<MainActivity> startApp(Intent intent) throws InterruptedException {
        LoadingScreenActivity loading = Robolectric.buildActivity(LoadingScreenActivity.class, intent).setup().get();
        // Waits only for a started Intent, so a loading screen that shows an error dialog instead
        // ends in the timeout.
        waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the Intent off the queue, so a later check of the loading
        // screen finds nothing started.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(loading).getNextStartedActivity()).setup();
    }

    /** The screen (else the action) an Intent is for and its extras, sorted by key: "AgendaActivity slotId=101". */
    public static String describe(Intent intent) {
        // The regex drops everything through the last dot, so
        // "nl.brivilio.fleetselect.AgendaActivity" becomes "AgendaActivity". With no component,
        // the action string is used instead.
        StringBuilder description = new StringBuilder(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName().replaceAll(".*\\.", ""));
        if (intent.getExtras() != null) {
            // Sorting the keys through a TreeSet gives the same description whatever order the
            // extras were put in.
            for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                description.append(' ').append(key).append('=').append(intent.getExtras().get(key));
            }
        }
        return description.toString();
    }

    /** Waits for a dialog other than the one given (null: any) to be shown, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Dialog> T nextDialog(Dialog seen) throws InterruptedException {
        // The dialog must also be showing, so a dismissed one still returned by getLatestDialog
        // does not count.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != seen && ShadowDialog.getLatestDialog().isShowing());
        // The cast is unchecked: a dialog of another type fails with ClassCastException at the
        // caller's assignment.
        return (T) ShadowDialog.getLatestDialog();
    }

    /** Waits for a dialog showing exactly this text (title, message, label or button), and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Dialog> T dialogWith(String text) throws InterruptedException {
        // Only the latest dialog is searched, so a matching dialog under a newer one is not found.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        return (T) ShadowDialog.getLatestDialog();
    }

    /** The view showing exactly this text inside the view, or null. */
    public static TextView findText(View view, String text) {
        // Matches the whole text exactly, so a view whose text merely contains it does not match.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            // Searches depth first in child order and returns the first match, so with two equal
            // texts the one earlier in layout order wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view showing this text in the dialog (the buttons TextInputDialogBuilder adds). */
    public static void click(Dialog dialog, String text) {
        // A missing text throws a NullPointerException here instead of doing nothing. Idling
        // afterwards lets what the click posts run before the caller checks.
        findText(dialog.getWindow().getDecorView(), text).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Starts the app as the launcher does and opens home, which loads config and dealer, then
     * lookup values and the accessory catalogue. The in-memory caches of an earlier test are
     * dropped first, as in a new process.
     */
    public static MainActivity startApp() throws InterruptedException {
        // Static caches live as long as the test JVM and would otherwise carry one test's data
        // into the next.
        FleetApi.sharedConfig = null;
        FleetApi.cachedAccessories = null;
        FleetApi.favoritesByCarId = null;
        FleetApi.bidCarIds = null;
        FleetApi.cachedCars = null;
        // Stored notes are cleared as well, so notes from one test do not show up in another.
        NotesStore.clearNotes(context());
        MainActivity main = startApp(new Intent(Intent.ACTION_MAIN)).get();
        // Home counts as loaded once both the config and the accessory catalogue are cached again.
        waitFor(() -> FleetApi.sharedConfig != null && FleetApi.cachedAccessories != null);
        return main;
    }

    /** Logs the user in and starts the app as the launcher does: home, loaded. */
    public static MainActivity startHome(String user, String password) throws InterruptedException {
        logIn(user, password);
        return startApp();
    }

    /** The Intent the screen started last, checked to open the given screen. */
    public static Intent started(Activity from, Class<? extends Activity> screen) {
        // Takes the Intent off the shadow's queue, so two calls need two started screens.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the home menu row and returns the screen it opens, started from that Intent. */
    public static <T extends Activity> ActivityController<T> openFromHome(MainActivity main, int row, Class<T> screen) {
        // row is a view id inside homeMenuContainer, not a position.
        main.findViewById(R.id.homeMenuContainer).findViewById(row).performClick();
        return Robolectric.buildActivity(screen, started(main, screen)).setup();
    }

    /** Hands the finished child's result to its caller, as the system does. */
    public static void returnResult(Activity caller, Intent request, Activity child) {
        // Only a finishing child has a final result to hand back.
        assertTrue(child.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Waits for a dialog with this message shown by this screen. */
    public static AlertDialog dialogSaying(Activity owner, String message) throws InterruptedException {
        // A one-element array lets the lambda hand the dialog out, since the lambda cannot assign
        // a local variable.
        AlertDialog[] found = {null};
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                Context context = dialog.getContext();
                // A dialog's context can wrap its activity. Unwrapping stops at the first Activity
                // or at a context that wraps nothing.
                while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                // Every shown dialog is checked, and the last match in the list is kept. Owners
                // are compared by identity, so a dialog of another screen with the same message
                // does not count.
                if (context == owner && dialog.isShowing() && dialog instanceof AlertDialog && findText(dialog.getWindow().getDecorView(), message) != null) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Checks that the screen asked for the notification permission, and answers as the user would. */
    public static void answerPermission(Activity activity, boolean grant) {
        // Only the first requested permission is checked, and the test fails when the screen asked
        // for nothing.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission asked", request);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The request is also recorded as a started Intent with the permission action, and this
        // line takes it off the queue.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        if (grant) {
            // The grant goes into the shadow application before the callback, so a permission
            // check inside onRequestPermissionsResult sees the new state.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
    }

    /** Types the values into the dialog's text fields, in order. */
    public static void type(Dialog dialog, String... values) {
        // Values are matched to fields in layout order. More values than fields throws
        // IndexOutOfBoundsException, and fewer values leave the remaining fields untouched.
        List<View> fields = findViews(dialog.getWindow().getDecorView(), view -> view instanceof EditText);
        for (int i = 0; i < values.length; i++) {
            ((EditText) fields.get(i)).setText(values[i]);
        }
    }

    /** The texts of the text views under view (itself included), in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (View text : findViews(view, found -> found instanceof TextView)) {
            texts.add(((TextView) text).getText().toString());
        }
        return texts;
    }

    /** In the open range dialog of a field, taps the from and to rows (-1: none) and confirms. */
    public static void pickRange(AlertDialog dialog, int from, int to) {
        // The from list is found by its fixed id. The to list is taken as the second child of the
        // same parent.
        ListView fromList = dialog.findViewById(29382);
        ListView toList = (ListView) ((ViewGroup) fromList.getParent()).getChildAt(1);
        // -1, or any negative row, skips that list and leaves its choice as it was.
        if (from >= 0) {
            fromList.performItemClick(null, from, 0);
        }
        if (to >= 0) {
            toList.performItemClick(null, to, 0);
        }
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** The auction header rows under view (a result list or the agenda), in order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<AlertRowLayout> headers(View view) {
        // The raw cast holds because the predicate only lets AlertRowLayout views through.
        return (List) findViews(view, found -> found instanceof AlertRowLayout);
    }

    /** The views under root (itself included) that match, in layout order. */
    public static List<View> findViews(View root, Predicate<View> match) {
        List<View> found = new ArrayList<>();

        // The root is tested first, so results come in pre-order, with a parent before its
        // children.
        if (match.test(root)) {
            found.add(root);
        }

        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findViews(((ViewGroup) root).getChildAt(i), match));
            }
        }

        return found;
    }

    /** The result list of the auction, as the agenda opens it, once its cards are shown. */
    public static SearchResultsActivity openResults(String slotId) throws InterruptedException {
        Intent intent = new Intent(context(), SearchResultsActivity.class).putExtra("slotId", slotId);
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
        // Waits until at least one card shows, so an auction with no cars times out here.
        waitFor(() -> !cards(results).isEmpty());
        return results;
    }

    /** The car cards (id 800) a result list shows, in order. */
    public static List<View> cards(Activity results) {
        return findViews(results.findViewById(R.id.linear_container), view -> view.getId() == 800);
    }

    /** The car a card shows: the JSON object it carries as its tag. */
    public static JSONObject carOf(View card) {
        // A card whose tag is not a JSONObject fails with ClassCastException.
        return (JSONObject) card.getTag();
    }

    /** The card of the car with this carSaleStatusID, or null. */
    public static View card(Activity results, String carSaleStatusID) {
        for (View card : cards(results)) {
            // optString gives "" for a missing key, so such a card never matches a non-empty id.
            if (carOf(card).optString("carSaleStatusID").equals(carSaleStatusID)) {
                return card;
            }
        }

        return null;
    }

    /** The message of the dialog shown last, "" when there is none. */
    public static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog and a dialog without a message both give "", so the result is never null.
        CharSequence message = dialog == null ? null : shadowOf(dialog).getMessage();
        return message == null ? "" : message.toString();
    }

    /** Presses a button of the dialog shown last and lets its listener run. */
    public static void press(int which) {
        // Fails with a NullPointerException when no alert dialog has been shown.
        press(ShadowAlertDialog.getLatestAlertDialog(), which);
    }

    /** Presses a button of the dialog and lets its listener run. */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs the work the button's listener posted to the main thread before this
        // returns.
        ShadowLooper.idleMainLooper();
    }
}
