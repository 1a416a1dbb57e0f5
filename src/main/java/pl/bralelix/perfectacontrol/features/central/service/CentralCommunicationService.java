/*
 * An Android bound service that owns one connection to a central at a time. startCentralConnection
 * stores the central, registers the service on the default EventBus, interrupts any previous
 * socket thread, starts a thread running CentralCommunicationRunnable and then creates the data
 * managers. Callers enqueue commands through writeToCentral into a concurrent queue that the
 * socket thread drains one per tick, and the runnable calls writeToCentralForPrivileges on its
 * first frame. onDestroy interrupts the thread and, if a connection was ever started, unregisters
 * the managers and the service and clears all sticky events.
 */
package pl.bralelix.perfectacontrol.features.central.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import io.noties.debug.Debug;

import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.perfectacontrol.communication.Command;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.features.central.communication.CentralCommand;
import pl.bralelix.perfectacontrol.features.central.communication.builder.UserCheckCommandBuilder;
import pl.bralelix.perfectacontrol.features.central.service.manager.EventsDataManager;
import pl.bralelix.perfectacontrol.features.central.service.manager.InputDataManager;
import pl.bralelix.perfectacontrol.features.central.service.manager.NameCacheManager;
import pl.bralelix.perfectacontrol.features.central.service.manager.OutputDataManager;
import pl.bralelix.perfectacontrol.features.central.service.manager.TroubleDataManager;
import pl.bralelix.perfectacontrol.features.central.service.manager.UserPrivilegesManager;
import pl.bralelix.perfectacontrol.features.central.service.manager.ZoneDataManager;
import pl.bralelix.perfectacontrol.features.central.service.message.action.UpdatePrivilegesMessage;
import pl.bralelix.perfectacontrol.features.management.CentralDataProvider;

/**
 * Service responsible for creating connection with particular SMET. Queue of writers.
 */
public class CentralCommunicationService extends Service implements CentralDataProvider {

    // Binder returned to clients
    private final IBinder mBinder = new CentralServiceBinder();

    // Socket handling
    private Thread socketThread;
    /**
     * Concurrent because callers offer commands from their own threads while the socket thread
     * polls and clears the queue. It outlives connections, and each new runnable clears it once
     * authentication succeeds.
     */
    private final Queue<Command> commandQueue = new ConcurrentLinkedQueue<>();

    // Central data adapter
    private NameCacheManager nameCacheManager;
    /**
     * These managers stay null until startCentralConnection, so any method that uses them needs
     * that call to have run first.
     */
    private InputDataManager inputDataManager;
    private OutputDataManager outputDataManager;
    private ZoneDataManager zoneDataManager;
    private TroubleDataManager troubleDataManager;
    private EventsDataManager eventsDataManager;
    private UserPrivilegesManager userPrivilegesManager;

    // Central
    protected Central central;

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, and its getService returns this instance.
        return mBinder;
    }

    /**
     * Terminates socket connection.
     */
    private void closeSocketThread() {
        if (socketThread != null) {
            // The field is cleared before the interrupt, so a later call finds nothing to stop.
            // interrupt only asks the runnable to end; it does not wait for the thread to finish.
            Thread thread = socketThread;
            socketThread = null;
            thread.interrupt();
        }
    }

    /**
     * This needs startCentralConnection to have run, because the managers are created only there;
     * onDestroy calls it only then.
     */
    private void unregisterEventBus() {
        nameCacheManager.unregisterEventBus();
        zoneDataManager.unregisterEventBus();
        inputDataManager.unregisterEventBus();
        outputDataManager.unregisterEventBus();
        troubleDataManager.unregisterEventBus();
        eventsDataManager.unregisterEventBus();
        userPrivilegesManager.unregisterEventBus();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Removes every sticky event on the default bus, not only this service's, including a
        // LOST_CONNECTION error posted by the runnable.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Override
    public void onDestroy() {
        closeSocketThread();
        // central is set only by startCentralConnection, which also creates the managers, so a
        // non-null value means the managers exist.
        if (central != null) {
            unregisterEventBus();
        }
        super.onDestroy();
    }

    /**
     * Starts opening and holds connection with SMET.
     *
     * @param central       central SMET data.
     * @param serverAddress central server address.
     */
    public void startCentralConnection(Central central, InetSocketAddress serverAddress) {
        this.central = central;

        // Guarded because EventBus throws when the same subscriber registers twice, and this
        // method can run for several connections.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The old thread is interrupted but not joined, so it may still be running when the new
        // one starts.
        stopConnection();
        socketThread = new Thread(new CentralCommunicationRunnable(
                this,
                serverAddress,
                central.getDeviceId(),
                central.getCode()
        ));
        socketThread.start();

        // All managers except the privileges manager receive this service as their data provider.
        nameCacheManager = new NameCacheManager(this);
        inputDataManager = new InputDataManager(this);
        outputDataManager = new OutputDataManager(this);
        zoneDataManager = new ZoneDataManager(this);
        troubleDataManager = new TroubleDataManager(this);
        eventsDataManager = new EventsDataManager(this);
        userPrivilegesManager = new UserPrivilegesManager();
    }

    /**
     * Force stop connection with SMET server.
     */
    public void stopConnection() {
        if (socketThread != null) {
            closeSocketThread();
        }
    }

    public Queue<Command> getCommandQueue() {
        return commandQueue;
    }

    /**
     * Queue commands to write to SMET.
     *
     * @param command command to write.
     */
    public void writeToCentral(final CentralCommand command) {
        // Non-blocking; the socket thread sends the command on a later tick, at most one command
        // per tick.
        commandQueue.offer(command);
    }

    /**
     * Send command for obtaining user in harmony with central.
     */
    public void writeToCentralForPrivileges() {
        // Needs central to be set; it is called from the socket thread on the first frame and from
        // the event subscription below.
        CentralCommand command = new UserCheckCommandBuilder()
                .readUserPrivilege(central.getUser()).build();
        commandQueue.offer(command);
    }

    @Override
    public Central getCentral() {
        return central;
    }

    public void clearTroubleNames() {
        try {
            // Requires startCentralConnection to have run; an SQLException is logged and not
            // rethrown.
            troubleDataManager.clearTroubleNames();
        } catch (SQLException e) {
            Debug.e("SQLite exception during removing trouble names for central", e);
        }
    }

    public void clearEventTexts() {
        try {
            // Same contract as clearTroubleNames, applied to the event texts.
            eventsDataManager.clearEventsTexts();
        } catch (SQLException e) {
            Debug.e("SQLite exception during removing trouble names for central", e);
        }
    }

    /**
     * EventBus's default thread mode delivers on the posting thread, and the queue accepts offers
     * from any thread.
     */
    @Subscribe
    public void updatePrivilegesMessage(UpdatePrivilegesMessage message) {
        writeToCentralForPrivileges();
    }

    /**
     * Class which binds to service.
     */
    public class CentralServiceBinder extends Binder {

        /**
         * Lets a client bound in the same process call the service's public methods directly.
         */
        public CentralCommunicationService getService() {
            return CentralCommunicationService.this;
        }

    }
}
