// Stands in for the analytics back end: the legacy Google Analytics tracker the app's resource
// list named (xml/global_tracker) is not served on Maven Central. The events are kept in memory
// in the order they were sent, each as "event category/action/label" or "screen name".
package analytics;

import java.util.ArrayList;
import java.util.List;

public final class EventRecorder {
    private static final List<String> events = new ArrayList<>();

    private EventRecorder() {
    }

    /** Called from the UI thread and from worker threads. */
    public static synchronized void record(String event) {
        events.add(event);
    }
}
