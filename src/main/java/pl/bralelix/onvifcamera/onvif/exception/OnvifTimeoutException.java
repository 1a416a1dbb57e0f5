package pl.bralelix.onvifcamera.onvif.exception;

/**
 * The device did not answer in time.
 */
public class OnvifTimeoutException extends Exception {

    public OnvifTimeoutException(Throwable cause) {
        super(cause);
    }
}
