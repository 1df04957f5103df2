package fr.pelderio.sop.vk.internal;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Uncaught exception handler for virtual key's related crashes.
 *
 * This class registers itself as the default uncaught exception handler and writes a report
 * about the crash (if it comes from the virtual key's classes) and lets the previously installed
 * default handler report the exception as well.
 *
 */
public class VirtualKeyCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "vkcrash";
    private static final String FILE_NAME = "virtualkey_crash";

    private static VirtualKeyCrashHandler sInstance;

    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mLegacyExceptionHandler;

    /**
     * Registers the uncaught exception hanlder if not already done.
     * The registered handler forwards exceptions to the previous default handler.
     * @param context App context
     */
    public static void register(Context context) {
        // Registration happens once per process. Later calls keep the first context and the first
        // captured previous handler.
        if (sInstance == null) {
            Log.i(TAG, "Register VK handler exception, legacy one is still called by this new one");
            // The application context is kept because the handler lives as long as the process.
            sInstance = new VirtualKeyCrashHandler(
                    context.getApplicationContext(),
                    Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(sInstance);
        }
    }

    /**
     * Unregisters this handler and restores the legacy one.
     */
    public static void unregister() {
        // This restores the handler captured at registration, replacing any default handler
        // installed since then.
        if (sInstance != null) {
            Log.i(TAG, "Unregister VK handler exception, legacy one is now the only one called");
            sInstance.selfUnregister();
            sInstance = null;
        }
    }

    /**
     * Tells if there's lastly an available crash report file to be sent
     * @param context App context
     * @return an available crash report file exist
     */
    public static boolean hasCrashReport(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        return file.exists();
    }

    /**
     * Gets the content of the crash file and deletes it.
     * @param context App context
     * @return the array of the lines in the crash file
     */
    public static String[] getCrashReport(Context context) {
        // A missing file raises FileNotFoundException, an IOException, so the result is then an
        // empty array.
        ArrayList<String> lines = new ArrayList<>();
        try (FileInputStream fis = context.openFileInput(FILE_NAME);
             InputStreamReader isr = new InputStreamReader(fis);
             BufferedReader br = new BufferedReader(isr)) {
            String line = br.readLine();
            while (line != null) {
                lines.add(line);
                line = br.readLine();
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception in crash handler:" + e);
        }
        // The file is deleted even when reading failed, so each report is returned at most once.
        context.deleteFile(FILE_NAME);
        return lines.toArray(new String[] { });
    }

    /**
     * Only the top-level throwable's own frames are checked; causes are not inspected.
     */
    private static boolean shouldReportError(Throwable ex) {
        // Only report the exception if its stack trace goes through the virtual key's classes.
        StackTraceElement[] stList = ex.getStackTrace();
        for (StackTraceElement st : stList) {
            if (st.getClassName().startsWith("fr.pelderio.sop.vk.")) {
                return true;
            }
        }
        return false;
    }

    private VirtualKeyCrashHandler(Context context,
                            Thread.UncaughtExceptionHandler legacyExceptionHandler) {
        mContext = context;
        mLegacyExceptionHandler = legacyExceptionHandler;
    }

    private void selfUnregister() {
        Thread.setDefaultUncaughtExceptionHandler(mLegacyExceptionHandler);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e(TAG, "Process exception");
        if (shouldReportError(e)) {
            Log.e(TAG, "Exception is from us!");
            // Append the stack trace to the crash file so it can be read back later
            try {
                // MODE_APPEND keeps earlier crashes in the same file until getCrashReport reads
                // and deletes it.
                OutputStreamWriter osw = new OutputStreamWriter(
                        mContext.openFileOutput(FILE_NAME, Context.MODE_APPEND));
                // Autoflush is on, and the report is written before forwarding, because the
                // previous handler may end the process.
                e.printStackTrace(new PrintWriter(osw, true));
                osw.close();
            } catch (IOException exception) {
                Log.e(TAG, "Exception in crash handler:" + exception);
            }
        }
        // With no previous handler, nothing else runs after the report is written.
        if (mLegacyExceptionHandler != null) {
            // then let Android report the error
            mLegacyExceptionHandler.uncaughtException(t, e);
        }
    }
}
