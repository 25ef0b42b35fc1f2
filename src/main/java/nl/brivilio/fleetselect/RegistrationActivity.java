/*
 * Shows the physical-auction registration screen for one auction slot, chosen by the "slotID"
 * intent extra. It shows either an email registration form or, when the slot's stored entry has
 * registered "1", its QR code view. Registering needs a valid email and accepted rules.
 * submitRegistration and unregister send their request on a background thread, each with its own
 * request code. onResponse, the ApiResponseCallback, dismisses the loading dialog those methods
 * stored and acts on the server status. slotId, acceptedRules and progressDialog hold the state
 * shared across these steps.
 */
package nl.brivilio.fleetselect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

import net.glxn.qrgen.android.QRCode;
import icons.IconHelper;

public class RegistrationActivity extends Activity implements View.OnClickListener, ApiResponseCallback {

    /**
     * Set in onCreate from the intent; every stored-slot lookup in this class uses it, so it must
     * be set before any of them run.
     */
    private String slotId;
    /**
     * Toggled only by taps on the rules checkbox; it chooses the checkbox icon and the register
     * button's style, and it decides whether submitRegistration goes on.
     */
    private boolean acceptedRules = false;

    /**
     * onResponse tells the two requests apart by these codes, so they must stay different.
     */
    private int unregisterRequestCode = 1;
    private int registerRequestCode = 2;
    /**
     * Loading dialog of the request in flight; onResponse ignores a response while this is null or
     * no longer showing.
     */
    private AlertDialog progressDialog;


    /**
     * Replaces every "[auctionDate]" placeholder in text with the slot's "day" value. When the
     * slot or its day is missing, the placeholder becomes an empty string. For example, with day
     * D, "X [auctionDate] Y" becomes "X D Y". text must not be null.
     */
    private String applyAuctionDate(String text) {
        Hashtable<String, String> veiling = FleetApi.findVeilingById(this, slotId);

        String date = "";
        if (veiling != null) {
            String day = veiling.get("day");
            if (day != null){
                date = day;
            }
        }

        return text.replace("[auctionDate]", date);
    }

    /**
     * Renders the slot's qrCodeText into the QR image view as a square bitmap, 250 dp on each
     * side, converted to pixels by dpToPx. When the slot or its text is missing, the view stays
     * empty and a dialog points the user to the email instead.
     */
    private void showQrCode() {
        Hashtable<String, String> veiling = FleetApi.findVeilingById(this, slotId);
        boolean success = false;

        if (veiling != null) {

            String qrCodeText = veiling.get("qrCodeText");
            if (qrCodeText != null){

                Bitmap bmp = QRCode.from(qrCodeText)
                        .withSize(FleetApi.dpToPx(this, 250), FleetApi.dpToPx(this, 250))
                        .bitmap();

                ImageView qrCodeImageView = findViewById(R.id.qrCodeImageView);
                qrCodeImageView.setImageBitmap(bmp);
                success = true;
            }
        }

        if (success == false){
            FleetApi.showMessageDialog(this, "De QR code kon niet worden gegenereerd. U kunt de QR code terugvinden in de e-mail.");
        }
    }


    /**
     * Uses plain finish() rather than finishWithAnimation. Every answer handled in onResponse ends
     * here, except a general error.
     */
    private void finishOk(){
        setResult(Activity.RESULT_OK);
        finish();
    }


    /**
     * Used by the home button. It sets the result code ResultCodes.RESULT_CLOSE, whereas the back
     * button sets RESULT_OK.
     */
    private void finishWithResult() {
        Intent returnIntent = new Intent();
        setResult(ResultCodes.RESULT_CLOSE, returnIntent);
        FleetApi.finishWithAnimation(this);
    }


    /**
     * True only when the slot exists and its "registered" value is exactly "1"; any other value,
     * or none, counts as not registered.
     */
    private boolean isRegistered() {
        Hashtable<String, String> veiling = FleetApi.findVeilingById(this, slotId);
        if (veiling != null) {
            String registered = veiling.get("registered");
            if (registered != null && registered.equals("1")){
                return true;
            }
        }

        return false;
    }


