/*
 * Decides on each NameCrcMessage which name pages to read from the central and which to replay
 * from a static cache kept per central id. A page counts as changed when a checksum of its kind is
 * new or different, or when no cached messages exist for it. Unchanged pages are reposted as
 * sticky events, and the changed ones are requested in a single command. As each page's last
 * message arrives, pageRead clears its bit from pendingPages. When none remain, the checksums and
 * pages are stored in the cache and NamesFetchedMessage is posted.
 */
package pl.bralelix.perfectacontrol.features.central.service.manager;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.perfectacontrol.database.domain.Crc;
import pl.bralelix.perfectacontrol.features.central.communication.builder.NameReadCommandBuilder;
import pl.bralelix.perfectacontrol.features.central.service.CentralCommunicationService;
import pl.bralelix.perfectacontrol.features.central.service.manager.abs.DataManager;
import pl.bralelix.perfectacontrol.features.central.service.message.action.NamesFetchedMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.crc.NameCrcMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.name.ExpanderNamesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.name.InputNamesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.name.OutputNamesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.name.PhoneNamesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.name.TimerNamesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.name.UserNamesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.name.ZoneNamesMessage;

/**
 * Gets the central's names. The names read from a central are kept for the life of the app with
 * the checksums the central reported; a name page is read again (NAME_READ) only when one of its
 * checksums differs, the others are posted from the cache. NamesFetchedMessage follows once every
 * page is posted.
 */
public class NameCacheManager extends DataManager {

    /**
     * Page ids are powers of two so they can be ORed into a mask; the loops step with <<= 1
     * through 1, 2, 4 and 8, so a new page needs the next power of two and a new upper bound.
     */
    private static final int USERS_AND_ZONES = 1;
    private static final int EXPANDERS = 2;
    private static final int INPUTS = 4;
    private static final int OUTPUTS_PHONES_TIMERS = 8;

    /** Per central id: checksums by kind, and the name messages by page. */
    private static final Map<Long, Map<String, Integer>> cachedChecksums = new HashMap<>();
    /**
     * Per central id, the page bit maps to the messages that were posted for that page, in posting
     * order.
     */
    private static final Map<Long, Map<Integer, Object[]>> cachedPages = new HashMap<>();

    private final CentralCommunicationService service;
    /**
     * Built fresh on every checksum message and cached only once all requested pages have arrived,
     * so an interrupted read leaves the old cache in place.
     */
    private Map<String, Integer> checksums;
    private int pendingPages;
    /**
     * Not cleared between checksum messages; entries are overwritten page by page.
     */
    private final Map<Integer, Object[]> pages = new HashMap<>();

    public NameCacheManager(CentralCommunicationService service) {
        this.service = service;
        registerEventBus();
    }

    @Subscribe
    public void onNameCrcMessage(NameCrcMessage nameCrcMessage) {
        Long centralId = service.getCentral().getId();
        Map<String, Integer> cached = cachedChecksums.get(centralId);
        // With nothing cached for this central, the map is empty and the loop below marks every
        // page as changed.
        Map<Integer, Object[]> cachedNames = cachedPages.containsKey(centralId) ? cachedPages.get(centralId) : new HashMap<>();
        checksums = new HashMap<>();
        int changedPages = 0;
        for (Crc crc : nameCrcMessage.getCrcList()) {
            checksums.put(crc.getName(), crc.getChecksum());
            Integer cachedChecksum = cached != null ? cached.get(crc.getName()) : null;
            // A kind with no cached value or a different one marks its page; a kind not listed in
            // pageOf marks the outputs, phones and timers page.
            if (cachedChecksum == null || cachedChecksum != crc.getChecksum()) {
                changedPages |= pageOf(crc.getName());
            }
        }
        for (int page = USERS_AND_ZONES; page <= OUTPUTS_PHONES_TIMERS; page <<= 1) {
            // A page with no cached messages is read even when its checksums match.
            if (!cachedNames.containsKey(page)) {
                changedPages |= page;
            }
        }
        // Set before the request is written, so the replies find their bits pending; for example,
        // a changed input checksum with all pages cached gives 4, so pages 1, 2 and 8 are replayed
        // and only inputs are read.
        pendingPages = changedPages;
        for (int page = USERS_AND_ZONES; page <= OUTPUTS_PHONES_TIMERS; page <<= 1) {
            if ((changedPages & page) == 0) {
                pages.put(page, cachedNames.get(page));
                for (Object message : cachedNames.get(page)) {
                    // Sticky posting lets subscribers that register later still receive the cached
                    // names.
                    EventBus.getDefault().postSticky(message);
                }
            }
        }
        // With nothing changed, no command is written and the fetch finishes at once.
        if (changedPages == 0) {
            namesFetched();
            return;
        }
        NameReadCommandBuilder builder = new NameReadCommandBuilder();
        if ((changedPages & USERS_AND_ZONES) != 0) {
            builder.readUserNamesAndZoneNames();
        }
        if ((changedPages & EXPANDERS) != 0) {
            builder.readExpanderNames();
        }
        if ((changedPages & INPUTS) != 0) {
            builder.readInputs();
        }
        if ((changedPages & OUTPUTS_PHONES_TIMERS) != 0) {
            builder.readOutputsTimersPhones();
        }
        // One command carries every changed page.
        service.writeToCentral(builder.build());
    }

    @Subscribe
    public void onZoneNamesMessage(ZoneNamesMessage zoneNamesMessage) {
        // The zone names end their page; the user names are taken from the sticky event posted
        // earlier, and both are stored as that page.
        UserNamesMessage userNamesMessage = EventBus.getDefault().getStickyEvent(UserNamesMessage.class);
        pageRead(USERS_AND_ZONES, userNamesMessage, zoneNamesMessage);
    }

    @Subscribe
    public void onExpanderNamesMessage(ExpanderNamesMessage expanderNamesMessage) {
        pageRead(EXPANDERS, expanderNamesMessage);
    }

    @Subscribe
    public void onInputNamesMessage(InputNamesMessage inputNamesMessage) {
        pageRead(INPUTS, inputNamesMessage);
    }

    /**
     * The timers come last on their page, after the outputs and phones.
     */
    @Subscribe
    public void onTimerNamesMessage(TimerNamesMessage timerNamesMessage) {
        pageRead(OUTPUTS_PHONES_TIMERS, EventBus.getDefault().getStickyEvent(OutputNamesMessage.class),
                EventBus.getDefault().getStickyEvent(PhoneNamesMessage.class), timerNamesMessage);
    }

    private void pageRead(int page, Object... messages) {
        // Messages for a page that is not pending, such as cached ones replayed above, change
        // nothing.
        if ((pendingPages & page) == 0) {
            return;
        }
        pendingPages &= ~page;
        pages.put(page, messages);
        if (pendingPages == 0) {
            // The cache takes a copy of the pages map, so later puts into pages do not alter it;
            // the message arrays themselves are shared.
            cachedChecksums.put(service.getCentral().getId(), checksums);
            cachedPages.put(service.getCentral().getId(), new HashMap<>(pages));
            namesFetched();
        }
    }

    private void namesFetched() {
        namesReceived = true;
        EventBus.getDefault().post(new NamesFetchedMessage());
    }

    /**
     * Any kind other than user, zone, expander or input falls to the outputs, phones and timers
     * page.
     */
    private static int pageOf(String kind) {
        switch (kind) {
            case "user":
            case "zone":
                return USERS_AND_ZONES;
            case "expander":
                return EXPANDERS;
            case "input":
                return INPUTS;
            default:
                return OUTPUTS_PHONES_TIMERS;
        }
    }
}
