/*
 * Keeps the central's event history in memory, with the newest reads at the front, and fills it
 * from the local database and from read commands sent to the central. It publishes the list, with
 * resolved texts, over the EventBus. A new-index message, or the first states-fetched message,
 * starts a top read. A FetchBottomEvents message starts an older-events read: first from the
 * database, then from the central where the stored run ends or has a gap. Each EventsStateMessage
 * reply is buffered by whichever read flag is set and merged in finishEventsFetching, which clears
 * both flags and may chain another top read; events are published only once every text code has a
 * text.
 */
package pl.bralelix.perfectacontrol.features.central.service.manager;

import android.os.Handler;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import io.noties.debug.Debug;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.perfectacontrol.database.DatabaseHelper;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.database.domain.Event;
import pl.bralelix.perfectacontrol.database.domain.EventText;
import pl.bralelix.perfectacontrol.features.central.communication.CentralCommand;
import pl.bralelix.perfectacontrol.features.central.communication.builder.EventReadCommandBuilder;
import pl.bralelix.perfectacontrol.features.central.communication.builder.EventTextReadCommandBuilder;
import pl.bralelix.perfectacontrol.features.central.model.EventDetail;
import pl.bralelix.perfectacontrol.features.central.service.CentralCommunicationService;
import pl.bralelix.perfectacontrol.features.central.service.manager.abs.DataManager;
import pl.bralelix.perfectacontrol.features.central.service.message.EventDetailsMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.action.EventTopRefresh;
import pl.bralelix.perfectacontrol.features.central.service.message.action.FetchBottomEvents;
import pl.bralelix.perfectacontrol.features.central.service.message.action.InitialStatesFetched;
import pl.bralelix.perfectacontrol.features.central.service.message.action.ResetNewEventCount;
import pl.bralelix.perfectacontrol.features.central.service.message.name.EventTextMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.EventsStateMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.NewEventCountMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.state.NewestEventIndexMessage;

public class EventsDataManager extends DataManager {

    /**
     * Used both as the index substituted for 0 in multi-event reads and as the in-memory size at
     * which areAllEventsFetched reports the history complete.
     */
    private static final int MAX_EVENT_INDEX = 4096;
    /**
     * Upper bound on events per central read and per database part; fetchEvents caps larger counts
     * to it.
     */
    private static final int EVENTS_PART_SIZE = 40;

    private final CentralCommunicationService service;
    private final DatabaseHelper databaseHelper;
    /**
     * Buffers for a running top or bottom read; finishEventsFetching merges them into events and
     * clears them.
     */
    private final List<Event> fetchedTopEvents = new ArrayList<>();
    private final List<Event> fetchedBottomEvents = new ArrayList<>();
    /**
     * Set after the first fetchTopEvents call that gets past its guard, so the database seed there
     * runs at most once.
     */
    private boolean initialEventsFetched;
    /**
     * Set once by onInitialStatesFetchedMessage; until then new-index messages only record the
     * index.
     */
    private boolean initialStatesFetched;
    private boolean fetchingBottomEvents;
    private boolean fetchingTopEvents;
    /**
     * Cleared when a database part comes back shorter than a full part, after which database
     * bottom reads stop.
     */
    private boolean oldEventsLoadingPossible = true;
    /**
     * Latest value from NewestEventIndexMessage; starts at 0 until one arrives.
     */
    private int firstEmptyEventIndex;
    /**
     * Text codes requested from the central and not yet answered.
     */
    private List<Integer> remainingEventCodes = new ArrayList<>();
    /**
     * Holds event indexes, not codes, of events whose monitoring state is 15;
     * fetchUnmonitoredEvents empties it as it requests them.
     */
    private List<Integer> unmonitoredEventCodes = new ArrayList<>();
    private List<Event> events = new ArrayList<>();
    /**
     * Text per text code, filled from the database and from EventTextMessage replies.
     */
    private HashMap<Integer, EventText> eventTexts = new HashMap<>();

    public EventsDataManager(CentralCommunicationService service) {
        // Marks the user as received from the start; this manager subscribes to no UserMessage.
        userReceived = true;
        this.service = service;
        databaseHelper = OpenHelperManager.getHelper(service, DatabaseHelper.class);
        registerEventBus();
        // Texts are loaded before any event arrives, so codes already stored are not requested
        // again.
        loadEventTextsFromDB();
    }

