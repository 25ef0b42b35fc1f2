/*
 * Sends one bid through FleetApi.sendSetBid on the thread that runs it, with the fragment as
 * callback, its bidRequestCode, the sale status id, the typed amount and the car id.
 */
package nl.brivilio.fleetselect;

class BidPostRunnable implements Runnable {
    final BidClickListener listener;
    final String bidAmount;

    BidPostRunnable(BidClickListener listener, String bidAmount) {
        this.listener = listener;
        this.bidAmount = bidAmount;
    }

    @Override
    public void run() {
        FleetApi.sendSetBid(listener.fragment.getContext(), listener.fragment.getActivity(),
            listener.fragment, listener.fragment.bidRequestCode, listener.saleStatusId, bidAmount,
            listener.fragment.carObject.optString("carId"));
    }
}
