/*
 * Extracts a bundled Windows installer executable from the classpath into a file in the process's
 * working directory, runs it through cmd, waits for it to end, and then deletes the copy. As a
 * Spring component it can be injected and its installDrivers called. Errors while copying or
 * running are printed, written through Logger.log and rethrown, while a failed delete is only
 * logged.
 */
package rs.syvilix.heliprint.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.springframework.stereotype.Component;

@Component
public class DriverInstaller {

    public DriverInstaller() {}

    public void installDrivers() throws IOException, InterruptedException {
        InputStream fileInputStream = getClass().getClassLoader().getResourceAsStream("HeliprintDriverInstaller.exe");
        // When the resource is absent from the classpath the method returns without creating any
        // file or process.
        if (fileInputStream == null) {
            return;
        }

        // Copy the bundled installer next to the working directory, run it, then remove it
        try (fileInputStream; OutputStream fileOutputStream = new FileOutputStream("HeliprintDriverInstaller.exe")) {
            byte[] buffer = new byte[4096];

            // Ends when read returns -1 at end of stream, writing only the bytes filled in each
            // pass.
            for (int readBytes; (readBytes = fileInputStream.read(buffer)) > 0; ) {
                fileOutputStream.write(buffer, 0, readBytes);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.log(e.getMessage());
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            Logger.log(e.getMessage());
            throw e;
        }

        // This relative path resolves against the same working directory the copy was just written
        // to.
        File programExeFile = new File("HeliprintDriverInstaller.exe");

        try {
            // getCanonicalPath hands cmd an absolute path to the copied executable.
            ProcessBuilder programStarter = new ProcessBuilder("cmd", "/c", programExeFile.getCanonicalPath());

            Process process = programStarter.start();
            // Blocks until the installer process ends, so the file is no longer in use when the
            // delete below runs.
            process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.log(e.getMessage());
            throw e;
        } catch (InterruptedException e) {
            e.printStackTrace();
            Logger.log(e.getMessage());
            throw e;
        }

        // A failed delete is logged but not rethrown, so a leftover file does not fail the call.
        try {
            Files.deleteIfExists(programExeFile.toPath());
        } catch (IOException e) {
            e.printStackTrace();
            Logger.log(e.getMessage());
        }
    }
}
