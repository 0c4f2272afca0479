/*
 * Checks that Tr.register gives trace components whose entry and debug trace follow the trace
 * property set before each call: off when it is unset, on for a listed class name or group name,
 * and on for every component under "*".
 */
package com.ibm.ejs.ras;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class TrTest {
    @After
    public void tearDown() {
        // Clears the property so the next test starts with trace off.
        System.clearProperty(TraceComponent.TRACE_PROPERTY);
    }

    @Test
    public void traceIsOnlyForTheComponentsAndGroupsNamed() {
        assertFalse(Tr.register(TrTest.class).isEntryEnabled());

        System.setProperty(TraceComponent.TRACE_PROPERTY, "HTTP_Transport, com.ibm.ejs.ras.TrTest");
        assertTrue(Tr.register(TrTest.class).isEntryEnabled());
        assertTrue(Tr.register("a.B", "HTTP_Transport").isDebugEnabled());
        assertFalse(Tr.register("a.C", "other").isDebugEnabled());

        System.setProperty(TraceComponent.TRACE_PROPERTY, "*");
        assertTrue(Tr.register("a.C", "other").isEntryEnabled());
    }
}
