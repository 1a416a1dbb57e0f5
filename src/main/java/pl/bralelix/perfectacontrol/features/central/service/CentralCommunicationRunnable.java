/*
 * Runs one session with the central on its own thread. It authenticates over a socket using an
 * AesXorCryptographer keyed from the code and device id, then loops in 50 ms ticks over encrypted
 * frames. On each tick it drains readable frames into CentralCommunicationHandler, sends at most
 * one command from the service's queue, resends commands still unanswered after 5 s, and sends a
 * system-state keep-alive after 20 s with an empty queue. It ends the session after 61 s with
 * neither a received frame nor a queued send. Sent commands are tracked by type until a frame with
 * that code arrives, and the control bytes and protocol from received frames are echoed in every
 * outgoing frame.
 */
package pl.bralelix.perfectacontrol.features.central.service;

import android.util.Log;

import io.noties.debug.Debug;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;

import pl.bralelix.perfectacontrol.communication.Command;
import pl.bralelix.perfectacontrol.communication.EncodedFrameReaderDecorator;
import pl.bralelix.perfectacontrol.communication.EncodedFrameWriterDecorator;
import pl.bralelix.perfectacontrol.communication.Frame;
import pl.bralelix.perfectacontrol.communication.FrameReader;
import pl.bralelix.perfectacontrol.communication.FrameWriter;
import pl.bralelix.perfectacontrol.cryptography.AesXorCryptographer;
import pl.bralelix.perfectacontrol.cryptography.Cryptographer;
import pl.bralelix.perfectacontrol.features.central.communication.CentralCommand;
import pl.bralelix.perfectacontrol.features.central.communication.CentralCommandEnum;
import pl.bralelix.perfectacontrol.features.central.communication.CentralFrame;
import pl.bralelix.perfectacontrol.features.central.communication.CentralFrameBuilder;
import pl.bralelix.perfectacontrol.features.central.communication.CentralFrameReader;
import pl.bralelix.perfectacontrol.features.central.communication.builder.SystemStateCommandBuilder;
import pl.bralelix.perfectacontrol.features.central.model.Protocol;
import pl.bralelix.perfectacontrol.features.central.service.message.ErrorMessage;
import pl.bralelix.perfectacontrol.util.ByteUtils;
import pl.bralelix.perfectacontrol.util.HexUtils;

/**
 * Runnable for opening and managing connection with SMET.
 */
public class CentralCommunicationRunnable implements Runnable {

    /**
     * One tick is this many milliseconds of sleep plus the work done in the tick; the intervals
     * below are compared against tick counts multiplied by this value.
     */
    private static final int centralSocketSleepTime = 50;
    /**
     * 20000 / 50 = 400 consecutive ticks with an empty queue before a keep-alive goes out.
     */
    private static final int keepAliveInterval = 20000;
    /**
     * 5000 / 50 = 100 ticks without a received frame or a send, while commands are awaited, before
     * all of them are queued again.
     */
    private static final int retryFrameInterval = 5000;

    private final CentralCommunicationHandler handler;
    private final CentralCommunicationService service;
    private final String deviceId;
    private final String code;
    private final InetSocketAddress defaultServerAddress;
    /**
     * Null until the first frame arrives, so any frame sent before that, a keep-alive included, is
     * built with a null protocol.
     */
    private Protocol protocol;
    /**
     * Control bytes of the most recently received frame, written back into every outgoing frame;
     * reset to 0 when a connection starts.
     */
    private byte controlHi;
    private byte controlLo;
    /**
     * Sent but unanswered commands keyed by command type: a second send of the same type replaces
     * the entry, and one response with that code clears it.
     */
    private Map<Integer, CentralCommand> awaitedCommands = new HashMap<>();

    public CentralCommunicationRunnable(
            CentralCommunicationService communicationService,
            InetSocketAddress serverAddress,
            String deviceId,
            String code) {
        service = communicationService;
        defaultServerAddress = serverAddress;
        this.deviceId = deviceId;
        this.code = code;
        // Each runnable starts with a fresh handler chain, so charset and user state never carry
        // over to a new connection.
        handler = new CentralCommunicationHandler();
    }

    @Override
    public void run() {
        try {
            // Returns normally only after an interrupt; a socket timeout, failed authentication,
            // the watchdog or any other exception goes to the catch block.
            openCentralSocket(defaultServerAddress, deviceId, code);
            // Thread.interrupted also clears the flag; reaching this point means the session ended
            // on request, so no error is posted.
            if (Thread.interrupted()) {
                Debug.d("Thread interrupted");
            }
        } catch (Exception e) {
            Debug.e(e, "Exception during central connection");
            // Sticky, so a subscriber that registers later still receives the lost-connection
            // notice; the finally block in openCentralSocket has already run.
            EventBus.getDefault().postSticky(new ErrorMessage(ErrorMessage.ErrorType.LOST_CONNECTION));
            // Stopping the service ends this connection attempt; no reconnect is tried here.
            service.stopSelf();
        }
    }

