/*
 * Returns the current process name read from /proc/<pid>/cmdline. Both the pid and the name are
 * cached in static fields; a null name is not cached, so a failed read is tried again on the next
 * call.
 */
package app.util;

import android.os.StrictMode;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.IOUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import javax.annotation.Nullable;

public final class ProcessNameReader {

    @Nullable
    public static String cachedProcessName;
    public static int cachedPid;

    @Nullable
    public static String getProcessName() {
        if (cachedProcessName == null) {
            int pid = cachedPid;
            // 0 marks a pid not yet fetched; a non-positive pid skips the read and leaves the name
            // null.
            if (pid == 0) {
                pid = android.os.Process.myPid();
                cachedPid = pid;
            }
            if (pid > 0) {
                cachedProcessName = getProcessName(pid);
            }
        }
        return cachedProcessName;
    }

    @Nullable
    private static String getProcessName(int pid) {
        BufferedReader cmdlineReader = null;
        try {
            // The relaxed disk-read policy covers only opening the file; finally restores the
            // previous policy even if the open throws.
            StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
            try {
                cmdlineReader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            } finally {
                StrictMode.setThreadPolicy(policy);
            }
            String line = cmdlineReader.readLine();
            // An empty file yields a null line, and checkNotNull throws NullPointerException,
            // which this catch does not handle.
            Preconditions.checkNotNull(line);
            // cmdline arguments end in NUL characters, and trim removes every char up to U+0020,
            // so "app.name\0" becomes "app.name".
            return line.trim();
        } catch (IOException e) {
            return null;
        } finally {
            // closeQuietly also receives null here when the file could not be opened.
            IOUtils.closeQuietly(cmdlineReader);
        }
    }
}
