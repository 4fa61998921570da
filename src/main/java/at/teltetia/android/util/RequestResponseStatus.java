package at.teltetia.android.util;

/**
 * Plain HTTP status codes for server responses. Several names share a value (400, 401, 403), so a
 * status code alone cannot tell them apart. Two names with the same value also cannot both be case
 * labels in one switch.
 */
public class RequestResponseStatus {
	public static final int GATEWAY_TIMEOUT = 504;
	/**
	 * INVALID MISSING CODE: The verification code is missing.
	 */
	public static final int INVALID_MISSING_CODE = 400;
	/**
	 * WRONG CODE PROVIDED: The provided code is wrong.
	 */
	public static final int WRONG_CODE = 401;
	/**
	 * TOKEN ISSUES: There was an issue with the provided token.
	 */
	public static final int TOKEN_ISSUES = 401;
	/**
	 * RECEIPT ALREADY USED: Receipt already used.
	 */
	public static final int RECEIPT_ALREADY_USED = 403;
	/**
	 * INVALID RECEIPT DATA: Invalid Receipt data fields.
	 */
	public static final int INVALID_RECEIPT_DATA = 400;
	/**
	 * INVALID MSISDN OR DEVICE ID: One of the fields provided is invalid.
	 */
	public static final int INVALID_MSISDN_OR_DEVICE_ID = 400;
	/**
	 * DEVICE NOT FOUND: The provided device was not found.
	 */
	public static final int DEVICE_NOT_FOUND = 404;
	/**
	 * USER ALREADY REFFERED: The provided user has already been referred.
	 */
	public static final int USER_ALREADY_REFFERED = 403;
	/**
	 * MAX TIMES EXCEEDED: The number of tries for the operation reached the maximum.
	 */
	public static final int MAX_TIMES_EXCEEDED = 403;
	/**
	 * WRONG CLI PROVIDED: The provided CLI is wrong – Its missing – It doesn’t match the
	 * msisdn.
	 */
	public static final int WRONG_CLI_PROVIDED = 401;
	/**
	 * INSUFFICIENT CREDITS: The credits provided for this request were less.
	 */
	public static final int INSUFFICIENT_CREDITS = 403;
	/**
	 * TOPUP ERROR: Top up request failed.
	 */
	public static final int TOPUP_ERROR = 500;
	public static final int INVALID_REQUEST_PARAMETERS = 400;
	public static final int MSISDN_MISSING_NOT_MATCHING = 401;
}
