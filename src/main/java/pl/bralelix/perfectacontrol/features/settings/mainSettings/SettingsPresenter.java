/*
 * Ties the secured presenter base to SettingsActivity and adds nothing of its own.
 */
package pl.bralelix.perfectacontrol.features.settings.mainSettings;

import pl.bralelix.perfectacontrol.features.SecuredPresenter;

public class SettingsPresenter extends SecuredPresenter<SettingsActivity>
{
}