    /**
     * Rebuilds the whole checkbox label from acceptedRules, so it must be called after every
     * change to that field. The text is one icon character chosen by state, then three spaces,
     * then the label. With the one-character icon, the label starts at index 4.
     */
    private void updateRulesCheckbox(){
        TextView rulesCheckbox = findViewById(R.id.acceptRulesCheckbox);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (acceptedRules){
            builder.append("\uf14a");
        }
        else {
            builder.append("\uf0c8");
        }

        // char
        builder.setSpan(new RelativeSizeSpan(1.6f), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // These icon spans cover only index 0 to 1. SPAN_EXCLUSIVE_EXCLUSIVE keeps them from
        // growing over the spaces and label appended after them.
        builder.setSpan(new SyntheticStyleSpan(IconHelper.getIconTypeface(this)), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(FleetApi.getPrimaryColorValue()), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ToggleColorSpan(FleetApi.getPrimaryColorValue(), Color.parseColor("#111111")), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);



        // spacing
        builder.append("   ");

        // normalStart is 4 here: one icon character plus three spaces. The spaces between them
        // carry no span.
        int normalStart = builder.length();
        builder.append("Ik ga akkoord met de huisregels");
        builder.setSpan(new ToggleColorSpan(FleetApi.getGreyTextColor(), Color.parseColor("#111111")), normalStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // link
        int linkStart = normalStart;
        // Bold and underline cover the same range as the label, from index 4 to the end.
        builder.setSpan(new StyleSpan(Typeface.BOLD), linkStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new UnderlineSpan(), linkStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // shift the label to line up with the checkbox icon
        builder.setSpan(new BaselineShiftSpan(-8), linkStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        rulesCheckbox.setText(builder);
    }

    /**
     * Only restyles the register button. It turns grey unless the email is non-empty, passes
     * KeyboardUtils.isValidEmail and the rules are accepted. Otherwise it takes the primary color.
     * The button stays clickable either way, so submitRegistration repeats these checks.
     */
    private void updateSubmitState(){

        EditText editText = findViewById(R.id.emailAddressInput);
        String email = editText.getText().toString();

        boolean valid = (email != null && email.length() != 0 && KeyboardUtils.isValidEmail(email) && acceptedRules == true);

        TextView registerButton = findViewById(R.id.registerButton);
        if (!valid){
            registerButton.setBackgroundColor(Color.parseColor("#F2F2F2"));

            registerButton.setTextColor(this.getResources().getColorStateList(R.color.primary_font_color, this.getTheme()));
        }
        else {
            registerButton.setBackgroundColor(FleetApi.getPrimaryColorValue());

            registerButton.setTextColor(this.getResources().getColorStateList(R.color.primary_font_color_inverse, this.getTheme()));
        }
    }


    /**
     * Checks run in a fixed order, and each failure shows a dialog and returns: empty email,
     * invalid email, rules not accepted, then the test-user check. Only after all of them pass is
     * the email saved and the request sent.
     */
    private void submitRegistration() {

        EditText emailAddressInput = findViewById(R.id.emailAddressInput);
        String emailAddress = emailAddressInput.getText().toString();
        if (emailAddress == null || emailAddress.length() == 0){
            FleetApi.showMessageDialog(this, "Voer uw e-mailadres in.");
            return;
        }

        // check email
        boolean validEmail = KeyboardUtils.isValidEmail(emailAddress);
        if (!validEmail){
            FleetApi.showMessageDialog(this, "Voer een geldig e-mailadres in.");
            return;
        }

        // close keyboard
        KeyboardUtils.hideKeyboard(this);

        // remove focus
        View emptyFocusLayout = findViewById(R.id.emptyFocusLayout);
        emptyFocusLayout.requestFocus();


        // check acceptedRules
        if (acceptedRules == false){
            FleetApi.showMessageDialog(this, "U moet akkoord gaan met de huisregels om mee te kunnen doen aan een fysieke veiling.");
            return;
        }


        // check test user
        if (FleetApi.isAppleTestUser(this)){

            FleetApi.showMessageDialog(this, "Action is not allowed for testing user.");
            return;
        }

        // remember
        SharedPreferences settings = getSharedPreferences("settings", 0);
        // The email is stored before the request is sent, so onCreate prefills it next time even
        // if the server turns the registration down.
        SharedPreferences.Editor edit = settings.edit();
        edit.putString("registerForAuctionEmailAddress", emailAddress);
        edit.apply();

        // The network call runs off the UI thread; its answer comes back through onResponse with
        // registerRequestCode.
        Thread t = new Thread(new Runnable() {

            public void run() {

                // Send request to server to register
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("function", "registerForAuction");
                hashMap.put("slotId", slotId);
                hashMap.put("emailAddress", emailAddress);

                RegistrationActivity activity = RegistrationActivity.this;
                FleetApi.sendFsRequest(activity, activity, activity, hashMap, registerRequestCode);
            }
        });

        // The dialog is stored before t.start(), so progressDialog is set before any response can
        // arrive; onResponse drops responses while it is null.
        progressDialog = FleetApi.showLoadingDialog(this, "U wordt aangemeld", null, true, false);

        t.start();
    }

    /**
     * Runs when the email input gains focus. It shows the keyboard after a delay and, 300 ms
     * later, scrolls the scroll view to its end.
     */
    private void scrollToBottom(){
        EditText emailAddressInput = findViewById(R.id.emailAddressInput);
        KeyboardUtils.showKeyboardDelayed(this, emailAddressInput);

        final Timer scrollTimer = new Timer();
        scrollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // This is the timer's only task, so cancelling it lets the timer's thread end.
                    scrollTimer.cancel();
                    // Checked on the timer thread and again on the UI thread, because the activity
                    // can start finishing between posting the runnable and running it.
                    if (isFinishing()){
                        return;
                    }

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (isFinishing()){
                                return;
                            }

                            ScrollView scrollView = findViewById(R.id.scrollView);
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            }
                , 300
        );
    }


    /**
     * Sends the unregister request for slotId on a background thread. Its only caller is the
     * confirm dialog in onClick, and onResponse handles the answer under unregisterRequestCode.
     */
    private void unregister() {

        Thread t = new Thread(new Runnable() {

            public void run() {
                // Send request to server to unregister
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("function", "unregisterForAuction");
                hashMap.put("slotId", slotId);

                RegistrationActivity activity = RegistrationActivity.this;
                FleetApi.sendFsRequest(activity, activity, activity, hashMap, unregisterRequestCode);
            }
        });

        // Stored before the thread starts, for the same reason as in submitRegistration.
        progressDialog = FleetApi.showLoadingDialog(this, "U wordt afgemeld", null, true, false);

        t.start();
    }


    /**
     * Dispatches by view id. Header buttons all share UiHelper.buttonId and differ by tag: back
     * finishes with RESULT_OK, home with RESULT_CLOSE, and any other tag does nothing.
     */
    @Override
    public void onClick(View view){


        if (view.getId() == UiHelper.buttonId){
            String tag = (String)view.getTag();

            if (tag.equals(UiHelper.backTag)) {
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                FleetApi.finishWithAnimation(this);
            }
            else if (tag.equals(UiHelper.homeTag)){
                finishWithResult();
            }
        }
        else if (view.getId() == R.id.gotoPhysicalAuctionButton){

            // The message gets the slot's day filled in; unregister runs only from the dialog's
            // confirm button.
            FleetApi.showConfirmDialog(this, "", applyAuctionDate("Wilt u zeker dat u zich wilt afmelden? U meldt zich af voor alle veilingen op [auctionDate]."), "Afmelden",
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        unregister();
                    }

                });

        }
        else if (view.getId() == R.id.registerButton){

            submitRegistration();
        }
        else if (view.getId() == R.id.acceptRulesCheckbox){

            // close keyboard
            KeyboardUtils.hideKeyboard(this);

            View emptyFocusLayout = findViewById(R.id.emptyFocusLayout);
            emptyFocusLayout.requestFocus();

            // Toggles first, then redraws the checkbox and restyles the button, since both of
            // those read acceptedRules.
            acceptedRules = !acceptedRules;

            updateRulesCheckbox();
            updateSubmitState();
        }
        else if (view.getId() == R.id.bellImageView){
            // request focus
            EditText emailAddressInput = findViewById(R.id.emailAddressInput);
            // Focusing the input fires its focus listener, which calls scrollToBottom.
            emailAddressInput.requestFocus();
        }
    }


