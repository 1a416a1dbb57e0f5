package pl.bralelix.perfectacontrol.features.central.fragment.enums;

/**
 * Input lock actions.
 */
public enum InputMode {PERMANENTLY, TEMPORARY, UNLOCK}
