package pl.bralelix.perfectacontrol.features.settings.password;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Prefs_;

/**
 * The app password check box. Ticking it asks for the new password (handed to the change listener by
 * {@link #getNewPassword()}); unticking it asks for the current one, checked against the stored hash with
 * the salt given by {@link #setSalt(String)}.
 */
public class PasswordPreference extends CheckBoxPreference {

    private String salt;
    private String newPassword;

    public PasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    /**
     * The password entered to switch the password on, null when none was entered.
     */
    public String getNewPassword() {
        return newPassword;
    }

    @Override
    protected void onClick() {
        boolean on = !isChecked();
        EditText passwordET = new EditText(getContext());
        passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(getContext())
                .setTitle(on ? R.string.settings_password_new : R.string.settings_password_current)
                .setView(passwordET)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String password = passwordET.getText().toString();
                    if (on) {
                        newPassword = password.isEmpty() ? null : password;
                    } else if (!PasswordHelper.generateHash(password, salt).equals(new Prefs_(getContext()).password().get())) {
                        Toast.makeText(getContext(), R.string.app_password_wrong, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (callChangeListener(on)) {
                        setChecked(on);
                    }
                    newPassword = null;
                })
                .show();
    }
}
