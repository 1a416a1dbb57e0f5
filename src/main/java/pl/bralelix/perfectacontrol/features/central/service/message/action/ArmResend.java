package pl.bralelix.perfectacontrol.features.central.service.message.action;

/**
 * The user chose to arm although the central answered "try again".
 */
public class ArmResend {
}
