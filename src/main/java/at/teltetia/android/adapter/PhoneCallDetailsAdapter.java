package at.teltetia.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.teltetia.android.R;
import at.teltetia.android.data.PhoneCall;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.util.DateTimeUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * @desc Details of selected phone call item
 */

public class PhoneCallDetailsAdapter extends CursorAdapter {


    /**
     * Headers are not separate rows. Each row carries its own date header, shown or hidden in
     * bindView.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_COUNT = 2;
    private LayoutInflater mInflater;
    /**
     * Selection is kept twice: by list position, which toggleSelection reads, and by call id,
     * which decides row highlighting. selectView and removeSelection update both together.
     */
    private SparseBooleanArray mSelectedItemsViewHolderIds;
    private Context mContext;
    private Set<String> mSelectedItemPhoneCallIds = new HashSet<>();

    /**
     * Initializes a new instance of the PhoneCallDetailsAdapter class.
     */
    public PhoneCallDetailsAdapter(Context context) {
        // The adapter starts without a cursor. Flags 0 leave out auto-requery and content observer
        // registration, so a cursor must be swapped in from outside.
        super(context, null, 0);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mSelectedItemsViewHolderIds = new SparseBooleanArray();
    }

    /**
     * Toggle selection
     * @param position item position
     * @param tag viewholder
     */
    public void toggleSelection(int position, Object tag) {
        // A position never selected reads as false, so the first toggle selects it.
        selectView(position, !mSelectedItemsViewHolderIds.get(position), tag);
    }

