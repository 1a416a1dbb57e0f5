package pl.bralelix.perfectacontrol.features.central.service.manager.abs;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.perfectacontrol.features.central.model.User;
import pl.bralelix.perfectacontrol.features.central.service.message.UserMessage;

/**
 * Base of the managers that merge the central's replies into the models the screen shows. A
 * model list goes to the screen (sticky) only once its user rights, states and names have all
 * arrived.
 */
public abstract class DataManager {

    protected boolean userReceived;
    protected boolean statesReceived;
    protected boolean namesReceived;

    protected void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    protected void sendDataToPresenter(Object message) {
        if (userReceived && statesReceived && namesReceived) {
            EventBus.getDefault().postSticky(message);
        }
    }

    /**
     * The last user the central reported, or null before the first user check.
     */
    public User getUser() {
        UserMessage userMessage = EventBus.getDefault().getStickyEvent(UserMessage.class);
        return userMessage != null ? userMessage.getUser() : null;
    }
}
