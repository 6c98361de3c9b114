/*
 * Exercises ReflectionUtil on a private nested class: reading field count, overwriting it, and
 * calling a private method.
 */
package com.ralbelix.utils.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReflectionUtilTest {
    private static class Target {
        private int count = 1;

        private String twice(String text) {
            return text + text;
        }
    }

    @Test
    public void readsWritesAndCallsPrivateMembers() throws Exception {
        Target target = new Target();
        assertEquals(1, ReflectionUtil.getValue(target, "count"));
        ReflectionUtil.setValue(target, "count", 5);
        assertEquals(5, target.count);
        // Parameter types are passed as an array so the method is found by signature; twice("ab")
        // returns "abab".
        assertEquals("abab", ReflectionUtil.callMethod(target, "twice", new Class[] {String.class}, new Object[] {"ab"}));
    }
}
