/*
 * Stand-in for the head unit's framework access interface; the bundle reaches the HMI service on
 * its object by reflection (see Framework).
 */
package de.audi.atip.base;

public interface IFrameworkAccess {}
