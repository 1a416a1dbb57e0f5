package pl.bralelix.onvifcamera.onvif.exception;

/**
 * The device refused the request: credentials are missing or wrong.
 */
public class OnvifAuthorizationException extends Exception {
}
