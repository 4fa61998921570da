/*
 * Stores one finished call with Carla, opens the calls tab of MainActivity and walks that single
 * row through a details tap, a block and a delete. The call aggregation is written before the call
 * that points to it. The list is filled asynchronously, so the test waits for laid-out rows before
 * reading getChildAt. Block runs through a menu click and a confirmation dialog. Delete calls the
 * fragment's action-mode callback directly.
 */
package at.teltetia.android.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import at.teltetia.android.AppHost;
import at.teltetia.android.R;
import at.teltetia.android.data.PhoneCall;
import at.teltetia.android.data.PhoneCallAggregation;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.ui.activity.MainActivity;
import at.teltetia.android.ui.activity.PhoneCallDetailsActivity;
import at.teltetia.android.util.DateTimeUtils;

import java.util.Random;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallsFragmentTest {

    @Test
    public void callsTabListsTheCallsOpensDetailsBlocksAndDeletesInActionMode() throws Exception {
        Application app = AppHost.bindServices();
        // 1000000 plus nextInt(8999999) gives 1000000 to 9999998, so the suffix always has seven
        // digits.
        AppHost.registerThisApp("0043664" + (1000000 + new Random().nextInt(8999999)));
        // A call as SinchService writes it when it ends.
        String msisdn = "0043664" + (1000000 + new Random().nextInt(8999999));
        AppHost.appUserContact(msisdn, "Carla");
        String aggregationId = UUID.randomUUID().toString();
        // The aggregation id is stored here and on the call, which is how the call joins its row.
        AstroDBOperations.insertPhoneCallAggregationToDB(app, aggregationId, msisdn, "Carla");
        PhoneCall call = new PhoneCall();
        call.id = UUID.randomUUID().toString();
        call.phoneCallAggregationId = aggregationId;
        call.contactMsisdn = msisdn;
        call.contactName = "Carla";
        call.timestamp = DateTimeUtils.getJavaScriptFriendlyDateString();
        call.duration = 60000;
        AstroDBOperations.insertPhoneCallToDB(app, call);

        // The package's launch intent makes MainActivity start the way a launcher would start it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        activity.findViewById(R.id.main_tab_calls).performClick();
        // Idling the main Looper lets the tab's fragment transaction finish before the container
        // is searched.
        shadowOf(Looper.getMainLooper()).idle();
        PhoneCallsFragment fragment = (PhoneCallsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_container);
        ListView list = fragment.getListView();
        // Polls for up to 5000 ms until a row is laid out, since the assertions below read
        // getChildAt(0).
        AppHost.idleUntil(() -> list.getChildCount() > 0, 5000);
        assertEquals(1, list.getCount());
        assertEquals("Carla", ((TextView) list.getChildAt(0).findViewById(R.id.contactNameTextView)).getText().toString());

        // The click passes the row's real item id, as a touch on the row would.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhoneCallDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(aggregationId, ((PhoneCallAggregation) details
                .getParcelableExtra(PhoneCallDetailsActivity.PHONE_CALL_AGGREGATION_EXTRA)).id);

        // Block, then OK: the selection ends and the main screen stays.
        list.setItemChecked(0, true);
        // Idling lets the action mode put its menu items into the activity, so the block item can
        // be clicked.
        AppHost.idleFor(100);
        activity.findViewById(R.id.action_block_contact).performClick();
        // Presses OK on the block confirmation.
        AppHost.confirmDialog();
        assertTrue(AstroQueries.isBlockedMsisdn(app, msisdn));
        assertFalse(activity.isFinishing());
        // A checked count of 0 shows that the action mode ended after blocking.
        assertEquals(0, list.getCheckedItemCount());
        // the call's direction icon, once, also after the row is bound again
        assertEquals(1, ((ViewGroup) list.getChildAt(0).findViewById(R.id.row_call_container)).getChildCount());

        list.setItemChecked(0, true);
        // ListView keeps its running action mode in a private field; reflection reads it so the
        // delete item can come from that mode's own menu.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // true means the fragment handled the delete item.
        assertTrue(fragment.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_delete_contact)));
        assertNull(AstroQueries.queryPhoneCallAggregationByMsisdn(app, msisdn));
        // The call history for the msisdn is removed together with its aggregation.
        assertEquals(0, AstroQueries.queryPhoneCallHistory(app, msisdn).size());
    }
}
