package at.teltetia.android.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import at.teltetia.android.R;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.CallRateInfo;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Group;
import at.teltetia.android.data.Message;
import at.teltetia.android.data.PhoneNumber;
import at.teltetia.android.data.SharedContact;
import at.teltetia.android.data.SharedContactData;
import at.teltetia.android.data.utils.ModelsUtils;
import at.teltetia.android.gcm.GcmUtils;
import at.teltetia.android.registration.utils.RegistrationUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * App-wide static helpers. Phone numbers are handled as msisdns: "00" + country calling code +
 * national number, e.g. "00436641234567".
 */
public class AstroChatUtils {

    private static final String TAG = "AstroChatUtils";

    /**
     * Values of the "numberType" entry; the known ones are CallRateInfo.LINE_TYPE names, as stored
     * in the call rates table.
     */
    private static final String NUMBER_TYPE_UNKNOWN = "Unknown";

    /**
     * After registration the server replays the message history for this long. Errors in that
     * period are not shown to the user.
     */
    private static final long SINCH_HISTORY_PERIOD = 2 * DateUtils.MINUTE_IN_MILLIS;

    // Longest side, in pixels, of an image decoded by scaleDownImage
    private static final int MAX_IMAGE_SIDE = 1024;

    // Folder the received and sent images are saved in; AstroChatService checks paths for it
    private static final String ASTRO_FOLDER = "Astro Chat";

    // Location messages are sent as "LON: <longitude>-LAT: <latitude>"
    private static final Pattern LOCATION_PATTERN =
            Pattern.compile("LON:\\s*(-?[0-9.]+)\\s*-LAT:\\s*(-?[0-9.]+)");

    private static final Random sRandom = new Random();

    public static boolean hasInternetConnection(Context context) {
        return RegistrationUtils.hasInternetConnection(context);
    }

    public static String getCountryCallingCodeFromCountryCode(Context context, String countryIso) {
        return RegistrationUtils.getCountryCallingCode(context, countryIso);
    }

    public static boolean isGooglePlayServicesAvailable(Activity activity) {
        return GcmUtils.checkPlayServices(activity);
    }

    public static boolean isNumericSpace(String text) {
        return StringUtils.isNumericSpace(text);
    }

    /**
     * Same id as ChatBotManager.getBotConversationId: the bot conversation is keyed by the device.
     */
    public static String getBotDeviceId(Context context) {
        return "bot_" + PreferencesManager.getInstance(context).getUserDeviceId();
    }

    /**
     * The same msisdn always gets the same colour.
     */
    public static int getColorWithId(String msisdn) {
        return AvatarIconUtils.getColorForId(msisdn == null ? 0 : msisdn.hashCode());
    }

    public static int getRandomColor() {
        return AvatarIconUtils.getColorForId(sRandom.nextInt());
    }

