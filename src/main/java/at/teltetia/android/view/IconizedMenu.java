/*
 * Popup menu anchored to a view that forces item icons to show and restyles item titles through
 * AstroTextUtils.getSpannableString just before showing. It owns a MenuBuilder and a
 * MenuPopupHelper: callers fill the menu with inflate or getMenu, then call show. As the menu
 * callback it forwards selections to the click listener, and as the presenter callback it reports
 * closing to the dismiss listener and opens submenus in their own popups on the same anchor.
 */
package at.teltetia.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.view.menu.MenuPresenter;
import android.support.v7.view.menu.SubMenuBuilder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import at.teltetia.android.util.AstroTextUtils;

public class IconizedMenu implements
		MenuBuilder.Callback, MenuPresenter.Callback {

	public interface OnMenuItemClickListener {
		public boolean onMenuItemClick(MenuItem item);
	}

	public interface OnDismissListener {
		public void onDismiss(IconizedMenu menu);
	}

	private MenuBuilder mMenu;
	private OnMenuItemClickListener mMenuItemClickListener;
	private OnDismissListener mDismissListener;
	private MenuPopupHelper mPopup;
	private View mAnchor;
	private Context mContext;

	public IconizedMenu(Context context, View anchor) {
		mContext = context;
		mMenu = new MenuBuilder( context );
		// Runs on the new, still empty menu, so nothing is restyled here. Items added later by
		// inflate() or through getMenuInflater() are restyled in show().
		drawMenuItems( mMenu );
		mMenu.setCallback( this );
		mAnchor = anchor;
		mPopup = new MenuPopupHelper( context, mMenu, anchor );
		mPopup.setForceShowIcon( true );
		mPopup.setPresenterCallback( this );
	}

	public Menu getMenu() {
		return mMenu;
	}

	/**
	 * Returns a new inflater on each call; items it adds are restyled only when show runs.
	 */
	public MenuInflater getMenuInflater() {
		return new SupportMenuInflater( mContext );
	}

	public void inflate(int menuRes) {
		getMenuInflater().inflate( menuRes, mMenu );
	}

	/**
	 * Titles are restyled before the popup opens, so items added since construction get the styled
	 * text.
	 */
	public void show() {
		drawMenuItems( mMenu );
		mPopup.show();
	}

	public void dismiss() {
		mPopup.dismiss();
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mMenuItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	/* MenuBuilder.Callback */
	public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
		// Returns false when no click listener is set, leaving the selection unhandled.
		return mMenuItemClickListener != null && mMenuItemClickListener.onMenuItemClick( item );
	}

	public void onMenuModeChange(MenuBuilder menu) {
	}

	/* MenuPresenter.Callback */
	public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
		if (mDismissListener != null) {
			mDismissListener.onDismiss( this );
		}
	}

	@SuppressLint ("RestrictedApi")
	public boolean onOpenSubMenu(MenuBuilder subMenu) {
		boolean result;

		// A null submenu is reported as not handled; one without visible items is reported as
		// handled but shows nothing.
		if (subMenu == null) {
			result = false;
		} else if (!subMenu.hasVisibleItems()) {
			result = true;
		} else {
			MenuPopupHelper subPopup = new MenuPopupHelper( mContext, subMenu, mAnchor );
			subPopup.show();
			result = true;
		}

		return result;
	}

	public void onCloseSubMenu( SubMenuBuilder menu ) {
	}

	/**
	 * Covers top-level items only, not items inside submenus; every item needs a title, since a
	 * null one throws on toString.
	 */
	private void drawMenuItems( MenuBuilder menu ) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem( i );
			final String title = item.getTitle().toString();
			item.setTitle( AstroTextUtils.getSpannableString( mContext,  title ) );
		}
	}
}
