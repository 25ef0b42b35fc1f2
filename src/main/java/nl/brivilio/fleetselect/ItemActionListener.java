package nl.brivilio.fleetselect;

/**
 * The actions of an auction header row (AlertRowLayout), each for the auction's slot id.
 */
public interface ItemActionListener {

    /** The row itself was tapped: show the auction's lots. */
    void onShowAuction(String slotId);

    /** The bell was tapped: switch the auction reminder on or off. */
    void onAlertToggled(String slotId);

    /** The auction was put in the device calendar. */
    void onCalendarAdded(String slotId);

    /** The stage (live auction) button was tapped. */
    void openStage(String slotId);

    /** The register button of a physical auction was tapped. */
    void openRegistration(String slotId);

    /** The info button was tapped. */
    void onInfoRequested(String slotId);
}
