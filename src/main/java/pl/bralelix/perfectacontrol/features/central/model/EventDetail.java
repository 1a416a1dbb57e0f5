/*
 * Turns a stored alarm-panel Event into the strings and color an event list shows. The Event
 * arrives through setEvent or updateFromState, and setType keeps a color-array index. Every
 * display method reads the current event, so one must be set before any of them is called. Object
 * names come from sticky messages held by the default EventBus, chosen by the event's source code,
 * and each lookup returns an empty string when its message has not been posted. Zone,
 * monitoring-channel and source-number text are built from event fields and localized resources,
 * and hasAccess filters events by a User's zone flags.
 */
package pl.bralelix.perfectacontrol.features.central.model;

import android.content.Context;

import io.noties.debug.Debug;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.database.domain.Event;
import pl.bralelix.perfectacontrol.database.domain.Name;
import pl.bralelix.perfectacontrol.features.central.model.abs.CentralComponent;
import pl.bralelix.perfectacontrol.features.central.service.message.InputsMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.OutputsMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.name.ExpanderNamesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.name.PhoneNamesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.name.TimerNamesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.name.UserNamesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.name.ZoneNamesMessage;

public class EventDetail extends CentralComponent<Event>{

    protected Context context;
    /** Event instance this detail refer to */
    private Event event;
    /** Type of event */
    private Integer type;
    /** Text of detail (Name of object, custom text, etc) */
    private String text;

    /**
     * Constructor.
     * @param index sets EventDetail unique index
     */
    public EventDetail(int index){
        super(index);
    }

    /**
     * Saves event
     * @param event
     */
    public void setEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

    /**
     * Sets type of event, converted to an index of the event type color array
     * @param type
     */
    public void setType(Integer type) {
        // Raw types are 1-based, and values above 3 skip one slot: 1 gives 0, 3 gives 2, 4 gives 2
        // and 5 gives 3. The argument is unboxed, so it must not be null.
        if (type > 3)
            this.type = type - 2;
        else
            this.type = type - 1;
    }

    public Integer getType() {
        return type;
    }

