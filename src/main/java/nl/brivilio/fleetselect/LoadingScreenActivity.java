/*
 * Acts as the launch screen: it does one-time setup in shared preferences and secure storage, then
 * loads the app config and the dealer profile before opening `MainActivity`. `loadConfig` starts
 * request type 1, and a successful, supported config response in `onResponse` adds request type 6
 * for the dealer profile. The two counters decide when `checkAllLoaded` may open the main screen.
 * A failed request, a server-reported unsupported version or a missing profile all lead to
 * `showErrorDialog`, whose retry buttons call `loadConfig` again, which resets all load state.
 */
package nl.brivilio.fleetselect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.orhanobut.hawk.Hawk;

/**
 * This activity is opened when application is launched, and loads general app config from
 * the server before opening the Main activity.
 */
public class LoadingScreenActivity extends Activity implements ApiResponseCallback {
    /**
     * Number of requests that must finish before the main screen opens. `loadConfig` sets it to 1,
     * and a successful config response raises it to 2.
     */
    private int pendingRequests = 0;
    /**
     * Incremented only on a successful response. When it equals `pendingRequests`, loading is
     * done.
     */
    private int completedRequests = 0;
    /**
     * Set when loading starts, so `openMainScreen` can keep the screen up for a minimum time.
     */
    private long startTime;
    /**
     * Set when the config marks this version as unsupported. `openMainScreen` then shows the error
     * dialog instead of continuing.
     */
    private boolean unsupportedVersion;
    /**
     * Compared with `unsupportedStatus` to pick the update dialog. `loadConfig` resets it to 0.
     */
    private int status;
    private int unsupportedStatus = 2;

    /**
     * Does nothing while the activity is finishing, so a late response cannot open the main screen
     * after the user has left.
     */
    private void checkAllLoaded() {
        if (isFinishing()) {
            return;
        }
        // Example: after a supported config, pending is 2 and completed is 1, so it waits. The
        // dealer response makes completed 2, and the main screen opens.
        if (completedRequests == pendingRequests) {
            openMainScreen();
        }
    }

