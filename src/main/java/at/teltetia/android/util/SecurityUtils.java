/*
 * Static string helpers: an MD5 hex digest, URL-safe Base64 encoding and decoding of UTF-8 text,
 * and a Base64 HMAC-SHA256 signature. Each method catches its own checked exceptions and returns a
 * fallback value instead of throwing.
 */
package at.teltetia.android.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {

	/**
	 * Builds lowercase hex, two characters per byte with single digits padded, so byte 0x0A gives
	 * "0a" and the result is 32 characters long; returns an empty string if MD5 is unavailable.
	 * Input bytes use the platform default charset.
	 */
	public static String md5(String s) {
		String digest = "";
		try {
			MessageDigest digester = MessageDigest.getInstance( "MD5" );
			digester.update( s.getBytes() );
			byte[] hash = digester.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte aHash : hash) {
				String hex = Integer.toHexString( 0xFF & aHash );
				while (hex.length() < 2) {
					hex = "0" + hex;
				}
				hexString.append( hex );
			}
			digest = hexString.toString();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		return digest;
	}

	public static String encodeMessageToBase64(String message) {
		String messageBase64 = null;
		try {
			messageBase64 = Base64.encodeToString( message.getBytes( "UTF-8" ), Base64.URL_SAFE | Base64.NO_WRAP );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return messageBase64;
	}

	/**
	 * Decodes with the URL-safe alphabet and replaces line breaks with spaces; if UTF-8 decoding
	 * fails the input is returned unchanged.
	 */
	public static String decodeMessageFromBase64(String messageBase64) {
		String decodedMessage = messageBase64;
		byte[] base64decodedBytes = Base64.decode( messageBase64, Base64.URL_SAFE );
		try {
			decodedMessage = new String( base64decodedBytes, "UTF-8" );
			if (decodedMessage.contains( "\n" )) {
				decodedMessage = decodedMessage.replace( "\n", " " );
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return decodedMessage;
	}

	/**
	 * Signs data using keys as the HMAC-SHA256 key and encodes with the standard, not URL-safe,
	 * alphabet; any failure returns null.
	 */
	public static String getBase64String(String data, String keys) {
		String encodedData = null;
		try {
			Mac sha256_HMAC = Mac.getInstance( "HmacSHA256" );
			SecretKeySpec secret_key = new SecretKeySpec( keys.getBytes(), "HmacSHA256" );
			sha256_HMAC.init( secret_key );
			String hash = Base64.encodeToString( sha256_HMAC.doFinal( data.getBytes() ),
					Base64.NO_WRAP );
			encodedData = hash;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println( "Error" );
		}
		return encodedData;
	}
}
