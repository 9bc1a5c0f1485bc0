/*
 * Binds contacts to list rows and supports fast-scroll indexing. The constructor optionally sorts
 * the list, then records where each first-letter group starts (sectionStarts) and a letter for
 * each indexed row (sectionLetters), from which the sections array is built. getView picks a
 * binder from the inflated layout. Full contact rows show an avatar plus a letter header or
 * favourites icon at group starts. Predictive rows show a name, the first phone number, an avatar
 * and an optional last-call line. Avatars are loaded through AvatarProvider and cached on the
 * ContactItem so each photo is fetched once.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.callcontrol.ContactsApi;

import solredor.SmartVoip.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import data.contacts.ContactItem;
import solredor.MobileVoip.NonWidgets.AvatarProvider;

public class ContactListAdapter extends ArrayAdapter<ContactItem> implements SectionIndexer{
	
	private Context context;
	private int rowLayout;
	private List<ContactItem> items;
	/**
	 * One uppercase string per sectionLetters entry, in position order. A row with a name gets one
	 * entry, so letters repeat: "A", "A", "B" for two A names and one B name.
	 */
	private String[] sections;
	/**
	 * Row position to header text, only at rows where a new letter group starts, or where the
	 * favourites block starts outside Favorites mode. The letter keeps its original case and is
	 * upper-cased when drawn.
	 */
	private HashMap<Integer,String> sectionStarts = new LinkedHashMap<>();
	/**
	 * Row position to uppercase letter for each indexed row, plus one "" for the favourites block.
	 * LinkedHashMap keeps insertion order, which is ascending position, and the section lookups
	 * below rely on that.
	 */
	private HashMap<Integer,String> sectionLetters = new LinkedHashMap<>();
	private  ContactsApi.ContactView mode;
	
	public ContactListAdapter(ContactsApi.ContactView mode, Context context, int rowLayout, List<ContactItem> items, boolean sort) {
		super(context, rowLayout, items);
		this.context = context;
		this.rowLayout = rowLayout;
		this.items = items;
		this.mode = mode;
		// Collections.sort reorders the caller's list in place, using ContactItem's natural
		// ordering.
		if (sort) Collections.sort(items);
		int currentPosition = 0;
		String currentLetter = null;
		String firstLetter;
		boolean searchFavorite = true;
		for (ContactItem c: this.items) {
			// Non-favourites are always indexed by letter. Favourites are indexed like this only
			// in Favorites mode.
			if (!c.isFavorite())
			{
				//Kein Name
				if (c.getDisplayName() == null)
				{
					currentPosition++;
					continue;
				}
		    	firstLetter = c.getDisplayName().substring(0,1);
		    	if (currentLetter == null) {
		    		sectionStarts.put(currentPosition, firstLetter);
		    		currentLetter = firstLetter;
		    	} else {
			    	// A group starts whenever the first letter changes, ignoring case. For
			    	// example, "anna", "Bob", "bert" start groups at 0 ("a") and 1 ("B"), while
			    	// row 2 only gets the letter "B".
			    	if (currentLetter.compareToIgnoreCase(firstLetter) != 0)
			    	{
			    		sectionStarts.put(currentPosition, firstLetter);
			    		currentLetter = firstLetter;
			    	}
		    	}	
		    	sectionLetters.put(currentPosition, firstLetter.toUpperCase());
			}
			else
			{
				// Outside Favorites mode, only the first favourite gets an entry: the favourites
				// header and an empty letter. The flag then drops, so later favourites add nothing
				// and do not change currentLetter.
				if (searchFavorite)
				{
					switch(this.mode)
					{
						case Favorites:
						{
							if (c.getDisplayName() != null) {
								firstLetter = c.getDisplayName().substring(0,1);
						    	if (currentLetter == null) {
						    		sectionStarts.put(currentPosition, firstLetter);
						    		currentLetter = firstLetter;
						    	} else {
							    	if (currentLetter.compareToIgnoreCase(firstLetter) != 0)
							    	{
							    		sectionStarts.put(currentPosition, firstLetter);
							    		currentLetter = firstLetter;
							    	}
						    	}	
						    	sectionLetters.put(currentPosition, firstLetter.toUpperCase());
							}
							break;
						}
						default:
						{
							//Favoriten separat als eigenes Icon darstellen, daher leeren Eintrag zur Darstellung erzeugen
							String favoriteHeader = getContext().getResources().getString(R.string.MultipleContactsActivity_IndexFavorites);
							sectionStarts.put(currentPosition, favoriteHeader);
							sectionLetters.put(currentPosition, "");
							searchFavorite = false;
							break;
						}	
					}
				}
			}
	    	currentPosition++;
		}
		// Copies the map values in insertion order into the array that getSections returns.
		sections = new String[sectionLetters.size()];
		Object[] letter = sectionLetters.values().toArray();
		for (int i = 0; i < sectionLetters.size(); i++) {
			sections[i] = (String) letter[i];
		}
	}

	public ContactsApi.ContactView getMode() {
		return mode;
	}
	
	@Override
	public ContactItem getItem(int i)
	{
		if (items == null) {
			return null;
		}
		return items.get(i);
	}

	@Override
	public int getCount() {
		if (items == null) {
			return 0;
		} else {
			return items.size();
		}
	}
	
	@Override
    public Object[] getSections()  {
	return sections;
	}
	
	@Override
    public int getPositionForSection(int position) {
       int index = 0;
       int rowPosition = 0;
       for (Integer key : sectionLetters.keySet()) {
           rowPosition = key;
           if (index++ == position) {
               break;
           }
       }
       return rowPosition;
	}

	@Override
	public int getSectionForPosition(int position)  {
		int section = 0;
		int index = 0;
		for (Integer key : sectionLetters.keySet()) {
			if (key > position) {
				break;
			}
			section = index++;
		}
		return section;
	}
	
	/**
	 * Binds a full contact row. The branches differ only in how the group start is drawn:
	 * Favorites mode always shows the letter, other modes show a star for the favourites block.
	 */
	private void bindContactRow(View v, int position)
	{
		AvatarProvider provider = AvatarProvider.getInstance();
		TextView name = (TextView) v.findViewById(R.id.TextViewContactName);
		TextView indexLetter = (TextView) v.findViewById(R.id.TextViewContactIndexLetter);
		ImageView photo = (ImageView) v.findViewById(R.id.ImageContactAvatar);
		View line = (View) v.findViewById(R.id.ContactLine);
		ImageView favorite = (ImageView) v.findViewById(R.id.ImageFavorite);
		ContactItem item = getItem(position);
		if (item != null) {
			name.setText(item.getDisplayName());
			switch (this.mode)
			{
			case Favorites:
			{
				photo.setVisibility(View.VISIBLE);
				// The first bind fetches the photo and caches it on the item, and later binds
				// reuse the cached bitmap. When no photo exists, nothing is cached, so the
				// placeholder is tinted and the fetch is retried on the next bind.
				if (!item.hasCachedAvatar()) {
					Bitmap avatar = provider.getContactPhoto(item.getPhotoId());
					if (avatar != null)
					{
						photo.clearColorFilter();
						photo.setImageBitmap(avatar);
						item.setCachedAvatar(avatar);
					} else {
						photo.setImageResource(R.drawable.ic_contact_acount_white_96dp);
						photo.setColorFilter(ContextCompat.getColor(this.context, R.color.PlaceholderAvatar));
					}
				} else {
					photo.clearColorFilter();
					photo.setImageBitmap(item.getCachedAvatar());
				}
				
				//Sections Item
				if ((sectionStarts.containsKey(position)) && (sectionStarts.get(position) != null)) {
					//Sichtbar machen
					indexLetter.setVisibility(View.VISIBLE);
					// Letter and divider line are shown together, and both are hidden together on
					// rows that do not start a group.
					line.setVisibility(View.VISIBLE);
					indexLetter.setText(sectionStarts.get(position).toUpperCase());
				} else {
					indexLetter.setVisibility(View.GONE);
					line.setVisibility(View.GONE);
				}
				break;
			}
			default:
			{
				if (!item.hasCachedAvatar()) {
					Bitmap avatar = provider.getContactPhoto(item.getPhotoId());
					if (avatar != null)
					{
						photo.clearColorFilter();
						photo.setImageBitmap(avatar);
						item.setCachedAvatar(avatar);
					} else {
						photo.setImageResource(R.drawable.ic_contact_acount_white_96dp);
						photo.setColorFilter(ContextCompat.getColor(this.context, R.color.PlaceholderAvatar));
					}
				} else {
					photo.clearColorFilter();
					photo.setImageBitmap(item.getCachedAvatar());
				}
				photo.setVisibility(View.VISIBLE);
				
				// The favourites block is recognised by its header containing the localised
				// favourites string, which the constructor stored as that block's entry.
				if ((sectionStarts.containsKey(position)) && (sectionStarts.get(position) != null)) {
					String favoriteHeader = getContext().getResources().getString(R.string.MultipleContactsActivity_IndexFavorites);
					if (sectionStarts.get(position).contains(favoriteHeader)) {
						line.setVisibility(View.GONE);
						favorite.setVisibility(View.VISIBLE);
						indexLetter.setVisibility(View.GONE);
					} else {
						indexLetter.setVisibility(View.VISIBLE);
						line.setVisibility(View.VISIBLE);
						favorite.setVisibility(View.GONE);
						indexLetter.setText(sectionStarts.get(position).toUpperCase());
					}
				} else {
					indexLetter.setVisibility(View.GONE);
					line.setVisibility(View.GONE);
					favorite.setVisibility(View.GONE);
				}
				break;
			}
			}
		}
	}
	
	private void bindPredictiveRow(View v, int position)
	{
		AvatarProvider provider = AvatarProvider.getInstance();
		TextView name = (TextView) v.findViewById(R.id.TextViewContactName);
		ImageView avatar = (ImageView) v.findViewById(R.id.ImageContactAvatar);
		TextView phone = (TextView) v.findViewById(R.id.TextViewPhoneNumber);
		TextView last_call = null;
		// Only this layout has a last-call view, so in any other predictive layout last_call stays
		// null and the last-call handling is skipped.
		if (this.rowLayout == R.layout.listview_row_dialer_predictivecontact_item)
		{
			last_call = (TextView) v.findViewById(R.id.LastCall);
		}
		ContactItem item = getItem(position);
		if (item != null) {
			name.setText(item.getDisplayName());
			if (phone != null) {
				ArrayList<String> phoneList = item.getPhoneNumbers();
				// Only the first number is shown. With no numbers the text is left as it was.
				if (phoneList.size() > 0) {
					phone.setText(phoneList.get(0));
				}
			}
			//Lade nur einmal Avatar
			if (!item.hasCachedAvatar()) {
				Bitmap photo = provider.getContactPhoto(item.getPhotoId());
				if (photo != null) {
					avatar.clearColorFilter();
					avatar.setImageBitmap(photo);
					item.setCachedAvatar(photo);
				} else {
					//Placeholder
					avatar.setImageResource(R.drawable.ic_contact_acount_white_96dp);
					avatar.setColorFilter(ContextCompat.getColor(this.context, R.color.PlaceholderAvatar));
				}
			} else {
				avatar.clearColorFilter();
				avatar.setImageBitmap(item.getCachedAvatar());
			}
			avatar.setVisibility(View.VISIBLE);
			if ((last_call != null) && (item.hasLastCall()))
			{
				if (item.getLastCallText() != null){
					// Tablets show the item's own last-call text and phones show a fixed label. If
					// reading the isTablet resource throws, the fixed label is used.
					try {
						if (getContext().getResources().getBoolean(R.bool.isTablet)) {
							last_call.setText(item.getLastCallText());
						} else {
							last_call.setText(getContext().getResources().getString(R.string.PredictiveContact_LastCall));
						}
					} catch (Exception e) {
						last_call.setText(getContext().getResources().getString(R.string.PredictiveContact_LastCall));
					}
				}
				last_call.setVisibility(View.VISIBLE);
			}
			else
			{
				if (last_call != null)
				{
					last_call.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View v = view;
		// With no items, the recycled view, which may be null, is returned unbound.
		if (getCount() > 0)
		{
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(rowLayout, parent, false);
			}
			//Abfragen ob normale Listview oder Preddictive Item
			if (v.findViewById(R.id.TextViewContactIndexLetter) != null)
			{
				// The same adapter serves both row kinds: a layout with an index-letter view is
				// treated as a full contact row.
				bindContactRow(v, position);
			}
			else
			{
				bindPredictiveRow(v, position);
			}
		}
		return v;
	}
}
