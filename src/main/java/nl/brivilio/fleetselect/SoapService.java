/*
 * Sends SOAP calls to a web service over HTTPS and turns the XML replies into JSON result objects.
 * A call passes from callService through callServiceWithIdentifier to callServiceAtUrl, which
 * builds the envelope from the caller's parameters plus service credentials. startRequest then
 * runs a SoapRequestTask on a new thread, and that task calls performRequest to post the envelope,
 * optionally write a cache file, extract the method's result object and wrap it in a status map.
 * buildCredentialParams supplies the logged-in user's name and password from Hawk storage for
 * callers to pass in.
 */
package nl.brivilio.fleetselect;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import com.orhanobut.hawk.Hawk;

import nl.brivilio.json.MBJSONException;
import nl.brivilio.json.MBJSONObject;
import nl.brivilio.json.XmlToJsonConverter;

public class SoapService {
    /**
     * Each credential is added only when the user is logged in and the value exists in Hawk; a
     * logged-out user yields an empty list.
     */
    protected static ArrayList<androidx.core.util.Pair<String, String>> buildCredentialParams(Context context) {
        ArrayList<androidx.core.util.Pair<String, String>> arrayList = new ArrayList<>();

        if (FleetApi.isLoggedIn(context) && Hawk.contains("username")) {
            arrayList.add(new androidx.core.util.Pair<>("usrLoginName", (String) Hawk.get("username")));
        }

        if (FleetApi.isLoggedIn(context) && Hawk.contains("password")) {
            arrayList.add(new androidx.core.util.Pair<>("usrPassword", (String) Hawk.get("password")));
        }

        return arrayList;
    }

    // Builds the SOAP envelope up to and including the parameters; the caller closes the method element and envelope.
    private static String buildEnvelopeStart(String methodName, ArrayList<androidx.core.util.Pair<String, String>> arrayList) {
        // The method element lives in the tempuri.org namespace, matching the SOAPAction prefix
        // used in performRequest.
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Header /><v:Body><" + methodName + " xmlns=\"http://tempuri.org/\">";
        // These pairs are appended to the caller's own list, so reusing one list for a second call
        // adds them again.
        arrayList.add(new androidx.core.util.Pair<>("wsLoginName", "YOUR_WS_LOGIN_NAME"));
        arrayList.add(new androidx.core.util.Pair<>("wsPassword", "YOUR_WS_PASSWORD"));

        for (androidx.core.util.Pair<String, String> next : arrayList) {
            // Values are XML-escaped but element names are inserted as given. A null value becomes
            // the text "null" through String.valueOf. Example: value a&b is written as a&amp;b.
            envelope = envelope + "<" + next.first + ">" + escapeXml(String.valueOf(next.second)) + "</" + next.first + ">";
        }

        return envelope;
    }

