package pl.bralelix.perfectacontrol.features;

import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.sharedpreferences.Pref;

import java.util.ArrayList;
import java.util.List;

import nucleus.view.NucleusAppCompatActivity;
import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Perfecta;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.features.settings.password.PasswordHelper;

/**
 * A screen behind the app lock: while a password is stored and the app is locked (it starts locked and
 * locks again when it goes to the background), the screen asks for the password when it comes to the
 * front. Work that must wait for the right password is queued with {@link #whenAppUnlocked(Runnable)}.
 */
@EActivity
public abstract class SecuredActivity<P extends SecuredPresenter> extends NucleusAppCompatActivity<P> {

    @Pref
    protected Prefs_ prefs;
    @App
    protected Perfecta app;
    @InstanceState
    protected int failedAttempts;
    @InstanceState
    protected boolean isPasswordProtectedShown;

    private final List<Runnable> unlockQueue = new ArrayList<>();
    private AlertDialog passwordDialog;

    @Override
    protected void onResume() {
        super.onResume();
        if (isLocked()) {
            showPasswordDialog();
        }
    }

    @Override
    protected void onPause() {
        if (passwordDialog != null) {
            passwordDialog.dismiss();
            passwordDialog = null;
        }
        super.onPause();
    }

    private boolean isLocked() {
        if (prefs.password().get().isEmpty()) {
            // Without a password the app is open; a password stored now takes effect from the next start.
            app.setLocked(false);
        }
        return app.isLocked();
    }

    /**
     * Runs the task now when the app is unlocked, otherwise after the right password is entered.
     */
    public void whenAppUnlocked(Runnable task) {
        if (isLocked()) {
            unlockQueue.add(task);
        } else {
            task.run();
        }
    }

    private void showPasswordDialog() {
        if (passwordDialog != null) {
            return;
        }
        isPasswordProtectedShown = true;
        EditText passwordET = new EditText(this);
        passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_password_title)
                .setView(passwordET)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.close, (dialog, which) -> finishAffinity())
                .create();
        passwordDialog.show();
        // The OK button checks the password itself, so that a wrong one leaves the dialog open.
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String hash = PasswordHelper.generateHash(passwordET.getText().toString(), prefs.salt().get());
            if (hash.equals(prefs.password().get())) {
                onUnlocked();
            } else {
                failedAttempts++;
                passwordET.setText("");
                passwordET.setError(getString(R.string.app_password_wrong));
            }
        });
    }

    private void onUnlocked() {
        failedAttempts = 0;
        isPasswordProtectedShown = false;
        passwordDialog.dismiss();
        passwordDialog = null;
        app.setLocked(false);
        List<Runnable> tasks = new ArrayList<>(unlockQueue);
        unlockQueue.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }
}
