/*
 * Stand-in for the head unit's HMI event: posted through the event dispatcher, dispatched on the
 * HMI task.
 */
package de.audi.atip.hmi.event;

public class ATIPEvent {
    private final int id;

    public ATIPEvent(Object source, int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }

    public void dispatch() {}
}
