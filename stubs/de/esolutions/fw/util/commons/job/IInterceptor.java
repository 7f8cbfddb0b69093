/*
 * Stand-in for the head unit's job interceptor interface (de.esolutions job framework): the HMI
 * task hands every job to each added interceptor.
 */
package de.esolutions.fw.util.commons.job;

public interface IInterceptor {
    void execute(Job job);
}
