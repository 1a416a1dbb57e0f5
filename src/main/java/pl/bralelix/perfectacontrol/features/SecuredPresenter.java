package pl.bralelix.perfectacontrol.features;

import nucleus.presenter.Presenter;

/**
 * The presenter of a screen behind the app lock.
 */
public class SecuredPresenter<V extends SecuredActivity> extends Presenter<V> {
}
