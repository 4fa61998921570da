/*
 * Represents one credit transaction with id, name, label, date, type, status, credits, a
 * multiplier and a product. The two constructors fill different subsets of these fields, and the
 * rest stay null or 0. getTransactionStatus reduces the stored status to one TransactionStatus
 * name. isTransactionKnownType checks a raw type string against a fixed set.
 */
package at.teltetia.android.data;

public class Transaction {

    public String mTransactionId;
    public String mTransactionName;
    public String mTransactionLabel;
    public String mTransactionDate;
    public String mTransactionType;
    public String mTransactionStatus;
    public int mTransactionCredits;
    public int mTransactionMultiplier;
    public Product mTransactionProduct;


    public Transaction() {
    }

    /**
     * Stores deviceName as the transaction name; label, status and multiplier are not set here.
     */
    public Transaction(String id, String type, String timestamp, String deviceName, int credits, Product product) {
        this.mTransactionId = id;
        this.mTransactionName = deviceName;
        this.mTransactionType = type;
        this.mTransactionDate = timestamp;
        this.mTransactionCredits = credits;
        this.mTransactionProduct = product;
    }

    /**
     * In this label-and-multiplier form, id, name, status and product stay null.
     */
    public Transaction(String mTransactionType, String mTransactionDate, String mTransactionLabel, int mTransactionMultiplier, int mTransactionCredits) {
        this.mTransactionType = mTransactionType;
        this.mTransactionDate = mTransactionDate;
        this.mTransactionLabel = mTransactionLabel;
        this.mTransactionMultiplier = mTransactionMultiplier;
        this.mTransactionCredits = mTransactionCredits;

    }

    /**
     * Matches the stored status ignoring case and returns the enum's exact name, or "" if none
     * matches; for example, "transaction_fail" gives "TRANSACTION_FAIL" and "done" gives "". The
     * status is a public field that neither constructor sets, and a null value throws
     * NullPointerException.
     */
    public String getTransactionStatus() {


        return (mTransactionStatus.equalsIgnoreCase(Transaction.TransactionStatus.TRANSACTION_SUCCESS.name())) ? Transaction.TransactionStatus.TRANSACTION_SUCCESS.name() :
                (mTransactionStatus.equalsIgnoreCase(Transaction.TransactionStatus.TRANSACTION_FAIL.name())) ? Transaction.TransactionStatus.TRANSACTION_FAIL.name() :
                        (mTransactionStatus.equalsIgnoreCase(Transaction.TransactionStatus.TRANSACTION_PENDING.name()) ? Transaction.TransactionStatus.TRANSACTION_PENDING.name() : "");
    }

    public void setCredits(int credits) {
        this.mTransactionCredits = credits;
    }

    public int getCredits() {
        return mTransactionCredits;
    }

    public String getTransactionType() {
        return mTransactionType;
    }

    public String getTimestamp() {
        return mTransactionDate;
    }

    public void setTransactionProduct(Product product) {
        this.mTransactionProduct = product;
    }

    public Product getTransactionProduct() {
        return mTransactionProduct;
    }

    public enum TransactionStatus {TRANSACTION_SUCCESS, TRANSACTION_FAIL, TRANSACTION_PENDING}

    /**
     * Exact, case-sensitive match against five lowercase values, so "SMS" gives false; a null type
     * throws NullPointerException from the string switch.
     */
    public static boolean isTransactionKnownType(String type) {

        boolean isKnownValue = false;

        switch (type) {
            case "call":
            case "sms":
            case "payment":
            case "registration":
            case "googleplay":
                isKnownValue = true;
                break;
        }

        return isKnownValue;
    }

    public void setTransactionLabel(String transactionLabel) {
        this.mTransactionLabel = transactionLabel;
    }

    public String getTransactionLabel() {

        return mTransactionLabel;
    }

    public void setTransactionMultiplier(int mTransactionMultiplier) {
        this.mTransactionMultiplier = mTransactionMultiplier;
    }

    public int getTransactionMultiplier() {

        return mTransactionMultiplier;
    }
}
