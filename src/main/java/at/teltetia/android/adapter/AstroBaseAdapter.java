/*
 * Base list adapter for chat and call rows: it binds contact names, numbers, last-seen text,
 * blocked and online icons, and avatars into a ViewHolder, and answers fast-scroll section
 * queries. Subclasses supply the row views and selection handling. swapCursor rebuilds an
 * AlphabetIndexer over the cursor's "displayName" column, and the SectionIndexer methods read from
 * that indexer. setSearchTerm drives case-insensitive highlighting of names during binding. Photo
 * avatars load through the shared ImageLoader, and a static map from photo URI to holder lets the
 * load listener put each bitmap on its row.
 */
package at.teltetia.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import at.teltetia.android.R;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Conversation;
import at.teltetia.android.data.PhoneCallAggregation;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.util.AstroChatUtils;
import at.teltetia.android.util.AvatarIconUtils;
import at.teltetia.android.util.DateTimeUtils;
import at.teltetia.android.view.AvatarImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * @brief 聊天会话，通话记录适配器基类.
 */
public abstract class AstroBaseAdapter extends CursorAdapter implements SectionIndexer
{	
	private AlphabetIndexer mAlphabetIndexer;
	private String mAlphabet;
	protected Context context;
	protected LayoutInflater layoutInflater;
	/**
	 * Static, so every adapter instance shares one map, and a later put for the same URI replaces
	 * the earlier holder.
	 */
	protected static HashMap<String, ViewHolder> holdersByPhotoUri = new HashMap<>();
	
	protected ImageLoadingListener imageLoadingListener = new AnimateFirstDisplayListener();
	protected DisplayImageOptions displayImageOptions;
	
	protected String searchTerm;
	protected TextAppearanceSpan searchHighlightSpan;

