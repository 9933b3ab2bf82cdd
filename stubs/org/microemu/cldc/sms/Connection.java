/*
 * Stand-in for the phone's SMS network, which MicroEmulator's Connector opens for "sms://" addresses.
 * Premium SMS is how the player pays, so it answers unpaid: every send fails with an IOException
 * (not delivered) unless a test's own call has set delivery; then it keeps each delivered number and text.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    /** Set only by a test's own call. */
    public static boolean delivery;

    /** Each delivered message: {number, text}. */
    public static final Vector delivered = new Vector();

    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection connection = new Connection();
        connection.number = name.substring("sms://".length());
        return connection;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (!delivery) {
            throw new IOException("not delivered");
        }
        delivered.addElement(new String[]{this.number, ((Text) msg).text});
    }

    public void close() {
    }

    private static final class Text implements TextMessage {

        String text;

        public void setPayloadText(String data) {
            this.text = data;
        }
    }
}
