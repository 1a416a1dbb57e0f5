/*
 * Runs a dialog-driven wizard that finds ONVIF cameras, fetches their stream profiles and hands
 * the chosen streams back as Camera objects to the fragment that targeted this one. onCreate
 * either seeds the device list from a typed-in camera authority or, on Wi-Fi, starts a background
 * discovery thread. Every dialog is shown with this fragment as its target and a request code, so
 * each user choice returns through onActivityResult, which dispatches to a handler that opens the
 * next dialog. Dialogs identify a device by a "position" index into the shared onvifDevices list,
 * so that list's order must not change while dialogs are open. Worker threads fetch data, hide the
 * waiting dialog and open the next dialog themselves, while cancelling the waiting dialog
 * interrupts the current worker.
 */
package pl.bralelix.onvifcamera.onvif;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.bralelix.onvifcamera.R;
import pl.bralelix.onvifcamera.model.Camera;
import pl.bralelix.onvifcamera.model.OnvifDevice;
import pl.bralelix.onvifcamera.model.OnvifStream;
import pl.bralelix.onvifcamera.model.Stream;
import pl.bralelix.onvifcamera.onvif.communication.Onvif;
import pl.bralelix.onvifcamera.onvif.dialog.AlertDialogFragment;
import pl.bralelix.onvifcamera.onvif.dialog.OnvifDevicesDialogFragment;
import pl.bralelix.onvifcamera.onvif.dialog.OnvifExternalDataDialogFragment;
import pl.bralelix.onvifcamera.onvif.dialog.OnvifLoginDialogFragment;
import pl.bralelix.onvifcamera.onvif.dialog.OnvifStreamsDialogFragment;
import pl.bralelix.onvifcamera.onvif.exception.OnvifAuthorizationException;
import pl.bralelix.onvifcamera.onvif.exception.OnvifSoapException;
import pl.bralelix.onvifcamera.onvif.exception.OnvifTimeoutException;
import pl.bralelix.onvifcamera.video.VideoFragment;
import pl.bralelix.onvifcamera.widget.ProgressDialogBuilder;

public class OnvifFragment extends Fragment {
	private final static String TAG = "ONVIF_FRAGMENT";
	public static final String EXISTING_NAMES = "existing_names";
	public static final String CAMERA_AUTHORITY = "cameraAuthority";
	public static final String CAN_USE_CENTRAL_ADDRESS_ARG = "canUseCentralAddress";

	public static final String EXTRA_CAMERAS = "cameras_to_add";

	// Settings naming where the discovery probe goes (multicast group and port).
	public static final String DISCOVERY_ADDRESS_PREF = "onvifDiscoveryAddress";
	public static final String DISCOVERY_PORT_PREF = "onvifDiscoveryPort";

	protected ArrayList<String> existingNames;
	protected ConnectivityManager connectivityManager;

	/**
	 * Holds either the single typed-in device or the sorted discovered devices, and collects the
	 * streams fetched for each of them.
	 */
	private final ArrayList<OnvifDevice> onvifDevices = new ArrayList<>();
	private final Onvif onvif = new Onvif();

	private Dialog waitingDialog;
	/**
	 * Worker started behind the waiting dialog; the dialog's cancel listener interrupts it and
	 * clears this field.
	 */
	private Thread currentThread;

	private boolean canUseCentralAddress;
	/**
	 * Set only when the device came from a typed-in authority, and forwarded to the device list
	 * dialog.
	 */
	private boolean cameraAddedByHand;

	/**
	 * Request codes given to setTargetFragment; each dialog reports back with one, and
	 * onActivityResult switches on them.
	 */
	private static final int LIST_CAMERAS = 5;
	private static final int LIST_STREAMS = 6;
	private static final int EXTERNAL_DATA = 7;
	private static final int LOGIN_DATA = 8;
	private static final int VIDEO_FEED = 9;
	private static final int ALERT = 10;
	private static final int SHOW_DEVICES = 11;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		existingNames = getArguments().getStringArrayList(EXISTING_NAMES);
		// Defaults to true when the caller did not pass the flag.
		canUseCentralAddress = getArguments().getBoolean(CAN_USE_CENTRAL_ADDRESS_ARG, true);
		String cameraAuthority = getArguments().getString(CAMERA_AUTHORITY);
		connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

