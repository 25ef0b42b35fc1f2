package nl.brivilio.fleetselect;

/**
 * Result codes the screens hand back to each other.
 */
public class ResultCodes {

    /**
     * Close all: a screen that gets this back sets it as its own result and finishes, so the whole
     * chain closes back to the home screen.
     */
    public static final int RESULT_CLOSE = 20;
}
