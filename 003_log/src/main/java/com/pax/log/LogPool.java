/*
 * Holds the list of registered class names that caller lookup and the file logger receive;
 * PaxLogWrapper edits the package-visible list directly rather than through the private helpers.
 */
package com.pax.log;

import java.util.ArrayList;
import java.util.HashMap;

final class LogPool {
    private HashMap<String,Class> classMap = new HashMap<>();
    ArrayList<String> registeredClassNames = new ArrayList<>();

    private void registerLog(String classCanonicalName) {
        if (!LogUtils.isEmpty(classCanonicalName)) {
            // Empty names and duplicates are skipped, so each name appears at most once.
            if (!registeredClassNames.contains(classCanonicalName)) {
                registeredClassNames.add(classCanonicalName);
            }
        }
    }

    private void clearLogs() {
        registeredClassNames.clear();
    }

    private boolean isEmpty() {
        return registeredClassNames.isEmpty();
    }

    private HashMap<String,Class> getClassMap() {
        return classMap;
    }

    private ArrayList<String> getRegisteredClassNames() {
        return registeredClassNames;
    }
}
