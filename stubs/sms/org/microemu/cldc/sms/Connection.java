package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for a device service: the phone's SMS service (JSR-120). It is compiled with the tests
 * and stands in the class path ahead of microemu-jsr-120 2.0.3, whose class of this name opens nothing (its open returns null). Like a
 * phone it takes "sms://NUMBER" and sends text messages; here they are kept in {@link #SENT} as
 * "address|text". While {@link #failing} is set, send throws as when the network refuses the SMS.
 */
public class Connection implements MessageConnection, ClosedConnection {

    public static final List<String> SENT = new ArrayList<String>();
    public static volatile boolean failing;

    private String url;

    public javax.microedition.io.Connection open(String name) throws IOException {
        url = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, url);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        final String[] fields = { address, null };
        return new TextMessage() {
            public String getAddress() {
                return fields[0];
            }

            public void setAddress(String a) {
                fields[0] = a;
            }

            public Date getTimestamp() {
                return null;
            }

            public String getPayloadText() {
                return fields[1];
            }

            public void setPayloadText(String text) {
                fields[1] = text;
            }
        };
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("this stand-in receives nothing");
    }

    public void send(Message message) throws IOException {
        if (failing) {
            throw new IOException("the SMS was refused");
        }
        synchronized (SENT) {
            SENT.add(message.getAddress() + "|" + ((TextMessage) message).getPayloadText());
        }
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }
}
