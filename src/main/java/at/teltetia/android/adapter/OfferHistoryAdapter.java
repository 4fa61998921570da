/*
 * Lists credit transactions, one row each with an icon, a message chosen by the transaction's type
 * and a formatted date. getView inflates or reuses a row, then switches on the type string to pick
 * the message resource and, for spending types, the "subtracted" icon. Message templates are
 * filled with the credit amount and rendered through Html.fromHtml. Rows whose type is null or
 * empty are cleared instead of filled.
 */
package at.teltetia.android.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.teltetia.android.R;
import at.teltetia.android.data.Transaction;
import at.teltetia.android.util.DateTimeUtils;

/**
 * @desc Adapter listing credit transactions
 */

public class OfferHistoryAdapter extends ArrayAdapter<Transaction> {

    private Context mContext;

    /**
     * Starts with no items; rows come only from the ArrayAdapter's own list.
     */
    public OfferHistoryAdapter(Context context, int resource) {
        super(context, resource);
        mContext = context;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Transaction getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Initialize view
        OfferHistoryAdapter.ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            LayoutInflater listInflater = LayoutInflater.from(getContext());
            view = listInflater.inflate(R.layout.row_offer_history_item, parent, false);
            holder.typeImage = (ImageView) view.findViewById(R.id.offer_type_image);
            // This primary tint lasts only until a row with a type is bound, which replaces it
            // with the accent tint.
            holder.typeImage.setColorFilter(mContext.getResources().getColor(R.color.colorPrimary));
            holder.creditsText = (TextView) view.findViewById(R.id.offer_earned_credits_text);
            holder.timestampText = (TextView) view.findViewById(R.id.offer_earned_credits_timestamp_text);
            view.setTag(holder);
        } else {
            holder = (OfferHistoryAdapter.ViewHolder) view.getTag();
        }

        Transaction transaction = getItem(position);
        String transactionType = transaction.getTransactionType();
        // Rows with a null or empty type are shown with no text, icon or timestamp.
        if (transactionType != null && !transactionType.isEmpty()) {
            // Default "credits added" icon, replaced below only for call, pstn, sms and negative
            // generic transactions.
            holder.typeImage.setImageResource(R.drawable.ic_activity_creditsadded);
            switch (transactionType) {
                // "payment" and "googleplay" share the purchase message.
                case "payment":
                    holder.creditsText.setText(Html.fromHtml(String.format(mContext.getResources()
                            .getString(R.string.fragment_transaction_credits_from_purchase), String.valueOf(transaction.getCredits()))));
                    break;
                case "registration":
                case "reg":
                    holder.creditsText.setText(Html.fromHtml(String.format(mContext.getResources()
                            .getString(R.string.fragment_transaction_credits_from_registration), String.valueOf(transaction.getCredits()))));
                    break;
                case "call":
                case "pstn":
                    holder.typeImage.setImageResource(R.drawable.ic_activity_creditssubtracted);
                    holder.creditsText.setText(Html.fromHtml(String.format(mContext.getResources()
                            .getString(R.string.fragment_transaction_credits_from_call), String.valueOf(transaction.getCredits()))));
                    break;
                case "googleplay":
                    holder.creditsText.setText(Html.fromHtml(String.format(mContext.getResources()
                            .getString(R.string.fragment_transaction_credits_from_purchase), String.valueOf(transaction.getCredits()))));
                    break;
                case "sms":
                    holder.typeImage.setImageResource(R.drawable.ic_activity_creditssubtracted);
                    holder.creditsText.setText(Html.fromHtml(String.format(mContext.getResources()
                            .getString(R.string.fragment_transaction_credits_from_sms), String.valueOf(transaction.getCredits()))));
                    break;
                case "generic":
                    // Generic transactions take their direction from the multiplier, 1 for earned
                    // and -1 for spent, and fill the template with the credits and the
                    // transaction's label; any other multiplier sets no text, leaving whatever the
                    // row already showed.
                    switch (transaction.mTransactionMultiplier) {
                        case 1: // multiplier is plus that means user got credits
                            holder.typeImage.setImageResource(R.drawable.ic_activity_creditsadded);
                            holder.creditsText.setText(Html.fromHtml(String.format(mContext.getResources()
                                    .getString(R.string.fragment_transaction_generic_earned), String.valueOf(transaction.getCredits()), transaction.mTransactionLabel)));
                            break;
                        case -1: // multiplier is minus that means user has spent credits
                            holder.typeImage.setImageResource(R.drawable.ic_activity_creditssubtracted);
                            holder.creditsText.setText(Html.fromHtml(String.format(mContext.getResources()
                                    .getString(R.string.fragment_transaction_generic_spent), String.valueOf(transaction.getCredits()), transaction.mTransactionLabel)));
                            break;
                    }
                    break;
                default:
                    // Unknown types use the rewards message, formatted directly with the credit
                    // value and shown as plain text without HTML parsing.
                    holder.creditsText.setText(String.format(mContext.getResources().getString(R.string.fragment_rewards_credits_message), transaction.getCredits()));
                    break;
            }
            // Applied on every bind of a typed row, overriding the primary tint set when the view
            // was created.
            holder.typeImage.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent));

            // Format timestamp
            String timeStamp = DateTimeUtils.getTimestampTransactionDate(mContext, DateTimeUtils.getMillsFromTimeStamp(transaction.getTimestamp()));
            holder.timestampText.setText(timeStamp);
        } else {
            // Clearing is needed because a recycled row still holds the previous transaction's
            // icon and text.
            holder.typeImage.setImageDrawable(null);
            holder.creditsText.setText("");
            holder.timestampText.setText("");
        }
        return view;
    }

    private static class ViewHolder {
        ImageView typeImage;
        TextView creditsText;
        TextView timestampText;
    }
}
