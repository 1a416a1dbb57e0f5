package pl.bralelix.perfectacontrol.features.central.service.message.action;

/**
 * Newer events are being read.
 */
public class EventTopRefresh {
}
