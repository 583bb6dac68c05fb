/*
 * Retrofit interface that fetches a file from a full URL given on each call, streaming the body
 * instead of buffering it.
 */
package com.allafen.app.UploadToServer;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface FileDownloadService {
    @Streaming
    @GET
    Call<ResponseBody> downloadFileWithDynamicUrlAsync(@Url String fileUrl);
}
