/*
 * Static helpers for activities: a rebuilt top bar, short messages, progress spinners and PDF
 * viewing. resetHeader clears the bar view backNavigationBar except for its progress bar and
 * footer, then places a centred logo; buildNavigationBar replaces only the back and info buttons,
 * which it finds by the shared buttonId plus their tags. Spinners carry the fixed id 349304, so
 * removeProgressBar can find them again. PDF downloads run on a new thread and pass their result
 * back to the UI thread, which opens a viewer or shows an error. Toasts share one static slot, so
 * a new one cancels the last.
 */
package nl.brivilio.fleetselect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.joanzapata.iconify.Iconify;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

public class UiHelper {

    /**
     * These tags are what tell the buttons built here apart, since all of them share the id
     * buttonId; buildNavigationBar removes a view only when it has the back or info tag, so the
     * logo tagged homeTag stays.
     */
    protected static String homeTag = "btn_home";
    protected static String backTag = "btn_back";
    protected static String infoTag = "btn_info";

    private static final AtomicInteger idCounter = new AtomicInteger(1);

    /**
     * Returns at once; the download, the file writing and the opening happen on a new thread, and
     * no handle to it is kept.
     */
    protected static void downloadPdfInBackground(final Activity activity, final String pdfUrl, final String documentTitle, final DownloadCallback callback) {
        Thread thread = new Thread(() -> downloadPdf(pdfUrl, activity, documentTitle, callback));
        thread.start();
    }

    /**
     * Every header button made here (home, back and info) gets this same id, so an id alone does
     * not identify one.
     */
    protected static int buttonId = 400;

    /**
     * Clears the header and adds the centred home logo, because showBackBtn is passed as false.
     */
    protected static void addHeaderButton(final Activity activity, View.OnClickListener onHomeClick, final String tag) {
        resetHeader(activity, onHomeClick, tag, false);
    }

