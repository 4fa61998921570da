/*
 * Runs a two-step screen that creates a chat group: the user first enters a group name, then picks
 * participants from an autocomplete list of all contacts returned by the contacts query. Once the
 * user confirms, a Group is returned to the caller as the activity result. Typed text drives the
 * candidate adapter's filter, and the filter callback sizes the dropdown to fit the results. The
 * recipient list starts with the user's own number, so the second Next button enables only after
 * another contact is added. The result uses the name and id that the first Next click stores.
 */
package at.teltetia.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.adapter.GroupParticipantsAdapter;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Group;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.ui.base.BaseActivity;
import at.teltetia.android.util.AstroChatUtils;

import java.util.ArrayList;
import java.util.UUID;

public class CreateGroupActivity extends BaseActivity implements Filter.FilterListener
{
	private RelativeLayout mCreateGroupLayout;
	private RelativeLayout mSelectRecipientsLayout;
	private RelativeLayout mRecipientsLayout;

	private ListView mRecipientsListView;
	private GroupParticipantsAdapter mParticipantsAdapter;
	private GroupParticipantsAdapter mCandidateParticipantsAdapter;

	private EditText mGroupNameEditText;
	private ImageButton mGroupNextImgBtn;
	private ImageButton mRecipientsNextImgBtn;

	private AutoCompleteTextView mAutoCompleteTxtView;

	/**
	 * Member numbers, with the user's own number first, so a size above one means at least one
	 * other participant has been picked.
	 */
	private ArrayList<String> mReceipientsList;
	private PreferencesManager mPreferencesManager;

	private Group mGroup;
	private String userMsisdn;
	private String mGroupName;
	/**
	 * A random UUID string, regenerated on every accepted click of the name step's Next button.
	 */
	private String mgGroupId;
	/**
	 * The text the user last typed, which is left unchanged while the view inserts a completion;
	 * the item click handler uses it to restore the query.
	 */
	private String mSearchTerm;

	@Override
	protected void onServiceBound()
	{

	}

	@Override
	protected void onNetworkStateChanged(boolean connected)
	{
		if (!connected) Toast.makeText(this, R.string.no_internet_connection_warning, Toast.LENGTH_LONG).show();
	}

	@SuppressWarnings("unused")
	@Override
	protected void handlePermissionResult(int requestCode, int grantResult)
	{
	}

