/*
 * Runs a dial pad screen that turns key presses into tones and digits, works out who a typed
 * number belongs to and what a call to it costs, and starts a paid call. Key presses go through
 * onPressed and keyPressed. These play tones on a ToneGenerator shared under mToneGeneratorLock,
 * which is built in onResume and released in onPause, and send key events to the digits field.
 * Once the field holds 8 or more characters, onTextChanged restarts a CursorLoader. onLoadFinished
 * then picks a stored contact or builds one from a valid international number and requests its
 * rate, and the rate success listener fills mCallRateInfo, stores it and updates the labels and
 * the dial button. dialButtonPressed checks credits, the number prefix, registration and
 * microphone permission before starting the call service and DialerActivity. Separately, onCreate
 * downloads the full rate table when none is stored, and the invite dialog's buttons can store and
 * send an invitation message.
 */
package at.teltetia.android.ui.activity;

import android.Manifest;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.CallRateInfo;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Conversation;
import at.teltetia.android.data.Message;
import at.teltetia.android.db.contentprovider.AstroChatContentProvider;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.listener.UnicodeDialerKeyListener;
import at.teltetia.android.registration.ui.activity.RegistrationActivity;
import at.teltetia.android.server.JsonRequestManager;
import at.teltetia.android.service.SinchService;
import at.teltetia.android.ui.base.BaseActivity;
import at.teltetia.android.ui.dialog.InviteContactDialogFragment;
import at.teltetia.android.ui.dialog.NotEnoughCallCreditsDialogFragment;
import at.teltetia.android.util.AstroChatUtils;
import at.teltetia.android.util.DateTimeUtils;
import at.teltetia.android.util.exception.NotEnoughCreditsException;
import at.teltetia.android.view.DialpadImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialPadActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, TextWatcher,
        View.OnClickListener, View.OnKeyListener, View.OnLongClickListener,
        OnDialogDismissListener, DialpadImageButton.OnPressedListener {

    private static final String TAG = "DialPadActivity";

    /**
     * The single loader id. onTextChanged destroys and re-creates this id so that each query reads
     * the current digits instead of reusing an earlier cursor.
     */
    private static final int URL_LOADER = 0;
    /**
     * Empty string used both to clear the labels and to mark that no dialable number is known.
     */
    private static final String EMPTY_NUMBER = "";

    /**
     * ToneGenerator.startTone with a duration of -1 plays until stopTone is called, which the
     * key-release path in onPressed does.
     */
    private static final int TONE_LENGTH_INFINITE = -1;
    /**
     * Length of a one-shot tone through playTone(int), used for the error tone when dialing with
     * nothing typed.
     */
    private static final int TONE_LENGTH_MS = 150;

    /**
     * Volume on ToneGenerator's 0 to 100 scale, played on the DTMF audio stream.
     */
    private static final int TONE_RELATIVE_VOLUME = 60;
    private static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_DTMF;

    private TextView mContactNameTxt;
    private TextView mCountryNameTxt;
    private TextView mChargeAmountTxt;
    private TextView mEstTalktimeTxt;
    private RelativeLayout mGetMoreLayout;
    private ImageButton mDialBtn;
    private ImageButton mDeleteBtn;
    private EditText mDigitsEditTxt;

    private String mNameDial = EMPTY_NUMBER;
    /**
     * Typed digits without a leading plus, set in onCreateLoader and used as the suffix in the
     * contact query.
     */
    private String mPhoneNumber = EMPTY_NUMBER;
    private AudioManager mAudioManager;
    /**
     * Number of dial pad keys currently held down. The tone stops only when this count falls back
     * to zero, so releasing one of two held keys leaves the tone running.
     */
    private int mDialpadPressCount;

    /**
     * Created in onResume and released in onPause. It is null after a failed creation or while
     * paused, and playTone and stopTone check for that under mToneGeneratorLock.
     */
    private ToneGenerator mToneGenerator;
    private final Object mToneGeneratorLock = new Object();
    /**
     * Read once in onCreate from the system dial tone setting. When false, both playTone and
     * stopTone return at once.
     */
    private boolean mDTMFToneEnabled;

    /**
     * Set only by the rate success listener and reset to null by each loader result, so a non-null
     * value belongs to the latest looked-up number.
     */
    private CallRateInfo mCallRateInfo;
    /**
     * Either the first matching stored contact or one built from a valid typed international
     * number; null when neither applies.
     */
    private Contact mContact;
    private PreferencesManager mPreferencesManager;

    /**
     * Number used for the rate lookup, redial and dialing. It is set to the typed digits on each
     * text change of 8 or more characters, replaced in onLoadFinished, and may be given a prefix
     * in dialButtonPressed.
     */
    private String mLastNumberDialed = EMPTY_NUMBER;

    @Override
    protected void onServiceBound() {

    }

    @Override
    protected void handlePermissionResult(int requestCode, int result) {
        // Only a granted result for the microphone request starts the call. A denial or any other
        // request code does nothing here.
        if (result == RESULT_OK) {
            switch (requestCode) {
                // microphone permission request
                case RECORD_AUDIO_PERMISSION_REQUEST_CODE:
                    finishAndStartServiceCall();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onNetworkStateChanged(boolean connected) {
        // Warns only when the connection is lost; regaining it shows nothing.
        if (!connected) {
            Toast.makeText(this, R.string.no_internet_connection_warning, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialpad);

        // setup the action bar
        setupHomeButton();

        // The status bar colour can only be set from API 21 on, so older devices keep the theme
        // default.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        }

        mPreferencesManager = PreferencesManager.getInstance(this);
        // If the setting is missing the default is 1, so tones stay on unless the system setting
        // is 0.
        mDTMFToneEnabled = Settings.System.getInt(getContentResolver(),
                Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;

        View contentView = this.getWindow().getDecorView().findViewById(android.R.id.content);
        setUpKeyPad(contentView);

        getIntent();

        mContactNameTxt = (TextView) findViewById(R.id.autocomplete_contactname);
        mCountryNameTxt = (TextView) findViewById(R.id.country_text);
        mChargeAmountTxt = (TextView) findViewById(R.id.charge_text);
        mEstTalktimeTxt = (TextView) findViewById(R.id.time_remains);
        mGetMoreLayout = (RelativeLayout) findViewById(R.id.get_more_layout);
        mDigitsEditTxt = (EditText) findViewById(R.id.digits);
        mDeleteBtn = (ImageButton) findViewById(R.id.deleteBtn);
        mDialBtn = (ImageButton) findViewById(R.id.dialBtn);
        // Dial stays disabled until a rate response enables it, and delete stays disabled until
        // the field has text.
        mDialBtn.setEnabled(false);
        // Input typed into the field and the synthetic key events from keyPressed both go through
        // this key listener.
        mDigitsEditTxt.setKeyListener(UnicodeDialerKeyListener.INSTANCE);
        mDialBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);
        mDeleteBtn.setEnabled(false);
        mDeleteBtn.setOnLongClickListener(this);

        mDigitsEditTxt.setOnKeyListener(this);
        mGetMoreLayout.setOnClickListener(this);
        mDigitsEditTxt.addTextChangedListener(this);

        // Starts the download of the full rate table only when the local store reports none
        // fetched.
        checkCallRatesAndUpdateIfNecessary();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume because onPause releases it.
        initToneGenerator();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Any tone held by a pressed key is stopped first, then the generator is freed;
        // initToneGenerator builds a new one on the next resume.
        stopTone();

        synchronized (mToneGeneratorLock) {
            if (mToneGenerator != null) {
                mToneGenerator.release();
                mToneGenerator = null;
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, not only Up, sets this flag and closes the screen with RESULT_OK and an
        // empty intent.
        mPreferencesManager.setCallsDrawerItemPressed(true);
        // Respond to the action bar's Up/Home button
        setResult(RESULT_OK, new Intent());
        finish();
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        final Editable digits = mDigitsEditTxt.getText();

        // Returning true consumes the long press so no click follows it; returning false lets
        // normal handling go on.
        switch (v.getId()) {
            case R.id.deleteBtn:
                digits.clear();
                mDigitsEditTxt.getText().clear();
                mDeleteBtn.setPressed(false);
                return true;
            case R.id.dialBtn:
                // A long press on dial with an empty field acts like a click: it recalls the last
                // number or plays an error tone.
                if (isDigitsEmpty()) {
                    handleDialButtonClickWithEmptyDigits();
                    return true;
                }
                break;
            // A long press on 1 is not consumed, so it is handled as an ordinary press.
            case R.id.one:
                break;

            case R.id.zero:
                // long press for 0
                removePreviousDigitIfPossible();
                keyPressed(KeyEvent.KEYCODE_PLUS);
                // keyPressed plays no tone for KEYCODE_PLUS, so the 0 tone still running is
                // stopped here.
                stopTone();
                // The count is lowered here and again when the key is released. For example, 1
                // becomes 0 here, then -1 on release, and onPressed stops the tone and resets it
                // to 0.
                if (mDialpadPressCount > 0) {
                    mDialpadPressCount -= 1;
                }

                return true;

            case R.id.digits:
                mDigitsEditTxt.setFocusable(true);
                return true;

            default:
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.deleteBtn: {
                // Delete goes through the same key path as the dial pad, so the field removes a
                // character as it would for a hardware delete key.
                keyPressed(KeyEvent.KEYCODE_DEL);
                break;
            }
            case R.id.dialBtn: {
                dialButtonPressed();
                break;
            }
        }
    }

    /**
     * Returns false, so key events on the field are never consumed here.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Each of the twelve keys reports press and release to onPressed; the long-press wiring below
     * is separate.
     */
    private void setUpKeyPad(View parent) {
        final DialpadImageButton dialpadKey = (DialpadImageButton) parent.findViewById(R.id.one);
        dialpadKey.setOnPressedListener(this);
        final DialpadImageButton dialpadTwoKey = (DialpadImageButton) parent.findViewById(R.id.two);
        dialpadTwoKey.setOnPressedListener(this);
        final DialpadImageButton dialpadThreeKey = (DialpadImageButton) parent.findViewById(R.id.three);
        dialpadThreeKey.setOnPressedListener(this);
        final DialpadImageButton dialpadFourKey = (DialpadImageButton) parent.findViewById(R.id.four);
        dialpadFourKey.setOnPressedListener(this);
        final DialpadImageButton dialpadFiveKey = (DialpadImageButton) parent.findViewById(R.id.five);
        dialpadFiveKey.setOnPressedListener(this);
        final DialpadImageButton dialpadSixKey = (DialpadImageButton) parent.findViewById(R.id.six);
        dialpadSixKey.setOnPressedListener(this);
        final DialpadImageButton dialpadSevenKey = (DialpadImageButton) parent.findViewById(R.id.seven);
        dialpadSevenKey.setOnPressedListener(this);
        final DialpadImageButton dialpadEightKey = (DialpadImageButton) parent.findViewById(R.id.eight);
        dialpadEightKey.setOnPressedListener(this);
        final DialpadImageButton dialpadNineKey = (DialpadImageButton) parent.findViewById(R.id.nine);
        dialpadNineKey.setOnPressedListener(this);
        final DialpadImageButton dialpadStarKey = (DialpadImageButton) parent.findViewById(R.id.star);
        dialpadStarKey.setOnPressedListener(this);
        final DialpadImageButton dialpadZeroKey = (DialpadImageButton) parent.findViewById(R.id.zero);
        dialpadZeroKey.setOnPressedListener(this);
        final DialpadImageButton dialpadPoundKey = (DialpadImageButton) parent.findViewById(R.id.pound);
        dialpadPoundKey.setOnPressedListener(this);

        // create an onLongClickListener for the dialpad one number key
        dialpadKey.setOnLongClickListener(this);
        // create an onLongClickListener for the dialpad zero key
        dialpadZeroKey.setOnLongClickListener(this);
    }

    /**
     * Creates the shared generator only when none exists. If the platform throws, the field stays
     * null and later tone calls only log a warning.
     */
    private void initToneGenerator() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                try {
                    mToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE, TONE_RELATIVE_VOLUME);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Exception caught while creating local tone generator: " + e);
                    mToneGenerator = null;
                }
            }
        }
    }

    @Override
    protected void setupHomeButton() {
        assert getSupportActionBar() != null;
        ActionBar bar = getSupportActionBar();
        bar.setTitle(R.string.title_activity_dialpad);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowHomeEnabled(false);
    }

    /**
     * Deletes the character just before the cursor. With "120" and the cursor at position 3, the 0
     * is removed; at position 0 nothing happens.
     */
    private void removePreviousDigitIfPossible() {
        int currentPosition = mDigitsEditTxt.getSelectionStart();
        if (currentPosition > 0) {
            mDigitsEditTxt.setSelection(currentPosition);
            mDigitsEditTxt.getText().delete(currentPosition - 1, currentPosition);
        }
    }

    /**
     * Recalls mLastNumberDialed with the cursor at the end. Setting the text also fires
     * onTextChanged, which starts a new lookup when the number has 8 or more characters.
     */
    private void handleDialButtonClickWithEmptyDigits() {
        if (!(TextUtils.isEmpty(mLastNumberDialed))) {
            mDigitsEditTxt.setText(mLastNumberDialed);
            mDigitsEditTxt.setSelection(mDigitsEditTxt.getText().length());
        } else {
            playTone(ToneGenerator.TONE_PROP_NACK);
        }

    }

    private boolean isDigitsEmpty() {
        return mDigitsEditTxt.length() == 0;
    }

    /**
     * Checks run in order: credits, number prefix and validity, registration, then permission or
     * call. Any failed check stops before the call starts.
     */
    public void dialButtonPressed() {

        if (isDigitsEmpty()) {
            handleDialButtonClickWithEmptyDigits();
        } else {
            // Uses the same integer division as the rate listener: 90 credits at rate 100 gives 0
            // and opens the credit dialog. With no rate known yet, this check is skipped.
            if (mCallRateInfo != null && mPreferencesManager.getUserCredits() / mCallRateInfo.rate < 1) {
                showDialog("NotEnoughCallCreditsDialogFragment");
                return;
            }

            // A number with neither international prefix gets "00" plus the user's calling code.
            // For example, "6641234567" with calling code "43" becomes "00436641234567". If the
            // result is not valid for the user's country, the press does nothing, and the prefixed
            // value stays in mLastNumberDialed.
            if (!mLastNumberDialed.startsWith("00") && !mLastNumberDialed.startsWith("+")) {
                mLastNumberDialed = "00" + mPreferencesManager.getUserCountryCallingCode() + mLastNumberDialed;
                if (!AstroChatUtils.isValidPhoneNumber(mPreferencesManager.getUserCountryCode(), mLastNumberDialed)) {
                    return;
                }
            }

            // Unregistered users are sent to registration. Otherwise the call needs both a rate
            // and a contact, and without them the press has no effect.
            if (!PreferencesManager.getInstance(this).isUserRegistered()) {
                startActivity(new Intent(this, RegistrationActivity.class));
            } else if (mCallRateInfo != null && mContact != null) {

                // From Android M on, the call starts only after handlePermissionResult reports the
                // microphone grant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkForMicrophonePermission();
                } else {
                    finishAndStartServiceCall();
                }
            }
        }
    }

    /**
     * Works as a toggle by tag. If a fragment with this tag is showing, it is removed and nothing
     * new opens. Otherwise a dialog of the named type is shown under the same tag, and an unknown
     * type leaves newFragment null so nothing is shown.
     */
    private void showDialog(String type) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(type);

        DialogFragment newFragment = null;

        if (fragment != null) {
            fragmentTransaction.remove(fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else {
            switch (type) {
                case "NotEnoughCallCreditsDialogFragment":
                    newFragment = new NotEnoughCallCreditsDialogFragment();

                    // The dialog gets arguments only when a rate is known.
                    if (mCallRateInfo != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("callRateInfo", mCallRateInfo);
                        bundle.putInt("userCredits", mPreferencesManager.getUserCredits());
                        newFragment.setArguments(bundle);
                    }
                    break;

                case "InviteContactDialogFragment":
                    newFragment = new InviteContactDialogFragment();
                    break;
            }

            if (newFragment != null) {
                newFragment.show(fragmentTransaction, type);
            }
        }
    }

    /**
     * Reuses the conversation already stored for the contact's msisdn, or else starts a new id.
     * The message is stored locally as pending before it is handed to the messaging service, and
     * the toast is shown after both steps.
     */
    private void sendInvitationMessage() {
        String content = getResources().getString(R.string.invitation_message);
        String messageID = UUID.randomUUID().toString();
        Conversation conversation = AstroQueries.queryConversationByMsisdn(this, mContact.msisdn);
        String conversationID;

        if (conversation == null) {
            conversationID = UUID.randomUUID().toString();
        } else {
            conversationID = conversation.id;
        }

        ArrayList<String> recipient = new ArrayList<>();
        recipient.add(mContact.msisdn);
        Message msg = new Message(false, mPreferencesManager.getUserMsisdn(), recipient,
                Message.Type.INVITATION.name(), content, messageID, conversationID,
                DateTimeUtils.getJavaScriptFriendlyDateString(), Message.MessageState.PENDING.name());
        storeInvitationMessage(msg, conversationID, mContact.msisdn);
        createMessagingRequest(msg, "InvitationRequest");
        Toast.makeText(this, getResources()
                .getString(R.string.dialpad_activity_invitation_sent_message), Toast.LENGTH_LONG).show();
    }

    /**
     * Inserts each row only if it is absent, so repeating a call with the same conversation and
     * message id leaves one of each. The synchronized modifier keeps two calls on this activity
     * from both passing the existence checks.
     */
    protected synchronized void storeInvitationMessage(Message msg, String conversationId,
                                                       String recipient) {

        if (!AstroQueries.queryConversationExists(getApplicationContext(), conversationId)) {
            AstroDBOperations.insertConversationToDB(getApplicationContext(),
                    conversationId, recipient, mContact.name);
        }

        if (!AstroQueries.queryMessageExists(getApplicationContext(), msg.id)) {
            AstroDBOperations.insertAstroMessageToDB(getApplicationContext(), msg, conversationId);
        }
    }

    /**
     * Fades from transparent to opaque over 500 ms. Setting VISIBLE also reveals views that
     * setButtonsInvisible hid.
     */
    private void makeAnimation(View widget) {
        final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        widget.setAnimation(animation);
        widget.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the rate views and disables dial; the contact name and talk-time labels keep their
     * state.
     */
    private void setButtonsInvisible() {
        mGetMoreLayout.setVisibility(View.INVISIBLE);
        mCountryNameTxt.setVisibility(View.INVISIBLE);
        mChargeAmountTxt.setVisibility(View.INVISIBLE);
        mDialBtn.setEnabled(false);
    }

    /**
     * mGetMoreLayout and the contact name become visible through makeAnimation, which sets VISIBLE
     * on each.
     */
    private void setButtonsVisible() {
        mDialBtn.setEnabled(true);
        mCountryNameTxt.setVisibility(View.VISIBLE);
        mChargeAmountTxt.setVisibility(View.VISIBLE);
        makeAnimation(mGetMoreLayout);
        makeAnimation(mCountryNameTxt);
        makeAnimation(mContactNameTxt);
        makeAnimation(mChargeAmountTxt);
    }

    /**
     * Runs on each create. The success listener fills the local rate table, and errors are
     * ignored.
     */
    private void checkCallRatesAndUpdateIfNecessary() {
        if (!AstroQueries.areCallRatesFetched(this)) {
            JsonRequestManager.getInstance(this).createGetCallRatesRequest(
                    getCallRatesRequestSuccessListener(),
                    getCallRatesRequestErrorListener());

        }
    }

    private void checkForMicrophonePermission() {
        // 25 is the microphone permission request code
        checkOrRequestPermissions(new String[] {
                Manifest.permission.RECORD_AUDIO}, 25);
    }

    /**
     * Needs mCallRateInfo and mContact to be non-null, which dialButtonPressed checks before
     * reaching here. Starts the call service with the rate, credits and contact, then opens
     * DialerActivity with the rate info and contact; this activity is not finished here.
     */
    private void finishAndStartServiceCall() {
        Intent mIntent = new Intent(this, SinchService.class);
        mIntent.setAction("com.astro.chat.application.START_FOREGROUND");
        mIntent.putExtra("CALLRATEINFO_EXTRA", mCallRateInfo.rate);
        mIntent.putExtra("CREDITS_EXTRA", mPreferencesManager.getUserCredits());
        mIntent.putExtra("CONTACT_EXTRA", mContact);
        startService(mIntent);

        Intent intent = new Intent(this, DialerActivity.class);
        intent.putExtra("callRateInfo", mCallRateInfo);
        intent.putExtra("extraContact", mContact);
        startActivity(intent);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Editable digits = mDigitsEditTxt.getText();
        // Delete is enabled exactly when the field has text. An empty field also hides the rate
        // views.
        if (digits.length() != 0) {
            mDeleteBtn.setEnabled(true);
        } else {
            mDeleteBtn.setEnabled(false);
            setButtonsInvisible();
        }

        // With fewer than 8 characters, the labels are cleared and no lookup runs. At 8 or more,
        // for example "06641234", the loader is destroyed and re-created so that onCreateLoader
        // reads the current digits.
        if (digits.length() < 8) {
            mContactNameTxt.setText(EMPTY_NUMBER);
            mCountryNameTxt.setText(EMPTY_NUMBER);
            mChargeAmountTxt.setText(EMPTY_NUMBER);
            setButtonsInvisible();
        } else {
            getLoaderManager().destroyLoader(URL_LOADER);
            mLastNumberDialed = digits.toString();
            getLoaderManager().initLoader(URL_LOADER, null, this);
        }

    }

    @Override
    public void onPressed(View view, boolean pressed) {
        // A press types the key and starts its held tone. A release stops the tone only when no
        // other key is still held.
        if (pressed) {

            switch (view.getId()) {
                case R.id.one:
                    keyPressed(KeyEvent.KEYCODE_1);
                    break;
                case R.id.two: {
                    keyPressed(KeyEvent.KEYCODE_2);
                    break;
                }
                case R.id.three: {
                    keyPressed(KeyEvent.KEYCODE_3);
                    break;
                }
                case R.id.four: {
                    keyPressed(KeyEvent.KEYCODE_4);
                    break;
                }
                case R.id.five: {
                    keyPressed(KeyEvent.KEYCODE_5);
                    break;
                }
                case R.id.six: {
                    keyPressed(KeyEvent.KEYCODE_6);
                    break;
                }
                case R.id.seven: {
                    keyPressed(KeyEvent.KEYCODE_7);
                    break;
                }
                case R.id.eight: {
                    keyPressed(KeyEvent.KEYCODE_8);
                    break;
                }
                case R.id.nine: {
                    keyPressed(KeyEvent.KEYCODE_9);
                    break;
                }
                case R.id.zero: {
                    keyPressed(KeyEvent.KEYCODE_0);
                    break;
                }
                case R.id.pound: {
                    keyPressed(KeyEvent.KEYCODE_POUND);
                    break;
                }
                case R.id.star: {
                    keyPressed(KeyEvent.KEYCODE_STAR);
                    break;
                }
                // An unknown view id is logged, but it still counts as a press below.
                default: {
                    Log.wtf(TAG, "Unexpected onTouch(ACTION_DOWN) event from: " + view);
                    break;
                }
            }
            mDialpadPressCount++;
        } else {
            // Clears the pressed drawable state at once on release.
            view.jumpDrawablesToCurrentState();
            mDialpadPressCount--;
            // A count below zero comes from extra releases, such as after the zero long press; it
            // is clamped back to 0.
            if (mDialpadPressCount < 0) {
                stopTone();
                mDialpadPressCount = 0;
            } else if (mDialpadPressCount == 0) {
                stopTone();
            }

        }
    }

    /**
     * Plays a held tone for the digit, star and pound keys, then sends a synthetic key-down to the
     * field so it edits text as a keyboard would. Other codes, such as delete and plus, play no
     * tone.
     */
    private void keyPressed(int keyCode) {

        switch (keyCode) {
            // In ToneGenerator, tone types 0 to 9 are the DTMF digits and 10 and 11 are star and
            // pound, so each key gets its own tone.
            case KeyEvent.KEYCODE_0:
                playTone(0, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_1:
                playTone(1, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_2:
                playTone(2, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_3:
                playTone(3, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_4:
                playTone(4, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_5:
                playTone(5, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_6:
                playTone(6, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_7:
                playTone(7, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_8:
                playTone(8, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_9:
                playTone(9, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_STAR:
                playTone(10, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_POUND:
                playTone(11, TONE_LENGTH_INFINITE);
                break;
            default: {
                break;
            }
        }
        // Only an ACTION_DOWN event is sent to the field; no matching up event follows.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        mDigitsEditTxt.onKeyDown(keyCode, event);
        final int length = mDigitsEditTxt.length();
        if (length == mDigitsEditTxt.getSelectionStart() && length == mDigitsEditTxt.getSelectionEnd()) {
        }
    }


    /**
     * Stop the tone if it is played.
     */
    private void stopTone() {

        // With tones off, playTone never starts one, so there is nothing to stop.
        if (!mDTMFToneEnabled) {
            return;
        }
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                Log.w(TAG, "stopTone: mToneGenerator == null");
                return;
            }
            mToneGenerator.stopTone();
        }
    }

    /**
     * One-shot tone that ends by itself after 150 ms.
     */
    private void playTone(int tone) {
        playTone(tone, TONE_LENGTH_MS);
    }

    private void playTone(int tone, int durationMs) {
        // Tones are suppressed in silent and vibrate ringer modes and when the dial tone setting
        // is off.
        int ringerMode = mAudioManager.getRingerMode();
        if ((!mDTMFToneEnabled) || (ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                Log.w(TAG, "playTone: mToneGenerator == null, tone: " + tone);
                return;
            }
        }

        mToneGenerator.startTone(tone, durationMs);
    }

    /**
     * Only the invite dialog is handled. Unregistered users go to registration. A mobile number
     * whose contact is not an app user gets an invitation message; otherwise the invitation is
     * marked pending and StartChatActivity opens.
     */
    @Override
    public void onDialogPositiveButtonPressed(Class dialogClass) {
        if (dialogClass.equals(InviteContactDialogFragment.class)) {
            if (!mPreferencesManager.isUserRegistered()) {
                startActivity(new Intent(this, RegistrationActivity.class));
            } else {
                if (mCallRateInfo != null &&
                        mCallRateInfo.type.equals(CallRateInfo.LINE_TYPE.MOBILE.name())
                        && !mContact.isAstroUser) {
                    sendInvitationMessage();
                } else {
                    mPreferencesManager.setContactInvitationPending(true);
                    startActivity(new Intent(this, StartChatActivity.class));
                }
            }
        } else if (dialogClass.equals(NotEnoughCallCreditsDialogFragment.class)) {
        }
    }

    @Override
    public void onDialogNegativeButtonPressed(Class dialogClass) {
        // Declining the invite dialog also marks the invitation as pending.
        if (dialogClass.equals(InviteContactDialogFragment.class)) {
            mPreferencesManager.setContactInvitationPending(true);
        }
    }

    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {

        // Example: "+4366412345" becomes the suffix "4366412345", which matches a stored msisdn
        // such as "004366412345". Results are sorted by displayName.
        mPhoneNumber = mDigitsEditTxt.getText().toString();
        if (mDigitsEditTxt.getText().toString().startsWith("+")) {
            mPhoneNumber = mPhoneNumber.substring(1, mDigitsEditTxt.length());
        }
        Uri uri = AstroChatContentProvider.CONTENT_URI_ASTRO_CONTACTS;

        // msisdn ending with the typed number
        String selection = "msisdn LIKE ?";
        String[] selectionArgs = {"%" + mPhoneNumber};

        String[] projection = AstroChatContentProvider.ASTRO_CONTACTS_PROJECTION;

        return new CursorLoader(this, uri,
                projection, selection, selectionArgs, "displayName");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Contact, number and rate are cleared first, so nothing from an earlier lookup carries
        // over. When several contacts match, the first row in displayName order is used.
        mContact = null;
        mLastNumberDialed = EMPTY_NUMBER;
        mCallRateInfo = null;

        if (cursor == null || cursor.getCount() == 0) {
            mContactNameTxt.setText(EMPTY_NUMBER);
        } else {
            cursor.moveToFirst();
            mContact = AstroQueries.parseContact(cursor);
        }

        if (mContact != null) {
            mLastNumberDialed = mContact.msisdn;
            mContactNameTxt.setText(mContact.name);
        } else {
            // With no stored match, the typed text gets a country code and must pass the
            // international mobile check. A number that passes becomes a contact whose name and
            // msisdn are both that number.
            mLastNumberDialed = AstroChatUtils.insertCountryCodeToPhoneNumber(this, mDigitsEditTxt.getText().toString());
            if (!AstroChatUtils.isValidInternationalMobileNumber(mLastNumberDialed)) {
                mLastNumberDialed = EMPTY_NUMBER;
            } else {
                mContact = new Contact();
                mContact.name = mLastNumberDialed;
                mContact.msisdn = mLastNumberDialed;
            }
        }

        // The rate is requested only when a dialable number was found; TAG is passed as the
        // request tag.
        if (!mLastNumberDialed.isEmpty()) {
            JsonRequestManager.getInstance(this).createGetRateRequest(
                    createGetCallRateSuccessListener(),
                    createGetCallRateErrorListener(),
                    mLastNumberDialed, TAG);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Does nothing when the messaging service is not bound.
     */
    private void createMessagingRequest(Message message, String tag) {
        if (requestHandlingService != null) {
            requestHandlingService.createMessagingRequest(message, tag);
        }
    }


    /**
     * Reads "rates" as an array of [countryCode, rate, numberType] rows. It updates the row
     * matching the country code and number type when one exists, or inserts a new one, and
     * collects all of these into one batch.
     */
    private Response.Listener<JSONObject> getCallRatesRequestSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();

                try {
                    JSONArray arrayRate = response.getJSONArray("rates");
                    ContentValues callRateCV;
                    for (int i = 0; i < arrayRate.length(); i++) {

                        JSONArray arrayRateInfo = arrayRate.getJSONArray(i);
                        String countryCode = arrayRateInfo.getString(0);
                        int rate = arrayRateInfo.getInt(1);
                        String numberType = arrayRateInfo.getString(2);

                        callRateCV = new ContentValues();
                        callRateCV.put("countryCode", countryCode);
                        callRateCV.put("rate", rate);
                        callRateCV.put("numberType", numberType);

                        if (AstroQueries.callRateRecordExists(DialPadActivity.this, countryCode,
                                numberType)) {
                            contentProviderOperations.add(ContentProviderOperation.
                                    newUpdate(AstroChatContentProvider.CONTENT_URI_CALL_RATES)
                                    .withSelection("countryCode =? AND numberType=?",
                                            new String[] {countryCode, numberType})
                                    .withValues(callRateCV)
                                    .build());

                        } else {
                            contentProviderOperations.add(ContentProviderOperation.
                                    newInsert(AstroChatContentProvider.CONTENT_URI_CALL_RATES)
                                    .withValues(callRateCV)
                                    .build());
                        }
                    }
                    // All operations go to the provider in a single applyBatch. A JSON error
                    // earlier in the loop throws before this line, so no rows are written. Every
                    // exception is only printed.
                    getContentResolver().applyBatch("at.teltetia.android.db.contentprovider.AstroChatContentProvider",
                            contentProviderOperations);
                } catch (JSONException jsonEx) {
                    jsonEx.printStackTrace();
                } catch (RemoteException remoteExc) {
                    remoteExc.printStackTrace();
                } catch (OperationApplicationException operationExc) {
                    operationExc.printStackTrace();
                }
            }
        };
    }

    /**
     * Errors from the rate table download are ignored; the next onCreate checks the store again.
     */
    private Response.ErrorListener getCallRatesRequestErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
    }

    /**
     * Handles the rate for the current number: checks credits, works out the country and line
     * type, stores the rate, then updates the dial button and labels.
     */
    private Response.Listener<JSONObject> createGetCallRateSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing or non-integer "rate" goes to the outer JSONException catch, which
                    // leaves the screen unchanged.
                    int rate = response.getInt("rate");

                    try {
                        // Integer division in credits per rate: 250 credits at rate 100 gives 2,
                        // while 90 at rate 100 gives 0 and throws. The catch below then disables
                        // the dial button and shows the message. A rate of 0 makes this division
                        // throw ArithmeticException, which the catch only logs.
                        if (PreferencesManager.getInstance(DialPadActivity.this).getUserCredits() / rate < 1) {
                            throw new NotEnoughCreditsException(getResources().
                                    getString(R.string.toast_not_enough_credits_to_make_call));
                        }

                        String countryCode;
                        String lineType;

                        // The country code and line type come from the contact's msisdn, not from
                        // the response.
                        HashMap<String, Object> returnedValues = AstroChatUtils.getCountryCodeAndTypeFromPhoneNumber(mContact.msisdn);
                        countryCode = (String) returnedValues.get("countryCode");
                        lineType = (String) returnedValues.get("numberType");

                        // An unknown line type aborts through the generic catch, which only prints
                        // it, so the dial button keeps its previous state.
                        if (lineType.equalsIgnoreCase("Unknown")) {
                            throw new Exception("Unknown number numberType, can't call");
                        }


                        // A negative rate also aborts through the generic catch.
                        if (rate >= 0) {
                            boolean canCall;
                            int estimatedTime;
                            // Credits are read again here. For example, 250 credits at rate 100
                            // gives canCall true and an estimate of 2 minutes.
                            int credits = PreferencesManager.getInstance(DialPadActivity.this).getUserCredits();

                            if (credits / rate < 1) {
                                canCall = false;
                            } else {
                                canCall = true;
                            }

                            estimatedTime = credits / rate;
                            mCallRateInfo = new CallRateInfo();
                            mCallRateInfo.canCall = canCall;
                            mCallRateInfo.estimatedTime = estimatedTime;
                            mCallRateInfo.rate = rate;
                            mCallRateInfo.country = countryCode;
                            mCallRateInfo.type = lineType;

                            // Written to the local rate table so the rate is kept for this country
                            // and line type.
                            AstroDBOperations.upsertCallRate(DialPadActivity.this, mCallRateInfo);
                        } else {
                            throw new Exception("Invalid call rate value");
                        }

                        if (mCallRateInfo.rate != 0) {
                            mDialBtn.setEnabled(true);
                        } else {
                            mDialBtn.setEnabled(false);
                        }

                        if (mCallRateInfo != null) {
                            // An empty country hides the rate views and disables dial again,
                            // overriding the enable just above.
                            if (!mCallRateInfo.country.isEmpty()) {
                                mCountryNameTxt.setText(mCallRateInfo.country);
                                setButtonsVisible();
                            } else {
                                setButtonsInvisible();
                            }

                            // For example, a rate of 100 shows "100" followed by the
                            // credits-per-minute text, and the talk-time label fills the minutes
                            // format string with estimatedTime.
                            mChargeAmountTxt.setText(mCallRateInfo.rate + " " +
                                    getResources().getString(R.string.dialpad_credits_per_min));
                            mEstTalktimeTxt.setText(String.format(getResources().getString(R.string.dialpad_minutes),
                                    String.valueOf(mCallRateInfo.estimatedTime)));
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Only a credit shortfall disables dial and shows a toast; every other
                        // failure is only printed.
                        if (ex instanceof NotEnoughCreditsException) {
                            mDialBtn.setEnabled(false);
                            Toast.makeText(DialPadActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                } catch (JSONException exJson) {
                    exJson.printStackTrace();
                }
            }
        };
    }

    /**
     * Failures are ignored. mCallRateInfo stays null from onLoadFinished, so dialButtonPressed
     * does not start a call for this number.
     */
    private Response.ErrorListener createGetCallRateErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }
}
