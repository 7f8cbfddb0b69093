/*
 * Stand-in for the head unit's base job interceptor: execute runs the job (a job runs only once,
 * however many interceptors it passes).
 */
package de.esolutions.fw.util.commons.job;

public class BaseInterceptor implements IInterceptor {
    public void execute(Job job) {
        job.run();
    }
}
