// Stand-in for the Paper API: org.bukkit.event.EventException, a listener's failure.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }

    public EventException(String message) {
        super(message);
    }
}
