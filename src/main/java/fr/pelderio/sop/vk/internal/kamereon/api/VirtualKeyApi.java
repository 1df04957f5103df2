/*
 * Builds a single Retrofit service for the key server. The service's Moshi converter decodes
 * JSON:API documents, with JobModel and VirtualKeyModel registered as resource types. Callers
 * fetch the service through getInstance and then make blocking or async calls on it.
 */
package fr.pelderio.sop.vk.internal.kamereon.api;

import android.content.Context;

import com.squareup.moshi.Moshi;

import fr.pelderio.sop.vk.internal.kamereon.model.JobModel;
import fr.pelderio.sop.vk.internal.kamereon.model.LogModel;
import fr.pelderio.sop.vk.internal.kamereon.model.VirtualKeyModel;

import java.util.Map;

import moe.banana.jsonapi2.ObjectDocument;
import moe.banana.jsonapi2.Resource;
import moe.banana.jsonapi2.ResourceAdapterFactory;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Client of the key server. Its base URL is the system property {@link #BASE_URL_PROPERTY}, read
 * once when the instance is built.
 */
public class VirtualKeyApi {
    public static final String BASE_URL_PROPERTY = "fieldagent.vkBaseUrl";
    private static final String DEFAULT_BASE_URL = "https://vk.fleet.example/api/v1/";

    private static VirtualKeyApi sInstance;

    private final Service mService;

    /**
     * The instance is created under the class lock. The first call fixes the base URL for the
     * whole process, so later changes to the property are not picked up.
     */
    public static synchronized VirtualKeyApi getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VirtualKeyApi(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL));
        }
        return sInstance;
    }

    private VirtualKeyApi(String baseUrl) {
        // Only JobModel and VirtualKeyModel are registered, so a response's resource comes back as
        // one of those two classes.
        Moshi moshi = new Moshi.Builder()
                .add(ResourceAdapterFactory.builder().add(JobModel.class).add(VirtualKeyModel.class).build())
                .build();
        // The endpoint paths below are relative, so Retrofit resolves them against the base URL,
        // which must end in a slash.
        mService = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
                .create(Service.class);
    }

    public Service getService() {
        return mService;
    }

    public interface Service {
        /**
         * The log token is sent verbatim as the Authorization header value.
         */
        @POST("logs")
        Call<Void> postLog(@Header("Authorization") String logToken, @Body LogModel log);

        /**
         * Answers the key itself or a job that will give it.
         */
        @POST("virtual-keys")
        Call<ObjectDocument<Resource>> requestVirtualKey(@Body Map<String, String> request);

        @GET("jobs/{id}")
        Call<ObjectDocument<Resource>> getJob(@Path("id") String jobId);
    }
}
