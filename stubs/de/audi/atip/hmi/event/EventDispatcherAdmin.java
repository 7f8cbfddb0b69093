/*
 * Stand-in for the head unit's event dispatcher administration: holds the dispatcher privately
 * and adds event filters in front of its queue.
 */
package de.audi.atip.hmi.event;

import de.esolutions.fw.util.commons.job.BaseJobFilter;

public class EventDispatcherAdmin {
    private final EventDispatcher dispatcher;

    public EventDispatcherAdmin(EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void addEventFilter(BaseJobFilter filter) {
        dispatcher.addFilter(filter);
    }
}
