/*
 * Every network call goes through startRequest, which runs performRequest on a new thread and
 * hands the parsed map to deliver. The public senders differ only in how they encode the body
 * (form, JSON or none) and in whether the reply is read as top-level JSON keys or as an XML list.
 * Server choice, config, dealer profile and login state live in the "settings" preferences, with
 * static fields caching the parsed JSON. Static lists and maps of auctions, brands and bid and
 * favourite markers are shared by all screens for the life of the process. The rest builds result
 * cards, bid areas, agenda rows and Dutch-formatted amounts from the server's JSON.
 */
package nl.brivilio.fleetselect;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;
import com.orhanobut.hawk.Hawk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import analytics.EventRecorder;
import coil.Coil;
import coil.request.ImageRequest;
import nl.brivilio.json.MBJSONArray;
import nl.brivilio.json.MBJSONObject;

/**
 * The app-wide helper: the HTTP request layer, the server settings, the session, and the caches
 * and lists every screen shares.
 */
public class FleetApi {
    /** The store-review account: it may look around, but bidding and registration are blocked. */
    private static final String APPLE_TEST_USER = "apple-test";

    /** The request code logout answers with; no screen handles it. */
    private static final int LOGOUT_REQUEST = -1;

    /** Lookup values (fs_lookup_values), read back from the cache file after each request. */
    public static JSONObject sharedConfig;

    /** The accessory catalogue: one map per accessory with id, name and imageURL. */
    public static ArrayList<HashMap<String, Object>> cachedAccessories;

    /** The brand list: one map per brand with name and models (ArrayList<String>). */
    public static ArrayList<HashMap<String, Object>> cachedBrands;

    /** carId → isFavorite, set by this session's favourite toggles. */
    public static HashMap<String, String> favoritesByCarId;

    /** carId → "1" for the cars the user bid on in this session. */
    public static HashMap<String, String> bidCarIds;

    /** carId → "1" for the cars whose bid fields in the result list are out of date (a bid was placed). */
    public static HashMap<String, String> cachedCars;

    public static HashMap<String, Object> cachedResults;

    /**
     * Parsed copy of the "configMap" setting: getConfig loads it on first use and setConfigUrlMap
     * replaces it. Being static, it lasts as long as the process.
     */
    private static JSONObject configMap;
    /**
     * Parsed copy of the "dealerProfile" setting, loaded lazily by getUserSettings and replaced by
     * setDealerProfile.
     */
    private static JSONObject dealerProfile;
    /**
     * The two setters replace it as a whole and never edit it in place. getVeilingInfo returns its
     * entries themselves, so a change to a returned Hashtable shows up in this list.
     */
    private static ArrayList<Hashtable<String, String>> veilingList;

    /**
     * POSTs the fields as a form. The reply is a JSON object whose top-level keys are copied into
     * the result map: arrays as JSONArray, objects as JSONObject, numbers as Integer.
     */
    public static void sendRequestFromMap(Context context, Activity activity, ApiResponseCallback callback, HashMap<String, String> params, int requestCode, String url, String cacheFile) {
        // The form body is encoded here, on the calling thread, so changes the caller makes to
        // params afterwards do not reach the request. A null itemElement makes performRequest read
        // the reply as JSON keys.
        startRequest(context, activity, callback, requestCode, url, encodeForm(params), "application/x-www-form-urlencoded", null, cacheFile);
    }

    public static void requestLookupValues(Activity activity, Context context, ApiResponseCallback callback, HashMap<String, String> params, int requestCode, String url, String cacheFile) {
        sendRequestFromMap(context, activity, callback, params, requestCode, url, cacheFile);
    }

    /** POSTs the JSON object as the body; the reply is handled as in sendRequestFromMap. */
    public static void postJsonRequest(Activity activity, Context context, ApiResponseCallback callback, JSONObject json, int requestCode, String url, String cacheFile) {
        // The JSON text is taken at call time on the calling thread. The charset in the content
        // type matches the UTF-8 bytes that performRequest writes.
        startRequest(context, activity, callback, requestCode, url, json.toString(), "application/json; charset=UTF-8", null, cacheFile);
    }

    /**
     * An XML list: each itemElement element becomes a map of its children's texts, in "list". A
     * child that has children of its own becomes an ArrayList<String> of their texts. A null
     * params map makes it a GET, otherwise the fields are POSTed as a form.
     */
    public static void requestXmlList(Activity activity, ApiResponseCallback callback, String url, String itemElement, int requestCode, String cacheFile, HashMap<String, String> params) {
        // The activity serves as both context and activity, so the callback always runs on the UI
        // thread and is dropped if the activity is finishing. Example: params {a=1} gives a POST
        // with body "a=1"; null params give a GET with no body and no content type.
        startRequest(activity, activity, callback, requestCode, url, params == null ? null : encodeForm(params), "application/x-www-form-urlencoded", itemElement, cacheFile);
    }

    public static void sendRequestNoMap(Activity activity, ApiResponseCallback callback, String url, String itemElement, int requestCode, String cacheFile) {
        requestXmlList(activity, callback, url, itemElement, requestCode, cacheFile, null);
    }

    public static void postRequestWithCache(Activity activity, ApiResponseCallback callback, String url, String itemElement, int requestCode, String cacheFile, HashMap<String, String> params) {
        requestXmlList(activity, callback, url, itemElement, requestCode, cacheFile, params);
    }

    /** A "function" call: the fields, plus the credentials when logged in, to the functions URL. */
    public static void sendFsRequest(Context context, Activity activity, ApiResponseCallback callback, HashMap<String, String> params, int requestCode) {
        // The credentials are written into the caller's own map, so params still holds them after
        // this call. Function calls never write a cache file.
        addCredentials(context, params);
        sendRequestFromMap(context, activity, callback, params, requestCode, getFsFunctionsUrl(context), null);
    }

    /** The dealer profile ("profile", with contacts, brands and branches) from config's dealerInfo URL. */
    public static void requestWithConfigDealer(Activity activity, Context context, ApiResponseCallback callback, int requestCode, String cacheFile) {
        HashMap<String, String> params = new HashMap<>();
        addCredentials(context, params);
        // When the config has no dealerInfo key, optString gives "". new URL("") then throws
        // MalformedURLException in performRequest, and the callback gets status "failed".
        sendRequestFromMap(context, activity, callback, params, requestCode, getConfig(context).optString("dealerInfo"), cacheFile);
    }

    /**
     * Checks the given name and password. On "ok" they are echoed into the reply as username and
     * password and the user counts as logged in, so the caller can store them.
     */
    public static void sendLogin(Activity activity, final Context context, final ApiResponseCallback callback, int requestCode, final String username, final String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("function", "login");
        params.put("usrLoginName", username);
        params.put("usrPassword", password);
        // The lambda wraps the caller's callback and runs wherever deliver runs it.
        // result.get("status") is never null here, because performRequest always puts a String
        // status.
        sendRequestFromMap(context, activity, (result, code) -> {
            if (result.get("status").equals("ok")) {
                result.put("username", username);
                result.put("password", password);
                // Only the logged-in flag is saved here. The credentials go back in the reply, and
                // hasCredentials stays false until they are stored under username and password in
                // Hawk.
                context.getSharedPreferences("settings", 0).edit().putBoolean("loggedIn", true).commit();
            }

            callback.onResponse(result, code);
        }, params, requestCode, getFsFunctionsUrl(context), null);
    }

    /** Ends the session here: the stored credentials and the logged-in flag are removed. */
    public static void logout(Activity activity, ApiResponseCallback callback) {
        // The Hawk entries are removed only while the flag is set, but the flag itself is cleared
        // either way.
        if (isLoggedIn(activity)) {
            Hawk.delete("username");
            Hawk.delete("password");
        }

        activity.getSharedPreferences("settings", 0).edit().putBoolean("loggedIn", false).commit();
        HashMap<String, Object> result = new HashMap<>();
        result.put("status", "ok");
        // No network call is made. The ok reply goes straight through deliver, on the UI thread
        // because an activity is always given, unless that activity is finishing by then.
        deliver(activity, callback, result, LOGOUT_REQUEST);
    }

    public static void getCurrentBids(Context context, Activity activity, ApiResponseCallback callback, int requestCode, String carSaleStatusID) {
        HashMap<String, String> params = new HashMap<>();
        params.put("function", "getCurrentBids");
        params.put("carSaleStatusID", carSaleStatusID);
        // Sent to the functions URL with the function name, the status id and, through
        // sendFsRequest, the credentials.
        sendFsRequest(context, activity, callback, params, requestCode);
    }

    public static void sendSetBid(Context context, Activity activity, ApiResponseCallback callback, int requestCode, String carSaleStatusID, String amount, String carId) {
        sendBid(context, activity, callback, requestCode, "setBid", carSaleStatusID, amount, carId);
    }

    /** An amount of "0" removes the bid agent. */
    public static void sendSetBidAgent(Context context, Activity activity, ApiResponseCallback callback, int requestCode, String carSaleStatusID, String amount, String carId) {
        sendBid(context, activity, callback, requestCode, "setBidAgent", carSaleStatusID, amount, carId);
    }

