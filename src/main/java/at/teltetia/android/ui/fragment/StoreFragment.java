/*
 * Runs an in-app credit purchase screen: a child fragment container holds the payment steps, while
 * this fragment draws a three-step progress header and drives the billing helper. In
 * onActivityCreated it loads the product list, shows the payment-selection child and starts
 * IabHelper setup. When setup succeeds, the inventory is queried and each owned product purchase
 * is sent to the server for verification, then consumed. A purchase started by
 * handleContinueToBillingClick comes back through handleIabResult, purchaseFinishedListener,
 * verifyPurchaseAndConsume and consumeFinishedListener, which shows success or failure in the
 * confirmation child. A null mHelper marks the fragment as destroyed, and the setup, inventory,
 * purchase and consume callbacks each check it first.
 */
package at.teltetia.android.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.teltetia.android.R;
import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.data.Product;
import at.teltetia.android.enums.Payment;
import at.teltetia.android.enums.PaymentState;
import at.teltetia.android.event.StoreUpdateEvent;
import at.teltetia.android.listener.BillingAuthListener;
import at.teltetia.android.listener.PaymentProceessListener;
import at.teltetia.android.server.JsonRequestManager;
import at.teltetia.android.ui.activity.StoreActivity;
import at.teltetia.android.vending.IabHelper;
import at.teltetia.android.vending.IabResult;
import at.teltetia.android.vending.Inventory;
import at.teltetia.android.vending.Purchase;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as back stack listener for its own child fragment manager, which is registered in
 * onActivityCreated and again in onEvent.
 */
public class StoreFragment extends Fragment implements FragmentManager.OnBackStackChangedListener, BillingAuthListener, PaymentProceessListener
{
	public static final String FRAGMENT_TAG = "StoreFragment";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	private Context mContext;
	private TextView mSelectedPaymentMethod;
	private TextView mSelectedCredits;
	private TextView mSelectedPrice;
	private TextView mPaymentStep1;
	private TextView mPaymentStep2;
	private TextView mPaymentStep3;
	private TextView mPaymentDescrStep1;
	private TextView mPaymentDescrStep2;
	private TextView mPaymentDescrStep3;
	private ImageView mPaymentImgView1;
	private ImageView mPaymentImgView2;
	private ImageView mPaymentImgView3;
	private ImageView mPaymentArrow1;
	private ImageView mPaymentArrow2;
	private LinearLayout mHeaderInfoRelative;
	private RelativeLayout mProductInfoRelative;
	private Product mSelectedProduct;
	/**
	 * Stays at -1 until the first child back stack change, then holds the entry count read in
	 * onBackStackChanged.
	 */
	private int mBackStackCounter = -1;
	/**
	 * Replaced wholesale in onActivityCreated or onEvent; its emptiness is what lets onEvent act,
	 * and the inventory listener walks it to find owned purchases.
	 */
	private ArrayList<Product> mProductList = new ArrayList<>();
	/**
	 * Entries are only ever added, so purchases found by every inventory query accumulate here.
	 */
	private ArrayList<Purchase> mPurchasesOwnedList = new ArrayList<>();
	/**
	 * Null before onActivityCreated and after onDestroy; callbacks read null as disposed and stop.
	 */
	public IabHelper mHelper;
	/**
	 * Maps a product sku to the payload sent with its purchase, so repeat attempts for the same
	 * sku send the same payload.
	 */
	private HashMap<String, String> mPayloads = new HashMap<>();

	private EventBus mEventBus = EventBus.getDefault();