    private void openCentralSocket(InetSocketAddress serverAddress, String deviceId, String code)
            throws GeneralSecurityException, IOException {

        Socket socket = null;
        try {
            Debug.d("Opening connection with central by server.");
            // The same key serves the authorization exchange and every later frame of the session.
            String token = code + deviceId + code;
            AesXorCryptographer cryptographer = new AesXorCryptographer(HexUtils.toByteArray(token));

            // Connect to central
            socket = new Socket(serverAddress.getHostName(), serverAddress.getPort());
            // Wait 60 seconds for data
            socket.setSoTimeout(60000);

            // Send authorization frame
            socket.getOutputStream().write(buildAuthBytes(cryptographer));
            // Read response
            byte[] resp = readAuthBytes(socket, cryptographer);

            // An interrupt that arrived during the blocking authorization read is honoured here,
            // before the reply is checked.
            if (Thread.interrupted()) {
                Debug.d("Thread interrupted");
                return;
            }
            // A reply that fails the device-id check throws GeneralSecurityException, which run()
            // reports as a lost connection.
            verifyAuthorizationBytes(resp);


            // Prepare reader and writer
            final FrameReader reader = new CentralFrameReader(socket.getInputStream());
            final FrameWriter writer = new FrameWriter(socket.getOutputStream());

            // Both decorators apply the same cryptographer to each frame; the writer takes its
            // length-byte count from CentralFrameBuilder, the reader takes it from the plain
            // reader.
            final FrameReader encodedReader = new EncodedFrameReaderDecorator(
                    reader, cryptographer, reader.getLengthBytesCount());
            final FrameWriter encodedWriter =
                    new EncodedFrameWriterDecorator(writer, cryptographer, CentralFrameBuilder.LENGTH_BYTES_COUNT);

            // Commands queued before authentication finishes are dropped; the user check queued on
            // the first frame comes after this point.
            service.getCommandQueue().clear();
            Queue<Command> queue = service.getCommandQueue();
            controlHi = 0;
            controlLo = 0;

            // waitingTicksForResponse and silentTicks are both reset by a received frame or a
            // queued send; keepAliveTicks is reset only by a queued send or a keep-alive.
            int waitingTicksForResponse = 0;
            int silentTicks = 0;
            int keepAliveTicks = 0;

            while (true) {
                waitingTicksForResponse++;
                silentTicks++;
                // Drains every readable frame before anything else happens in the tick, so a burst
                // of responses is handled within a single tick.
                while (encodedReader.available() > 0) {
                    CentralFrame frame = (CentralFrame) encodedReader.read();

                    // Each frame's control bytes overwrite the previous ones and go into the next
                    // outgoing frame.
                    controlHi = frame.getControlByteHi();
                    controlLo = frame.getControlByteLo();

                    // Protocol is unknown until the first frame is received
                    if (isInitialDataMissing()) {
                        // Runs once per session: afterwards protocol is non-null, and the queued
                        // user-privilege check is sent later in this same tick.
                        initialDataBehaviour(frame);
                    }
                    // Any frame whose code matches an awaited command type counts as its answer,
                    // including frames the central sends on its own.
                    awaitedCommands.remove((int)(frame.getCode()));

                    // Dispatch comes after protocol setup, so when the first frame reaches its
                    // handler the user check is already queued.
                    handler.handleCentralResponse(frame.getCode(), frame.getData());
                    silentTicks = 0;
                    waitingTicksForResponse = 0;
                }

                // Only logs the names of pending commands; no state changes here.
                if (awaitedCommands.size() > 0) {
                    final StringBuilder builder = new StringBuilder();
                    for (CentralCommand command : awaitedCommands.values()) {
                        builder.append(CentralCommandEnum.fromInt(command.getCommandType()).name());
                        builder.append(" ");
                    }
                    Log.d("Awaiting response", builder.toString());
                }

                // Example: after 100 ticks (5000 ms) with no received frame while commands are
                // awaited, all of them are queued again, and one is sent just below, which resets
                // the waiting counter.
                if (waitingTicksForResponse * centralSocketSleepTime >= retryFrameInterval
                        && awaitedCommands.size() > 0) {
                    requeueCommands(queue);
                }
                if (!queue.isEmpty()) {
                    // One command per tick, so N queued commands need at least N ticks of about 50
                    // ms each.
                    buildAndSendCommand(queue, encodedWriter);
                    waitingTicksForResponse = 0;
                    silentTicks = 0;
                    keepAliveTicks = 0;
                } else {
                    keepAliveTicks++;
                }

                // Example: after 400 ticks (20000 ms) with an empty queue a system-state command
                // is written; it is not added to awaitedCommands, so it is never resent.
                if (keepAliveTicks * centralSocketSleepTime >= keepAliveInterval) {
                    writeEmptyStateCommand(encodedWriter);
                    keepAliveTicks = 0;
                }

                // The watchdog fires after 20000 * 3 + 1000 = 61000 ms, which is 1220 ticks
                // without a received frame or a queued send. Keep-alives do not reset it. It ends
                // the run as a read timeout would, so run() reports the lost connection.
                if (silentTicks * centralSocketSleepTime >= (keepAliveInterval * 3 + 1000)) {
                    throw new IOException("No frame from the central for 61 s");
                }

                // Checking and clearing the flag here ends the loop without an exception, so the
                // finally block runs and run() posts no error.
                if (Thread.interrupted()) {
                    Debug.d("Thread interrupted");
                    break;
                }

                try {
                    // An interrupt during the sleep throws and clears the flag, which ends the
                    // loop the same way.
                    Thread.sleep(centralSocketSleepTime);
                } catch (InterruptedException e) {
                    Debug.d("Thread interrupted");
                    break;
                }
            }
        } finally {
            // The LOST_CONNECTION posted by run() after an exception comes later and remains.
            EventBus.getDefault().removeAllStickyEvents();
            IOUtils.closeQuietly(socket);
        }
    }

