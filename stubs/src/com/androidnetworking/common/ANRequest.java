// Stand-in for the Fast Android Networking library (com.androidnetworking): a request and its builders, run on OkHttp.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ANRequest {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String method;
    private final Builder builder;
    private Call call;

    private ANRequest(String method, Builder builder) {
        this.method = method;
        this.builder = builder;
    }

    public Priority getPriority() {
        return builder.priority;
    }

    public Object getTag() {
        return builder.tag;
    }

    /** Runs the request in the background; the listener is called on the main thread. */
    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        final Request request;
        try {
            request = toOkHttpRequest();
        } catch (RuntimeException e) {
            deliverError(listener, failure(e, "connectionError"));
            return;
        }
        call = AndroidNetworking.getClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                deliverError(listener, failure(e, c.isCanceled() ? "requestCancelledError" : "connectionError"));
            }

            @Override
            public void onResponse(Call c, Response response) {
                String body;
                int code = response.code();
                try {
                    body = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    deliverError(listener, failure(e, "connectionError"));
                    return;
                } finally {
                    response.close();
                }
                if (code >= 400) {
                    deliverError(listener, new ANError(code, body));
                    return;
                }
                final JSONObject json;
                try {
                    json = new JSONObject(body);
                } catch (JSONException e) {
                    deliverError(listener, failure(e, "parseError"));
                    return;
                }
                MAIN.post(() -> listener.onResponse(json));
            }
        });
    }

    public void cancel() {
        if (call != null) call.cancel();
    }

    private static ANError failure(Throwable t, String detail) {
        ANError error = new ANError(t);
        error.setErrorDetail(detail);
        return error;
    }

    private static void deliverError(JSONObjectRequestListener listener, ANError error) {
        MAIN.post(() -> listener.onError(error));
    }

    private Request toOkHttpRequest() {
        HttpUrl parsed = HttpUrl.get(builder.url);
        HttpUrl.Builder url = parsed.newBuilder();
        for (Map.Entry<String, String> q : builder.query.entrySet()) {
            url.addQueryParameter(q.getKey(), q.getValue());
        }
        Request.Builder request = new Request.Builder().url(url.build());
        for (Map.Entry<String, String> h : builder.headers.entrySet()) {
            request.header(h.getKey(), h.getValue());
        }
        if (builder.tag != null) request.tag(Object.class, builder.tag);
        request.method(method, "GET".equals(method) ? null : builder.body());
        return request.build();
    }

    private static String value(String v) {
        return v == null ? "" : v;
    }

    /** What every builder holds: url, headers, query, tag, priority. */
    abstract static class Builder {
        final String url;
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, String> query = new LinkedHashMap<>();
        /**
         * Priority is only stored and returned by getPriority; it never reaches OkHttp, whose
         * dispatcher takes queued calls in the order they were enqueued, unlike the library, which
         * schedules requests by priority.
         */
        Priority priority = Priority.MEDIUM;
        Object tag;

        Builder(String url) {
            this.url = url;
        }

        RequestBody body() {
            return new FormBody.Builder().build();
        }
    }

    public static class GetRequestBuilder extends Builder {
        public GetRequestBuilder(String url) {
            super(url);
        }

        public GetRequestBuilder addHeaders(String key, String value) {
            headers.put(key, value(value));
            return this;
        }

        public GetRequestBuilder addQueryParameter(String key, String value) {
            query.put(key, value(value));
            return this;
        }

        public GetRequestBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public GetRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public ANRequest build() {
            return new ANRequest("GET", this);
        }
    }

    /** A form-encoded POST (and the base of PUT and DELETE). */
    public static class PostRequestBuilder extends Builder {
        private final FormBody.Builder form = new FormBody.Builder();

        public PostRequestBuilder(String url) {
            super(url);
        }

        public PostRequestBuilder addHeaders(String key, String value) {
            headers.put(key, value(value));
            return this;
        }

        public PostRequestBuilder addQueryParameter(String key, String value) {
            query.put(key, value(value));
            return this;
        }

        public PostRequestBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public PostRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            form.add(key, value(value));
            return this;
        }

        public PostRequestBuilder addBodyParameter(Map<String, String> params) {
            for (Map.Entry<String, String> p : params.entrySet()) addBodyParameter(p.getKey(), p.getValue());
            return this;
        }

        @Override
        RequestBody body() {
            return form.build();
        }

        String method() {
            return "POST";
        }

        public ANRequest build() {
            return new ANRequest(method(), this);
        }
    }

    public static class PutRequestBuilder extends PostRequestBuilder {
        public PutRequestBuilder(String url) {
            super(url);
        }

        @Override
        String method() {
            return "PUT";
        }
    }

    public static class DeleteRequestBuilder extends PostRequestBuilder {
        public DeleteRequestBuilder(String url) {
            super(url);
        }

        @Override
        String method() {
            return "DELETE";
        }
    }

    /** A multipart/form-data POST with fields and files. */
    public static class MultiPartBuilder extends Builder {
        private final List<String[]> params = new ArrayList<>();
        private final List<Object[]> files = new ArrayList<>();

        public MultiPartBuilder(String url) {
            super(url);
        }

        public MultiPartBuilder addHeaders(String key, String value) {
            headers.put(key, value(value));
            return this;
        }

        public MultiPartBuilder addQueryParameter(String key, String value) {
            query.put(key, value(value));
            return this;
        }

        public MultiPartBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public MultiPartBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public MultiPartBuilder addMultipartParameter(String key, String value) {
            params.add(new String[]{key, value(value)});
            return this;
        }

        public MultiPartBuilder addMultipartParameter(Map<String, String> multiPartParams) {
            for (Map.Entry<String, String> p : multiPartParams.entrySet()) {
                addMultipartParameter(p.getKey(), p.getValue());
            }
            return this;
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            return addMultipartFile(key, file, null);
        }

        public MultiPartBuilder addMultipartFile(String key, File file, String contentType) {
            files.add(new Object[]{key, file, contentType});
            return this;
        }

        public MultiPartBuilder addMultipartFileList(String key, List<File> fileList) {
            return addMultipartFileList(key, fileList, null);
        }

        public MultiPartBuilder addMultipartFileList(String key, List<File> fileList, String contentType) {
            if (fileList != null) {
                for (File file : fileList) addMultipartFile(key, file, contentType);
            }
            return this;
        }

        @Override
        RequestBody body() {
            if (params.isEmpty() && files.isEmpty()) return super.body();
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (String[] p : params) body.addFormDataPart(p[0], p[1]);
            for (Object[] f : files) {
                File file = (File) f[1];
                String type = (String) f[2];
                if (type == null) type = URLConnection.guessContentTypeFromName(file.getName());
                if (type == null) type = "application/octet-stream";
                body.addFormDataPart((String) f[0], file.getName(), RequestBody.create(file, MediaType.get(type)));
            }
            return body.build();
        }

        public ANRequest build() {
            return new ANRequest("POST", this);
        }
    }
}
