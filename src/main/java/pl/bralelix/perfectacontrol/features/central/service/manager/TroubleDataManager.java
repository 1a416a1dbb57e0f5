/*
 * Keeps the central's trouble list in step with the device: a changed trouble checksum posts a
 * sticky FetchTroublesMessage(true), and each TroubleStateMessage replaces the states and both SIM
 * records, saves them for the current central, asks once per index for any missing trouble text,
 * and posts the list. Texts arrive later through onTroubleName, which posts the list again, so the
 * screen first sees empty names and then sees them filled in. troubleNames and requestedNames are
 * shared by these handlers and are emptied together by clearTroubleNames.
 */
package pl.bralelix.perfectacontrol.features.central.service.manager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import io.noties.debug.Debug;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.perfectacontrol.database.DatabaseHelper;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.database.domain.CmeTrouble;
import pl.bralelix.perfectacontrol.database.domain.TroubleName;
import pl.bralelix.perfectacontrol.database.domain.TroubleState;
import pl.bralelix.perfectacontrol.features.central.communication.builder.TroubleClearCommandBuilder;
import pl.bralelix.perfectacontrol.features.central.communication.builder.TroubleTextReadCommandBuilder;
import pl.bralelix.perfectacontrol.features.central.model.Trouble;
import pl.bralelix.perfectacontrol.features.central.service.CentralCommunicationService;
import pl.bralelix.perfectacontrol.features.central.service.manager.abs.DataManager;
import pl.bralelix.perfectacontrol.features.central.service.message.TroubleMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.action.ClearTroublesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.action.FetchTroublesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.crc.TroubleCrcMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.ArmTroubleIndexBytesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.TroubleStateMessage;
import pl.bralelix.perfectacontrol.util.ByteUtils;

/**
 * Builds the trouble list. A new trouble checksum asks for the list to be read again; each list
 * is stored for the central, its troubles are named with the texts the central gives
 * (TROUBLE_TEXT_READ), and the named list goes to the screen.
 */
public class TroubleDataManager extends DataManager {

    /**
     * Index under which the first SIM's trouble is listed and its text kept in troubleNames.
     */
    private static final int CME_SIM1_INDEX = 0;
    /**
     * Index of the second SIM's trouble; getTroubles puts both SIM entries ahead of the state
     * list.
     */
    private static final int CME_SIM2_INDEX = 16;

    private final CentralCommunicationService service;
    private final DatabaseHelper databaseHelper;
    /**
     * Trouble texts by index, filled only by onTroubleName; an index missing here shows as an
     * empty name.
     */
    private final Map<Integer, String> troubleNames = new HashMap<>();
    /**
     * Indices whose text read was already sent, so each unnamed index is requested at most once
     * until clearTroubleNames empties the set.
     */
    private final Set<Integer> requestedNames = new HashSet<>();
    /**
     * Starts empty so getTroubles and storeTroubles work before the first state message.
     */
    private List<TroubleState> troubleStates = new ArrayList<>();
    /**
     * Both SIM records are null until the first state message; getTroubles skips a null record.
     */
    private CmeTrouble cmeSim1;
    private CmeTrouble cmeSim2;
    /**
     * Null until the first checksum arrives, so the first TroubleCrcMessage always starts a fetch.
     */
    private Integer troubleChecksum;

    public TroubleDataManager(CentralCommunicationService service) {
        this.service = service;
        databaseHelper = OpenHelperManager.getHelper(service, DatabaseHelper.class);
        registerEventBus();
    }

    @Subscribe
    public void onTroubleCrcMessage(TroubleCrcMessage troubleCrcMessage) {
        // troubleChecksum is unboxed here, so the null test must come first. Example: checksums 5,
        // 5, 7 start a fetch on the first and third message only.
        if (troubleChecksum == null || troubleChecksum != troubleCrcMessage.getChecksum()) {
            troubleChecksum = troubleCrcMessage.getChecksum();
            // Sticky, so a screen that subscribes later still sees that a fetch is under way;
            // sendTroubles replaces it with false.
            EventBus.getDefault().postSticky(new FetchTroublesMessage(true));
        }
    }

    @Subscribe
    public void onTroubleStateMessage(TroubleStateMessage troubleStateMessage) {
        // Replaces rather than merges: an index absent from the new list is no longer listed or
        // stored.
        troubleStates = troubleStateMessage.getTroubleStates();
        cmeSim1 = troubleStateMessage.getCmeSim1();
        cmeSim2 = troubleStateMessage.getCmeSim2();
        storeTroubles();
        for (Trouble trouble : getTroubles()) {
            // containsKey is tested first, so a named index never enters requestedNames; add
            // returns false for an index already requested, which stops a second read of the same
            // text.
            if (!troubleNames.containsKey(trouble.getIndex()) && requestedNames.add(trouble.getIndex())) {
                // The active trouble code, or the memory code when none is active; e.g. trouble 0
                // and memory 9 give code 9.
                int code = trouble.getTrouble() != 0 ? trouble.getTrouble() : trouble.getMemory();
                byte[] codeBytes = ByteUtils.intToByteArray(code, 2);
                byte[] indexBytes = ByteUtils.intToByteArray(trouble.getIndex(), 2);
                // Same four-byte layout as ArmTroubleIndexBytesMessage: the index in two bytes,
                // then the code in two bytes.
                readTroubleText(new byte[]{indexBytes[0], indexBytes[1], codeBytes[0], codeBytes[1]});
            }
        }
        // Posted at once, with empty names for texts still being read.
        sendTroubles();
    }

