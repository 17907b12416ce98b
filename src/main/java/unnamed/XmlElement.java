/*
 * In-memory XML element node built by the parser: tag name, attribute table, accumulated text and
 * ordered children, plus a parent link the parser follows when an element closes. Attribute values
 * written through setAttribute have double quotes escaped as &quot;, and getAttribute and
 * getAttributeOrEmpty decode them again. toString serialises recursively as the open tag with
 * attributes, then all text, then the children in order, then the close tag, so text that appeared
 * between children in the source is written before them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class XmlElement {
	private String tagName;
	private Vector children;
	private StringBuffer text = null;
	private XmlElement parent;
	private Hashtable attributes;

	public XmlElement() {}

	/**
	 * The parser passes the enclosing element as parent, null for the top element, and may pass a
	 * null attribute table.
	 */
	public XmlElement(String name, XmlElement parent, Hashtable attrs){
		this.parent = parent;
		attributes = attrs;
		tagName = name;
	}

	/**
	 * The children list is created lazily, so getChildren returns null for an element that never
	 * received one.
	 */
	public final void addChild(XmlElement el) {
		if(children == null){
			children = new Vector();
		}
		children.addElement(el);
	}

	/**
	 * Pieces accumulate in order, so text on both sides of a child ends up concatenated into one
	 * string.
	 */
	public final void appendText(String text) {
		if(this.text == null){
			this.text = new StringBuffer();
		}

		this.text.append(text);
	}

	public final XmlElement getParent() {
		return parent;
	}

	public final String getText() {
		return text != null ?
			text.toString() : "";
	}

	/**
	 * Replaces each &quot; with a double quote, e.g. a&quot;b becomes a"b.
	 */
	private static String decodeQuotes(String str) {
		if(str == null){
			return null;
		}
		int index;
		while((index = str.indexOf("&quot;")) >= 0){
			String s1 = str.substring(0, index);
			s1 = s1 + "\"";

			// The length check skips appending a tail when &quot; ends the string, so a&quot;
			// becomes a" with nothing after it.
			if (index < str.length() - 6) {
				s1 = s1 + str.substring(index + 6);
			}
			str = s1;
		}

		return str;
	}

	public final String getAttribute(String key) {
		// Gives null when there is no attribute table or the key is absent, since decodeQuotes
		// passes null through.
		return attributes == null ? null : decodeQuotes((String)attributes.get(key));
	}


	public final Hashtable getAttributes() {
		return attributes;
	}


	/**
	 * Like getAttribute, but an empty string stands in for a missing table or key.
	 */
	public final String getAttributeOrEmpty(String key) {
		return (attributes == null || ((String)attributes
				.get(key)) == null ? "" :
			decodeQuotes( (String)attributes.get(key) ));
	}

	/**
	 * True only when a table exists and holds a value for the key.
	 */
	public final boolean hasAttribute(String key) {
		return (attributes != null && (String)attributes.get(key) != null);
	}

	/**
	 * A null key or value is ignored. Double quotes are stored as &quot;, which getAttribute turns
	 * back into quotes.
	 */
	public final void setAttribute(String key, String value) {
		if(key != null && value != null){
			int i;
			// Each pass replaces the first remaining quote, so the loop ends once none are left;
			// e.g. say "hi" is stored as say &quot;hi&quot;.
			while ((i = value.indexOf('"')) >= 0) {
				String newValue = value.substring(0, i);
				newValue = newValue + "&quot;";

				if (i < value.length() - 1) {
					newValue = newValue + value.substring(i + 1);
				}
				value = newValue;
			}

			if (attributes == null){
				attributes = new Hashtable();
			}
			attributes.put(key, value);
		}
	}

	public final Vector getChildren() {
		return children;
	}



	/**
	 * Returns the first child with that tag name in insertion order, or null when none matches or
	 * there are no children.
	 */
	public final XmlElement getChild(String name) {
		if (children != null) {
			Enumeration enumeration = children.elements();
			while (enumeration.hasMoreElements()) {
				XmlElement el = (XmlElement) enumeration.nextElement();
				if (el.getTagName().equals(name)) {
					return el;
				}
			}
		}
		return null;
	}

	/**
	 * Text and attribute values are written as stored, with no escaping of characters such as < or
	 * &.
	 */
	public final String toString() {
		String s = openTag();
		StringBuffer buff = new StringBuffer(s);
		if (text != null) {
			buff.append(text);
		}
		if (children != null) {
			Enumeration enumeration = children.elements();
			while(enumeration.hasMoreElements()) {
				String tmp = ((XmlElement)enumeration.nextElement()).toString();
				buff.append(tmp);
			}
		}
		s = closeTag();
		buff.append(s);
		return buff.toString();
	}

	/**
	 * Attributes come out in the Hashtable's enumeration order, not insertion order; values keep
	 * any &quot; escapes from setAttribute.
	 */
	private void appendAttributes(StringBuffer b) {
		Enumeration enumeration = attributes.keys();
		while(enumeration.hasMoreElements()) {
			String s = (String) enumeration.nextElement();
			String s1 = (String) attributes.get(s);
			b.append(' ');
			b.append(s);
			b.append("=\"");
			b.append(s1);
			b.append('"');
		}
	}

	private String openTag() {
		StringBuffer b = new StringBuffer("<");
		b.append(getTagName());
		if (attributes != null) {
			appendAttributes(b);
		}
		b.append('>');
		return b.toString();
	}

	private String closeTag() {
		StringBuffer b = new StringBuffer("</");
		b.append(getTagName());
		b.append('>');
		return b.toString();
	}

	public final String getTagName() {
		return tagName;
	}
}