    private void fetchInitialDbEvents() {
        // Without a stored newest address there is nothing to seed from.
        if (service.getCentral().getFirstEventAddress() == null) return;
        try {
            // Seeds the bottom buffer with up to 40 stored events from the stored newest address;
            // they are merged when the pending top read finishes.
            List<Event> eventFromDb = databaseHelper.getEventsDao().getEventsPartFromDatabase(service.getCentral(), EVENTS_PART_SIZE, service.getCentral().getFirstEventAddress());
            fetchedBottomEvents.addAll(eventFromDb);
        } catch (Exception e) {
            Debug.e("Initial events loading failed", e);
        }
    }

    @Subscribe
    public void onNewEventIndexMessage(NewestEventIndexMessage message) throws SQLException {
        // A repeated index is ignored, so only a change can trigger a refresh.
        if (message.getEventIndex().equals(firstEmptyEventIndex))
            return;
        firstEmptyEventIndex = message.getEventIndex();
        // Before initial states arrive only the index is stored. A read is also skipped when the
        // stored newest address already equals the first empty index.
        if (initialStatesFetched && (service.getCentral().getFirstEventAddress() == null || service.getCentral().getFirstEventAddress() != firstEmptyEventIndex)) {
            EventBus.getDefault().post(new EventTopRefresh());
            fetchTopEvents();
        }
    }

    @Subscribe
    public void onResetNewEventCountMessage(ResetNewEventCount message) {
        resetEventCountForCentral();
    }

    @Subscribe
    public void onEventsStateMessage(EventsStateMessage eventsStateMessage) throws SQLException {
        // Every reply is saved, whatever read is running.
        databaseHelper.getEventsDao().createOrUpdateEventsForCentral(eventsStateMessage.getEventList(), service.getCentral());
        if (fetchingTopEvents) {
            Central central = service.getCentral();
            // Each event in a top reply counts as unread; a null count starts from the reply size,
            // e.g. null plus 5 events gives 5, then 3 more give 8.
            central.setUnreadEventsCount(central.getUnreadEventsCount() != null ? central.getUnreadEventsCount() + eventsStateMessage.getEventList().size() : eventsStateMessage.getEventList().size());
            updateCentral(central);
            fetchedTopEvents.addAll(eventsStateMessage.getEventList());
        }

        if (fetchingBottomEvents) {
            fetchedBottomEvents.addAll(eventsStateMessage.getEventList());
        } else {
            for (Event e : events) {
                if (e.getIndex().equals(eventsStateMessage.getEventList().get(0).getIndex())) {
                    e.setMonitoringStateS1(eventsStateMessage.getEventList().get(0).getMonitoringStateS1());
                    e.setMonitoringStateS2(eventsStateMessage.getEventList().get(0).getMonitoringStateS2());
                }
            }
        }
        // Runs after every reply, so each reply ends the current read.
        finishEventsFetching();
    }

    @Subscribe
    public void onInitialStatesFetchedMessage(InitialStatesFetched initialStatesFetched) throws SQLException {
        // Only the first message counts; later ones are ignored.
        if(this.initialStatesFetched) return;
        this.initialStatesFetched = true;
        if (service.getCentral().getFirstEventAddress() == null || service.getCentral().getFirstEventAddress() != firstEmptyEventIndex) {
            fetchTopEvents();
        }
        // Sends even when no read started; with no events in memory only the unread count is
        // posted.
        sendEventsToPresenter();
    }

    @Subscribe
    public void onEventTextMessage(EventTextMessage eventTextMessage) throws SQLException {
        for (EventText eventText : eventTextMessage.getEventTexts()) {
                databaseHelper.getEventTextDao().addOrCreateEventTextForCentral(service.getCentral(), eventText);
                // An already known text is kept, though the reply is still stored in the database.
                if (!eventTexts.containsKey(eventText.getEventCode()))
                    eventTexts.put(eventText.getEventCode(), eventText);
            remainingEventCodes.remove(eventText.getEventCode());
        }
        // Resends; this requests texts again until no pending code remains.
        sendEventsToPresenter();
    }

    private void updateCentral(Central central) {
        try {
            databaseHelper.getCentralsDao().update(central);
        } catch (Exception e) {
            Debug.e("Failed to update central.", e);
        }
    }

    private void updateNewestEventAddress(Central central) throws SQLException {
        // Stores the front event's index as the newest address; needs at least one in-memory
        // event.
        central.setFirstEventAddress(events.get(0).getIndex());
        databaseHelper.getCentralsDao().update(central);
    }

    private void resetEventCountForCentral() {
        Central central = service.getCentral();
        central.setUnreadEventsCount(0);
        updateCentral(central);
    }

