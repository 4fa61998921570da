/*
 * Fills call-history rows from a cursor of aggregated calls. newView inflates a row and caches its
 * views in a ViewHolder. bindView parses the row into a PhoneCallAggregation, looks up the contact
 * by number, loads that number's calls, and then sets the name colour, up to five direction icons,
 * the last-call time, the divider, the selection background, the search highlight and the avatar.
 * Selection is kept both by list position (for drawing) and by aggregation id (for
 * getSelectedItemsDBIds). selectView and removeSelection change both together and call
 * notifyDataSetChanged so rows redraw.
 */
package at.teltetia.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.teltetia.android.R;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Conversation;
import at.teltetia.android.data.PhoneCall;
import at.teltetia.android.data.PhoneCallAggregation;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.util.AstroChatUtils;
import at.teltetia.android.util.DateTimeUtils;
import at.teltetia.android.view.AvatarImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PhoneCallHistoryAdapter extends AstroBaseAdapter {

	/**
	 * Ids of the selected aggregations; getSelectedItemsDBIds hands out this same set, and
	 * removeSelection clears it in place.
	 */
	private Set<String> mSelectedItemPhoneCallAggregationIds = new HashSet<>();
	/**
	 * Maps a selected list position to true; positions never put read as false.
	 */
	private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

	public PhoneCallHistoryAdapter(Context context) {
		super(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		View view = layoutInflater.inflate(R.layout.row_call_list_item, viewGroup, false);

		ViewHolder viewHolder = new ViewHolder();

		viewHolder.itemLayout = (RelativeLayout) view.findViewById(R.id.list_item_layout);
		viewHolder.contactNameText = (TextView) view.findViewById(R.id.contactNameTextView);
		// Same view id as contactNameText, so the text set later by setupDetails replaces the
		// plain name set in bindView.
		viewHolder.nameText = (TextView) view.findViewById(R.id.contactNameTextView);
		viewHolder.phoneTypeText = (TextView) view.findViewById(R.id.row_call_phone_type);
		viewHolder.lastTimestampText = (TextView) view.findViewById(R.id.row_call_last_timestamp);
		viewHolder.itemDivider = view.findViewById(R.id.item_divider);
		viewHolder.callContainer = (RelativeLayout) view.findViewById(R.id.row_call_container);
		viewHolder.avatarImage = (AvatarImageView) view.findViewById(R.id.contactAvatarImageView);
		viewHolder.initialsText = (TextView) view.findViewById(R.id.contactAvatarTextView);
		viewHolder.placeholderAvatar = (AvatarImageView) view.findViewById(R.id.contactAvatarNoNameBackground);
		viewHolder.onlineStatusIcon = (ImageView) view.findViewById(R.id.astroBadgeIcon);
		viewHolder.numberText = (TextView) view.findViewById(R.id.latestMessageTextView);

		view.setTag(viewHolder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		// Kept on the holder so getPhoneCallByViewHolderTag can return it later from the row's
		// tag.
		viewHolder.phoneCallAggregation = AstroQueries.parsePhoneCallAggregation(cursor);

		try {
			viewHolder.contact = AstroQueries.queryContactWithPhoneNumber(context, viewHolder.phoneCallAggregation.contactMsisdn);
			// A contact without a name shows its number in the name field.
			if (viewHolder.contact.name == null) {
				viewHolder.contact.name = viewHolder.contact.msisdn;
			}
		} catch (Exception e) {
			// If the lookup throws for any reason, a stand-alone Contact is built from the number
			// and name stored in the aggregation.
			viewHolder.contact = new Contact();
			viewHolder.contact.msisdn = viewHolder.phoneCallAggregation.contactMsisdn;
			viewHolder.contact.name = viewHolder.phoneCallAggregation.contactName;
		}

		ArrayList<PhoneCall> phoneCalls = AstroQueries.queryPhoneCallHistory(context, viewHolder.phoneCallAggregation.contactMsisdn);
		// Rows whose number has no stored calls skip all of the binding below.
		if (phoneCalls.size() != 0) {

			viewHolder.contactNameText.setText(viewHolder.contact.name);
			viewHolder.phoneTypeText.setText(viewHolder.contact.numberType);
			if (AstroQueries.isBlockedMsisdn(this.context, viewHolder.contact.msisdn))
				viewHolder.contactNameText.setTextColor(ContextCompat.getColor(this.context, R.color.astro_chat_red));
			else
				viewHolder.contactNameText.setTextColor(ContextCompat.getColor(this.context, R.color.colorPrimary));

			setupCallDetails(viewHolder, phoneCalls);

			// The list's last element supplies the timestamp shown.
			PhoneCall phoneCall = phoneCalls.get(phoneCalls.size() - 1);
			viewHolder.lastTimestampText.setText(DateTimeUtils.getTimestampLastSeenChat(phoneCall.timestamp));

			// Only the final cursor row hides its divider.
			if (!cursor.isLast())
				viewHolder.itemDivider.setVisibility(View.VISIBLE);
			else
				viewHolder.itemDivider.setVisibility(View.GONE);

			// Selection is keyed by cursor position, so positions passed to toggleSelection must
			// match the list positions.
			if (mSelectedItemsIds.get(cursor.getPosition())) {
				viewHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.multi_choice_selected_item_background));
			} else {
				viewHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(this.context, android.R.color.transparent));
			}

			setupDetails(viewHolder);
			bindAvatar(viewHolder, viewHolder.contact);
		}
	}

	private void setupCallDetails(ViewHolder holder, ArrayList<PhoneCall> phoneCalls) {
		if (phoneCalls.size() != 0) {
			// A recycled view still holds the icons of its previous bind.
			holder.callContainer.removeAllViews();
			// Keeps only the last five calls; with 8 calls, indices 3 to 7 remain.
			if (phoneCalls.size() > 5) {
				phoneCalls = getLastItemsOfList(phoneCalls, 5);
			}

			// Walks backwards, so the list's last call becomes the container's first child; for
			// calls [a, b, c] the icons are added c, b, a.
			for (int i = phoneCalls.size() - 1; i >= 0; i--) {
				PhoneCall phoneCall = phoneCalls.get(i);
				ImageView iv = new ImageView(context);
				if (phoneCall.incoming) {
					iv.setImageResource(R.drawable.ic_incoming);
				} else {
					iv.setImageResource(R.drawable.ic_outgoing);
				}
				holder.callContainer.addView(iv);
			}
		}
	}

	/**
	 * Copies the last range entries, so calls must hold at least range items. The caller's
	 * size > 5 check ensures this for range 5.
	 */
	private ArrayList<PhoneCall> getLastItemsOfList(ArrayList<PhoneCall> calls, int range) {
		ArrayList<PhoneCall> lastItems = new ArrayList<>();
		for (int i = calls.size() - range; i < calls.size(); i++) {
			lastItems.add(calls.get(i));
		}
		return lastItems;
	}

	@Override
	public Conversation getConversationByViewHolderTag(Object tag) {
		// Call rows carry no Conversation, so this always returns null.
		return null;
	}

	@Override
	public PhoneCallAggregation getPhoneCallByViewHolderTag(Object tag) {
		// The tag must be a holder set by newView; any other tag throws ClassCastException, which
		// selectView catches before changing anything.
		ViewHolder holder = (ViewHolder) tag;
		return holder.phoneCallAggregation;
	}

	@Override
	public void toggleSelection(int position, Object tag) {
		// Flips the stored state; a position not yet stored reads false, so the first toggle
		// selects it.
		selectView(position, !mSelectedItemsIds.get(position), tag);
	}

	@Override
	public void removeSelection() {
		mSelectedItemsIds = new SparseBooleanArray();
		mSelectedItemPhoneCallAggregationIds.clear();
		notifyDataSetChanged();
	}

	public void selectView(int position, boolean value, Object tag) {
		try {
			PhoneCallAggregation phoneCallAggregation = getPhoneCallByViewHolderTag(tag);
			if (value) {
				mSelectedItemsIds.put(position, value);
				if (phoneCallAggregation != null) {
					// A holder not yet bound has a null aggregation, and then only the position
					// set changes.
					mSelectedItemPhoneCallAggregationIds.add(phoneCallAggregation.id);
				}
			} else {
				mSelectedItemsIds.delete(position);
				if (phoneCallAggregation != null) {
					mSelectedItemPhoneCallAggregationIds.remove(phoneCallAggregation.id);
				}
			}
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Set<String> getSelectedItemsDBIds() {
		return mSelectedItemPhoneCallAggregationIds;
	}

	@Override
	public Set<String> getSelectedItemsContactMsisdns() {
		// Always null for call rows.
		return null;
	}

	private void setupDetails(ViewHolder viewHolder) {
		Contact entry = viewHolder.contact;

		int startIndex = indexOfSearchTerm(entry.name);
		Log.d("PhoneCallHistoryAdapter", "startIndex::" + String.valueOf(startIndex));
		// With no match the plain name is set first; the search branch below may still replace it.
		if (startIndex == -1) {
			viewHolder.nameText.setText(entry.name);
		}
		// With a search term, the span starts at startIndex; when that is -1, setSpan throws
		// IndexOutOfBoundsException, which is caught, so the name is shown without a highlight.
		if(searchTerm != null && !TextUtils.isEmpty(searchTerm)) {
			SpannableString highlightedName = new SpannableString(entry.name);

			try {
				highlightedName.setSpan(searchHighlightSpan, startIndex, startIndex + searchTerm.length(), 0);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}

			viewHolder.nameText.setText(highlightedName);
			if(viewHolder.numberText != null) {
				viewHolder.numberText.setText(AstroChatUtils.getInternationalFormattedNumber(entry.msisdn));
			}
			populateContactView(viewHolder);
		} else {
			populateContactView(viewHolder);
			if(viewHolder.numberText != null) {
				viewHolder.numberText.setText(AstroChatUtils.getInternationalFormattedNumber(entry.msisdn));
			}
		}

	}

	private void populateContactView(AstroBaseAdapter.ViewHolder viewHolder) {
		// The badge is shown only for contacts flagged isAstroUser, and it is hidden otherwise so
		// recycled rows drop it.
		if(!viewHolder.contact.isAstroUser) {
			viewHolder.onlineStatusIcon.setVisibility(View.GONE);
		} else {
			viewHolder.onlineStatusIcon.setVisibility(View.VISIBLE);
			viewHolder.onlineStatusIcon.setImageResource(R.drawable.ic_status_astro_online);
		}
	}

	/**
	 * Adds the call-row views and the bound aggregation to the fields it inherits, such as
	 * contact, nameText and the avatar views.
	 */
	private class ViewHolder extends AstroBaseAdapter.ViewHolder {
		RelativeLayout itemLayout;
		TextView contactNameText;
		TextView phoneTypeText;
		TextView lastTimestampText;
		View itemDivider;
		RelativeLayout callContainer;
		PhoneCallAggregation phoneCallAggregation;
	}

}
