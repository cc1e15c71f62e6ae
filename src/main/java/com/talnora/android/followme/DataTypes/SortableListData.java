/*
 * Orders list entries by section letter, then by collated sort text, then by name. getSection
 * buckets sortText by its first character, and compareTo lazily caches collation keys for both the
 * section and the text on each object it compares.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.ListUtils;

import java.text.CollationKey;
import java.text.Collator;

/**
 * Superclass for sortable list entries
 */

public abstract class SortableListData implements Comparable<SortableListData> {
	public CollationKey key;
	public CollationKey sectionKey;
	public String sortText;
	public String name;
	private Context ctx;
	protected final Collator collator = ListUtils.getCollator();
	
	public String getSection() {
		String section = "";
		
		if (sortText != null && sortText.length() > 0) {
			char initialLetter = sortText.charAt(0);
			
			// Examples: "apple" gives "A", "Élan" (above 127) gives "É", and "42nd" gives "#";
			// null or empty text gives "".
			if ((initialLetter >= 'a' && initialLetter <= 'z') || (initialLetter >= 'A' && initialLetter <= 'Z') || initialLetter > 127) {
				section = sortText.substring(0, 1).toUpperCase();
			}
			else {
					section = "#";
			}
		}
		
		return section;
	}

	public SortableListData(Context ctx) {
		this.ctx = ctx;
	}
	
	@Override
	public int compareTo(SortableListData another) {
        if(sectionKey == null) {
        	// Keys are cached on first comparison and are not refreshed if sortText changes later.
        	sectionKey = collator.getCollationKey(getSection());
        }
        if(another.sectionKey == null) {
        	another.sectionKey = collator.getCollationKey(another.getSection());
        }
        if (sectionKey.compareTo(another.sectionKey) != 0) {
        	return collator.compare(getSection(),another.getSection());
        }
        else {
			if(key == null) {
				key = collator.getCollationKey(sortText);
			}
			if(another.key == null) {
				another.key = collator.getCollationKey(another.sortText);
			}
			
			// A null key, as for null sortText, falls through to comparing by name.
			if(key != null && another.key != null && !key.equals(another.key)) {
				return key.compareTo(another.key);
			}
			else if(name != null && another.name != null) {
				return name.compareTo(another.name);
			}
			else if(name == null && another.name != null) {
				// Entries with no name sort before named ones.
				return -1;
			}
			else if(another.name == null && name != null) {
				return 1;
			}
	
			return 0;
        }
	}
}
