package nl.brivilio.fleetselect;

/**
 * Injects the App instance; the application component does it once, at the App's start.
 */
public interface AppCallback {
    void injectApp(App app);
}
