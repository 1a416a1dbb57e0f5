package stubs.central;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the alarm central: a TCP server on 127.0.0.1 speaking the app's central protocol
 * from a {@link CentralState}. The wire choices it shares with the app: the key is the bytes of
 * hex(code + deviceId + code) used as an AES key; AES/CBC without padding and a zero IV at each
 * call; a frame is a 4-byte big-endian length in clear and the encrypted body; the body is
 * padded PKCS#7-style to whole 16-byte blocks. It answers every command with a frame of the same
 * code and pushes SYSTEM_STATE after each change.
 */
public class StandInCentral implements Closeable {

    static final int NAME_READ = 1, SYSTEM_STATE = 2, USER_CHECK = 3, EVENT_READ = 4, EVENT_TEXT_READ = 5,
            TROUBLE_LIST = 6, ARM = 7, BYPASS = 8, OUTS_CTRL = 9, CLR_TROUBLE_MEM = 10, TROUBLE_TEXT_READ = 11;
    private static final int PROTOCOL_MAJOR = 1, PROTOCOL_MINOR = 0;
    /** Trouble list length: 4 CME bytes and 16 bitmap bytes (troubles 32 to 159). */
    private static final int TROUBLE_BYTES = 20;

    private final CentralState state;
    private final ServerSocket serverSocket;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    /** While set, the central reads the app's frames but answers none, and keeps the connection open. */
    public volatile boolean silent;

    public StandInCentral(CentralState state, int port) throws IOException {
        this.state = state;
        serverSocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "stand-in central");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public CentralState getState() {
        return state;
    }

