package stubs.central;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the alarm central: the state it holds, read from a JSON file (see central.json
 * next to this file), and the rules that change it. Numbers of zones (1-2), inputs (1-32),
 * outputs (1-16) and users (1-16) are 1-based, as a user counts them.
 */
public class CentralState {

    /** 16 hex digits each: the central's id (IMEI + "1" or MAC + "0000") and its code. */
    public String deviceId;
    public String code;
    public int centralType = 2;
    /** "major.minor" and "yyyy-MM-dd" of the firmware. */
    public String firmware = "1.00";
    public String compiled = "2024-01-01";
    /** Language number (see the app's CharsetProvider); names go out in its charset. */
    public int country = 1;
    public boolean keypad = true;
    public boolean serviceMode;
    public List<User> users = new ArrayList<>();
    public List<Zone> zones = new ArrayList<>();
    public List<Input> inputs = new ArrayList<>();
    public List<Output> outputs = new ArrayList<>();
    public List<String> expanders = new ArrayList<>();
    public List<String> phones = new ArrayList<>();
    public List<String> timers = new ArrayList<>();
    public int cmeSim1;
    public int cmeSim2;
    public List<Trouble> troubles = new ArrayList<>();
    public List<EventText> eventTexts = new ArrayList<>();
    /** Oldest first; the position is the event's index. */
    public List<Event> events = new ArrayList<>();
    /** Event codes logged for: arm, disarm, clearAlarm, lock, unlock, outputOn, outputOff. */
    public EventCodes eventCodes = new EventCodes();

    public static class User {
        public int number;
        public String name;
        public String code;
        public List<Integer> zones = new ArrayList<>();
        /** Any of: arm, disarm, clear, bypass, isolate, tests. */
        public List<String> rights = new ArrayList<>();
        public List<Integer> outputs = new ArrayList<>();
        public List<Integer> lockTemporary = new ArrayList<>();
        public List<Integer> lockPermanently = new ArrayList<>();
        public List<Integer> unlock = new ArrayList<>();

        boolean may(String right) {
            return rights.contains(right);
        }
    }

    public static class Zone {
        public String name;
        /** 0 disarmed, 1 day, 2 night, 3 full. */
        public int mode;
        public boolean fireAlarm, burglarAlarm, warningAlarm, sabotageAlarm;
        public boolean fireAlarmMemory, burglarAlarmMemory, warningAlarmMemory, sabotageAlarmMemory;
        /** Input number (1-based) that caused the alarm, 0 for none. */
        public int alarmCause;
        public int exitTime;
        public int entryTime;
    }

    public static class Input {
        public int number;
        public String name;
        public int type = 1;
        public List<Integer> zones = new ArrayList<>();
        public boolean day, night;
        public boolean userCanBlock = true;
        public boolean preventArmWhenViolated;
        public boolean violated, sabotage, alarm, fireAlarm, tamperAlarm;
        public boolean alarmMemory, fireAlarmMemory, sabotageMemory;
        public boolean lockedTemporary, lockedPermanently;
    }

    public static class Output {
        public int number;
        public String name;
        public int type = 1;
        public List<Integer> zones = new ArrayList<>();
        public boolean on;
    }

    public static class Trouble {
        /** 32 and up: byte index / 8 of the trouble bitmap. */
        public int index;
        public boolean trouble;
        public boolean memory;
        public String text;
    }

    public static class EventText {
        public int code;
        /** 1 alarm, 2 arming, 3 bypass, 4 diagnostics, 5 other. */
        public int type;
        public String text;
    }

    public static class Event {
        public int code;
        public int zone;
        /** 1 expander, 2 input, 3 output, 4 user, 5 timer, 6 phone. */
        public int source;
        public int sourceNumber;
        public boolean restore;
        /** yyyy-MM-ddTHH:mm:ss; none for an empty slot of the event memory. */
        public String time;
        /** S1 state in the high nibble, S2 in the low one; 15 means not yet sent on. */
        public int monitoring;
    }

