package pl.bralelix.onvifcamera.onvif.exception;

/**
 * The device answered, but not with the expected SOAP response.
 */
public class OnvifSoapException extends Exception {

    public OnvifSoapException(String message) {
        super(message);
    }
}
