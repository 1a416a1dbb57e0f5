package pl.bralelix.perfectacontrol.util;

import org.androidannotations.annotations.EBean;

/**
 * Helper bean for the notification server that the cameras page is given; it offers nothing the
 * page uses.
 */
@EBean
public class NotifServerHelper {
}
