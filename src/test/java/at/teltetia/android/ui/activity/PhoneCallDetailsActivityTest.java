/*
 * Drives the call history screen for a number that is in no contact. The test registers the app,
 * writes one call aggregation and two calls for a random number straight into the database, and
 * opens PhoneCallDetailsActivity with the aggregation read back by that number. It then checks the
 * action bar, the two list rows, the call and chat menu actions, and deletion through the list's
 * action mode, waiting on the list each time because rows load after setup returns.
 */
package at.teltetia.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import at.teltetia.android.AppHost;
import at.teltetia.android.R;
import at.teltetia.android.data.PhoneCall;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.util.DateTimeUtils;

import java.util.Random;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallDetailsActivityTest {

    @Test
    public void callsOfAnUnsavedNumberAreListedCalledChattedAndDeleted() throws Exception {
        Application app = AppHost.bindServices();
        // nextInt(8999999) yields 0 to 8999998, so the suffix runs from 1000000 to 9999998 and
        // always has seven digits; with the seven-character prefix every number here has 14
        // characters.
        AppHost.registerThisApp("0043664" + (1000000 + new Random().nextInt(8999999)));
        // Two calls to a number that is in no contact, as SinchService writes them.
        String msisdn = "0043664" + (1000000 + new Random().nextInt(8999999));
        String aggregationId = UUID.randomUUID().toString();
        AstroDBOperations.insertPhoneCallAggregationToDB(app, aggregationId, msisdn, msisdn);
        for (int i = 0; i < 2; i++) {
            PhoneCall call = new PhoneCall();
            call.id = UUID.randomUUID().toString();
            call.phoneCallAggregationId = aggregationId;
            call.contactMsisdn = msisdn;
            call.contactName = msisdn;
            call.timestamp = DateTimeUtils.getJavaScriptFriendlyDateString();
            AstroDBOperations.insertPhoneCallToDB(app, call);
        }

        // The extra carries the aggregation object as the query returns it, not just its id.
        Intent open = new Intent(app, PhoneCallDetailsActivity.class).putExtra(
                PhoneCallDetailsActivity.PHONE_CALL_AGGREGATION_EXTRA,
                AstroQueries.queryPhoneCallAggregationByMsisdn(app, msisdn));
        PhoneCallDetailsActivity activity = Robolectric.buildActivity(PhoneCallDetailsActivity.class, open).setup().get();
        View bar = activity.getSupportActionBar().getCustomView();
        // The title regroups the number: for 00436641234567, substring(7) is 1234567 and the title
        // must read +43 664 1234567.
        assertEquals("+43 664 " + msisdn.substring(7), ((TextView) bar.findViewById(R.id.title)).getText().toString());
        assertEquals("Call history", ((TextView) bar.findViewById(R.id.subtitle)).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.activity_call_details_listView);
        AppHost.idleUntil(() -> list.getChildCount() == 2, 5000);
        assertEquals(2, list.getCount());

        // Menu items go straight to onOptionsItemSelected; the call dialog is found only after the
        // looper idles, while the chat item starts ChatActivity at once.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_call));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("CallContactDialogFragment"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_start_chat));
        assertEquals(ChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Deleting one call keeps the history of the number; deleting the last one closes it.
        list.setItemChecked(0, true);
        // ListView keeps the contextual action mode opened for checked rows in this private field;
        // reflection fetches it so the delete item can be passed to the activity's callback.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        activity.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_delete_contact));
        assertEquals(1, AstroQueries.queryPhoneCallHistory(app, msisdn).size());
        assertFalse(activity.isFinishing());
        AppHost.idleUntil(() -> list.getCount() == 1, 5000);

        list.setItemChecked(0, true);
        mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        activity.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_delete_contact));
        assertEquals(0, AstroQueries.queryPhoneCallHistory(app, msisdn).size());
        // Deleting the last call also removes the number's aggregation, and the screen finishes
        // instead of staying open empty.
        assertNull(AstroQueries.queryPhoneCallAggregationByMsisdn(app, msisdn));
        assertTrue(activity.isFinishing());
    }
}
