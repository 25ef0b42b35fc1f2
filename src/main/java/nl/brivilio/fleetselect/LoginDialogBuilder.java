/*
 * Builds and shows a login dialog with a username row and a password row and passes the entered
 * text to listener.onLogin. buildDialog lays out each label and field as a half-and-half row,
 * creates the dialog, attaches key and focus listeners, then after show() takes over the positive
 * button's click. Pressing Enter in the password field logs in the same way as the button, and
 * both paths dismiss the dialog afterwards. listener must be set and a positive button added to
 * this builder before buildDialog is called, because the button is fetched and given a click
 * handler once the dialog is shown.
 */
package nl.brivilio.fleetselect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoginDialogBuilder extends AlertDialog.Builder {
	private Context context;
	protected EditText usernameField;
	protected EditText passwordField;
	/**
	 * Called from the Enter key and from the positive button; must be set before the user can
	 * submit.
	 */
	protected LoginCallback listener;
	
	public LoginDialogBuilder(Context context) {
		super(context);
		this.context = context;
	}

	protected AlertDialog buildDialog() {
		final TextView lblUsername = new TextView(context);
		lblUsername.setText("Gebruikersnaam:");
		lblUsername.setTextColor(Color.DKGRAY);
		// Label and field each take weight 5 of the row's weight sum of 10, so each fills half the
		// row.
		LinearLayout.LayoutParams tvParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		tvParam.weight = 5;
		lblUsername.setLayoutParams(tvParam);
		
		final EditText usernameField = new EditText(context);
		this.usernameField = usernameField;
		usernameField.setSingleLine(true);
		// Suggestions are turned off so the keyboard does not offer corrections for the username.
		usernameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		LinearLayout.LayoutParams etParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		etParam.weight = 5;
		usernameField.setLayoutParams(etParam);
		// Autofill hints exist only from Android O (API 26) on, so older devices skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			usernameField.setAutofillHints("username");
			usernameField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
		}
		
		LinearLayout lytUsernameField = new LinearLayout(context);
		lytUsernameField.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lyUfParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lytUsernameField.setLayoutParams(lyUfParam);
		lytUsernameField.setWeightSum(10);
		lytUsernameField.setPadding(FleetApi.dpToPx(context, 25), 0, FleetApi.dpToPx(context, 25), 0);
		lytUsernameField.addView(lblUsername);
		lytUsernameField.addView(usernameField);
		
		
		final TextView lblPassword = new TextView(context);
		lblPassword.setText("Wachtwoord:");
		lblPassword.setTextColor(Color.DKGRAY);
		LinearLayout.LayoutParams tvPwParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		tvPwParam.weight = 5;
		lblPassword.setLayoutParams(tvPwParam);
		
		final EditText passwordField = new EditText(context);
		this.passwordField = passwordField;
		passwordField.setSingleLine(true);
		LinearLayout.LayoutParams etPwParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		etPwParam.weight = 5;
		passwordField.setLayoutParams(etPwParam);
		// The password variation together with the transformation method masks the typed
		// characters.
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			passwordField.setAutofillHints("password");
			passwordField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
		}
		
		LinearLayout lytPasswordField = new LinearLayout(context);
		lytPasswordField.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lyPfParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lytPasswordField.setLayoutParams(lyPfParam);
		lytPasswordField.setWeightSum(10);
		lytPasswordField.setPadding(FleetApi.dpToPx(context, 25), 0, FleetApi.dpToPx(context, 25), 0);
		lytPasswordField.addView(lblPassword);
		lytPasswordField.addView(passwordField);
		
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.addView(lytUsernameField);
		mainLayout.addView(lytPasswordField);
		setView(mainLayout);
		// The dialog is created before the listeners are attached because their closures must be
		// able to dismiss it.
		final AlertDialog dialog = create();
		// Fire on return
		passwordField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			    // Reacting only to ACTION_DOWN fires one login per Enter press, not a second one
			    // on key up; returning false lets the key event continue to the field's default
			    // handling.
			    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
		    		listener.onLogin(usernameField.getText().toString(), passwordField.getText().toString());
		    		dialog.dismiss();
			    }
				return false;
			}
		});
		usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Asks for the soft keyboard whenever the username field gains focus, which
					// the focus request at the end triggers.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		// Shown before getButton, since the dialog's buttons are only available through getButton
		// once the dialog has been created and shown.
		dialog.show();
		
		Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// A view click listener replaces the builder's dialog listener, so the button runs onLogin
		// and then dismisses the dialog explicitly.
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onLogin(usernameField.getText().toString(), passwordField.getText().toString());
	    		dialog.dismiss();
	    	}
		});
		// Focusing the username field at the end brings up the keyboard through the focus listener
		// above.
		usernameField.setFocusable(true);
		usernameField.requestFocus();
		
		return dialog;
	}
}
