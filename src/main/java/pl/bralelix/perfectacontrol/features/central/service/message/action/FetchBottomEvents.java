package pl.bralelix.perfectacontrol.features.central.service.message.action;

/**
 * The user scrolled to the oldest event shown.
 */
public class FetchBottomEvents {
}