    /** After a placed bid the car's bid fields in the result list are stale, so it goes into cachedCars. */
    private static void sendBid(Context context, Activity activity, final ApiResponseCallback callback, int requestCode, String function, String carSaleStatusID, String amount, final String carId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("function", function);
        params.put("carSaleStatusID", carSaleStatusID);
        params.put("amount", amount);
        params.put("carID", carId);
        // The lambda runs before the caller's callback, so cachedCars already marks the car when
        // the caller handles the reply.
        sendFsRequest(context, activity, (result, code) -> {
            if (result.get("status").equals("ok")) {
                // The map is created on first use and the same instance is kept afterwards. The
                // value is always "1", so a second bid on the same car changes nothing. This runs
                // on the UI thread when an activity is given, otherwise on the request thread.
                HashMap<String, String> cars = cachedCars == null ? new HashMap<>() : cachedCars;
                cars.put(carId, "1");
                cachedCars = cars;
            }

            callback.onResponse(result, code);
        }, params, requestCode);
    }

    /** The notification settings: pushSearchProfile, pushOverbidden, pushAuctionsBefore (numbers). */
    public static void requestSettings(Activity activity, Context context, ApiResponseCallback callback, int requestCode) {
        HashMap<String, String> params = new HashMap<>();
        params.put("function", "getSettings");
        sendFsRequest(context, activity, callback, params, requestCode);
    }

    public static void sendSettings(Activity activity, Context context, ApiResponseCallback callback, HashMap<String, String> params, int requestCode) {
        // The caller's map gains the function key and, through sendFsRequest, the credentials.
        params.put("function", "setSettings");
        sendFsRequest(context, activity, callback, params, requestCode);
    }

    /** The auctions ahead ("list"), ordered by day. */
    public static void loadAgenda(Context context, Activity activity, ApiResponseCallback callback, int requestCode) {
        HashMap<String, String> params = new HashMap<>();
        params.put("function", "getAgenda");
        sendFsRequest(context, activity, callback, params, requestCode);
    }

    /**
     * Runs the request on its own thread. The callback gets a map that always holds a String
     * status: on the UI thread when an activity is given (dropped if it is finishing by then),
     * else on the request thread.
     */
    private static void startRequest(final Context context, final Activity activity, final ApiResponseCallback callback, final int requestCode, final String url, final String body, final String contentType, final String itemElement, final String cacheFile) {
        // Each call starts its own thread with no queue, so replies to several requests can arrive
        // in any order. The requestCode is how a shared callback tells them apart.
        new Thread(new Runnable() {
            @Override
            public void run() {
                deliver(activity, callback, performRequest(context, url, body, contentType, itemElement, cacheFile), requestCode);
            }
        }).start();
    }

