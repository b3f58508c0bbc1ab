/*
 * Lets the app route the library's info, debug and error messages; Grace.Builder.iLog installs one
 * process-wide.
 */
package com.yy.grace;

/**
 * Log output of the library. Arguments, when given, fill the format as in String.format.
 */
public interface ILog {

    void i(String tag, String format, Object... args);

    void d(String tag, String format, Object... args);

    void e(String tag, String format, Object... args);
}
