package at.teltetia.android.event;

import at.teltetia.android.data.Product;

import java.util.ArrayList;

/**
 * store products received from the server
 *
 */
public class StoreUpdateEvent {

    private ArrayList<Product> mProductList = new ArrayList<>();

    public ArrayList<Product> getmProductList() {
        return mProductList;
    }

    public void setmProductList(ArrayList<Product> mProductList) {
        this.mProductList = mProductList;
    }
}