    /** Stops listening and drops every connection (with a reset, as a vanished central). */
    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket client : clients) {
            client.setSoLinger(true, 0);
            client.close();
        }
    }

    /**
     * A change made at the central itself (at its keypad, by a detector): applied to the state,
     * then pushed to the connected apps as SYSTEM_STATE.
     */
    public void change(Consumer<CentralState> change) throws IOException, GeneralSecurityException {
        synchronized (state) {
            change.accept(state);
        }
        pushState();
    }

    private void pushState() throws IOException, GeneralSecurityException {
        for (Session session : sessions) {
            session.send(SYSTEM_STATE, systemState());
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                clients.add(socket);
                Thread thread = new Thread(() -> serve(socket), "stand-in central session");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            new Session(s).run();
        } catch (IOException | GeneralSecurityException e) {
            // the app went away or spoke wrongly: drop it
        } finally {
            clients.remove(socket);
        }
    }

    private class Session {
        private final DataInputStream in;
        private final OutputStream out;
        private final SecretKeySpec key;
        private int control;

        Session(Socket socket) throws IOException {
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            key = new SecretKeySpec(hex(state.code + state.deviceId + state.code), "AES");
        }

        void run() throws IOException, GeneralSecurityException {
            byte[] auth = new byte[16];
            in.readFully(auth);
            if (!Arrays.equals(Arrays.copyOf(cipher(Cipher.DECRYPT_MODE, auth), 8), hex(state.code))) {
                throw new GeneralSecurityException("wrong code");
            }
            byte[] reply = Arrays.copyOf(hex(state.deviceId), 16);
            System.arraycopy(randomBytes(8), 0, reply, 8, 8);
            out.write(cipher(Cipher.ENCRYPT_MODE, reply));
            sessions.add(this);
            try {
                send(SYSTEM_STATE, systemState());
                while (true) {
                    byte[] length = new byte[4];
                    in.readFully(length);
                    byte[] body = new byte[(int) number(length, 0, 4)];
                    in.readFully(body);
                    body = cipher(Cipher.DECRYPT_MODE, body);
                    if (body[2] != 0x4F || body[3] != PROTOCOL_MAJOR || body[4] != PROTOCOL_MINOR) {
                        throw new GeneralSecurityException("bad frame header");
                    }
                    byte[] data = Arrays.copyOfRange(body, 10, body.length - (body[body.length - 1] & 0xFF));
                    if (!silent) {
                        handle(body[9], data);
                    }
                }
            } finally {
                sessions.remove(this);
            }
        }

        private void handle(int code, byte[] data) throws IOException, GeneralSecurityException {
            CentralState.User user = null;
            if (code == USER_CHECK || code >= TROUBLE_LIST && code <= CLR_TROUBLE_MEM) {
                user = state.user(password(data));
                data = Arrays.copyOfRange(data, 4, data.length);
            }
            boolean changed = false;
            switch (code) {
                case SYSTEM_STATE:
                    send(code, systemState());
                    break;
                case USER_CHECK:
                    send(code, userCheck(user));
                    break;
                case NAME_READ:
                    int pages = data.length == 0 ? 0x0F : data[0];
                    for (int page = 1; page <= 8; page <<= 1) {
                        if ((pages & page) != 0) {
                            send(code, names(page));
                        }
                    }
                    break;
                case EVENT_READ:
                    send(code, events((int) number(data, 0, 2), data[2] & 0xFF));
                    break;
                case EVENT_TEXT_READ:
                    send(code, eventTexts(data));
                    break;
                case TROUBLE_LIST:
                    send(code, user == null ? new byte[]{CentralState.WRONG_PASSWORD} : troubleList());
                    break;
                case TROUBLE_TEXT_READ:
                    byte[] text = state.troubleText((int) number(data, 0, 2)).getBytes(charset());
                    byte[] answer = Arrays.copyOf(data, 4 + text.length);
                    System.arraycopy(text, 0, answer, 4, text.length);
                    send(code, answer);
                    break;
                case ARM:
                    boolean[] violated = new boolean[32], blocked = new boolean[32];
                    int result = user == null ? CentralState.WRONG_PASSWORD
                            : state.arm(user, data[0], data[1], data[2], data[3] != 0, violated, blocked);
                    send(code, result == CentralState.TRY_AGAIN || result == CentralState.CANNOT
                            ? armRefusal(result, violated, blocked) : new byte[]{(byte) result});
                    changed = result == CentralState.OK || result == CentralState.OK_NO_EXIT_TIME;
                    break;
                case BYPASS:
                    changed = status(code, user == null ? CentralState.WRONG_PASSWORD
                            : state.bypass(user, bits(data, 0, 32), bits(data, 4, 32), bits(data, 8, 32)));
                    break;
                case OUTS_CTRL:
                    changed = status(code, user == null ? CentralState.WRONG_PASSWORD
                            : state.controlOutputs(user, bits(data, 0, 16), bits(data, 2, 16), bits(data, 4, 16)));
                    break;
                case CLR_TROUBLE_MEM:
                    changed = status(code, user == null ? CentralState.WRONG_PASSWORD : state.clearTroubleMemory(user));
                    break;
                default:
                    break;
            }
            if (changed) {
                pushState();
            }
        }

        private boolean status(int code, int status) throws IOException, GeneralSecurityException {
            send(code, new byte[]{(byte) status});
            return status == CentralState.OK;
        }

        synchronized void send(int code, byte[] payload) throws IOException, GeneralSecurityException {
            int length = 10 + payload.length;
            int padding = 16 - length % 16;
            byte[] body = new byte[length + padding];
            control++;
            body[0] = (byte) (control >> 8);
            body[1] = (byte) control;
            body[2] = 0x4F;
            body[3] = PROTOCOL_MAJOR;
            body[4] = PROTOCOL_MINOR;
            System.arraycopy(randomBytes(4), 0, body, 5, 4);
            body[9] = (byte) code;
            System.arraycopy(payload, 0, body, 10, payload.length);
            Arrays.fill(body, length, body.length, (byte) padding);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, body);
            byte[] frame = new byte[4 + encrypted.length];
            put(frame, 0, 4, encrypted.length);
            System.arraycopy(encrypted, 0, frame, 4, encrypted.length);
            out.write(frame);
            out.flush();
        }

        private byte[] cipher(int mode, byte[] data) throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, key, new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        }
    }

    /** The user code from the 4-byte password block: inverted bytes, hex, trailing F dropped. */
    private static String password(byte[] data) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(String.format("%02X", ~data[i] & 0xFF));
        }
        return code.toString().replaceAll("F+$", "");
    }

    byte[] systemState() {
        synchronized (state) {
            byte[] s = new byte[83];
            String[] version = state.firmware.split("\\.");
            LocalDate compiled = LocalDate.parse(state.compiled);
            s[0] = (byte) state.centralType;
            s[1] = bcd(Integer.parseInt(version[0]));
            s[2] = bcd(Integer.parseInt(version[1]));
            s[3] = bcd(compiled.getYear() - 2000);
            s[4] = bcd(compiled.getMonthValue());
            s[5] = bcd(compiled.getDayOfMonth());
            s[6] = (byte) state.country;
            for (CentralState.Input input : state.inputs) {
                boolean[] flags = {input.violated, state.isArmed(input), input.sabotage, input.alarm, input.fireAlarm,
                        input.tamperAlarm, input.alarmMemory, input.fireAlarmMemory, input.sabotageMemory,
                        input.lockedTemporary, input.lockedPermanently};
                for (int group = 0; group < flags.length; group++) {
                    setBit(s, 7 + group * 4, input.number - 1, flags[group]);
                }
            }
            for (CentralState.Output output : state.outputs) {
                setBit(s, 51, output.number - 1, output.on);
            }
            for (int z = 0; z < state.zones.size(); z++) {
                CentralState.Zone zone = state.zones.get(z);
                s[53 + z] = (byte) zone.mode;
                boolean[] flags = {zone.sabotageAlarmMemory, zone.warningAlarmMemory, zone.burglarAlarmMemory,
                        zone.fireAlarmMemory, zone.sabotageAlarm, zone.warningAlarm, zone.burglarAlarm, zone.fireAlarm};
                for (int bit = 0; bit < 8; bit++) {
                    setBit(s, 55 + z, bit, flags[bit]);
                }
                s[57 + z] = (byte) zone.alarmCause;
                s[59 + z] = (byte) zone.exitTime;
                s[61 + z] = (byte) zone.entryTime;
                setBit(s, 63, 4 + z, true);
            }
            setBit(s, 63, 7, state.serviceMode);
            setBit(s, 64, 7, !state.keypad);
            put(s, 65, 2, state.events.size() % 4096);
            put(s, 67, 2, crc(troubleList()));
            List<String> userNames = new ArrayList<>(), zoneNames = new ArrayList<>();
            state.users.forEach(user -> userNames.add(user.number + user.name));
            state.zones.forEach(zone -> zoneNames.add(zone.name));
            // user, input, output, zone, expander, phone, timer
            int[] crcs = {crc(userNames), crc(names(4)), crc(names(8)), crc(zoneNames), crc(state.expanders),
                    crc(state.phones), crc(state.timers)};
            for (int i = 0; i < crcs.length; i++) {
                put(s, 69 + i * 2, 2, crcs[i]);
            }
            return s;
        }
    }

    private byte[] userCheck(CentralState.User user) {
        byte[] u = new byte[18];
        if (user == null) {
            return u;
        }
        u[0] = (byte) user.number;
        for (int z : user.zones) {
            setBit(u, 1, z - 1, true);
        }
        String[] rights = {"arm", "disarm", "clear", "", "bypass", "isolate"};
        for (int bit = 0; bit < rights.length; bit++) {
            setBit(u, 2, bit, user.may(rights[bit]));
        }
        setBit(u, 3, 1, user.may("tests"));
        user.outputs.forEach(o -> setBit(u, 4, o - 1, true));
        user.lockTemporary.forEach(i -> setBit(u, 6, i - 1, true));
        user.lockPermanently.forEach(i -> setBit(u, 10, i - 1, true));
        user.unlock.forEach(i -> setBit(u, 14, i - 1, true));
        return u;
    }

    byte[] names(int page) {
        synchronized (state) {
            byte[] n = new byte[page == 1 ? 289 : page == 2 ? 513 : page == 4 ? 569 : 545];
            n[0] = (byte) page;
            if (page == 1) {
                state.users.forEach(user -> name(n, 1 + (user.number - 1) * 16, user.name));
                for (int z = 0; z < state.zones.size(); z++) {
                    name(n, 257 + z * 16, state.zones.get(z).name);
                }
            } else if (page == 2) {
                for (int i = 0; i < state.expanders.size(); i++) {
                    name(n, 1 + i * 16, state.expanders.get(i));
                }
            } else if (page == 4) {
                for (CentralState.Input input : state.inputs) {
                    int i = input.number - 1;
                    name(n, 1 + i * 16, input.name);
                    n[513 + i] = (byte) input.type;
                    setBit(n, 545, i, input.zones.contains(1));
                    setBit(n, 549, i, input.zones.contains(2));
                    setBit(n, 553, i, input.night);
                    setBit(n, 557, i, input.day);
                    setBit(n, 561, i, !input.userCanBlock);
                    setBit(n, 565, i, input.preventArmWhenViolated);
                }
            } else {
                for (CentralState.Output output : state.outputs) {
                    int i = output.number - 1;
                    name(n, 1 + i * 16, output.name);
                    n[513 + i] = (byte) output.type;
                    // per output: bit 0 zone 1, bit 1 zone 2
                    n[529 + i] = (byte) ((output.zones.contains(1) ? 1 : 0) | (output.zones.contains(2) ? 2 : 0));
                }
                for (int i = 0; i < state.phones.size(); i++) {
                    name(n, 1 + (16 + i) * 16, state.phones.get(i));
                }
                for (int i = 0; i < state.timers.size(); i++) {
                    name(n, 1 + (24 + i) * 16, state.timers.get(i));
                }
            }
            return n;
        }
    }

    /** The count events below index (ring of 4096), oldest first, after index and count. */
    private byte[] events(int index, int count) {
        synchronized (state) {
            int first = Math.max(0, Math.min(index, state.events.size()) - count);
            int n = Math.min(index, state.events.size()) - first;
            byte[] e = new byte[3 + n * 8];
            put(e, 0, 2, first);
            e[2] = (byte) n;
            for (int k = 0; k < n; k++) {
                CentralState.Event event = state.events.get(first + k);
                if (event.time == null) {
                    continue; // an empty slot of the event memory: eight zero bytes
                }
                LocalDateTime t = LocalDateTime.parse(event.time);
                int o = 3 + k * 8, hour = t.getHour(), month = t.getMonthValue();
                e[o] = (byte) event.monitoring;
                e[o + 1] = (byte) (event.zone << 6 | event.source << 3 | (event.restore ? 4 : 0) | event.code >> 8 & 3);
                e[o + 2] = (byte) event.code;
                e[o + 3] = (byte) (event.sourceNumber << 1 | hour >> 4 & 1);
                e[o + 4] = (byte) ((hour >> 1 & 7) << 5 | t.getDayOfMonth());
                e[o + 5] = (byte) ((hour & 1) << 7 | t.getYear() - 2000);
                e[o + 6] = (byte) ((month >> 2 & 3) << 6 | t.getMinute());
                e[o + 7] = (byte) ((month & 3) << 6 | t.getSecond());
            }
            return e;
        }
    }

    private byte[] eventTexts(byte[] codes) {
        byte[] t = new byte[codes.length / 2 * 49];
        for (int i = 0; i < codes.length / 2; i++) {
            int code = (int) number(codes, i * 2, 2);
            CentralState.EventText text = state.eventText(code);
            put(t, i * 49, 2, code);
            t[i * 49 + 2] = (byte) (text == null ? 5 : text.type);
            name(t, i * 49 + 3, 46, text == null ? "" : text.text);
        }
        return t;
    }

    private byte[] troubleList() {
        synchronized (state) {
            byte[] t = new byte[1 + 2 * TROUBLE_BYTES];
            put(t, 1, 2, state.cmeSim1);
            put(t, 3, 2, state.cmeSim2);
            for (CentralState.Trouble trouble : state.troubles) {
                setBit(t, 1 + trouble.index / 8, trouble.index % 8, trouble.trouble);
                setBit(t, 1 + TROUBLE_BYTES + trouble.index / 8, trouble.index % 8, trouble.memory);
            }
            return t;
        }
    }

    private byte[] armRefusal(int result, boolean[] violated, boolean[] blocked) {
        byte[] list = troubleList();
        byte[] a = new byte[9 + TROUBLE_BYTES];
        a[0] = (byte) result;
        for (int i = 0; i < 32; i++) {
            setBit(a, 1, i, violated[i]);
            setBit(a, 5, i, blocked[i]);
        }
        System.arraycopy(list, 1, a, 9, TROUBLE_BYTES);
        return a;
    }

    private void name(byte[] target, int offset, String name) {
        name(target, offset, 16, name);
    }

    private void name(byte[] target, int offset, int size, String name) {
        byte[] bytes = Arrays.copyOf(name.getBytes(charset()), size);
        for (int i = name.length(); i < size; i++) {
            bytes[i] = ' ';
        }
        System.arraycopy(bytes, 0, target, offset, size);
    }

    /** The charset of the central's language number (as the app's CharsetProvider reads it). */
    private Charset charset() {
        int c = state.country;
        return Charset.forName(c == 0 || c >= 3 && c <= 6 ? "windows-1250" : c == 7 || c == 8 ? "windows-1251"
                : c == 9 ? "windows-1253" : c == 10 ? "windows-1254" : "windows-1252");
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte bcd(int value) {
        return (byte) (value / 10 << 4 | value % 10);
    }

    private static void setBit(byte[] bytes, int offset, int bit, boolean value) {
        if (value) {
            bytes[offset + bit / 8] |= 1 << (bit % 8);
        }
    }

    private static boolean[] bits(byte[] bytes, int offset, int count) {
        boolean[] bits = new boolean[count];
        for (int i = 0; i < count; i++) {
            bits[i] = (bytes[offset + i / 8] >> (i % 8) & 1) != 0;
        }
        return bits;
    }

    private static long number(byte[] bytes, int offset, int count) {
        long value = 0;
        for (int i = offset; i < offset + count; i++) {
            value = value << 8 | bytes[i] & 0xFF;
        }
        return value;
    }

    private static void put(byte[] bytes, int offset, int count, int value) {
        for (int i = offset + count - 1; i >= offset; i--, value >>= 8) {
            bytes[i] = (byte) value;
        }
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static int crc(List<String> names) {
        return crc(String.join("\n", names).getBytes(Charset.forName("UTF-8")));
    }

    /** CRC-16/CCITT of a name page or trouble list, so it changes when they do. */
    private static int crc(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