    /**
     * Duration text, "mm:ss" below an hour and "h:mm:ss" from then on.
     */
    public static String convertMillisecondsToString(long millis) {
        long totalSeconds = Math.max(0, millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public static String getStringFromArrayList(ArrayList<String> list) {
        return list == null ? "" : TextUtils.join(", ", list);
    }

    /**
     * Returns the msisdn for a number in the user's country or in international form, or "" when
     * it cannot be read as a phone number.
     */
    public static String validatePhoneNumber(Context context, String phoneNumber) {
        String msisdn = toMsisdn(context, phoneNumber);
        return msisdn == null ? "" : msisdn;
    }

    /**
     * Like validatePhoneNumber, but a number that cannot be read is returned unchanged.
     */
    public static String insertCountryCodeToPhoneNumber(Context context, String phoneNumber) {
        String msisdn = toMsisdn(context, phoneNumber);
        return msisdn == null ? phoneNumber : msisdn;
    }

    public static boolean isValidInternationalMobileNumber(String msisdn) {
        Phonenumber.PhoneNumber number = parseInternational(msisdn);
        return number != null && CallRateInfo.LINE_TYPE.MOBILE.name().equals(
                getLineType(PhoneNumberUtil.getInstance().getNumberType(number)));
    }

    public static boolean isValidPhoneNumber(String countryIso, String phoneNumber) {
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            String region = countryIso == null ? "" : countryIso.toUpperCase(Locale.ENGLISH);
            return phoneUtil.isValidNumber(phoneUtil.parse(withPlusPrefix(phoneNumber), region));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * "00436641234567" gives "+43 664 1234567". Anything that is not an international number is
     * returned as it is.
     */
    public static String getInternationalFormattedNumber(String msisdn) {
        Phonenumber.PhoneNumber number = parseInternational(msisdn);
        if (number == null) {
            return msisdn == null ? "" : msisdn;
        }
        return PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    public static boolean isUserNamePhoneNumber(String name) {
        return looksLikePhoneNumber(name);
    }

    /**
     * True for digits and spaces, also written with the usual separators, e.g. "+43 (664) 123-45".
     */
    public static boolean checkStringIsNumericSpace(String phoneNumber) {
        return looksLikePhoneNumber(phoneNumber);
    }

    /**
     * Keys "countryCode" (calling code, e.g. "43", or "") and "numberType" (CallRateInfo.LINE_TYPE
     * name or "Unknown"), the values the call rates table is queried with.
     */
    public static HashMap<String, Object> getCountryCodeAndTypeFromPhoneNumber(String msisdn) {
        HashMap<String, Object> result = new HashMap<>();
        String countryCode = "";
        String numberType = NUMBER_TYPE_UNKNOWN;

        Phonenumber.PhoneNumber number = parseInternational(msisdn);
        if (number != null) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            countryCode = String.valueOf(number.getCountryCode());
            numberType = getLineType(phoneUtil.getNumberType(number));
        }
        result.put("countryCode", countryCode);
        result.put("numberType", numberType);
        return result;
    }

    public static PhoneNumber getCountryCodeAndTypeFromPhoneNumber(Context context, String msisdn) {
        PhoneNumber phoneNumber = new PhoneNumber();
        phoneNumber.setOriginalNumber(msisdn);
        phoneNumber.setFormattedNumber(msisdn);
        return getCountryCodeAndTypeFromPhoneNumber(context, phoneNumber);
    }

    /**
     * Fills calling code, country code and line type from the formatted number. Country and
     * calling code are "" when the number is not an international one.
     */
    public static PhoneNumber getCountryCodeAndTypeFromPhoneNumber(Context context, PhoneNumber phoneNumber) {
        HashMap<String, Object> entries = getCountryCodeAndTypeFromPhoneNumber(phoneNumber.getFormattedNumber());
        Phonenumber.PhoneNumber number = parseInternational(phoneNumber.getFormattedNumber());

        phoneNumber.setCallingCode(number == null ? "" : String.valueOf(number.getCountryCode()));
        String region = number == null ? null : PhoneNumberUtil.getInstance().getRegionCodeForNumber(number);
        phoneNumber.setCountryCode(region == null ? "" : region);
        phoneNumber.setDescription((String) entries.get("numberType"));
        return phoneNumber;
    }

    /**
     * Text for a group event. NORMAL gives the message text. Who acted is the admin: "You" when
     * the local user is the admin, otherwise the admin contact (or its number when null).
     */
    public static String getGroupActionByType(Context context, String eventAction, Group group, Message message, Contact admin, boolean isAdmin) {
        Group.GroupEventType type;
        try {
            type = Group.GroupEventType.valueOf(eventAction);
        } catch (Exception e) {
            // null or an action this version does not know
            return "";
        }
        String actor;
        if (isAdmin) {
            actor = context.getString(R.string.group_event_you);
        } else if (admin != null) {
            actor = getDisplayName(admin);
        } else {
            actor = getInternationalFormattedNumber(group.mAdminMsisdn);
        }
        String affected = group.mGroupEventPair == null ? "" : group.getEventAffected();
        String userMsisdn = PreferencesManager.getInstance(context).getUserMsisdn();
        boolean affectsMe = affected != null && affected.equals(userMsisdn);

        switch (type) {
            case NORMAL:
                return message == null || message.text == null ? "" : message.text;
            case CREATE_GROUP:
                return context.getString(R.string.group_event_created, actor, affected);
            case CHANGE_NAME:
                return context.getString(R.string.group_event_changed_name, actor, affected);
            case ADD_USER:
                return context.getString(R.string.group_event_added_user, actor,
                        affectsMe ? context.getString(R.string.group_event_you_object) : getMemberName(context, affected));
            case REMOVE_USER:
                return context.getString(R.string.group_event_removed_user, actor,
                        affectsMe ? context.getString(R.string.group_event_you_object) : getMemberName(context, affected));
            case LEFT_GROUP:
                return context.getString(R.string.group_event_left_group,
                        affectsMe ? context.getString(R.string.group_event_you) : getMemberName(context, affected));
            case MAKE_ADMIN_USER:
                return affectsMe ? context.getString(R.string.group_event_made_you_admin)
                        : context.getString(R.string.group_event_made_admin, getMemberName(context, affected));
            default:
                return "";
        }
    }

    /**
     * Returns a copy of the list without the user's own msisdn.
     */
    public static ArrayList<String> removeMySelfFromParticipants(Context context, ArrayList<String> participants) {
        ArrayList<String> others = new ArrayList<>();
        if (participants != null) {
            String userMsisdn = PreferencesManager.getInstance(context).getUserMsisdn();
            for (String participant : participants) {
                if (!participant.equals(userMsisdn)) {
                    others.add(participant);
                }
            }
        }
        return others;
    }

    /**
     * The telephony device id when READ_PHONE_STATE is granted and the system still hands it out,
     * otherwise ANDROID_ID.
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
            // newer releases throw a SecurityException for apps that are not privileged
            e.printStackTrace();
        }
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId == null ? "" : deviceId;
    }

    /**
     * True when BaseActivity stored a denial for the permission and it is still not granted.
     */
    public static boolean permissionExistsAndHasBeenDenied(Activity activity, String permission) {
        Integer state = PreferencesManager.getInstance(activity).getPermissionList().get(permission);
        return state != null && state == PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean sinchHistoryPeriodHasFinished(Context context) {
        long registeredAt = PreferencesManager.getInstance(context).getRegistrationCompletedTimestamp();
        return System.currentTimeMillis() - registeredAt > SINCH_HISTORY_PERIOD;
    }

    public static boolean isConnectedToWifi(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }

    /**
     * Turns the screen on for a few seconds so a new notification can be seen.
     */
    public static void wakeScreen(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
            wakeLock.acquire(5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isPlayStoreApk(Activity activity) {
        try {
            PackageManager packageManager = activity.getPackageManager();
            return "com.android.vending".equals(packageManager.getInstallerPackageName(activity.getPackageName()));
        } catch (Exception e) {
            return false;
        }
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Intrinsic size of the drawable, -1 when it has none.
     */
    public static int getHeightOfDrawable(Activity activity, int resId) {
        Drawable drawable = ContextCompat.getDrawable(activity, resId);
        return drawable == null ? -1 : drawable.getIntrinsicHeight();
    }

    public static int getWidthOfDrawable(Activity activity, int resId) {
        Drawable drawable = ContextCompat.getDrawable(activity, resId);
        return drawable == null ? -1 : drawable.getIntrinsicWidth();
    }

    public static Drawable getRoundDrawable(Context context, Bitmap bitmap) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        drawable.setCircular(true);
        return drawable;
    }

    /**
     * Decodes the image with its longer side cut down to at most MAX_IMAGE_SIDE (in powers of
     * two). Null when it cannot be read.
     */
    public static Bitmap scaleDownImage(Context context, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream input = openStream(context, uri);
            BitmapFactory.decodeStream(input, null, options);
            input.close();

            int sampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_IMAGE_SIDE) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            input = openStream(context, uri);
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Images already in the app folder keep their uri. Others are saved as JPEG under
     * "Astro Chat/<conversationId>/<messageId>.jpg" in the app's pictures folder, and the file uri
     * is returned; an existing file there is not written again. Null when saving fails.
     */
    public static String saveToExternalStorageOrReturnExistingPath(Context context, Bitmap bitmap, String conversationId, String messageId, Uri localUri, boolean isFromAstroFolder) {
        if (isFromAstroFolder && localUri != null) {
            return localUri.toString();
        }
        File base = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(new File(base, ASTRO_FOLDER), conversationId);
        File file = new File(dir, messageId + ".jpg");
        if (!file.exists()) {
            if (bitmap == null) {
                return null;
            }
            dir.mkdirs();
            try (FileOutputStream output = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return Uri.fromFile(file).toString();
    }

    public static LatLng getLatLngFromLocationMessage(Message message) {
        if (message == null || message.text == null) {
            return null;
        }
        Matcher matcher = LOCATION_PATTERN.matcher(message.text);
        if (!matcher.find()) {
            return null;
        }
        try {
            double longitude = Double.parseDouble(matcher.group(1));
            double latitude = Double.parseDouble(matcher.group(2));
            return new LatLng(latitude, longitude);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * One row per data item, for ContactsContract.Intents.Insert.DATA. Photo rows are left out
     * because their blob is not shared.
     */
    public static ArrayList<ContentValues> getSharedContactData(SharedContact sharedContact) {
        ArrayList<ContentValues> rows = new ArrayList<>();
        if (sharedContact.contactData == null) {
            return rows;
        }
        for (SharedContactData data : sharedContact.contactData) {
            if (data.mimetype == null || ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(data.mimetype)) {
                continue;
            }
            String[] values = {data.data1, data.data2, data.data3, data.data4, data.data5,
                    data.data6, data.data7, data.data8, data.data9, data.data10, data.data11,
                    data.data12, data.data13, data.data14, data.data15};
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.MIMETYPE, data.mimetype);
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null && !values[i].isEmpty()) {
                    row.put("data" + (i + 1), values[i]);
                }
            }
            rows.add(row);
        }
        return rows;
    }

    public static String getPhoneType(Context context, int phoneType) {
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), phoneType, "").toString();
    }

    /**
     * Name part of the first Google account, "" when there is none.
     */
    public static String getUserAccountName(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            if (accounts.length > 0) {
                return accounts[0].name.split("@")[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The date pattern the user types birthdates in: "MM-dd-yyyy" when the locale format puts
     * the month before the day, else "dd-MM-yyyy". Without a stored format the system order is
     * used.
     */
    public static String checkLocaleDateForm(Context context, String localeDateFormat) {
        String format = localeDateFormat;
        if (format == null || format.isEmpty()) {
            format = new String(DateFormat.getDateFormatOrder(context));
        }
        return isMonthFirst(format) ? "MM-dd-yyyy" : "dd-MM-yyyy";
    }

    /**
     * Birthdates go to the bot month first: a "dd-MM-yyyy" input is turned into "MM-dd-yyyy".
     */
    public static String refactorBirthdateFormat(String localeFormat, String input) {
        if (input == null || localeFormat == null || isMonthFirst(localeFormat)) {
            return input;
        }
        String[] parts = input.split("-");
        if (parts.length != 3) {
            return input;
        }
        return parts[1] + "-" + parts[0] + "-" + parts[2];
    }

    /**
     * The first word of what the user typed as name, without digits or punctuation.
     */
    public static String filterGivenName(Context context, String name) {
        if (name == null) {
            return "";
        }
        String cleaned = name.replaceAll("[^\\p{L}\\s'-]", " ").trim();
        return cleaned.isEmpty() ? "" : cleaned.split("\\s+")[0];
    }

    private static boolean isMonthFirst(String format) {
        int month = format.indexOf('M');
        int day = format.indexOf('d');
        return month >= 0 && (day < 0 || month < day);
    }

    private static boolean looksLikePhoneNumber(String text) {
        if (text == null) {
            return false;
        }
        String digits = text.replaceAll("[+()\\-/.]", "");
        return !StringUtils.isBlank(digits) && StringUtils.isNumericSpace(digits);
    }

    // "00" is the international prefix of a msisdn; libphonenumber reads it as "+"
    private static String withPlusPrefix(String number) {
        String trimmed = number.trim();
        return trimmed.startsWith("00") ? "+" + trimmed.substring(2) : trimmed;
    }

    private static Phonenumber.PhoneNumber parseInternational(String msisdn) {
        if (msisdn == null || msisdn.trim().isEmpty()) {
            return null;
        }
        try {
            return PhoneNumberUtil.getInstance().parse(withPlusPrefix(msisdn), "ZZ");
        } catch (NumberParseException e) {
            return null;
        }
    }

    // Null when the number cannot be read in the user's country or internationally
    private static String toMsisdn(Context context, String phoneNumber) {
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            return null;
        }
        try {
            String countryIso = PreferencesManager.getInstance(context).getUserCountryCode();
            return RegistrationUtils.getFormattedMsisdnZeros(countryIso, withPlusPrefix(phoneNumber));
        } catch (Exception e) {
            return null;
        }
    }

    private static String getLineType(PhoneNumberUtil.PhoneNumberType type) {
        switch (type) {
            case MOBILE:
            case FIXED_LINE_OR_MOBILE:
                return CallRateInfo.LINE_TYPE.MOBILE.name();
            case FIXED_LINE:
                return CallRateInfo.LINE_TYPE.FIXED.name();
            default:
                return NUMBER_TYPE_UNKNOWN;
        }
    }

    private static String getMemberName(Context context, String msisdn) {
        return getDisplayName(ModelsUtils.getContactOrCreateOne(context, msisdn));
    }

    private static String getDisplayName(Contact contact) {
        if (contact.name == null || contact.name.isEmpty() || isUserNamePhoneNumber(contact.name)) {
            return getInternationalFormattedNumber(contact.msisdn);
        }
        return contact.name;
    }

    private static InputStream openStream(Context context, Uri uri) throws IOException {
        if (uri.getScheme() == null) {
            return new FileInputStream(uri.getPath());
        }
        return context.getContentResolver().openInputStream(uri);
    }
}