		if (!StringUtils.isBlank(cameraAuthority)) {
			try {
				if (cameraAuthority.endsWith("/")) {
					cameraAuthority = cameraAuthority.substring(0, cameraAuthority.length() - 1);
				}

				URL deviceUrl = new URL("http://" + cameraAuthority + "/onvif/device_service");
				cameraAddedByHand = true;
				onvifDevices.add(new OnvifDevice("", deviceUrl));
				// A typed-in authority skips discovery and goes straight to the device list.
				showDevicesDialog();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				showErrorDialog(getString(R.string.malformed_url));
			}
		} else if (isWiFiOn()) {
			// The waiting dialog is shown before the thread starts so that cancelling it can
			// interrupt the discovery.
			showWaitingDialog(R.string.camlib_discover_cameras);
			currentThread = new DiscoverOnvifThread();
			currentThread.start();
		} else {
			showNoWiFiDialog();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ALERT ends the wizard as cancelled, while SHOW_DEVICES, used by the timeout alert,
		// returns to the device list instead.
		switch (requestCode) {
			case LIST_CAMERAS:
				onListCamerasResult(resultCode, data);
				break;
			case LIST_STREAMS:
				onListStreamsResult(resultCode, data);
				break;
			case LOGIN_DATA:
				onLoginResult(resultCode, data);
				break;
			case EXTERNAL_DATA:
				onExternalDataResult(resultCode, data);
				break;
			case VIDEO_FEED:
				onVideoResult(data);
				break;
			case ALERT:
				callResultCanceled();
				break;
			case SHOW_DEVICES:
				showDevicesDialog();
				break;
			default:
		}
	}

