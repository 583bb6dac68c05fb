package com.allafen.app.ContactSync;

import java.util.Comparator;

/**
 * Orders contacts by first name ignoring case; contacts without a name come after the named ones.
 */
public class SortContacts implements Comparator {

	@Override
	public int compare(Object firstObjToCompare, Object secondObjToCompare) {
		String firstNameString = ((ContactsSocketPojo) firstObjToCompare)
				.getFirstName();
		String secondNameString = ((ContactsSocketPojo) secondObjToCompare)
				.getFirstName();

		if (secondNameString != null && firstNameString != null)
			return firstNameString.compareToIgnoreCase(secondNameString);

		return Boolean.compare(firstNameString == null, secondNameString == null);
	}

}
