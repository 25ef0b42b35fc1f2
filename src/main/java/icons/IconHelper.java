/*
 * Loads the icon font from the app's assets once and sets it on text views, so the glyph code
 * points in their text draw as icons.
 */
package icons;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The FontAwesome icon font: FontAwesome 4 as Iconify's FontAwesome module ships it, so an icon
 * is its code point, such as "\uf054" (chevron-right).
 */
public class IconHelper {

    private static Typeface iconTypeface;

    public static Typeface getIconTypeface(Context context) {
        // Cached in a static field for the rest of the process, so the first caller's context
        // loads the font and later contexts are ignored.
        if (iconTypeface == null) {
            iconTypeface = Typeface.createFromAsset(context.getAssets(), "iconify/android-iconify-fontawesome.ttf");
        }
        return iconTypeface;
    }

    public static void setIconFont(Context context, TextView textView) {
        textView.setTypeface(getIconTypeface(context));
    }

    /**
     * The module ships one face, with solid glyphs only, so solid and regular icons both come
     * from it.
     */
    public static void setIconFont(Context context, TextView textView, boolean solid) {
        setIconFont(context, textView);
    }
}
