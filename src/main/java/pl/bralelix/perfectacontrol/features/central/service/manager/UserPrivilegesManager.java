/*
 * Receives each UserMessage, marks the user as received and logs the user's number and rights. It
 * keeps no user of its own, because DataManager.getUser reads the sticky UserMessage from the
 * event bus.
 */
package pl.bralelix.perfectacontrol.features.central.service.manager;

import io.noties.debug.Debug;

import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.perfectacontrol.features.central.model.User;
import pl.bralelix.perfectacontrol.features.central.service.manager.abs.DataManager;
import pl.bralelix.perfectacontrol.features.central.service.message.UserMessage;

/**
 * Follows the rights of the connected user; the other managers read them through getUser().
 */
public class UserPrivilegesManager extends DataManager {

    public UserPrivilegesManager() {
        registerEventBus();
    }

    @Subscribe
    public void onUserMessage(UserMessage userMessage) {
        User user = userMessage.getUser();
        userReceived = true;
        Debug.d("User %d: arm %b, disarm %b, clear %b, bypass %b, tests %b", user.getUserNameNumber(),
                user.getArm(), user.getDisarm(), user.getClear(), user.getBypass(), user.getTests());
    }
}
