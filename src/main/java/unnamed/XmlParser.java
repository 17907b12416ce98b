/*
 * Minimal XML reader that builds an XmlElement tree from a character stream. parseDocument
 * alternates parseText and parseTag until EndOfInputException ends the loop. The parser is its own
 * XmlHandler: startElement makes a new current element whose parent is the previous one,
 * characters appends text to it, and endElement attaches it to its parent or, at the top, records
 * it as root. parse swallows every error and returns whatever root was completed, possibly null.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

public final class XmlParser implements XmlHandler {
	/**
	 * Stops a text run at the next '<'.
	 */
	private final TagStartMatcher tagEndMatcher = new TagStartMatcher();
	/**
	 * One instance serves the whole document, so its quote flag stays in step only while quotes in
	 * each tag are balanced.
	 */
	private final AttributeEndMatcher attrEndMatcher = new AttributeEndMatcher();
	private final XmlHandler handler;
	private int position;
	private Reader reader;
	private XmlElement root;
	private XmlElement current;
	private String rootName = null;

	private XmlParser() {
		handler = this;
	}

	/**
	 * Returns null when no top-level element was closed, e.g. for empty input or a document cut
	 * off before the root's end tag.
	 */
	public static XmlElement parse(InputStreamReader xmlStream) {
		XmlParser parser = new XmlParser();
		try{
			parser.parseDocument(xmlStream);
		}catch(Exception e){
			//Do nothing if the document cannot be parsed.
		}
		return parser.root;
	}

	/**
	 * Reads up to the stop character; &lt; becomes <, and other entities are kept as read.
	 */
	private String readUntil(CharPredicate tagEndMatcher) throws IOException, EndOfInputException {
		StringBuffer buff = new StringBuffer();
		String entityRef = "&lt;";
		int pos = 0;
		// End of input before any character ends parsing; a later -1 merely ends the current
		// token.
		int c = reader.read();
		if(c == -1) {
			throw new EndOfInputException();
		} else {
			position++;
		}
		// pos counts how many characters of &lt; the most recent input has matched so far.
		while(c != -1 && !tagEndMatcher.accept(c)) {
			buff.append((char) c);
			if(entityRef.charAt(pos) == (char) c){
				pos++;
				// e.g. for a&lt;b, after the ';' the four entity characters are removed and '<'
				// appended, giving a<b.
				if(pos == entityRef.length()) {
					buff.delete(buff.length() - entityRef.length(),
							buff.length());
					buff.append('<');
					pos = 0;
				}
			} else {
				pos = 0;
			}
			c = reader.read();
			position++;
		}

		// A '<' or '>' stop is dropped, but a space stop is kept, which parseTag uses to see that
		// another token follows.
		if(c != '<' && c != '>') {
			buff.append((char) c);
		}
		return buff.toString();
	}

	/**
	 * Reads one tag after its '<' as space-separated tokens: the first is the name, the rest
	 * key=value attributes with optional quotes. A leading '/' marks an end tag and a trailing '/'
	 * an empty element, which fires both start and end events.
	 */
	private void parseTag() throws IOException, EndOfInputException {
		boolean start = true;
		boolean end = false;
		String name = null;
		Hashtable attrs = null;
		boolean flag;
		do{
			String s = readUntil(attrEndMatcher);
			int i = 0;
			int j = s.length();
			// e.g. the token /item names an end tag item, and br/ gives name br with end set.
			if(s.startsWith("/")){
				start = false;
				i++;
			}
			if(s.endsWith("/")){
				end = true;
				j--;
			}

			// A lone '/' token, as in <a b="x" />, becomes empty; start is cleared but end is set,
			// so the element still both opens and closes.
			if(s.startsWith("/") && s.endsWith("/")){
				j = i;
			}

			// A trailing space means the space rule stopped the token, so more tokens follow
			// within this tag.
			flag = s.endsWith(" ");
			if(flag){
				j--;
			}
			s = s.substring(i, j);
			if(name == null){
				name = s;
			}else{
				if(attrs == null){
					attrs = new Hashtable();
				}
				int k = s.length();
				int l = s.indexOf('=');
				// A token without '=' is skipped when more tokens follow and ends the tag
				// otherwise, so it never becomes an attribute.
				if(l == -1){
					if(flag){
						continue;
					}
					break;
				}
				String s2 = s.substring(0, l);
				l++;
				// key= with nothing after the '=' stores an empty value.
				if(l >= s.length()){
					attrs.put(s2, "");
				}else{
					// Strips one quote at each end; e.g. id="7" stores id mapped to 7.
					int i1 = l;
					char c = s.charAt(i1);
					if(c == '"' || c == '\''){
						i1++;
					}
					int j1 = k;
					char c2 = s.charAt(j1 - 1);
					if(j1 > i1 && (c2 == '"' || c2 == '\'')){
						j1--;
					}
					attrs.put(s2, s.substring(i1, j1));
				}
			}
		}while(flag);
		// Processing instructions such as <?xml ...?>, comments and declarations produce no events.
		if(name != null && (name.startsWith("?") || name.startsWith("!")))
			return;
		// Plain open tags and self-closing tags both start an element; rootName keeps only the
		// first name seen.
		if(start || end) {
			if(rootName == null) {
				rootName = name;
			}
			handler.startElement(name, attrs);
		}
		// Closing the root element stops the parse, so anything after the root is never
		// read.
		if(end || !start) {
			handler.endElement();
			// root becomes non-null only when endElement closes an element with no parent, so this
			// throw fires exactly when the top element closes.
			if(root != null) {
				throw new EndOfInputException();
			}
		}
	}

	/**
	 * Text between tags, whitespace included, goes to the current element; text before the first
	 * element is dropped because none is open.
	 */
	private void parseText() throws IOException, EndOfInputException {
		String s = readUntil(tagEndMatcher);
		handler.characters(s);
	}

	/**
	 * Each pass handles one text run then one tag; EndOfInputException, from exhausted input or
	 * the closed root, is the normal way out.
	 */
	private void parseDocument(Reader rdr) throws IOException {
		reader = rdr;
		try{
			do{
				parseText();
				parseTag();
			}while(true);
		}catch(EndOfInputException e){}
	}

	/**
	 * The new element joins its parent's children only when it ends, in endElement.
	 */
	public final void startElement(String name, Hashtable atts) {
		current = new XmlElement(name, current, atts);
	}

	public final void characters(String s) {
		if(current != null) {
			current.appendText(s);
		}
	}

	/**
	 * An end with no open element, such as a stray closing tag, is ignored.
	 */
	public final void endElement() {
		if(current == null) {
			return;
		}
		XmlElement el = current.getParent();
		if(el == null) {
			root = current;
		}else{
			el.addChild(current);
		}
		current = el;
	}
}
