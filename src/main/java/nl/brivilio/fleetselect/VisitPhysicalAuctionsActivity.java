/*
 * Shows information about physical auctions in one of two layouts, chosen by the config. When
 * physicalAuctionsEnabled is exactly "false", it loads an HTML template from assets. It fills the
 * template's placeholders with config text, dp font sizes and fixed margins, and renders the
 * result in a WebView. Otherwise it hides the web area and fills native text views from config,
 * with a read-more link. Each exit goes through onClick. Back returns RESULT_OK, home returns
 * ResultCodes.RESULT_CLOSE, and read-more returns RESULT_OK with a boolean extra.
 */
package nl.brivilio.fleetselect;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class VisitPhysicalAuctionsActivity extends Activity implements View.OnClickListener {


    @Override
    public void onClick(View v) {
        // Header buttons share one id and are told apart by their tag, which
        // UiHelper.buildBackNavigation sets up in onCreate.
        if (v.getId() == UiHelper.buttonId) {
            String tag = (String) v.getTag();
            if (tag.equals(UiHelper.backTag)) {
                setResult(RESULT_OK, new Intent());
                FleetApi.finishWithAnimation(this);
            } else if (tag.equals(UiHelper.homeTag)) {
                finishWithResult();
            }
        } else if (v.getId() == R.id.read_more) {
            Intent returnIntent = new Intent();
            Bundle returnBundle = new Bundle();
            // This boolean extra tells whoever started this activity that the read-more link,
            // rather than back, closed the screen.
            returnBundle.putBoolean("requestForShowPhysicalAuctions", true);
            returnIntent.putExtras(returnBundle);
            setResult(RESULT_OK, returnIntent);
            FleetApi.finishWithAnimation(this);
        }
    }

    private void finishWithResult() {
        Intent returnIntent = new Intent();
        // ResultCodes.RESULT_CLOSE is the result code for going home.
        // WebViewActivity.onActivityResult passes that same code back to its own caller, so a
        // chain of screens can close.
        setResult(ResultCodes.RESULT_CLOSE, returnIntent);
        FleetApi.finishWithAnimation(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FleetApi.lockOrientationIfSmall(this);
        FleetApi.overrideTransitionDefault(this);
        setContentView(R.layout.activity_visit_physical_auctions);
        UiHelper.resetHeader(this, this, null, false);
        UiHelper.buildBackNavigation(this, this, new ArrayList<>());
        FleetApi.applyLinkStyle(this, (TextView) findViewById(R.id.link_to_info_text));

        // Only the exact string "false" selects the web page; any other value, including what
        // optString yields for a missing key, shows the native text layout.
        if (FleetApi.getConfig(this).optString("physicalAuctionsEnabled").equals("false")) {
            findViewById(R.id.settings_layout).setVisibility(View.GONE);
            final AssetManager assetManager;
            assetManager = getAssets();
            try (InputStream is = assetManager.open("html_content.html")) {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Reads the asset one byte at a time into memory; the buffered stream means each
                // single-byte read is served from its buffer instead of the asset stream.
                int word = bufferedInputStream.read();
                while (word != -1) {
                    byteArrayOutputStream.write((byte) word);
                    word = bufferedInputStream.read();
                }

                // toString() decodes with the platform default charset, which is UTF-8 on Android,
                // matching the encoding given to loadDataWithBaseURL.
                String content = byteArrayOutputStream.toString();
                // replace substitutes the config text literally into the HTML. The replaceAll
                // calls below escape their brackets because their first argument is a regular
                // expression.
                content = content.replace("[BODY]", FleetApi.getConfig(this).optString("noPhysicalAuctionsInfoText"));
                // The dimension is read in pixels and cast to int, which truncates any fraction,
                // before being converted to dp for the page's font size.
                content = content.replaceAll("\\[FONTSIZE\\]", String.valueOf(FleetApi.pxToDp(this, (int)getResources().getDimension(R.dimen.my_text_size_small_plus))));
                content = content.replaceAll("\\[FONTSIZE_BIG\\]", String.valueOf(FleetApi.pxToDp(this, (int)getResources().getDimension(R.dimen.my_text_size_normal))));
                // Both margins are filled with the fixed value 16, independent of screen size.
                content = content.replaceAll("\\[MARGIN_LEFT\\]", "16");
                content = content.replaceAll("\\[MARGIN_RIGHT\\]", "16");

                WebView webview = (WebView) findViewById(R.id.webview);
                ProgressWebViewClient client = new ProgressWebViewClient();
                client.openBrowserOnClick = true;
                webview.setWebViewClient(client);
                // The asset base URL lets relative references in the template resolve to files
                // under assets.
                webview.loadDataWithBaseURL("file:///android_asset/", content, "text/html", Xml.Encoding.UTF_8.toString(), "");
            } catch (IOException e) {
                // If the asset cannot be read, the stack trace is printed and the web area stays
                // empty, while the settings layout has already been hidden.
                e.printStackTrace();
            }

        } else {
            // The native branch hides the WebView area instead and shows config-driven text.
            findViewById(R.id.web_layout).setVisibility(View.GONE);
            TextView infoText = (TextView) findViewById(R.id.settings_text_bid_bundles);
            TextView seemoreText = (TextView) findViewById(R.id.settings_label);
            TextView seemore = (TextView) findViewById(R.id.seemore2);
            TextView seemore2 = (TextView) findViewById(R.id.seemore3);
            TextView seemore3 = (TextView) findViewById(R.id.read_more);
            // Only the read-more view gets a click listener here; its click returns the result
            // carrying the extra set in onClick.
            seemore3.setOnClickListener(this);

            FleetApi.applyLinkStyleToViews(this, true, seemore3);
            FleetApi.applyLinkStyleLight(this,seemoreText);
            FleetApi.applyLinkStyleLight(this,seemore);
            FleetApi.applyLinkStyleToViews(this, false, infoText, seemore2);

            // Both texts come straight from config, so a missing key leaves the view with whatever
            // optString returns.
            infoText.setText(FleetApi.getConfig(this).optString("physicalAuctionsInfoTextV2"));
            seemore2.setText(FleetApi.getConfig(this).optString("physicalAuctionsRulesText"));
        }

    }

}
