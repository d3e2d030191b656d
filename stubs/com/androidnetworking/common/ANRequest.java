// Stand-in for Fast Android Networking (com.androidnetworking), written for this project.
// A multipart/form-data POST made with OkHttp; progress and the reply go to the main looper.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class ANRequest {

    private static OkHttpClient client;

    private final String url;
    private final List<Object[]> parts; // {key, String value} or {key, File file}, in the order added
    private final Object tag;
    private UploadProgressListener uploadProgressListener;

    private ANRequest(MultiPartBuilder builder) {
        url = builder.url;
        parts = new ArrayList<>(builder.parts);
        tag = builder.tag;
    }

    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        uploadProgressListener = listener;
        return this;
    }

    /** Sends the request; the listener gets the reply parsed as a JSONObject, or an ANError. */
    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        Request request;
        try {
            request = buildRequest();
        } catch (IOException | RuntimeException e) {
            deliverError(listener, "requestError: " + e.getMessage(), e);
            return;
        }
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Here the error detail is the label followed by the exception text, while the
                // library's getErrorDetail gives the bare label, so comparing it with a constant
                // such as connectionError does not match here.
                deliverError(listener, "connectionError: " + e, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try (ResponseBody body = response.body()) {
                    text = body == null ? "" : body.string();
                } catch (IOException e) {
                    deliverError(listener, "connectionError: " + e, e);
                    return;
                }
                if (!response.isSuccessful()) {
                    // The library sets errorDetail to just responseFromServerError and gives the
                    // status and body through getErrorCode and getErrorBody; this ANError has
                    // neither getter, so both go into the detail text instead.
                    deliverError(listener, "responseFromServerError: HTTP " + response.code() + " " + text, null);
                    return;
                }
                final JSONObject json;
                try {
                    json = new JSONObject(text);
                } catch (JSONException e) {
                    deliverError(listener, "parseError: " + e.getMessage() + " in reply: " + text, e);
                    return;
                }
                onMain(() -> listener.onResponse(json));
            }
        });
    }

    private Request buildRequest() throws IOException {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Object[] part : parts) {
            String key = (String) part[0];
            if (part[1] instanceof File) {
                File file = (File) part[1];
                if (!file.isFile()) {
                    throw new IOException("file not found: " + file);
                }
                String type = URLConnection.guessContentTypeFromName(file.getName());
                MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
                body.addFormDataPart(key, file.getName(), RequestBody.create(mediaType, file));
            } else if (part[1] instanceof String) {
                body.addFormDataPart(key, (String) part[1]);
            } else {
                throw new IOException("no file given for part " + key);
            }
        }
        RequestBody requestBody = body.build();
        if (uploadProgressListener != null) {
            requestBody = new ProgressBody(requestBody, uploadProgressListener);
        }
        Request.Builder request = new Request.Builder().url(url).post(requestBody);
        // The tag only labels the OkHttp request; nothing here cancels requests by tag, as the
        // library's AndroidNetworking.cancel(tag) does.
        if (tag != null) {
            request.tag(tag);
        }
        return request.build();
    }

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    private static void deliverError(JSONObjectRequestListener listener, String detail, Throwable cause) {
        final ANError error = new ANError(detail, cause);
        onMain(() -> listener.onError(error));
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The body as given, counting the bytes written and reporting each new percent. */
    private static final class ProgressBody extends RequestBody {
        private final RequestBody delegate;
        private final UploadProgressListener listener;

        ProgressBody(RequestBody delegate, UploadProgressListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                long written;
                long lastPercent = -1;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    long percent = total > 0 ? written * 100 / total : written;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        final long done = written;
                        onMain(() -> listener.onProgress(done, total));
                    }
                }
            });
            delegate.writeTo(counting);
            counting.flush();
        }
    }

    public static class MultiPartBuilder {
        private final String url;
        private final List<Object[]> parts = new ArrayList<>();
        private Object tag;
        private Priority priority = Priority.HIGH; // kept only: requests run in the order made

        public MultiPartBuilder(String url) {
            this.url = url;
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            parts.add(new Object[]{key, file});
            return this;
        }

        /** A null value is left out of the request. */
        public MultiPartBuilder addMultipartParameter(String key, String value) {
            if (value != null) {
                parts.add(new Object[]{key, value});
            }
            return this;
        }

        public MultiPartBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public MultiPartBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
