/*
 * Covers each kind of media message in a chat, in both directions. The test picks or records the
 * item through the app's real screens and reads what the other phone's socket receives. That phone
 * then sends one back, and the test checks that it is stored, downloaded where it has a file, and
 * opened correctly from its chat row. setUp registers both numbers, allows mobile data, grants
 * storage, camera, audio and location permissions, and starts the chat service. It then connects
 * the other phone, which sends FETCH with its number and queues every pulled message that has
 * text.
 */
package at.teltetia.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import at.teltetia.android.AppHost;
import at.teltetia.android.R;
import at.teltetia.android.adapter.ChatAdapter;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Message;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.service.AstroChatService;
import at.teltetia.android.util.DateTimeUtils;
import at.teltetia.android.view.CustomControlButton;

import com.adobe.creativesdk.aviary.AdobeImageEditorActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Media messages between this app's user and another phone, which talks to the server over its own socket. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityMediaTest {

    private final String me = AppHost.newMsisdn();
    /**
     * Seven digits after a seven-character prefix, varying with the clock. For a non-negative
     * nanoTime the digits run from 1000000 to 9998998.
     */
    private final String other = "0043676" + (1000000 + ((System.nanoTime() / 7) % 8999999));
    private String otherToken;
    private Application app;
    private Socket phone;
    /**
     * A blocking queue, so receivedByPhone can take messages in arrival order while the socket's
     * thread adds them.
     */
    private final LinkedBlockingQueue<JSONObject> pulled = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        app = AppHost.bindServices();
        AppHost.registerThisApp(me);
        otherToken = AppHost.registerElsewhere(other);
        PreferencesManager.getInstance(app).setMobiledataEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppHost.startChatService();
        phone = IO.socket(AppHost.server());
        // Only PULL payloads with a text field are queued, and all others are dropped.
        phone.on("PULL", args -> {
            JSONObject message = (JSONObject) args[0];
            if (message.has("text")) {
                pulled.add(message);
            }
        });
        // Each time the socket connects, it sends FETCH with the other phone's number.
        phone.on(Socket.EVENT_CONNECT, args -> phone.emit("FETCH", other));
        phone.connect();
        // Allows up to 20 seconds for the socket to connect before the test fails.
        assertTrue(AppHost.idleUntil(phone::connected, 20000));
    }

    @After
    public void tearDown() {
        phone.close();
    }

    /** The chat with the other phone's user, opened from the contacts as the app opens it. */
    private ChatActivity openChat() {
        Contact contact = new Contact("Anna", "mobile", null, null, null, other, other, true, 9, null, false);
        AstroDBOperations.insertAstroContact(app, contact);
        Intent intent = new Intent(app, ChatActivity.class).putExtra("contactMsisdn", contact);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        AppHost.idleFor(200);
        return chat;
    }

    /**
     * Opens the attach menu from the toolbar, then clicks the popup row whose menu item id
     * matches. The popup is taken as the latest one Robolectric recorded, so it must be the attach
     * menu.
     */
    private void attach(ChatActivity chat, int item) {
        chat.onOptionsItemSelected(((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_attach_file));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        // Makes the list build its rows, so items can be read and clicked.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == item) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // Reached only when no row in the popup carries the requested id.
        throw new AssertionError("no attach item " + item);
    }

    /** The next message the other phone receives. */
    private JSONObject receivedByPhone() {
        // The one-slot array lets the lambda hand out what it polled. The 30-second limit covers
        // upload and relay through the server.
        JSONObject[] got = new JSONObject[1];
        assertTrue("nothing reached the other phone", AppHost.idleUntil(() -> (got[0] = pulled.poll()) != null, 30000));
        return got[0];
    }

    /** The other phone sends a message to this app's user in the conversation; returns its id. */
    private String sendFromPhone(String conversationId, String type, String text, String url, String previewUrl, int duration) {
        String id = UUID.randomUUID().toString();
        phone.emit("PUSH", new Message(false, other, new ArrayList<>(Collections.singletonList(me)), type, text, id,
                conversationId, DateTimeUtils.getJavaScriptFriendlyDateString(), "PENDING", url, previewUrl, "", duration).toJson());
        return id;
    }

    /** The received message once it is stored with a local copy of its file. */
    private Message awaitDownloaded(String id) {
        Message[] stored = new Message[1];
        // Waits up to 15 seconds for all three conditions together: stored, a non-empty local
        // path, and no longer pending.
        assertTrue("not downloaded", AppHost.idleUntil(() -> (stored[0] = AstroQueries.queryMessage(app, id)) != null
                && !stored[0].localPathUri.isEmpty() && !stored[0].isPending(), 15000));
        return stored[0];
    }

    /** The view with the id in the chat's row of the message. */
    private View inChat(ChatActivity chat, String messageId, int id) {
        ListView list = (ListView) chat.findViewById(R.id.activity_chat_listView);
        // Lets pending adapter updates land before rows are built.
        AppHost.idleFor(300);
        shadowOf(list).populateItems();
        // Only laid-out children are searched, so the message must be among the rows currently
        // built.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The adapter maps each row's tag back to the message it shows.
            if (((ChatAdapter) list.getAdapter()).getMessageByViewHolderTag(row.getTag()).id.equals(messageId)) {
                return row.findViewById(id);
            }
        }
        throw new AssertionError("no row shows message " + messageId);
    }

    /**
     * A photo goes from the gallery through the preview and editor screens to the other phone, and
     * a photo sent back opens full screen and can be shared.
     */
    @Test
    public void imageFromGalleryIsEditedUploadedPushedAndAReceivedOneOpensFullScreen() throws Exception {
        // A 64×48 JPEG written with ImageIO serves as the image picked from the gallery.
        File jpeg = new File(app.getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ChatActivity chat = openChat();

        attach(chat, R.id.item_attach_photo_gallery);
        // The gallery item opens PreviewImageActivity, which itself starts the gallery pick with
        // ACTION_PICK.
        Intent preview = shadowOf(chat).getNextStartedActivity();
        PreviewImageActivity previewActivity = Robolectric.buildActivity(PreviewImageActivity.class, preview).setup().get();
        Intent gallery = shadowOf(previewActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(previewActivity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        previewActivity.findViewById(R.id.edit_photo_linear).performClick();
        Intent edit = shadowOf(previewActivity).getNextStartedActivity();
        // The editor is only created, never driven. Whatever result code and intent it holds are
        // passed back to the preview.
        Activity editor = Robolectric.buildActivity(AdobeImageEditorActivity.class, edit).create().get();
        shadowOf(previewActivity).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        previewActivity.findViewById(R.id.preview_action_send).performClick();
        // Hands the preview's send result back to the chat under its original request intent,
        // which leads to the upload and push.
        shadowOf(chat).receiveResult(preview, shadowOf(previewActivity).getResultCode(), shadowOf(previewActivity).getResultIntent());

        JSONObject sent = receivedByPhone();
        assertEquals("MEDIA", sent.getString("type"));
        // The preview url points at the server's files area. The full file must have the same byte
        // count as the picked JPEG.
        assertTrue(sent.getString("preview_url").startsWith(AppHost.server() + "/files/"));
        assertEquals(jpeg.length(), new URL(sent.getString("url")).openStream().readAllBytes().length);

        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The other phone uploads a 32×32 JPEG as base64 in JSON with its own token and gets back
        // a url and a preview url.
        JSONObject urls = AppHost.http("POST", "/api/uploads", new JSONObject().put("image",
                Base64.encodeToString(photo.toByteArray(), Base64.NO_WRAP)).toString(), otherToken);
        // Replies in the conversation the first message created, using the returned urls.
        String id = sendFromPhone(sent.getString("conversationId"), "MEDIA", "photo", urls.getString("url"), urls.getString("preview_url"), 0);
        Message received = awaitDownloaded(id);
        assertTrue(new File(Uri.parse(received.localPathUri).getPath()).length() > 0);

        // Tapping the image starts the full-screen pager, selected on the received file.
        inChat(chat, id, R.id.row_custom_imageview_container).performClick();
        Intent pager = shadowOf(chat).getNextStartedActivity();
        assertEquals(received.localPathUri, pager.getStringExtra("extraSelectedImgUri"));
        ViewPagerPreviewActivity viewer = Robolectric.buildActivity(ViewPagerPreviewActivity.class, pager).setup().get();
        ViewPager pages = (ViewPager) viewer.findViewById(R.id.view_pager_preview);
        // The conversation holds two images, the sent one and then the received one, so the pager
        // opens on page 1.
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());

        // A long click selects the message for the photo share action. The share starts a chooser
        // whose wrapped intent is ACTION_SEND with the local file.
        inChat(chat, id, R.id.row_custom_imageview_container).performLongClick();
        chat.findViewById(R.id.ic_action_photo_share).performClick();
        Intent share = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(received.localPathUri, share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    /**
     * An editor result of RESULT_OK with an empty intent carries no image, so the preview keeps
     * the picked file's uri for sending.
     */
    @Test
    public void editorDoneWithoutAnImageKeepsThePickedOneForSend() throws Exception {
        File jpeg = new File(app.getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ChatActivity chat = openChat();
        attach(chat, R.id.item_attach_photo_gallery);
        PreviewImageActivity previewActivity = Robolectric.buildActivity(PreviewImageActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        Intent gallery = shadowOf(previewActivity).getNextStartedActivity();
        shadowOf(previewActivity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        previewActivity.findViewById(R.id.edit_photo_linear).performClick();
        shadowOf(previewActivity).receiveResult(shadowOf(previewActivity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());

        previewActivity.findViewById(R.id.preview_action_send).performClick();
        assertEquals(Uri.fromFile(jpeg).toString(), shadowOf(previewActivity).getResultIntent().getStringExtra("uriExtra"));
    }

    @Test
    public void voiceMessageIsRecordedSentAndAReceivedOnePlays() throws Exception {
        // External storage is reported as mounted before recording starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChatActivity chat = openChat();
        View mic = chat.findViewById(R.id.activity_chat_microphone_button);
        // Pressing the mic starts recording. The recorder is read from the activity's
        // mMediaRecorder field.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        MediaRecorder recorder = ReflectionHelpers.getField(chat, "mMediaRecorder");
        assertTrue(AppHost.idleUntil(() -> shadowOf(recorder).getState() == ShadowMediaRecorder.STATE_RECORDING, 5000));
        // what the microphone recorded
        String path = shadowOf(recorder).getOutputPath();
        Files.write(new File(path).toPath(), "voice".getBytes());
        // Registers a 2000 ms duration for the file, which the sent message then reports.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(chat, Uri.parse(path)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // Releasing the mic ends the recording. The 600 ms of main-looper time lets the delayed
        // steps that send it run.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        JSONObject sent = receivedByPhone();
        assertEquals("VOICE", sent.getString("type"));
        assertEquals(2000, sent.getInt("duration"));
        // The uploaded file holds exactly the bytes written as the recording.
        assertEquals("voice", new String(new URL(sent.getString("url")).openStream().readAllBytes()));

        String url = AppHost.http("POST", "/api/voice-messages", "hello", otherToken).getString("url");
        String id = sendFromPhone(sent.getString("conversationId"), "VOICE", "", url, "", 3000);
        Message received = awaitDownloaded(id);
        // Gives the media player a 3000 ms length for the downloaded file, so playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chat, Uri.parse(received.localPathUri)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        CustomControlButton play = (CustomControlButton) inChat(chat, id, R.id.custom_voice_control_btn);
        play.performClick();
        // The button reports playing right after the click.
        assertTrue(play.getIsPlaying());
    }

    @Test
    public void pdfIsPickedSentAndAReceivedOneIsDownloadedAndOpened() throws Exception {
        File pdf = new File(app.getCacheDir(), "report.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 report".getBytes());
        ChatActivity chat = openChat();
        attach(chat, R.id.item_attach_send_pdf);
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        // The chooser result with the file's uri sends it, and the file name becomes the message
        // text.
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));

        JSONObject sent = receivedByPhone();
        assertEquals("PDF", sent.getString("type"));
        assertEquals("report.pdf", sent.getString("text"));
        assertEquals("%PDF-1.4 report", new String(new URL(sent.getString("url")).openStream().readAllBytes()));

        // The other phone uploads its reply file and sends it with the name reply.pdf.
        String url = AppHost.http("POST", "/api/send-file", "%PDF-1.4 reply", otherToken).getString("url");
        String id = sendFromPhone(sent.getString("conversationId"), "PDF", "reply.pdf", url, "", 0);
        Message received = awaitDownloaded(id);
        // For PDFs, localPathUri is read as a plain file path.
        assertEquals("%PDF-1.4 reply", new String(Files.readAllBytes(new File(received.localPathUri).toPath())));
        inChat(chat, id, R.id.row_custom_contactview_container).performClick();
        // Tapping the row starts a chooser wrapping a view intent of type application/pdf for the
        // downloaded file.
        Intent open = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", open.getType());
        assertEquals(received.localPathUri, open.getData().getPath());
    }

    @Test
    public void locationIsSharedAndAReceivedOneOpensTheMap() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is turned on and reports a fixed last-known position, which the share screen sends.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.2082);
        here.setLongitude(16.3738);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // a maps app that opens geo: links
        ComponentName maps = new ComponentName("org.example.maps", "org.example.maps.Map");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        // Gives the added maps activity a VIEW filter for geo: links, so the chat's open intent
        // has an activity to resolve to.
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);

        ChatActivity chat = openChat();
        attach(chat, R.id.item_attach_send_location);
        Intent share = shadowOf(chat).getNextStartedActivity();
        ShareUserLocationActivity locate = Robolectric.buildActivity(ShareUserLocationActivity.class, share).setup().get();
        locate.findViewById(R.id.share_location_send_button).performClick();
        // Hands the location screen's result to the chat under its request intent.
        shadowOf(chat).receiveResult(share, shadowOf(locate).getResultCode(), shadowOf(locate).getResultIntent());

        JSONObject sent = receivedByPhone();
        assertEquals("LOCATION", sent.getString("type"));
        // The text puts longitude first: longitude 16.3738 and latitude 48.2082 are sent as "LON:
        // 16.3738-LAT: 48.2082".
        assertEquals("LON: 16.3738-LAT: 48.2082", sent.getString("text"));

        String id = sendFromPhone(sent.getString("conversationId"), "LOCATION", "LON: 2.2945-LAT: 48.8584", "", "", 0);
        assertTrue(AppHost.idleUntil(() -> AstroQueries.queryMessage(app, id) != null, 15000));
        inChat(chat, id, R.id.row_custom_imageview_container).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        // The map link reverses the text's order into geo:lat,lon. "LON: 2.2945-LAT: 48.8584"
        // becomes geo:48.8584,2.2945, and anything after "?" is ignored here.
        assertEquals("geo:48.8584,2.2945", open.getData().toString().split("\\?")[0]);
    }

    @Test
    public void contactCardIsSentAndAReceivedOneIsSavedToThePhonebook() throws Exception {
        // Registers the Phonebook provider below under the contacts authority, so the picked
        // contact resolves to Berta Huber.
        Robolectric.buildContentProvider(Phonebook.class).create(ContactsContract.AUTHORITY);
        ChatActivity chat = openChat();
        attach(chat, R.id.item_attach_send_contact);
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Contact 7 is picked, but the provider answers every contact query with Berta whatever
        // the id.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));

        JSONObject sent = receivedByPhone();
        assertEquals("VCARD", sent.getString("type"));
        // The card is JSON built from the provider's cursors: contactName plus contactData rows
        // with mimetype and data1.
        JSONObject card = new JSONObject(sent.getString("text"));
        assertEquals("Berta Huber", card.getString("contactName"));
        JSONObject row = card.getJSONArray("contactData").getJSONObject(0);
        assertEquals(Phone.CONTENT_ITEM_TYPE, row.getString("mimetype"));
        assertEquals("+436641234567", row.getString("data1"));

        // Sends the card back under another name, so the saved contact shows it came from the
        // received message.
        card.put("contactName", "Carl Maier");
        String id = sendFromPhone(sent.getString("conversationId"), "VCARD", card.toString(), "", "", 0);
        assertTrue(AppHost.idleUntil(() -> AstroQueries.queryMessage(app, id) != null, 15000));
        inChat(chat, id, R.id.row_custom_contactview_container).performClick();
        Intent save = shadowOf(chat).getNextStartedActivity();
        // Tapping a received card opens insert-or-edit with the card's name and its data rows as
        // ContentValues.
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, save.getAction());
        assertEquals("Carl Maier", save.getStringExtra(ContactsContract.Intents.Insert.NAME));
        ArrayList<ContentValues> data = save.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
        assertEquals(Phone.CONTENT_ITEM_TYPE, data.get(0).getAsString(ContactsContract.Data.MIMETYPE));
        assertEquals("+436641234567", data.get(0).getAsString("data1"));
    }

    @Test
    public void cameraButtonOpensTheCameraEvenAfterAGalleryPick() {
        ChatActivity chat = openChat();
        attach(chat, R.id.item_attach_photo_gallery);
        assertEquals("pickImageGallery", shadowOf(chat).getNextStartedActivity().getStringExtra("mediaType"));
        // After a gallery pick, the attach button in the chat bar still opens the preview in
        // camera mode.
        chat.findViewById(R.id.activity_chat_attach_linear).performClick();
        assertEquals("pickImageCamera", shadowOf(chat).getNextStartedActivity().getStringExtra("mediaType"));
    }

    @Test
    public void slidingTheMicAwayDropsTheRecording() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChatActivity chat = openChat();
        View mic = chat.findViewById(R.id.activity_chat_microphone_button);
        // Pressed at x 300, then moved to x 0 before release: sliding the finger away cancels the
        // recording.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        MediaRecorder recorder = ReflectionHelpers.getField(chat, "mMediaRecorder");
        assertTrue(AppHost.idleUntil(() -> shadowOf(recorder).getState() == ShadowMediaRecorder.STATE_RECORDING, 5000));
        File recording = new File(shadowOf(recorder).getOutputPath());
        Files.write(recording.toPath(), "voice".getBytes());
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(chat, Uri.parse(recording.getPath())),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 10, 0));
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The cancelled recording's file is deleted.
        assertTrue(!recording.exists());
        // After a further second with nothing pulled, no message was sent.
        AppHost.idleFor(1000);
        assertTrue(pulled.isEmpty());
    }

    @Test
    public void withLocationServicesOffTheUserIsAskedToTurnThemOn() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ShareUserLocationActivity locate = Robolectric.buildActivity(ShareUserLocationActivity.class).setup().get();
        // With both providers off, the screen shows a dialog under this tag. Its positive button
        // opens the location settings.
        DialogFragment dialog = (DialogFragment)
                locate.getSupportFragmentManager().findFragmentByTag("GrandLocationServicesAccessDialog");
        assertNotNull(dialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(locate).getNextStartedActivity().getAction());
    }

    /** The phonebook with one contact, Berta Huber, who has one mobile number. */
    public static class Phonebook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers by path: phone numbers, data rows, and contacts for anything else.
            String path = uri.getPath();
            MatrixCursor cursor;
            // Tested before the plain /data prefix, which would also match these paths.
            if (path.startsWith("/data/phones")) {
                cursor = new MatrixCursor(new String[]{Phone.NUMBER});
                cursor.addRow(new Object[]{"+436641234567"});
            } else if (path.startsWith("/data")) {
                cursor = new MatrixCursor(projection);
                // Fills the first four projected columns with id, mimetype, number and mobile
                // type, so the caller's projection needs at least four columns. Any further
                // columns stay null.
                Object[] row = new Object[projection.length];
                row[0] = "11";
                row[1] = Phone.CONTENT_ITEM_TYPE;
                row[2] = "+436641234567";
                row[3] = String.valueOf(Phone.TYPE_MOBILE);
                cursor.addRow(row);
            } else {
                cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                // Every other query, whatever the id, returns Berta with a lookup key, no photo
                // and a phone number.
                cursor.addRow(new Object[]{"berta", "Berta Huber", null, "1"});
            }
            return cursor;
        }

        /**
         * onCreate returns true, so the provider counts as loaded. getType and the write methods
         * return null or 0 and change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
