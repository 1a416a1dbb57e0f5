package pl.bralelix.perfectacontrol.features.central.fragment.enums;

/**
 * Delays of arming: exit and entry, entry only, none.
 */
public enum DelayMode {BOTH, IN, INSTANT}
