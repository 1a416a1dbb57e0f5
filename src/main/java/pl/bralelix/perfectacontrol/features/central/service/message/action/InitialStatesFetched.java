package pl.bralelix.perfectacontrol.features.central.service.message.action;

/**
 * The central screen has its first data.
 */
public class InitialStatesFetched {
}