    private void loadEventTextsFromDB() {
        List<EventText> eventTextList = loadInitialEventTexts();
        for (EventText eventText : eventTextList) {
            eventTexts.put(eventText.getEventCode(), eventText);
        }
    }

    private List<EventText> loadInitialEventTexts() {
        List<EventText> eventTextsFromDb = new ArrayList<>();
        try {
            // Any database failure yields an empty list, so the constructor continues with no
            // cached texts.
            eventTextsFromDb.addAll(databaseHelper.getEventTextDao().getAllEventTexts(service.getCentral()));
            return eventTextsFromDb;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private void sendEventsToPresenter() {
        // Returns early after requesting missing texts, so every event's text code has a map entry
        // below.
        if (checkForRemainingEventCodes()) {
            List<EventDetail> events = new ArrayList<>();
            for (Event e : this.events) {
                EventDetail event = new EventDetail(e.getIndex());
                event.updateFromState(e);
                EventText eventText = eventTexts.get(e.getTextCode());
                event.setText(eventText.getText());
                event.setType(eventText.getEventType());
                events.add(event);
            }
            // Collects indexes of events with a code whose S1 or S2 state is 15, without
            // duplicates, to re-read them later.
            for (int i = 0; i < this.events.size(); i++) {
                if (this.events.get(i).getCode() != null)
                if ((this.events.get(i).getMonitoringStateS1() == 15 || this.events.get(i).getMonitoringStateS2() == 15)) {
                    if (!unmonitoredEventCodes.contains(this.events.get(i).getIndex())) {
                        unmonitoredEventCodes.add(this.events.get(i).getIndex());
                    }
                }
            }
            if (unmonitoredEventCodes.size() > 0) {
                // Passes the shared field, which the delayed task empties.
                fetchUnmonitoredEvents(unmonitoredEventCodes);
            }
            if (events.size() > 0) {
                EventDetailsMessage eventDetailsMessage = new EventDetailsMessage(events);
                // Sticky, so a presenter subscribing later still receives the latest list.
                EventBus.getDefault().postSticky(eventDetailsMessage);
            }
            NewEventCountMessage newEventCountMessage = new NewEventCountMessage(service.getCentral().getUnreadEventsCount() != null ? service.getCentral().getUnreadEventsCount() : 0);
            // Sticky, so the tabs built after it still show the count.
            EventBus.getDefault().postSticky(newEventCountMessage);
        }
    }

    /**
     * Reads up to 40 stored events below the oldest in-memory event. With fewer than 40 events in
     * memory, the looped query result follows the stored part in the returned list.
     */
    private List<Event> fetchEventsPartFromDb() {
        try {
            Event lastFetchedEvent = databaseHelper.getEventsDao().getEvent(service.getCentral(), events.get(events.size() - 1).getIndex());
            List<Event> eventsFromDb = databaseHelper.getEventsDao().getEventsPartFromDatabase(service.getCentral(), EVENTS_PART_SIZE, lastFetchedEvent.getIndex() - 1);
            if(events.size() < EVENTS_PART_SIZE) {
                eventsFromDb.addAll(databaseHelper.getEventsDao().getEventsPartFromDatabaseIfLooped(service.getCentral(),EVENTS_PART_SIZE-events.size(), lastFetchedEvent.getIndex() - 1));
            }
            return eventsFromDb;
        } catch (Exception e) {
            // Any failure, including an empty in-memory list, yields an empty part.
            return new ArrayList<>();
        }
    }

    private void fetchEvents(int count, int index) {
        // Example: count 55 reads 40; index 0 with count 40 reads from 4096, but index 0 with
        // count 1 stays 0.
        Integer finalCount = count > EVENTS_PART_SIZE ? EVENTS_PART_SIZE : count;
        // reading more than one event from index 0 starts at the top of the buffer
        int finalIndex = index == 0 && finalCount > 1 ? MAX_EVENT_INDEX : index;

        CentralCommand readEventsCommand = new EventReadCommandBuilder()
                .readEvents(finalIndex, finalCount)
                .build();

        service.writeToCentral(readEventsCommand);
    }

    @Subscribe
    public void fetchBottomEvents(FetchBottomEvents moreEvents) {
        try {
            // Only one bottom read at a time; a request arriving while one runs is dropped.
            if (fetchingBottomEvents) {
                return;
            }
            // An empty events list throws here, and the catch below logs it.
            int lastFetchedEventIndex = events.get(events.size() - 1).getIndex();
            Event lastFetchedEvent = databaseHelper.getEventsDao().getEvent(service.getCentral(), lastFetchedEventIndex - 1);
            // If the event just below the oldest one is not stored, or is stored without a code,
            // 40 events are read from the central starting at the oldest index.
            if (lastFetchedEvent == null || lastFetchedEvent.getCode() == null) {
                fetchingBottomEvents = true;
                fetchEvents(EVENTS_PART_SIZE, lastFetchedEventIndex);
            } else {
                // Needs no read in progress and getTests() true for the user; otherwise the
                // request does nothing.
                if (oldEventsLoadingPossible && !fetchingTopEvents && !fetchingBottomEvents && getUser().getTests()) {
                    fetchingBottomEvents = true;
                    List<Event> eventsFetchedFromDb = fetchEventsPartFromDb();
                    // With a gap at position 12, the first 12 stored events are kept. The rest is
                    // read from the central below the last kept event (position 11), with a count
                    // of 40 minus the buffered count.
                    Integer eventsFetchedFromDbHole = findHoleInEventList(eventsFetchedFromDb);
                    if (eventsFetchedFromDbHole != null) {
                        fetchedBottomEvents.addAll(eventsFetchedFromDb.subList(0, eventsFetchedFromDbHole));
                        fetchEvents(EVENTS_PART_SIZE - fetchedBottomEvents.size(), eventsFetchedFromDb.get(eventsFetchedFromDbHole - 1).getIndex());
                    } else {
                        fetchedBottomEvents.addAll(eventsFetchedFromDb);
                        // Stored events in state 15 lead to a central read over the whole part,
                        // starting at its first index.
                        if (containsUnmonitoredEvents(fetchedBottomEvents)) {
                            fetchEvents(eventsFetchedFromDb.size(), eventsFetchedFromDb.get(0).getIndex());
                        }
                        // A short part means the database ran out; unless 4096 events are already
                        // held, 40 more are read below the last stored event or, for an empty
                        // part, below the oldest in-memory event.
                        if (eventsFetchedFromDb.size() < EVENTS_PART_SIZE && !areAllEventsFetched()) {

                            int startIndex = eventsFetchedFromDb.size() > 0 ? eventsFetchedFromDb.get(eventsFetchedFromDb.size() - 1).getIndex() : events.get(events.size() - 1).getIndex();
                            fetchEvents(EVENTS_PART_SIZE, startIndex);
                        } else {
                            // Here the part is complete or 4096 events are held; a short part also
                            // stops further database bottom reads.
                            if (eventsFetchedFromDb.size() < EVENTS_PART_SIZE) {
                                Debug.d("Reached end of events in DB.");
                                oldEventsLoadingPossible = false;
                            }
                            // The stored part is appended here directly rather than through
                            // finishEventsFetching, and the flag is cleared so the next bottom
                            // request can run.
                            events.addAll(fetchedBottomEvents);
                            fetchedBottomEvents.clear();
                            fetchingBottomEvents = false;
                            sendEventsToPresenter();

                        }
                    }
                }
            }
        } catch (Exception e) {
            Debug.e(e);
        }


    }

    private boolean checkForRemainingEventCodes() {
        for (int i = 0; i < events.size(); i++) {
            // Collects each unknown text code once.
            if (!eventTexts.containsKey(events.get(i).getTextCode())) {
                if(!remainingEventCodes.contains(events.get(i).getTextCode())) {
                    remainingEventCodes.add(events.get(i).getTextCode());
                }
            }
        }
        if (remainingEventCodes.size() > 0) {
            writeForEventText();
            // False makes sendEventsToPresenter wait for the EventTextMessage reply.
            return false;
        }
        return true;
    }

    private void writeForEventText() {
        CentralCommand eventTextCommand = new EventTextReadCommandBuilder()
                .readEventTexts(remainingEventCodes)
                .build();
        service.writeToCentral(eventTextCommand);
    }

    private void fetchUnmonitoredEvents(List<Integer> indexes) {
        // Runs once on the main thread 30 seconds later, not periodically.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Walks from the end so removing the current entry does not shift those still to
            // visit; each index gets a one-event read starting at index plus 1.
            for (int i = indexes.size() - 1; i >= 0; i--) {
                fetchEvents(1, indexes.get(i) + 1);
                if (Thread.interrupted()) {
                    Debug.d("Thread interrupted");
                    break;
                }
                indexes.remove(indexes.get(i));
                if (indexes.size() == 0)
                    Thread.interrupted();
            }
        }, 30000);
    }