	@Subscribe
	public void onEvent(StoreUpdateEvent storeUpdateEvent)
	{
		// Acts only while the list is empty, which happens when the application had no products at
		// onActivityCreated; it then adopts the event's list and shows the payment selection
		// again.
		if(mProductList.size() == 0)
		{
			mProductList = storeUpdateEvent.getmProductList();
			getChildFragmentManager().addOnBackStackChangedListener(this);

			showMainFragment();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View v = inflater.inflate(R.layout.fragment_store_main, container, false);

		mHeaderInfoRelative = (LinearLayout) v.findViewById(R.id.fragment_store_main_header);
		mProductInfoRelative = (RelativeLayout) v.findViewById(R.id.activity_main_product_info_relative);
		// Product info starts hidden and is shown only during the PRODUCT_SELECTION step.
		mProductInfoRelative.setVisibility(View.GONE);

		//get views for payment process
		mSelectedPaymentMethod = (TextView) v.findViewById(R.id.activity_payment_selected_textview);
		mSelectedCredits = (TextView) v.findViewById(R.id.activity_payment_selected_credits);
		mSelectedPrice = (TextView) v.findViewById(R.id.activity_payment_selected_price);
		mPaymentStep1 = (TextView) v.findViewById(R.id.custom_billing_texview_1);
		mPaymentStep2 = (TextView) v.findViewById(R.id.custom_billing_texview_2);
		mPaymentStep3 = (TextView) v.findViewById(R.id.custom_billing_texview_3);
		mPaymentDescrStep1 = (TextView) v.findViewById(R.id.custom_billing_texview_descr_1);
		mPaymentDescrStep2 = (TextView) v.findViewById(R.id.custom_billing_texview_descr_2);
		mPaymentDescrStep3 = (TextView) v.findViewById(R.id.custom_billing_texview_descr_3);
		mPaymentImgView1 = (ImageView) v.findViewById(R.id.custom_billing_imgview_1);
		mPaymentImgView2 = (ImageView) v.findViewById(R.id.custom_billing_imgview_2);
		mPaymentImgView3 = (ImageView) v.findViewById(R.id.custom_billing_imgview_3);
		mPaymentArrow1 = (ImageView) v.findViewById(R.id.custom_billing_arrow_imgview_1);
		mPaymentArrow2 = (ImageView) v.findViewById(R.id.custom_billing_arrow_imgview_2);

		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// mContext was set in onAttach, which runs before onActivityCreated, so it is non-null
		// here.
		mPaymentArrow1.setColorFilter(ContextCompat.getColor(mContext, R.color.billing_payment_basic));
		mPaymentArrow2.setColorFilter(ContextCompat.getColor(mContext, R.color.billing_payment_basic));

		// Products must be loaded before billing starts, because the inventory listener iterates
		// this list to find owned purchases.
		mProductList = AstroChatApplication.getInstance().getProducts();
		getChildFragmentManager().addOnBackStackChangedListener(this);

		showMainFragment();

		initBillingFlow();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// onResume can run several times while the fragment is already registered, and EventBus
		// throws when the same subscriber registers twice.
		if(!mEventBus.isRegistered(this))
			mEventBus.register(this);
	}

	@Override
	public void onPause()
	{
		// Pairs with the registration in onResume; no StoreUpdateEvent is delivered to this
		// fragment while it is paused.
		mEventBus.unregister(this);

		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Releases the billing helper, and setting the field to null makes any late billing
		// callback return early.
		if(mHelper != null)
			mHelper.dispose();
		mHelper = null;

		super.onDestroy();
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		this.mContext = context;
	}

	@Override
	public void onInvalidTokenSent()
	{

	}

	@Override
	public void onBackStackChanged()
	{
		try
		{
			// Caches the child back stack size so getBackStackCounter can answer without touching
			// the fragment manager.
			mBackStackCounter = getChildFragmentManager().getBackStackEntryCount();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Receives the activity result of the purchase flow. A new confirmation child is pushed first,
	 * so that the result can be shown there, and the data is then handed to the helper, which
	 * calls purchaseFinishedListener when it handles it. Failure is shown at once when the helper
	 * did not handle the result or the user cancelled. With RESULT_CANCELED, refreshOnFailure runs
	 * whatever the helper returned.
	 */
	public void handleIabResult(int requestCode, int resultCode, Intent data)
	{
		if(mHelper != null)
		{
			mConfirmationPaymentFragment = new ConfirmationPaymentFragment();
			// replaceFragment executes pending transactions synchronously, so the isAdded check
			// below sees the fragment already attached.
			replaceFragment(mConfirmationPaymentFragment, true);

			if((mHelper.handleActivityResult(requestCode, resultCode, data) == false || resultCode == Activity.RESULT_CANCELED) && ((mConfirmationPaymentFragment != null && mConfirmationPaymentFragment.isAdded()) || resultCode == Activity.RESULT_CANCELED))
				mConfirmationPaymentFragment.refreshOnFailure();
		}
	}

	public void setHeaderInfo(Product mProduct)
	{
		// Fills the header with the product's credits and price through format strings; price is
		// the product value turned into text.
		String format = String.format(getResources().getString(R.string.activity_payment_selected_credits), mProduct.getCredits());
		mSelectedCredits.setText(format);

		String price = String.format(getResources().getString(R.string.frament_store_selected_price), String.valueOf(mProduct.getValue()));
		mSelectedPrice.setText(price);
	}

	public void hideProductsInfo()
	{
		mProductInfoRelative.setVisibility(View.GONE);
	}

	public void showProductsInfo()
	{
		mProductInfoRelative.setVisibility(View.VISIBLE);
	}

	public void drawPaymentProcessSteps(TextView textView, TextView secondTextView, ImageView rightImageView, ImageView arrowImageView, PaymentState paymentState)
	{
		// PASSED dims the step to half alpha with an outline circle, ACTIVE shows full alpha with
		// white and primary colours and a green circle, and NEXT shows full alpha basic colours
		// with an outline circle. A null arrow is skipped.
		switch(paymentState)
		{
			case PASSED:
				textView.setTextColor(ContextCompat.getColor(mContext, R.color.billing_payment_basic));
				textView.setAlpha(0.5f);
				secondTextView.setTextColor(ContextCompat.getColor(mContext, R.color.billing_payment_basic));
				secondTextView.setAlpha(0.5f);
				rightImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.oval_outline));
				rightImageView.setAlpha(.5f);
				if(arrowImageView != null)
					arrowImageView.setAlpha(0.5f);
				break;
			case ACTIVE:
				textView.setTextColor(ContextCompat.getColor(mContext, R.color.astro_chat_white));
				textView.setAlpha(1f);
				secondTextView.setTextColor(ContextCompat.getColor(mContext, R.color.billing_primary_color));
				secondTextView.setAlpha(1f);
				rightImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.oval_green));
				rightImageView.setAlpha(1f);
				if(arrowImageView != null)
					arrowImageView.setAlpha(1f);
				break;
			case NEXT:
				textView.setTextColor(ContextCompat.getColor(mContext, R.color.billing_payment_basic));
				textView.setAlpha(1f);
				secondTextView.setTextColor(ContextCompat.getColor(mContext, R.color.billing_payment_basic));
				secondTextView.setAlpha(1f);
				rightImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.oval_outline));
				rightImageView.setAlpha(1f);
				if(arrowImageView != null)
					arrowImageView.setAlpha(1f);
				break;
		}
	}

	@Override
	public void onPaymentStepChanged(Payment paymentState)
	{
		// Maps each flow step to the three header states. For example, PRODUCT_SELECTION gives
		// step 1 PASSED, step 2 ACTIVE and step 3 NEXT. Each arrow follows the state of the call
		// it is passed to, so in CONFIRMATION arrow 2 is dimmed together with step 2.
		switch(paymentState)
		{
			case PAYMENT_METHOD_SELECTION:
				drawPaymentProcessSteps(mPaymentStep1, mPaymentDescrStep1, mPaymentImgView1, mPaymentArrow1, PaymentState.ACTIVE);
				drawPaymentProcessSteps(mPaymentStep2, mPaymentDescrStep2, mPaymentImgView2, null, PaymentState.NEXT);
				drawPaymentProcessSteps(mPaymentStep3, mPaymentDescrStep3, mPaymentImgView3, mPaymentArrow2, PaymentState.NEXT);

				hideProductsInfo();
				break;
			case PRODUCT_SELECTION:
				drawPaymentProcessSteps(mPaymentStep1, mPaymentDescrStep1, mPaymentImgView1, mPaymentArrow1, PaymentState.PASSED);
				drawPaymentProcessSteps(mPaymentStep2, mPaymentDescrStep2, mPaymentImgView2, null, PaymentState.ACTIVE);
				drawPaymentProcessSteps(mPaymentStep3, mPaymentDescrStep3, mPaymentImgView3, mPaymentArrow2, PaymentState.NEXT);

				// Product info is visible only while a product is being chosen; the other two
				// steps hide it.
				showProductsInfo();
				break;
			case CONFIRMATION:
				drawPaymentProcessSteps(mPaymentStep1, mPaymentDescrStep1, mPaymentImgView1, mPaymentArrow1, PaymentState.PASSED);
				drawPaymentProcessSteps(mPaymentStep2, mPaymentDescrStep2, mPaymentImgView2, mPaymentArrow2, PaymentState.PASSED);
				drawPaymentProcessSteps(mPaymentStep3, mPaymentDescrStep3, mPaymentImgView3, null, PaymentState.ACTIVE);

				hideProductsInfo();
				break;
		}
	}

	@Override
	public void onProductSelected(Product productDTO)
	{
		setHeaderInfo(productDTO);
	}

	@Override
	public void onPaymentMehodSelected(String paymentMethod)
	{
		String format = String.format(getResources().getString(R.string.fragment_store_using_payment_method), paymentMethod);
		mSelectedPaymentMethod.setText(format);
	}

	/**
	 * Requires the host context to be a StoreActivity; any other host makes the cast throw
	 * ClassCastException.
	 */
	@Override
	public void onPaymentProcessHasCompleted()
	{
		((StoreActivity)mContext).showMainView();
	}

	/**
	 * Added without a back stack entry, so it stays as the base child that popFragment cannot
	 * remove.
	 */
	private void showMainFragment()
	{
		PaymentSelectionFragment paymentFragment = new PaymentSelectionFragment();
		replaceFragment(paymentFragment, false);
	}

	/**
	 * Uses add rather than replace, so earlier children stay in the container underneath.
	 * commitAllowingStateLoss lets the commit happen even after state was saved.
	 * executePendingTransactions makes the change take effect before returning. A null fragment
	 * commits nothing.
	 */
	public void replaceFragment(Fragment fragment, boolean shouldAddToBackStack)
	{
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		if(shouldAddToBackStack)
			transaction.addToBackStack(null);
		transaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
		if(fragment != null)
		{
			transaction.add(R.id.fragment_store_main_container, fragment);
			transaction.commitAllowingStateLoss();
			getChildFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * Returns true only if an entry existed to pop; popBackStack is asynchronous, so the cached
	 * counter updates later through onBackStackChanged.
	 */
	public boolean popFragment()
	{
		Log.e("test", "pop fragment: " + getChildFragmentManager().getBackStackEntryCount());
		boolean isPop = false;
		if(getChildFragmentManager().getBackStackEntryCount() > 0)
		{
			isPop = true;
			getChildFragmentManager().popBackStack();
		}

		return isPop;
	}

	public int getBackStackCounter()
	{
		return mBackStackCounter;
	}

	public void popFragmentChild()
	{
		popFragment();
	}

	/**
	 * Assigned only in handleIabResult, so before the first purchase result it is null and the
	 * consume callback skips the confirmation update.
	 */
	private ConfirmationPaymentFragment mConfirmationPaymentFragment;

	/**
	 * Records the selected product for the consume callback, picks a payload and starts the
	 * purchase flow, whose result returns through handleIabResult. Any exception, including a
	 * NullPointerException when mHelper is null, is only printed.
	 */
	public void handleContinueToBillingClick(Product selectedProduct)
	{
		try
		{
			String selectedProductId;
			mSelectedProduct = selectedProduct;

			selectedProductId = selectedProduct.getSku();
			Log.d(FRAGMENT_TAG, "Purchase credits button clicked");
			Log.d(FRAGMENT_TAG, "Launching purchase flow for product: " + selectedProductId);


			// reuse the payload saved for this sku, or generate a new one and save it into the hash map
			String payload;
			// The first click on a sku stores a fresh UUID, and later clicks reuse it. A stored
			// value equal to "null" in any case is replaced by a new UUID for this launch only,
			// without being saved.
			if(mPayloads.containsKey(selectedProductId))
			{
				payload = mPayloads.get(selectedProductId);
				if(payload.equalsIgnoreCase("null"))
					payload = UUID.randomUUID().toString();
			}
			else
			{
				payload = UUID.randomUUID().toString();
				mPayloads.put(selectedProductId, payload);
			}

			mHelper.launchPurchaseFlow(getActivity(), selectedProductId, 10001, purchaseFinishedListener, payload);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	private void initBillingFlow()
	{
		String base64EncodedPublicKey = initPublicKey();
		mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);

		// Setup is asynchronous; inventory is queried only from its success callback.
		mHelper.enableDebugLogging(true);

		setupIabHelper();
	}

	private String initPublicKey()
	{
		// Joins the four literal pieces in this order into one string, which the constructor above
		// passes to IabHelper.
		StringBuilder builder = new StringBuilder();
		builder.append("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAobiirBVspmGcU8KsuMEaVBcTWyJUDD+sVgI6KSbMRYGbNZGRM6tvxwmDa6b");
		builder.append("C4c6g1a0kjhLz3ogEBZJirGRjNlAnUFljIOr5OwHj8KSg8wDjmz1rOHT8xTJp7w33NUQ8y2Q2NZ6U7F2V57YWZubQVXJhsKLUNZDYSd");
		builder.append("0Lfd52oI23xBRLlOhFerJ+8t0Ko+71KCPLkfvNVMoo1lsIow6T3V5M4HDo35QEpEEuoPl9F1VE9vxkpEiG6kon2i3DM3IHl9owTdYqQ");
		builder.append("1yvEEM+XY5vdEVyqC+3CDhTKQkLHekn9IcdxR9n8w5vyf6eTewW2lmGyT1l85WyftEUBhW8lvXoCQIDAQAB");
		String base64EncodedPublicKey = builder.toString();
		return base64EncodedPublicKey;
	}

	private void setupIabHelper()
	{
		Log.d(FRAGMENT_TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				Log.d(FRAGMENT_TAG, "Setup finished.");

				// On setup failure the user gets an alert and no inventory query is made.
				if(!result.isSuccess())
				{
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if(mHelper == null)
					return;

				Log.d(FRAGMENT_TAG, "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(queryInventoryListener);
			}
		});
	}

	//IAB Procedure order callbacks -----------------------------------------------------------------------------------------------
	IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.d(FRAGMENT_TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if(mHelper == null)
				return;

			if(result.isFailure())
			{
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(FRAGMENT_TAG, "Query inventory was successful.");

			// Check for unconsumed purchases if any of our purchases exist in the device
			for(Product product : mProductList)
			{
				// Each product is guarded separately, so one failing lookup does not stop the rest
				// of the loop.
				try
				{
					//get owned products
					Purchase productPurchase = inventory.getPurchase(product.getSku());
					if(productPurchase != null)
						mPurchasesOwnedList.add(productPurchase);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}

			// verify and consume every owned purchase
			if(mPurchasesOwnedList.size() > 0)
			{
				// Each owned purchase starts its own server verification. For example, two owned
				// products produce two requests, and each is consumed on its own response.
				for(Purchase p : mPurchasesOwnedList)
				{
					verifyPurchaseAndConsume(p);
				}
			}

			Log.d(FRAGMENT_TAG, "Initial inventory query finished; enabling main UI.");

			if(mPurchasesOwnedList.size() == 0)
			{
			}
		}
	};

	IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d(FRAGMENT_TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if(mHelper == null)
				return;

			// Every failure branch ends at the return below, so the success branch is reached only
			// for a successful purchase.
			if(result.isFailure())
			{
				if(result.getResponse() == -1005)
				{
					// response -1005 is ignored
				}

					// Google Play ERROR_CODE = 7 -> Item already owned -> consume it
				else if(result.getResponse() == 7)
				{
					verifyPurchaseAndConsume(purchase);
				}
				else
				{
					complain("Error purchasing: " + result);
				}
				return;
			}

			if(result.isSuccess())
			{
				verifyPurchaseAndConsume(purchase);
			}
		}

	};
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		// p is read before the disposed check, so this callback relies on the helper passing a
		// non-null purchase.
		public void onConsumeFinished(Purchase p, IabResult result)
		{
			String purchaseData = p.getOriginalJson();
			String signature = p.getSignature();

			Log.d(FRAGMENT_TAG, "Consumption finished. Purchase: " + p + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if(mHelper == null)
				return;

			// On success the confirmation child shows price and credits; for example, value 4.99
			// with currency EUR becomes "4.99 EUR". This needs a selected product, so purchases
			// consumed from the startup inventory show nothing here. On failure the child switches
			// to its failure state.
			if(result.isSuccess())
			{
				// show the purchased credits on the confirmation screen
				if(mConfirmationPaymentFragment != null && mConfirmationPaymentFragment.isAdded() && mSelectedProduct != null)
				{
					String price = String.valueOf(mSelectedProduct.getValue()) + " " + mSelectedProduct.getCurrency();
					String creditsFormat = String.format(getString(R.string.fragment_rewards_credits_message), mSelectedProduct.getCredits());
					mConfirmationPaymentFragment.refreshOnSuccess(price, creditsFormat);
				}
				Log.d(FRAGMENT_TAG, "Consumption successful. Provisioning.");
			}
			else if(mConfirmationPaymentFragment != null && mConfirmationPaymentFragment.isAdded())
				mConfirmationPaymentFragment.refreshOnFailure();

			Log.d(FRAGMENT_TAG, "End consumption flow");
		}
	};
	// ------------------------------------------------------------------------------------------------------------------

	private void verifyPurchaseAndConsume(final Purchase p)
	{
		// A null purchase, such as one that can arrive with a failed result, is ignored and no
		// request is sent.
		if(p != null)
		{
			String signedData = p.getOriginalJson();
			String signature = p.getSignature();

			JsonRequestManager jsonRequestManager = JsonRequestManager.getInstance(getActivity());
			// Sends the signed purchase JSON and signature to the server, and the purchase is
			// consumed only after a response or a client-side error.
			jsonRequestManager.createInAppBillingPurchaseRequest(new Response.Listener()
					{
						@Override
						public void onResponse(Object response)
						{
							mHelper.consumeAsync(p, consumeFinishedListener);
						}
					},
					new Response.ErrorListener()
					{
						@Override
						public void onErrorResponse(VolleyError error)
						{
							System.out.println("Purchase verification error");

							// A status below 500, such as 400, still consumes the purchase. A 5xx
							// status or no network response at all leaves it unconsumed, so it
							// remains owned and is found again by the inventory loop at the next
							// setup.
							boolean skipRollback = error.networkResponse != null && error.networkResponse.statusCode < 500;
							if(skipRollback)
								mHelper.consumeAsync(p, consumeFinishedListener);
						}
					},
					signedData,
					signature,
					getActivity()
			);
		}
	}

	/**
	 * Logs the message as an error, then shows the same text in a dialog.
	 */
	private void complain(String message)
	{
		Log.e(FRAGMENT_TAG, "**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}

	private void alert(String message)
	{
		// The dialog has a single OK button with no listener, which only dismisses it.
		AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
		bld.setMessage(message);
		bld.setNeutralButton(R.string.dialog_ok_button_title, null);
		Log.d(FRAGMENT_TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}
}
