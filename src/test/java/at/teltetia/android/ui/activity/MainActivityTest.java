/*
 * Checks the app's launch path under Robolectric. The package's launch intent must resolve to
 * MainActivity. Running that intent through a full activity setup must show the three tabs, place
 * a ConversationListFragment in the fragment container and start AstroChatService. Services are
 * bound through AppHost first, and the main looper is drained before any view is read.
 */
package at.teltetia.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Button;

import at.teltetia.android.AppHost;
import at.teltetia.android.R;
import at.teltetia.android.service.AstroChatService;
import at.teltetia.android.ui.fragment.ConversationListFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensTabsAndConversationListAndStartsTheChatService() {
        Application app = AppHost.bindServices();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() drives the activity through create, start and resume, so fragment transactions
        // and service starts made there are already queued when it returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        // Runs tasks posted to the main looper, such as pending fragment commits, before the tabs
        // and the container are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("Chats", ((Button) activity.findViewById(R.id.main_tab_chats)).getText().toString());
        assertEquals("Calls", ((Button) activity.findViewById(R.id.main_tab_calls)).getText().toString());
        assertEquals("Settings", ((Button) activity.findViewById(R.id.main_tab_settings)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container)
                instanceof ConversationListFragment);

        List<String> started = new ArrayList<>();
        Intent service;
        // Drains every recorded service start; the component strings are kept so a failing
        // assertion prints which services did start.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            started.add(String.valueOf(service.getComponent()));
        }
        assertTrue(started.toString(), started.contains(new ComponentName(app, AstroChatService.class).toString()));
    }
}
