/*
 * Sends one text SMS through the Generic Connection Framework and reports success as a boolean
 * instead of throwing.
 */
package com.zenravio.lib;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 *
 * 短信发送
 */
final class SMSSender {

    /**
     * 发送一条文本短信
     *
     * @param message {"sms://" + 号码, 短信内容, 显示文字}
     * @return 是否发送成功
     */
    boolean send(String[] message) {
        try {
            MessageConnection conn = (MessageConnection) Connector.open(message[0]);
            try {
                TextMessage sms = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                sms.setPayloadText(message[1]);
                conn.send(sms);
            } finally {
                // Closing in finally releases the connection even when send throws.
                conn.close();
            }
            return true;
        } catch (Exception e) {
            // Any failure from open, send or close yields false, so a message sent before close
            // throws still reports false.
            return false;
        }
    }
}
