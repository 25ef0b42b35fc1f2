/*
 * Methods an implementer provides to react to car-related requests, including a bid increase
 * carrying an int amount with its car, and notices of refused increases.
 */
package nl.brivilio.fleetselect;

import nl.brivilio.json.MBJSONObject;

public interface StageCarListener {

    void requestedCarInfo(MBJSONObject car);

    void requestedReducedLimitExplanation();

    void requestedIncreaseBid(int increase, MBJSONObject car);

    void requestedTaxRefundOnExportExplanation();

    void increaseBidRequestDeniedBecauseOfProcessingBid();

    void increaseBidRequestDeniedBecauseOfRecentlyUnlockedBtns();

}
