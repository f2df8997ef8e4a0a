/*
 * Appends timestamped lines, optionally followed by a stack trace, to gpg-tool.log in the user's
 * home directory, reopening the file for each message. Any write failure is swallowed, so logging
 * never throws into the caller.
 */
package com.privalio.gpg;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Logger {
    private static final File LOG_FILE = new File(System.getProperty("user.home"), "gpg-tool.log");
    /**
     * SimpleDateFormat is not thread-safe; both log methods are synchronized, which serializes use
     * of this shared instance and keeps lines from different threads from interleaving.
     */
    private static final SimpleDateFormat TS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private Logger() {}

    public static synchronized void log(String msg) {
        try (FileWriter fw = new FileWriter(LOG_FILE, true);
             PrintWriter pw = new PrintWriter(fw)) {
            pw.println(TS.format(new Date()) + "  " + msg);
        } catch (Exception ignored) {
        }
    }

    public static synchronized void log(String msg, Throwable t) {
        try (FileWriter fw = new FileWriter(LOG_FILE, true);
             PrintWriter pw = new PrintWriter(fw)) {
            pw.println(TS.format(new Date()) + "  " + msg);
            if (t != null) t.printStackTrace(pw);
        } catch (Exception ignored) {
        }
    }

    public static String path() {
        return LOG_FILE.getAbsolutePath();
    }
}
