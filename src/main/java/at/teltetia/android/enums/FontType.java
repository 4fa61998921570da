/*
 * Five font styles; declaration order fixes each constant's ordinal().
 */
package at.teltetia.android.enums;

/**
 * app fonts
 *
 */
public enum FontType {

    ITALIC,
    LIGHT,
    REGULAR,
    BOLD,
    THIN;

}
