package unnamed;

public class MessageSender {

    public MessageSender() {
        this(1);
    }

    private MessageSender(int capacity) {
        new ObjectDeque();
    }

    /**
     * Sends a message on a background thread when SMS messaging is supported.
     */
    public static void sendAsync(String destination, String message, UiComponent destinationComponent, UiEventListener statusListener, Object statusListenerData) {
        if (PlatformDetector.supportsSms()) {
            new Thread(new SmsTask(destination, message, statusListener, destinationComponent, statusListenerData)).start();
        }
    }
}
