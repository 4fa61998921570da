/*
 * Callbacks for a payment flow: a method chosen by id, a product chosen, a change of payment step,
 * and completion of the whole process.
 */
package at.teltetia.android.listener;

import at.teltetia.android.data.Product;
import at.teltetia.android.enums.Payment;

public interface PaymentProceessListener {
	void onPaymentMehodSelected(String methodId);
	void onProductSelected(Product product);
	void onPaymentStepChanged(Payment payment);
	void onPaymentProcessHasCompleted();
}
