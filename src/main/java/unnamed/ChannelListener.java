/*
 * Callback interface that receives typed events with a parameter table, error messages, and a
 * notice on close.
 */
package unnamed;

import java.util.Hashtable;

public interface ChannelListener {

    void onEvent(String type, Hashtable params);

    void onError(String error);

    void onClose();

}
