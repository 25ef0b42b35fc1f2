/*
 * A single callback with no arguments, so it carries no result data.
 */
package nl.brivilio.fleetselect;

/**
 * Called once a download has been written to disk.
 */
public interface DownloadCallback {
    void onDownloadFinished();
}
