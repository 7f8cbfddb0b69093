/*
 * Stand-in for the head unit's job filter: enqueue passes the job on to the next stage; a
 * subclass that returns without calling it drops the job.
 */
package de.esolutions.fw.util.commons.job;

public class BaseJobFilter {
    private BaseJobFilter next;

    public void enqueue(Job job, int queueId) {
        next.enqueue(job, queueId);
    }

    /** Set by the dispatcher that chains the filters in front of its queue. */
    public void setNext(BaseJobFilter stage) {
        next = stage;
    }
}
