/*
 * Callbacks reporting which button closed a dialog, identified by the dialog's class.
 */
package at.teltetia.android.listener;

public interface OnDialogDismissListener {
	void onDialogNegativeButtonPressed(Class<?> dialogClass);

	void onDialogPositiveButtonPressed(Class<?> dialogClass);
}
