package unnamed;

import javax.microedition.io.Connection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Reports SMS_SENT after sending and SMS_FAILED on any exception, passing the same payload in both
 * cases.
 */
final class SmsTask implements Runnable {

    private final String address;
    private final String text;
    private final UiEventListener listener;
    private final UiComponent context;
    private final Object payload;

    SmsTask(String address, String text, UiEventListener listener, UiComponent context, Object payload) {
        this.address = address;
        this.text = text;
        this.listener = listener;
        this.context = context;
        this.payload = payload;
    }

    public void run() {
        MessageConnection connection = null;
        String url = "sms://" + address.trim();
        try {
            connection = SmsConnector.open(url);
            TextMessage textMessage = (TextMessage) connection.newMessage(
                    MessageConnection.TEXT_MESSAGE);
            textMessage.setPayloadText(text);
            connection.send(textMessage);
            // If handleEvent for SMS_SENT throws, the catch block then reports SMS_FAILED, so the
            // listener can receive both events.
            listener.handleEvent(new UiEvent(context, UiEvent.SMS_SENT, payload));
        } catch (Exception ex) {
            listener.handleEvent(new UiEvent(context, UiEvent.SMS_FAILED, payload));
        } finally {
            // Closed whether or not sending succeeded. The connection is still null if opening
            // failed, and then there is nothing to close.
            if (connection != null) {
                try {
                    ((Connection) connection).close();
                } catch (Exception ex) {
                    // Intentionally ignore exceptions
                }
            }
        }
    }
}
