/*
 * Stand-in for the SMS billing SDK that a game bundles (the obfuscated class com.a.a.a.a.a),
 * which no registry serves: it hands out an SMS channel picked at random, 1 or 2 yuan a message.
 * Its numbers are placeholders, not real service numbers.
 */
package com.a.a.a.a;

import java.util.Random;

public class a {

    /** Number of the free SMS that carries the game's information, or null. */
    public String a;

    /** Text of the free SMS. */
    public String b;

    /** Number of the charged SMS. */
    public String c;

    /** Text of the charged SMS. */
    public String d;

    /** Line shown above each charged SMS. */
    public String e;

    /** Yuan that one charged SMS costs. */
    public int a_3;

    public static a a_3(Random random, String game, String point, String edition, String price) {
        a channel = new a();
        channel.a_3 = 1 + random.nextInt(2);
        if (channel.a_3 == 2) {
            channel.a = "10600000"; // placeholder
            channel.b = game + " " + point + " " + edition;
        }
        channel.c = "10600000" + channel.a_3; // placeholder
        channel.d = game + " " + point + " " + price;
        channel.e = "\u6bcf\u6761\u8ba1\u8d39\u77ed\u4fe1" + channel.a_3 + "\u5143";
        return channel;
    }
}
