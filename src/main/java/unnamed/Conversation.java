package unnamed;

import java.util.Vector;

public final class Conversation {
    // this conversation session text item
    public final TextItem session;
    // messages stack
    public final Vector messages;
    // chat user id
    public final String userId;
    // assigned resources
    public final Vector resources;
    // assigned alias
    public String alias;
    // original account where conversation was created
    public Account account;
    // scrollable items
    public final Vector chats;
    // text shown in the title while there is a single resource
    private String status;

    public Conversation(final String userId, final Account acc, final String status) {
        this.userId = userId;
        this.account = acc;
        this.status = status;
        this.alias = null;
        this.resources = new Vector();
        session = new TextItem(userId, "", "", null);
        session.data = this;
        messages = session.valueChars;
        chats = new Vector();
        ScrollItem chat = new ScrollItem("", "", null);
        chat.session = session;
        chats.addElement(chat);
        updateTitles();
    }

    private void updateTitles() {
        // update the titles
        String t;
        String i = null;
        if (resources.size() > 1) {
            t = new StringBuffer()
            .append("`i").append(account.protocol.protocol).append("`")
            .append("`c").append(Integer.toHexString(account.protocol.color)).append("`")
            .append(" (").append(resources.size()).append(")")
            .toString();
            i = new StringBuffer()
            .append("`c").append(Integer.toHexString(account.protocol.color)).append("`")
            .append("(").append(resources.size())
            .append(")")
            .toString();
        } else {
            String statusN = status;
            if (statusN.length() < 5) i = statusN; else i = statusN.substring(0, 5);
            t = new StringBuffer()
            .append("`i").append(account.protocol.protocol).append("`")
            .append("`c").append(Integer.toHexString(account.protocol.color)).append("`")
            .append(" ").append(i)
            .toString();
            if (statusN.length() < 2) i = statusN; else i = statusN.substring(0, 2);
            i = new StringBuffer()
            .append("`c").append(Integer.toHexString(account.protocol.color)).append("`")
            .append(i)
            .toString();
        }
        // set title
        session.setText(t, i);
    }

    // add resource assigned to the buddy
    // returns true if the resource was new, false if already had it
    public final boolean addResource(final String r, final String alias) {
        boolean added = false;
        if (!resources.contains(r)) {
            resources.addElement(r);
            added = true;
        }
        if (alias != null) {
            this.alias = alias;
        }
        updateTitles();
        return added;
    }

    public final void removeResource(final String r) {
        resources.removeElement(r);
        // update title if only one resource left
        // (single resource UI)
        if (resources.size() == 1) {
            String jid = (String) resources.firstElement();
            Buddy buddy = account.findBuddy(jid);
            status = (buddy != null ? buddy.displayName : jid);
        }
        updateTitles();
    }

    // check if the contact's status is online
    public final boolean isOnline() {
        Buddy buddy;
        if ((buddy = account.findBuddy(userId)) == null) {
            // not in the buddy list
            return true;
        }
        if (buddy.status != 7) {
            return true;
        } else {
            return false;
        }
    }
}
