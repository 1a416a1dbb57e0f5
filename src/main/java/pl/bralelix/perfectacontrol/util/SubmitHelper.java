/*
 * Hooks an EditText's editor action so that a hardware Enter press or the keyboard's Done action
 * runs a submit action; the Button overload submits by clicking the button.
 */
package pl.bralelix.perfectacontrol.util;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

/**
 * Lets the keyboard's Enter (or Done) key submit a form.
 */
public class SubmitHelper {

    public static void submitByEnter(EditText editText, Button submitButton) {
        submitByEnter(editText, submitButton::performClick);
    }

    public static void submitByEnter(EditText editText, Runnable submit) {
        editText.setOnEditorActionListener((view, actionId, event) -> {
            // Only key-down counts, so one Enter press submits once and not again on key-up.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (enter || actionId == EditorInfo.IME_ACTION_DONE) {
                submit.run();
                return true;
            }
            return false;
        });
    }
}
