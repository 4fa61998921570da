/*
 * Shows the user's transaction history in a list and switches an empty-state layout on or off
 * depending on whether there are entries. The transactions come from TransactionHistoryEvent posts
 * on the default EventBus. onCreateView builds the adapter that onEvent and onResume both use.
 * onResume registers the fragment on the bus and onDetach unregisters it. Each event replaces the
 * adapter's contents with the event's list, sorted newest first.
 */
package at.teltetia.android.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import at.teltetia.android.R;
import at.teltetia.android.adapter.OfferHistoryAdapter;
import at.teltetia.android.data.Transaction;
import at.teltetia.android.event.TransactionHistoryEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TransactionHistoryFragment extends Fragment {

    public static final String FRAGMENT_TAG = "TransactionHistoryFragment";

    private ListView mListView;

    private OfferHistoryAdapter mHistoryAdapter;

    private RelativeLayout mEmptyRelative;

    private ImageView mImageView;

    /**
     * Starts empty, then is replaced by the list reference carried by each event, so sorting
     * reorders the event's own list in place.
     */
    private ArrayList<Transaction> mTransactionList = new ArrayList<>();

    /**
     * Registration and unregistration both go through this one process-wide bus instance.
     */
    private EventBus mEventBus = EventBus.getDefault();

    @Subscribe
    public void onEvent(TransactionHistoryEvent transactionHistoryEvent) {
        // A null list is ignored, so the adapter contents and the empty view stay as they were.
        if (transactionHistoryEvent.getTransactionList() != null) {

            mTransactionList = transactionHistoryEvent.getTransactionList();

            // Clearing first means the adapter holds only the latest event's entries; without it,
            // each event would append to the previous ones.
            mHistoryAdapter.clear();
            if (mTransactionList.size() == 0) {
                showEmptyView();
            } else {
                hideEmptyView();
                // Newest first
                sortTransactions();
            }
            // Entries are added after sorting, so the displayed order is newest first; for an
            // empty list this adds nothing and the adapter stays empty.
            mHistoryAdapter.addAll(mTransactionList);
            mHistoryAdapter.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View credits = inflater.inflate(R.layout.activity_credits_transactions, container, false);

        mImageView = (ImageView) credits.findViewById(R.id.empty_view_image);

        mEmptyRelative = (RelativeLayout) credits.findViewById(R.id.empty_offeractivity_relative);

        mListView = (ListView) credits.findViewById(R.id.trasaction_history_listview);

        // The adapter is created only here, so events must not reach onEvent before the view
        // exists; registering in onResume ensures that.
        mHistoryAdapter = new OfferHistoryAdapter(getActivity(), android.R.id.list);

        mListView.setAdapter(mHistoryAdapter);

        return credits;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Hide empty view if any entries
        if (mHistoryAdapter.isEmpty()) {
            showEmptyView();
        } else {
            hideEmptyView();
        }

        mHistoryAdapter.notifyDataSetChanged();
        // onResume runs each time the fragment returns to the foreground, but unregistering
        // happens only in onDetach, and EventBus rejects a second register call for the same
        // subscriber.
        if (!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }

        super.onResume();

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Pairs with the register call in onResume, so a detached fragment receives no more
        // events.
        mEventBus.unregister(this);
    }

    private void sortTransactions(){
        Collections.sort(mTransactionList, new Comparator<Transaction>() {
            public int compare(Transaction lhs, Transaction rhs) {
                // Comparing rhs to lhs reverses the natural order, so with timestamps t1 earlier
                // than t2 the t2 transaction sorts first.
                return rhs.getTimestamp().compareTo(lhs.getTimestamp());
            }
        });
    }

    private void showEmptyView() {
        // Only the empty-state layout is toggled; the list view's visibility is left unchanged.
        mEmptyRelative.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        mEmptyRelative.setVisibility(View.GONE);
    }
}
