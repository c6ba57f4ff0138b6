/*
 * Compares a boolean with its expected value and, only when assertions are switched on, throws an
 * AssertionError that names the calling class, method and line read from the current stack.
 */
package com.pax.log;

import android.support.annotation.RestrictTo;

public class AssertWrapper {

    int callerHierarchy;
    /**
     * While false, every asserts call returns at once without comparing, so mismatches pass
     * silently until setAssertOpen(true).
     */
    private boolean assertOpen = false; //default: false

    public AssertWrapper() {
        this(0);
    }

    public AssertWrapper(int hierarchyLevel) {
        callerHierarchy = hierarchyLevel;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    private void setCallerStackTraceHierarchy(int hierarchy) {
        callerHierarchy = hierarchy;
    }

    public void asserts(boolean expected, boolean truth) {
        checkAssert(expected, truth, "");
    }

    public void asserts(boolean expected, boolean truth, String msg) {
        checkAssert(expected, truth, msg);
    }

    private void checkAssert(boolean expected, boolean truth, String msg) {
        if (!assertOpen) {
            return;
        }

        if (expected != truth) {
            throwAssertionError(msg);
        }
    }

    private void throwAssertionError(String msg) {
        // Frames 0 to 2 are this method, checkAssert and asserts, so 3 plus callerHierarchy
        // reaches the caller; with AssertUtil's level of 1 the index is 4, the frame above the
        // static facade.
        int stackTraceCnt = callerHierarchy + 3;
        StringBuffer strBuffer = new StringBuffer();
        StackTraceElement[] stackTrace = new Throwable().getStackTrace(); //0: this, 1: checkAssert, 2: asserts, 3: caller method (shifted by callerHierarchy)
        strBuffer.append("Assert fail: ").append(LogUtils.formatCallerStackTrace(stackTrace[stackTraceCnt])).append("; ").append(msg);
        throw new AssertionError(strBuffer.toString());
    }

    public void setAssertOpen(boolean assertOpen) {
        this.assertOpen = assertOpen;
    }
}