    private void openMainScreen() {
        // show the loading screen for at least a short while
        long duration = System.currentTimeMillis() - startTime;
        // If less than 400 ms has passed, it sleeps a full 400 ms, not just the time left. For
        // example, after 150 ms the screen stays up about 550 ms in total.
        if (duration < 400) {
            try {
                Thread.sleep(400);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (unsupportedVersion) {
            showErrorDialog();
        } else {
            // start MainActivity
            Intent intent = new Intent(this, MainActivity.class);

            // avoid duplicate MainActivity
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // `MainActivity` is started with an empty extras bundle, and `FLAG_ACTIVITY_CLEAR_TOP`
            // keeps a second copy of it off the task.
            intent.putExtras(new Bundle());
            startActivity(intent);
            finish();
            // The loading screen finishes with no exit animation, so the main screen replaces it
            // directly.
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Picks one of three dialogs: unsupported version, server unreachable while a network is
     * connected, or no network at all. Each one finishes this activity when its website button or
     * the back key is used.
     */
    private void showErrorDialog() {
        // The update dialog offers the store page and the website, but no retry, because reloading
        // would report the same version again.
        if (status == this.unsupportedStatus) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
            builder
                    .setMessage("De geïnstalleerde versie van de app wordt niet langer ondersteund. U kunt updaten of de kavellijst inzien via onze website.")
                    .setTitle("")
                    .setPositiveButton("Updaten", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface iface, int id) {
                            try {
                                // Opens the app's store listing through a VIEW intent and finishes
                                // only if an app can handle it.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=nl.brivilio.fleetselect")));
                                finish();
                            } catch (android.content.ActivityNotFoundException anfe) {
                                AlertDialog.Builder builderDiag = new AlertDialog.Builder(FleetApi.getDialogContext(LoadingScreenActivity.this));
                                builderDiag.setTitle("Geen mogelijkheid tot updaten");
                                builderDiag.setMessage("Automatisch updaten is niet mogelijk. U kunt de app zelf updaten in Google Play.");
                                builderDiag.setNegativeButton("OK", null);
                                final AlertDialog dialogDiag = builderDiag.create();
                                dialogDiag.setOnKeyListener(new OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface iface, int keyCode, KeyEvent event) {
                                        if( keyCode == KeyEvent.KEYCODE_BACK ){
                                            dialogDiag.dismiss();
                                            finish();
                                        }
                                        return true;
                                    }
                                });

                                dialogDiag.show();
                            }
                        }
                    });
            builder
                    .setNeutralButton("Open de website", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface iface, int id) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.auction-site.example/nl/nl/")));
                            finish();
                        }
                    });

            final AlertDialog dialog = builder.create();

            // finish when back key is pressed
            dialog.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface iface, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        finish();
                    }
                    // Returning true consumes every key, so only back has an effect and other keys
                    // cannot dismiss the dialog.
                    return true;
                }
            });

            dialog.show();
        } else if (FleetApi.isNetworkConnected(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
            builder
                    .setMessage("Er kon geen verbinding worden gemaakt met de server.")
                    .setTitle("")
                    .setPositiveButton("Probeer opnieuw", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface iface, int id) {
                            // Retry runs the whole load again, and `loadConfig` resets the
                            // counters and the unsupported state first.
                            loadConfig();
                        }
                    });
            builder
                    .setNeutralButton("Open de website", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface iface, int id) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.auction-site.example/nl/nl/")));
                            finish();
                        }
                    });

            final AlertDialog dialog = builder.create();

            // finish when back key is pressed
            dialog.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface iface, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        finish();
                    }
                    return true;
                }
            });

            dialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this));
            builder
                    .setMessage("Er is geen actieve verbinding met het internet. Controleer of WiFi is ingeschakeld en probeer het opnieuw.")
                    .setTitle("")
                    .setPositiveButton("Probeer opnieuw", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface iface, int id) {
                            loadConfig();
                        }
                    });
            builder
                    .setNeutralButton("Open de website", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface iface, int id) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.auction-site.example/nl/nl/")));
                            finish();
                        }
                    });

            final AlertDialog dialog = builder.create();

            // finish when back key is pressed
            dialog.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface iface, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        finish();
                    }
                    return true;
                }
            });

            dialog.show();
        }
    }

    /**
     * Resets all load state, then builds and sends the config request on a new thread. The reply
     * arrives in `onResponse` as request type 1.
     */
    private void loadConfig() {
        unsupportedVersion = false;
        status = 0;
        // Only the config request is pending at first. The dealer request is counted only after
        // the config succeeds.
        pendingRequests = 1;
        completedRequests = 0;
        startTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            public void run() {
                // The query string identifies this client's platform and its fixed client and
                // server versions.
                String url = FleetApi.getProdBaseUrl(LoadingScreenActivity.this) + "/config.php?os=android&onlyFS=1&version=4.9&serverVersion=21";

                // add deviceID to config request (in case we saved it before)
                SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
                String deviceID = preferences.getString("deviceID", null);
                // A device id saved from an earlier config response is sent back, so the server
                // can recognise this install.
                if (deviceID != null) {
                    url += "&deviceID=" + deviceID;
                }

                HashMap<String, String> params = new HashMap<String, String>();
                // `FleetApi.addCredentials` fills the post parameters with the stored credentials.
                FleetApi.addCredentials(LoadingScreenActivity.this, params);

                // Sent as request type 1, with "config.xml" as the name for
                // `postRequestWithCache`'s cache.
                FleetApi.postRequestWithCache(LoadingScreenActivity.this, LoadingScreenActivity.this, url, "item", 1, "config.xml", params);
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour runs first, then `FleetApi.overrideTransition` sets the exit
        // animation.
        super.onBackPressed();
        FleetApi.overrideTransition(this, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish if launched again from the launcher while the task already exists
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            // A launcher start that is not the root of its task means the app is already running,
            // so this extra loading screen closes and the existing task is shown.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        // When started from a push notification, its title, message, info and type are copied into
        // the "push" preferences and `handlePush` is set, so they can be read later.
        if (getIntent().getBooleanExtra("startFromPush", false)) {
            // store push extras in shared preferences
            SharedPreferences prefs = LoadingScreenActivity.this.getSharedPreferences("push", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Old push data is cleared first, so fields from an earlier push cannot mix with the
            // new one.
            editor.clear();
            editor.putString("title", getIntent().getStringExtra("pushTitle"));
            editor.putString("message", getIntent().getStringExtra("pushMessage"));
            editor.putString("pushInfo", getIntent().getStringExtra("pushInfo"));
            editor.putString("type", getIntent().getStringExtra("pushType"));
            editor.putBoolean("handlePush", true);
            editor.commit();
        }

        SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);

        // clear the old image cache once
        if (!preferences.getBoolean("didClearOldImageCache", false)) {
            // The "uil-images" cache directory is deleted once. The flag stops it from being
            // checked on later launches.
            File oldCache = new File(getCacheDir(), "uil-images");
            if (oldCache.exists()) {
                FleetApi.deleteRecursively(oldCache);
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("didClearOldImageCache", true);
            editor.apply();
        }

        SharedPreferences prefs = getSharedPreferences("fslogin", 0);
        // Any username or password still in the "fslogin" preferences is wiped on start.
        if (prefs.contains("username") || prefs.contains("password")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
        }

        // If the current server name differs from "lastServer", the stored username and password
        // in Hawk are deleted, but only when `isLoggedIn` is true.
        if (!preferences.getString("lastServer", "").equals(FleetApi.getServerName(this))) {
            if (FleetApi.isLoggedIn(this) && Hawk.contains("username")) {
                Hawk.delete("username");
            }
            if (FleetApi.isLoggedIn(this) && Hawk.contains("password")) {
                Hawk.delete("password");
            }
        }

        FleetApi.setTransparentWindow(this);

        FleetApi.lockOrientationIfSmall(this);

        // Under Espresso tests the preferences are set to a known state and the stored Hawk
        // credentials are deleted.
        if(FleetApi.isEspressoTest()){
            SharedPreferences preferences1 = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences1.edit();

            editor.putBoolean("loggedInFSBefore", true);
            editor.putString("lastServer", "live");
            editor.commit();

            if (FleetApi.isLoggedIn(this) && Hawk.contains("username")) {
                Hawk.delete("username");
            }
            if (FleetApi.isLoggedIn(this) && Hawk.contains("password")) {
                Hawk.delete("password");
            }
        }
        overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_in);
        setContentView(R.layout.fragment_loading_screen);
        Uri data = this.getIntent().getData();
        if(data != null) {
            String strData = data.toString();

            // Only URIs that start with the app's 16-character custom-scheme prefix and have more
            // after it are parsed, and their parameters are saved as an "openAppLink" load source.
            if(strData.length() > 16 && strData.substring(0,16).equals("bcaveilingapp://") ) {
                HashMap<String, String> getParams = FleetApi.parseDeepLink(strData, this);
                FleetApi.saveLoadSource(this, getParams, "openAppLink");
            }
        }
        // Loading starts only after all the preference setup above, so the request sees the
        // cleaned-up state.
        loadConfig();
    }

    @Override
    public void onResponse(HashMap<String, Object> dict, int requestType) {
        // Config reply. A status other than "ok" shows the error dialog without counting the
        // request, so the main screen waits for a retry.
        if (requestType == 1) {
            if (dict.get("status").equals("ok")) {
                @SuppressWarnings("unchecked")
                ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) dict.get("list");
                JSONObject config = new JSONObject();
                boolean unsupported = false;
                // Every name/value item goes into the config object, except the status item that
                // marks an unsupported version. A "deviceID" item is both stored in the config and
                // handled below.
                for (int i = 0; i < list.size(); i++) {
                    HashMap<String, Object> item = list.get(i);
                    String key = (String) item.get("name");
                    String val = (String) item.get("value");
                    // Marks the version as unsupported when the config contains a "status" item
                    // with the value "unsupportedVersion".
                    if (key.equals("status") && val.equals("unsupportedVersion")) {
                        unsupported = true;
                    } else {
                        try {
                            config.put(key, val);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // store a new deviceID and reset the push token state
                    if (key.equals("deviceID")) {
                        SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
                        // A device id that differs from the stored one replaces it and clears the
                        // stored push-token-sent markers.
                        if (!preferences.getString("deviceID", "").equals(val)) {
                            LogHelper.logFormatted("got new deviceID: ", val);

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove("pushTokenSendToServer");
                            editor.remove("pushTokenSendToServerTime");
                            editor.putString("deviceID", val);
                            editor.commit();
                        }
                    }
                }

                // For an unsupported version nothing more is requested. Pending stays 1 and
                // completed becomes 1, so `openMainScreen` runs and shows the update dialog.
                if (unsupported) {
                    status = unsupportedStatus;
                    unsupportedVersion = true;
                } else {
                    FleetApi.setConfigUrlMap(this, config);
                    // The pending count is raised before the config request is counted as done.
                    // Otherwise the counts would be equal at the check below and the main screen
                    // would open without the dealer profile.
                    pendingRequests++;
                    new Thread(new Runnable() {
                        public void run() {
                            SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);

                            // The dealer profile is requested as type 6, with
                            // "dealerInfo_fleetselect.xml" as its cache name, on a separate
                            // thread.
                            new Thread(new Runnable() {
                                public void run() {
                                    FleetApi.requestWithConfigDealer(LoadingScreenActivity.this, LoadingScreenActivity.this, LoadingScreenActivity.this, 6, "dealerInfo_fleetselect.xml");
                                }
                            }).start();
                        }
                    }).start();
                }
                // Counted on every "ok" config reply, whether or not the version is supported.
                completedRequests++;
                checkAllLoaded();
            } else {
                showErrorDialog();
            }
        }

        if (requestType == 6) {
            // The dealer reply counts only with status "ok" and a non-null profile. Any other
            // reply shows the error dialog and leaves the counts unequal.
            if (dict.containsKey("status") && dict.get("status").equals("ok")) {
                JSONObject dealer = (JSONObject) dict.get("profile");
                // The profile is handed to `FleetApi.setDealerProfile` before it is counted, so it
                // is already set when the main screen opens.
                if (dealer != null) {
                    FleetApi.setDealerProfile(this, dealer);
                    completedRequests++;
                    checkAllLoaded();
                }
                else {
                    showErrorDialog();
                }
            }
            else {
                showErrorDialog();
            }
        }
    }

}
