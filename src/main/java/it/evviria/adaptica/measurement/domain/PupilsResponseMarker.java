package it.evviria.adaptica.measurement.domain;

/**
 * Empty class without members.
 */
public class PupilsResponseMarker {
}
