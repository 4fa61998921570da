/*
 * Parses one product listing from a JSON string into fields, keeping the raw text for toString.
 */
package at.teltetia.android.vending;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
	String itemType;
	String sku;
	String type;
	String price;
	String title;
	String description;
	String json;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		this("inapp", jsonSkuDetails);
	}
	/**
	 * Malformed JSON throws JSONException, while absent keys become empty strings through
	 * optString. The one-argument constructor fixes itemType to "inapp", and type is read from the
	 * numberType key.
	 */
	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		this.itemType = itemType;
		json = jsonSkuDetails;
		JSONObject o = new JSONObject(json);
		sku = o.optString("productId");
		type = o.optString("numberType");
		price = o.optString("price");
		title = o.optString("title");
		description = o.optString("description");
	}

	public String getSku() { return sku; }
	public String getType() { return type; }
	public String getPrice() { return price; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }

	@Override
	public String toString() {
		return "SkuDetails:" + json;
	}
}
