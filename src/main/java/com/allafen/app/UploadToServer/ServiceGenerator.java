package com.allafen.app.UploadToServer;

import android.os.Handler;
import android.os.Looper;

import com.allafen.app.SocketChat.AppController;
import com.allafen.app.Utilities.Common;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;

/**
 * Retrofit services on the app's server: every request, also one to a full URL, goes to the host
 * of the server setting (AppController.serverUrl), and the callbacks run on the main thread.
 */
public class ServiceGenerator {

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    return chain.proceed(request.newBuilder().url(AppController.serverUrl(request.url().toString())).build());
                }
            })
            .build();

    public static <S> S createService(Class<S> serviceClass) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(AppController.serverUrl(Common.MAIN_LINK))
                .client(client)
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainThread.post(command);
                    }
                })
                .build()
                .create(serviceClass);
    }
}
