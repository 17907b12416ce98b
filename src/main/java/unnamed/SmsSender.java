/*
 * Queues an SmsTask for each send request on a shared TaskQueue when the device supports wireless
 * messaging. Otherwise the request is dropped and no event is reported.
 */
package unnamed;

public final class SmsSender {

    static SmsConnector connector = new SmsConnector();
    private static TaskQueue taskQueue = new TaskQueue();

    public static void send(String address, String text, UiComponent comp, UiEventListener listener, Object context) {
        if (DeviceProfile.supportsWirelessMessaging()) {
            taskQueue.enqueue(new SmsTask(address, text, listener, comp, context));
        }
    }
}
