/*
 * Collects structured log events and hands them to WorkManager for upload. A Builder gathers a
 * type, the key's car id and log token, plus ordered parameters, and send() enqueues a one-time
 * UploadLogWorker request. Messages logged before any key is available wait in a static
 * thread-safe queue until flushPendingLogs attaches them to a key.
 */
package fr.pelderio.sop.vk.internal.kamereon;

import android.util.Log;
import android.util.Pair;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import fr.pelderio.sop.vk.VirtualKey;
import fr.pelderio.sop.vk.internal.kamereon.worker.UploadLogWorker;

import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VkLog {

    private final static String TAG = "VkLog";

    public static class Builder {

        /**
         * Insertion order is kept; reusing a key replaces its value but keeps its original
         * position.
         */
        private final LinkedHashMap<String, Object> parameters;
        private String type;
        private String carId;
        private String logToken;

        public Builder() {
            parameters = new LinkedHashMap<>();
        }

        public Builder setVirtualKey(VirtualKey virtualKey) {
            // A null key adds no id parameters and leaves carId and logToken null, yet send()
            // still enqueues the request.
            if (virtualKey != null) {
                parameters.put("id", virtualKey.getId());
                parameters.put("rid", virtualKey.getRightId());
                carId = virtualKey.getCarId();
                logToken = virtualKey.getLogToken();
            }
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder addParam(String key, String value) {
            parameters.put(key, value);
            return this;
        }

        public Builder addParam(String key, int value) {
            parameters.put(key, value);
            return this;
        }

        public Builder addParam(String key, boolean value) {
            parameters.put(key, value);
            return this;
        }

        public Builder addParam(String key, long value) {
            // Longs are stored as decimal strings, unlike ints and booleans; for example, 42L
            // becomes "42".
            parameters.put(key, String.valueOf(value));
            return this;
        }

        public void send() {
            Log.i(TAG, "Log ready for upload");
            OneTimeWorkRequest workRequest = UploadLogWorker.getWorkRequest(carId, logToken, type, parameters);
            WorkManager.getInstance().enqueue(workRequest);
        }
    }


    public static Builder createLog() {
        return new Builder();
    }

    // logs held in memory until flushed with a virtual key
    private static final ConcurrentLinkedQueue<Pair<String, String>> sPendingLogs = new ConcurrentLinkedQueue<>();

    public static void addPendingLog(String tag, String msg) {
        sPendingLogs.add(new Pair<>(tag, msg));
    }

    public static void flushPendingLogs(VirtualKey vk) {
        // Drains the queue until poll returns null, sending one upload per message with the tag as
        // type and the text as "msg". Messages added while draining are also sent.
        Pair<String, String> log = sPendingLogs.poll();
        while (log != null) {
            VkLog.createLog().setVirtualKey(vk).setType(log.first).addParam("msg", log.second).send();
            log = sPendingLogs.poll();
        }
    }



    private VkLog() {
    }
}
