package unnamed;

import java.util.Enumeration;

/**
 * Groups contacts under one node per account.
 */
public final class ContactInserter implements GroupingStrategy {

  private final Comparer sorter;

  public ContactInserter(final Comparer sorter) {
    if (sorter == null) {
      throw new IllegalArgumentException();
    }

    this.sorter = sorter;
  }

  /**
   * Attaching needs no setup for this strategy.
   */
  public final void attach(final TreeNode3 collection, final boolean immutable) {
  }

  /**
   * Inserts a contact
   *
   * @param contact
   * @param groups
   * @param root the root item, in this case, a folder
   * @param immutable passed on when a new node is added to the root
   */
  public final synchronized void groupItem(final Contact contact,  final RedBlackTreeSet groups,  final TreeNode3 root, final boolean immutable) {
    final Buddy buddy = contact.getAccount();

    // add to the node of this contact's account, if there is one
    final Enumeration e = groups.elements();
    TreeNode3 protocolNode;
    while (e.hasMoreElements()) {
      protocolNode = (TreeNode3)e.nextElement();

      if (((Buddy)protocolNode.getUserObject()).equals(buddy)) {
        protocolNode.addItem(contact);
        return;
      }
    }

    // A new account node is labelled with the qualified name, for example "Name: user". It is
    // attached to the root before the contact goes in.
    protocolNode = new TreeNode3(buddy.getQualifiedName(), sorter, root);
    protocolNode.setUserObject(buddy);
    protocolNode.setStyle(2);

    root.absorb(protocolNode, immutable);
    protocolNode.addItem(contact);
  }

  /**
   * Account nodes are ordered by provider only, so two accounts of the same provider compare
   * equal.
   */
  public final int compare(Object nodeOne, Object nodeTwo) {
    // compare the providers of the nodes' accounts
    Buddy o1 = (Buddy)((TreeNode3)nodeOne).getUserObject();
    Buddy o2 = (Buddy)((TreeNode3)nodeTwo).getUserObject();
    return o1.getProvider().compareOrdinal(o2.getProvider());
  }
}
