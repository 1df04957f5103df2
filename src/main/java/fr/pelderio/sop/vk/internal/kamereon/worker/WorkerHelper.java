/*
 * Turns Retrofit JSON:API responses into resources and polls a job until it yields one.
 * parseResponse unwraps a document, or logs why it cannot and returns null. waitForJobCompletion
 * calls a caller-supplied JobStatusEndpoint again and again, sleeping while the job reports
 * RUNNING. It returns the first resource of the expected type, and the polling blocks the calling
 * thread.
 */
package fr.pelderio.sop.vk.internal.kamereon.worker;

import android.util.Log;

import fr.pelderio.sop.vk.internal.kamereon.model.JobModel;

import java.io.IOException;
import java.util.List;

import moe.banana.jsonapi2.Error;
import moe.banana.jsonapi2.ObjectDocument;
import moe.banana.jsonapi2.Resource;
import moe.banana.jsonapi2.ResourceIdentifier;

import retrofit2.Response;

public class WorkerHelper {
    private static final String TAG = "WorkerHelper";
    private static final boolean DEBUG = true;

    private static final int NB_RETRIES = 10;
    /**
     * Caps any wait the server requests, so the nine polls sleep at most 90 seconds in total.
     */
    private static final int RETRY_AFTER_MAX_IN_S = 10;

    /**
     * Returns data only for a successful code with a body that holds data; every other case logs
     * and returns null.
     */
    public static <T extends ResourceIdentifier> T parseResponse(final String logHeader, final Response<ObjectDocument<T>> response) {
        final ObjectDocument<T> body = response.body();
        if (body == null) {
            Log.i(TAG, logHeader + ": Fail (HttpCode=" + response.code() + ")");
            Log.i(TAG, logHeader + ": Empty response)");
        } else if (body.hasData()) {
            if (response.isSuccessful()) {
                return body.get();
            } else {
                Log.i(TAG, logHeader + ": Fail (HttpCode=" + response.code() + ")");
            }
        } else { // Has error(s)
            // A body without data is read as an error document; a missing code or detail prints as
            // "<null>".
            Log.e(TAG, logHeader + ": no data");
            final List<Error> errors = body.getErrors();
            for (final Error error : errors) {
                String detail = error.getDetail();
                String code = error.getCode();
                if (code == null) { code = "<null>"; }
                if (detail == null) { detail = "<null>"; }
                Log.i(TAG, logHeader + " [" + code + "] " + detail);
            }
        }
        return null;
    }

    public static <T extends Resource> T waitForJobCompletion(final JobStatusEndpoint jobEndpoint, final Class<T> expectedResourceType) throws IOException {
        int retryCounter  = NB_RETRIES;
        // The pre-decrement makes the counter run from 9 down to 1, so the endpoint is called at
        // most 9 times.
        while (--retryCounter > 0) {
            int retry_after = 1; // 1 sec by default
            if (DEBUG) Log.i(TAG, "GET jobStatus");
            Response<ObjectDocument<Resource>> response = jobEndpoint.execute();
            Resource jobResource = parseResponse("GET jobStatus", response);

            if (jobResource == null) {
                return null;
            }
            if (jobResource instanceof JobModel) {
                final JobModel job = (JobModel) jobResource;
                // Any state other than RUNNING ends polling with null; a result comes only when
                // the endpoint returns a resource of the expected type instead of the job.
                if (!"RUNNING".equals(job.state)) {
                    return null;
                } else {
                    // The header is read as whole seconds; a non-numeric value keeps the 1 s
                    // default, and a value of 30 is cut to 10 below.
                    String retryAfter = response.headers().get("Retry-After");
                    if (retryAfter != null) {
                        try {
                            retry_after = Integer.parseInt(retryAfter);
                        } catch (NumberFormatException e) {
                            // Unexpected value; default value retained
                            Log.i(TAG, "Unexpected Retry-After header");
                        }
                    }
                    if (retry_after > RETRY_AFTER_MAX_IN_S) { retry_after = RETRY_AFTER_MAX_IN_S; }
                    Log.i(TAG, "Job is still running, let's try again in " + retry_after + " s");
                    try {
                        Thread.sleep(retry_after * 1000);
                    } catch (InterruptedException e) {
                        // With the flag restored, later sleeps in this loop throw at once, so the
                        // remaining polls run without waiting.
                        Thread.currentThread().interrupt();
                    }

                }
            } else if (expectedResourceType.isInstance(jobResource)) {
                return (T) jobResource;
            } else {
                Log.e(TAG, "Cannot decode answer");
                return null;
            }
        }
        Log.e(TAG, "Too much retry - let's give up");
        return null;
    }

    /**
     * Invoked once per poll, so each call must issue a fresh request; an IOException it throws
     * propagates to the caller of waitForJobCompletion.
     */
    public interface JobStatusEndpoint {
        Response<ObjectDocument<Resource>> execute() throws IOException;
    }
}
