package pl.bralelix.perfectacontrol.features.central.service.message.action;

/**
 * The user has seen the events.
 */
public class ResetNewEventCount {
}
