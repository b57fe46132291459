/*
 * Wraps OkHttp in a fluent, synchronous request builder. Each static verb method creates an
 * OKRequestBuilder already holding the URL, and callers then chain headers, parameters, a JSON
 * body or file parts. The chain ends with string(), response() or stream(), each of which sends
 * the request. Builders copy the shared static client when they are created; that client is built
 * with a 10-second timeout at class load and rebuilt when Spring injects httpTimeOut. IOExceptions
 * from sending, and from reading the body in string(), are rethrown as ElephantException.
 */
package com.calnelor.elephant.basecommon.help;

import com.calnelor.elephant.basecommon.exception.ElephantException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OkHttpUtils {
    private static OkHttpClient okHttpClient;

    static {
        createClient(10);
    }

    /**
     * Spring calls this on the component instance, yet it replaces the static client for every
     * builder created afterwards. Builders created earlier keep the client they already copied.
     * The value is in seconds, with a default of 10.
     */
    @Value("${httpTimeOut:10}")
    private void setHttpTimeOut(int timeout) {
        createClient(timeout);
    }

    public static void createClient(int timeout) {
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .build();
    }

    public static OKRequestBuilder get(String url) {
        return new OKRequestBuilder().get(url);
    }

    public static OKRequestBuilder post(String url) {
        return new OKRequestBuilder().post(url);
    }

    public static OKRequestBuilder put(String url) {
        return new OKRequestBuilder().put(url);
    }

    public static OKRequestBuilder delete(String url) {
        return new OKRequestBuilder().delete(url);
    }

    public static OKRequestBuilder head(String url) {
        return new OKRequestBuilder().head(url);
    }

    public static OKRequestBuilder patch(String url) {
        return new OKRequestBuilder().patch(url);
    }

    public static class OKRequestBuilder {
        public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body;
        /**
         * This is copied once at construction, so a later createClient does not reach this
         * builder; only timeout() replaces it.
         */
        OkHttpClient privateHttpClient = okHttpClient;
        Request.Builder requestBuilder = new Request.Builder();
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        /**
         * Stays null for GET and HEAD, whose verb is set directly on the request builder. A
         * non-null value enables body() and file() and routes params() into the form instead of
         * the query string.
         */
        String method;
        Response response;

        /**
         * Takes milliseconds, unlike createClient's seconds; timeout(500) gives half a second each
         * for connect, read and write. It derives from the current shared client, not from a
         * client set by an earlier timeout() call.
         */
        public OKRequestBuilder timeout(long timeout) {
            privateHttpClient = okHttpClient.newBuilder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build();
            return this;
        }

        private OKRequestBuilder get(String url) {
            this.requestBuilder.url(url).get();
            return this;
        }

        private OKRequestBuilder post(String url) {
            this.requestBuilder.url(url);
            this.method = "POST";
            return this;
        }

        private OKRequestBuilder put(String url) {
            this.requestBuilder.url(url);
            this.method = "PUT";
            return this;
        }

        private OKRequestBuilder delete(String url) {
            this.requestBuilder.url(url);
            this.method = "DELETE";
            return this;
        }

        private OKRequestBuilder head(String url) {
            this.requestBuilder.url(url).head();
            return this;
        }

        private OKRequestBuilder patch(String url) {
            this.requestBuilder.url(url);
            this.method = "PATCH";
            return this;
        }

        public OKRequestBuilder header(String name, String value) {
            this.requestBuilder.header(name, value);
            return this;
        }

        public OKRequestBuilder header(Map<String, String> headers) {
            headers.entrySet().forEach(entry -> this.requestBuilder.header(entry.getKey(), entry.getValue()));
            return this;
        }

        /**
         * Does nothing for GET and HEAD. Once set, this JSON body wins over any form parts or
         * files, because execute builds the multipart body only while body is still null.
         */
        public OKRequestBuilder body(String json) {
            if (method == null) return this;
            body = RequestBody.create(JSON, json);
            return this;
        }

        public OKRequestBuilder params(String name, String value) {
            if (method == null) {
                // Builds a throwaway Request only to read back the URL set by the entry method. It
                // then appends the parameter, so repeated calls accumulate query parameters.
                HttpUrl.Builder urlBuilder = requestBuilder.build().url().newBuilder();
                urlBuilder.addQueryParameter(name, value);
                this.requestBuilder.url(urlBuilder.build());
            } else {
                bodyBuilder.addFormDataPart(name, value);
            }
            return this;
        }

        public OKRequestBuilder params(Map<String, String> params) {
            if (method == null) {
                HttpUrl.Builder urlBuilder = requestBuilder.build().url().newBuilder();
                params.entrySet().forEach(entry -> urlBuilder.addQueryParameter(entry.getKey(), entry.getValue()));
                this.requestBuilder.url(urlBuilder.build());
            } else {
                params.entrySet().forEach(entry -> bodyBuilder.addFormDataPart(entry.getKey(), entry.getValue()));
            }
            return this;
        }

        /**
         * Does nothing for GET and HEAD. The stream is read and then closed when OkHttp writes the
         * request body. The declared length comes from available(), so it is only as accurate as
         * that estimate.
         */
        public OKRequestBuilder file(String name, String fileName, InputStream inputStream) {
            if (method == null) return this;
            RequestBody file = new RequestBody(){
                @Override
                public void writeTo(@NotNull BufferedSink bufferedSink) throws IOException {
                    Source source = null;
                    try {
                        source = Okio.source(inputStream);
                        bufferedSink.writeAll(source);
                    } finally {
                        Util.closeQuietly(source);
                    }
                }
                @Override
                public long contentLength() {
                    try {
                        return inputStream.available();
                    } catch (IOException e) {
                        // When available() fails, the declared length falls back to 0.
                        return 0;
                    }
                }
                @Nullable
                @Override
                public MediaType contentType() {
                    return MediaType.parse("File/*");
                }
            };
            bodyBuilder.addFormDataPart(name, fileName, file);
            return this;
        }

        /**
         * Each call sends a new request and overwrites the stored response, so a builder should be
         * finished only once.
         */
        private void execute() {
            // GET/HEAD carry no body; with no parts an empty body is sent
            if (body == null && method != null) {
                try {
                    body = bodyBuilder.build();
                } catch (IllegalStateException e) {
                    body = RequestBody.create(null, new byte[0]);
                }
            }
            // Runs after the body is resolved, because OkHttp's method() rejects a null body for
            // POST, PUT and PATCH.
            if (method != null){
                this.requestBuilder.method(method, body);
            }
            try {
                this.response = this.privateHttpClient.newCall(this.requestBuilder.build()).execute();
            } catch (IOException e) {
                throw new ElephantException("请求时异常", e);
            }
        }

        /**
         * Reads the whole body into memory as a String; OkHttp closes the body after string()
         * returns.
         */
        public String string() {
            execute();
            try {
                return this.response.body().string();
            } catch (IOException e) {
                throw new ElephantException("获取结果时异常", e);
            }
        }

        /**
         * The caller reads and closes the response.
         */
        public Response response() {
            execute();
            return this.response;
        }

        /**
         * Only the body stream is handed over; the caller must close it to release the connection.
         */
        public InputStream stream() {
            execute();
            return this.response.body().byteStream();
        }

    }

}
