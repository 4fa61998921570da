/*
 * Request outcome with only two states: ERROR or OK.
 */
package at.teltetia.android.enums;

/**
 * request states
 *
 */
public enum RequestResponse {
    ERROR, OK;
}
