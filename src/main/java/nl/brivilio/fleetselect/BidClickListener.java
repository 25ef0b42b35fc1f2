/*
 * Handles a tap on the own-bid button of BiddingFragment. If the test-user check fails, it only
 * shows a dialog and sends nothing. Otherwise it logs the action, records the car id when the car
 * has detailLabelLayout, hides the keyboard, reads the typed amount, switches the fragment to its
 * loading state and hands the amount to BidPostRunnable on a new thread.
 */
package nl.brivilio.fleetselect;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class BidClickListener implements View.OnClickListener {
    final BiddingFragment fragment;
    final String saleStatusId;

    BidClickListener(BiddingFragment fragment, String saleStatusId) {
        this.fragment = fragment;
        this.saleStatusId = saleStatusId;
    }

    @Override
    public void onClick(View view) {

        if (FleetApi.isAppleTestUser(fragment.getActivity())) {
            FleetApi.showMessageDialog(fragment.getActivity(), "Action is not allowed for testing user.");
            return;
        }

        FleetApi.trackEvent(fragment.getActivity(), "biedscherm", "actie", "bod geplaatst");
        FleetApi.trackScreen(fragment.getActivity(), "biedscherm. bod geplaatst");

        if (fragment.carObject.has("detailLabelLayout")) {
            fragment.recordCarId();
        }

        InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        String bidAmount = ((EditText) fragment.getView().findViewById(R.id.bidding_own_bid_input)).getText().toString();

        fragment.setLoading(true);

        // The amount is read here on the UI thread, so the background thread never touches the
        // views.
        new Thread(new BidPostRunnable(this, bidAmount)).start();
    }
}
