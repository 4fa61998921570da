package at.teltetia.android.vending;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app billing purchase, as reported by Google Play in INAPP_PURCHASE_DATA
 * together with its INAPP_DATA_SIGNATURE.
 */
public class Purchase {
	String itemType;
	String sku;
	String token;
	String json;
	String signature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		json = jsonPurchaseInfo;
		this.signature = signature;
		// Malformed JSON throws JSONException. Missing keys read as "".
		JSONObject o = new JSONObject(json);
		sku = o.optString("productId");
		// The token is sent as "token" or "purchaseToken".
		token = o.optString("token", o.optString("purchaseToken"));
	}

	public String getSku() { return sku; }
	public String getToken() { return token; }
	public String getOriginalJson() { return json; }
	public String getSignature() { return signature; }

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + itemType + "):" + json;
	}
}
