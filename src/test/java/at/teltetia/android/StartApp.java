/*
 * Launches the main activity from the package's launch intent, after binding services and granting
 * the contacts permission, then prints the screen: the action bar title, the text of each visible
 * non-empty text view found by a depth-first walk of the window, and the list's row count.
 */
package at.teltetia.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import at.teltetia.android.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): Android's part only. It launches the app from the manifest's
 * launcher intent, as the phone's launcher would, lets the user allow the contacts permission,
 * and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = AppHost.bindServices();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs the test host's idle step for 3000, so content loaded after setup can appear before
        // anything is read.
        AppHost.idleFor(3000);

        System.out.println("== " + main.getSupportActionBar().getTitle());
        print(main.getWindow().getDecorView(), "");
        ListView list = main.findViewById(android.R.id.list);
        // A screen with no list is reported as 0 rows instead of throwing.
        System.out.println("== conversation list: " + (list == null ? 0 : list.getCount()) + " rows");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view hides its whole subtree, so the walk stops at it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only text views that hold some text are printed, so empty labels add no lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each nesting level adds two spaces, so a child of the decor view's child prints
                // with four.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
