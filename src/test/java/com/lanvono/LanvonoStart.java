package com.lanvono;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvono.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start of the program (README): the stand-in server, then MainActivity under Robolectric.
 * It signs in on MainActivity's own sign-in screen, waits for the activity stream, writes the
 * screen to target/lanvono-start.png and prints the texts it shows. Run on its own with
 * mvn -B test -Dtest=LanvonoStart (its name keeps it out of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LanvonoStart extends LanvonoHost {

    @Test
    public void start() throws Exception {
        // setup runs the activity through resume, and that is where the sign-in dialog appears.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // This relies on the sign-in dialog being the last one shown.
        AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) signIn.findViewById(R.id.dialog_sign_in_edittext_subdomain)).setText(SUBDOMAIN);
        ((EditText) signIn.findViewById(R.id.dialog_sign_in_edittext_username)).setText(USERNAME);
        ((EditText) signIn.findViewById(R.id.dialog_sign_in_edittext_password)).setText(PASSWORD);
        // The sign-in requests finish through the main looper, so the result is waited for, not
        // read at once.
        signIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the activity stream", () -> {
            ListView events = (ListView) activity.findViewById(R.id.fragment_events_list_listview);
            // The list is null until the events fragment is attached.
            return events != null && events.getCount() > 0;
        });
        // A further pass runs work posted after the list filled, so the drawing shows the settled
        // screen.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // Uses the laid-out decor view's size. createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, so it lands under target/ of the working directory.
        try (FileOutputStream out = new FileOutputStream("target/lanvono-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Lanvono shows (written to target/lanvono-start.png):");
        print(screen);
    }

    /**
     * Walks the view tree depth-first and prints only shown TextViews with text, EditTexts
     * included, in tree order.
     */
    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
    }
}
