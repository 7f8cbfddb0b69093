/*
 * Stand-in for the head unit's HMI view type, handed to screen factories as an array.
 */
package de.audi.atip.hmi.view;

public interface HMIView {}
