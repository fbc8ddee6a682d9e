/*
 * Streams one DropBox crash entry through a pipe to the collector, then logs how much was sent.
 * run opens the entry and creates a pipe, then hands the read end to dumpCrash. Only if dumpCrash
 * accepts it does run write the optional ABI migration status line and then each entry line,
 * passed through lineEdit and ended with a newline. For system_server_watchdog entries, a "Data
 * File: " line streams the named file and skips the inline lines up to "End Data File". A null
 * from lineEdit halts the stream.
 */
package org.chromium.arc.crash_collector;

import android.os.DropBoxManager;
import android.os.ParcelFileDescriptor;
import android.os.SystemProperties;
import android.text.format.Formatter;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ArcCrashDumpStreamer implements Runnable {

    private final ArcCrashCollector mCollector;
    /**
     * Passed through to dumpCrash unchanged.
     */
    private final long mUptimeMillis;
    private final DropBoxManager.Entry mEntry;

    public ArcCrashDumpStreamer(ArcCrashCollector collector, DropBoxManager.Entry entry,
                                long uptimeMillis) {
        mCollector = collector;
        mEntry = entry;
        mUptimeMillis = uptimeMillis;
    }

    public void run() {
        String tag = mEntry.getTag();
        String application = null;

        int sentSize;
        try {
            InputStream inputStream = mEntry.getInputStream();
            // The throw lands in the outer catch, so a missing dump is logged as a streaming
            // failure and the entry is still closed.
            if (inputStream == null) throw new Exception("Dump is unavailable.");
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(new SecuredInputStream(inputStream)))) {
                // fds[0] is the read end handed to the collector, and fds[1] is the write end.
                // Wrapping fds[1] in AutoCloseOutputStream lets the try close it.
                ParcelFileDescriptor[] fds = ParcelFileDescriptor.createPipe();
                ParcelFileDescriptor receiver = fds[0];
                try (OutputStream sender = new ParcelFileDescriptor.AutoCloseOutputStream(fds[1])) {
                    // Returning here runs the finally block, which closes the entry, but skips the
                    // success log.
                    if (!mCollector.dumpCrash(tag, receiver, mUptimeMillis)) {
                        return;
                    }
                    int totalSize = 0;

                    String migrationStatus = SystemProperties.get("arc.abi.migrationstatus");
                    if (!migrationStatus.isEmpty()) {
                        String s = "Abi-Migration-Status" + ": " + migrationStatus;
                        byte[] message = s.getBytes();
                        sender.write(message);
                        sender.write('\n');
                        // The extra byte counts the newline. getBytes uses the platform default
                        // charset, so totals are in bytes, not characters.
                        totalSize += message.length + 1;
                    }

                    boolean isDataFile = false;
                    String line;
                    while ((line = in.readLine()) != null) {
                        // Only the first "Process: " line sets application. This branch does not
                        // continue, so the line is still forwarded.
                        if (application == null && line.startsWith("Process: ")) {
                            application = line.substring("Process: ".length());
                        } else if (tag.equals("system_server_watchdog") &&
                                line.startsWith("Data File: ")) {
                            // Stream the referenced data file in place of the inline section
                            Path datafile = Paths.get(line.substring("Data File: ".length()));
                            Pair<Integer, Boolean> result;
                            try (BufferedReader data = new BufferedReader(new InputStreamReader(
                                    new SecuredInputStream(Files.newInputStream(datafile))))) {
                                result = readBufferIntoPipe(sender, data);
                            }
                            totalSize += result.first;
                            // A true second value means lineEdit returned null inside the data
                            // file, which ends the whole stream, not just the file.
                            if (result.second) break;
                            // Example lines "Data File: /x", "a", "End Data File", "c" send the
                            // contents of /x and then "c".
                            isDataFile = true;
                            continue;
                        } else if (isDataFile && line.startsWith("End Data File")) {
                            // Ignore boundary
                            isDataFile = false;
                            continue;
                        } else if (isDataFile) {
                            // Ignore when data file
                            continue;
                        }
                        String s = lineEdit(line);
                        if (s == null) break;
                        totalSize += sendLineOverPipe(sender, s);
                    }
                    sentSize = totalSize;
                } catch (Exception e) {
                    // Any failure from dumpCrash, pipe writes or the data file reaches the log
                    // only as this generic message.
                    throw new Exception("I/O error.");
                }
            }
        } catch (Exception e) {
            Log.e("ArcCrashDumpStreamer", tag + " found (process name = " +
                    (application != null ? application : "unknown") + "): Failure streaming: " + e);
            return;
        } finally {
            mEntry.close();
        }

        // mCollector serves as the Context for size formatting, and sentSize is the byte total
        // counted above.
        String sizeStr = Formatter.formatShortFileSize(mCollector, sentSize);
        Log.i("ArcCrashDumpStreamer", tag + " found (process name = " + ((application != null) ?
                application : "unknown") + "): Streamed " + sizeStr);
    }

    /**
     * Returns the bytes written and whether lineEdit requested a halt, so the caller can stop the
     * outer loop too.
     */
    Pair<Integer, Boolean> readBufferIntoPipe(OutputStream sender, BufferedReader reader)
            throws IOException {
        int totalSize = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            String s = lineEdit(line);
            if (s == null) return Pair.create(totalSize, true);
            totalSize += sendLineOverPipe(sender, s);
        }
        return Pair.create(totalSize, false);
    }

    /**
     * Returns the bytes written, including the newline: "abc" gives 4.
     */
    int sendLineOverPipe(OutputStream sender, String line) throws IOException {
        byte[] bytes = line.getBytes();
        sender.write(bytes);
        sender.write('\n');
        return bytes.length + 1;
    }

    // Hook method for removing lines or halting meaningful data.
    protected String lineEdit(String line) {
        // By default every line is forwarded unchanged. An override returns null to end streaming
        // at that line.
        return line;
    }

    /**
     * Wraps both the entry stream and any data file before they are read as text.
     */
    private static class SecuredInputStream extends FilterInputStream {
        public SecuredInputStream(InputStream in) { super(in); }

        // Never reports any bytes as available.
        @Override
        public int available() throws IOException {
            return 0;
        }
    }
}
