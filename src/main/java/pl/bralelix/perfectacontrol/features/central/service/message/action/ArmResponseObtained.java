package pl.bralelix.perfectacontrol.features.central.service.message.action;

/**
 * The central answered an arm command.
 */
public class ArmResponseObtained {
}