    public void setText(String text){
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public void updateFromState(Event updateState) {
        // Only the event is replaced; type and text keep whatever was set before.
        this.event = updateState;
    }

    /**
     * Returns int with ARGB (according to {@link android.graphics.Color}) from array
     * defined in R.array (R.array.event_types_colors)
     * @param context
     * @return
     */
    public Integer getColor(final Context context) {
        // Events without a code get the light background; for coded events, the index chosen by
        // setType picks an entry of event_types_colors.
        if(event.getCode() == null) {
            return context.getResources().getColor(android.R.color.background_light);
        }

        if (event.getCode() != null) {
            try {
                final int[] colors = context.getResources().getIntArray(R.array.event_types_colors);
                // An index past the array end throws ArrayIndexOutOfBoundsException, a subclass of
                // the caught type, and falls through to transparent. Type must have been set,
                // because a null type fails on unboxing, which this catch does not handle.
                return colors[type];
            } catch (IndexOutOfBoundsException e) {
            }
        }
        return context.getResources().getColor(android.R.color.transparent);
    }

    /**
     * Returns name of object (expander, input, output, etc) related to event
     * according to the event source:
     <p/>
     switch (eventSource)
     {
     1 => ExpanderName,
     2 => InputName,
     3 => OutputName,
     4 => UserName,
     5 => TimerName,
     6 => PhoneName,
     _ => Empty
     };
     * @return string according to source property
     */
    public String getEventNumberName(final Context context) {

        // Each source reads a different sticky message and uses its own index base: expander,
        // input and output numbers index their lists directly, while user, timer and phone numbers
        // are 1-based. Output lookups need the context for the two fixed outputs.
        switch (event.getEventSource()) {
            case 1:
                return getExpanderNames(event.getSourceNumber());
            case 2:
                return getInputNames(event.getSourceNumber());
            case 3:
                return getOutputNames(event.getSourceNumber(), context);
            case 4:
                return getUserNames(event.getSourceNumber());
            case 5:
                return getTimerNames(event.getSourceNumber());
            case 6:
                return getPhoneNames(event.getSourceNumber());
            default:
                return "";
        }
    }

    public boolean hasAccess(User user) {
        final Boolean isFirstZoneAvailable = user.getIsFirstZoneAvailable();
        final Boolean isSecondZoneAvailable = user.getIsSecondZoneAvailable();

        // Events with no zone are visible to everyone; zone 1 or 2 needs the matching user flag,
        // and any other zone value is allowed.
        if (event.getZoneState() == null) {
            return true;
        }

        if (event.getZoneState() == 1 && !isFirstZoneAvailable) {
            return false;
        }

        if (event.getZoneState() == 2 && !isSecondZoneAvailable) {
            return false;
        }

        return true;
    }

    private String getExpanderNames(final Integer index) {
        final ExpanderNamesMessage expanderNamesMessage = EventBus.getDefault().getStickyEvent(ExpanderNamesMessage.class);

        if (expanderNamesMessage != null) {
            // The source number is used as a 0-based list position with no offset.
            return expanderNamesMessage.getExpanderComponents().get(index).getName();}
        else {
            return "";
        }
    }

    private String getOutputNames(final Integer index, final Context context) {
        final OutputsMessage outputsMessage = EventBus.getDefault().getStickyEvent(OutputsMessage.class);

        if (outputsMessage != null) {
            final List<Output> outputs = outputsMessage.getOutputs();

            // Numbers 30 and 31 name the AUX and KPD outputs from string resources and never touch
            // the list; any other number is a 0-based list position.
            switch (index) {
                case 30:
                    return context.getString(R.string.aux_output) + "AUX";
                case 31:
                    return context.getString(R.string.kpd_output) + "KPD";
                default:
                    return outputs.get(index).getName();
            }
        }
        else {
            return "";
        }
    }

    private String getInputNames(final Integer index) {
        final InputsMessage inputsMessage = EventBus.getDefault().getStickyEvent(InputsMessage.class);

        if (inputsMessage != null) {
            final List<Input> inputs = inputsMessage.getInputs();

            return inputs.get(index).getName();
        }
        else {
            return "";
        }
    }

    private String getUserNames(final Integer index) {
        final UserNamesMessage userNamesMessage = EventBus.getDefault().getStickyEvent(UserNamesMessage.class);
        String ret = "";

        if (userNamesMessage != null)  {
            final List<Name> users = userNamesMessage.getUserComponents();

            if (users != null) {
                // User number 31 is treated as user 16, then the 1-based number becomes a list
                // position: 5 reads entry 4, 31 reads entry 15, and 0 gives -1, which leaves the
                // empty string.
                int userIndex = index == 31 ? 16 : index;
                userIndex--;

                if (userIndex >= 0) {
                    ret = users.get(userIndex).getName();
                }
            }
        }

        return ret;
    }

    private String getTimerNames(final Integer index) {
        final TimerNamesMessage timerNamesMessages = EventBus.getDefault().getStickyEvent(TimerNamesMessage.class);

        // Timer number 0 means none and yields an empty string; otherwise number n reads entry
        // n-1.
        if(timerNamesMessages != null && index != 0) {
            return timerNamesMessages.getTimerComponents().get(index - 1).getName();
        }
        else {
            return "";
        }
    }

    private String getPhoneNames(final Integer index) {
        final PhoneNamesMessage phoneNamesMessage = EventBus.getDefault().getStickyEvent(PhoneNamesMessage.class);

        // Same 1-based rule as timers: phone 1 reads the first entry.
        if (phoneNamesMessage != null && index != 0) {
            return phoneNamesMessage.getPhoneComponents().get(index - 1).getName();
        }
        else {
            return "";
        }
    }

    public String getZoneName() {
        final ZoneNamesMessage zoneNamesMessage = EventBus.getDefault().getStickyEvent(ZoneNamesMessage.class);

        // Zone numbers are 1-based, and 0 or none means no zone. Example: zone state 2 reads the
        // second entry of the zone names.
        if (zoneNamesMessage != null && event.getZoneState() != null && event.getZoneState() != 0) {
            return zoneNamesMessage.getZoneComponents().get(event.getZoneState() - 1).getName();
        }
        else {
            return "";
        }
    }

    /**
     * Returns text representing the zone (1 or 2) of the {@link pl.bralelix.perfectacontrol.database.domain.Event}
     * @param context
     * @return
     */
    public String getZoneSuffix(final Context context) {
        String zoneSuffix = "";

        if (event.getCode() != null) {
            // Only coded events in zone 1 or 2 get a suffix; zone 2 gives " (" + event_zone_abbr +
            // "=2)", and any other zone gives an empty string.
            if ((event.getZoneState() >= 1) && (event.getZoneState() <= 2)) {
                zoneSuffix = " (" + context.getString(R.string.event_zone_abbr) + "=" + event.getZoneState() + ")";
            }
        }

        return zoneSuffix;
    }

    /**
     * Returns text representing S1, S2 channel codes from {@link pl.bralelix.perfectacontrol.database.domain.Event}
     * @param context
     * @return
     */
    public String getMonitored(final Context context, final boolean listMode) {
        String monitored = "";

        // S1 and S2 each hold a channel code, and 0 means that channel was not used; with both at
        // 0 nothing is shown.
        if (event.getMonitoringStateS1() == 0 && event.getMonitoringStateS2() == 0) {
            return monitored;
        }

        final String[] channels = context.getResources().getStringArray(R.array.activity_central_event_channels);

        // Detail mode starts with the channel_sent header and puts each channel on its own line,
        // while list mode joins channels with commas and has no header.
        if (!listMode) {
            monitored += context.getResources().getString(R.string.channel_sent);
        }

        int[] monitoringState = {event.getMonitoringStateS1(), event.getMonitoringStateS2()};

        for (int i = 0; i < 2; i++) {
            if (monitoringState[i] != 0) {
                if (!listMode) {
                    monitored += "\n";
                }
                else {
                    // The comma goes only between entries, so an S2 shown alone starts without
                    // one.
                    if (!monitored.equals("")) {
                        monitored += ", ";
                    }
                }

                monitored += "S" + (i + 1) + ": ";

                int index = monitoringState[i];

                // Code 15 means the report is still to be sent; other codes are 1-based positions
                // in activity_central_event_channels, so S1=2 in list mode gives "S1: " plus the
                // second entry.
                if (index != 15) {
                    try {
                        monitored += channels[index - 1];
                    } catch (IndexOutOfBoundsException e) {
                        // A code outside the array is logged, and that entry keeps only its "S1: "
                        // or "S2: " label.
                        Debug.e("Unexpected channel index: " + index);
                    }
                }
                else {
                    monitored += context.getResources().getString(R.string.channel_tosend);
                }
            }
        }

        return monitored;
    }

    /** Returns text in format: " (W=1)" with the number derived from the event source number */
    public String getSourceNumberSuffix(final Context context) {
        int shownNumber = 0;

        if (event.getCode() != null) {
            if ((event.getSourceNumber() >= 0) && (event.getSourceNumber() <= 32)) {
                // Numbers 0 to 32 are shown as they are, plus 1 for sources 2 and 3, so number 4
                // from source 2 shows 5. Numbers 34 to 57 are shifted down by 34, so 40 shows 6;
                // 33 and anything else leave 0.
                shownNumber = event.getSourceNumber() + ((event.getEventSource() == 2) || (event.getEventSource() == 3) ? 1 : 0);
            }
            else if (event.getSourceNumber() >= 34 && event.getSourceNumber() <= 57) {
                shownNumber = event.getSourceNumber() - 34;
            }
        }

        // A shown number of 0 means no suffix. This covers uncoded events, unhandled numbers,
        // number 34, and number 0 from sources other than 2 and 3.
        if (shownNumber != 0) {
            return " (" + context.getResources().getString(R.string.event_source_abbr) + "=" + shownNumber + ")";
        }

        return "";
    }
}