    @Subscribe
    public void onTroubleName(TroubleName troubleName) {
        // A later text for the same index overwrites the earlier one, and the index stays in
        // requestedNames.
        troubleNames.put(troubleName.getIndex(), troubleName.getText());
        sendTroubles();
    }

    @Subscribe
    public void onArmTroubleIndexBytesMessage(ArmTroubleIndexBytesMessage message) {
        // The bytes go out as given and the index is not added to requestedNames, so a later state
        // message may request the same text again.
        readTroubleText(message.getBytes());
    }

    @Subscribe
    public void onClearTroublesMessage(ClearTroublesMessage clearTroublesMessage) {
        // Nothing in the local list changes here; only a later TroubleStateMessage updates it.
        service.writeToCentral(new TroubleClearCommandBuilder().clearTroubleMemory(service.getCentral().getUser()).build());
    }

    /**
     * Forgets the trouble texts, so they are read again (after a firmware or language change).
     */
    public void clearTroubleNames() throws SQLException {
        // Both are emptied together: with requestedNames left full, onTroubleStateMessage would
        // never request these indices again.
        troubleNames.clear();
        requestedNames.clear();
    }

    private void readTroubleText(byte[] troubleIndexBytes) {
        service.writeToCentral(new TroubleTextReadCommandBuilder().readTroubleText(troubleIndexBytes).build());
    }

    private void sendTroubles() {
        // The list is posted before the fetch is reported finished.
        EventBus.getDefault().postSticky(new TroubleMessage(getTroubles()));
        EventBus.getDefault().postSticky(new FetchTroublesMessage(false));
    }

    /**
     * The SIM troubles first, then the others; a trouble is listed while it lasts or is
     * remembered. Its name is empty until its text is read (the arm dialog then shows its number).
     */
    private List<Trouble> getTroubles() {
        List<Trouble> troubles = new ArrayList<>();
        // A SIM entry is listed only if it has an active or remembered code; cme 0 with cmeMemory
        // 0 leaves it out.
        if (cmeSim1 != null && (cmeSim1.getCme() != 0 || cmeSim1.getCmeMemory() != 0)) {
            troubles.add(new Trouble(CME_SIM1_INDEX, troubleNames.getOrDefault(CME_SIM1_INDEX, ""), cmeSim1.getCme(), cmeSim1.getCmeMemory()));
        }
        if (cmeSim2 != null && (cmeSim2.getCme() != 0 || cmeSim2.getCmeMemory() != 0)) {
            troubles.add(new Trouble(CME_SIM2_INDEX, troubleNames.getOrDefault(CME_SIM2_INDEX, ""), cmeSim2.getCme(), cmeSim2.getCmeMemory()));
        }
        for (TroubleState state : troubleStates) {
            if (state.getTrouble() != 0 || state.getMemory() != 0) {
                troubles.add(new Trouble(state.getIndex(), troubleNames.getOrDefault(state.getIndex(), ""), state.getTrouble(), state.getMemory()));
            }
        }
        return troubles;
    }

    /**
     * Kept for the central, so the screen can show the troubles at once on the next connection.
     */
    private void storeTroubles() {
        Central central = service.getCentral();
        try {
            // Every stored state of this central is deleted first, so troubles that have cleared
            // do not stay in the database.
            DeleteBuilder<TroubleState, Long> deleteBuilder = databaseHelper.getTroubleStatesDao().deleteBuilder();
            deleteBuilder.where().eq(TroubleState.CENTRAL, central.getId());
            deleteBuilder.delete();
            for (TroubleState state : troubleStates) {
                if (state.getTrouble() != 0 || state.getMemory() != 0) {
                    // A new row is built for each state with a code, matching what getTroubles
                    // lists, and linked to the central.
                    TroubleState stored = new TroubleState();
                    stored.setIndex(state.getIndex());
                    stored.setTrouble(state.getTrouble());
                    stored.setMemory(state.getMemory());
                    stored.setCentral(central);
                    databaseHelper.getTroubleStatesDao().create(stored);
                }
            }
            // The SIM records are saved before the central is updated to refer to them.
            databaseHelper.getDao(CmeTrouble.class).createOrUpdate(cmeSim1);
            databaseHelper.getDao(CmeTrouble.class).createOrUpdate(cmeSim2);
            central.setCmeSim1(cmeSim1);
            central.setCmeSim2(cmeSim2);
            databaseHelper.getCentralsDao().update(central);
        } catch (SQLException e) {
            // A failure is only logged; the caller still posts the in-memory list.
            Debug.e(e, "Storing troubles failed");
        }
    }
}
