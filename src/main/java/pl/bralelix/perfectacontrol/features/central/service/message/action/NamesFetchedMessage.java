package pl.bralelix.perfectacontrol.features.central.service.message.action;

/**
 * The names of users, zones, inputs and outputs are all posted.
 */
public class NamesFetchedMessage {
}