    /**
     * Remove selection
     */
    public void removeSelection() {
        mSelectedItemsViewHolderIds = new SparseBooleanArray();
        mSelectedItemPhoneCallIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Select or unselect item
     * @param position item position
     * @param value selected true, unselected false
     * @param tag viewholder
     */
    public void selectView(int position, boolean value, Object tag) {
        // The tag must be a ViewHolder already bound by bindView, otherwise the cast or the call
        // id lookup fails.
        PhoneCall phoneCall = getPhoneCallByViewHolderTag(tag);
        if (value) {
            mSelectedItemsViewHolderIds.put(position, value);
            mSelectedItemPhoneCallIds.add(phoneCall.id);
        } else {
            mSelectedItemsViewHolderIds.delete(position);
            mSelectedItemPhoneCallIds.remove(phoneCall.id);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the phone call stored in a view holder
     * @param tag holder object
     * @return phone call bound to the holder
     */
    public PhoneCall getPhoneCallByViewHolderTag(Object tag) {
        return ((ViewHolder) tag).phoneCall;
    }

    public Set<String> getSelectedItemPhoneCallIds() {
        // Returns the live set, so callers see later selection changes and clearing.
        return mSelectedItemPhoneCallIds;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * Creates new view
     * @param context context
     * @param cursor database cursor
     * @param parent view group
     * @return view
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.row_call_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.container = (RelativeLayout) view.findViewById(R.id.row_call_container);
        holder.typeText = (TextView) view.findViewById(R.id.row_call_type_txt);
        holder.typeImage = (ImageView) view.findViewById(R.id.row_call_type_img);
        holder.dateHeader = (TextView) view.findViewById(R.id.row_call_date_header);
        holder.durationText = (TextView) view.findViewById(R.id.row_call_duration_txt);

        view.setTag(holder);

        return view;
    }

    /**
     * Bind view and cursor
     * @param view view reference
     * @param context context
     * @param cursor database cursor
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        PhoneCall phoneCall = AstroQueries.parsePhoneCall(cursor);
        if (phoneCall != null) {
            holder.phoneCall = phoneCall;

            int position = cursor.getPosition();
            // Position 0 always starts a group. The short-circuit also keeps isNewGroup from
            // moving the cursor to -1.
            boolean isNewGroup = !(position != 0 && !isNewGroup(cursor, position));
            if (isNewGroup) {
                // conversation header items
                holder.dateHeader.setVisibility(View.VISIBLE);
                String callDetails = DateTimeUtils.getTimestampCallDetails(phoneCall.timestamp);
                holder.dateHeader.setText(callDetails);
            } else {
                holder.dateHeader.setVisibility(View.GONE);
            }

            if (phoneCall.incoming) {
                holder.typeImage.setImageResource(R.drawable.ic_incoming_call_list);
            } else {
                holder.typeImage.setImageResource(R.drawable.ic_outgoing_call_list);
            }

            // Type of call incoming or outgoing
            String callType = phoneCall.incoming ? mContext.getResources().getString(R.string.incoming_call) : mContext.getResources().getString(R.string.outgoing_call);
            // Time
            String callTime = DateTimeUtils.getInstance().getTimeStampChatArray(DateTimeUtils.getMillsFromTimeStamp(phoneCall.timestamp));

            String callTypeTime = callType + ", " + callTime;

            // Show call type and time, then duration or no answer
            holder.typeText.setText(callTypeTime);
            holder.durationText.setText(String.valueOf(formatDurationString(phoneCall.duration)));

            // Set background for selected item
            if (mSelectedItemPhoneCallIds.contains(phoneCall.id)) {
                holder.container.setBackgroundColor(mContext.getResources().getColor(R.color.multi_choice_selected_item_background));
            } else {
                holder.container.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
            }
        }
    }

    /**
     * Calculate groupby and added header dates
     * @param cursor query cursor
     * @param cursorPosition current position of cursor
     * @return true if group has changed, otherwise false
     */
    private boolean isNewGroup(Cursor cursor, int cursorPosition) {
        // Precondition: cursorPosition is at least 1 and both rows parse to a non-null PhoneCall.
        PhoneCall previousPhoneCall = null;
        PhoneCall phoneNumber;

        String currentTimeStamp = null;
        String previousTimeStamp = null;

        phoneNumber = AstroQueries.parsePhoneCall(cursor);
        currentTimeStamp = phoneNumber.timestamp;
        cursor.moveToPosition(cursorPosition - 1);
        previousPhoneCall = AstroQueries.parsePhoneCall(cursor);
        previousTimeStamp = previousPhoneCall.timestamp;
        // The cursor is put back on the row being bound, so later reads see the current row.
        cursor.moveToPosition(cursorPosition);

        // Evaluate upcoming dates between timestamps
        currentTimeStamp = DateTimeUtils.getTimestampCallDetails(currentTimeStamp);
        previousTimeStamp = DateTimeUtils.getTimestampCallDetails(previousTimeStamp);

        // comparison result, if not equal its a new separation
        boolean isNewDay = !currentTimeStamp.equalsIgnoreCase(previousTimeStamp);
        if (previousTimeStamp == null) {
            isNewDay = true;
        }
        return isNewDay;
    }

    /**
     * Perform formatting of call duration
     * @param durationMillis duration in milliseconds
     * @return formatted time
     */
    private String formatDurationString(long durationMillis) {
        // Sub-second remainders are dropped, and the variable named milliseconds holds the
        // leftover seconds. For example, 125400 ms gives 125 s, shown as 2 minutes with the 5
        // seconds left out. 45000 ms shows 45 seconds. Anything under 1000 ms counts as no answer.
        long seconds = (durationMillis - (durationMillis % 1000)) / 1000;
        long milliseconds = seconds % 60;
        long minutes = (seconds - milliseconds) / 60;
        String callDuration = "";
        if (minutes == 0 && milliseconds == 0) {
            callDuration = mContext.getResources().getString(R.string.no_answer);
        } else if (minutes > 0) {
            callDuration = String.format(mContext.getResources().getString(R.string.dialpad_minutes), String.valueOf(minutes));
        } else {
            callDuration = String.format(mContext.getResources().getString(R.string.detail_adapter_seconds), String.valueOf(milliseconds));
        }
        return callDuration;
    }

    private class ViewHolder {
        ImageView typeImage;
        RelativeLayout container;
        TextView typeText;
        TextView dateHeader;
        TextView durationText;

        /**
         * Set in bindView and read by selectView through the view's tag.
         */
        PhoneCall phoneCall;
    }
}
