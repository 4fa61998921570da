/*
 * Lets the user preview an image and send it back to the caller. The image comes from one of three
 * sources chosen by the MEDIA_TYPE extra: a URI from chat shown as is, a gallery pick, or a camera
 * capture written into a new MediaStore entry. pickerLaunched, mImageUri and mSelectedImageUri are
 * saved across recreation, so a rebuilt activity shows the earlier result instead of launching the
 * picker again. onActivityResult stores the chosen URI in mSelectedImageUri and displays it. The
 * edit button passes that URI to the Adobe image editor, and the send button returns it in the
 * "uriExtra" result extra. A non-OK picker, camera or editor result finishes the activity, and for
 * the camera it first deletes the MediaStore entry made for the capture.
 */
package at.teltetia.android.ui.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Conversation;
import at.teltetia.android.ui.base.BaseActivity;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class PreviewImageActivity extends BaseActivity {

    /**
     * Extra key whose value must be one of the three PICK_IMAGE_ constants below.
     */
    public static final String MEDIA_TYPE = "mediaType";
    public static final String IMAGE_URI = "imageUri";
    public static final String MSISDN_EXTRA = "msisdnExtra";
    public static final String CONTACT_EXTRA = "contactExtra";
    public static final String PICK_IMAGE_FROM_CHAT = "pickImageFromChat";
    public static final String PICK_IMAGE_GALLERY = "pickImageGallery";
    public static final String PICK_IMAGE_CAMERA = "pickImageCamera";
    public static final String CONVERSATION_EXTRA = "conversationExtra";
    /**
     * Saved-state keys for the camera URI, the selected URI and the pickerLaunched flag.
     */
    public static final String IMAGESOURCE = "imagesource";
    public static final String SELECTEDIMAGESOURCE = "selectedimagesource";
    public static final String REOPENED = "REOPENED";

    private static final String TAG = "PreviewImageActivity";
    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    private static final int GALLERY = 1;
    private static final int CAMERA = 2;
    private static final int EDIT = 3;

    /**
     * MediaStore entry created before starting the camera; the camera writes its picture there.
     */
    private Uri mImageUri;
    /**
     * The image currently shown, edited and sent; null until a pick or capture succeeds.
     */
    private Uri mSelectedImageUri;

    private RelativeLayout mEditPhotoLayout;
    private Button mCancelButton;
    private Button mSendButton;
    private LinearLayout mButtonsLinear;
    private ImageView mImageView;
    private LinearLayout mShortcutButtonsLinear;
    /**
     * Set for chat images; initActionBar then uses the bare contact name as title.
     */
    boolean fromChat = false;

    /**
     * Prevents the gallery or camera from being launched a second time when the activity is
     * recreated.
     */
    boolean pickerLaunched = false;

    private Contact mContact;
    private Conversation mConversation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_image);

        if (savedInstanceState != null && savedInstanceState.containsKey(REOPENED)) {
            pickerLaunched = savedInstanceState.getBoolean(REOPENED);
            mImageUri = savedInstanceState.getParcelable(IMAGESOURCE);
            mSelectedImageUri = savedInstanceState.getParcelable(SELECTEDIMAGESOURCE);
        }

        Log.d(TAG, "ACTIVITY CREATED:" + getCallingActivity() + " , iscalled" + pickerLaunched);

        mImageView = (ImageView) findViewById(R.id.preview_imageview);

        mCancelButton = (Button) findViewById(R.id.preview_action_cancel);
        mCancelButton.setOnClickListener(setupCancelOnClickListener());

        mEditPhotoLayout = (RelativeLayout) findViewById(R.id.edit_photo_linear);
        mEditPhotoLayout.setOnClickListener(setupEditPhotoOnClickListener());

        mSendButton = (Button) findViewById(R.id.preview_action_send);
        mSendButton.setOnClickListener(setupSendOnClickListener());
        mButtonsLinear = (LinearLayout) findViewById(R.id.preview_action_buttons_linear);
        mShortcutButtonsLinear = (LinearLayout) findViewById(R.id.preview_action_shortcut_buttons_linear);

        Intent intent = getIntent();
        Bundle imageInfo = intent.getExtras();

        // Without extras nothing is loaded. mediaType must be present, because a switch on a null
        // String throws NullPointerException.
        if (imageInfo != null) {
            String mediaType = imageInfo.getString(MEDIA_TYPE);
            mContact = imageInfo.getParcelable(CONTACT_EXTRA);
            mConversation = imageInfo.getParcelable(CONVERSATION_EXTRA);
            switch (mediaType) {
                case PICK_IMAGE_FROM_CHAT:
                    // Chat images only get a preview: the action and shortcut buttons stay hidden.
                    mButtonsLinear.setVisibility(View.GONE);
                    mShortcutButtonsLinear.setVisibility(View.GONE);
                    Uri uri = Uri.parse(imageInfo.getString(IMAGE_URI));
                    Glide.with(this)
                            .load(uri)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .crossFade()
                            .into(mImageView);

                    fromChat = true;
                    break;
                case PICK_IMAGE_GALLERY:
                    if (!pickerLaunched) {
                        pickerLaunched = true;
                        if (Build.VERSION.SDK_INT >= 19) {
                            Intent intentclick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intentclick, GALLERY);
                        } else {
                            Intent intentclick = new Intent();
                            intentclick.setType("image/*");
                            intentclick.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intentclick, "Select Picture"), GALLERY);
                        }
                    } else {
                        // After recreation the earlier gallery result is shown again instead of
                        // reopening the picker.
                        if (mSelectedImageUri != null) {
                            loadGlideWithUri(mSelectedImageUri, true);
                        }
                    }
                    break;
                case PICK_IMAGE_CAMERA:
                    if (!pickerLaunched) {
                        pickerLaunched = true;

                        // mConversation must be present here, since its id is stored with the new
                        // MediaStore row.
                        mImageUri = saveImageWithConversationID(mConversation.id);
                        Intent intenti = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intenti.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                        intenti.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                        startActivityForResult(intenti, CAMERA);
                    } else {
                        // loadGlideWithUri uses mImageUri only for its null check; what it
                        // displays is mSelectedImageUri.
                        if (mImageUri != null) {
                            loadGlideWithUri(mImageUri, true);
                        }
                    }
                    break;
            }
        }

        initActionBar();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "onSaveInstanceState:" + getCallingActivity() + " , iscalled" + pickerLaunched);
        // Saved so onCreate can tell that a picker already ran and can redisplay its result.
        savedInstanceState.putBoolean(REOPENED, pickerLaunched);
        savedInstanceState.putParcelable(IMAGESOURCE, mImageUri);
        savedInstanceState.putParcelable(SELECTEDIMAGESOURCE, mSelectedImageUri);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "PHOTO RESPONSE:" + getCallingActivity() + " , iscalled" + pickerLaunched);
        // Cleared first, so a gallery pick that yields no URI leaves nothing selected.
        Uri previousUri = mSelectedImageUri;
        mSelectedImageUri = null;
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case GALLERY:
                    // When the pick returns no data URI, mSelectedImageUri stays null and
                    // loadGlideWithUri does nothing.
                    if (data.getData() != null) {
                        mSelectedImageUri = data.getData();
                        // Google Photos URIs can carry the real content URI inside a path segment,
                        // which getContentPathFromList pulls out.
                        if (isGooglePhotosUri(mSelectedImageUri.getAuthority())) {
                            mSelectedImageUri = getContentPathFromList(mSelectedImageUri);
                        }
                    }
                    loadGlideWithUri(mSelectedImageUri, true);
                    break;
                case CAMERA:
                    if (resultCode == RESULT_CANCELED) {
                        Toast.makeText(this, getResources().getString(R.string.activity_previewimage_not_taken_img), Toast.LENGTH_SHORT).show();
                    } else {
                        // The camera wrote to mImageUri, so that entry becomes the selection.
                        mSelectedImageUri = mImageUri;
                        loadGlideWithUri(mSelectedImageUri, true);
                    }
                    break;
                case EDIT:
                    // An editor result without data keeps the previously selected image; it is
                    // shown without cropping.
                    if (data != null && data.getData() != null) {
                        mSelectedImageUri = data.getData();
                    } else {
                        mSelectedImageUri = previousUri;
                    }
                    loadGlideWithUri(mSelectedImageUri, false);
                    break;
            }
        } else {
            // Any non-OK result closes the screen; after a camera request the MediaStore row
            // inserted before launch is deleted first.
            if (requestCode == CAMERA && mImageUri != null) {
                getContentResolver().delete(mImageUri, null, null);
            }
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean bResult;

        switch (menuItem.getItemId()) {
            // When the home button is pressed, just finish this activity
            case android.R.id.home: {
                finish();
                bResult = true;
                break;
            }
            default:
                bResult = super.onOptionsItemSelected(menuItem);
                break;
        }

        return bResult;
    }


    @Override
    protected void onServiceBound() {
        //NOTHING TO DO HERE
    }

    @Override
    protected void handlePermissionResult(int requestCode, int result) {
        //NOTHING TO DO HERE
    }

    @Override
    protected void onNetworkStateChanged(boolean isConnected) {
        if (!isConnected) {
            Toast.makeText(this, R.string.no_internet_connection_warning, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param id ID of the conversation the image belongs to
     * @return uri of stored image
     */
    private Uri saveImageWithConversationID(String id) {
        // Inserts an external MediaStore image row with an empty title, the conversation id as
        // description and the current time as date taken, and returns its content URI as the
        // camera's output target.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "");
        values.put(MediaStore.Images.Media.DESCRIPTION, id);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Compares the authority with the Google Photos provider ignoring case; a null authority gives
     * false.
     */
    public static boolean isGooglePhotosUri(String authority) {
        return "com.google.android.apps.photos.contentprovider".equalsIgnoreCase(authority);
    }

    private Uri getContentPathFromList(Uri filename) {
        if (filename != null && filename.getPathSegments().size() != 0) {
            for (int index = 0; index < filename.getPathSegments().size(); index++) {
                String path = filename.getPathSegments().get(index);
                if (path.startsWith("content://")) {
                    filename = Uri.parse(path);
                    break;
                }
            }
        }
        return filename;
    }

    private void initActionBar() {
        try {
            // An exception here, for example from a missing contact, is caught and printed so the
            // window styling below still runs.
            String title = fromChat ? mContact.name : String.format(getResources().getString(R.string.activity_previewimage_title), mContact.name);
            setActionBarTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        } catch (Exception e) {
            e.printStackTrace();
        }


        // From Lollipop the status bar and action bar get the dark preview colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.preview_background));
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xff2B2B2B));
        }
    }

    /**
     * uri only decides whether anything happens; the image loaded is always mSelectedImageUri.
     * With crop false it is set directly on the view (used after editing); otherwise Glide shows
     * it center-cropped without disk caching, and then the buttons are made visible.
     */
    private void loadGlideWithUri(Uri uri, boolean crop) {
        if (uri != null) {
            try {
                if (!crop) {
                    mImageView.setImageURI(mSelectedImageUri);
                } else {
                    Glide.with(this)
                            .load(mSelectedImageUri)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .centerCrop()
                            .crossFade()
                            .into(mImageView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mImageView != null) {
                mButtonsLinear.setVisibility(View.VISIBLE);
                mShortcutButtonsLinear.setVisibility(View.VISIBLE);
            }
        }
    }

    private View.OnClickListener setupCancelOnClickListener() {
        // Cancelling finishes without setting a result.
        return v -> finish();
    }

    private View.OnClickListener setupSendOnClickListener() {
        // Returns the selection as a string with RESULT_OK; mSelectedImageUri must be non-null
        // here, or toString throws.
        return v -> {
            Intent data = new Intent();
            data.putExtra("uriExtra", mSelectedImageUri.toString());
            setResult(RESULT_OK, data);
            finish();
        };
    }

    private View.OnClickListener setupEditPhotoOnClickListener() {
        // Opens the Adobe editor on the current selection; its result comes back under the EDIT
        // request code.
        return v -> {
            AdobeImageIntent.Builder builder = new AdobeImageIntent.Builder(this);
            Intent intentEdit = builder.setData(mSelectedImageUri).build();
            startActivityForResult(intentEdit, EDIT);
        };
    }
}
