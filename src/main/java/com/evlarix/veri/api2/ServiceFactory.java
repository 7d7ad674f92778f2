/*
 * Builds the Retrofit services for the event API, the image CDN and the do-not-sell lookup. Each
 * client is assembled by client() or authClient() and then wrapped by retrofit(), which sets the
 * base URL, delivery on the main thread and Gson. createAuthService or createService must run
 * before createDoNotSellService, because that method reuses the host they store. Called first, it
 * gets a null host, and retrofit() fails on host.endsWith.
 */
package com.evlarix.veri.api2;

import android.os.Handler;
import android.os.Looper;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.PlatformUtils;
import com.evlarix.veri.TempDirProvider;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.account.AccountData;
import com.evlarix.veri.account.AppSettings;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services. Every client retries through RetryInterceptor. The authenticated
 * ones send the account's access token and, when the server answers 401, log the account out and
 * send the user back to sign in.
 */
public class ServiceFactory {

    static final String tag = "ServiceFactory";
    public static final String ACCESS_TOKEN_HEADER = "Http-X-Access-Token";

    // The do-not-sell lookup is given no host of its own; it goes to the API host last set up here.
    private static String apiHost;

    public static EventApi createAuthService(String host, AppSettings appSettings, PlatformUtils veriUtils,
                                             TempDirProvider tempDirProvider) {
        // Remembered so that createDoNotSellService reaches the same host.
        apiHost = host;
        return retrofit(host, authClient(appSettings, veriUtils).build()).create(EventApi.class);
    }

    public static EventApi createCachedAuthService(String host, AppSettings appSettings, PlatformUtils veriUtils,
                                                   TempDirProvider tempDirProvider) {
        // An on-disk HTTP cache of 10 * 1024 * 1024 bytes (10 MiB) in the http folder under the
        // cache directory. Unlike the other event-API builders, this one does not set apiHost.
        OkHttpClient client = authClient(appSettings, veriUtils)
                .cache(new Cache(new File(tempDirProvider.getCacheDir(), "http"), 10 * 1024 * 1024))
                .build();
        return retrofit(host, client).create(EventApi.class);
    }

    public static EventApi createService(String host, TempDirProvider tempDirProvider) {
        apiHost = host;
        return retrofit(host, client().build()).create(EventApi.class);
    }

    public static ImageApi createImageService(String baseUrl, TempDirProvider tempDirProvider) {
        return retrofit(baseUrl, client().build()).create(ImageApi.class);
    }

    public static DnsApi createDoNotSellService(TempDirProvider tempDirProvider) {
        return retrofit(apiHost, client().build()).create(DnsApi.class);
    }

    private static OkHttpClient.Builder client() {
        return new OkHttpClient.Builder().addInterceptor(new RetryInterceptor());
    }

    private static OkHttpClient.Builder authClient(final AppSettings appSettings, final PlatformUtils veriUtils) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The account is read on every request, so a new or cleared token takes effect without
        // rebuilding the client.
        builder.addInterceptor(chain -> {
            Request.Builder request = chain.request().newBuilder();
            AccountData account = appSettings.getAccount();
            if (account != null && account.accessToken != null) {
                request.header(ACCESS_TOKEN_HEADER, account.accessToken);
            }
            Response response = chain.proceed(request.build());
            // Sign-out runs only when an account is still stored at the time of the 401.
            if (response.code() == 401 && appSettings.getAccount() != null) {
                VeriLog.logInfo(tag, "access token refused, signing out: " + response.request().url());
                appSettings.logout();
                veriUtils.forceSignOut();
            }
            return response;
        });
        // Added after the token interceptor, so it sits inside it: every retry resends the request
        // that already carries the token, and the token interceptor sees only the final response.
        return builder.addInterceptor(new RetryInterceptor());
    }

    private static Retrofit retrofit(String host, OkHttpClient client) {
        String baseUrl = host.endsWith("/") ? host : host + "/";
        // Results are delivered on the main thread, as Retrofit does on Android.
        Handler mainThread = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(mainThread::post)
                .addConverterFactory(GsonConverterFactory.create(AppUtils.createGson()))
                .build();
    }
}
