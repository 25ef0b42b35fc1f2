/*
 * Shows a license in a dialog. The license text comes either from the given map or from a raw
 * resource. It is substituted into an HTML template read from the activity's assets, and the
 * result is loaded into a WebView inside a title-less dialog. The same object listens for clicks
 * on the close button, and onClick dismisses whichever dialog the most recent showLicense call
 * stored.
 */
package nl.brivilio.fleetselect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class LicenseDialog implements View.OnClickListener {
    private Activity activity;

    private Dialog dialog;
    private View licenseView;

    public LicenseDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Appends each line followed by the system line separator, so non-empty input always ends with
     * a separator; an empty reader gives an empty string.
     */
    private String readLines(BufferedReader r) throws IOException {
        StringBuilder contents = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            contents.append(line).append(System.getProperty("line.separator"));
        }
        return contents.toString();
    }

    /**
     * Reads the whole raw resource as text with the platform default charset. Any IOException is
     * rethrown as IllegalStateException, and the reader is closed in finally, with close errors
     * ignored.
     */
    protected String loadLicenseText(Context context, int licenseRawResourceId) {
        String result = null;

        BufferedReader reader = null;
        try {
            InputStream is = context.getResources().openRawResource(licenseRawResourceId);

            if (is != null) {
                reader = new BufferedReader(new InputStreamReader(is));
                result = readLines(reader);
            } else {
                // Caught just below and turned into an IllegalStateException like every other read
                // error.
                throw new IOException("Error opening license file.");
            }
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException unimportant) {
                }
            }
        }

        return result;
    }

    /**
     * "license" takes priority over "licenseRawResourceId" (an Integer). One of them is expected,
     * because licenseText is passed to replace below.
     */
    protected void showLicense(HashMap<String,Object> licInfo) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        licenseView = inflater.inflate(R.layout.license, null);
        licenseView.findViewById(R.id.closeLicenseButton).setOnClickListener(this);

        String title = (String) licInfo.get("title");
        String licenseText = null;
        // containsKey decides the source, so a "license" key mapped to null still wins over a
        // resource id and leaves licenseText null.
        if (licInfo.containsKey("license")) {
            licenseText = (String) licInfo.get("license");
        } else if (licInfo.containsKey("licenseRawResourceId")) {
            licenseText = loadLicenseText(activity, (Integer) licInfo.get("licenseRawResourceId"));
        }

        TextView titText = (TextView) licenseView.findViewById(R.id.licenseTitle);
        titText.setText(title);

        AssetManager assetManager = activity.getAssets();
        // try-with-resources closes the asset stream; the loop copies it one byte at a time until
        // read returns -1.
        try (InputStream ims = assetManager.open("license_item.html")) {
            BufferedInputStream is = new BufferedInputStream(ims);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int result = is.read();
            while (result != -1) {
                byte b = (byte) result;
                buf.write(b);
                result = is.read();
            }

            // Decodes the collected bytes with the platform default charset.
            String template = buf.toString();

            // Replaces every occurrence of the "{licenseText}" placeholder, not just the first.
            String html = template.replace("{licenseText}", licenseText);

            WebView licenseWebView = (WebView) licenseView.findViewById(R.id.licenseWebView);
            // Empty base and history URLs; the HTML string is declared as UTF-8.
            licenseWebView.loadDataWithBaseURL("", html, "text/html", Xml.Encoding.UTF_8.toString(), "");

        } catch (IOException e) {
            // A missing or unreadable template is only logged; the dialog below is still shown,
            // with nothing loaded into the WebView.
            e.printStackTrace();
        }

        Dialog dialog = new Dialog(activity, R.style.Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Besides the close button, tapping outside the dialog also dismisses it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(licenseView);
        dialog.show();

        // Kept so onClick can dismiss it; each showLicense call replaces the previous reference.
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.closeLicenseButton) {
            if (dialog != null) dialog.dismiss();
        }
    }
}
