/*
 * Stand-in for the head unit's event dispatcher: a posted event becomes a job that passes the
 * added filters, waits in the queue, and is then taken by the HMI task, which hands it to each
 * interceptor; the job itself runs once.
 */
package de.audi.atip.hmi.event;

import de.esolutions.fw.util.commons.job.BaseJobFilter;
import de.esolutions.fw.util.commons.job.IInterceptor;
import de.esolutions.fw.util.commons.job.Job;

import java.util.Vector;

public class EventDispatcher {
    private final Vector interceptors = new Vector(), queue = new Vector();
    private BaseJobFilter first = new BaseJobFilter() {
        public void enqueue(Job job, int queueId) {
            synchronized (queue) {
                queue.addElement(job);
                queue.notifyAll();
            }
        }
    };

    public void addInterceptor(IInterceptor interceptor) {
        interceptors.addElement(interceptor);
    }

    /** The newest filter sees a job first. */
    synchronized void addFilter(BaseJobFilter filter) {
        filter.setNext(first);
        first = filter;
    }

    public void postEvent(final ATIPEvent event) {
        BaseJobFilter head;
        synchronized (this) { head = first; }
        head.enqueue(new Job(event) {
            protected void work() { event.dispatch(); }
        }, 0);
    }

    /** Runs on the HMI task: waits for the next job and runs it through the interceptors. */
    public void runNext() throws InterruptedException {
        Job job;
        synchronized (queue) {
            while (queue.size() == 0) queue.wait();
            job = (Job) queue.elementAt(0);
            queue.removeElementAt(0);
        }
        for (int i = 0; i < interceptors.size(); i++) {
            try { ((IInterceptor) interceptors.elementAt(i)).execute(job); }
            catch (RuntimeException e) { e.printStackTrace(); }
        }
        job.run();
    }
}
