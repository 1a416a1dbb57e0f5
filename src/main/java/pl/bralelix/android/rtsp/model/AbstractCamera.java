/*
 * Describes a parcelable camera that looks up its video stream URI asynchronously and reports it
 * through StreamURIReceivedListener callbacks. The main and sub stream helpers only call that
 * lookup with the HD flag set to true or false.
 */
package pl.bralelix.android.rtsp.model;

import android.os.Parcelable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

public abstract class AbstractCamera implements Parcelable {

	public interface StreamURIReceivedListener {

		void onStreamURIReceived(URI uri);

	}

	public abstract void getStreamAsync(boolean useHdStream, Set<StreamURIReceivedListener> listeners) throws URISyntaxException;

    public void getMainStreamAsync(Set<StreamURIReceivedListener> listeners) throws URISyntaxException {
	    getStreamAsync(true, listeners);
    }

    public void getSubStreamAsync(Set<StreamURIReceivedListener> listeners) throws URISyntaxException {
	    getStreamAsync(false, listeners);
    }

}
