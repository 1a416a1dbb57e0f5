package pl.bralelix.perfectacontrol.features.central.service.message.action;

/**
 * The user's rights may have changed and must be read again.
 */
public class UpdatePrivilegesMessage {
}
