/*
 * Queues one log entry for upload and sends it when WorkManager runs the job. getWorkRequest packs
 * the car id, type, token, current time and optional parameters into the request's input Data.
 * doWork reads them back under the same keys, builds a LogModel and posts it once through
 * VirtualKeyApi.
 */
package fr.pelderio.sop.vk.internal.kamereon.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.squareup.moshi.JsonDataException;

import fr.pelderio.sop.vk.internal.kamereon.api.VirtualKeyApi;
import fr.pelderio.sop.vk.internal.kamereon.model.LogModel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.minidev.json.JSONObject;

public class UploadLogWorker extends Worker {
    
    /**
     * Keys shared by getWorkRequest, which writes the input Data, and doWork, which reads it; both
     * sides must use the same strings.
     */
    public static final String DATA_KEY_CAR_ID = "carid";
    public static final String DATA_KEY_LOG_DATE = "date";
    public static final String DATA_KEY_LOG_TYPE = "type";
    public static final String DATA_KEY_LOG_PARAMETERS = "param";
    public static final String DATA_KEY_LOG_TOKEN = "logToken";

    private static final boolean DEBUG = true;
    private static final String TAG = "UploadLW";

    /**
     * First backoff delay; under the exponential policy WorkManager doubles it on each retry,
     * giving about 10, 20, then 40 seconds.
     */
    private static final int RETRY_DELAY_IN_S = 10;
    // SimpleDateFormat is not thread-safe, so each thread that sends logs gets its own. The
    // server reads Latin digits, whatever the device's locale.
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format;
        }
    };

    /**
     * The timestamp is taken at enqueue time, so an event recorded at 14:05:09 UTC keeps the time
     * part T14:05:09Z even if the upload succeeds minutes later.
     */
    public static OneTimeWorkRequest getWorkRequest(@NonNull final String carId, @NonNull final String logToken, @NonNull final String type, @Nullable Map<String, Object> parameters) {
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        final Data.Builder dataBuilder = new Data.Builder()
                .putString(DATA_KEY_CAR_ID, carId)
                .putString(DATA_KEY_LOG_TYPE, type)
                .putString(DATA_KEY_LOG_TOKEN, logToken)
                .putString(DATA_KEY_LOG_DATE, DATE_FORMAT.get().format(new Date(System.currentTimeMillis())));
        // A null map leaves the key out, so doWork reads null and sends no parameters; otherwise
        // the map travels as one JSON string, since Data holds only flat values.
        if (parameters != null) {
            dataBuilder.putString(DATA_KEY_LOG_PARAMETERS, new JSONObject(parameters).toJSONString());
        }
        final Data data = dataBuilder.build();

        // The CONNECTED constraint keeps the job from running offline; the backoff applies only
        // when doWork returns Result.retry().
        return new OneTimeWorkRequest.Builder(UploadLogWorker.class)
                .setInputData(data)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, RETRY_DELAY_IN_S, TimeUnit.SECONDS)
                .build();
    }

    public UploadLogWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        VirtualKeyApi api = VirtualKeyApi.getInstance(getApplicationContext());
        if (DEBUG) Log.i(TAG, "doWork()");
        final Data inputData = getInputData();
        final String vkecuId = inputData.getString(DATA_KEY_CAR_ID);
        final String parameters = inputData.getString(DATA_KEY_LOG_PARAMETERS);
        final String type = inputData.getString(DATA_KEY_LOG_TYPE);
        final String date = inputData.getString(DATA_KEY_LOG_DATE);
        final String logToken = inputData.getString(DATA_KEY_LOG_TOKEN);

        // A missing car id or type is not retryable, so the work fails without being rescheduled;
        // a missing date or token is passed on as null.
        if (vkecuId == null) {
            return Result.failure();
        }
        if (type == null) {
            return Result.failure();
        }

        if (DEBUG) Log.i(TAG, "carId: " + vkecuId);
        if (DEBUG) Log.i(TAG, "date: " + date);
        if (DEBUG) Log.i(TAG, "type: " + type);
        // The token itself is not written to the log
        if (DEBUG) Log.i(TAG, "logToken: " + (logToken != null ? "<set>" : null));
        if (DEBUG) Log.i(TAG, "parameters: " + parameters);

        // Create Log
        final LogModel logModel = new LogModel();
        logModel.type = type;
        logModel.vkecuId = vkecuId;
        logModel.collectionDate = date;
        logModel.producer = "SP";
        logModel.parameters = parameters;

        if (DEBUG) Log.i(TAG, "POST log");
        try {
            // The response is not read, so only an exception changes the outcome; any response
            // that arrives counts as success.
            api.getService().postLog(logToken, logModel).execute();
        } catch (IOException e) {
            Log.e(TAG, "Fail to call KVK:" + e);
            // I/O failures are treated as transient and are rescheduled under the backoff
            // criteria.
            return Result.retry();
        } catch (JsonDataException e) {
            Log.e(TAG, "Fail to call KVK:" + e);
            // JSON mapping errors end the work without a retry.
            return Result.failure();
        }

        return Result.success();
    }
}
