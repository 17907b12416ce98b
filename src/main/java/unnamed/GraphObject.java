/*
 * Wraps one post: its id, date, owner, session and a nested Hashtable of fields whose values are
 * Strings, Hashtables or Vectors. getField resolves dotted paths with optional [n] indices through
 * that tree, and getInt and getLong parse the resulting strings with a fallback default.
 * addComment and putInt write back into the same tree, so later path reads see local edits.
 * Equality and hashing use only id, session and owner, while the liked flag is the one value
 * guarded by the object's lock.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import com.ralnerex.messenger.AppController;

public final class GraphObject {
 
    private final String postId;

    private final long date;

    private final Buddy session;

    private final Contact owner;

    /**
     * Stored as passed and not copied, so putInt and addComment change the caller's table too.
     */
    private final Hashtable fields;

    private boolean liked;

    public GraphObject(final String postId, final long date, final Contact owner,
            final Buddy session, final Hashtable fields) {
        // Both are dereferenced later without checks, by field lookups and by addComment's session
        // calls.
        if (session == null || fields == null) {
            throw new IllegalArgumentException("session and extras cannot be null");
        }

        this.postId = postId;
        this.date = date;
        this.owner = owner;
        this.session = session;
        this.fields = fields;
    }

    /**
     * The resolved leaf is cast to String, so a path must end on a scalar value; a null key yields
     * null.
     */
    public final String getField(final String key) {
        if (key != null) {
            final String peek = (String) resolvePath(key, fields);
            return peek;
        }

        return null;
    }

    /**
     * Missing, empty or unparsable values give the default, for example "12a" yields defValue; a
     * malformed bracket index in the key still throws from getField, because that call sits
     * outside the try.
     */
    public final int getInt(final String key, final int defValue) {
        int retVal = defValue;
        final String value = getField(key);
        try {
            if (value != null && value.length() > 0) {
                retVal = Integer.parseInt(value);
            }
        } catch (final Exception ex) {
        }

        return retVal;
    }

    public final long getLong(final String key, final long defValue) {
        long retVal = defValue;
        final String value = getField(key);
        try {
            if (value != null && value.length() > 0) {
                retVal = Long.parseLong(value);
            }
        } catch (final Exception ex) {
        }

        return retVal;
    }

    private Object getRaw(final String key) {
        return fields.get(key);
    }

    /**
     * Takes one path segment per call and recurses on the rest. For example,
     * "comments.comment[1].body" looks up "comments", then recurses with "comment[1].body", takes
     * element 1 of the Vector, then recurses with "body".
     */
    private Object resolvePath(final String key, final Hashtable data) {
        final int dotIndex = key.indexOf(".");
        String element = key.substring(0, dotIndex != -1 ? dotIndex : key.length());
        int elementIndex = 0;

        // Resolve complex keys
        final int bracket0 = element.indexOf("[");
        if (bracket0 != -1) {
            // A non-numeric index inside the brackets makes Integer.parseInt throw
            // NumberFormatException.
            elementIndex = Integer.parseInt(element.substring(bracket0 + 1, element.indexOf("]")));
            element = element.substring(0, bracket0);
        }

        Object peek = data.get(element);

        // An empty string counts as missing, so callers never see "".
        if (peek instanceof String && "".equals(peek)) {
            peek = null;
        } else {
            // A Vector is only readable with an in-range index, and an index above 0 on a
            // non-Vector is null. Index 0 on a single Hashtable still passes, so "comment[0]"
            // works before addComment turns the entry into a Vector.
            if (peek instanceof Vector) {
                final Vector array = (Vector) peek;
                if (bracket0 != -1 && elementIndex < array.size()) {
                    peek = array.elementAt(elementIndex);
                } else {
                    peek = null;
                }
            } else if (elementIndex > 0) {
                peek = null;
            }

            if (peek instanceof Hashtable) {
                final int nested = key.indexOf(".");
                // when key = "from.name" => index = 4
                if (nested != -1) {
                    peek = resolvePath(key.substring(nested + 1), (Hashtable) peek);
                } else {
                    // A path that stops on a Hashtable has no scalar value.
                    peek = null; // fields.get(key) is not a scalar
                }
            }
        }

        return peek;
    }

    public synchronized final boolean isLiked() {
        return liked;
    }

    public synchronized final void setLiked(final boolean liked) {
        this.liked = liked;
    }

    /**
     * Stored as a string so getInt can parse it back.
     */
    public final void putInt(final String key, final int value) {
        putRaw(key, String.valueOf(value));
    }

    private void putRaw(final String key, final Object value) {
        fields.put(key, value);
    }

    public final String getId() {
        return postId;
    }

    public final long getDate() {
        return date;
    }

    public final Contact getOwner() {
        return owner;
    }

    public final Buddy getSession() {
        return session;
    }

    public final String getFromId() {
        return getField("from.id");
    }

    /**
     * An owner's alias is used as the URL; without an owner, the URL is built from the sender id.
     */
    public final String getPictureUrl() {
        String url;
        if (owner != null) {
            url = owner.getAlias();
        } else {
            url = "http://graph.facebook.com/" + getUserId() +
                    "/picture";
        }
        return url;
    }

    /**
     * Drops the first character and a fixed trailing domain suffix from from.id; this requires
     * from.id to be present.
     */
    private String getUserId() {
        final String fromId = getFromId();
        return fromId.substring(1,
                fromId.length() - "@chat.facebook.com".length());
    }

    /**
     * addComment marks locally added comments with this type.
     */
    public final boolean isFromMe() {
        return "me".equals(getField("from.type"));
    }

    /**
     * Bumps comments_count and appends a comment built from the session's user. The "comment"
     * entry grows from absent, to a single Hashtable, to a Vector of Hashtables, which matches the
     * shapes resolvePath accepts.
     */
    public final void addComment(final String text) {
        putInt("comments_count", getInt("comments_count", 0) + 1);

        final Hashtable comment = new Hashtable(3);

        // Truncates to whole seconds, for example 1234567 ms becomes "1234000".
        comment.put("date", String.valueOf(AppController.currentTimeMillis() / 1000L * 1000L));
        comment.put("body", text);

        final Hashtable from = new Hashtable(3);
        from.put("id", getSession().getUsername());
        from.put("name", getSession().getCustomName());
        from.put("type", "me");

        comment.put("from", from);

        Hashtable comments = (Hashtable) getRaw("comments");
        if (comments == null) {
            comments = new Hashtable();
            putRaw("comments", comments);
        }

        final Object e = comments.get("comment");
        if (e == null) {
            comments.put("comment", comment);
        } else if (e instanceof Hashtable) {
            final Vector arr = new Vector();
            arr.addElement(e);
            arr.addElement(comment);
            comments.put("comment", arr);
        } else {
            final Vector arr = (Vector) comments.get("comment");
            arr.addElement(comment);
            comments.put("comment", arr);
        }
    }

    public final boolean hasType(final String type) {
        return type != null && type.equals(getType());
    }

    public final String getType() {
        return getField("type");
    }

    /**
     * Compares id, session and owner, treating two nulls as equal. The liked flag and fields are
     * ignored.
     */
    public final boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        final GraphObject other = (GraphObject) obj;
        if (this.postId != other.postId &&
                (this.postId == null || !this.postId.equals(other.postId))) {
            return false;
        }

        if (this.session != other.session &&
                (this.session == null || !this.session.equals(other.session))) {
            return false;
        }

        if (this.owner != other.owner &&
                (this.owner == null || !this.owner.equals(other.owner))) {
            return false;
        }

        return true;
    }

    /**
     * Mixes the same three values that equals compares, so equal posts hash alike.
     */
    public final int hashCode() {
        int hash = 5;
        hash = 23 * hash + (this.postId != null ? this.postId.hashCode() : 0);
        hash = 23 * hash + (this.session != null ? this.session.hashCode() : 0);
        hash = 23 * hash + (this.owner != null ? this.owner.hashCode() : 0);

        return hash;
    }

}
