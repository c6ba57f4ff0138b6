/*
 * Checks the rules the wrapper's device jobs depend on: which digit runs the log masks as card
 * numbers, that the request and response log formats arrays the same under any default locale,
 * that every terminal result code maps to the PosLinkError of the same name, and how the software
 * version is read from the terminal. The tests with no terminal need no setup; versionParsing
 * takes its own Terminal from Terminal.replace() because this class has no setUp.
 */
package io.mpos.accessories.pax.poslink;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pax.poslink.device.PaymentApp;
import com.pax.poslink.device.ResultCode;
import com.pax.poslink.device.SystemInfo;
import com.pax.poslink.device.Terminal;

import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper;
import io.mpos.accessories.pax.poslink.api.SoftwareVersionResult;
import io.mpos.accessories.pax.poslink.api.model.PosLinkErrors;
import io.mpos.accessories.pax.poslink.obfuscated.LogInstaller;
import io.mpos.accessories.pax.poslink.obfuscated.ReflectiveObjectFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

/** The rules the device-side jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PosLinkRulesTest {

    /**
     * Masking with '#' keeps each masked digit visible in the expected strings.
     */
    private static String mask(String s) {
        return LogInstaller.maskCardNumbers(s, '#');
    }

    @Test
    public void cardNumberMasking() {
        assertEquals("pan=################ exp", mask("pan=4111111111111111 exp"));
        // Two numbers split by '/' are masked one by one.
        assertEquals("################/################", mask("4111111111111111/5555555555554444"));
        // A 19-digit run is masked in full.
        assertEquals("###################", mask("4111111111111111110"));
        // a card inside a longer digit run
        assertEquals("0################", mask("04111111111111111"));
        // not Luhn-valid, too short (12), or starting with a digit that is not 2-6
        assertEquals("4111111111111112", mask("4111111111111112"));
        assertEquals("411111111117", mask("411111111117"));
        assertEquals("7900000000000006", mask("7900000000000006"));
    }

    /** Array fields as the request and response log shows them. */
    static class ArrayFields {
        /**
         * One primitive array and one object array with a null element cover both ways an array
         * field is printed.
         */
        int[] codes = {1, 2};
        Object[] items = {"A1", 7, null};
    }

    @Test
    public void logFormatterWritesArraysUnderAnyLocale() {
        Locale locale = Locale.getDefault();
        // Turkish is used because its case rules for the letter i differ from English, so any
        // locale-dependent case change would alter names such as items.
        Locale.setDefault(new Locale("tr"));
        try {
            assertEquals("{\"codes\":[1, 2], \"items\":[\"A1\", 7, null]}", ReflectiveObjectFormatter.INSTANCE.formatObject(new ArrayFields()));
        } finally {
            // Restores the JVM default so later tests run under the original locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void posLinkErrorsLookup() throws Exception {
        // Each public static String constant of ResultCode is a result code whose field name must
        // equal the name of the PosLinkError that lookup returns, so a code without a matching
        // entry fails here.
        for (Field f : ResultCode.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
                String code = (String) f.get(null);
                // ResultCode.text supplies the code's text as the second argument.
                assertEquals(f.getName(), PosLinkErrors.INSTANCE.lookup(code, ResultCode.text(code)).name());
            }
        }
        // An unlisted code and null inputs both give UNKNOWN instead of an exception.
        assertEquals(PosLinkErrors.PosLinkError.UNKNOWN, PosLinkErrors.INSTANCE.lookup("999999", "what"));
        assertEquals(PosLinkErrors.PosLinkError.UNKNOWN, PosLinkErrors.INSTANCE.lookup(null, null));
    }

    @Test
    public void versionParsing() {
        Context context = RuntimeEnvironment.getApplication();
        Terminal terminal = Terminal.replace();
        terminal.part(SystemInfo.class).setOsVersion("10");
        // Link timeout of 30000 ms.
        PosLinkCommSettingsWrapper cs = PosLinkApiWrapper.INSTANCE.createPosLinkCommSettingsWrapper("30000");

        // no payment app installed: no AppVersion in ExtData
        assertEquals(new SoftwareVersionResult.Success("10", "UNKNOWN"),
                PosLinkApiWrapper.INSTANCE.createVersionCollector(context, cs).getSoftwareVersion());
        // An empty installed version stays empty, so UNKNOWN stands only for a missing AppVersion.
        terminal.part(PaymentApp.class).install("Payments", "");
        assertEquals(new SoftwareVersionResult.Success("10", ""),
                PosLinkApiWrapper.INSTANCE.createVersionCollector(context, cs).getSoftwareVersion());
        // a link the terminal does not answer on
        cs.getCommSetting().setType("TCP");
        // After the link type changes to TCP on the same settings object, the next request fails
        // with ERROR and NOT SUPPORTED.
        assertEquals(new SoftwareVersionResult.Failure("ERROR", "NOT SUPPORTED"),
                PosLinkApiWrapper.INSTANCE.createVersionCollector(context, cs).getSoftwareVersion());
    }
}
