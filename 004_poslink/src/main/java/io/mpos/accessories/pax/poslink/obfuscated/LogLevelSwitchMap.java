/*
 * Builds a table from LogLevel ordinals to switch case numbers for DefaultLogConsumer: ERROR gets
 * 1, every other level stays 0 and falls to the default branch.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import com.visa.logger.LogLevel;

public abstract class LogLevelSwitchMap {
    // Maps LogLevel ordinals to switch case numbers; ERROR is case 1.
    public static final int[] $SwitchMap$com$visa$logger$LogLevel;

    static {
        int[] map = new int[LogLevel.values().length];
        try {
            map[LogLevel.ERROR.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$visa$logger$LogLevel = map;
    }
}
