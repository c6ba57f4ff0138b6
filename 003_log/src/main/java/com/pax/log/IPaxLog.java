/*
 * Contract a replaceable log backend implements: per-level methods that take a method tag and
 * content, their "tf" variants, error forms that take a Throwable, and initFileLog to set the
 * directory, file name prefix and single-file mode.
 */
package com.pax.log;

public interface IPaxLog {

    void initFileLog(String path, String filenamePrefix, boolean singleFile);

    void v(String methodTag, String content);

    void vtf(String methodTag, String content);

    void d(String methodTag, String content);

    void dtf(String methodTag, String content);

    void i(String methodTag, String content);

    void itf(String methodTag, String content);

    void w(String methodTag, String content);

    void wtf(String methodTag, String content);

    void e(String methodTag, String content);

    void e(String methodTag, String content, Throwable t);

    void etf(String methodTag, String content);

    void etf(String methodTag, Throwable t);
}
