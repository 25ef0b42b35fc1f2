/*
 * Builds the bidding screen from a car JSON object passed in the arguments and shows or hides the
 * own-bid and bid-agent controls from its flags. It starts a bids refresh as soon as the view is
 * ready. Every network call runs on a new thread with the fragment as callback. onResponse then
 * rebuilds the status text, suggests the next bid, and writes highestBid and userBid back into
 * carObject, which the agent validation and the activity's CarDetailListener read. A saved agent
 * always triggers another refresh, a placed bid only on success, and tender cars pass through a
 * notification permission step before the agent request is sent.
 */
package nl.brivilio.fleetselect;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for placing a bid or setting a bid agent on one car. All three network calls report back
 * to onResponse, which tells them apart by request code.
 */
public class BiddingFragment extends Fragment implements ApiResponseCallback, View.OnClickListener {

    /**
     * Car data parsed from the "object" argument. It is package-visible because BidClickListener
     * and BidPostRunnable read its flags and ids, and onResponse writes the latest highestBid and
     * userBid into it.
     */
    JSONObject carObject;
    /**
     * Null until onActivityCreated looks it up, which is why setLoading checks it before use.
     */
    private ProgressBar progressBar;
    /**
     * The request codes must stay distinct because onResponse branches on them. Code 3 is read
     * by BidPostRunnable.
     */
    private int refreshRequestCode = 1;
    private int agentRequestCode = 2;
    int bidRequestCode = 3;
    protected static String TYPE = "bidding";

    /**
     * Amount carried from setBidAgent to the background thread in submitBidAgent; it holds "0"
     * when the clear button was used.
     */
    private String bidValue;
    /**
     * Pending continuation for the tender permission step; onTenderResult calls it at most once
     * and then drops it.
     */
    private ResultCallback tenderCallback;

