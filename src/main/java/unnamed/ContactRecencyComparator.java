/*
 * Puts the most recently updated contacts first, and breaks ties by label, then title, then alias.
 */
package unnamed;

import com.ralnerex.messenger.Account;

public final class ContactRecencyComparator implements ObjectComparator {
   public final int compare(Object first, Object second) {
      Contact firstContact = (Contact)first;
      Contact secondContact = (Contact)second;
      long result;
      // Example: if the first contact's update is 100 and the second's is 200, the difference is
      // 100, so 1 is returned and the first contact sorts after the newer one.
      return (result = secondContact.getLastUpdate() - firstContact.getLastUpdate()) > 0L?1:(result < 0L?-1:((result = (long)Account.compareByLabel(firstContact, secondContact)) != 0L?(int)result:((result = (long)Account.compareByTitle(firstContact, secondContact)) != 0L?(int)result:Account.compareByAlias(firstContact, secondContact))));
   }
}
