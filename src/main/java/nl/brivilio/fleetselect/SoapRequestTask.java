/*
 * Runs one SOAP request off the UI thread and delivers the result map to an ApiResponseCallback.
 * SoapService creates it with a finished envelope and starts it on a new thread. run() calls
 * performRequest, makes sure the map has a status, and posts the callback to the activity's UI
 * thread when an activity is given.
 */
package nl.brivilio.fleetselect;

import android.app.Activity;

import java.util.HashMap;

class SoapRequestTask implements Runnable {
    final String envelope;
    final String soapAction;
    final String cacheFilePath;
    final ApiResponseCallback callback;
    final Activity activity;
    final int requestCode;
    final String requestIdentifier;
    final String serviceUrl;

    SoapRequestTask(String envelope, String soapAction, String cacheFilePath, String serviceUrl, String requestIdentifier, ApiResponseCallback apiResponseCallback, Activity activity, int requestCode) {
        this.envelope = envelope;
        this.soapAction = soapAction;
        this.cacheFilePath = cacheFilePath;
        this.serviceUrl = serviceUrl;
        this.requestIdentifier = requestIdentifier;
        this.callback = apiResponseCallback;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override // java.lang.Runnable
    public void run() {
        // saveRawResponse is false, so a cache file, when a path is given, receives the extracted
        // result JSON rather than the raw XML.
        HashMap response = SoapService.performRequest(this.envelope, this.soapAction, this.cacheFilePath, this.serviceUrl, false, this.requestIdentifier);
        final ApiResponseCallback apiResponseCallback = this.callback;

        // Without a callback, the response is discarded and only the cache side effect remains.
        if (apiResponseCallback != null) {
            if (response == null) {
                response = new HashMap();
            }

            // Guarantees callers can read "status", defaulting to "failed" when it is absent.
            if (response.get("status") == null) {
                response.put("status", "failed");
            }

            final HashMap result = response;

            // The callback is already known to be non-null here, so this branch runs only when no
            // activity was given, and the callback then runs on the worker thread.
            if (this.activity == null || this.callback == null) {
                ApiResponseCallback apiResponseCallback2 = this.callback;

                if (apiResponseCallback2 != null) {
                    apiResponseCallback2.onResponse(response, this.requestCode);
                }
            } else {
                final Activity activity = this.activity;
                final int requestCode = this.requestCode;

                activity.runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        // If the activity is finishing by the time the posted code runs, the
                        // callback is never invoked.
                        if (!activity.isFinishing()) {
                            apiResponseCallback.onResponse(result, requestCode);
                        }
                    }
                });
            }
        }
    }
}
