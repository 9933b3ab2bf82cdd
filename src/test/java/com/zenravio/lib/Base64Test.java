/*
 * Checks that Base64.decode handles a final group padded with two, one or no "=" characters.
 */
package com.zenravio.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64Test {

    @Test
    public void decodeWithTwoOneAndNoPadding() {
        assertEquals("a", new String(Base64.decode("YQ==".toCharArray())));
        assertEquals("ab", new String(Base64.decode("YWI=".toCharArray())));
        assertEquals("abc", new String(Base64.decode("YWJj".toCharArray())));
    }
}
