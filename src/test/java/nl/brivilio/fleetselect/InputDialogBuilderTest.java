package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputDialogBuilderTest {

    private static EditText findField(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findField(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void thePositiveButtonSavesTheEnteredTextAndCancelSavesNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] saved = {null};

        // As the note screens build it: the positive button has no listener of its own.
        InputDialogBuilder builder = new InputDialogBuilder(activity);
        builder.inputCallback = text -> saved[0] = text;
        builder.setTitle("Notities:").setPositiveButton("Opslaan", null);
        builder.setNeutralButton("Annuleren", null);
        AlertDialog dialog = builder.createInputDialog("oude notitie", "", 6, 1);

        EditText field = findField(dialog.getWindow().getDecorView());
        assertEquals("oude notitie", field.getText().toString());
        field.setText("nieuwe notitie");

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(saved[0]);

        dialog = builder.createInputDialog("oude notitie", "", 6, 1);
        findField(dialog.getWindow().getDecorView()).setText("nieuwe notitie");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("nieuwe notitie", saved[0]);
    }
}
