package pl.bralelix.perfectacontrol.features.central.fragment.enums;

/**
 * Zone actions; DISABLE clears the alarm.
 */
public enum ZoneMode {DAY, NIGHT, FULL, DISARM, DISABLE}
