/*
 * Receives parse events: element start with its attributes, a text run, and element end.
 */
package unnamed;

import java.util.Hashtable;

public interface XmlHandler {
	void startElement(String name, Hashtable attrs);
	void characters(String data);
	void endElement();
}