	@Override protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);
		setActionBarTitle(getResources().getString(R.string.title_activity_create_group));

		mCreateGroupLayout = (RelativeLayout) findViewById(R.id.group_subject_container);
		mGroupNameEditText = (EditText) findViewById(R.id.group_subject_name_text);
		mGroupNextImgBtn = (ImageButton) findViewById(R.id.group_subject_next_button);

		mSelectRecipientsLayout = (RelativeLayout) findViewById(R.id.group_recipients_container);
		mRecipientsNextImgBtn = (ImageButton) findViewById(R.id.group_recipients_next_button);

		mRecipientsListView = (ListView) findViewById(R.id.group_participants_listview);
		// Starts with empty lists and holds the contacts picked so far.
		mParticipantsAdapter = new GroupParticipantsAdapter(this, null, R.id.group_participants_listview, new ArrayList<Contact>(), new ArrayList<Contact>());
		mRecipientsListView.setAdapter(mParticipantsAdapter);

		mPreferencesManager = PreferencesManager.getInstance(this);
		userMsisdn = mPreferencesManager.getUserMsisdn();

		ArrayList<Contact> mAllAstroContacts = AstroQueries.queryAllAstroContacts(this);
		// Every contact from the query is a candidate, and the filter narrows what the dropdown
		// shows.
		mCandidateParticipantsAdapter = new GroupParticipantsAdapter(this, null, R.id.group_participants_auto_complete, mAllAstroContacts, new ArrayList<Contact>());

		mGroupNameEditText.addTextChangedListener(groupNameTextWatcher());
		mAutoCompleteTxtView = (AutoCompleteTextView) findViewById(R.id.group_participants_auto_complete);
		mAutoCompleteTxtView.setAdapter(mCandidateParticipantsAdapter);
		mAutoCompleteTxtView.setOnItemClickListener(onContactItemClickListener());
		mAutoCompleteTxtView.addTextChangedListener(autoCompleteTextWatcher());

		mRecipientsLayout = (RelativeLayout) findViewById(R.id.group_search_text_container);

		mGroupNextImgBtn.setOnClickListener(onGroupNextButtonClickListener());
		mRecipientsNextImgBtn.setOnClickListener(onRecipientsNextButtonClickListener());


		// Both buttons start disabled; the name watcher and the participant picks enable them.
		setButtonEnabled(mGroupNextImgBtn, false);
		setButtonEnabled(mRecipientsNextImgBtn, false);

		mReceipientsList = new ArrayList<>();
		// The creator counts as a member, so the enable checks below test for more than one entry.
		mReceipientsList.add(userMsisdn);
	}
	@Override protected void onResume()
	{
		super.onResume();
	}

	private void finishAndReturnToConversationActivity()
	{
		// The event pairs the CREATE_GROUP type name with the group name.
		Pair eventType = Pair.create(Group.GroupEventType.CREATE_GROUP.name(), mGroupName);
		String creationTimestamp = String.valueOf(System.currentTimeMillis());
		// The same recipient list is passed in both list positions, with the user as creator.
		mGroup = new Group(mgGroupId, mGroupName, mReceipientsList, mReceipientsList, userMsisdn, eventType, creationTimestamp);
		Intent intent = new Intent();

		if(mGroup != null)
		{
			// The caller reads the group from this extra key when the result code is RESULT_OK.
			intent.putExtra("com.astro.chat.ui.activity.MainActivity.EXTRA_GROUP", mGroup);
			setResult(Activity.RESULT_OK, intent);
		}
		else
		{
			setResult(Activity.RESULT_CANCELED);
		}

		finish();
	}

	private void triggerFiltering(@NonNull String filterTerm)
	{
		// Filtering runs asynchronously and reports its result count to onFilterComplete on this
		// activity.
		mCandidateParticipantsAdapter.getFilter().filter(filterTerm, this);
	}

	public void removeContact(int position)
	{
		try
		{
			// An out-of-range position throws here before anything changes; any exception below is
			// printed and swallowed.
			Contact c = mParticipantsAdapter.getItem(position);
			mParticipantsAdapter.remove(c);
			mParticipantsAdapter.notifyDataSetChanged();
			// Removes the first entry equal to the contact's number, so the creator's entry stays
			// unless it has the same number.
			mReceipientsList.remove(c.msisdn);
			mCandidateParticipantsAdapter.removeSelectedContact(position);

			// Stays enabled only while someone besides the user remains.
			setButtonEnabled(mRecipientsNextImgBtn, mReceipientsList.size() > 1);

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * This method does two things:
	 *
	 * <ul>
	 * <li>Set the enabled property of the button to true or false.</li>
	 * <li>Set the appropriate background color.</li>
	 * </ul>
	 *  @param button  the {@link ImageButton} that is to be enabled/disabled
	 * @param enabled true to enable the button, false to disable it
	 *
	 */
	private void setButtonEnabled(ImageButton button, boolean enabled)
	{
		if(enabled){

			button.setEnabled(true);
			button.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
		}
		else
		{
			button.setEnabled(false);
			button.setBackgroundColor(getResources().getColor(R.color.lighter_text_hints));
		}

	}

	private AdapterView.OnItemClickListener onContactItemClickListener()
	{
		return new AdapterView.OnItemClickListener()
		{
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Position indexes the filtered candidate list currently shown in the dropdown.
				Contact contact = mCandidateParticipantsAdapter.getItem(position);

				mParticipantsAdapter.add(contact);
				mParticipantsAdapter.notifyDataSetChanged();

				mReceipientsList.add(contact.msisdn);
				mCandidateParticipantsAdapter.addSelectedContact(position);

				// Picking a completion overwrites the field with the contact, so the typed query
				// is put back and the cursor is moved to its end for further searching.
				mAutoCompleteTxtView.setText(mSearchTerm);
				mAutoCompleteTxtView.setSelection(mSearchTerm.length());

				setButtonEnabled(mRecipientsNextImgBtn, mReceipientsList.size() > 1);
			}
		};
	}


	@Override public void onFilterComplete(int count)
	{
		// Calculate the dropdown height dynamically
		float maxHeightPx = AstroChatUtils.convertDpToPixel(165, this);
		// Each row is 56dp. For example, 2 results give 112dp, under the 165dp cap, while 3
		// results give 168dp, which is capped to 165dp.
		float dropdownHeightPx = AstroChatUtils.convertDpToPixel(count*56, this);

		// Zero results give a height of zero, which hides the dropdown area.
		int dropdownHeight = 0;

		if (dropdownHeightPx < maxHeightPx)
		{
			dropdownHeight = (int) dropdownHeightPx;
		}
		else
		{
			dropdownHeight = (int) maxHeightPx;
		}

		mAutoCompleteTxtView.setDropDownHeight(dropdownHeight);
	}

	private View.OnClickListener onGroupNextButtonClickListener()
	{
		return new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// The name is trimmed, so a blank or whitespace-only name leaves the screen on the
				// name step.
				mGroupName = mGroupNameEditText.getText().toString().trim();
				if (!mGroupName.isEmpty())
				{
					// Generated here, so every click with a valid name replaces any earlier id.
					mgGroupId = UUID.randomUUID().toString();
					// Swapping visibility moves the user to the participant step.
					mCreateGroupLayout.setVisibility(View.GONE);
					mSelectRecipientsLayout.setVisibility(View.VISIBLE);
					mAutoCompleteTxtView.requestFocus();
				}
			}
		};
	}

	private View.OnClickListener onRecipientsNextButtonClickListener()
	{
		return new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Builds the group from the stored name, id and recipients and ends the activity.
				finishAndReturnToConversationActivity();
			}
		};
	}

	private TextWatcher groupNameTextWatcher()
	{
		return new TextWatcher()
		{
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				//Enable the Next button only if the user enters a group name
				setButtonEnabled(mGroupNextImgBtn, s != null && s.toString().trim().length() > 0);
			}

			@Override public void afterTextChanged(Editable s)
			{

			}
		};
	}

	private TextWatcher autoCompleteTextWatcher()
	{
		return new TextWatcher()
		{
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// During a completion the text is the chosen contact, so mSearchTerm keeps the
				// earlier query and the filter runs again with that query.
				if (!mAutoCompleteTxtView.isPerformingCompletion()) mSearchTerm = s.toString();
				//Send filtering request
				triggerFiltering(mSearchTerm);
			}

			@Override public void afterTextChanged(Editable s)
			{
			}
		};
	}
}
