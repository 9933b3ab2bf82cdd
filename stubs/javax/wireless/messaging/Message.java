/*
 * Stand-in for the wireless messaging API (JSR 120), which no registry here serves:
 * only the members that com.zenravio.lib.SMSSender calls.
 */
package javax.wireless.messaging;

public interface Message {
}
