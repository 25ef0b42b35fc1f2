package nl.brivilio.fleetselect;

/**
 * Receives the user name and password entered in the login dialog.
 */
public interface LoginCallback {
    void onLogin(String username, String password);
}
