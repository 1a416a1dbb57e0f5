package pl.bralelix.perfectacontrol.features.central.service.message;

import pl.bralelix.perfectacontrol.features.central.model.User;

/**
 * The rights of the connected user, as the central reported them.
 */
public class UserMessage {

    private final User user;

    public UserMessage(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
