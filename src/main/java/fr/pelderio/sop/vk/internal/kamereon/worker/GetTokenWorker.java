/*
 * Downloads the virtual key for one right and hands it to the key service. It first makes sure the
 * phone's keys exist in the SecureStore. It then posts the spInfoToken and a signed request built
 * from rightId, vin and carToken. If the server answers with a job, the job is polled until a
 * VirtualKeyModel arrives. The model is turned into a VirtualKey, with its base64 fields decoded,
 * and passed to VirtualKeyService through VirtualKeyServiceConnection. Network errors ask
 * WorkManager to retry with backoff, while a bad response or missing input ends the work as
 * failed.
 */
package fr.pelderio.sop.vk.internal.kamereon.worker;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.squareup.moshi.JsonDataException;

import fr.pelderio.sop.vk.VirtualKey;
import fr.pelderio.sop.vk.VirtualKeyManager;
import fr.pelderio.sop.vk.internal.VirtualKeyService;
import fr.pelderio.sop.vk.internal.VirtualKeyServiceConnection;
import fr.pelderio.sop.vk.internal.kamereon.api.VirtualKeyApi;
import fr.pelderio.sop.vk.internal.kamereon.model.JobModel;
import fr.pelderio.sop.vk.internal.kamereon.model.VirtualKeyModel;
import fr.pelderio.sop.vk.internal.security.SecureStore;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import moe.banana.jsonapi2.Resource;

/**
 * Downloads the virtual key of a right from the key server and registers it. The request is
 * signed with the phone's key and carries the phone's public keys (spInfoToken), so the key can be
 * made for this phone.
 */
public class GetTokenWorker extends Worker {
    public static final String DATA_KEY_RIGHT_TOKEN = "rightToken";
    public static final String DATA_KEY_VIN = "vin";
    public static final String DATA_KEY_NAME = "name";
    public static final String DATA_KEY_CAR_TOKEN = "carToken";

    private static final String TAG = "GetTokenW";
    private static final int RETRY_DELAY_IN_S = 10;

    /**
     * The tag is "GetToken:" plus the given string. getWorkRequest passes the right token here, so
     * work for one right can be found or cancelled by this tag.
     */
    public static String getTagForRightId(String rightId) {
        return "GetToken:" + rightId;
    }

    /**
     * Runs only with a connected network. Backoff is exponential from 10 s, so with WorkManager's
     * doubling the retries wait about 10 s, then 20 s, then 40 s.
     */
    public static OneTimeWorkRequest getWorkRequest(String rightToken, String vin, String name, String carToken) {
        final Data data = new Data.Builder()
                .putString(DATA_KEY_RIGHT_TOKEN, rightToken)
                .putString(DATA_KEY_VIN, vin)
                .putString(DATA_KEY_NAME, name)
                .putString(DATA_KEY_CAR_TOKEN, carToken)
                .build();
        return new OneTimeWorkRequest.Builder(GetTokenWorker.class)
                .setInputData(data)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, RETRY_DELAY_IN_S, TimeUnit.SECONDS)
                .addTag(getTagForRightId(rightToken))
                .build();
    }

    public GetTokenWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Data inputData = getInputData();
        final String rightToken = inputData.getString(DATA_KEY_RIGHT_TOKEN);
        final String vin = inputData.getString(DATA_KEY_VIN);
        // Only the right token and the VIN are required. If either is missing, the work fails at
        // once and is never retried; name and carToken may be null.
        if (rightToken == null || vin == null) {
            return Result.failure();
        }
        final int kid = VirtualKeyManager.REMOTE_PARKING_NON_SUPPORTED;
        final SecureStore store = SecureStore.getInstance(getApplicationContext());
        // The keys must exist before the next steps, because both the spInfoToken and the signed
        // request are made with kid.
        store.generateAllSpKeyIfNeeded(kid);

        final Map<String, String> params = new HashMap<>();
        params.put("rightId", rightToken);
        params.put("vin", vin);
        // carToken is put in the signed payload even when it is null.
        params.put("carToken", inputData.getString(DATA_KEY_CAR_TOKEN));
        final Map<String, String> request = new HashMap<>();
        request.put("spInfoToken", store.generateSpInfoToken(kid));
        request.put("signedRequest", store.generateSignedRequest(kid, params));

        final VirtualKeyApi.Service service = VirtualKeyApi.getInstance(getApplicationContext()).getService();
        final VirtualKeyModel model;
        try {
            Resource resource = WorkerHelper.parseResponse("POST virtualKey", service.requestVirtualKey(request).execute());
            // A job answer is polled through getJob until it yields a VirtualKeyModel; the job id
            // is captured for each poll.
            if (resource instanceof JobModel) {
                final String jobId = resource.getId();
                resource = WorkerHelper.waitForJobCompletion(() -> service.getJob(jobId).execute(), VirtualKeyModel.class);
            }
            // Any other result, including null, fails the work with no retry.
            if (!(resource instanceof VirtualKeyModel)) {
                return Result.failure();
            }
            model = (VirtualKeyModel) resource;
        } catch (IOException e) {
            Log.e(TAG, "Fail to get the virtual key: " + e);
            return Result.retry();
        } catch (JsonDataException e) {
            Log.e(TAG, "Fail to read the virtual key: " + e);
            return Result.failure();
        }

        // The VIN becomes carId and the right token becomes rightId. Times are copied unchanged,
        // and identityKeyFirst is base64-decoded with DEFAULT flags.
        final VirtualKey.Builder builder = new VirtualKey.Builder()
                .setToken(model.token)
                .setJti(model.jti)
                .setNbf(model.nbf)
                .setExp(model.exp)
                .setCarId(vin)
                .setRightId(rightToken)
                .setName(inputData.getString(DATA_KEY_NAME))
                .setCarPublicKey(model.carPublicKey)
                .setUserKeyId(model.userKeyId)
                .setIdentityKeyRefreshTime(model.identityKeyStartTime, model.identityKeyPeriod)
                .setIdentityKeyFirst(Base64.decode(model.identityKeyFirst, Base64.DEFAULT))
                .setLogToken(model.logToken)
                .setFlags(model.flags);
        // Each identity key is decoded and added in the order the server listed it.
        for (String identityKey : model.identityKeys) {
            builder.addIdentityKey(Base64.decode(identityKey, Base64.DEFAULT));
        }
        final VirtualKey virtualKey = builder.build();
        // Waits for the service connection, so the key is handed to the service before the work succeeds.
        VirtualKeyServiceConnection.get(getApplicationContext()).execute(new VirtualKeyServiceConnection.Job() {
            @Override
            public void doJob(VirtualKeyService.LocalBinder virtualKeyService) {
                virtualKeyService.addVirtualKey(virtualKey);
            }
        });
        return Result.success();
    }
}
