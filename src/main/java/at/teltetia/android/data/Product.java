package at.teltetia.android.data;

/**
 * Store product: a Play Store sku selling an amount of credits for a price.
 */
public class Product {

    private String mSku;
    private int mCredits;
    private double mValue;
    private String mCurrency;

    public Product(String sku, int credits, double value, String currency) {
        this.mSku = sku;
        this.mCredits = credits;
        this.mValue = value;
        this.mCurrency = currency;
    }

    public String getSku() {
        return mSku;
    }

    public int getCredits() {
        return mCredits;
    }

    public double getValue() {
        return mValue;
    }

    public String getCurrency() {
        return mCurrency;
    }
}
