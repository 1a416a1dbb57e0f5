/*
 * Drives the app from its launcher activity in Robolectric with native graphics, on top of
 * AppTest's bound service and fresh database. start() runs the launcher, checks that it hands over
 * to the main activity and finishes, and then builds that main activity from the forwarded intent.
 * The tests then inspect its views or the latest dialog shown. texts and writePicture turn the
 * resulting window into printed text and a PNG file.
 */
package pl.bralelix.perfectacontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.features.main.MainActivity_;
import pl.bralelix.perfectacontrol.features.settings.password.PasswordHelper;
import pl.bralelix.perfectacontrol.features.start.StartActivity_;

/**
 * Starts the app as Android does: the launcher activity, through the manifest's Application. Run alone, it is the
 * README's start command: it prints what the screen shows and writes a picture of it to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTest {

    @Test
    public void launcherOpensTheMainScreen() throws IOException {
        Activity main = start();
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.recycler_view));
        // The decor view covers the whole window, not only the content layout.
        System.out.println("The screen shows: " + texts(main.getWindow().getDecorView()));
        // The path is relative to the working directory; the target folder must exist, or
        // FileOutputStream throws.
        writePicture(main.getWindow().getDecorView(), new File("target/screen.png"));
    }

    @Test
    public void storedPasswordLocksTheAppUntilTheRightOneIsEntered() {
        // A fresh salt and the hash of secret are stored in prefs before start, so the app finds a
        // password set.
        String salt = PasswordHelper.generateSalt();
        new Prefs_(app).edit()
                .password().put(PasswordHelper.generateHash("secret", salt)).salt().put(salt).apply();
        start();

        // The lock is taken as the most recent dialog shown during start.
        AlertDialog lock = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first text field is found by walking the dialog's window views.
        EditText password = findEditText((ViewGroup) lock.getWindow().getDecorView());
        password.setText("wrong");
        lock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong password leaves the dialog open and marks the field with an error.
        assertTrue(lock.isShowing());
        assertNotNull(password.getError());

        password.setText("secret");
        lock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The right password dismisses it.
        assertFalse(lock.isShowing());
    }

    private static Activity start() {
        // setup drives create, start, post-create, resume and visible, so the launcher has made
        // its decision by the time it returns.
        Activity launcher = Robolectric.buildActivity(StartActivity_.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // The main activity is built from that same intent, so whatever the launcher put in the
        // intent reaches it.
        return Robolectric.buildActivity(MainActivity_.class, next).setup().get();
    }

    /**
     * Searches depth-first in child order and returns the first EditText met, or null when there
     * is none.
     */
    private static EditText findEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
            if (child instanceof ViewGroup) {
                EditText found = findEditText((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String texts(View view) {
        // Invisible or gone views add nothing, and neither do their children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder texts = new StringBuilder();
        // Each non-empty text goes in brackets with a trailing space; a visible group holding a
        // TextView with OK and an empty one gives "[OK] ".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    private static void writePicture(View view, File file) throws IOException {
        // The bitmap is sized to the laid-out view; a view with zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
