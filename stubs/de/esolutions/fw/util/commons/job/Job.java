/*
 * Stand-in for the head unit's job: carries its payload (the posted event) and runs its work at
 * most once.
 */
package de.esolutions.fw.util.commons.job;

public class Job {
    private final Object payload;
    private boolean done;

    public Job(Object payload) {
        this.payload = payload;
    }

    public Object getPayload() {
        return payload;
    }

    public void run() {
        if (done) return;
        done = true;
        work();
    }

    protected void work() {}
}
