/*
 * Shows the individual phone calls behind one call aggregation passed in the launching intent,
 * with the contact's avatar, name and number in the action bar. onCreate resolves the contact, or
 * builds a placeholder from the aggregation's msisdn, then sets up the list in multi-choice modal
 * mode and starts a CursorLoader whose callbacks swap the call cursor into the adapter. The
 * options menu either calls the contact after a confirmation dialog or opens a chat with them. The
 * contextual action mode tracks checked rows in the adapter and deletes the selected calls, and it
 * also removes the aggregation and closes the screen once the contact has no call history left.
 * mContact is shared by the action bar setup, the menu, the dialog callbacks and the delete check,
 * so it must be set before setupAvatarInActionBar runs.
 */
package at.teltetia.android.ui.activity;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.adapter.PhoneCallDetailsAdapter;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Conversation;
import at.teltetia.android.data.PhoneCallAggregation;
import at.teltetia.android.db.contentprovider.AstroChatContentProvider;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.ui.base.BaseActivity;
import at.teltetia.android.ui.dialog.CallContactDialogFragment;
import at.teltetia.android.util.AstroChatUtils;
import at.teltetia.android.util.AvatarIconUtils;
import at.teltetia.android.view.AvatarImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Set;

public class PhoneCallDetailsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        AbsListView.MultiChoiceModeListener,
        OnDialogDismissListener,
        CallContactDialogFragment.CallContactDialogListener {

    /**
     * Intent extra key; its value must be a Parcelable PhoneCallAggregation, otherwise onCreate
     * finishes at once.
     */
    public static final String PHONE_CALL_AGGREGATION_EXTRA = "phoneCallAggregationExtra";
    /**
     * The same id is used to look up an existing loader and to init or restart it.
     */
    private static final int LOADER_ID = 5;

    private PhoneCallAggregation mPhoneCallAggregation;

    private AvatarImageView mAvatarImageView;
    /**
     * display options for the avatar image
     */
    protected DisplayImageOptions displayImageOptions;

    private ListView mListView;
    private PhoneCallDetailsAdapter mPhoneCallDetailsAdapter;

    /**
     * Contact shown and acted on; after onCreate returns normally it is not null, because a
     * placeholder is built when the lookup finds nothing.
     */
    private Contact mContact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_details);

        // Without the extra the activity finishes and returns before any view or loader setup,
        // since every later step reads mPhoneCallAggregation.
        if (getIntent().hasExtra(PHONE_CALL_AGGREGATION_EXTRA)) {
            mPhoneCallAggregation = getIntent().getParcelableExtra(PHONE_CALL_AGGREGATION_EXTRA);
        } else {
            finish();
            return;
        }

        mContact = AstroQueries.queryContactWithPhoneNumber(this, mPhoneCallAggregation.contactMsisdn);
        // The placeholder uses the raw number as both name and msisdn, so setupAvatarInActionBar
        // sees an all-digit name and shows the formatted number as title.
        if (mContact == null) {
            mContact = new Contact();
            mContact.msisdn = mPhoneCallAggregation.contactMsisdn;
            mContact.name = mPhoneCallAggregation.contactMsisdn;
            // An empty photoUri sends setupAvatarInActionBar to the initials avatar instead of the
            // image loader.
            mContact.photoUri = "";
        }

        // set display parameters of the avatar image
        displayImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_contact_picture_holo_light)
                .cacheInMemory(true).build();

        mListView = (ListView) findViewById(R.id.activity_call_details_listView);

        // setupAvatarInActionBar reads mContact and displayImageOptions, so it has to run after
        // both are set.
        setupHomeButton();
        setupAvatarInActionBar();

        mPhoneCallDetailsAdapter = new PhoneCallDetailsAdapter(this);
        mListView.setDivider(null);
        mListView.setAdapter(mPhoneCallDetailsAdapter);
        // In this mode a long press on a row starts the contextual action mode handled by the
        // MultiChoiceModeListener callbacks below.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(this);

        // If a loader with this id already exists it is restarted, so onCreateLoader runs again
        // with the current aggregation id; otherwise it is created for the first time.
        if (getLoaderManager().getLoader(LOADER_ID) != null) {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        } else {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_call_details_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items still fall through to the superclass call, so the returned value
        // always comes from BaseActivity.
        switch (item.getItemId()) {
            case R.id.action_call:
                showDialogBeforeCall(mContact);
                break;
            case R.id.action_start_chat:
                // The conversation found for the contact's msisdn is handed to openChatWithContact
                // exactly as the query returns it.
                Conversation conversation = AstroQueries.queryConversationByMsisdn(this, mContact.msisdn);
                openChatWithContact(mContact, conversation);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onServiceBound() {
        // nothing to do here
    }

    @Override
    protected void onNetworkStateChanged(boolean isConnected) {
        if (!isConnected) {
            Toast.makeText(this, R.string.no_internet_connection_warning, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void handlePermissionResult(int requestCode, int result) {
        // nothing to do here
    }

    /**
     * Fills a custom action bar view: the title is the aggregation's contactName, the subtitle is
     * either the formatted msisdn or a call-history label, and the avatar is a loaded photo or
     * coloured initials.
     */
    private void setupAvatarInActionBar() {
        ActionBar actionBar = getSupportActionBar();
        View customViewLayout = LayoutInflater.from(this).inflate(R.layout.action_bar_custom_view, null);
        mAvatarImageView = (AvatarImageView) customViewLayout.findViewById(R.id.contactAvatarImageView);
        AvatarImageView noContactNameAvatar = (AvatarImageView) customViewLayout.findViewById(R.id.contactAvatarNoNameBackground);
        TextView avatarTextView = (TextView) customViewLayout.findViewById(R.id.contactAvatarTextView);
        TextView titleTextView = (TextView) customViewLayout.findViewById(R.id.title);
        TextView subtitleTextView = (TextView) customViewLayout.findViewById(R.id.subtitle);

        titleTextView.setText(mPhoneCallAggregation.contactName);
        // A name made only of digits, e.g. "12345" from the placeholder contact, means no real
        // name is known, so the number is formatted as the title and the subtitle becomes the
        // call-history label.
        if (mContact == null || mContact.name.matches("[0-9]+")) {
            titleTextView.setText(AstroChatUtils.getInternationalFormattedNumber(mPhoneCallAggregation.contactName));
            subtitleTextView.setText(getResources().getString(R.string.subtitle_call_history));
        } else {
            subtitleTextView.setText(AstroChatUtils.getInternationalFormattedNumber(mContact.msisdn));
        }

        // A non-empty photoUri is shown through the shared ImageLoader, using the placeholder
        // drawable and in-memory caching set in onCreate.
        if (mContact.photoUri != null && !mContact.photoUri.isEmpty()) {
            mAvatarImageView.setVisibility(View.VISIBLE);
            // Everything from the last "/photo" is cut off. For example "a/b/photo" loads "a/b";
            // a photoUri without "/photo" loads as it is.
            int photoIndex = mContact.photoUri.lastIndexOf("/photo");
            ImageLoader.getInstance()
                    .displayImage(photoIndex != -1 ? mContact.photoUri.substring(0, photoIndex) : mContact.photoUri,
                            mAvatarImageView, displayImageOptions, new SimpleImageLoadingListener());
        } else {
            // Initials stay empty when the name is null or empty, which selects the default
            // picture below.
            String contactInitials = "";
            if (mContact.name != null && !mContact.name.isEmpty()) {
                contactInitials = AvatarIconUtils.getContactInitials(mContact.name);
            }
            // With initials the text avatar carries them and the picture avatar is hidden; without
            // them the default contact picture is shown over the tinted circle.
            if (!contactInitials.isEmpty()) {
                avatarTextView.setText(contactInitials);
                noContactNameAvatar.setVisibility(View.INVISIBLE);
            } else {
                avatarTextView.setText("");
                noContactNameAvatar.setImageBitmap(BitmapFactory.decodeResource(
                        getResources(),
                        R.drawable.ic_contact_picture_holo_light));
                noContactNameAvatar.setVisibility(View.VISIBLE);
            }

            // The circle background is tinted with MULTIPLY using the colour AvatarIconUtils
            // derives from the contact id.
            Drawable background = getResources().getDrawable(R.drawable.circle_avatar_default_action_bar);
            background.setColorFilter(AvatarIconUtils.getColorForId(mContact.id), PorterDuff.Mode.MULTIPLY);
            avatarTextView.setBackground(background);
            avatarTextView.setVisibility(View.VISIBLE);
            mAvatarImageView.setVisibility(View.INVISIBLE);
        }

        // The custom view is only displayed once setDisplayShowCustomEnabled is turned on.
        actionBar.setCustomView(customViewLayout);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Stores the contact and shows the confirmation dialog under a fixed tag; both positive-button
     * callbacks look up that tag before starting the call.
     */
    private void showDialogBeforeCall(final Contact contact) {
        mContact = contact;

        Bundle bundle = new Bundle();
        bundle.putParcelable("contact", mContact);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        CallContactDialogFragment newFragment = new CallContactDialogFragment();
        newFragment.setArguments(bundle);
        newFragment.show(fragmentTransaction, "CallContactDialogFragment");
    }

    /**
     * Returns the row view for an adapter position: the on-screen child when it is visible,
     * otherwise a fresh view built by the adapter. Example: first visible 10 with 5 children
     * covers 10 to 14, so pos 12 gives child index 2 and pos 20 calls getView.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the calls whose phoneCallAggregationId equals this aggregation's id, newest
        // orderTimestamp first.
        String[] PROJECTION = AstroChatContentProvider.PHONE_CALLS_PROJECTION;
        String selectionClause = "phoneCallAggregationId=?";
        String[] selectionArgs = new String[] {
                mPhoneCallAggregation.id
        };
        String sortOrder = "orderTimestamp DESC";
        return new CursorLoader(this, AstroChatContentProvider.CONTENT_URI_PHONE_CALLS, PROJECTION, selectionClause, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor leaves the adapter's current cursor in place.
        if (data != null) {
            mPhoneCallDetailsAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it no longer reads data the loader is releasing.
        mPhoneCallDetailsAdapter.swapCursor(null);
    }

    @Override
    public void onDialogPositiveButtonPressed(Class callbackClass) {
        // The call starts only while the confirmation dialog is still registered under its tag.
        if (getSupportFragmentManager().findFragmentByTag("CallContactDialogFragment") != null) {
            startCall(mContact);
        }
    }

    @Override
    public void onDialogNegativeButtonPressed(Class callbackClass) {
        // nothing to do here
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The action mode title shows how many rows are checked.
        mode.setTitle(String.valueOf(mListView.getCheckedItemCount()));
        // The row view's tag goes to the adapter together with the position, and the adapter
        // records the selection from them.
        View v = getViewByPosition(position, mListView);
        mPhoneCallDetailsAdapter.toggleSelection(position, v.getTag());
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflate the menu for the CAB
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.activity_call_details_menu, menu);

        // Normal transcript mode stops the list from jumping to the bottom while rows are being
        // selected; onDestroyActionMode restores always-scroll.
        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean bResult = false;

        // Ids of the selected calls, as collected by the adapter in toggleSelection.
        Set<String> itemSet = mPhoneCallDetailsAdapter.getSelectedItemPhoneCallIds();
        String[] ids = itemSet.toArray(new String[itemSet.size()]);

        switch (item.getItemId()) {
            case R.id.action_delete_contact:
                AstroDBOperations.deletePhoneCallValuesFromDB(this, ids);

                // The emptiness check queries the contact's whole call history by msisdn; only
                // when none is left is the aggregation deleted and the screen finished. The action
                // mode ends in both cases.
                if (AstroQueries.queryPhoneCallHistory(this, mContact.msisdn).size() == 0) {
                    AstroDBOperations.deletePhoneCallAggregationById(this, new String[] {mPhoneCallAggregation.id});
                    finish();
                }
                mode.finish();
                bResult = true;
                break;
            default:
                break;
        }

        return bResult;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears the adapter's selection, restores always-scroll and rebuilds the options menu
        // after the contextual menu closes.
        mPhoneCallDetailsAdapter.removeSelection();
        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        invalidateOptionsMenu();
    }

    @Override
    public void onPositiveButtonPressed() {
        // Same guard as onDialogPositiveButtonPressed: the call starts only while the tagged
        // dialog is present.
        if (getSupportFragmentManager().findFragmentByTag("CallContactDialogFragment") != null) {
            startCall(mContact);
        }
    }

    @Override
    public void onNegativeButtonPressed() {
        // nothing to do here
    }

    @Override
    public void onGetCreditsButtonPressed() {
        openStoreIfServicesAvailable();
    }
}
