package nl.brivilio.fleetselect;

/**
 * Receives the App instance once it is ready.
 */
public interface AppCallback {
    void onAppReady(App app);
}
