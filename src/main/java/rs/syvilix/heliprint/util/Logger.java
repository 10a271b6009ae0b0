/*
 * Appends one line of UTF-8 text per call to heliprintLog.log, in a directory derived from the URL
 * the Logger class was loaded from. The URL scheme prefixes and the jar's nested classes path are
 * stripped.
 */
package rs.syvilix.heliprint.util;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class Logger {
    /**
     * Synchronized on the class, so concurrent callers in this JVM write whole lines one at a
     * time.
     */
    public static synchronized void log(String text) {
        // Directory containing the application jar, taken from the code source URL
        String applicationPath = Logger.class.getProtectionDomain().getCodeSource().getLocation().toString()
                .replace("jar:file:/", "").replace("file:/", "")
                .replace("heliprint_1.4.jar!/BOOT-INF/classes!/", "");

        try {
            // Turns percent escapes such as %20 back into characters so the path matches the file
            // system.
            applicationPath = URLDecoder.decode(applicationPath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The true flag opens the file for appending, and it is closed after every call, which
        // flushes the line.
        try (FileOutputStream logFileWriter = new FileOutputStream(applicationPath + "heliprintLog.log", true);
             OutputStreamWriter logFileLogOutputWriter = new OutputStreamWriter(logFileWriter, StandardCharsets.UTF_8);
             BufferedWriter bufferedLogWritter = new BufferedWriter(logFileLogOutputWriter)) {

            bufferedLogWritter.write(text);
            bufferedLogWritter.newLine();
        } catch (IOException e) {
            // Write failures are printed and not rethrown to the caller.
            e.printStackTrace();
        }
    }
}
