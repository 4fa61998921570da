/*
 * Shows group participants and contact suggestions for creating and editing a group, using one row
 * layout whose styling depends on the resource id given to the constructor. The Filter from
 * getFilter matches contacts from the initial list against an accent- and case-insensitive search
 * term and skips contacts already selected. publishResults swaps the matches into
 * mFilteredContacts, which getCount and getItem prefer over the ArrayAdapter's own list. getView
 * reads the search term stored by the filter to colour the matched part of each suggestion.
 * Selection changes and the filter's copy of the selected list share mSelectedLock, because
 * filtering runs on the Filter's worker thread.
 */
package at.teltetia.android.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.teltetia.android.R;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Group;
import at.teltetia.android.ui.activity.CreateGroupActivity;
import at.teltetia.android.ui.activity.EditGroupActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.Normalizer;
import java.util.ArrayList;

/**
 * @desc Adapter handling autocompletion and adding of user via listview
 */

public class GroupParticipantsAdapter extends ArrayAdapter<Contact> implements Filterable {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Compared against view ids in getView to choose how a row is styled; rows are always inflated
     * from row_group_contact_item, whatever this value is.
     */
    private int mResourceId;
    /**
     * Source list for filtering, held by reference as passed in.
     */
    private ArrayList<Contact> mInitialData;
    /**
     * The constructor replaces this with the caller's list, so adds and removes here change that
     * list too; guarded by mSelectedLock.
     */
    private ArrayList<Contact> mSelectedContacts = new ArrayList<>();
    private final Object mSelectedLock = new Object();
    /**
     * Latest non-empty filter result; while it is empty, getCount and getItem fall back to the
     * ArrayAdapter's own items.
     */
    private ArrayList<Contact> mFilteredContacts = new ArrayList<>();
    /**
     * Lowercased, accent-stripped term from the last non-empty constraint; used to place the
     * highlight and as the text for a chosen suggestion.
     */
    private String mSearchTerm;
    private Group mGroup;
    private String mUserMsisdn;

    public GroupParticipantsAdapter(Context context, Group group, int resource, ArrayList<Contact> contacts, ArrayList<Contact> selectedContacts) {
        super(context, resource);
        mContext = context;
        mResourceId = resource;
        mInflater = LayoutInflater.from(mContext);
        mInitialData = contacts;
        mSelectedContacts = selectedContacts;
        mGroup = group;
        // Read once, so edit-mode rows decide on the remove button using the user number as it was
        // at construction.
        mUserMsisdn = PreferencesManager.getInstance(mContext).getUserMsisdn();
    }

    @Override
    public int getCount() {
        return mFilteredContacts.size() == 0 ? super.getCount() : mFilteredContacts.size();
    }