    private boolean containsUnmonitoredEvents(List<Event> fetchedEvents) {
        for (Event event : fetchedEvents) {
            if (event.getCode() != null) {
                // Same state-15 test as in sendEventsToPresenter; events without a code are
                // skipped.
                if (event.getMonitoringStateS1() == 15 || event.getMonitoringStateS2() == 15) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first position whose index differs from the previous one by more than 1; for 50,
     * 49, 46, 45 it returns 2. Null means no gap, also for an empty list.
     */
    private Integer findHoleInEventList(List<Event> list) {
        if (list.isEmpty()) return null;
        int prev = list.get(0).getIndex();
        for (int i = 1; i < list.size(); i++) {
            int current = list.get(i).getIndex();
            // The absolute difference makes the check work for either ordering.
            if (Math.abs(prev - current) > 1) {
                return i;
            }
            prev = current;
        }
        return null;
    }

    private boolean areAllEventsFetched() {
        // True only when the in-memory list holds exactly 4096 events.
        return events.size() == MAX_EVENT_INDEX;
    }

    private void fetchTopEvents() {
        // Skipped while any read runs, without a user, or when getTests() is false.
        if (fetchingTopEvents || fetchingBottomEvents || getUser() == null||!getUser().getTests())
            return;
        fetchingTopEvents = true;
        int eventIndex;
        int count;
        count = EVENTS_PART_SIZE;
        // With no in-memory events and no stored address, a full 40-event read is made. Otherwise
        // the count is the distance to the first non-empty index: first empty 105 and newest 100
        // give |104 - 100| = 4.
        if (events.size() != 0 || service.getCentral().getFirstEventAddress() != null) {
            eventIndex = events.size() == 0 ? service.getCentral().getFirstEventAddress() : events.get(0).getIndex();
            count = Math.abs(getFirstNonEmptyEventIndex() - eventIndex);
            // On the first top read a short gap also seeds the bottom buffer from the database.
            if (!initialEventsFetched && count < EVENTS_PART_SIZE) {
                fetchInitialDbEvents();
            }
        }
        // Reads from the first empty index, with the count capped at 40 by fetchEvents.
        fetchEvents(count, firstEmptyEventIndex);
        this.initialEventsFetched = true;
    }

    private void finishEventsFetching() throws SQLException {
        // Top first, then bottom, so new events reach the front before older ones are appended.
        addAllTopWithoutDuplicates();
        addAllBottomWithoutDuplicates();
        sendEventsToPresenter();
        updateNewestEventAddress(service.getCentral());
        fetchedTopEvents.clear();
        fetchedBottomEvents.clear();

        fetchingBottomEvents = false;
        fetchingTopEvents = false;
        // Starts another top read while the front event is not the one just below the first empty
        // index.
        if (!events.get(0).getIndex().equals(getFirstNonEmptyEventIndex())) {
            fetchTopEvents();
        }
    }

    private void addAllTopWithoutDuplicates() {
        if (fetchedTopEvents.size() == 0) return;
        // Walks backwards and inserts at the front, keeping the buffer's order: buffer 104, 103
        // over a list starting at 102 gives 104, 103, 102. Known indexes are replaced in place.
        for (int i = fetchedTopEvents.size() - 1; i >= 0; i--) {
            Integer position = getEventPosition(fetchedTopEvents.get(i).getIndex());
            if (position != null) {
                events.set(position, fetchedTopEvents.get(i));
                continue;
            }
            events.add(0, fetchedTopEvents.get(i));
        }
    }

    private void addAllBottomWithoutDuplicates() {
        if (fetchedBottomEvents.size() == 0) return;
        // Appends in buffer order; known indexes are replaced in place.
        for (int i = 0; i <= fetchedBottomEvents.size() - 1; i++) {
            Integer position = getEventPosition(fetchedBottomEvents.get(i).getIndex());
            if (position != null) {
                events.set(position, fetchedBottomEvents.get(i));
                continue;
            }
            events.add(fetchedBottomEvents.get(i));
        }
    }

    /**
     * Linear scan; null when no in-memory event has the index.
     */
    private Integer getEventPosition(int index) {
        int i = 0;
        for (Event e : events) {
            if (e.getIndex() == index) {
                return i;
            }
            i++;
        }
        return null;
    }

    public void clearEventsTexts() throws SQLException {
        Central central = service.getCentral();
        databaseHelper.getEventTextDao().clearAllEventTexts(central);
        // The cleared map makes the next send request every text code from the central.
        eventTexts = new HashMap<>();
    }

    private int getFirstNonEmptyEventIndex() {
        // One below the first empty index, e.g. 105 gives 104; before any index message this is
        // -1.
        return firstEmptyEventIndex - 1;
    }
}
