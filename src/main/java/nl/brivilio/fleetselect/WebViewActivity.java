/*
 * Hosts a WebView that loads the URL from the urlToLoad extra, with JavaScript, zoom controls and
 * a progress bar. Its header is built from the differentPath extra, which defaults to "/web".
 * Back, by hardware key or header button, first steps back through the page history. It finishes
 * with RESULT_OK only when there is no history left or the current URL contains the excluded
 * substring. The home button, and any child result of ResultCodes.RESULT_CLOSE, finish with
 * RESULT_CLOSE so that a stack of such screens unwinds to home.
 */
package nl.brivilio.fleetselect;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;

public class WebViewActivity extends Activity implements View.OnClickListener {

    /**
     * Optional map read from the "object" extra; it stays null when that extra is absent.
     */
    private HashMap<String, Object> extraData;
    protected static int defaultType = 3;
    private int contentType = 0;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		FleetApi.lockOrientationIfSmall(this);
        FleetApi.overrideTransitionDefault(this);
        setContentView(R.layout.activity_web_view);

        UiHelper.resetState(this);

        if (getIntent().getExtras().containsKey("object")) {
            extraData = (HashMap<String, Object>) getIntent().getExtras().getSerializable("object");
        }

        String differentPath = getIntent().getExtras().getString("differentPath");
		if (differentPath == null) {
			differentPath = "/web";
		}
		
		// Bundle.getInt returns 0 when "type" is absent, so contentType defaults to 0.
		contentType = getIntent().getExtras().getInt("type");

		UiHelper.addHeaderButton(this, this, differentPath);
        UiHelper.buildBackNavigation(this, this, new ArrayList<>());
		
		findViewById(R.id.shareButtons).setVisibility(View.GONE);

        final WebView webview = (WebView) findViewById(R.id.webview);
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        ProgressWebViewClient webViewClient = new ProgressWebViewClient();
		// The client drives this progress bar while pages load.
		webViewClient.setProgressBar((ProgressBar) findViewById(R.id.webview_progressbar));

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
		webview.setWebViewClient(webViewClient);
		webview.loadUrl(getIntent().getExtras().getString("urlToLoad"));
		webViewClient.openBrowserOnClick = getIntent().getExtras().getBoolean("openBrowserOnClick");
		webViewClient.currentUrl = getIntent().getExtras().getString("urlToLoad");
		
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webview.requestFocus(View.FOCUS_DOWN);
		// The listener only gives the WebView focus on touch down or up. Returning false leaves
		// the event to the WebView's own handling.
		webview.setOnTouchListener(new View.OnTouchListener() {
		@Override
		    public boolean onTouch(View v, MotionEvent event) {
		        switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		            case MotionEvent.ACTION_UP:
		                if (!v.hasFocus()) {
		                    v.requestFocus();
		                }
		                break;
		        }
		        return false;
		    }
		});

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_CLOSE is passed on to this activity's caller; any other child result leaves
        // this screen open.
        if (resultCode == ResultCodes.RESULT_CLOSE) {
            Intent returnIntent = new Intent();
            setResult(ResultCodes.RESULT_CLOSE, returnIntent);
            FleetApi.finishWithAnimation(this);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores auto-repeated events from a held back key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            WebView webview = (WebView)findViewById(R.id.webview);

			// A null URL counts as allowed, so history navigation still happens when the WebView
			// reports no current URL.
			if (webview.canGoBack() && (webview.getUrl() == null || !webview.getUrl().contains("twitter"))) {
				webview.goBack();
			} else {
				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);
				
				FleetApi.finishWithAnimation(this);
			}

            // Returning true consumes the back key, so super.onKeyUp does not also act on it.
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onClick(View v) {
		if (v.getId() == UiHelper.buttonId) {
			String tag = (String) v.getTag();
			if (tag.equals(UiHelper.backTag)) {
		        WebView webview = (WebView)findViewById(R.id.webview);

                // Same rule as the hardware back key in onKeyUp, so both back paths behave alike.
                if (webview.canGoBack() && (webview.getUrl() == null || !webview.getUrl().contains("twitter"))) {
                    webview.goBack();
                } else {
                    	Intent returnIntent = new Intent();
					setResult(RESULT_OK, returnIntent);
					FleetApi.finishWithAnimation(this);
                }
			} else if (tag.equals(UiHelper.homeTag)) {
				Intent returnIntent = new Intent();
            			// RESULT_CLOSE tells the caller to close as well; onActivityResult handles
            			// the same code coming back from child screens.
            			setResult(ResultCodes.RESULT_CLOSE, returnIntent);
				FleetApi.finishWithAnimation(this);
			}
		}
    }

    
    @Override
    public void onBackPressed() {
    	// The default handling finishes the activity first, then the custom exit transition is
    	// applied.
    	super.onBackPressed();
    	FleetApi.overrideTransition(this, true);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
		// UiHelper.resetState runs again after a configuration change, as it does in onCreate.
		UiHelper.resetState(this);
    }

}
