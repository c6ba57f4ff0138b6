/*
 * Static entry point for assertions that forwards to one shared AssertWrapper, so checks do
 * nothing until setAssertOpen(true) is called.
 */
package com.pax.log;

public class AssertUtil {

    private static final int DEFAULT_HIERARCHY = 1;

    protected static AssertWrapper wrapper = new AssertWrapper(DEFAULT_HIERARCHY);

    public static void setCallerStackTraceHierarchy(int hierarchy) {
        // Adds the base level of 1 to skip this class's own frame, so a hierarchy of 0 reports
        // whoever called asserts here.
        wrapper.callerHierarchy = hierarchy + DEFAULT_HIERARCHY;
    }

    public static void asserts(boolean expected, boolean truth) {
        wrapper.asserts(expected, truth);
    }

    public static void asserts(boolean expected, boolean truth, String msg) {
        wrapper.asserts(expected, truth, msg);
    }

    public static void setAssertOpen(boolean assertOpen) {
        wrapper.setAssertOpen(assertOpen);
    }
}
