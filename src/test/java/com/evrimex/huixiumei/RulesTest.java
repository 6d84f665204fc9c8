/*
 * Checks two pure rules with no Android runtime: when a push extras string becomes a
 * NotificationCommand, and how a size is written as text with a unit.
 */
package com.evrimex.huixiumei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evrimex.huixiumei.jpush.NotificationCommand;
import com.evrimex.huixiumei.utils.StringUtils;

import org.junit.Test;

/** The rules that the push and update jobs rest on. */
public class RulesTest {

    @Test
    public void notificationCommandNeedsCmdAndBody() {
        // getCommandBodyString reads a key from body and returns the given default when the key is
        // absent.
        NotificationCommand command = NotificationCommand.parse("T", "C", "{\"cmd\":1,\"body\":{\"goto\":\"/p\"}}");
        assertEquals(1, command.cmd);
        assertEquals("/p", command.getCommandBodyString("goto", ""));
        assertEquals("d", command.getCommandBodyString("missing", "d"));

        // Without either cmd or body, parse gives null rather than a partial command.
        assertNull(NotificationCommand.parse("T", "C", "{\"cmd\":1}"));
        assertNull(NotificationCommand.parse("T", "C", "{\"body\":{}}"));
    }

    @Test
    public void prettySizeTakesLargestUnitNotAboveValue() {
        // Zero and negative sizes both print "0M". 1536 is 1.5 × 1024, so its largest unit not
        // above the value is K and it prints "1.50K" with two decimals.
        assertEquals("0M", StringUtils.prettySize(0));
        assertEquals("0M", StringUtils.prettySize(-5));
        assertEquals("1.50K", StringUtils.prettySize(1536));
        assertEquals("2.00G", StringUtils.prettySize(2L * 1024 * 1024 * 1024));
    }
}