    public static class EventCodes {
        public int arm = 1, disarm = 2, clearAlarm = 3, lock = 4, unlock = 5, outputOn = 6, outputOff = 7;
    }

    // Results of ARM (and the status of BYPASS, OUTS_CTRL, CLR_TROUBLE_MEM: 0, 1, 2).
    static final int OK = 0, WRONG_PASSWORD = 1, WRONG_PRIVILEGES = 2, TRY_AGAIN = 3, CANNOT = 4,
            OK_NO_EXIT_TIME = 5, NOTHING = 6;

    public static CentralState read(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, CentralState.class);
        }
    }

    public synchronized User user(String userCode) {
        for (User user : users) {
            if (user.code.equals(userCode)) {
                return user;
            }
        }
        return null;
    }

    public synchronized Input input(int number) {
        for (Input input : inputs) {
            if (input.number == number) {
                return input;
            }
        }
        return null;
    }

    public synchronized Output output(int number) {
        for (Output output : outputs) {
            if (output.number == number) {
                return output;
            }
        }
        return null;
    }

    public synchronized Zone zone(int number) {
        return number <= zones.size() ? zones.get(number - 1) : null;
    }

    /** The input takes part in its zones' arming in that mode (full arms every input). */
    boolean isArmed(Input input) {
        for (int z : input.zones) {
            Zone zone = zone(z);
            if (zone != null && (zone.mode == 3 || zone.mode == 1 && input.day || zone.mode == 2 && input.night)) {
                return true;
            }
        }
        return false;
    }

    /**
     * ARM: zones is a mask (bit 0 zone 1), action 0 disarm, 1 day, 2 night, 3 full, 4 clear
     * alarm; delay 0 both, 1 entry only, 2 none; force arms over violated inputs. Returns the
     * result byte and fills violated/blocked (input masks) on "try again" and "cannot".
     */
    public synchronized int arm(User user, int zonesMask, int action, int delay, boolean force,
                                boolean[] violated, boolean[] blocked) {
        List<Zone> selected = new ArrayList<>();
        for (int z = 1; z <= zones.size(); z++) {
            if ((zonesMask >> (z - 1) & 1) != 0) {
                if (!user.zones.contains(z)) {
                    return WRONG_PRIVILEGES;
                }
                selected.add(zone(z));
            }
        }
        String right = action == 0 ? "disarm" : action == 4 ? "clear" : "arm";
        if (!user.may(right) || selected.isEmpty()) {
            return WRONG_PRIVILEGES;
        }
        if (action == 0 || action == 4) {
            for (Zone zone : selected) {
                if (action == 0) {
                    zone.mode = 0;
                    zone.exitTime = 0;
                } else {
                    clearAlarm(zone, zones.indexOf(zone) + 1);
                }
                log(action == 0 ? eventCodes.disarm : eventCodes.clearAlarm, zones.indexOf(zone) + 1, 4, user.number);
            }
            return OK;
        }
        boolean changes = false, cannot = false, tryAgain = false;
        for (Zone zone : selected) {
            changes |= zone.mode != action;
        }
        if (!changes) {
            return NOTHING;
        }
        for (Input input : inputs) {
            boolean inSelected = false;
            for (Zone zone : selected) {
                inSelected |= input.zones.contains(zones.indexOf(zone) + 1);
            }
            boolean takesPart = action == 3 || action == 1 && input.day || action == 2 && input.night;
            if (!inSelected || !takesPart) {
                continue;
            }
            boolean locked = input.lockedTemporary || input.lockedPermanently;
            blocked[input.number - 1] = locked;
            if (input.violated && !locked) {
                violated[input.number - 1] = true;
                cannot |= input.preventArmWhenViolated;
                tryAgain = true;
            }
        }
        if (cannot) {
            return CANNOT;
        }
        if (tryAgain && !force) {
            return TRY_AGAIN;
        }
        for (Zone zone : selected) {
            zone.mode = action;
            log(eventCodes.arm, zones.indexOf(zone) + 1, 4, user.number);
        }
        return delay == 1 ? OK_NO_EXIT_TIME : OK;
    }

    private void clearAlarm(Zone zone, int number) {
        zone.fireAlarm = zone.burglarAlarm = zone.warningAlarm = zone.sabotageAlarm = false;
        zone.fireAlarmMemory = zone.burglarAlarmMemory = zone.warningAlarmMemory = zone.sabotageAlarmMemory = false;
        zone.alarmCause = 0;
        for (Input input : inputs) {
            if (input.zones.contains(number)) {
                input.alarm = input.fireAlarm = input.tamperAlarm = false;
                input.alarmMemory = input.fireAlarmMemory = input.sabotageMemory = false;
            }
        }
    }

    /**
     * BYPASS: three input masks of 32 bits (unlock, lock temporarily, lock permanently). A
     * permanent lock also sets the temporary one. Refused whole if one input is not the user's.
     */
    public synchronized int bypass(User user, boolean[] unlock, boolean[] lockTemp, boolean[] lockPerm) {
        for (int i = 0; i < 32; i++) {
            Input input = input(i + 1);
            if ((unlock[i] || lockTemp[i] || lockPerm[i]) && (input == null || !user.may("bypass")
                    || unlock[i] && !user.unlock.contains(i + 1)
                    || lockTemp[i] && !(user.lockTemporary.contains(i + 1) && input.userCanBlock)
                    || lockPerm[i] && !(user.lockPermanently.contains(i + 1) && input.userCanBlock))) {
                return WRONG_PRIVILEGES;
            }
        }
        for (int i = 0; i < 32; i++) {
            Input input = input(i + 1);
            if (unlock[i]) {
                input.lockedTemporary = input.lockedPermanently = false;
                log(eventCodes.unlock, 0, 2, i);
            } else if (lockPerm[i] || lockTemp[i]) {
                input.lockedTemporary = true;
                input.lockedPermanently = lockPerm[i];
                log(eventCodes.lock, 0, 2, i);
            }
        }
        return OK;
    }

    /** OUTS_CTRL: three output masks of 16 bits (on, off, change). */
    public synchronized int controlOutputs(User user, boolean[] on, boolean[] off, boolean[] change) {
        for (int i = 0; i < 16; i++) {
            if ((on[i] || off[i] || change[i]) && (output(i + 1) == null || !user.outputs.contains(i + 1))) {
                return WRONG_PRIVILEGES;
            }
        }
        for (int i = 0; i < 16; i++) {
            Output output = output(i + 1);
            if (on[i] || off[i] || change[i]) {
                output.on = on[i] || !off[i] && !output.on;
                log(output.on ? eventCodes.outputOn : eventCodes.outputOff, 0, 3, i);
            }
        }
        return OK;
    }

    /** CLR_TROUBLE_MEM: forgets the memory of troubles that are over. */
    public synchronized int clearTroubleMemory(User user) {
        if (!user.may("clear")) {
            return WRONG_PRIVILEGES;
        }
        troubles.removeIf(trouble -> !trouble.trouble);
        return OK;
    }

    public synchronized String troubleText(int index) {
        for (Trouble trouble : troubles) {
            if (trouble.index == index) {
                return trouble.text;
            }
        }
        return "";
    }

    public synchronized EventText eventText(int code) {
        for (EventText eventText : eventTexts) {
            if (eventText.code == code) {
                return eventText;
            }
        }
        return null;
    }

    /** Logs an event now (source: see Event). */
    public void log(int code, int zone, int source, int sourceNumber) {
        Event event = new Event();
        event.code = code;
        event.zone = zone;
        event.source = source;
        event.sourceNumber = sourceNumber;
        event.time = LocalDateTime.now().withNano(0).toString();
        events.add(event);
    }
}