    @Override
    public Contact getItem(int position) {
        // Positions index the filtered matches whenever there are any, so callers must use
        // positions from the list currently shown.
        return mFilteredContacts.size() > 0 ? mFilteredContacts.get(position) : super.getItem(position);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A fresh holder is kept only for new views; recycled views reuse the one stored in their
        // tag.
        ViewHolder holder = new ViewHolder();
        if (view == null) {
            view = mInflater.inflate(R.layout.row_group_contact_item, parent, false);
            holder.avatarImage = (CircleImageView) view.findViewById(R.id.group_contact_item_imageview);
            holder.nameText = (TextView) view.findViewById(R.id.group_contact_item_name);
            holder.adminLabel = (TextView) view.findViewById(R.id.group_contact_item_admin);
            holder.removeButton = (ImageButton) view.findViewById(R.id.group_contact_item_remove);
            holder.rightContainer = (RelativeLayout) view.findViewById(R.id.group_contact_item_right_container);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Contact contact = getItem(position);
        // Loads the avatar from the contact's photo URI and shows the error drawable if loading
        // fails.
        Glide.with(mContext)
                .load(contact.photoUri)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .error(R.drawable.oval_green)
                .into(holder.avatarImage);
        holder.nameText.setText(contact.name);

        // Handle layout in Create group Activity
        if (mResourceId == R.id.group_participants_listview) {
            holder.removeButton.setVisibility(View.VISIBLE);
            holder.rightContainer.setVisibility(View.VISIBLE);
            holder.adminLabel.setVisibility(View.GONE);
            holder.adminLabel.setText(contact.numberType);
            // The handler captures this row's position and casts the context, so the adapter must
            // be created with a CreateGroupActivity in this mode.
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((CreateGroupActivity)mContext).removeContact(position);
                }
            });
        }

        // Handle autocompletion dropdown
        if (mResourceId == R.id.group_participants_auto_complete) {
            SpannableStringBuilder sb = new SpannableStringBuilder(contact.name);
            String contactName = removeAccents(contact.name);
            String searchTerm = removeAccents(mSearchTerm);
            // The match is found in the accent-stripped lowercase name, but the span is set on the
            // original name; this lines up when stripping keeps the length, e.g. "René" becomes
            // "rene", term "ne" gives startPos 2 and colours characters 2 to 4, "né".
            int startPos = contactName.toLowerCase().indexOf(searchTerm.toLowerCase());
            if (startPos >= 0) {
                ForegroundColorSpan contrastColoredSpan = new ForegroundColorSpan(mContext.getResources().getColor(R.color.colorPrimary));
                sb.setSpan(contrastColoredSpan, startPos, startPos + searchTerm.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            holder.nameText.setText(sb);
            // Suggestions get a white background and show the number type in the label, with no
            // remove button.
            view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.astro_chat_white));
            holder.removeButton.setVisibility(View.GONE);
            holder.rightContainer.setVisibility(View.VISIBLE);
            holder.adminLabel.setVisibility(View.VISIBLE);
            holder.adminLabel.setText(contact.numberType);
        }

        // Handle edit group participants
        if (mResourceId == R.id.activity_group_edit_participants_list_view) {
            // Admin gets the admin label and cannot be removed
            if (mGroup.mAdminMsisdn.equals(contact.msisdn)) {
                holder.removeButton.setVisibility(View.GONE);
                holder.adminLabel.setVisibility(View.VISIBLE);
                holder.adminLabel.setText(R.string.group_participants_admin);
            } else {
                // No admin, set remove button if user is admin
                holder.adminLabel.setVisibility(View.GONE);

                // User is admin and can set remove button
                if (mGroup.mAdminMsisdn.equals(mUserMsisdn)) {
                    holder.removeButton.setVisibility(View.VISIBLE);
                    holder.removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((EditGroupActivity)mContext).removeContact(position);
                        }
                    });
                } else {
                    holder.removeButton.setVisibility(View.GONE);
                }
            }
        }

        // Handle autocompletion dropdown in Edit Group activity
        if (mResourceId == R.id.activity_group_edit_group_autocomplete) {
            // Same highlighting as the create-group dropdown.
            SpannableStringBuilder sb = new SpannableStringBuilder(contact.name);
            String contactName = removeAccents(contact.name);
            String searchTerm = removeAccents(mSearchTerm);
            int startPos = contactName.toLowerCase().indexOf(searchTerm.toLowerCase());
            if (startPos >= 0) {
                ForegroundColorSpan contrastColoredSpan = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.colorPrimary));
                sb.setSpan(contrastColoredSpan, startPos, startPos + searchTerm.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            holder.nameText.setText(sb);
            view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.astro_chat_white));
            holder.removeButton.setVisibility(View.GONE);
            holder.rightContainer.setVisibility(View.VISIBLE);
            holder.adminLabel.setVisibility(View.VISIBLE);
            holder.adminLabel.setText(contact.numberType);
        }

        return view;
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter; its performFiltering runs off the UI thread and
        // publishResults runs on it.
        Filter autocompleteFilter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<Contact> filteredContacts = new ArrayList<>();
                final ArrayList<Contact> selectedContacts;
                synchronized (mSelectedLock) {
                    // Snapshot taken under the lock so adds or removes on the UI thread cannot
                    // change the list while it is iterated.
                    selectedContacts = mSelectedContacts == null ? null : new ArrayList<>(mSelectedContacts);
                }

                // If the constraint (search string/pattern) is null
                // or its length is 0, i.e., its empty then we just
                // building filteredContacts from the original contact list which is mInitialData
                if (constraint == null || constraint.toString().isEmpty()) {
                    for (final Contact contact : mInitialData) {
                        filteredContacts.add(contact);
                    }
                    // If the selected contact list is NOT empty
                    // we remove the selected contacts from the result list
                    if (selectedContacts != null && selectedContacts.size()>0) {
                        for (final Contact contactSelected : selectedContacts) {
                            if (filteredContacts.contains(contactSelected)) {
                                filteredContacts.remove(contactSelected);
                            }
                        }
                    }
                } else {
                    // Otherwise we need to filter the initial data set
                    // and we pick out the contact names matching a pattern
                    if (mInitialData != null && mInitialData.size() > 0) {
                        // Stored for getView and convertResultToString; e.g. constraint "JÖ"
                        // becomes "jo", which matches a contact named "Jörg" (normalized "jorg").
                        mSearchTerm = removeAccents(constraint.toString().toLowerCase());
                        for (final Contact contact : mInitialData) {
                            // Check if contact is not already part of filtered contact list
                            if (!filteredContacts.contains(contact) && !selectedContacts.contains(contact)) {
                                // Compare contact name with searchterm and add contact if term was found
                                String contactName = removeAccents(contact.name.toLowerCase());
                                if (contactName.contains(mSearchTerm)) {
                                    filteredContacts.add(contact);
                                }
                            }
                        }
                    }
                }
                // Finally we have to build a FilterResults object
                FilterResults results = new FilterResults();
                results.count = filteredContacts.size();
                results.values = filteredContacts;
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With no matches, mFilteredContacts keeps its earlier contents and the view is
                // only told that the data set is invalid.
                if (results != null && results.count > 0) {
                    mFilteredContacts = (ArrayList<Contact>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Picking a suggestion puts the normalized search term, not the contact's name,
                // into the text field.
                return mSearchTerm;
            }
        };

        return autocompleteFilter;
    }

    public void addSelectedContact(int position) {
        synchronized (mSelectedLock) {
            // The position is resolved through getItem, so it indexes the filtered matches when
            // there are any.
            mSelectedContacts.add(getItem(position));
        }
    }

    public void addSelectedContact(Contact contact) {
        synchronized (mSelectedLock) {
            mSelectedContacts.add(contact);
        }
    }

    public void removeSelectedContact(int position) {
        // A bad index or other failure is printed and ignored, leaving the list unchanged.
        try {
            synchronized (mSelectedLock) {
                mSelectedContacts.remove(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String removeAccents(String text) {
        // NFD splits accented letters into a base letter plus combining marks, which the regex
        // then deletes, e.g. "é" becomes "e"; null passes through as null.
        return text == null ? null
                : Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    private static class ViewHolder {
        CircleImageView avatarImage;
        TextView nameText;
        TextView adminLabel;
        ImageButton removeButton;
        RelativeLayout rightContainer;
    }
}
