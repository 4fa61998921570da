/*
 * Provides static helpers for registration: English country names from the ISO list, SIM and
 * operator details from TelephonyManager, calling codes from the CountryCodes string array, a
 * connectivity check and libphonenumber normalisation. The country-name methods set the
 * process-wide default locale to English, and later Locale.getDefault() callers see that change
 * too. The names from getCountryNames are what the two display-name lookups match against.
 */
package at.teltetia.android.registration.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import at.teltetia.android.R;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RegistrationUtils {
	public static ArrayList<String> getCountryNames() {
		// Also sets the display locale, so getDisplayCountry returns English names.
		Locale.setDefault(Locale.ENGLISH);
		String[] locales = Locale.getISOCountries();
		ArrayList<String> countries = new ArrayList<>();

		for (String countryCode2Digit : locales) {
			Locale obj = new Locale("English", countryCode2Digit);
			countries.add(obj.getDisplayCountry());
		}
		return countries;
	}
	
	public static final String USER_NETWORK_INFO_COUNTRY_MCC = "MCC";
    public static final String USER_NETWORK_INFO_COUNTRY_MNC = "MNC";
    public static final String USER_NETWORK_INFO_COUNTRY_CODE = "countryCode";
    public static final String USER_NETWORK_INFO_OPERATOR = "operator";
    public static final String USER_NETWORK_INFO_OPERATOR_NAME = "operatorName";
	
	/**
	 * Adds only the keys whose values could be read, and returns null rather than an empty map
	 * when nothing was read.
	 */
	public static Map<String, String> getUserNetworkInfo(Context context) {
		TelephonyManager telefonManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		Map<String, String> telcoMap = new HashMap<String, String>();

		if (telefonManager.getNetworkOperatorName() != null && !telefonManager.getNetworkOperatorName().isEmpty())
			telcoMap.put(USER_NETWORK_INFO_OPERATOR_NAME, telefonManager.getNetworkOperatorName());

		if (telefonManager.getSimCountryIso() != null && !telefonManager.getSimCountryIso().isEmpty())
			telcoMap.put(USER_NETWORK_INFO_COUNTRY_CODE, telefonManager.getSimCountryIso().toUpperCase());
		
		String networkOperator = telefonManager.getNetworkOperator();

		if (telefonManager.getNetworkOperator() != null && !telefonManager.getNetworkOperator().isEmpty())
			telcoMap.put(USER_NETWORK_INFO_OPERATOR, networkOperator);

		try {
            // The warning toast appears only for a null operator string; an empty string shows
            // nothing.
            if (networkOperator != null) {
                // The first three digits become the MCC and the rest the MNC, each parsed as an
                // integer so leading zeros are dropped: "23201" gives MCC "232" and MNC "1". Three
                // characters or fewer add neither key.
                if(networkOperator.length() > 3){
                    telcoMap.put(USER_NETWORK_INFO_COUNTRY_MCC, String.valueOf(Integer.parseInt(networkOperator.substring(0, 3))));
                    telcoMap.put(USER_NETWORK_INFO_COUNTRY_MNC, String.valueOf(Integer.parseInt(networkOperator.substring(3))));
                }
            } else
                Toast.makeText(context, R.string.toast_sim_card_error, Toast.LENGTH_LONG).show();
		} catch (NumberFormatException e) {
			// Non-numeric operator strings are only logged; if just the MNC fails to parse, the
			// MCC entry stays in the map.
			e.printStackTrace();
		}

		return telcoMap.size() > 0 ? telcoMap : null;
	}

	/**
	 * Splits each entry on a comma as "callingCode,ISO" and returns the calling code of the first
	 * entry whose trimmed second field equals the trimmed ISO code, case-sensitively: "43,AT" with
	 * "AT" gives "43". Entries without a comma, or a null ISO code, throw and are skipped, so no
	 * match yields an empty string.
	 */
	public static String getCountryCallingCode(Context context, String countryIso) {
		String countryCallingCode = "";
		String[] countryCodes = context.getResources().getStringArray(R.array.CountryCodes);
		String[] callingCodeAndIso;

		for (String code : countryCodes) {
			try {
				callingCodeAndIso = code.split(",");

				if (callingCodeAndIso[1].trim().equals(countryIso.trim())) {
					countryCallingCode = callingCodeAndIso[0];
					break;
				}
			} catch (Exception e) {
			}

		}

		return countryCallingCode;
	}

	public static boolean hasInternetConnection(Context context) {
		boolean hasInternetConnection = false;

		// Any failure, such as a null ConnectivityManager, is swallowed and reported as no
		// connection.
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo ni = cm.getActiveNetworkInfo();

			if (ni != null && ni.isConnected())
				hasInternetConnection = true;
		} catch (Exception e) {
		}

		return hasInternetConnection;
	}

	/**
	 * Rejects numbers libphonenumber deems impossible, then joins prefix, country code and
	 * national number with no separators: prefix "00", code 43 and national number 6641234567 give
	 * "00436641234567". Unparseable input throws from parse.
	 */
	public static String getFormattedMsisdn(String countryIso, String msisdn, String prefix)
			throws Exception {
		String formattedMsisdn = "";

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(msisdn, countryIso.toUpperCase(Locale.ENGLISH));

		if(!phoneUtil.isPossibleNumber(phoneNumber)) {
			throw new Exception("Invalid Phone Number");
		}

		formattedMsisdn = prefix + phoneNumber.getCountryCode() + phoneNumber.getNationalNumber();
			
		return formattedMsisdn;
	}

	public static String getFormattedMsisdnZeros(String countryIso, String msisdn)
			throws Exception {
		return getFormattedMsisdn(countryIso, msisdn, "00");
	}

	/**
	 * Returns the two-letter ISO code whose English name matches case-insensitively, or an empty
	 * string.
	 */
	public static String getCountryCodeFromDisplayName(String displayName) {
		String callingCode = "";
		Locale.setDefault(Locale.ENGLISH);
		String[] locales = Locale.getISOCountries();
		for (String countryCode : locales) {
			Locale obj = new Locale("English", countryCode);
			if (obj.getDisplayCountry().equalsIgnoreCase(displayName)) {
				callingCode = countryCode;
				break;
			}
		}
		return callingCode;
	}

	/**
	 * The ISO code passed on comes from Locale.getISOCountries, so CountryCodes entries must use
	 * the same upper-case codes to match.
	 */
	public static String getCountryCallingCodeFromDisplayName(Context context,
			String displayName) {
		String callingCode = "";
		Locale.setDefault(Locale.ENGLISH);
		String[] locales = Locale.getISOCountries();
		for (String countryCode : locales) {
			Locale obj = new Locale("English", countryCode);
			if (obj.getDisplayCountry().equalsIgnoreCase(displayName)) {
				callingCode = getCountryCallingCode(context, countryCode);
				break;
			}
		}
		return callingCode;
	}

}
