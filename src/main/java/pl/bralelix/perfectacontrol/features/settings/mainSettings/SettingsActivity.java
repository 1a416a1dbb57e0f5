/*
 * Hosts the settings screen inside the secured base activity. It sets up a toolbar whose up arrow
 * acts as back, and passes activity results on to the fragment in R.id.fragment. When one of two
 * notification actions arrives through onNewIntent, it hands control to MainActivity_ and closes
 * itself.
 */
package pl.bralelix.perfectacontrol.features.settings.mainSettings;

import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import nucleus.factory.RequiresPresenter;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.features.SecuredActivity;
import pl.bralelix.perfectacontrol.features.main.MainActivity_;

@EActivity(R.layout.a_settings)
@RequiresPresenter(SettingsPresenter.class)
public class SettingsActivity extends SecuredActivity<SettingsPresenter>
{
    @ViewById(R.id.toolbar)
    protected Toolbar toolbar;

    @Override
    protected void onNewIntent(Intent intent) {
        if ("pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL".equals(intent.getAction())) {
            // The redirect runs only when whenAppUnlocked invokes the block. The device id is read
            // from the intent at that moment, and the action is passed as a fixed literal.
            whenAppUnlocked(() -> {
                String deviceId = intent.getStringExtra("device_id");
                MainActivity_.intent(this)
                    .deviceId(deviceId)
                    .action("pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL")
                    .initialNavigationRequired(true)
                    .start();
                this.finish();
            });
            // Clearing the action does not affect the pending block, because that block reads only
            // the extra and uses its own literal action.
            intent.setAction(null);
        } else if ("pl.bralelix.perfectacontrol.action.OPEN_SYSTEM_NOTIF".equals(intent.getAction())) {
            // This block reads intent.getAction() when it runs, so in this branch the action is
            // left on the intent.
            whenAppUnlocked(() -> {
                MainActivity_.intent(this)
                    .action(intent.getAction())
                    .initialNavigationRequired(true)
                    .start();
                this.finish();
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result, whatever its request code, is passed on to the hosted fragment when one is
        // present, so the fragment's own result handlers receive it.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @AfterViews
    protected void setupToolbar()
    {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }
}
