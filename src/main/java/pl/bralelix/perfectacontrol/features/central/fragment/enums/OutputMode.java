package pl.bralelix.perfectacontrol.features.central.fragment.enums;

/**
 * Output switching: on, off.
 */
public enum OutputMode {ARM, DISARM}
