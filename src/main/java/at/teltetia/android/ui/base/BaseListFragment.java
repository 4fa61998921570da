/*
 * Base list screen that fills a ListView with cursor rows from a loader and filters them with a
 * search box in the action bar. It also loads a banner ad that it shows or hides depending on
 * whether the ad loads. A search term reaches the adapter and the loader through query, which
 * comes from saved state, from setSearchQuery or from typing in the search view. Each change of
 * query restarts the loader, and its cursor goes to the adapter in onLoadFinished. The host
 * activity must implement both listener interfaces checked in onAttach. Layout views are bound in
 * onCreateView and are used from onActivityCreated onward.
 */
package at.teltetia.android.ui.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.teltetia.android.R;
import at.teltetia.android.adapter.AstroBaseAdapter;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.listener.OnContactsInteractionListener;
import at.teltetia.android.util.AstroChatUtils;
import at.teltetia.android.util.Utils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BaseListFragment extends ListFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	public static final String FLOATING_MARGIN_LEFT = "floatingMarginLeft";
	public static final String FLOATING_MARGIN_TOP = "floatingMarginTop";

	/* The activity that creates an instance of this fragment must
	 * implement this interface.
	 */
	public interface BaseListFragmentListener {
	}

	protected OnContactsInteractionListener listener;
	protected AppCompatActivity activity;
	protected String query;
	/**
	 * Built once in onActivityCreated from createAdapter; every search change passes its term here
	 * before the loader restarts.
	 */
	protected AstroBaseAdapter adapter;
	protected ImageView floatingButton;
	protected RelativeLayout emptyView;
	protected TextView emptyViewTitle;
	protected TextView emptyViewMessage;
	protected ImageView emptyViewImage;

	 /**
	 * Stores the previously selected search item so that on a configuration change the same item
	 * can be reselected again.
	 */
	private static final String STATE_PREVIOUSLY_SELECTED_KEY =
			"at.teltetia.android.ui.base.SELECTED_ITEM";

	/**
	 * Stores the currently selected search item, or zero if there is no
	 * currently selected item.
	 */
	protected int selectedItem = 0;
	/**
	 * Set only by setSearchQuery, and only read when the options menu is built.
	 */
	private boolean mIsSearchResultView = false;
	private BaseListFragmentListener mListFragmeneListener;
	/*
     * Properties for moving floatingButton to different Positions inside LinearLayout
     */
	private int xDelta, yDelta = 0;
	private int containerWidth = 0;
	private int containerHeight = 0;
	private int previousXPos = 0;
	private int previousYPos = 0;
	private int currentXPos = 0;
	private int currentYPos = 0;
	private LinearLayout mAdviewLinear;
	private AdView mAdview;
	private int maxAllowedLeftMargin = 0;
	private int maxAllowedTopMargin = 0;
	private ViewGroup linearLayout;
	private int mFloatingBtnWidth = 0;
	private int mFloatingBtnHeight = 0;
	protected PreferencesManager preferencesManager;

	/**
	 * Restores query and the list position that onSaveInstanceState wrote; both keep their
	 * defaults (null and 0) on a first start.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Let this fragment contribute menu items
		setHasOptionsMenu(true);

		if (savedInstanceState != null) {
			query = savedInstanceState.getString("query");
			// Retrieves the previously selected item position
			selectedItem =
					savedInstanceState.getInt(STATE_PREVIOUSLY_SELECTED_KEY, 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the fragment layout
		View v = inflater.inflate(R.layout.fragment_contact_list, container, false);
		emptyView = (RelativeLayout) v.findViewById(android.R.id.empty);
		emptyViewTitle = (TextView) emptyView.findViewById(R.id.main_activity_empty_view_title);
		emptyViewMessage = (TextView) emptyView.findViewById(R.id.main_activity_empty_view_message);
		emptyViewImage = (ImageView) emptyView.findViewById(R.id.activity_existing_chats_start_chat_image);
		floatingButton = (ImageView) v.findViewById(R.id.floating_button);
		mAdview = (AdView) v.findViewById(R.id.adView);
		mAdviewLinear = (LinearLayout) v.findViewById(R.id.fragment_contact_adview_relative);
		// The empty view's children are looked up inside emptyView rather than v, so the layout
		// must nest them under android.R.id.empty or emptyView is null and these calls throw.
		preferencesManager = PreferencesManager.getInstance(getActivity());
		// The root view is kept as a ViewGroup, so the layout's root must be a ViewGroup subclass.
		linearLayout = (ViewGroup) v;
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) {
			this.activity = (AppCompatActivity) getActivity();
			// The adapter must exist before any loader starts in onResume, because onLoadFinished
			// and the search listener call it without a null check.
			adapter = createAdapter();
			setListAdapter(adapter);
			/*
			 * Request Ad when activity ist created
			 */
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdview.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					super.onAdClosed();
					Log.d("AdMob", "onAdClosed");
				}

				@Override
				public void onAdFailedToLoad(int i) {
					super.onAdFailedToLoad(i);
					Log.d("AdMob", "onAdFailedToLoad");
					// A failed request hides the banner so it takes no space; a later successful
					// load shows it again.
					mAdview.setVisibility(View.GONE);
				}

				@Override
				public void onAdLeftApplication() {
					super.onAdLeftApplication();
					Log.d("AdMob", "onAdLeftApplication");
				}

				@Override
				public void onAdOpened() {
					super.onAdOpened();
					Log.d("AdMob", "onAdOpened");
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					mAdview.setVisibility(View.VISIBLE);
					Log.d("AdMob", "onAdLoaded");
				}
			});
			mAdview.loadAd(adRequest);
			getListView().setOnItemClickListener(this);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Set here and again in onActivityCreated, so activity is usable by the time the menu is
		// built.
		this.activity = (AppCompatActivity) activity;
		try {
			// Both casts sit in one try, so an activity that lacks either interface fails
			// attachment with a ClassCastException.
			listener = (OnContactsInteractionListener) activity;
			mListFragmeneListener = (BaseListFragmentListener) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
			throw new ClassCastException(activity.toString()
					+ " must implement OnContactsInteractionListener");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fresh query runs only while selectedItem is 0. A position restored from saved state,
		// including -1, which ListView reports when no row is checked, reattaches to the loader.
		if (selectedItem == 0) {
			// With no restored position, an existing loader is restarted so that returning to the
			// screen reloads the data; on first resume there is no loader yet, so one is created.
			Loader<Cursor> loader = getLoaderManager().getLoader(getLoaderId());
			if (loader != null) {
				getLoaderManager().restartLoader(getLoaderId(), null, this);
			} else {
				getLoaderManager().initLoader(getLoaderId(), null, this);
			}
		} else {
			getLoaderManager().initLoader(getLoaderId(), null, this);
		}
		// Paired with pause in onPause, and destroy in onDestroyView ends the ad view's life.
		mAdview.resume();
		/*
		 * get screen Dimensions here
		 */
		getDisplayMetrics();
	}

	@Override
	public void onPause() {
		// The ad is paused before the superclass call, while the fragment is still fully in its
		// resumed state.
		mAdview.pause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		mAdview.destroy();
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Position and query are saved only while a search term is set; with no term, onCreate
		// restores position 0 and onResume runs a fresh query.
		if (!TextUtils.isEmpty(query)) {
			outState.putString("query", query);

			/*
			 * Save the currently selected contact list item and add it to the saveInstanceStatus
			 */
			int itemPosition = getListView().getCheckedItemPosition();
			outState.putInt(STATE_PREVIOUSLY_SELECTED_KEY, itemPosition);
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contact_list_menu, menu);

		final MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
		final MenuItem startChatItem = menu.findItem(R.id.action_start_chat);

		if (activity != null) {
			if (mIsSearchResultView) {
				// Shows the new-chat icon when the screen was opened with a search term;
				// collapsing the search view sets the same icon.
				startChatItem.setIcon(getResources().getDrawable(R.drawable.ic_newchat));
			}
			if (Utils.hasHoneycomb()) {
				// Assumes current activity is the searchable activity
				final SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
				// Retrieves the search View from the search MenuItem
				SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
				View searchPlate = searchView.findViewById(R.id.search_plate);
				searchPlate.setBackgroundResource(R.drawable.selector_search_view);
				// Links the view to the searchable configuration of the hosting activity's
				// component.
				searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String s) {
						// Returning true consumes the submit, so results come only from live
						// filtering in onQueryTextChange.
						return true;
					}

					@Override
					public boolean onQueryTextChange(String queryString) {
						// An empty string is turned into null so that clearing the box and having
						// no query count as the same state. For example, with query null, typing
						// "" starts no reload; with query "ab", deleting to "a" restarts the
						// loader.
						if (TextUtils.isEmpty(queryString)) {
							queryString = null;
						}

						if ((query == null && queryString != null) ||
								(query != null && !query.equals(queryString))) {
							// Need to do the query again with the new filter
							query = queryString;
							adapter.setSearchTerm(query);

							// Restart the loader with the new query filter
							int loaderId = getLoaderId();
							try {
								// Text changes can arrive after the fragment is detached, when
								// getLoaderManager is not usable, so the restart happens only
								// while added.
								if (isAdded()) {
									getLoaderManager().restartLoader(loaderId, null, BaseListFragment.this);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return true;
					}
				});
				if (Utils.hasICS()) {
					MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
						@Override
						public boolean onMenuItemActionExpand(MenuItem menuItem) {
							return true;
						}

						@Override
						public boolean onMenuItemActionCollapse(MenuItem menuItem) {
							// Clears the search term and reloads the full list; the restart
							// happens only if a loader already exists.
							if (!TextUtils.isEmpty(query)) {
								// If a contact had previously been selected then request that the notified
								// activity clears that contact. Do this only when a contact had previously
								// been selected otherwise each collapse would trigger a request, when in this
								// fragment only, to clear a contact that was not previously selected.
								onSelectionCleared();
							}
							if (startChatItem != null) {
								startChatItem.setIcon(getResources().getDrawable(R.drawable.ic_newchat));
							}
							query = null;
							adapter.setSearchTerm(null);
							// Restart the loader with the new query filter
							Loader<Cursor> loader = getLoaderManager().getLoader(getLoaderId());
							if (loader != null) {
								getLoaderManager().restartLoader(getLoaderId(), null, BaseListFragment.this);
							}
							return true;
						}
					});
				}
				// Re-expands the search view and puts back a query restored from state or set by
				// setSearchQuery; false fills the box without submitting. Because the text equals
				// query, the change listener finds no difference and does not restart the loader.
				if (query != null) {
					final String finalQuery = query;
					if (Utils.hasICS()) {
						searchMenuItem.expandActionView();
					}
					searchView.setQuery(finalQuery, false);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_search:
				// Before Honeycomb there is no SearchView, so use the search dialog
				if (!Utils.hasHoneycomb()) {
					// On newer versions the action view handles search, so nothing is done here,
					// and the super call leaves the item not consumed.
					activity.onSearchRequested();
				}
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Returns no loader, so initLoader and restartLoader start no loader here, and no data
		// arrives until a loader is supplied.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Only the loader with this fragment's id feeds the adapter; results from other loader ids
		// are ignored.
		if (loader.getId() == getLoaderId()) {
			adapter.swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == getLoaderId()) {
			// Swapping in null lets the adapter drop its reference to a cursor that the loader is
			// about to close.
			adapter.swapCursor(null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
		// Do Nothing
	}

	private void onSelectionCleared() {
		listener.onSelectionCleared();
		// Clearing choices after telling the listener makes getCheckedItemPosition report no row
		// afterward.
		getListView().clearChoices();
	}

	public void setSearchQuery(String queryString) {
		// An empty or null term only clears the search-result flag and leaves any existing query
		// in place; a non-empty term sets both.
		if (TextUtils.isEmpty(queryString)) {
			mIsSearchResultView = false;
		} else {
			query = queryString;
			mIsSearchResultView = true;
		}
	}

	/**
	 * Every loader call and loader callback in this class uses this id, so overriding it changes
	 * them all together.
	 */
	public int getLoaderId() {
		return 1;
	}

	protected AstroBaseAdapter createAdapter() {
		return null;
	}

	/**
	 * Reads the full display size in pixels together with the floating button drawable's size; it
	 * runs on every resume, so the values follow rotation.
	 */
	private void getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		containerWidth = metrics.widthPixels;
		containerHeight = metrics.heightPixels;
		/*
		 * get the size of the floating button drawable
		 */
		mFloatingBtnHeight = AstroChatUtils.getHeightOfDrawable(getActivity(), R.drawable.btn_free_credits);
		mFloatingBtnWidth = AstroChatUtils.getWidthOfDrawable(getActivity(), R.drawable.btn_free_credits);
	}

	private int getMaximumYPosition() {
		return (int) floatingButton.getY() + (int) AstroChatUtils.convertDpToPixel(5.0F, getActivity()) + floatingButton.getMeasuredHeight();
	}

	private boolean isMovementNegligible(int newXPos, int newYPos) {
		return previousXPos - 10 < newXPos && newXPos < previousXPos + 10
				&& previousYPos - 10 < newYPos && newYPos < previousYPos + 10;
	}
}
