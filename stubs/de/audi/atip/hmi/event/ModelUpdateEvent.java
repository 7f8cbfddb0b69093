/*
 * Stand-in for the head unit's model update event; the stand-in host posts none.
 */
package de.audi.atip.hmi.event;

public class ModelUpdateEvent {}