    /**
     * Initial data running is checking by nonexistence of protocol value.
     *
     * @return true if protocol is still null, false otherwise.
     */
    private boolean isInitialDataMissing() {
        return protocol == null;
    }

    /**
     * Turns the first frame's major and minor bytes into ints for the Protocol, then asks the
     * service to queue the user-privilege command.
     */
    private void initialDataBehaviour(CentralFrame frame) {
        // Prepare protocol object
        int major = ByteUtils.getInt(frame.getMajorByte());
        int minor = ByteUtils.getInt(frame.getMinorByte());
        protocol = new Protocol(major, minor);

        // Get user information
        service.writeToCentralForPrivileges();
    }

    private void requeueCommands(Queue<Command> queue) {
        Debug.w("Adding " + awaitedCommands.size()
                + " commands again to queue due to not receiving response.");
        // Commands go back in the map's iteration order, not their original send order; clearing
        // the map means each is tracked again only when it is resent.
        queue.addAll(awaitedCommands.values());
        awaitedCommands.clear();
    }

    private byte[] buildAuthBytes(Cryptographer cryptographer) {
        // Eight random bytes in hex follow the code, so each authorization message differs even
        // though the key is the same.
        String randomBytes = HexUtils.randomBytes(8);
        String authorizationMessage = code + randomBytes;
        Debug.d("Sending authorization message to central");
        return cryptographer.encrypt(HexUtils.toByteArray
                (authorizationMessage));
    }

    private byte[] readAuthBytes(Socket socket, Cryptographer cryptographer)
            throws IOException {
        // readFully blocks until exactly 16 bytes arrive, bounded by the 60 s socket timeout, and
        // throws EOFException if the stream ends first.
        byte[] encryptedResponse = new byte[16];
        //wait for response
        IOUtils.readFully(socket.getInputStream(), encryptedResponse);
        final byte[] bytes = cryptographer.decrypt(encryptedResponse);
        Debug.d("Obtained authorization response: " + HexUtils.fromByteArray(bytes));
        return bytes;
    }

    public void verifyAuthorizationBytes(byte[] response)
            throws GeneralSecurityException {
        final String hexValue = HexUtils.fromByteArray(response);
        // The hex form of the decrypted reply must begin with the device id string; any other
        // reply aborts the connection.
        if (!hexValue.startsWith(deviceId)) {
            Debug.e("Central didn't returned expected MAC/IMEI on authorization.");
            throw new GeneralSecurityException();
        }
    }

    /**
     * The keep-alive bypasses the queue and awaitedCommands, so it never delays queued commands
     * and never triggers a resend.
     */
    private void writeEmptyStateCommand(FrameWriter writer) throws IOException {
        // Send state command for keep connection
        sendCommand(writer, new SystemStateCommandBuilder().build());
    }

    /**
     * Adds the next queued command to map of awaited commands, then sends it.
     *
     * @param queue        command queue.
     * @param frameWriter frame writer responsible for writing data.
     * @throws IOException on write IO exception.
     */
    private void buildAndSendCommand(Queue<Command> queue,
                                     FrameWriter frameWriter) throws IOException {

        // Called only after the queue was seen as non-empty; the cast requires every queued
        // Command to be a CentralCommand.
        CentralCommand nextCommand = (CentralCommand) queue.poll();
        // Recorded before writing, so a command whose write throws is still in the map, although
        // that exception ends the session.
        awaitedCommands.put(nextCommand.getCommandType(), nextCommand);

        sendCommand(frameWriter, nextCommand);
    }

    private void sendCommand(FrameWriter writer, CentralCommand command) throws IOException {

        // Every frame carries the latest received control bytes and the protocol, which is still
        // null before the first frame.
        final Frame frame = new CentralFrameBuilder()
                .setData(controlHi, controlLo, protocol)
                .setCommand(command).build();

        Debug.d("Sending command to central: "
                + CentralCommandEnum.fromInt(command.getCommandType()).name() + ", Data: "
                + HexUtils.fromByteArray(command.getData()));

        writer.write(frame);
    }
}