	/**
	 * Returns null if the lock could not be created or acquired; the caller checks for null before
	 * releasing.
	 */
	private WifiManager.MulticastLock acquireMulticastLock() {
		WifiManager.MulticastLock multicastLock = null;

		try {
			WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			multicastLock = wifiManager.createMulticastLock("ONVIF");
			multicastLock.acquire();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return multicastLock;
	}

	protected void onListCamerasResult(int resultCode, Intent data) {
		int selectedDeviceNumber = -1;
		if (data != null) {
			selectedDeviceNumber = data.getIntExtra("position", -1);
		}

		// RESULT_FIRST_USER means a device was picked for browsing; streams already fetched for it
		// are reused, otherwise a FindStreamsThread loads them. The handler relies on the dialog
		// returning a valid position.
		if (resultCode == Activity.RESULT_FIRST_USER) {
			// Profiles discovery

			OnvifDevice device = onvifDevices.get(selectedDeviceNumber);

			if (device.getStreams().size() > 0) {
				showStreamsDialog(device);
			} else {
				showWaitingDialog(R.string.camlib_discover_profiles);
				currentThread = new FindStreamsThread(device);
				currentThread.start();
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// Camera(s) selected, call activity result

			ArrayList<Camera> cameras = new ArrayList<>();

			// Walks every device, not just the last one browsed, so streams selected on several
			// devices all become cameras.
			for (OnvifDevice onvifDevice : onvifDevices) {
				for (OnvifStream onvifStream : onvifDevice.getStreams()) {
					if (onvifStream.isSelected()) {
						Camera camera = new Camera();
						camera.setName(onvifStream.getName());
						camera.setUseCentralAddress(onvifDevice.getUseCentralAddress());
						camera.setAddress(onvifDevice.getExternalAddress());
						camera.setPort(onvifDevice.getExternalPort());
						// The leading slash is dropped and any query re-appended, so a URI path
						// "/live/ch0" with query "profile=1" gives "live/ch0?profile=1"; host and
						// port come from the device's external settings, not from the stream URI.
						String path = onvifStream.getUri().getPath().substring(1);
						String query = onvifStream.getUri().getQuery();
						if (query != null) {
							query = "?" + query;
							path += query;
						}
						camera.setPath(path);

						// Credentials are copied only when both username and password are set.
						if (onvifDevice.getUsername() != null && onvifDevice.getPassword() != null) {
							camera.setLogin(onvifDevice.getUsername());
							camera.setPassword(onvifDevice.getPassword());
						}

						cameras.add(camera);
					}
				}
			}

			Intent intent = new Intent();
			intent.putExtra(EXTRA_CAMERAS, cameras);
			// Delivers the cameras to whichever fragment opened this wizard, under its own request
			// code.
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
		} else {
			// Cancel
			callResultCanceled();
		}
	}

	protected void onListStreamsResult(int resultCode, Intent data) {
		int selectedDeviceNumber = -1;
		Camera previewCamera = null;

		if (data != null) {
			selectedDeviceNumber = data.getIntExtra("position", -1);
			previewCamera = (Camera) data.getSerializableExtra("cameras_for_feed");
		}

		// With OK and no stream selected the device is marked used and the device list returns;
		// with a selection the external address dialog opens next.
		if (resultCode == Activity.RESULT_OK) {
			boolean noStreams = true;
			for (OnvifStream s : onvifDevices.get(selectedDeviceNumber).getStreams()) {
				if (s.isSelected()) {
					noStreams = false;
					break;
				}
			}

			if (noStreams) {
				onvifDevices.get(selectedDeviceNumber).setUsed(true);
				showDevicesDialog();
			} else {
				showExternalDataDialog(onvifDevices.get(selectedDeviceNumber));
			}
		} else if (resultCode == Activity.RESULT_FIRST_USER) {
			// RESULT_FIRST_USER asks for a preview of the camera the streams dialog put in
			// "cameras_for_feed".
			showVideoDialog(previewCamera, selectedDeviceNumber);
		} else {
			showDevicesDialog();
		}
	}

	protected void onExternalDataResult(int resultCode, Intent data) {
		int selectedDeviceNumber = -1;
		if (data != null) {
			selectedDeviceNumber = data.getIntExtra("position", -1);
		}

		if (resultCode == Activity.RESULT_OK) {
			// Only a confirmed external data dialog marks the device used; either way the device
			// list is shown again.
			onvifDevices.get(selectedDeviceNumber).setUsed(true);
		}

		showDevicesDialog();
	}

	protected void onLoginResult(int resultCode, Intent data) {
		// Reads data without a null check, so the login dialog must always return an intent
		// carrying "position".
		int selectedDeviceNumber = data.getIntExtra("position", -1);
		if (resultCode == Activity.RESULT_OK) {

			// After a successful login, streams are fetched with the device's username and
			// password if none were loaded yet.
			OnvifDevice device = onvifDevices.get(selectedDeviceNumber);

			if (device.getStreams().size() > 0) {
				showStreamsDialog(device);
			} else {
				showWaitingDialog(R.string.camlib_discover_profiles);
				currentThread = new FindStreamsThread(device);
				currentThread.start();
			}
		} else {
			// Backing out of login clears the device's used flag before returning to the list.
			onvifDevices.get(selectedDeviceNumber).setUsed(false);
			showDevicesDialog();
		}
	}

	protected void onVideoResult(Intent data) {
		// After the preview closes, the streams dialog of the same device is shown again.
		int selectedDeviceNumber = data.getIntExtra("position", -1);
		showStreamsDialog(onvifDevices.get(selectedDeviceNumber));
	}

	/**
	 * Runs on DiscoverOnvifThread; the multicast lock is held only while the discovery probe runs.
	 */
	protected void discoverOnvif() {
		WifiManager.MulticastLock multicastLock = acquireMulticastLock();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Stored preferences override the discovery address and port, falling back to the values
		// in resources.
		List<OnvifDevice> newDevices = onvif.discoverLocalDevices(
				prefs.getString(DISCOVERY_ADDRESS_PREF, getString(R.string.onvif_discovery_address)),
				prefs.getInt(DISCOVERY_PORT_PREF, getResources().getInteger(R.integer.onvif_discovery_port)));

		if (multicastLock != null) {
			multicastLock.release();
		}

		// Sorting and then numbering positions 0..n-1 makes each device's position match its index
		// in onvifDevices, which starts empty on this path.
		Collections.sort(newDevices);

		for (int i = 0; i < newDevices.size(); i++) {
			newDevices.get(i).setPosition(i);
		}

		onvifDevices.addAll(newDevices);
		hideWaitingDialog();

		// If the user cancelled the waiting dialog during the probe, the wizard reports
		// cancellation instead of showing results.
		if (Thread.currentThread().isInterrupted()) {
			callResultCanceled();
		} else if (onvifDevices.size() > 0) {
			showDevicesDialog();
		} else {
			showNoCamerasFoundDialog();
		}
	}

	/**
	 * Runs on FindStreamsThread and appends the fetched streams to the device, so later visits
	 * reuse them. An authorization failure opens the login dialog, a SOAP failure shows an alert
	 * that ends the wizard, and a timeout shows an alert that returns to the device list.
	 */
	protected void findStreams(OnvifDevice onvifDevice) {
		try {
			for (Stream s : onvif.fetchStreams(onvifDevice.getUrl(), onvifDevice.getUsername(), onvifDevice.getPassword())) {
				onvifDevice.addStream(new OnvifStream(s));
			}

			hideWaitingDialog();

			if (Thread.currentThread().isInterrupted()) {
				callResultCanceled();
			} else {
				showStreamsDialog(onvifDevice);
			}
		} catch (OnvifAuthorizationException e) {
			e.printStackTrace();
			hideWaitingDialog();
			showDeviceLoginDialog(onvifDevice);
		} catch (OnvifSoapException e) {
			Log.w(TAG, "Profile Soap Excemption.");
			e.printStackTrace();
			hideWaitingDialog();
			showNoStreamsFoundDialog(onvifDevice);
		} catch (OnvifTimeoutException e) {
			e.printStackTrace();
			hideWaitingDialog();
			showConnectionTimeoutDialog();
		}
	}

	/* Dialogs */
	protected void showWaitingDialog(int resId) {
		// A NullPointerException while building is caught, leaving waitingDialog unchanged and no
		// dialog shown.
		try {
			waitingDialog = new ProgressDialogBuilder(getContext())
					.setTitle(resId)
					.setMessage(R.string.camlib_waiting)
					.setOnCancelListener(dialog -> {
						// Interrupting only sets the flag; the workers check it after their
						// network call and then report cancellation.
						if (currentThread != null) {
							currentThread.interrupt();
							currentThread = null;
						}
					})
					.show();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Nulling the field after dismissing makes repeated calls harmless, as both the success and
	 * failure paths call this.
	 */
	protected void hideWaitingDialog() {
		if (waitingDialog != null) {
			waitingDialog.dismiss();
			waitingDialog = null;
		}
	}

	protected void showNoWiFiDialog() {
		Bundle args = new Bundle();
		args.putSerializable("message", getString(R.string.camlib_no_local_network));

		AlertDialogFragment f = new AlertDialogFragment();
		f.setArguments(args);
		// Alerts target ALERT, so closing one ends the whole wizard as cancelled.
		f.setTargetFragment(this, ALERT);
		f.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	protected void showErrorDialog(String errorText) {
		Bundle args = new Bundle();
		args.putSerializable("message", getString(R.string.camlib_error, errorText));

		AlertDialogFragment f = new AlertDialogFragment();
		f.setArguments(args);
		f.setTargetFragment(this, ALERT);
		f.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	protected void showNoCamerasFoundDialog() {
		Bundle args = new Bundle();
		args.putSerializable("message", getString(R.string.camlib_no_cameras_discovered));

		AlertDialogFragment f = new AlertDialogFragment();
		f.setArguments(args);
		f.setTargetFragment(this, ALERT);
		f.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	protected void showNoStreamsFoundDialog(OnvifDevice onvifDevice) {
		// Called from a worker thread, where showing a fragment can throw IllegalStateException if
		// the fragment manager's state is already saved; the exception is only logged.
		try {
			Bundle args = new Bundle();
			args.putSerializable("message", getString(R.string.camlib_discovered_profiles, onvifDevice.getName()));

			AlertDialogFragment f = new AlertDialogFragment();
			f.setArguments(args);
			f.setTargetFragment(this, ALERT);
			f.show(getActivity().getSupportFragmentManager(), "dialog");
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	protected void showConnectionTimeoutDialog() {
		Bundle args = new Bundle();
		args.putSerializable("message", getString(R.string.connection_timeout));

		AlertDialogFragment f = new AlertDialogFragment();
		f.setArguments(args);
		// Uses SHOW_DEVICES rather than ALERT so that dismissing the timeout lets the user pick
		// another device.
		f.setTargetFragment(this, SHOW_DEVICES);
		f.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	protected void showDevicesDialog() {
		Bundle args = new Bundle();
		// The devices dialog receives the whole list together with the typed-in flag, and returns
		// a position into it.
		args.putSerializable("devices", onvifDevices);
		args.putBoolean("cameraAddedByHand", cameraAddedByHand);

		OnvifDevicesDialogFragment f = new OnvifDevicesDialogFragment();
		f.setArguments(args);
		f.setTargetFragment(this, LIST_CAMERAS);
		f.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	protected void showDeviceLoginDialog(OnvifDevice onvifDevice) {
		Bundle args = new Bundle();
		args.putSerializable("device", onvifDevice);

		OnvifLoginDialogFragment f = new OnvifLoginDialogFragment();
		f.setArguments(args);
		f.setTargetFragment(this, LOGIN_DATA);
		f.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	protected void showStreamsDialog(OnvifDevice onvifDevice) {
		Bundle args = new Bundle();
		args.putSerializable("device", onvifDevice);

		OnvifStreamsDialogFragment f = new OnvifStreamsDialogFragment();
		f.setArguments(args);
		f.setTargetFragment(this, LIST_STREAMS);
		f.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	protected void showExternalDataDialog(OnvifDevice onvifDevice) {
		Bundle args = new Bundle();
		args.putSerializable("device", onvifDevice);
		// Forwards the caller's permission to use a central address to the external data dialog.
		args.putBoolean("canUseCentralAddress", canUseCentralAddress);

		OnvifExternalDataDialogFragment f = new OnvifExternalDataDialogFragment();
		f.setArguments(args);
		f.setTargetFragment(this, EXTERNAL_DATA);
		f.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	/**
	 * Shows the preview as an untitled dialog and passes the device index so the result handler
	 * can reopen that device's streams.
	 */
	protected void showVideoDialog(Camera camera, int selectedDevice) {
		VideoFragment f = new VideoFragment();
		final Bundle args = new Bundle();
		args.putBoolean("isDialog", true);
		args.putInt("deviceNumber", selectedDevice);
		args.putSerializable("camera", camera);
		f.setArguments(args);
		f.setTargetFragment(this, VIDEO_FEED);
		f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		f.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	/**
	 * True only when an active network exists, is connected or connecting, and is of Wi-Fi type;
	 * no network or mobile data give false.
	 */
	private boolean isWiFiOn() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		boolean isWiFi;

		isWiFi = networkInfo != null && networkInfo.isConnectedOrConnecting();
		isWiFi = isWiFi && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;

		return isWiFi;
	}

	/**
	 * Requires a target fragment set by whoever opened this wizard; the result carries no data.
	 */
	private void callResultCanceled() {
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
	}

	private class DiscoverOnvifThread extends Thread {
		@Override
		public void run() {
			// Gives the worker thread a Looper, since discoverOnvif builds and shows dialogs from
			// this thread.
			Looper.prepare();
			discoverOnvif();
		}
	}

	private class FindStreamsThread extends Thread {
		final OnvifDevice device;

		FindStreamsThread(OnvifDevice device) {
			this.device = device;
		}

		@Override
		public void run() {
			// Same Looper setup as discovery, as findStreams also shows dialogs from this worker
			// thread.
			Looper.prepare();
			findStreams(device);
		}
	}
}