    /**
     * Order matters here: slotId is read first, then both layouts get their texts, then
     * isRegistered picks which layout is visible.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FleetApi.lockOrientationIfSmall(this);
        FleetApi.overrideTransitionDefault(this);

        setContentView(R.layout.registration_layout);

        // Must be read before applyAuctionDate and isRegistered are used below.
        slotId = getIntent().getStringExtra("slotID");

        // the header
        UiHelper.resetHeader(this, this, null, false);

        // back navigation
        ArrayList<String> buttons = new ArrayList<String>();
        UiHelper.buildBackNavigation(this, this, buttons);







        // 1. Register view
        TextView whatHappensInfoTextView = findViewById(R.id.whatHappensInfoTextView);
        TextView showRulesInInfoTextView = findViewById(R.id.showRulesInInfoTextView);

        TextView yourEmailLabel = findViewById(R.id.yourEmailLabel);
        TextView autoFilledInLabel = findViewById(R.id.autoFilledInLabel);
        TextView usernameInput = findViewById(R.id.usernameInput);
        TextView emailAddressLabel = findViewById(R.id.emailAddressLabel);
        EditText emailAddressInput = findViewById(R.id.emailAddressInput);
        TextView registerButton = findViewById(R.id.registerButton);

        usernameInput.setText(FleetApi.getUsername(this));
        SharedPreferences settings = getSharedPreferences("settings", 0);
        // Prefills the address saved by the last submitRegistration, or leaves the input empty.
        emailAddressInput.setText(settings.getString("registerForAuctionEmailAddress", ""));

        registerButton.setOnClickListener(this);
        // Called directly because the text watcher that normally triggers it is added later, so
        // the watcher never sees the prefilled address.
        updateSubmitState();

        // style
        FleetApi.applyLinkStyleToViews(this, true, registerButton);
        FleetApi.applyLinkStyleLight(this, yourEmailLabel);
        // normal style
        FleetApi.applyLinkStyleToViews(this, false, showRulesInInfoTextView, whatHappensInfoTextView);

        // formfield style
        FleetApi.applyLinkStyleToViews(this, true, autoFilledInLabel, usernameInput, emailAddressLabel, emailAddressInput);


        // optString returns an empty string for a missing config key, so a missing text shows
        // blank instead of throwing.
        whatHappensInfoTextView.setText(applyAuctionDate(FleetApi.getConfig(this).optString("physicalAuctionsRegisterProcessInfoText")));
        showRulesInInfoTextView.setText(FleetApi.getConfig(this).optString("physicalAuctionsRulesText"));







        // 2. Show QR code + Message view
        TextView goodLuckTextView = findViewById(R.id.goodLuckTextView);
        TextView sendToOtherButton = findViewById(R.id.sendToOtherButton);
        TextView showRulesTextView = findViewById(R.id.showRulesTextView);
        TextView gotoPhysicalAuctionButton = findViewById(R.id.gotoPhysicalAuctionButton);

        gotoPhysicalAuctionButton.setOnClickListener(this);
        // style
        FleetApi.applyLinkStyleToViews(this, true, gotoPhysicalAuctionButton);

        // normal style
        FleetApi.applyLinkStyleLight(this, sendToOtherButton);
        FleetApi.applyLinkStyleToViews(this, false, showRulesTextView, goodLuckTextView);

        goodLuckTextView.setText(applyAuctionDate(FleetApi.getConfig(this).optString("physicalAuctionsRegisterProcessDidRegisterInfoText")));
        showRulesTextView.setText(FleetApi.getConfig(this).optString("physicalAuctionsRulesText"));



        // show the correct view
        if (isRegistered()) {

            showQrCode();
            // show qr code view
            findViewById(R.id.registerLayout).setVisibility(View.GONE);
            findViewById(R.id.registeredLayout).setVisibility(View.VISIBLE);
        } else {
            // email registration view
            findViewById(R.id.registerLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.registeredLayout).setVisibility(View.GONE);
        }



        // rules checkbox
        TextView rulesCheckbox = findViewById(R.id.acceptRulesCheckbox);
        rulesCheckbox.setOnClickListener(this);

        // A highlight color of 0 is fully transparent, so a tap on the checkbox text shows no
        // highlight.
        rulesCheckbox.setHighlightColor(0);
        rulesCheckbox.setMovementMethod(new HighlightLinkMovementMethod());

        // emailAddress input
        EditText emailAddressEditText = findViewById(R.id.emailAddressInput);
        emailAddressEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Reruns validation after every edit, so the button style follows the input.
                updateSubmitState();
            }
        });
        emailAddressEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    scrollToBottom();
                }
            }
        });

        // bell
        findViewById(R.id.bellImageView).setOnClickListener(this);

        // Draws the initial unchecked state, since acceptedRules is still false here.
        updateRulesCheckbox();
    }

    /**
     * Each branch first drops the response unless the loading dialog is still showing, then
     * dismisses it and reads the string "status". For registration, "ok" stores any
     * "newVeilingList" and shows the server's title and message with the date filled in. That
     * dialog finishes with RESULT_OK whether it is confirmed or cancelled. Two known statuses get
     * fixed messages that finish on confirm. Any other status shows a generic error and keeps the
     * activity open.
     */
    @Override
    public void onResponse(HashMap<String, Object> hashMap, int requestCode){


        if (requestCode == registerRequestCode){


            if (progressDialog == null || !progressDialog.isShowing()){
                return;
            }

            progressDialog.dismiss();

            String status = (String)hashMap.get("status");

            if (status.equals("ok")){
                if (hashMap.containsKey("newVeilingList")){ // update veilingList
                    FleetApi.setVeilingListFromJson((JSONArray)hashMap.get("newVeilingList"));
                }

                String message = (String) hashMap.get("message");
                FleetApi.showDialog(this, (String) hashMap.get("title"), applyAuctionDate(message), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        finishOk();
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {

                        finishOk();
                    }
                });
            }
            else {
                if (status.equals("registrationsLimitReached")){
                    FleetApi.showDialog(this, "", "Het maximum aantal bezoekers voor de fysieke veilingen van de dag van uw keuze is bereikt. U kunt het om " +
                            "09.00 uur op de dag van de veiling nogmaals proberen; wie weet hebben mensen zich afgemeld. Uiteraard kunt u altijd online meebieden.", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            finishOk();
                        }
                    });

                }
                else if (status.equals("alreadyRegistered")){
                    FleetApi.showDialog(this, "", "U heeft zich al aangemeld voor een fysieke veiling op deze dag. U hebt een e-mail ontvangen met een QR code die u " +
                            "kunt laten scannen bij binnenkomst.", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            finishOk();
                        }
                    });
                }
                else { // general error
                    FleetApi.showGenericError(this);
                }
            }
        }
        else if (requestCode == unregisterRequestCode){

            // Same handling as registration, except that every status other than "ok" gets the
            // generic error.
            if (progressDialog == null || !progressDialog.isShowing()){
                return;
            }

            progressDialog.dismiss();

            String status = (String)hashMap.get("status");

            if (status.equals("ok")){
                if (hashMap.containsKey("newVeilingList")){ // update veilingList
                    FleetApi.setVeilingListFromJson((JSONArray)hashMap.get("newVeilingList"));
                }

                String message = (String) hashMap.get("message");
                FleetApi.showDialog(this, (String) hashMap.get("title"), applyAuctionDate(message), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                            finishOk();
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            public void onCancel(DialogInterface dialog) {

                                                finishOk();
                                            }
                });
            }
            else {
                // general error
                FleetApi.showGenericError(this);
            }

        }
    }
}
