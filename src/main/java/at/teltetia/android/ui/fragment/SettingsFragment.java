/*
 * Lets the user toggle notification, mobile-data and daily-horoscope switches, start a manual
 * contacts sync, and edit the name and birthdate held by ChatBotManager. Views are bound in
 * onCreateView and managers and listeners are wired in onActivityCreated. onResume copies stored
 * values into the widgets before attaching the text watchers, and onPause removes the watchers and
 * the sync receiver. Birthdate typing is reformatted live into a dash-separated date, which is
 * saved with a computed zodiac once all ten characters validate. Clearing a stored name or
 * birthdate sets botInfoHasErased, which makes onDetach turn daily predictions off and restart the
 * bot.
 */
package at.teltetia.android.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.application.ChatBotManager;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.syncadapter.SyncAdapterUtils;
import at.teltetia.android.ui.activity.MainActivity;
import at.teltetia.android.util.AstroChatUtils;
import at.teltetia.android.util.DateTimeUtils;

/**
 * Settings screen: notification switches, contacts sync and the user's name and birthdate.
 */
public class SettingsFragment extends Fragment implements TextWatcher,
View.OnTouchListener, CompoundButton.OnCheckedChangeListener,
TextView.OnEditorActionListener {

	public static final String FRAGMENT_TAG = "SettingsFragment";

	private Context mContext;
	private PreferencesManager mPreferencesManager;
	private ChatBotManager mChatBotManager;
	
	private Switch mNotificationSwitch, mHoroscopeSwitch;
	private Switch mMobileDataSwitch;
	private TextView mSyncContactsTextview;
	private TextView mLastSyncTextview;
	
	private EditText mUsernameEditText;
	private EditText mBirthdateEdittext;
	
	/**
	 * True only when the last numericMsgConstructed call returned a complete, validated
	 * 10-character date; handleBirthDate saves the birthdate and zodiac only in that case.
	 */
	private boolean mBirthNumericReady = false;
	/**
	 * Raised around every programmatic rewrite of the birthdate field, because setText and append
	 * fire onTextChanged again; while it is set, onTextChanged skips formatting and saving.
	 */
	private boolean ignoreNumericWatcher = false;
	/**
	 * Set when a previously stored name or birthdate is cleared, reset when a complete birthdate
	 * is saved, and read in onDetach.
	 */
	private boolean botInfoHasErased = false;
	
	/**
	 * Registered only between onResume and onPause; on the "syncFinished" broadcast it shows the
	 * stored success result and marks the first contacts sync as completed.
	 */
	private BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshLastSyncTextView(mPreferencesManager.didSyncContactsSucceed());
			mPreferencesManager.setFirstContactsSyncCompleted(true);
		}
	};

	public SettingsFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_settings, container, false);
		
        final ScrollView scrollView = (ScrollView)v.findViewById(R.id.settings_scrollview);
        scrollView.setOnClickListener(view->{     
            dismissKeyboard();
        });
        // A touch on the scroll view hides the keyboard on ACTION_DOWN; onTouch returns false, so
        // scrolling and the click listener still work.
        scrollView.setOnTouchListener(this);
		
		
		mNotificationSwitch = (Switch)v.findViewById(R.id.settings_notifications_switch);
		mMobileDataSwitch = (Switch)v.findViewById(R.id.settings_mobiledata_switch);
		mHoroscopeSwitch = (Switch)v.findViewById(R.id.settings_horoscope_notification_switch);
		mSyncContactsTextview = (TextView)v.findViewById(R.id.settings_sync_contacts_textview);
		mLastSyncTextview = (TextView)v.findViewById(R.id.settings_synccontacts_lastsync_textview);
		
		
		mUsernameEditText = (EditText)v.findViewById(R.id.settings_username_editext);
		mBirthdateEdittext = (EditText)v.findViewById(R.id.settings_birthdate_editext);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Holds the host activity; onDetach later casts it to MainActivity to restart the bot.
		mContext = getActivity();
		
		mPreferencesManager = PreferencesManager.getInstance(mContext);
		
		mChatBotManager = ChatBotManager.getInstance();
		
		mSyncContactsTextview.setOnClickListener(setupSyncContactsOnClickListener());
        // Shows the last sync result when the screen opens; this also re-enables the sync label.
        refreshLastSyncTextView(mPreferencesManager.didSyncContactsSucceed());
		mNotificationSwitch.setOnCheckedChangeListener(this);
		mMobileDataSwitch.setOnCheckedChangeListener(this);
		mHoroscopeSwitch.setOnCheckedChangeListener(this);
		
		//set locale date format hint into EDITText fields
		mBirthdateEdittext.setHint(AstroChatUtils.checkLocaleDateForm(mContext, mPreferencesManager.getLocaleDateFormat()));

		dismissKeyboard();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Must be paired with the unregisterReceiver call in onPause, so the receiver is
		// registered at most once at a time.
		mContext.registerReceiver(mSyncFinishedReceiver, new IntentFilter("syncFinished"));
		
		// The switch listeners are already attached, so any state change here runs
		// onCheckedChanged and writes the same value back; the horoscope listener is detached
		// while restoring so the bot's last state is not set.
		mNotificationSwitch.setChecked(mPreferencesManager.isNotificationEnabled());
		mMobileDataSwitch.setChecked(mPreferencesManager.isMobileDataEnabled());
		mHoroscopeSwitch.setOnCheckedChangeListener(null);
		mHoroscopeSwitch.setChecked(mChatBotManager.isBotDailyPredictionEnabled());
		mHoroscopeSwitch.setOnCheckedChangeListener(this);
		
		String userName = mChatBotManager.getBotClientUsername();
		// An empty stored name leaves the field untouched, so its hint stays visible.
		if(userName.isEmpty() == false)
			mUsernameEditText.setText(userName);
		
		// Watchers are attached only after the stored text has been restored, so restoring it does
		// not run the birthdate formatting or saving.
		mUsernameEditText.addTextChangedListener(this);
		mUsernameEditText.setOnEditorActionListener(this);
		
		String birthDay = mChatBotManager.getBotClientBirthday();
		if(birthDay.isEmpty() == false)
			mBirthdateEdittext.setText(birthDay);

		mBirthdateEdittext.addTextChangedListener(this);
		mBirthdateEdittext.setOnEditorActionListener(this);
		
	}

	@Override
	public void onPause() {
		super.onPause();
		mContext.unregisterReceiver(mSyncFinishedReceiver);
		// Removed here and added again in onResume, which keeps the fragment from being registered
		// as a watcher twice.
		mUsernameEditText.removeTextChangedListener(this);
		mBirthdateEdittext.removeTextChangedListener(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		// Runs after the view is gone; only an uncorrected erasure triggers the restart, with
		// daily predictions switched off first.
		if(botInfoHasErased){
			//Disable horoscope pref &
			//Restart the bot
			mChatBotManager.setBotDailyPredictionEnabled(false);
			((MainActivity)mContext).restartAstroBot();
		}
		dismissKeyboard();
	}
	
    private View.OnClickListener setupSyncContactsOnClickListener() {
        return (View view) -> {
            try {
            	//Set sync contacts trigger
    			mPreferencesManager.setSyncContactsManually(true);
                
                SyncAdapterUtils.triggeredRefresh();
                // The label stays disabled until refreshLastSyncTextView runs from the
                // sync-finished receiver; if anything in the try block throws, the rest of it is
                // skipped.
                mLastSyncTextview.setText("Syncing..");
                mSyncContactsTextview.setEnabled(false);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        };
    }
    
    private void refreshLastSyncTextView(boolean synced){
    	// On success the resource format string gets the stored last-sync value inserted;
    	// otherwise the failure text is shown.
    	if(synced)
            mLastSyncTextview.setText(String.format(getResources().getString(R.string.activity_settings_synccontacts_comment),
            		mPreferencesManager.getLastContactsSynced()));
    	else
    		mLastSyncTextview.setText(getResources().getString(R.string.activity_settings_synccontacts_failed));
    	
        mSyncContactsTextview.setEnabled(true);
    }

	
	//***********************/
	//Private Methods
	//***********************/
	private void dismissKeyboard(){
		// getActivity() or getView() can be null here, for example when called from onDetach; any
		// exception is printed and otherwise ignored.
		try {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void handleBirthDate(){
		//validate birth string 
		String bString = mBirthdateEdittext.getText().toString();
		// An empty field clears the stored birthday; the old value is read first so the change can
		// be recognized as an erasure.
		if(bString.isEmpty())
		{
			String tempBirth = mChatBotManager.getBotClientBirthday();
			mChatBotManager.setBotClientBirthday(bString);
			
			// Only a non-empty stored birthday counts as erased, so clearing an already empty
			// field leaves the flag alone.
			if(!tempBirth.isEmpty() && !tempBirth.equalsIgnoreCase(bString) && bString.isEmpty())
				botInfoHasErased = true;
			
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(mBirthdateEdittext.getWindowToken(), 0);
		}
		if(mBirthNumericReady) //handle msg completed case..
		{
			// Reached only after numericMsgConstructed validated the full date; the zodiac is
			// derived from the day and month extracted from the same text.
			mChatBotManager.setBotClientBirthday(bString);
			//Calculate Zodiac and store it
			String zodiac = DateTimeUtils.calculateZodiacFromTimestamp(
					DateTimeUtils.getDayMonthFromDate(mBirthdateEdittext.getText().toString()));
			mChatBotManager.setBotClientZodiac(zodiac);

			// A newly completed birthdate cancels an earlier erasure, so onDetach will not restart
			// the bot.
			botInfoHasErased = false;
			
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(mBirthdateEdittext.getWindowToken(), 0);
		}
	}

	//***********************/
	//CompoundBtn Switches
	//***********************/
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Runs for user toggles and for setChecked calls in onResume; setChecked with the value
		// the switch already has does not call the listener again, so the calls below do not
		// recurse.
		switch (buttonView.getId())
		{
			case R.id.settings_notifications_switch:
			{
				mNotificationSwitch.setChecked(isChecked);
				mPreferencesManager.setNotificationsEnabled(isChecked);
			}
		    	break;
		    	
			case R.id.settings_mobiledata_switch:
			{
				mMobileDataSwitch.setChecked(isChecked);
				mPreferencesManager.setMobiledataEnabled(isChecked);
			}
			break;
			
			case R.id.settings_horoscope_notification_switch:
			{
				mHoroscopeSwitch.setChecked(isChecked);
				mChatBotManager.setBotDailyPredictionEnabled(isChecked);
				
				//Check if user wants to turn
				//Horoscopes ON/OFF!
				if(isChecked)
					mChatBotManager.setBotLastState("horoscope_enabled");
				else
					mChatBotManager.setBotLastState("horoscope_disabled");
			}
			break;
		}
	}
	
	//***********************/
	//Date Text Msg Methods
	//***********************/
	private boolean numericMsgConstructed(CharSequence c, int previousSize){
		// Formats the birthdate as it is typed and returns true only when a valid 10-character
		// date is complete. For example, typing "1" then "2" gives length 2 with previousSize 0,
		// so the field becomes "12-". Typing on to "12-05" then gives "12-05-".
		boolean msgComplete = false;
		String msgString = "";
		msgString = c.toString();
		int mSize = msgString.length();
		
		// previousSize is the number of replaced characters from onTextChanged; a one-character
		// replacement such as a backspace skips all formatting and returns false.
		if(previousSize==1)
			msgComplete = false;
		else
		{
			switch(mSize)
			{
			case 2:
			case 5:
			{
				//append "-" to create the dates
				if(previousSize == 1 || previousSize == 3) //backspacing
					msgString = msgString.substring(0, msgString.length() - 1);
				else
					msgString += "-";
				
				//New string can be set
				ignoreNumericWatcher = true;
				mBirthdateEdittext.setText("");
				// Clearing and appending, rather than calling setText(msgString), leaves the
				// cursor at the end of the new text.
				mBirthdateEdittext.append(msgString);
				ignoreNumericWatcher = false;
				
				msgComplete = false;
			}
			break;
			// Example: "12-05-1990" gives year "1990" after the last dash, and the rest "12-05" is
			// split. With a format starting with "M", month is 12 and day is 5; otherwise day is
			// 12 and month is 5.
			case 10:
			{
				//check if it's a valid date..
				String dateFormat = AstroChatUtils.checkLocaleDateForm(mContext, mPreferencesManager.getLocaleDateFormat());
				try
				{
					String birthdate = msgString;
					
					String day, month, year;
					year = birthdate.substring(birthdate.lastIndexOf("-") + 1, birthdate.length());
					birthdate = birthdate.substring(0, birthdate.lastIndexOf("-"));
					
					//When the format starts with (M)onth, the first part is the month
					if(dateFormat.startsWith("M")) 
					{
						month = birthdate.split("-")[0];
						day = birthdate.split("-")[1];
					}
					else
					{
						month = birthdate.split("-")[1];
						day = birthdate.split("-")[0];
					}
						
					// Basic Validation on day, month, year user input
					String cleanDateEdit = "";
					
					// Only upper bounds are checked for day and month, and the year check is left
					// to DateTimeUtils; any failed check clears the field, restores the format
					// hint and shows a toast.
					if((!AstroChatUtils.isNumericSpace(day) || Integer.parseInt(day)>31)
						|| (!AstroChatUtils.isNumericSpace(month) || Integer.parseInt(month)> 12)
						|| (!AstroChatUtils.isNumericSpace(year) || DateTimeUtils.yearIsValid(Integer.parseInt(year))==false))
					{
							mBirthdateEdittext.setHint(dateFormat);
							msgString = cleanDateEdit;
							Toast.makeText(getActivity(), mContext.getResources().getString(R.string.toast_invalid_date_format), Toast.LENGTH_LONG).show();
					}
					else
						return true;
				}
				catch(Exception ex)
				{
					mBirthdateEdittext.setHint(dateFormat);
					msgString = "";
					Toast.makeText(getActivity(), mContext.getResources().getString(R.string.toast_invalid_date_format), Toast.LENGTH_LONG).show();
					ex.printStackTrace();
				}
			
			
				//New string can be set
				ignoreNumericWatcher = true;
				mBirthdateEdittext.setText("");
				mBirthdateEdittext.append(msgString);
				ignoreNumericWatcher = false;
			}
			break;
			default:
				//Re-set the string, moving the cursor to the end
				ignoreNumericWatcher = true;
				mBirthdateEdittext.setText("");
				mBirthdateEdittext.append(msgString);
				ignoreNumericWatcher = false;
				break;
			}
		}
		
		// False for every path except the valid 10-character case, which returns early above.
		return msgComplete;
	}
	
	
	//***********************/
	//TextWatcher Methods
	//***********************/
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
	}

	/**
	 * Both EditTexts share this watcher. The changed text is matched by hashCode against each
	 * field's current text, and only edits to the birthdate field are processed.
	 */
	@Override
	public void onTextChanged(CharSequence c, int start, int before, int count) {
		
		//Only react to the birthdate field
		if(mUsernameEditText.getText().hashCode() != c.hashCode() &&
				mBirthdateEdittext.getText().hashCode() == c.hashCode())
		{
			//Add "-" in date msg only if it's something new typed
			if(ignoreNumericWatcher==false)
			{
				// handleBirthDate runs after every birthdate edit, but it only writes when the
				// field is empty or a full date has just been validated.
				mBirthNumericReady = numericMsgConstructed(c, before);
				handleBirthDate();
			}
		}
		
	}

	@Override
	public void afterTextChanged(Editable c) {
	}
	
	//***********************/
	//EditText action listener
	//***********************/
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		
		// Masking drops the IME flag bits so that only the action itself is compared.
		switch(actionId & EditorInfo.IME_MASK_ACTION)
		{
			case EditorInfo.IME_ACTION_NEXT:
				//Check if name field
				if(v.getId() == R.id.settings_username_editext)
				{
					//validate user name string
					String bString = mUsernameEditText.getText().toString();
					// A stored name that is cleared counts as an erasure; the name, even if empty,
					// is saved on Next either way.
					if(!mChatBotManager.getBotClientUsername().isEmpty() &&
							!mChatBotManager.getBotClientUsername().equalsIgnoreCase(bString) &&
							bString.isEmpty())
						botInfoHasErased = true;
					
					mChatBotManager.setBotClientUsername(mUsernameEditText.getText().toString());
					
					//Give focus on birthdate field right on
					mBirthdateEdittext.requestFocus();
					// Places the cursor after any existing birthdate text, so typing continues the
					// date.
					mBirthdateEdittext.setSelection(mBirthdateEdittext.length());
				}
				
				// Next and Done are consumed whichever field sent them; any other action returns
				// false so default handling applies.
				return true;

			case EditorInfo.IME_ACTION_DONE:
				//Check if birthdate field
				if(v.getId() == R.id.settings_birthdate_editext)
					handleBirthDate();
				
				return true;
			default:
				break;
		}
		
		return false;
	
	}
	
	//***********************/
	//OnTouchListener
	//***********************/
	@Override
	public boolean onTouch(View v, MotionEvent m) {
		
		switch(m.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		{
			dismissKeyboard();
		}
			break;
	    }
	    
	    // Returning false leaves the event to the scroll view, so dismissing the keyboard does not
	    // block scrolling.
	    return false;
	}
	
}
