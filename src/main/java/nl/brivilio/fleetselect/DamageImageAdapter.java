/*
 * Feeds a ViewPager one web view per image URL: each page fills the HTML template with its URL and
 * loads it against the asset base. setImages must run before pages are needed, because it supplies
 * the context and the template; until then the empty list yields no pages.
 */
package nl.brivilio.fleetselect;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * The damage photos, one zoomable page each. A page shows the photo_viewer.html template with
 * the page's image URL in place of "imageUrlInput".
 */
public class DamageImageAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<String> imageUrls = new ArrayList<String>();
    private String htmlTemplate;

    public DamageImageAdapter() {
    }

    public void setImages(Context context, ArrayList<String> imageUrls, String htmlTemplate) {
        this.context = context;
        // The caller's list is kept, not copied, so later changes to it reach the pager only
        // through another notifyDataSetChanged.
        this.imageUrls = imageUrls;
        this.htmlTemplate = htmlTemplate;
        notifyDataSetChanged();
    }

    public ArrayList<String> getImageUrls() {
        return imageUrls;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ZoomableWebView webView = new ZoomableWebView(context);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // replace swaps every occurrence of the marker, not just the first one.
        String html = htmlTemplate.replace("imageUrlInput", imageUrls.get(position));
        // the asset base URL lets the page load the no-image picture from file:///android_res
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        container.addView(webView);
        return webView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page object is the web view itself, which is what isViewFromObject compares against.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
