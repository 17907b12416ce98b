/*
 * Orders contacts by title, then by label, then by alias. The first non-zero comparison decides
 * the order.
 */
package unnamed;

import com.ralnerex.messenger.Account;

public final class ContactStatusComparator implements ObjectComparator {
   public final int compare(Object first, Object second) {
      Contact firstContact = (Contact)first;
      Contact secondContact = (Contact)second;
      int result;
      return (result = Account.compareByTitle(firstContact, secondContact)) != 0?result:((result = Account.compareByLabel(firstContact, secondContact)) != 0?result:Account.compareByAlias(firstContact, secondContact));
   }
}