    /**
     * Returns increaseBidMinimum as an int, the step added to the highest bid when a next bid is
     * suggested. A missing key gives "" from optString, which fails to parse, so a missing or
     * non-numeric value yields 0 and the suggestion equals the highest bid.
     */
    private int getIncreaseBidMinimum() {
        String increaseValue = carObject.optString("increaseBidMinimum");
        if (increaseValue != null) {
            try {
                return Integer.parseInt(increaseValue);
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * Records the car id in the shared FleetApi.bidCarIds map, creating the map on first use. A
     * repeated id just overwrites its entry.
     */
    final void recordCarId() {
        HashMap<String, String> recordedCarIds = FleetApi.bidCarIds;
        if (recordedCarIds == null) {
            recordedCarIds = new HashMap<>();
        }

        recordedCarIds.put(carObject.optString("carId"), "1");
        FleetApi.bidCarIds = recordedCarIds;
    }

    /**
     * Receives the permission result from resultLauncher and forwards it to the pending
     * tenderCallback. Clearing the field afterwards means a later result with no new pending
     * callback does nothing.
     */
    private void onTenderResult(Boolean result) {
        if (tenderCallback != null) {
            tenderCallback.onResult(result);
            tenderCallback = null;
        }
    }

    /**
     * Sends the agent request with the amount already stored in bidValue.
     */
    private void onTenderConfirmed(boolean confirmed) {
        submitBidAgent();
    }

    /**
     * Shared entry for setting and clearing the agent. It stops with a dialog for the test user,
     * records the car id when detailLabelLayout is present and stores the amount. It then either
     * sends directly or first goes through NotificationHelper with resultLauncher and a callback
     * that sends once invoked.
     */
    private void setBidAgent(String amount) {

        if (FleetApi.isAppleTestUser(getActivity())) {
            FleetApi.showMessageDialog(getActivity(), "Action is not allowed for testing user.");
            return;
        }

        if (carObject.has("detailLabelLayout")) {
            recordCarId();
        }

        bidValue = amount;

        // Only the value "1" selects the tender path; a missing key or any other value sends
        // straight away.
        if (carObject.has("isTender") && carObject.optString("isTender").equals("1")) {
            tenderCallback = confirmed -> {
                onTenderConfirmed(confirmed);
            };

            NotificationHelper.requestNotificationPermission(requireContext(), resultLauncher, tenderCallback);
        }
        else {
            submitBidAgent();
        }
    }

    /**
     * Registered in a field initializer because androidx requires registerForActivityResult to be
     * called before the fragment is created. The contract asks for one runtime permission and
     * reports the Boolean grant result to onTenderResult.
     */
    private final ActivityResultLauncher<String> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), this::onTenderResult
    );

    /**
     * Runs on a new thread because the request must not block the UI. The result arrives in
     * onResponse with agentRequestCode.
     */
    private void submitBidAgent() {
        // The spinner is shown before the thread starts, so the body is already hidden while the
        // agent is being saved.
        setLoading(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                FleetApi.trackEvent(getActivity(), "biedscherm", "actie", "biedagent ingesteld");
                FleetApi.trackScreen(getActivity(), "biedscherm. biedagent ingesteld");

                String saleStatusID = carObject.optString("carSaleStatusID");

                FleetApi.sendSetBidAgent(getContext(), getActivity(), BiddingFragment.this, agentRequestCode, saleStatusID, bidValue,
                        carObject.optString("carId"));
            }
        }).start();
    }

    /**
     * Switches between the spinner and the screen body. The body becomes INVISIBLE rather than
     * GONE, so it keeps its place in the layout. Each target is null-checked, so the call does
     * nothing for a view that is not there.
     */
    final void setLoading(boolean isLoading) {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }

        if (this.getView() != null) {
            this.getView().findViewById(R.id.bidding_body).setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Wires the whole screen once the activity exists. getArguments() must carry the car JSON
     * under "object", and getView() must be non-null, since rootView is used without a check.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        try {
            Bundle args = getArguments();

           carObject = new JSONObject(args.getString("object"));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Captured once as final so the click handlers and the first refresh thread below share
        // the same sale status id.
        final String saleStatusID = carObject.optString("carSaleStatusID");

        final View rootView = getView();

        // Applies the shared link styling to every label and button; the bold variant is used for
        // the title and all buttons.
        FleetApi.applyLinkStyleBold(getActivity(), (TextView) rootView.findViewById(R.id.bid_back_button), true);
        rootView.findViewById(R.id.bid_back_button).setOnClickListener(this);
        FleetApi.applyLinkStyleBold(getActivity(), (TextView) rootView.findViewById(R.id.bidding_title), true);
        FleetApi.applyLinkStyle(getActivity(), (TextView) rootView.findViewById(R.id.bidding_message));
        FleetApi.applyLinkStyle(getActivity(), (TextView) rootView.findViewById(R.id.bidding_bidlatest_text));
        FleetApi.applyLinkStyleBold(getActivity(), (TextView) rootView.findViewById(R.id.bidding_bidlatest_button), true);
        FleetApi.applyLinkStyle(getActivity(), (TextView) rootView.findViewById(R.id.bidding_own_bid_label));
        FleetApi.applyLinkStyleBold(getActivity(), (TextView) rootView.findViewById(R.id.bidding_own_bid_button), true);
        FleetApi.applyLinkStyle(getActivity(), (TextView) rootView.findViewById(R.id.bidding_agent_text));
        FleetApi.applyLinkStyleBold(getActivity(), (TextView) rootView.findViewById(R.id.bidding_agent_button), true);
        FleetApi.applyLinkStyleBold(getActivity(), (TextView) rootView.findViewById(R.id.bidding_agent_clear_button), true);
        FleetApi.applyLinkStyle(getActivity(), (TextView) rootView.findViewById(R.id.bidding_link_text));

        ((TextView) rootView.findViewById(R.id.bidding_title)).setText(carObject.optString("title"));

        TextView messageLabel = (TextView) rootView.findViewById(R.id.bidding_message);

        // Each flag counts only as the string "1"; anything else, including a missing key, hides
        // the matching label, input and button.
        boolean showSetBid = carObject.optString("showSetBid").equals("1");
        boolean showSetBidAgent = carObject.optString("showSetBidAgent").equals("1");

        rootView.findViewById(R.id.bidding_own_bid_label).setVisibility(showSetBid ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.bidding_own_bid_input).setVisibility(showSetBid ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.bidding_own_bid_button).setVisibility(showSetBid ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.bidding_agent_text).setVisibility(showSetBidAgent ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.bidding_agent_input).setVisibility(showSetBidAgent ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.bidding_agent_button).setVisibility(showSetBidAgent ? View.VISIBLE : View.GONE);

        String messageText = carObject.optString("bidText");

        String priceLabel = "<price>";

        // Replace every <price>...</price> block with the formatted price
        while (messageText.contains(priceLabel) && messageText.contains(priceLabel.replace("<", "</"))) {
            // Example: for "Bod <price>1500</price>!" the open tag is at 4 and the close tag at
            // 15, so the substring from 4 + 7 (the tag length) to 15 is "1500". The tail starts at
            // 4 + 7 + 4 + 1 + 7 = 23, just past the eight-character closing tag. Each pass
            // replaces the first open and first close tag.
            int priceIndex = messageText.indexOf(priceLabel);
            int endPriceIndex = messageText.indexOf(priceLabel.replace("<", "</"));

            String priceSubstring = messageText.substring(priceIndex + 7, endPriceIndex);

            messageText = messageText.substring(0, priceIndex) + FleetApi.formatPriceString(priceSubstring, 2, true) + messageText.substring(priceIndex + 7 + priceSubstring.length() + 1 + 7);
        }

        // The label takes plain text, so line breaks written as <br/> become newline characters
        // here.
        messageLabel.setText(messageText.replaceAll("<br/>", "\n"));

        progressBar = (ProgressBar) rootView.findViewById(R.id.bidding_progress_bar);

        // Manual refresh: the same request as the initial one below, reported with
        // refreshRequestCode.
        rootView.findViewById(R.id.bidding_bidlatest_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            setLoading(true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FleetApi.getCurrentBids(getContext(), getActivity(), BiddingFragment.this, refreshRequestCode, saleStatusID);
                    }
                }).start();
            }
        });

        // Own-bid taps go to BidClickListener, which posts the bid with bidRequestCode.
        rootView.findViewById(R.id.bidding_own_bid_button).setOnClickListener(new BidClickListener(this, saleStatusID));

        rootView.findViewById(R.id.bidding_agent_clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FleetApi.trackEvent(getActivity(), "biedscherm", "actie", "biedagent verwijderd");

                // Clearing sends an agent amount of "0" through the normal set path and skips the
                // input validation below. The agent response branch reports removal when maxBid
                // comes back as "-1".
                setBidAgent("0");
            }
        });

        rootView.findViewById(R.id.bidding_agent_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String bidAmount = ((EditText) getView().findViewById(R.id.bidding_agent_input)).getText().toString();

                boolean isValid = true;

                // An empty input is rejected with a dialog and nothing is sent.
                if (bidAmount == null || bidAmount.equals("")) {
                    isValid = false;

                    AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(getActivity()));

                    builder.setTitle("").setMessage("Geef een geldig bod op")
                            .setPositiveButton("OK", null);

                    AlertDialog dialog = builder.create();

                    dialog.show();
                }
                else if (carObject.optString("showHighestBid").equals("1")) {
                    // Input that does not parse as an int counts as 0 here, so it is rejected
                    // whenever the stored highest bid parses to a positive number.
                    int biedAssistent = 0;
                    try {
                        biedAssistent = Integer.parseInt(bidAmount);
                    } catch (NumberFormatException e) {

                    }

                    // highestBid is the value onResponse last stored. The placeholders "", "0",
                    // "-1" and "-" mean there is no bid to beat, and the check is skipped.
                    String highestBidding = carObject.optString("highestBid");
                    if (!highestBidding.equals("") && !highestBidding.equals("0") && !highestBidding.equals("-1") && !highestBidding.equals("-")) {
                        int highestBid = 0;
                        try {
                            highestBid = Integer.parseInt(highestBidding);
                        } catch (NumberFormatException e) {

                        }

                        // Equal amounts pass: with a highest bid of 2500, an agent of 2500 is
                        // accepted and 2400 gets the dialog.
                        if (biedAssistent < highestBid) {
                            isValid = false;

                            String message = "De biedassistent moet hoger zijn dan het huidige hoogste bod van " + FleetApi.formatPriceString(highestBidding, 2, true);
                            AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(getActivity()));

                            builder.setTitle("").setMessage(message)
                                    .setPositiveButton("OK", null);

                            AlertDialog dialog = builder.create();

                            dialog.show();
                        }
                    }
                }

                // Only a valid amount hides the keyboard and goes on to setBidAgent; after either
                // dialog the keyboard stays open.
                if (isValid) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    setBidAgent(bidAmount);
                }
            }
        });

        // The tender link text is shown only for tender cars that also offer the agent; otherwise
        // it keeps its layout visibility.
        if (showSetBidAgent && carObject.has("isTender") && carObject.optString("isTender").equals("1")) {
            rootView.findViewById(R.id.bidding_link_text).setVisibility(View.VISIBLE);
        }

        // The screen starts in the loading state until the first bids response arrives.
        setLoading(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread can start after the user has left the screen, so the request is
                // skipped when the activity is finishing or the view is gone.
                if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
                    FleetApi.getCurrentBids(getContext(), getActivity(), BiddingFragment.this, refreshRequestCode, saleStatusID);
                }
            }
        }).start();
    }

    /**
     * Only the back button is routed here, and it pops this fragment off the parent manager's back
     * stack.
     */
    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.bid_back_button) {
            this.getParentFragmentManager().popBackStack();

        }
    }

    /**
     * The same pair is used for every transition: slide in from the right on enter, push out to
     * the right on exit. transit and nextAnim are not consulted.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.pull_in_right : R.anim.push_out_right);
    }

    /**
     * Only inflates the layout; everything that needs the arguments happens in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_bidding, viewGroup, false);
    }

    /**
     * Single entry for all three request codes. Nothing happens once the activity is finishing or
     * the view is gone, so late responses after leaving the screen are dropped. The response must
     * hold a "status" string, and "ok" means success.
     */
    @Override
    public void onResponse(HashMap<String, Object> response, int requestCode) {
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {

            // Refresh result: rebuilds the summary under the last-bid button and pre-fills the
            // own-bid input.
            if (requestCode == refreshRequestCode) {
                setLoading(false);

                if (getView() != null) {
                    String status = (String) response.get("status");

                    if (status.equals("ok")) {

                        boolean showOwnBid = carObject.optString("showOwnBid").equals("1");
                        boolean showSetBidAgent = carObject.optString("showSetBidAgent").equals("1");
                        boolean showHighestBid = carObject.optString("showHighestBid").equals("1");

                        String highestBid = (String) response.get("highestBid");

                        try {
                            // Storing "-" as "0" makes the agent validation treat it as a
                            // placeholder with no bid to beat.
                            carObject.put("highestBid", highestBid.equals("-") ? "0" : highestBid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String startPrice = carObject.optString("priceStart");

                        int suggestedBid = 0;
                        int ownBid = 0;

                        String messageText = "";

                        // The minimum stake line is added only for a real start price; "" and "0"
                        // skip it.
                        if (startPrice != null && !startPrice.equals("") && !startPrice.equals("0")) {

                            messageText += "<br/>De minimum inzet is <b>" + FleetApi.formatPriceString(startPrice, 2, true) + "</b><br/>";
                        }

                        ImageView limitImageView = (ImageView)getView().findViewById(R.id.bidding_limit_reached_icon);
                        // The limit icon follows isLimitReached; only "1" shows it.
                        if (carObject.optString("isLimitReached").equals("1")) {
                            limitImageView.setVisibility(View.VISIBLE);
                        } else {
                            limitImageView.setVisibility(View.GONE);
                        }

                        if (showHighestBid) {
                            String formattedHighestBid = highestBid;

                            // Any highest bid other than "-" is shown bold and formatted; "-" is
                            // printed as is.
                            if (!formattedHighestBid.equals("-")) {
                                formattedHighestBid = "<b>" + FleetApi.formatPriceString(formattedHighestBid, 2, true) + "</b>";

                                // The minimum stake is only shown while there is no highest bid
                                messageText = "";
                            }

                            messageText += "Hoogste bod: " + formattedHighestBid + "<br/>";

                            // A next bid is suggested only for a real highest bid, using the same
                            // placeholders as the agent check.
                            if (!highestBid.equals("") && !highestBid.equals("0") && !highestBid.equals("-1") && !highestBid.equals("-")) {
                                int highestBidInt = Integer.parseInt(highestBid);

                                suggestedBid = highestBidInt;

                                String highestBidStartAfter = (String) response.get("biddingIncreaseStartAfterPrice");

                                // The step is added unless biddingIncreaseStartAfterPrice is set
                                // and the highest bid is at or below it. Example: highest 1000,
                                // step 50: a start-after price of 1200 gives 1000, 800 gives 1050,
                                // and an empty or unparseable value gives 1050.
                                boolean shouldIncreaseBid = true;

                                if (highestBidStartAfter != null && highestBidStartAfter.length() > 0) {
                                    try {
                                        int startAfterPriceInt = Integer.parseInt(highestBidStartAfter);

                                        if (highestBidInt <= startAfterPriceInt) {
                                            shouldIncreaseBid = false;
                                        }
                                    }
                                    catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (shouldIncreaseBid) {
                                    suggestedBid = highestBidInt + getIncreaseBidMinimum();
                                }

                                ((EditText) getView().findViewById(R.id.bidding_own_bid_input)).setText(String.valueOf(suggestedBid));
                            }
                        }

                        String userBid = (String) response.get("userBid");

                        // A missing userBid is treated as "0".
                        if (userBid == null) {
                            userBid = "0";
                        }

                        try {
                            carObject.put("userBid", userBid.equals("-") ? "0" : userBid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (showOwnBid) {

                            String ownBidColorHex = "#000000";

                            // Colouring applies only to tender cars with the highest bid visible;
                            // otherwise the own bid stays black.
                            if (showHighestBid && carObject.has("isTender") && carObject.optString("isTender").equals("1")) {
                                ownBid = !userBid.equals("") && !userBid.equals("0") && !userBid.equals("-1") && !userBid.equals("-") ? Integer.parseInt(userBid) : 0;
                                int highestBidInt = !highestBid.equals("") && !highestBid.equals("0") && !highestBid.equals("-1") && !highestBid.equals("-") ? Integer.parseInt(highestBid) : 0;

                                if (ownBid == 0) {
                                    ownBidColorHex = "#000000";
                                }
                                else {
                                    // Example: own 1200 against highest 1200 is green, and own
                                    // 1000 against highest 1200 is red. No own bid (0 or a
                                    // placeholder) stays black from the branch above.
                                    if (ownBid >= highestBidInt) {
                                        ownBidColorHex = "#27ae60";
                                    }
                                    else {
                                        ownBidColorHex = FleetApi.getRedColorHex();
                                    }
                                }
                            }

                            // A "-" own bid is printed as is; any other value is formatted, bold
                            // and wrapped in the chosen colour.
                            messageText += "Uw bod: " + (!userBid.equals("-") ? "<font color='" + ownBidColorHex + "'><b>" + FleetApi.formatPriceString(userBid, 2, true) + "</b></font>" : userBid) + "<br/>";
                        }

                        // The updated carObject is handed to the activity on the UI thread. If the
                        // activity is not a CarDetailListener, the ClassCastException is swallowed
                        // and no update happens.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        CarDetailListener listener = (CarDetailListener) getActivity();

                                        listener.onCarUpdated(carObject);
                                    }
                                    catch (ClassCastException e) {

                                    }
                                }
                            });
                        }

                        if (showSetBidAgent) {
                            String userBidAgent = (String) response.get("userBidAgent");

                            boolean hasBidAgent = false;

                            // The agent value "-" means no agent: it is printed as "-" and the
                            // clear button is hidden. Any other value is formatted and shows the
                            // clear button.
                            if (!userBidAgent.equals("-")) {
                                userBidAgent = "<b>" + FleetApi.formatPriceString(userBidAgent, 2, true) + "</b>";

                                hasBidAgent = true;
                            }

                            getView().findViewById(R.id.bidding_agent_clear_button).setVisibility(hasBidAgent ? View.VISIBLE : View.GONE);

                            messageText += "Biedassistent: " + userBidAgent;
                        }

                        // The last-bid button is hidden when no line was produced. Otherwise the
                        // summary is rendered as HTML so the <b>, <font> and <br/> markup takes
                        // effect.
                        getView().findViewById(R.id.bidding_bidlatest_button).setVisibility(messageText.equals("") ? View.GONE : View.VISIBLE);

                        ((TextView) getView().findViewById(R.id.bidding_bidlatest_text)).setText(Html.fromHtml(messageText));
                    } else {
                        // Any status other than "ok" only shows an error dialog; the summary and
                        // the input keep their old values.
                        AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(getActivity()));

                        builder.setMessage("Er is een fout opgetreden bij het verversen van biedingen. Probeer het later nog eens.")
                                .setPositiveButton("OK", null);

                        AlertDialog dialog = builder.create();

                        dialog.show();
                    }
                }
            }
            else if (requestCode == agentRequestCode) {
                // Agent result: a confirmation or error dialog, then a refresh.
                setLoading(false);

                String status = (String) response.get("status");

                if (status.equals("ok")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(getActivity()));

                    String maxBid = (String)response.get("maxBid");
                    // maxBid "-1" means the agent was removed, and overbiddenDirectly "1" changes
                    // the message only when it was not. Both keys must be present on success.
                    boolean maxBidCleared = maxBid.equals("-1");
                    boolean overbiddenDirectly = response.get("overbiddenDirectly").equals("1");

                    String message = "De biedassistent is ingesteld.";

                    if (!maxBidCleared && overbiddenDirectly) {
                        message = "Uw biedassistent is al overboden door een andere winnaar. Stel uw assistent opnieuw in.";
                    }
                    else if (maxBidCleared) {
                        message = "De biedassistent is verwijderd.";
                    }

                    builder.setMessage(message)
                        .setPositiveButton("OK", null);

                    AlertDialog dialog = builder.create();

                    dialog.show();
                } else {
                    String errorMessage = "Er is een fout opgetreden bij het opslaan van de biedassistent. Probeer het later nog eens.";

                    // A server-supplied errorMessage replaces the generic text when the key is
                    // present.
                    if (response.containsKey("errorMessage")) {
                        errorMessage = (String) response.get("errorMessage");
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(getActivity()));

                    builder.setMessage(errorMessage)
                        .setPositiveButton("OK", null);

                    AlertDialog dialog = builder.create();

                    dialog.show();
                }

                // Refreshes after every agent response, success or failure, so the summary shows
                // the agent the server now holds.
                setLoading(true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FleetApi.getCurrentBids(getContext(), getActivity(), BiddingFragment.this, refreshRequestCode, carObject.optString("carSaleStatusID"));
                    }
                }).start();
            }
            else if (requestCode == bidRequestCode) {
                // Bid result: success confirms and refreshes. Failure shows the server message or
                // a generic one and does not refresh.
                setLoading(false);

                String status = (String) response.get("status");

                if (status.equals("ok")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(getActivity()));

                    builder.setMessage("Uw bod is ingesteld.")
                        .setPositiveButton("OK", null);

                    AlertDialog dialog = builder.create();

                    dialog.show();

                    setLoading(true);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FleetApi.getCurrentBids(getContext(), getActivity(), BiddingFragment.this, refreshRequestCode, carObject.optString("carSaleStatusID"));
                        }
                    }).start();
                } else {
                    String errorMessage = "Er is een fout opgetreden bij het opslaan van uw bod. Probeer het later nog eens.";

                    if (response.containsKey("errorMessage")) {
                        errorMessage = (String) response.get("errorMessage");
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(getActivity()));

                    builder.setMessage(errorMessage)
                            .setPositiveButton("OK", null);

                    AlertDialog dialog = builder.create();

                    dialog.show();
                }
            }
        }
    }
}