    private static void deliver(final Activity activity, final ApiResponseCallback callback, final HashMap<String, Object> result, final int requestCode) {
        if (callback == null) {
            // Without a callback the result is simply discarded; the request has already run and
            // any cache file has been written.
            return;
        }

        if (activity == null) {
            // With no activity the callback runs on the request thread, so it must not touch
            // views.
            callback.onResponse(result, requestCode);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The check happens when the posted runnable runs, not when the reply arrives,
                    // so a screen that closed in between receives nothing.
                    if (!activity.isFinishing()) {
                        callback.onResponse(result, requestCode);
                    }
                }
            });
        }
    }

    /**
     * Sends the body (a GET when it is null) and parses the reply. The reply body is written to
     * the cache file only when it parsed; any failure gives status "failed" alone.
     */
    private static HashMap<String, Object> performRequest(Context context, String url, String body, String contentType, String itemElement, String cacheFile) {
        HashMap<String, Object> result = new HashMap<>();
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The connection may take 30 s to open, and reading the whole reply may take 600000
            // ms, which is ten minutes.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(600000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("User-Agent", getUserAgent());

            // A null body means a GET: no output stream is opened and contentType is ignored.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream outputStream = connection.getOutputStream();

                try {
                    outputStream.write(body.getBytes("UTF-8"));
                } finally {
                    // The stream is closed even when writing fails, and the exception still
                    // reaches the outer catch, giving status "failed".
                    outputStream.close();
                }
            }

            // HttpURLConnection throws from getInputStream for HTTP error codes, so an error reply
            // is never parsed and always counts as "failed".
            byte[] reply = readFully(connection.getInputStream());

            if (itemElement != null) {
                result.put("list", parseXmlList(new String(reply, "UTF-8"), itemElement));
                // In XML mode the status is set to "ok" only after parsing succeeds; a parse error
                // jumps past it.
                result.put("status", "ok");
            } else {
                JSONObject json = new JSONObject(new String(reply, "UTF-8"));
                Iterator<String> keys = json.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = json.get(key);
                    // Numbers are narrowed with intValue, so 12.7 becomes 12 and a value beyond
                    // the int range wraps around. A numeric status also becomes an Integer, which
                    // the check below replaces with "failed" while the other keys stay.
                    result.put(key, value instanceof Number ? (Object) ((Number) value).intValue() : value);
                }
            }

            // This is reached only after parsing succeeded, so a cache file is never overwritten
            // with a reply that failed to parse. The raw reply bytes are stored, not the map.
            if (cacheFile != null) {
                FileOutputStream fileOutputStream = new FileOutputStream(new File(context.getFilesDir(), cacheFile));

                try {
                    fileOutputStream.write(reply);
                } finally {
                    fileOutputStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Keys copied before the failure are dropped, leaving only the failed status.
            result.clear();
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on success and on failure
                // alike.
                connection.disconnect();
            }
        }

        // This single check provides the rule every callback relies on: status is always a String.
        // Example: a JSON reply without a status key keeps its own keys and gains status "failed".
        if (!(result.get("status") instanceof String)) {
            result.put("status", "failed");
        }

        return result;
    }

    private static ArrayList<HashMap<String, Object>> parseXmlList(String xml, String itemElement) throws Exception {
        // getElementsByTagName matches at any depth and in document order, so nested elements with
        // the same name are listed as well.
        NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getElementsByTagName(itemElement);
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();

        for (int i = 0; i < items.getLength(); i++) {
            HashMap<String, Object> entry = new HashMap<>();

            for (Node child = items.item(i).getFirstChild(); child != null; child = child.getNextSibling()) {
                // Text, whitespace and comment nodes between elements are skipped; only element
                // children become keys.
                if (child.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                ArrayList<String> texts = new ArrayList<>();

                for (Node grandChild = child.getFirstChild(); grandChild != null; grandChild = grandChild.getNextSibling()) {
                    if (grandChild.getNodeType() == Node.ELEMENT_NODE) {
                        texts.add(grandChild.getTextContent());
                    }
                }

                // A child that has element children becomes the list of their texts; otherwise it
                // becomes its own text, which is "" when empty. Example:
                // <car><title>A4</title><photos><p>a</p><p>b</p></photos></car> gives {title="A4",
                // photos=[a, b]}. A repeated child name overwrites the earlier value.
                entry.put(child.getNodeName(), texts.isEmpty() ? child.getTextContent() : texts);
            }

            list.add(entry);
        }

        return list;
    }

    /**
     * HashMap order is unspecified, so the fields come out in no fixed order, and a null value is
     * sent as the text "null". Example: {function=login, usrLoginName=a b} gives
     * "function=login&usrLoginName=a+b", possibly in the other order.
     */
    private static String encodeForm(HashMap<String, String> params) {
        StringBuilder sb = new StringBuilder();

        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }

                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Reads in 8 KB chunks until the end of the stream and closes the stream on failure too. The
     * whole reply is held in memory at once.
     */
    private static byte[] readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            byte[] buffer = new byte[8192];
            int len;

            while ((len = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            inputStream.close();
        }

        return out.toByteArray();
    }

    /** A cached JSON reply, or null when the file is missing or not JSON. */
    public static JSONObject readCachedJson(Context context, String fileName) {
        try {
            return new JSONObject(new String(readFully(new FileInputStream(new File(context.getFilesDir(), fileName))), "UTF-8"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject loadLookupValues(Context context, String fileName) {
        return readCachedJson(context, fileName);
    }

    /** The element under key as an array: itself when it repeated, else a one-element or empty array. */
    public static MBJSONArray getJsonArray(MBJSONObject object, String key) {
        // opt gives null for a missing key, which leads to the empty array rather than a
        // one-element array.
        Object value = object.opt(key);

        if (value instanceof MBJSONArray) {
            return (MBJSONArray) value;
        }

        MBJSONArray array = new MBJSONArray();

        if (value != null) {
            array.put(value);
        }

        return array;
    }

    /** The name/value pairs of config.php, kept across restarts; never null. */
    public static JSONObject getConfig(Context context) {
        if (configMap == null) {
            // Loaded once per process. A missing or invalid setting becomes an empty object, and
            // that empty object is cached too, so every lookup returns defaults until
            // setConfigUrlMap runs.
            configMap = readJsonSetting(context, "configMap");
        }

        return configMap;
    }

    public static JSONObject getUrlConfig(Context context) {
        return getConfig(context);
    }

    public static void setConfigUrlMap(Context context, JSONObject config) {
        configMap = config;
        // The static field is updated first, so getConfig sees the new map at once. commit writes
        // synchronously, so the stored copy is in place before this returns.
        context.getSharedPreferences("settings", 0).edit().putString("configMap", config.toString()).commit();
    }

    private static JSONObject readJsonSetting(Context context, String key) {
        try {
            // The setting holds the JSON as text, and "{}" is the default when the key was never
            // written.
            return new JSONObject(context.getSharedPreferences("settings", 0).getString(key, "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /** "live", "acceptance" or "test". */
    public static String getServerName(Context context) {
        return context.getSharedPreferences("settings", 0).getString("serverName", "live");
    }

    public static String getServerType(Context context) {
        return getServerName(context);
    }

    public static void setServerName(Context context, String serverName) {
        context.getSharedPreferences("settings", 0).edit().putString("serverName", serverName).commit();
    }

    /** Shown after the version number: empty for live. */
    public static String getServerLabel(Context context) {
        String serverName = getServerName(context);
        // Example: "test" gives "(test)", and "live" gives "".
        return serverName.equals("live") ? "" : "(" + serverName + ")";
    }

    /** The chosen server's base address: setting "baseUrl_" + server name, by default this machine. */
    public static String getProdBaseUrl(Context context) {
        // Each server keeps its own stored base address, for instance under "baseUrl_acceptance",
        // so setServerName changes every URL built from this one.
        return context.getSharedPreferences("settings", 0).getString("baseUrl_" + getServerName(context), "https://localhost:8443");
    }

    public static String getFsFunctionsUrl(Context context) {
        // The path is appended as is, so a stored base that ends in "/" gives a double slash.
        return getProdBaseUrl(context) + "/fs/functions.php";
    }

    /** The SOAP endpoint of the live stage. */
    public static String getApiUrl(Context context) {
        return getProdBaseUrl(context) + "/soap";
    }

    public static String getUserAgent() {
        // Built from the app name and version plus the device's Android release string;
        // performRequest sends it with every request.
        return "FleetSelect/4.9 (Android " + Build.VERSION.RELEASE + ")";
    }

    /** Set by a successful login and cleared by logout; the credentials in Hawk count only while it is set. */
    public static boolean isLoggedIn(Context context) {
        return context.getSharedPreferences("settings", 0).getBoolean("loggedIn", false);
    }

    /** A user is logged in and their credentials are stored. */
    public static boolean hasCredentials(Context context) {
        return isLoggedIn(context) && Hawk.contains("username") && Hawk.contains("password");
    }

    /** The stored credentials as usrLoginName / usrPassword, as the SOAP requests send them. */
    public static void addCredentials(Context context, HashMap<String, String> params) {
        // The first element of each pair is the key and the second the value. A key already in
        // params is overwritten.
        for (androidx.core.util.Pair<String, String> credential : SoapService.buildCredentialParams(context)) {
            params.put(credential.first, credential.second);
        }
    }

    /**
     * Going through a HashMap first makes both forms carry the same credentials. A JSONException
     * is only logged, and it ends the loop, so the remaining entries are not copied.
     */
    public static void addCredentialsToJson(Context context, JSONObject json) {
        HashMap<String, String> params = new HashMap<>();
        addCredentials(context, params);

        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The logged-in user's name, "" when nobody is logged in. */
    public static String getUsername(Context context) {
        // The flag is checked before Hawk is read, so credentials left behind are ignored while
        // logged out. The stored value is cast to String.
        return isLoggedIn(context) && Hawk.contains("username") ? (String) Hawk.get("username") : "";
    }

    public static String getLookupValuesFileName(Context context) {
        // Example: server "live" gives "fs_lookup_values_live.json", so each server keeps its own
        // lookup cache and switching servers never mixes them.
        return "fs_lookup_values_" + getServerName(context) + ".json";
    }

    public static boolean isAppleTestUser(Context context) {
        // Compares against getUsername, so a logged-out user, whose name is "", never matches.
        return getUsername(context).equals(APPLE_TEST_USER);
    }

    /** Set by UI test runs with -Dfleetselect.espressoTest=true. */
    public static boolean isEspressoTest() {
        // Boolean.getBoolean reads a system property and is true only for the text "true", in any
        // letter case.
        return Boolean.getBoolean("fleetselect.espressoTest");
    }

    public static boolean isDebugMode() {
        return Boolean.getBoolean("fleetselect.debug");
    }

    /** The dealer profile: brands, branches and contacts; never null. */
    public static JSONObject getUserSettings(Context context) {
        if (dealerProfile == null) {
            // Loaded lazily like getConfig; a missing or invalid setting is cached as an empty
            // object, so the getters below fall back to empty arrays.
            dealerProfile = readJsonSetting(context, "dealerProfile");
        }

        return dealerProfile;
    }

    public static void setDealerProfile(Context context, JSONObject profile) {
        dealerProfile = profile;
        // Memory and the stored copy are updated together, and commit writes synchronously.
        context.getSharedPreferences("settings", 0).edit().putString("dealerProfile", profile.toString()).commit();
    }

    /** The dealer's contacts, never null. */
    public static JSONArray getContactArray(Context context) {
        JSONArray contacts = getUserSettings(context).optJSONArray("contacts");
        // optJSONArray gives null for a missing or non-array value. The fresh empty array is not
        // stored in the profile, so adding to it changes nothing.
        return contacts != null ? contacts : new JSONArray();
    }

    /** The branches as {title, id}, never null. */
    public static JSONArray getBranches(Context context) {
        JSONArray branches = getUserSettings(context).optJSONArray("branches");
        return branches != null ? branches : new JSONArray();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no network at all, which counts as not
        // connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /** The auctions (veilingen) from the last search or agenda reply, null before the first. */
    public static ArrayList<Hashtable<String, String>> getVeilingList() {
        return veilingList;
    }

    public static ArrayList<Hashtable<String, String>> getAuctions() {
        return getVeilingList();
    }

    public static void setVeilingList(ArrayList<? extends Map<String, String>> list) {
        ArrayList<Hashtable<String, String>> copy = new ArrayList<>();

        for (Map<String, String> item : list) {
            // Each map is copied into a new Hashtable, so later changes to the caller's maps do
            // not reach the list. Hashtable accepts no null keys or values, so a map holding one
            // throws NullPointerException, and the old list then stays in place.
            copy.add(new Hashtable<>(item));
        }

        veilingList = copy;
    }

    /** Every value becomes a String. */
    public static void setVeilingListFromJson(JSONArray array) {
        ArrayList<Hashtable<String, String>> list = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            // Entries that are not JSON objects are skipped, so the list can be shorter than the
            // array.
            JSONObject item = array.optJSONObject(i);

            if (item != null) {
                Hashtable<String, String> fields = new Hashtable<>();
                Iterator<String> keys = item.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    fields.put(key, item.optString(key));
                }

                list.add(fields);
            }
        }

        // The new list replaces the old one only after every entry has been converted.
        veilingList = list;
    }

    /** The auction with this id, or null. */
    public static Hashtable<String, String> getVeilingInfo(Context context, String id) {
        if (veilingList != null) {
            for (Hashtable<String, String> veiling : veilingList) {
                // A null id finds nothing, and when ids repeat the first match wins. The returned
                // table is the list's own entry, not a copy.
                if (id != null && id.equals(veiling.get("id"))) {
                    return veiling;
                }
            }
        }

        return null;
    }

    public static Hashtable<String, String> findVeilingById(Context context, String id) {
        return getVeilingInfo(context, id);
    }

    /**
     * Turns the reminder for the auction on or off. It is stored in alertsAgenda[veilingId] as
     * "message;epochMillis#title" ("0" = off) and, with schedule set, the alarm is set or
     * cancelled exactly as BootCompletedReceiver rebuilds it. It goes off pushAuctionsBefore
     * minutes (0 counts as 10) before the auction's date. Fails when the auction or its date is
     * unknown.
     */
    public static boolean setAuctionAlert(Context context, String veilingId, boolean schedule, boolean on) {
        Hashtable<String, String> veiling = getVeilingInfo(context, veilingId);
        String date = veiling == null ? null : veiling.get("date");

        // This check comes before any use of the date, because auctionStart and substring(11, 16)
        // need at least 16 characters. Turning a reminder off needs neither the auction nor its
        // date, so an unknown auction can still be switched off.
        if (on && (date == null || date.length() < 16)) {
            return false;
        }

        String title = "Start veiling";
        String message = "";
        long time = 0;

        if (on) {
            int minutesBefore = context.getSharedPreferences("settings", 0).getInt("pushAuctionsBefore", 10);
            // Example: pushAuctionsBefore 15 puts the alarm 15 × 60000 = 900000 ms before the
            // start, while 0 or a missing setting gives 10 minutes, 600000 ms. The 60000L keeps
            // the product in long arithmetic.
            time = auctionStart(date).getTimeInMillis() - (minutesBefore == 0 ? 10 : minutesBefore) * 60000L;
            // substring(11, 16) is the "HH:mm" part of the date.
            message = "De veiling " + veiling.get("name") + " begint om " + date.substring(11, 16) + " uur.";
        }

        // The string is stored whether or not an alarm is set below, so the bell in AlertRowLayout
        // shows on even when the time has passed or exact alarms are not allowed.
        context.getSharedPreferences("alertsAgenda", 0).edit().putString(veilingId, on ? message + ";" + time + "#" + title : "0").commit();

        if (schedule) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intentAlarm = new Intent("ReminderBroadcastReceiver");
            intentAlarm.putExtra("function", 2);
            intentAlarm.putExtra("title", title);
            intentAlarm.putExtra("veilingId", veilingId);
            intentAlarm.putExtra("type", "veiling");
            intentAlarm.putExtra("message", message);
            // setPackage restricts the broadcast to this app's own receivers.
            intentAlarm.setPackage(context.getPackageName());
            // The request code is the auction id as a number, which gives each auction its own
            // pending intent; a non-numeric id throws NumberFormatException here. Extras are
            // ignored when pending intents are matched, so cancel finds the alarm set earlier even
            // though this intent's message is empty.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(veilingId), intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (!on) {
                alarmManager.cancel(pendingIntent);
            } else if (time > System.currentTimeMillis() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms())) {
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time, pendingIntent), pendingIntent);
            }
        }

        // true means the reminder string was stored, not that an alarm was scheduled.
        return true;
    }

    /** The start of an auction from its date, "dd-MM-yyyy HH:mm". */
    static Calendar auctionStart(String date) {
        // The positions are fixed: day at 0–1, month at 3–4, year at 6–9, hour at 11–12 and minute
        // at 14–15. The month gets −1 because Calendar months start at 0, and the device's time
        // zone applies. A shorter string throws StringIndexOutOfBoundsException; a non-digit
        // throws NumberFormatException.
        return new GregorianCalendar(Integer.parseInt(date.substring(6, 10)), Integer.parseInt(date.substring(3, 5)) - 1, Integer.parseInt(date.substring(0, 2)), Integer.parseInt(date.substring(11, 13)), Integer.parseInt(date.substring(14, 16)));
    }

    public static boolean updateAuctionAlert(Context context, String veilingId, boolean schedule, boolean on) {
        return setAuctionAlert(context, veilingId, schedule, on);
    }

    /** bcaveilingapp://TYPE?id=ID → appSpecificType TYPE ("object", "open", …), appSpecificId ID. */
    public static HashMap<String, String> parseDeepLink(String uri, Context context) {
        Uri link = Uri.parse(uri);
        HashMap<String, String> result = new HashMap<>();
        result.put("appSpecificType", link.getHost());

        if (link.getQueryParameter("id") != null) {
            // Without an id query parameter the key is left out, so callers read null for
            // appSpecificId.
            result.put("appSpecificId", link.getQueryParameter("id"));
        }

        return result;
    }

    /** A scanned code: an app link as in parseDeepLink, anything else is of type "unknown". */
    public static HashMap<String, String> parseDeepLinkCode(String code, Context context) {
        // Only the app's own scheme is parsed; web links and any other text all give "unknown".
        if (code.startsWith("bcaveilingapp://")) {
            return parseDeepLink(code, context);
        }

        HashMap<String, String> result = new HashMap<>();
        result.put("appSpecificType", "unknown");
        return result;
    }

    /** The link that opens this car in the app. */
    public static String getDeepLinkUrl(Context context, JSONObject car) {
        // Uri.encode escapes characters such as spaces and "&" in the object id, so the link
        // parses back to the same id.
        return "bcaveilingapp://object?id=" + Uri.encode(car.optString("objectID"));
    }

    /** Keeps the link for MainActivity, which opens it after loading (see handleStoredAppLink). */
    public static void saveLoadSource(Context context, HashMap<String, String> params, String source) {
        SharedPreferences.Editor editor = context.getSharedPreferences("settings", 0).edit();
        editor.putString("loadAppSpecificType", params.get("appSpecificType"));
        // putString with a null value removes the key in SharedPreferences, so a link without an
        // id clears any id left over from an earlier link.
        editor.putString("loadAppSpecificId", params.get("appSpecificId"));
        editor.commit();
        trackEvent(context, "Home", source, params.get("appSpecificType"));
    }

    /** A private file (the notes), created empty when missing. */
    public static File getOrCreateFile(Context context, String name) throws IOException {
        File file = new File(context.getFilesDir(), name);
        // createNewFile does nothing when the file already exists, so existing notes keep their
        // content.
        file.createNewFile();
        return file;
    }

    public static void deleteRecursively(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Children go first because File.delete fails on a non-empty directory, and failed deletes
        // are not reported.
        File[] children = file.listFiles();

        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }

        file.delete();
    }

    /** The FileProvider's share directory (cache-path in res/xml/file_paths). */
    public static void clearSharingDirectory(Context context) throws IOException {
        // Removes the directory itself as well as its files; getSharingFile creates it again when
        // needed.
        deleteRecursively(new File(context.getCacheDir(), "sharing"));
    }

    public static File getSharingFile(Activity activity, String fileName) {
        File directory = new File(activity.getCacheDir(), "sharing");
        // mkdirs is needed because clearSharingDirectory removes the directory itself; only the
        // File object is returned, and no file is created.
        directory.mkdirs();
        return new File(directory, fileName);
    }

    /** The short car title, for the share text and the notes. */
    public static String getSharingTitle(JSONObject car) {
        String title = car.optString("titleShort");
        // Example: an empty titleShort with title "Audi A4" gives "Audi A4".
        return title.length() > 0 ? title : car.optString("title");
    }

    public static String buildContactSubject(Context context) {
        return "Vraag over een auto via de " + getAppName(context);
    }

    /** Whether the car's notes hold a general note with text; a deleted note keeps its object with no text. */
    public static boolean hasGeneralNotes(Context context, JSONObject car) {
        // The notes are looked up by carId, and a car with no notes or no generalNotes array gives
        // false.
        JSONObject notes = NotesStore.loadNotes(context).optJSONObject(car.optString("carId"));
        JSONArray generalNotes = notes == null ? null : notes.optJSONArray("generalNotes");
        for (int i = 0; generalNotes != null && i < generalNotes.length(); i++) {
            JSONObject note = generalNotes.optJSONObject(i);
            if (note != null && note.optString("notes").length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Also called from worker threads. */
    public static void trackEvent(Context context, String category, String action, String label) {
        // Example: ("Home", "scan", "object") records "event Home/scan/object"; a null part shows
        // as "null".
        EventRecorder.record("event " + category + "/" + action + "/" + label);
    }

    public static void trackScreen(Context context, String screenName) {
        EventRecorder.record("screen " + screenName);
    }

    /**
     * Rounded to the nearest pixel: 10 dp is 20 px at density 2 and 15 px at density 1.5.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The inverse of dpToPx: 720 px is 360 dp at density 2.
     */
    public static int pxToDp(Context context, int px) {
        // Dividing by the density, then rounding: 15 px at density 1.5 is 10 dp.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * mdpi screens and below, which get the small drawables and a single column.
     */
    public static boolean isLowDensity(Context context) {
        // DENSITY_MEDIUM is 160 dpi, so both ldpi and mdpi devices count as low density.
        return context.getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_MEDIUM;
    }

    /**
     * Phone-size screens: the small and normal size classes.
     */
    public static boolean isSmallScreen(Context context) {
        return screenSizeClass(context) <= Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    /**
     * Tablet-size screens: the large and xlarge size classes.
     */
    public static boolean isLargeScreen(Context context) {
        return screenSizeClass(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isTablet(Context context) {
        return isLargeScreen(context);
    }

    private static int screenSizeClass(Context context) {
        // screenLayout packs several flags, and the mask keeps only the size class. Those
        // constants rise from small to xlarge, which the comparisons above rely on.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * Phones stay in portrait; tablets may rotate.
     */
    public static void lockOrientationIfSmall(Activity activity) {
        if (!isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    // The same values as res/values/colors.xml, which the layouts use.
    private static final int PRIMARY_COLOR = 0xFFF07D00;
    private static final int NAVY_COLOR = 0xFF1C2D4F;
    private static final int RED_COLOR = 0xFFE74C3C;
    private static final int GREY_TEXT_COLOR = 0xFF888888;
    /** The "you are the highest bidder" green that BiddingFragment and StageActivity also use. */
    private static final int GREEN_COLOR = 0xFF27AE60;

    public static int getPrimaryColor() {
        return PRIMARY_COLOR;
    }

    public static int getPrimaryColorValue() {
        return getPrimaryColor();
    }

    public static int getThemeColor() {
        return getPrimaryColor();
    }

    public static int getNavyColor() {
        return NAVY_COLOR;
    }

    public static int getHeaderColor() {
        return NAVY_COLOR;
    }

    public static int getValueColor() {
        return NAVY_COLOR;
    }

    public static int getRedColor() {
        return RED_COLOR;
    }

    /**
     * For HTML font tags: "#e74c3c".
     */
    public static String getRedColorHex() {
        // The mask drops the alpha byte, and %06x pads the rest to six lowercase hex digits.
        return String.format("#%06x", RED_COLOR & 0xFFFFFF);
    }

    public static int getGreyTextColor() {
        return GREY_TEXT_COLOR;
    }

    /**
     * The app's regular font.
     */
    public static void applyLinkStyle(Context context, TextView textView) {
        applyLinkStyleBold(context, textView, false);
    }

    /**
     * The app's regular or bold font.
     */
    public static void applyLinkStyleBold(Context context, TextView textView, boolean bold) {
        // The context is not used; only the system default typefaces are applied.
        textView.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    public static void applyLinkStyleLight(Context context, TextView textView) {
        textView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    public static void applyFont(Activity activity, TextView textView, boolean bold) {
        applyLinkStyleBold(activity, textView, bold);
    }

    public static void applyTextStyle(Activity activity, TextView textView, boolean bold) {
        applyLinkStyleBold(activity, textView, bold);
    }

    public static void applyCaptionStyle(Activity activity, TextView textView) {
        applyLinkStyle(activity, textView);
    }

    public static void applyTextSizeAndStyle(Context context, TextView textView, float sizeSp, boolean bold) {
        // The size is in sp, so it follows the user's font-size setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        applyLinkStyleBold(context, textView, bold);
    }

    /**
     * Styles every TextView passed, and every TextView inside a passed container. Other views,
     * and views a layout lacks (null), are skipped.
     */
    public static void applyLinkStyleToViews(Context context, boolean bold, View... views) {
        for (View view : views) {
            // The recursion follows nested containers to any depth. A null entry fails both
            // instanceof checks and is skipped.
            if (view instanceof TextView) {
                applyLinkStyleBold(context, (TextView) view, bold);
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    applyLinkStyleToViews(context, bold, group.getChildAt(i));
                }
            }
        }
    }

    public static void applyPlainLinkStyleToViews(Context context, View... views) {
        applyLinkStyleToViews(context, false, views);
    }

    /**
     * The screen title: bold, navy.
     */
    public static void styleTitleBar(Activity activity, TextView titleView) {
        applyLinkStyleBold(activity, titleView, true);
        titleView.setTextColor(getNavyColor());
    }

    public static void finishWithAnimation(Activity activity) {
        activity.finish();
        // overridePendingTransition only affects this close when it follows finish directly, so
        // the order of these two calls matters.
        overrideTransition(activity, true);
    }

    public static void finishActivity(Activity activity) {
        finishWithAnimation(activity);
    }

    /**
     * The transition when a screen closes: the screen below fades in while this one slides out to
     * the right. Without animation the switch is immediate.
     */
    public static void overrideTransition(Activity activity, boolean animated) {
        if (animated) {
            activity.overridePendingTransition(R.anim.animation_fade_in, R.anim.push_out_right);
        } else {
            // Passing 0 for both animations turns both off.
            activity.overridePendingTransition(0, 0);
        }
    }

    public static void applyBackTransition(Activity activity, boolean animated) {
        overrideTransition(activity, animated);
    }

    public static void onNavigateBack(Activity activity, boolean animated) {
        overrideTransition(activity, animated);
    }

    /**
     * The transition when a screen opens, called from its onCreate: it slides in from the right
     * over the screen below.
     */
    public static void overrideTransitionDefault(Activity activity) {
        activity.overridePendingTransition(R.anim.pull_in_right, 0);
    }

    public static void prepareWindow(Activity activity) {
        overrideTransitionDefault(activity);
    }

    public static void initActivity(Activity activity) {
        lockOrientationIfSmall(activity);
    }

    /**
     * Both onCreate steps. SearchFieldsActivity calls it first (then prepareWindow) and
     * SearchResultsActivity second (after initActivity), so it does both jobs.
     */
    public static void prepareActivity(Activity activity) {
        lockOrientationIfSmall(activity);
        overrideTransitionDefault(activity);
    }

    public static void setTransparentWindow(Activity activity) {
        // The transparent drawable replaces the window background, so whatever lies behind shows
        // through wherever the layout draws nothing.
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Every AlertDialog.Builder in the app is built on this context.
     */
    public static Context getDialogContext(Context context) {
        // Wrapping the caller's context in the dialog theme makes dialogs look the same whatever
        // the activity's own theme.
        return new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
    }

    /**
     * A builder on the dialog context with the message; a null or empty title shows no title.
     */
    private static AlertDialog.Builder dialogBuilder(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext(context));
        // Both null and "" skip setTitle, so no empty title bar appears.
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        return builder.setMessage(message);
    }

    public static void showMessageDialog(Context context, String message) {
        // A null listener on OK means the button just closes the dialog.
        dialogBuilder(context, null, message).setPositiveButton("OK", null).create().show();
    }

    public static void showMessage(Context context, String message) {
        showMessageDialog(context, message);
    }

    /**
     * An empty title shows no title. The returned dialog is already showing.
     */
    public static AlertDialog showDialog(Activity activity, String title, String message, DialogInterface.OnClickListener onOk) {
        AlertDialog dialog = dialogBuilder(activity, title, message).setPositiveButton("OK", onOk).create();
        dialog.show();
        return dialog;
    }

    public static void showConfirmDialog(Activity activity, String title, String message, String okLabel, DialogInterface.OnClickListener onOk) {
        // Cancel has no listener, so it only dismisses the dialog.
        dialogBuilder(activity, title, message).setPositiveButton(okLabel, onOk).setNegativeButton("Annuleren", null).create().show();
    }

    /**
     * A spinner with a message. With onCancel an "Annuleren" button calls it. cancelable lets the
     * back key close the dialog; cancelOnTouchOutside also a tap outside it.
     */
    public static AlertDialog showLoadingDialog(Activity activity, String message, DialogInterface.OnClickListener onCancel, boolean cancelable, boolean cancelOnTouchOutside) {
        // The views are built on the themed context so the spinner and text follow the dialog
        // theme, while sizes use the activity's density.
        Context dialogContext = getDialogContext(activity);

        LinearLayout layout = new LinearLayout(dialogContext);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = dpToPx(activity, 20);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(dialogContext);
        layout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView messageView = new TextView(dialogContext);
        messageView.setText(message);
        applyTextSizeAndStyle(activity, messageView, 16, false);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.leftMargin = dpToPx(activity, 16);
        layout.addView(messageView, messageParams);

        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setView(layout).setCancelable(cancelable);
        if (onCancel != null) {
            builder.setNegativeButton("Annuleren", onCancel);
        }
        AlertDialog dialog = builder.create();
        // Set on the created dialog because the builder has no such option.
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.show();
        return dialog;
    }

    public static void showGenericError(Activity activity) {
        showMessageDialog(activity, "Er is een fout opgetreden. Probeer het later nog eens.");
    }

    /**
     * For a link this version cannot handle: offers the app's store page, in the Play Store app or
     * else in the browser.
     */
    public static void showUpdateDialog(final Activity activity) {
        AlertDialog.Builder builder = dialogBuilder(activity, null, "Deze code vraagt om een nieuwere versie van de app. Wilt u de app nu updaten?")
                .setNegativeButton("Annuleren", null)
                .setPositiveButton("Updaten", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppRater.openStoreListing(activity);
                    }
                });
        builder.create().show();
    }

    /**
     * Dutch notation: dots group thousands, a comma separates decimals. Whole amounts get no
     * decimals, others exactly `decimals`: 12500 gives "12.500", 12500.5 with 2 gives
     * "12.500,50".
     */
    private static String formatAmount(double amount, int decimals) {
        // Math.rint returns the nearest whole number, so amount equals it only when the amount is
        // whole. 12500.0 prints "12.500" even with 2 decimals, and 0.5 with 2 decimals gives
        // "0,50".
        return dutchFormat(amount != Math.rint(amount) ? decimals : 0).format(amount);
    }

    /**
     * Dutch notation with exactly `decimals` decimals, none for 0.
     */
    private static DecimalFormat dutchFormat(int decimals) {
        // Example: 2 decimals give the pattern "#,##0.00" and 0 gives "#,##0"; a negative count
        // behaves like 0.
        StringBuilder pattern = new StringBuilder("#,##0");
        if (decimals > 0) {
            pattern.append('.');
            for (int i = 0; i < decimals; i++) {
                pattern.append('0');
            }
        }
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale("nl", "NL"));
        // The separators are set explicitly rather than taken from the locale, so the output does
        // not depend on the platform's locale data.
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        DecimalFormat format = new DecimalFormat(pattern.toString(), symbols);
        // HALF_UP rounds halves away from zero, so 0.5 with 0 decimals gives "1", where the
        // default HALF_EVEN would give "0".
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    /**
     * A price sent by the server as a plain number ("12500", "12500.50") in Dutch notation, with
     * "€ " in front when withSymbol is set: "€ 12.500". Text that is not a number ("-") comes back
     * unchanged.
     */
    public static String formatPriceString(String value, int decimals, boolean withSymbol) {
        double amount;
        try {
            // trim allows spaces around the number. Double.parseDouble also accepts forms such as
            // "1e3", which prints as "1.000".
            amount = Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return value;
        }
        String text = formatAmount(amount, decimals);
        return withSymbol ? "€ " + text : text;
    }

    /**
     * An empty symbol gives the bare number: 12500 gives "12.500"; with "€", "€ 12.500".
     */
    public static String formatCurrency(Double amount, int decimals, String symbol) {
        String text = formatAmount(amount, decimals);
        if (symbol == null || symbol.length() == 0) {
            return text;
        }
        // The symbol and the number are joined by a single space.
        return symbol + " " + text;
    }

    public static String formatEuro(int amount, int decimals) {
        // Example: formatEuro(12500, 2) gives "€ 12.500", since a whole amount gets no decimals.
        return formatCurrency((double) amount, decimals, "€");
    }

    /**
     * Typed decimal input in Dutch notation with exactly `decimals` decimals: "1250", "1.250" and
     * "1250,5" give "1.250,00", "1.250,00" and "1.250,50". A comma is the decimal separator; dots
     * count as thousands separators when there is a comma or when they split off groups of three
     * digits, and otherwise as the decimal point ("12.5"). Text that is no number comes back
     * unchanged.
     */
    public static String formatNumber(String input, int decimals) {
        String normalized = input.trim();
        if (normalized.indexOf(',') >= 0) {
            // With a comma present every dot is dropped and the comma becomes the point: "1.250,5"
            // becomes "1250.5".
            normalized = normalized.replace(".", "").replace(',', '.');
        } else if (normalized.matches("\\d{1,3}(\\.\\d{3})+")) {
            normalized = normalized.replace(".", "");
        }
        double value;
        try {
            value = Double.parseDouble(normalized);
        } catch (NumberFormatException e) {
            return input;
        }
        // Unlike formatAmount, this always prints exactly `decimals` decimals, whole numbers
        // included.
        return dutchFormat(decimals).format(value);
    }

    /**
     * The search-filter keys shown to the user, in display order, with their labels. Ids
     * (merkId, vestiging, ...), description and the agent's own settings are left out.
     */
    private static final String[][] FILTER_LABELS = {
            {"soort", "Soort"},
            {"merk", "Merk"},
            {"model", "Model"},
            {"brandstof", "Brandstof"},
            {"kleur", "Kleur"},
            {"transmissie", "Transmissie"},
            {"onlyAutomaticTransmission", "Enkel automaten"},
            {"kilometerstand", "Kilometerstand"},
            {"car_age", "Jaren oud"},
            {"veiling", "Veiling"},
            {"veiling_date", "Veilingdatum"},
    };

    /**
     * The value of one filter as shown, or "" when it is not set. The automatic-only filter
     * counts only when it is "1".
     */
    private static String filterDisplayValue(JSONObject filters, String key) {
        // optString gives "" for a missing key, so an unset filter is "" after the trim.
        String value = filters.optString(key).trim();
        if (key.equals("onlyAutomaticTransmission")) {
            return value.equals("1") ? "Ja" : "";
        }
        return value;
    }

    /**
     * The set filter values joined: "Audi, A4, Benzine". Used as an agent's default description.
     */
    public static String joinValues(JSONObject filters, String separator) {
        ArrayList<String> parts = new ArrayList<>();
        for (String[] filter : FILTER_LABELS) {
            String value = filterDisplayValue(filters, filter[0]);
            if (value.length() > 0) {
                // For the automatic-only filter the label goes in instead of "Ja". Example:
                // {merk=Audi, onlyAutomaticTransmission=1} with ", " gives "Audi, Enkel
                // automaten". The order follows FILTER_LABELS, not the JSON.
                parts.add(filter[0].equals("onlyAutomaticTransmission") ? filter[1] : value);
            }
        }
        return TextUtils.join(separator, parts);
    }

    /**
     * One "label: value" line per set filter of a search agent, e.g. "Merk: Audi" and "Kilometerstand:
     * 10.000 km-50.000 km". An agent without filters matches everything: "Alle kavels".
     */
    public static String buildCarDescription(JSONObject agent, String separator) {
        ArrayList<String> lines = new ArrayList<>();
        for (String[] filter : FILTER_LABELS) {
            String value = filterDisplayValue(agent, filter[0]);
            if (value.length() > 0) {
                // Example: {merk=Audi, onlyAutomaticTransmission=1} with "\n" gives two lines,
                // "Merk: Audi" and "Enkel automaten: Ja".
                lines.add(filter[1] + ": " + value);
            }
        }
        if (lines.isEmpty()) {
            return "Alle kavels";
        }
        return TextUtils.join(separator, lines);
    }

    /**
     * The car's title, optionally followed by its licence plate in brackets and its auction:
     * "Audi A4 Avant (12-ABC-3) - Veiling 12 mei".
     */
    public static String buildTitle(JSONObject car, boolean withLicence, boolean withAuction) {
        String title = car.optString("title");
        String licence = car.optString("licenceNrForDisplay");
        // optString gives "" for missing keys, so an absent plate adds no empty brackets and an
        // absent auction adds no dash.
        if (withLicence && licence.length() > 0) {
            title += " (" + licence + ")";
        }
        String auction = car.optString("veilingName");
        if (withAuction && auction.length() > 0) {
            title += " - " + auction;
        }
        return title;
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    // Result card and summary row: the card (800, tag = car) holds the photo (802, tag = car), a
    // title line with favourite star and, on the summary row, the notes icon (814), the auction
    // line and the bid area (804, tag = car). The bid area holds the bid lines, the limit-price
    // notice (815) and the "Bieden" button (812, tag = car). The other ids only find views again.
    private static final int CARD_TITLE_ID = 805;
    /**
     * These ids are found with findViewById inside a single card only, so every card can reuse
     * them.
     */
    private static final int CARD_FAVORITE_ID = 806;
    private static final int CARD_AUCTION_ID = 807;

    /**
     * Builds one page of result cards into the container. Cards go in rows of `columns` (at
     * least one). With sortAsc, a header row (AlertRowLayout) for the auction goes before the
     * first car of each auction; previousVeilingId carries the last auction over from the page
     * before, so a page that continues an auction starts without a header. With summaryRow
     * (the detail screen) the card is a horizontal row with a notes icon. An initial list clears
     * the container first.
     *
     * Returns rowHashMap (objectID to card), veilingViews (the header rows added),
     * resultCount and startResultsAt as Strings (the offset of the next page: past the cars shown,
     * or the result count once a page comes back short) and previousVeilingId when a car carried
     * an auction id.
     *
     * carListener and listType are not needed by the views built here.
     */
    public static Hashtable<String, Object> buildResultViews(Activity activity, View.OnClickListener listener, CarDetailListener carListener, int containerId,
                                                             HashMap<String, Object> response, boolean initial, int startAt, int pageSize, int resultTextId,
                                                             int listType, boolean summaryRow, boolean sortAsc, String previousVeilingId,
                                                             ItemActionListener itemActionListener, int columns, boolean alertsEnabled) {
        // The id must name a LinearLayout in the activity's layout, or the cast fails.
        LinearLayout container = (LinearLayout) activity.findViewById(containerId);
        if (initial) {
            // Without initial, the page is appended after the cards already shown.
            container.removeAllViews();
        }

        JSONArray objects = (JSONArray) response.get("objects");
        if (objects == null) {
            objects = new JSONArray();
        }
        Object count = response.get("resultCount");
        // The count may arrive as an Integer or a String, so it goes through String.valueOf. A
        // missing count falls back to the cars on this page, and a non-numeric one throws
        // NumberFormatException.
        int resultCount = count != null ? Integer.parseInt(String.valueOf(count)) : objects.length();

        if (resultTextId != 0) {
            TextView resultText = (TextView) activity.findViewById(resultTextId);
            // Example: 1 gives "1 kavel gevonden", and 12 gives "12 kavels gevonden".
            resultText.setText(resultCount == 1 ? "1 kavel gevonden" : resultCount + " kavels gevonden");
            resultText.setVisibility(View.VISIBLE);
        }

        // A column count of 0 or less is treated as one.
        int perRow = Math.max(1, columns);
        int gap = dpToPx(activity, 5);
        HashMap<String, Object> rowHashMap = new HashMap<>();
        ArrayList<AlertRowLayout> veilingViews = new ArrayList<>();
        String lastVeilingId = previousVeilingId;
        LinearLayout gridRow = null;
        int cardsInRow = 0;

        for (int i = 0; i < objects.length(); i++) {
            JSONObject car = objects.optJSONObject(i);
            if (car == null) {
                continue;
            }

            String veilingId = car.optString("veilingId");
            if (veilingId.length() > 0) {
                // A header appears only when getVeilingInfo knows the auction. An unknown auction
                // gets no header, yet it still becomes lastVeilingId, so its later cars get none
                // either. Without sortAsc no headers appear at all.
                if (sortAsc && !veilingId.equals(lastVeilingId)) {
                    Hashtable<String, String> veilingInfo = getVeilingInfo(activity, veilingId);
                    if (veilingInfo != null) {
                        AlertRowLayout header = new AlertRowLayout(activity, veilingInfo, itemActionListener, alertsEnabled);
                        container.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        veilingViews.add(header);
                        // Cards after a header start a new row.
                        gridRow = null;
                    }
                }
                // Cars without a veilingId leave lastVeilingId unchanged, so the next car of the
                // same auction gets no second header.
                lastVeilingId = veilingId;
            }

            LinearLayout card = buildCard(activity, listener, car, summaryRow);
            // With a single column the cards go straight into the container, and a summary row
            // gets no margins.
            if (perRow == 1) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (!summaryRow) {
                    params.setMargins(gap, gap, gap, gap);
                }
                container.addView(card, params);
            } else {
                // Example with 2 columns and 3 cars: the rows are [1, 2] and [3]. The last row
                // keeps a weight sum of 2, so its single card takes half the width instead of
                // stretching.
                if (gridRow == null || cardsInRow == perRow) {
                    gridRow = new LinearLayout(activity);
                    gridRow.setOrientation(LinearLayout.HORIZONTAL);
                    gridRow.setWeightSum(perRow);
                    container.addView(gridRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    cardsInRow = 0;
                }
                // MATCH_PARENT height gives the cards of one row the same height.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                params.setMargins(gap, gap, gap, gap);
                gridRow.addView(card, params);
                cardsInRow++;
            }
            // Keyed by objectID: a car without one gets the key "", and a repeated id keeps only
            // the last card.
            rowHashMap.put(car.optString("objectID"), card);
        }

        // Example: startAt 40, pageSize 20 and 20 cars give 60. A short page of 7 with resultCount
        // 47 gives max(47, 47) = 47, and with resultCount 50 it jumps to 50, so the offset reaches
        // the count once the server sends a short page.
        int nextStart = startAt + objects.length();
        if (objects.length() < pageSize) {
            nextStart = Math.max(nextStart, resultCount);
        }

        Hashtable<String, Object> table = new Hashtable<>();
        table.put("rowHashMap", rowHashMap);
        table.put("veilingViews", veilingViews);
        table.put("resultCount", String.valueOf(resultCount));
        table.put("startResultsAt", String.valueOf(nextStart));
        // Returned only when known, so a page without any auction id and no previousVeilingId
        // passed in leaves the key out.
        if (lastVeilingId != null) {
            table.put("previousVeilingId", lastVeilingId);
        }
        return table;
    }

    public static HashMap<String, Object> buildVeilingList(Activity activity, View.OnClickListener listener, CarDetailListener carListener, int containerId,
                                                           HashMap<String, Object> response, boolean initial, int startAt, int pageSize, int resultTextId,
                                                           int listType, boolean summaryRow, boolean sortAsc, String previousVeilingId,
                                                           ItemActionListener itemActionListener, int columns, boolean alertsEnabled) {
        // Copies the Hashtable into a HashMap with the same entries.
        return new HashMap<>(buildResultViews(activity, listener, carListener, containerId, response, initial, startAt, pageSize, resultTextId,
                listType, summaryRow, sortAsc, previousVeilingId, itemActionListener, columns, alertsEnabled));
    }

    private static LinearLayout buildCard(Activity activity, View.OnClickListener listener, JSONObject car, boolean summaryRow) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(summaryRow ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        card.setId(800);
        card.setBackgroundColor(Color.WHITE);
        // The card, photo, notes icon, bid area and button all share one listener, which tells
        // them apart by view id and reads the car from the tag.
        card.setOnClickListener(listener);

        ImageView photo = new ImageView(activity);
        photo.setId(802);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setOnClickListener(listener);
        LinearLayout.LayoutParams photoParams = summaryRow
                ? new LinearLayout.LayoutParams(dpToPx(activity, 120), dpToPx(activity, 90))
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(activity, 110));
        card.addView(photo, photoParams);

        // Low-density screens get the smaller placeholder drawable.
        int placeholder = isLowDensity(activity) ? R.drawable.placeholder_160 : R.drawable.placeholder_320;
        JSONArray images = car.optJSONArray("images");
        // optString(0) gives "" for an empty array, so a car without images shows only the
        // placeholder.
        String imageUrl = images != null ? images.optString(0) : "";
        if (imageUrl.length() > 0) {
            // Coil loads asynchronously and shows the placeholder until the image arrives in the
            // view.
            Coil.imageLoader(activity).enqueue(new ImageRequest.Builder(activity)
                    .data(Uri.parse(imageUrl))
                    .placeholder(placeholder)
                    .target(photo)
                    .build());
        } else {
            photo.setImageResource(placeholder);
        }

        LinearLayout details = new LinearLayout(activity);
        details.setOrientation(LinearLayout.VERTICAL);
        int padding = dpToPx(activity, 8);
        details.setPadding(padding, padding, padding, padding);
        // In a summary row the details take the width left beside the fixed 120 dp photo;
        // otherwise they sit under the photo at full width.
        card.addView(details, summaryRow
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout titleLine = new LinearLayout(activity);
        titleLine.setOrientation(LinearLayout.HORIZONTAL);
        details.addView(titleLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(activity);
        title.setId(CARD_TITLE_ID);
        title.setTextColor(getNavyColor());
        applyTextSizeAndStyle(activity, title, 14, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Weight 1 lets the title take the room left beside the star and the notes icon, cutting
        // off with an ellipsis after two lines.
        titleLine.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView favorite = new TextView(activity);
        favorite.setId(CARD_FAVORITE_ID);
        favorite.setText("{fa-star}");
        favorite.setTextColor(getPrimaryColor());
        favorite.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        favorite.setPadding(dpToPx(activity, 4), 0, 0, 0);
        // addIcons must come after setText, because it replaces the {fa-…} token in the current
        // text with the glyph.
        Iconify.addIcons(favorite);
        titleLine.addView(favorite, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (summaryRow) {
            TextView notes = new TextView(activity);
            notes.setId(814);
            notes.setText("{fa-sticky-note-o}");
            notes.setTextColor(getNavyColor());
            notes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            notes.setPadding(dpToPx(activity, 8), 0, 0, 0);
            notes.setOnClickListener(listener);
            Iconify.addIcons(notes);
            titleLine.addView(notes, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        TextView auction = new TextView(activity);
        auction.setId(CARD_AUCTION_ID);
        auction.setTextColor(getGreyTextColor());
        applyTextSizeAndStyle(activity, auction, 12, false);
        LinearLayout.LayoutParams auctionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        auctionParams.topMargin = dpToPx(activity, 2);
        details.addView(auction, auctionParams);

        LinearLayout bidArea = new LinearLayout(activity);
        bidArea.setId(804);
        bidArea.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams bidParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bidParams.topMargin = dpToPx(activity, 4);
        details.addView(bidArea, bidParams);

        // Both fill-in calls come last because they find the title, favourite, auction and bid
        // views by id inside the finished card.
        addBidView(activity, car, bidArea, listener);
        bindAuctionItemDetails(activity, card, car);
        return card;
    }

    /**
     * Redraws everything on a card except the bid area: its tags, title, auction line, favourite
     * star and notes icon. A null row (the detail screen passes a missing row on) is left alone.
     */
    public static void bindAuctionItemDetails(Activity activity, ViewGroup row, JSONObject car) {
        if (row == null) {
            return;
        }
        // The car is set as the tag on the card and the photo so a click listener can read it from
        // the tapped view. The title and auction views are cast without a null check, so the row
        // must be one built by buildCard.
        row.setTag(car);
        row.findViewById(802).setTag(car);

        ((TextView) row.findViewById(CARD_TITLE_ID)).setText(car.optString("title"));

        // Only "1" shows the star; otherwise it stays in the layout hidden with GONE.
        row.findViewById(CARD_FAVORITE_ID).setVisibility(car.optString("isFavorite").equals("1") ? View.VISIBLE : View.GONE);

        // Only summary rows have the notes view (814); on a grid card it is null and skipped.
        View notes = row.findViewById(814);
        if (notes != null) {
            notes.setTag(car);
            notes.setVisibility(hasGeneralNotes(activity, car) ? View.VISIBLE : View.GONE);
        }

        // "Veiling 12 mei" over "Sluit op 12-05-2025 14:00"
        ArrayList<String> lines = new ArrayList<>();
        String auctionName = car.optString("veilingName");
        if (auctionName.length() > 0) {
            lines.add(auctionName);
        }
        // The two parts are joined with a space and then trimmed, so one missing part leaves no
        // stray space and two missing parts give no time line at all.
        String time = (car.optString("veilingTimeIndexText") + " " + car.optString("veilingTimeForDisplay")).trim();
        if (time.length() > 0) {
            lines.add(time);
        }
        TextView auction = (TextView) row.findViewById(CARD_AUCTION_ID);
        auction.setText(TextUtils.join("\n", lines));
        // With neither a name nor a time the line is hidden, so it takes no space.
        auction.setVisibility(lines.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public static void updateRowView(Activity activity, ViewGroup row, JSONObject car) {
        bindAuctionItemDetails(activity, row, car);
    }

    /**
     * The bid area of a card, or null when the row has none.
     */
    public static ViewGroup findBidContainer(ViewGroup row) {
        View bidArea = row.findViewById(804);
        // instanceof is false for null, so a row without view 804 gives null rather than a
        // ClassCastException.
        return bidArea instanceof ViewGroup ? (ViewGroup) bidArea : null;
    }

    /**
     * Redraws a card's bid area from the car, with the rules of the bidding screen: the highest
     * bid when shown, else the minimum stake; the own bid, and against the highest bid "U bent
     * hoogste bieder" (green) or "U bent overboden" (red); the limit-price notice (815); and,
     * when the car can be bid on, a "Bieden" button (812) and a tappable area (804) that open
     * bidding. "-", "" and "0" count as no bid.
     */
    public static void addBidView(Activity activity, JSONObject car, ViewGroup bidArea, View.OnClickListener listener) {
        // Cleared first, so redrawing after a bid replaces the lines instead of adding to them.
        bidArea.removeAllViews();
        bidArea.setTag(car);

        boolean canBid = car.optString("showSetBid").equals("1") || car.optString("showSetBidAgent").equals("1");
        if (canBid) {
            bidArea.setOnClickListener(listener);
        } else {
            bidArea.setOnClickListener(null);
            // setOnClickListener(null) leaves the view clickable, so clickable is switched off
            // separately to stop the area from taking taps.
            bidArea.setClickable(false);
        }

        boolean showHighestBid = car.optString("showHighestBid").equals("1");
        String highestBid = car.optString("highestBid");
        String userBid = car.optString("userBid");
        int highest = parseBid(highestBid);
        int own = parseBid(userBid);
        String priceStart = car.optString("priceStart");

        // The minimum stake shows only when no highest bid is shown, so at most one of these two
        // lines appears.
        if (showHighestBid && highest > 0) {
            addBidLine(activity, bidArea, "Hoogste bod: " + formatPriceString(highestBid, 2, true), getNavyColor(), true);
        } else if (priceStart.length() > 0 && !priceStart.equals("0")) {
            addBidLine(activity, bidArea, "Inzet: " + formatPriceString(priceStart, 2, true), getNavyColor(), false);
        }

        if (car.optString("showOwnBid").equals("1") && own > 0) {
            addBidLine(activity, bidArea, "Uw bod: " + formatPriceString(userBid, 2, true), getNavyColor(), false);
            if (showHighestBid && highest > 0) {
                // Bids are compared as whole euros after parseBid, so a highest bid of 12500 and
                // an own bid of 12500.75 both become 12500 and the user counts as highest bidder.
                // Example: highest "12500" and own "12000" give "Hoogste bod: € 12.500", "Uw bod:
                // € 12.000" and the red "U bent overboden".
                if (own >= highest) {
                    addBidLine(activity, bidArea, "U bent hoogste bieder", GREEN_COLOR, true);
                } else {
                    addBidLine(activity, bidArea, "U bent overboden", getRedColor(), true);
                }
            }
        }

        if (car.optString("isLimitReached").equals("1")) {
            // addBidLine returns the line so the id, listener and icon can be added; addIcons
            // turns the leading token into the info glyph.
            TextView limit = addBidLine(activity, bidArea, "{fa-info-circle} Limietprijs gehaald", getPrimaryColor(), false);
            limit.setId(815);
            limit.setOnClickListener(listener);
            Iconify.addIcons(limit);
        }

        if (canBid) {
            TextView bidButton = new TextView(activity);
            bidButton.setId(812);
            // Tagged with the car, like the area, so the shared listener knows which car to bid
            // on.
            bidButton.setTag(car);
            bidButton.setText("Bieden");
            bidButton.setTextColor(Color.WHITE);
            bidButton.setBackgroundColor(getPrimaryColor());
            bidButton.setGravity(Gravity.CENTER);
            applyTextSizeAndStyle(activity, bidButton, 13, true);
            int padding = dpToPx(activity, 6);
            bidButton.setPadding(padding, padding, padding, padding);
            bidButton.setOnClickListener(listener);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dpToPx(activity, 6);
            bidArea.addView(bidButton, params);
        }
    }

    public static void updateBidContainer(Activity activity, JSONObject car, ViewGroup bidArea, View.OnClickListener listener) {
        addBidView(activity, car, bidArea, listener);
    }

    private static int parseBid(String bid) {
        try {
            // The cast truncates, so "12500.75" gives 12500. "-" and "" throw and give 0, and
            // values beyond the int range clamp to Integer.MAX_VALUE.
            return (int) Double.parseDouble(bid);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static TextView addBidLine(Context context, ViewGroup bidArea, String text, int color, boolean bold) {
        // Every bid line is 13 sp at full width; the caller adds any id or listener to the
        // returned view.
        TextView line = new TextView(context);
        line.setText(text);
        line.setTextColor(color);
        applyTextSizeAndStyle(context, line, 13, bold);
        bidArea.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return line;
    }

    /**
     * Redraws an auction header row from its (replaced) veilingInfo, e.g. after registering.
     */
    public static void refreshVeilingHeader(Activity activity, AlertRowLayout row) {
        // refresh reads the current veilingInfo but keeps the row's original veilingId.
        row.refresh();
    }

    /**
     * The damage tab's list, from the car's damageReport.damageItems: one entry per damage with
     * groupNo, incidentNo, isAcceptable ("1"/"0" become "true"/"false"), imageArray and
     * itemArray. imageArray holds one HashMap per photo of the damage's images
     * ({imageURL, imageItemForDisplay}): imageUrl, plus imageItemForDisplay when the photo has
     * one; a damage without photos gets one entry whose imageUrl is noImageUrl. itemArray holds
     * the damaged part: partName, damageType, remarks, positionX and positionY (fractions of the
     * floor plan) and damageBlueprintImageId. Damages of one group (groupNo) are put next to each
     * other, the groups in the order they first appear.
     */
    public static ArrayList<JSONObject> buildDamageReportList(Context context, JSONObject car, String noImageUrl) {
        ArrayList<String> groupOrder = new ArrayList<>();
        HashMap<String, ArrayList<JSONObject>> groups = new HashMap<>();

        JSONObject damageReport = car.optJSONObject("damageReport");
        JSONArray damageItems = damageReport != null ? damageReport.optJSONArray("damageItems") : null;
        if (damageItems != null) {
            for (int i = 0; i < damageItems.length(); i++) {
                JSONObject item = damageItems.optJSONObject(i);
                // Entries that are not objects are skipped.
                if (item == null) {
                    continue;
                }
                String groupNo = item.optString("groupNo");
                JSONObject damage = new JSONObject();
                try {
                    damage.put("groupNo", groupNo);
                    damage.put("incidentNo", item.optString("incidentNo"));
                    // Anything other than "1", a missing value included, becomes "false".
                    damage.put("isAcceptable", item.optString("isAcceptable").equals("1") ? "true" : "false");

                    JSONArray imageArray = new JSONArray();
                    JSONArray images = item.optJSONArray("images");
                    if (images != null) {
                        for (int j = 0; j < images.length(); j++) {
                            JSONObject image = images.optJSONObject(j);
                            // Photos without a URL are dropped before the placeholder check, so a
                            // damage whose images all lack URLs still gets the noImageUrl entry.
                            if (image == null || image.optString("imageURL").length() == 0) {
                                continue;
                            }
                            HashMap<String, Object> imageEntry = new HashMap<>();
                            imageEntry.put("imageUrl", image.optString("imageURL"));
                            String tip = image.optString("imageItemForDisplay");
                            if (tip.length() > 0) {
                                imageEntry.put("imageItemForDisplay", tip);
                            }
                            imageArray.put(imageEntry);
                        }
                    }
                    if (imageArray.length() == 0) {
                        HashMap<String, Object> placeholder = new HashMap<>();
                        placeholder.put("imageUrl", noImageUrl);
                        imageArray.put(placeholder);
                    }
                    damage.put("imageArray", imageArray);

                    JSONObject part = new JSONObject();
                    // Missing keys become "", so every part carries all six keys, and the
                    // positions stay strings.
                    for (String key : new String[]{"partName", "damageType", "remarks", "positionX", "positionY", "damageBlueprintImageId"}) {
                        part.put(key, item.optString(key));
                    }
                    JSONArray itemArray = new JSONArray();
                    itemArray.put(part);
                    damage.put("itemArray", itemArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A damage whose JSON could not be built is left out, and its group is not
                    // registered by it.
                    continue;
                }

                // The first damage of a group fixes that group's place. Example: damages in groups
                // "2", "1", "2" come out as the first 2, the second 2, then the 1.
                if (!groups.containsKey(groupNo)) {
                    groupOrder.add(groupNo);
                    groups.put(groupNo, new ArrayList<JSONObject>());
                }
                groups.get(groupNo).add(damage);
            }
        }

        ArrayList<JSONObject> damages = new ArrayList<>();
        for (String groupNo : groupOrder) {
            damages.addAll(groups.get(groupNo));
        }
        return damages;
    }

    /**
     * Shows the stored filter value in the row. With autoSelect, a value that is the id of one of
     * the row's JSON choices (branch, automatic-only) is shown as that choice's title.
     */
    public static void showFilterValue(HashMap<String, String> filters, FieldPickerHandler handler, String key, boolean autoSelect) {
        String value = filters.get(key);
        if (value == null) {
            // A missing filter shows as empty text.
            value = "";
        }
        JSONArray choices = handler.getJsonChoices();
        if (autoSelect && choices != null && value.length() > 0) {
            for (int i = 0; i < choices.length(); i++) {
                JSONObject choice = choices.optJSONObject(i);
                // The first choice with a matching id wins, and with no match the raw value is
                // shown. Example: value "3" with choices [{id "3", title "Branch A"}] shows
                // "Branch A".
                if (choice != null && choice.optString("id").equals(value)) {
                    value = choice.optString("title");
                    break;
                }
            }
        }
        handler.getValueView().setText(value);
    }

    /**
     * One agenda row: a day header when showDay (dayBottomMargin px below it), then the auction's
     * AlertRowLayout, no wider than maxWidth px and centred. cols is not needed here: the row
     * lays out its own buttons.
     */
    public static AlertRowLayout addAgendaItem(Context context, Activity activity, Hashtable<String, String> auction, LinearLayout layout,
                                               ItemActionListener listener, boolean showDay, int dayBottomMargin, int maxWidth, int cols,
                                               boolean alertsEnabled) {
        if (showDay) {
            TextView dayView = new TextView(context);
            dayView.setText(auction.get("dayFriendlyV2"));
            dayView.setTextColor(getNavyColor());
            applyTextSizeAndStyle(context, dayView, 16, true);
            LinearLayout.LayoutParams dayParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 16 dp above the header separates the days, while the bottom margin is in px as the
            // caller passes it.
            dayParams.setMargins(dpToPx(context, 13), dpToPx(context, 16), dpToPx(context, 13), dayBottomMargin);
            layout.addView(dayView, dayParams);
        }

        AlertRowLayout row = new AlertRowLayout(activity, auction, listener, alertsEnabled);
        // The row sits inside a BoundedLinearLayout given maxWidth; the wrapper is centred and the
        // row fills it.
        BoundedLinearLayout bounds = new BoundedLinearLayout(context, maxWidth, 0);
        bounds.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams boundsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        boundsParams.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(bounds, boundsParams);
        // The row itself is returned, not its wrapper, so the caller can call setAlert or refresh
        // on it.
        return row;
    }
}