	public AstroBaseAdapter( Context context)
	{
		super(context, null, 0);
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		mAlphabet = context.getString(R.string.alphabet);

		searchHighlightSpan = new TextAppearanceSpan(context,
				R.style.SearchTextHiglightStyle);

		displayImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_contact_picture_holo_light)
				.cacheInMemory(true)
				.build();
	}

	public void setSearchTerm(String t)
	{
		this.searchTerm = t;
	}
	
	/**
	 * Case-insensitive match in the default locale; returns -1 when no term is set or no match is
	 * found, e.g. "Anna Berg" with term "BERG" gives 5.
	 */
	protected int indexOfSearchTerm(String str)
	{
		if (!TextUtils.isEmpty(searchTerm))
		{
			return str.toLowerCase(Locale.getDefault()).indexOf(
					searchTerm.toLowerCase(Locale.getDefault()));	
		}
		
		return -1;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		return null;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
	}

	@Override
	public Cursor swapCursor(Cursor cursor)
	{
		// A null cursor keeps the previous indexer, so section queries still answer against the
		// old data.
		if (cursor != null)
		{
			mAlphabetIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex("displayName"), mAlphabet);
		}
		return super.swapCursor(cursor);
	}

	@Override
	public Object[] getSections()
	{
		return mAlphabetIndexer.getSections();
	}

	/**
	 * Falls back to section position 0 when there is no cursor or the indexer throws.
	 */
	public int getPositionForSection(int section)
	{
		int res = 0;
		if (getCursor() != null)
		{
			try
			{
				res = mAlphabetIndexer.getPositionForSection(section);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Same fallback as above: returns section 0 when there is no cursor or a lookup fails.
	 */
	public int getSectionForPosition(int position)
	{
		int res = 0;
		if (getCursor() != null)
		{
			try
			{
				res = mAlphabetIndexer.getSectionForPosition(position);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return res;
	}

	abstract public Conversation getConversationByViewHolderTag(Object tag);

	/**
	 * The tag must be a ViewHolder, otherwise the cast throws ClassCastException.
	 */
	public Contact getContactByViewHolderTag(Object tag)
	{
		return ((ViewHolder) tag).contact;
	}

	abstract public PhoneCallAggregation getPhoneCallByViewHolderTag(Object tag);

	abstract public void toggleSelection(int position, Object tag);

	abstract public void removeSelection();

	abstract public Set<String> getSelectedItemsDBIds();

	abstract public Set<String> getSelectedItemsContactMsisdns();

	/**
	 * The holder's own contact must already be set, because populateContactView reads
	 * holder.contact rather than the contact argument.
	 */
	protected void bindContactRow(ViewHolder holder, Conversation conversation,	Contact contact, boolean hideLastSeen)
	{
		if (contact == null)
			return;

		int highlightIndex = indexOfSearchTerm(contact.name);

		// The text is cleared when there is no timestamp, so a recycled row never keeps another
		// contact's last-seen time.
		if (contact.lastUpdate != null)
		{
			holder.lastSeenText.setText(context.getResources().getString(R.string.get_last_seen)
							+ " "
							+ DateTimeUtils.getTimestampLastSeen(DateTimeUtils.getMillsFromTimeStamp(contact.lastUpdate)));
		} else
		{
			holder.lastSeenText.setText("");
		}

		holder.blockedIcon.setColorFilter(ContextCompat.getColor(context, R.color.astro_chat_red));
		
		// INVISIBLE rather than GONE keeps the icon's space in the layout, so the other views do
		// not shift between rows.
		if (AstroQueries.isBlockedMsisdn(context, contact.msisdn))
			holder.blockedIcon.setVisibility(View.VISIBLE);
		else
			holder.blockedIcon.setVisibility(View.INVISIBLE);

		if (highlightIndex == -1)
		{
			// Long names are cut only while last-seen is shown; for example, a 20-character name
			// becomes its first 15 characters plus "...".
			if (!hideLastSeen && contact.name.length() > 16)
			{
				if (contact.name.length() > 16)
				{
					holder.nameText.setText(contact.name.substring(0, 15) + "...");
				}
			} else
			{
				// Show the formatted number when the name is itself a phone number
				if(AstroChatUtils.isUserNamePhoneNumber(contact.name))
				{
					holder.nameText.setText(AstroChatUtils.getInternationalFormattedNumber(contact.msisdn));
				}else
				{
					holder.nameText.setText(contact.name);
				}				
			}

			// With no search term, the online icon is updated and the number appears only when
			// last-seen is hidden. With an unmatched term, the number is shown and the online icon
			// is left as it was.
			if (searchTerm == null || TextUtils.isEmpty(searchTerm))
			{
				populateContactView(holder);
				
				if(hideLastSeen)
					holder.numberText.setText(AstroChatUtils.getInternationalFormattedNumber(contact.msisdn));
			}else
			{
				holder.numberText.setText(AstroChatUtils.getInternationalFormattedNumber(contact.msisdn));
			}
		} else
		{
			SpannableString sb = new SpannableString(contact.name);

			// If the highlight range falls outside the name, the exception is printed and the name
			// is shown without highlighting.
			try
			{
				sb.setSpan(searchHighlightSpan, highlightIndex, highlightIndex + searchTerm.length(),
								0);
			} catch (IndexOutOfBoundsException e)
			{
				e.printStackTrace();

			}

			holder.nameText.setText(sb);

			if (holder.numberText != null)
				holder.numberText.setText(AstroChatUtils.getInternationalFormattedNumber(contact.msisdn));

			populateContactView(holder);
		}
	}

	/**
	 * Assign contact avatar (as photo or with initials)
	 * 
	 * @param holder
	 *            - views holder
	 * @param contact
	 *            - Contact data
	 */
	protected void bindAvatar(ViewHolder holder, Contact contact)
	{
		// Hides all three avatar views first, so a recycled holder shows nothing from its previous
		// contact before one of them is made visible again.
		holder.avatarImage.setVisibility(View.INVISIBLE);
		holder.initialsText.setVisibility(View.INVISIBLE);
		holder.placeholderAvatar.setVisibility(View.INVISIBLE);

		String initials = AvatarIconUtils.getContactInitials(contact.name);

		if (!initials.isEmpty())
		{
			holder.initialsText.setText(initials);
			holder.initialsText.setVisibility(View.VISIBLE);
		} else
		{
			holder.initialsText.setText("");
			
			Bitmap defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_contact_picture_holo_light);

			holder.placeholderAvatar.setImageBitmap(defaultBitmap);				
			holder.placeholderAvatar.setVisibility(View.VISIBLE);
			// The initials view stays visible even with empty text, so the tinted circle set as
			// its background shows behind the placeholder.
			holder.initialsText.setVisibility(View.VISIBLE);
		}

		Drawable shape = ContextCompat.getDrawable(context,	R.drawable.circle_avatar_default);
		// MULTIPLY tints the default circle with a color derived from the contact id.
		shape.setColorFilter(AvatarIconUtils.getColorForId(contact.id), PorterDuff.Mode.MULTIPLY);	
		holder.initialsText.setBackground(shape);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).build();

		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);

		// A bot always shows the bundled bot image. A contact with a photo URI loads it
		// asynchronously. Any other contact keeps the avatar image hidden.
		if (contact.isBot())
		{
			holder.initialsText.setVisibility(View.GONE);
			holder.placeholderAvatar.setVisibility(View.GONE);

			holder.avatarImage.setVisibility(View.VISIBLE);

			Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_astrobot_avatar);
			holder.avatarImage.setImageBitmap(bm);
			
		} else if (contact.photoUri != null)
		{
			holder.avatarImage.setVisibility(View.VISIBLE);
			// The holder is stored under the full URI, but the image loads from the URI with its
			// last "/photo" segment removed. For example, ".../contacts/12/photo" loads as
			// ".../contacts/12". A URI without "/photo" loads as it is.
			holdersByPhotoUri.put(contact.photoUri, holder);
			
			int photoIndex = contact.photoUri.lastIndexOf("/photo");
			imageLoader.displayImage(photoIndex != -1 ? contact.photoUri.substring(0, photoIndex) : contact.photoUri, holder.avatarImage, displayImageOptions, imageLoadingListener);
		}
	}

	/**
	 * Shows the online badge only for contacts flagged as Astro users and hides it for all others.
	 */
	private void populateContactView(ViewHolder holder)
	{
		if (!holder.contact.isAstroUser)
		{
			holder.onlineStatusIcon.setVisibility(View.GONE);
		} else
		{
			holder.onlineStatusIcon.setVisibility(View.VISIBLE);
			
			holder.onlineStatusIcon.setImageResource(R.drawable.ic_status_astro_online);
		}
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener
	{

		/**
		 * Static and synchronized, because load callbacks from any adapter instance add to this
		 * list.
		 */
		final static List<String> displayedUris = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
		{
			// A null bitmap changes nothing, so the row keeps its loading placeholder.
			if (loadedImage != null)
			{
				boolean firstDisplay = !displayedUris.contains(imageUri);

				// set the bitmap on the holder registered for this photo uri
				if (holdersByPhotoUri.containsKey(imageUri))
					holdersByPhotoUri.get(imageUri).avatarImage.setImageBitmap(loadedImage);

				if (firstDisplay)
				{
					displayedUris.add(imageUri);
				}
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason reason)
		{
			super.onLoadingFailed(imageUri, view, reason);
		}
	}

	/**
	 * Per-row view references plus the bound contact. The row views must be looked up by the
	 * subclass that inflates the row.
	 */
	protected class ViewHolder
	{
		TextView nameText;
		TextView numberText;
		TextView lastSeenText;
		TextView initialsText;
		AvatarImageView avatarImage;
		AvatarImageView placeholderAvatar;

		ImageView onlineStatusIcon;
		ImageView blockedIcon;

		Contact contact;
	}
}