    protected static void resetHeader(final Activity activity, View.OnClickListener onHomeClick, final String tag, boolean showBackBtn) {
        // Remove all children except the fixed ones
        final RelativeLayout header = (RelativeLayout) activity.findViewById(R.id.backNavigationBar);
        // Counting down keeps removals from shifting the indices still to be visited; only the
        // progress bar and the footer are kept.
        for (int i = header.getChildCount() - 1; i >= 0; i--) {
            if (header.getChildAt(i).getId() != R.id.webview_progressbar && header.getChildAt(i).getId() != R.id.don_footer) {
                header.removeViewAt(i);
            }
        }

        if (tag != null && !tag.equals(""))
        {
            // Nothing depends on the tag
        }
        if (!showBackBtn) {
            // Creeer link naar de startpagina in het midden
            ImageView homeBtn = new ImageView(activity);
            homeBtn.setOnClickListener(onHomeClick);
            homeBtn.setId(buttonId);
            // Padding is given in dp and converted, so the spacing is the same at any screen
            // density; setAdjustViewBounds lets the logo keep its aspect ratio inside the
            // wrap-content bounds.
            homeBtn.setPadding(0, FleetApi.dpToPx(activity, 2), 0, FleetApi.dpToPx(activity, 5));
            homeBtn.setTag(homeTag);
            homeBtn.setAdjustViewBounds(true);
            homeBtn.setImageResource(R.drawable.logo_navbar);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // -1 equals RelativeLayout.TRUE, which turns the rule on; the logo sits centred at the
            // top of the bar.
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,-1);
            header.addView(homeBtn, layoutParams);
        }
        header.setBackgroundColor(Color.WHITE);
    }

    /**
     * Text size in sp for the icon-font back and info glyphs.
     */
    protected static int iconSize = 20;

    /**
     * Back button only: there is no page name and no info button.
     */
    protected static LinearLayout buildBackNavigation(final Activity activity, View.OnClickListener onClicked, ArrayList<String> ids) {
        return buildNavigationBar(activity, null, onClicked, ids, true, false);
    }

    /**
     * The last toast shown by showMessage, kept so that the next message can cancel it first.
     */
    private static Toast currentToast = null;

    // Rebuilds the navigation bar with optional back and info buttons
    protected static LinearLayout buildNavigationBar(final Activity activity, final String pageName, View.OnClickListener onClicked, final ArrayList<String> ids, boolean showBackNavigation, boolean showInfo) {
        // A null page name becomes empty, so the equals check below cannot throw.
        String pgeName = pageName;
        if (pgeName == null) {
            pgeName = "";
        }

        // Add background to header
        View header = activity.findViewById(R.id.header);
        // The header is optional; when it is present, all its children are removed, and it must be
        // a RelativeLayout for the cast below.
        if (header != null) {
            header.setBackgroundColor(Color.WHITE);
            if (pgeName.equals("PhotoViewer")) {
                header.setBackgroundColor(Color.WHITE);
            }
            final RelativeLayout divHeader = (RelativeLayout) header;
            for (int i = divHeader.getChildCount() - 1; i >= 0; i--) {
                divHeader.removeViewAt(i);
            }
        }

        // Icon color of the theme
        int c = FleetApi.getThemeColor();

        final RelativeLayout divBackLinks = (RelativeLayout) activity.findViewById(R.id.backNavigationBar);
        if (divBackLinks != null)
        {
            // only remove previous nav buttons
            for (int i = divBackLinks.getChildCount() - 1; i >= 0; i--) {
                // Only views carrying both buttonId and the back or info tag are removed, so a
                // repeated call replaces these buttons instead of stacking copies.
                if (divBackLinks.getChildAt(i).getId() == buttonId && (divBackLinks.getChildAt(i).getTag().equals(infoTag) || (divBackLinks.getChildAt(i).getTag().equals(backTag)))) {
                    divBackLinks.removeViewAt(i);
                }
            }
        }

        if (showBackNavigation) {
            // Creeer back link
            TextView back = new TextView(activity);
            back.setTextColor(c);
            // Iconify.addIcons turns the {fa-...} markup into the matching icon-font glyph, drawn
            // in the theme colour set above.
            back.setText("{fa-chevron-left}");
            back.setOnClickListener(onClicked);
            back.setId(buttonId);
            back.setTag(backTag);
            back.setTextSize(TypedValue.COMPLEX_UNIT_SP, iconSize);
            Iconify.addIcons(back);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Anchored top left, with 17 dp of padding on the outer left edge and 10 dp on the
            // inner one.
            params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT,-1);
            params2.addRule(RelativeLayout.ALIGN_PARENT_TOP,-1);
            back.setPadding(FleetApi.dpToPx(activity, 17), FleetApi.dpToPx(activity, 10), FleetApi.dpToPx(activity, 10), FleetApi.dpToPx(activity, 15));
            // Without a bar the button is still built, but it is never added.
            if (divBackLinks != null) {
                divBackLinks.addView(back, params2);
            }
        }

        if (showInfo) {
            TextView info = new TextView(activity);
            info.setTextColor(c);
            info.setText("{fa-info}");
            // Uses the same listener as the back button; because both have id buttonId, the
            // listener can tell them apart only by their tags.
            info.setOnClickListener(onClicked);
            info.setId(buttonId);
            info.setTag(infoTag);
            info.setTextSize(TypedValue.COMPLEX_UNIT_SP, iconSize);
            Iconify.addIcons(info);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Mirrors the back button: anchored top right, with the 17 dp padding on the right
            // edge.
            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
            params2.addRule(RelativeLayout.ALIGN_PARENT_TOP,-1);
            info.setPadding(FleetApi.dpToPx(activity, 10), FleetApi.dpToPx(activity, 10), FleetApi.dpToPx(activity, 17), FleetApi.dpToPx(activity, 15));
            if (divBackLinks != null) {
                divBackLinks.addView(info, params2);
            }
        }

        // The caller gets a new, empty LinearLayout; all of the bar changes above are made
        // directly on the activity's own views.
        LinearLayout navigationLayout = new LinearLayout(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
        params.addRule(RelativeLayout.CENTER_VERTICAL,-1);
        return navigationLayout;
    }

    protected static void resetState(final Activity activity)
    {
    }

    /**
     * Splits a range text into {from, to}, leaving a part empty when it is absent, and expects
     * dateRange to be non-null. Examples: "vanaf X" gives {"X", ""}, "tot Y" gives {"", "Y"},
     * "A-B" gives {"A", "B"}, and text with neither prefix nor '-' gives {"", ""}. Parts are not
     * trimmed, so "A - B" gives {"A ", " B"}.
     */
    static protected String[] parseDateRange(String dateRange) {
        String timesDateFrom = "";
        String timesDateTo = "";
        // The length must exceed 6, so "vanaf " with nothing after it is not taken as a from
        // value.
        if (dateRange.length() > 6 && dateRange.substring(0, 6).equals("vanaf "))
        {
            timesDateFrom = dateRange.substring(6);
        }
        if (dateRange.length() > 3 && dateRange.substring(0, 4).equals("tot "))
        {
            timesDateTo = dateRange.substring(4);
        }
        // The split at the first '-' runs only when neither prefix matched, so "vanaf A-B" gives
        // {"A-B", ""}.
        if (timesDateFrom.equals("") && timesDateTo.equals(""))
        {
            if (dateRange.indexOf("-") != -1)
            {
                timesDateFrom = dateRange.substring(0, dateRange.indexOf("-"));
                timesDateTo = dateRange.substring(dateRange.indexOf("-") + 1);
            }
        }
        return new String[]{timesDateFrom, timesDateTo};
    }

    /**
     * Searches only direct children, not deeper descendants, and returns the first match or null.
     */
    protected static View findChildById(ViewGroup parent, int id)
    {
        View child = null;
        for (int i = 0, count = parent.getChildCount(); i < count; ++i) {
            child = parent.getChildAt(i);
            if (child.getId() == id) {
                return child;
            }
        }
        return null;
    }

    /**
     * The same direct-child search, but the match is cast, so a child with this id that is not a
     * ViewGroup throws ClassCastException.
     */
    protected static ViewGroup findChildViewGroupById(ViewGroup parent, int id)
    {
        View child = null;
        for (int i = 0, count = parent.getChildCount(); i < count; ++i) {
            child = parent.getChildAt(i);
            if (child.getId() == id) {
                return (ViewGroup) child;
            }
        }
        return null;
    }

    /**
     * Runs on the thread started by downloadPdfInBackground. It streams the body into title.pdf in
     * the sharing directory and exposes that file through FileProvider. It then posts the outcome
     * to the UI thread. The URL must be https, since the connection is cast to HttpsURLConnection.
     */
    private static void downloadPdf(String url, final Activity activity, String pdfFileName, final DownloadCallback callback) {
        HttpsURLConnection urlConnection = null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        File file = null;
        boolean success = true;
        Uri contentUri = null;
        try {
            URL uRl = new URL(url);
            urlConnection = (HttpsURLConnection) uRl.openConnection();
            // 30 s are allowed to connect; the 300 s read timeout applies to each wait for data,
            // not to the whole download.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(300000);
            // The sharing directory is emptied before every download, so an earlier shared PDF
            // does not survive the next one.
            FleetApi.clearSharingDirectory(activity);
            file = FleetApi.getSharingFile(activity, pdfFileName + ".pdf");
            // A file of the same name is deleted and created anew, so the copy starts from an
            // empty file.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            fileOutputStream = new FileOutputStream(file);
            inputStream = urlConnection.getInputStream();
            // Copies in 1 KB chunks until read returns -1 at the end of the stream; a failure
            // partway leaves a partial file and sets success to false.
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, len);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            success = false;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A URI is built whenever the file was created, even after a failed download; finalSuccess
        // still decides below whether it is opened.
        if (file != null) {
            contentUri = FileProvider.getUriForFile(activity, "nl.brivilio.fleetselect.fileprovider", file);
        }

        // Checked again inside the Runnable, because the activity may finish while the post waits
        // for the UI thread.
        if (!activity.isFinishing()) {
            final boolean finalSuccess = success;
            final Uri finalContentUri = contentUri;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing()) {
                        return;
                    }
                    // Called before the outcome is shown, on success and failure alike, so a
                    // caller's progress indicator can be removed either way.
                    if (callback != null)
                    {
                        callback.onDownloadFinished();
                    }
                    if (!finalSuccess || finalContentUri == null) {
                        FleetApi.showGenericError(activity);
                    } else {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(finalContentUri, "application/pdf");
                            // Gives the receiving viewer read access to this content URI, which it
                            // could not open otherwise.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // Adobe Reader is nodig om PDF te bekijken
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage("U heeft Adobe Reader niet geïnstalleerd, welke voor het bekijken van de PDF noodzakelijk is. Wilt u deze nu downloaden?")
                                    .setTitle("Geen Adobe Reader")
                                    .setNegativeButton("Nee", null)
                                    .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Opens the store listing from the market URI; if no
                                            // app handles that, a second dialog with only an OK
                                            // button is shown.
                                            try {
                                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader")));
                                            } catch (ActivityNotFoundException e) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                                builder.setTitle("Geen Adobe Reader");
                                                builder.setMessage("Adobe Reader kan niet worden gedownload. U kunt deze zelf downloaden in de Play Store.");
                                                builder.setNegativeButton("OK", null);
                                                AlertDialog dialog = builder.create();
                                                dialog.show();
                                            }
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Acts only from API level O on; older versions are left unchanged. OR sets and AND-NOT clears
     * just the light-navigation-bar bit and keeps the other system UI flags.
     */
    protected static void setLightNavigationBar(boolean isLight, final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isLight) {
                View decorView = activity.getWindow().getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } else {
                View decorView = activity.getWindow().getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
    }

    /**
     * A short toast at the bottom, or a dialog when notifications are off.
     */
    protected static void showToast(Context context, String message) {
        showToastWithDuration(context, message, Toast.LENGTH_SHORT);
    }

    protected static void showToastWithDuration(Context context, String message, int duration) {
        showMessage(context, message, duration, Gravity.BOTTOM, false);
    }

    /**
     * When NotificationHelper reports notifications disabled, no toast is used: a message dialog
     * is shown instead, or nothing at all if optionDismiss is true. Otherwise the previous toast
     * is cancelled, so messages replace each other instead of queueing, and the new one is placed
     * at the given gravity, 30 px off it.
     */
    protected static void showMessage(Context context, String message, int duration, int location, boolean optionDismiss) {
        boolean showNotifications = NotificationHelper.isNotificationEnabled(context);
        if (!showNotifications) {
            if (!optionDismiss) {
                FleetApi.showMessageDialog(context, message);
            }
            return;
        }
        if (currentToast != null) {
            currentToast.cancel();
        }
        currentToast = Toast.makeText(context, message, duration);
        currentToast.setGravity(location, 0, 30);
        currentToast.show();
    }

    /**
     * Like showToastWithDuration, but when optionDismiss is true the message is dropped entirely
     * if notifications are off.
     */
    protected static void showMessageWithOption(Context context, String message, int duration, boolean optionDismiss) {
        showMessage(context, message, duration, Gravity.BOTTOM, optionDismiss);
    }

    protected static void addProgressBar(Activity activity, LinearLayout layout) {
        addProgressBarTinted(activity, layout, false);
    }

    /**
     * Centres the spinner in a LinearLayout with 10 dp above and below; when whiteColor is true,
     * SRC_IN keeps the indeterminate drawable's shape and paints it white.
     */
    protected static void addProgressBarTinted(Activity activity, LinearLayout layout, boolean whiteColor) {
        ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        // Fixed id by which the progress bar is removed again
        progressBar.setId(349304);
        if (whiteColor) {
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = FleetApi.dpToPx(activity, 10);
        params.bottomMargin = FleetApi.dpToPx(activity, 10);
        params.gravity = Gravity.CENTER;
        layout.addView(progressBar, params);
    }

    /**
     * Uses the same id 349304, so removeProgressBar finds this spinner too; here it is centred in
     * a RelativeLayout on a gray box.
     */
    public static void addCenteredProgressBar(Context context, final RelativeLayout header) {
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setId(349304);
        progressBar.setBackgroundResource(R.drawable.graybox);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
        header.addView(progressBar, params);
    }

    /**
     * Removes only the first direct child with id 349304, so each spinner that was added needs its
     * own call.
     */
    public static void removeProgressBar(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getId() == 349304) {
                group.removeViewAt(i);
                break;
            }
        }
    }

}