    /**
     * Replaces the five XML special characters with their entities. Example: "x<'y'" becomes
     * "x&lt;&apos;y&apos;".
     */
    private static String escapeXml(String value) {
        StringBuilder sb = new StringBuilder(value.length());

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);

            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Returns a map that always has "status". A value of "ok" comes with "resultDict" and, when
     * given, "requestIdentifier"; "failed" is set for any network, parse or extraction problem.
     */
    static HashMap<String, Object> performRequest(String envelope, String soapAction, String cacheFilePath, String serviceUrl, boolean saveRawResponse, String requestIdentifier) {
        InputStream inputStream = null;
        Object obj = null;
        HttpsURLConnection httpsURLConnection = null;

        try {
            httpsURLConnection = (HttpsURLConnection) new URL(serviceUrl).openConnection();
            httpsURLConnection.setDoOutput(true);
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setUseCaches(false);
            httpsURLConnection.setConnectTimeout(30000);
            // Connecting may take 30 seconds, but reading the reply may take up to 10 minutes
            // (600000 ms).
            httpsURLConnection.setReadTimeout(600000);
            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setRequestProperty("Accept", "*/*");
            httpsURLConnection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            httpsURLConnection.setRequestProperty("SOAPAction", "http://tempuri.org/" + soapAction);
            DataOutputStream dataOutputStream = new DataOutputStream(httpsURLConnection.getOutputStream());
            dataOutputStream.write(envelope.getBytes("UTF-8"));
            dataOutputStream.flush();
            dataOutputStream.close();
            inputStream = httpsURLConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder sb = new StringBuilder();

            while (true) {
                String readLine = bufferedReader.readLine();

                if (readLine == null) {
                    break;
                }

                sb.append(readLine);
                // readLine strips line endings, so every line is rejoined with CRLF before
                // conversion.
                sb.append("\r\n");
            }

            bufferedReader.close();
            String response = sb.toString();

            // Raw mode caches the full XML text before any parsing, so the file is written even if
            // extraction later fails.
            if (cacheFilePath != null && saveRawResponse) {
                File file = new File(cacheFilePath);
                // createNewFile does nothing if the file exists, and FileOutputStream then
                // truncates it, so old content is replaced.
                file.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(file);

                try {
                    // getBytes() uses the platform default charset, not the UTF-8 used to read the
                    // reply.
                    fileOutputStream.write(response.getBytes());
                } finally {
                    fileOutputStream.close();
                }
            }

            MBJSONObject result = XmlToJsonConverter.convert(response);

            // Walks soap:Envelope, soap:Body, then <action>Response and <action>Result. With
            // action "GetList" the keys are "GetListResponse" and "GetListResult". Any missing
            // level leaves obj null, giving status "failed".
            if (result != null && (result = result.optJSONObject("soap:Envelope")) != null && (result = result.optJSONObject("soap:Body")) != null && (result = result.optJSONObject(soapAction + "Response")) != null && (result = result.optJSONObject(soapAction + "Result")) != null) {
                // In JSON mode the result is cached only when it has no status or an empty status.
                if (cacheFilePath != null && ((!result.has("status") || result.optString("status").equals("")) && !saveRawResponse)) {
                    File file2 = new File(cacheFilePath);
                    file2.createNewFile();
                    String resultJson = result.toString();
                    FileOutputStream fileOutputStream2 = new FileOutputStream(file2);

                    try {
                        fileOutputStream2.write(resultJson.getBytes());
                    } finally {
                        fileOutputStream2.close();
                    }
                }

                obj = result;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MBJSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // On the success path the reader has already closed this stream; the close here covers
            // the failure paths.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }

        HashMap<String, Object> hashMap = new HashMap<>();

        if (obj == null) {
            hashMap.put("status", "failed");
        } else {
            hashMap.put("status", "ok");

            if (requestIdentifier != null) {
                hashMap.put("requestIdentifier", requestIdentifier);
            }

            hashMap.put("resultDict", obj);
        }

        return hashMap;
    }

    /**
     * Each request gets its own new thread; nothing limits how many run at once.
     */
    private static void startRequest(Activity activity, Context context, String envelope, String soapAction, ApiResponseCallback apiResponseCallback, int requestCode, String cacheFilePath, String serviceUrl, String requestIdentifier) {
        new Thread(new SoapRequestTask(envelope, soapAction, cacheFilePath, serviceUrl, requestIdentifier, apiResponseCallback, activity, requestCode)).start();
    }

    /**
     * Uses no request identifier, so the result map carries no "requestIdentifier".
     */
    protected static void callService(Activity activity, Context context, String methodName, ArrayList<androidx.core.util.Pair<String, String>> arrayList, ApiResponseCallback apiResponseCallback, int requestCode, String cacheFilePath) {
        callServiceWithIdentifier(activity, context, methodName, arrayList, apiResponseCallback, requestCode, cacheFilePath, null);
    }

    protected static void callServiceWithIdentifier(Activity activity, Context context, String methodName, ArrayList<androidx.core.util.Pair<String, String>> arrayList, ApiResponseCallback apiResponseCallback, int requestCode, String cacheFilePath, String requestIdentifier) {
        // The target URL comes from FleetApi.getApiUrl for the given context.
        callServiceAtUrl(activity, context, methodName, arrayList, apiResponseCallback, requestCode, cacheFilePath, FleetApi.getApiUrl(context), requestIdentifier);
    }

    protected static void callServiceAtUrl(Activity activity, Context context, String methodName, ArrayList<androidx.core.util.Pair<String, String>> arrayList, ApiResponseCallback apiResponseCallback, int requestCode, String cacheFilePath, String serviceUrl, String requestIdentifier) {
        // Appends the closing method, body and envelope tags to the opening built by
        // buildEnvelopeStart, and passes the method name on as the SOAP action.
        startRequest(activity, context, buildEnvelopeStart(methodName, arrayList) + "</" + methodName + "></v:Body></v:Envelope>", methodName, apiResponseCallback, requestCode, cacheFilePath, serviceUrl, requestIdentifier);
    }
}
