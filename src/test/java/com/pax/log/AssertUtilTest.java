/*
 * Checks that AssertUtil and an AssertWrapper instance stay silent while their switches are closed
 * and throw AssertionError once opened, with a message naming the caller's class, method and
 * source line. The static switch is closed again in finally, while the wrapper's own switch stays
 * open and still throws, so the two switches act independently.
 */
package com.pax.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Plain JVM: assertions are off until opened, then a mismatch names the asserting line. */
public class AssertUtilTest {

    /**
     * Frame 1 is whoever called line(), so the result is the source line of that call; the assert
     * placed on the same line shares the number.
     */
    private static int line() {
        return new Throwable().getStackTrace()[1].getLineNumber();
    }

    @Test
    public void assertsThrowOnlyWhenOpenAndNameTheCaller() {
        AssertUtil.asserts(true, false, "closed");
        AssertWrapper wrapper = new AssertWrapper();
        wrapper.asserts(true, false);

        AssertUtil.setAssertOpen(true);
        wrapper.setAssertOpen(true);
        int line = 0;
        try {
            // Matching arguments pass even when open; only the mismatch on the next line throws.
            AssertUtil.asserts(true, true);
            line = line(); AssertUtil.asserts(true, false, "mismatch");
            fail();
        } catch (AssertionError e) {
            assertEquals("Assert fail: AssertUtilTest.assertsThrowOnlyWhenOpenAndNameTheCaller(L:" + line + "); mismatch",
                    e.getMessage());
        } finally {
            AssertUtil.setAssertOpen(false);
        }
        try {
            // The wrapper call carries no message, so its text ends in "; ".
            line = line(); wrapper.asserts(false, true);
            fail();
        } catch (AssertionError e) {
            assertEquals("Assert fail: AssertUtilTest.assertsThrowOnlyWhenOpenAndNameTheCaller(L:" + line + "); ",
                    e.getMessage());
        }
    }
}
