/*
 * onCreate queries every central and, for each unsynchronized one, starts a registration or
 * unregistration request with its own handler, counting it in pending. Each answer goes through
 * done, which stores the central first when it synchronized and then decrements pending. The
 * answer that brings the count to zero calls finished, which invokes the callback and removes the
 * fragment. When nothing needs work, finished runs directly from onCreate.
 */
package pl.bralelix.perfectacontrol.features.main;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import io.noties.debug.Debug;

import java.sql.SQLException;

import pl.bralelix.perfectacontrol.database.DatabaseHelper;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.push_client_android.PushConfig;
import pl.bralelix.push_client_android.at.PushServerRegistrationAT;
import pl.bralelix.push_client_android.at.PushServerUnregistrationAT;
import pl.bralelix.push_client_android.handler.RegisterPushHandler;
import pl.bralelix.push_client_android.handler.UnregisterPushHandler;

/**
 * Headless: brings every central not yet synchronized with the push server in line with it (registered
 * when its notifications are on, unregistered when off), stores each result and calls back when all
 * have answered. A central whose request fails stays unsynchronized.
 */
public class SynchronizationFragment extends Fragment {

    public interface SynchronizationFinishedCallback {
        void synchronizationFinished();
    }

    private SynchronizationFinishedCallback callback;
    private DatabaseHelper databaseHelper;
    /**
     * Requests not yet answered. It is incremented before the request object is created, so an
     * answer delivered while that request is being built still finds its own count.
     */
    private int pending;

    public void setCallback(SynchronizationFinishedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseHelper = DatabaseHelper.getInstance(getContext());
        try {
            for (Central central : databaseHelper.getCentralsDao().queryForAll()) {
                if (!central.isSynchronizedWithNotificationsServer()) {
                    synchronize(central);
                }
            }
        } catch (SQLException e) {
            Debug.e(e, "Loading centrals to synchronize failed");
        }
        // Zero here means no central needed work or loading failed, so the callback runs straight
        // away.
        if (pending == 0) {
            finished();
        }
    }

    private void synchronize(Central central) {
        pending++;
        CentralSynchronization handler = new CentralSynchronization(central);
        String centralType = PushConfig.CentralType.PERFECTA.toString();
        // Notifications on registers with the central's filter and off unregisters, so the server
        // follows the local setting either way; both requests pass the same PERFECTA type string.
        if (central.areNotificationsOn()) {
            new PushServerRegistrationAT(getContext(), central.getDeviceId(), central.getCode(), handler,
                    central.getNotificationsFilter(), centralType);
        } else {
            new PushServerUnregistrationAT(getContext(), central.getDeviceId(), central.getCode(), handler, centralType);
        }
    }

    /**
     * The callback runs first, then the fragment removes itself. isAdded skips the removal when
     * the fragment is no longer attached, and commitAllowingStateLoss lets it go through even
     * after the host has saved its state.
     */
    private void finished() {
        if (callback != null) {
            callback.synchronizationFinished();
        }
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    private class CentralSynchronization implements RegisterPushHandler, UnregisterPushHandler {

        private final Central central;

        CentralSynchronization(Central central) {
            this.central = central;
        }

        /**
         * Only a success marks and stores the central; any failure leaves its flag unset, so the
         * next synchronization picks it up again. A failed database update is logged but still
         * counted as answered.
         */
        private void done(boolean synchronizedNow) {
            if (synchronizedNow) {
                central.setSynchronizedWithNotificationsServer(true);
                try {
                    databaseHelper.getCentralsDao().update(central);
                } catch (SQLException e) {
                    Debug.e(e, "Storing the synchronization failed");
                }
            }
            // Pre-decrement: with two requests the first answer leaves 1, and the second reaches 0
            // and finishes.
            if (--pending == 0) {
                finished();
            }
        }

        @Override
        public void PushRegisterSuccess(String deviceId) {
            done(true);
        }

        @Override
        public void PushRegisterFail(String deviceId) {
            done(false);
        }

        @Override
        public void PushRegisterUnexpectedFail(String cause) {
            done(false);
        }

        /**
         * The server sends no pushes for this central: as when adding a central, its notification
         * service is marked off.
         */
        @Override
        public void PushRegisterDisabled(String deviceId) {
            // Set before done so the single update in done stores both the disabled service and
            // the synchronized flag.
            central.setNotificationServiceEnabled(false);
            done(true);
        }

        @Override
        public void PushRegisterWrongCentralType(String centralType) {
            done(false);
        }

        @Override
        public void PushUnregisterSuccess(String deviceId) {
            done(true);
        }

        @Override
        public void PushUnregisterFail(String deviceId) {
            done(false);
        }
    }
}
