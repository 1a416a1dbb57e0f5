package pl.bralelix.perfectacontrol.features.central.service.message.action;

/**
 * The user asked to clear the trouble memory.
 */
public class ClearTroublesMessage {
}
