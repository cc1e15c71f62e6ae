/*
 * Compares strings case-insensitively, reading runs of ASCII digits as numbers, so "item9" sorts
 * before "item10". A null string sorts before any non-null one. Numeric runs are compared by
 * value, so "a02" and "a2" compare equal. When one string is a prefix of the other, the shorter
 * one comes first.
 */
package com.talnora.android.followme;

public class HumanComparer {

	private static boolean isNumeric(char c) {
		return (c >= '0' && c <= '9');
	}

	public static int compareStringTo(String astr, String bstr) {
		int result;

		if (astr == null && bstr == null) {
			result = 0;
		} else if (astr == null) {
			result = -1;
		} else if (bstr == null) {
			result = 1;
		} else {
			astr = astr.toLowerCase();
			bstr = bstr.toLowerCase();
			int apos = 0;
			int bpos = 0;

			while (apos < astr.length() && bpos < bstr.length()) {
				char ac = astr.charAt(apos);
				char bc = bstr.charAt(bpos);
				if (isNumeric(ac) && isNumeric(bc)) {
					int eapos = apos;
					int ebpos = bpos;
					long avalue = 0;
					long bvalue = 0;
					// Both digit runs are read in full before comparing, and the positions jump
					// past them only when the values are equal.
					while (eapos < astr.length() && isNumeric(astr.charAt(eapos))) {
						avalue *= 10;
						avalue += (astr.charAt(eapos) - '0');
						eapos += 1;
					}
					while (ebpos < bstr.length() && isNumeric(bstr.charAt(ebpos))) {
						bvalue *= 10;
						bvalue += (bstr.charAt(ebpos) - '0');
						ebpos += 1;
					}
					if (avalue < bvalue) {
						return -1;
					} else if (avalue != bvalue) {
						return 1;
					} else {
						apos = eapos;
						bpos = ebpos;
					}
				} else if (ac != bc) {
					return (ac < bc)? -1 : 1;
				} else {
					apos += 1;
					bpos += 1;
				}
			}
			boolean aeof = (apos == astr.length())? true : false;
			boolean beof = (bpos == bstr.length())? true : false;
			// Both strings fully consumed means equal; otherwise the one that ran out first is
			// smaller.
			result = (aeof && beof)? 0 : ((aeof)? -1 : 1);
		}

		return result;
	}
}
