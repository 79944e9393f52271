/*
 * Wraps one shared OkHttpClient to send GET, JSON POST, form POST and multipart upload requests
 * and to download files, reporting results through IRequest or IDownloadListener. Each public
 * method first checks connectivity with isNetworkAvailable and reports onNetworkError instead of
 * sending anything when offline. Async responses go through requestResponse, which reads the body,
 * parses it with Gson into the requested class and posts onSuccess or onFailure to the main-thread
 * handler; doPostFormSync uses requestResponseSync and calls the listener on the caller's thread
 * instead. doGet and doPostForm append a timestamp and sign from generateSign unless the caller
 * already supplied a sign.
 */
package com.norvera.videocall.okhttp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norvera.videocall.MyApplication;
import com.norvera.videocall.util.MD5Tool;
import com.norvera.videocall.util.MathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * @Description: okhttp 基础网络请求
 */
@SuppressWarnings("all")
public class OkHttpUtil {

    private static final String TAG = "OkHttpUtil";
    private static final MediaType mediaType = MediaType.parse("text/x-markdown; charset=utf-8");
    /**
     * Bound to the main looper, so every listener call posted through it runs on the UI thread
     * rather than on OkHttp's worker threads.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One client shared by every request in this class, downloads included, so the one-minute
     * connect, read and write timeouts apply to all of them.
     */
    private static final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES)
            .build();

    /**
     * Returns the enqueued Call so the caller can cancel it; returns null when offline, after
     * posting onNetworkError.
     */
    public static <T> Call doGet(String url, Class<T> tClass, IRequest<T> callBack) {
        // HttpUrl.get throws IllegalArgumentException for a URL it cannot parse; a URL whose query
        // already carries sign is sent unchanged, so it is not signed twice.
        if (HttpUrl.get(url).queryParameter("sign") == null) {
            long timestamp = System.currentTimeMillis();
            String sign = generateSign(url, timestamp);
            if (url.contains("?")) {
                url = url + "&" + "timestamp=" + timestamp + "&sign=" + sign;
            } else {
                url = url + "?" + "timestamp=" + timestamp + "&sign=" + sign;
            }

        }
        Call call = null;
        if (isNetworkAvailable()) {
            Log.i(TAG, url);
            Request request = new Request.Builder().url(url).build();
            call = okHttpClient.newCall(request);
            // url is reassigned above, so it is not effectively final; this copy is what the
            // anonymous Callback can capture.
            String finalNewUrl = url;
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    OkHttpUtil.requestFailure(callBack, e.getMessage() + "，url = " + finalNewUrl);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    requestResponse(response, callBack, finalNewUrl, tClass);
                }
            });
        } else {
            // Even with no request, the network error is delivered later on the main thread, never
            // synchronously inside doGet.
            handler.post(callBack::onNetworkError);
        }

        return call;
    }


    /**
     * Sends params unchanged as a UTF-8 JSON body; no timestamp or sign is added here.
     */
    public static <T> Call doPostJson(String url, String params, Class<T> tClass, IRequest<T> callBack) {
        Call call = null;
        if (isNetworkAvailable()) {
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params);
            Log.i(TAG, url + "，params：" + params);
            Request request = new Request.Builder().url(url).post(requestBody).build();
            call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    OkHttpUtil.requestFailure(callBack, e.getMessage() + "，url = " + url);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    requestResponse(response, callBack, url, tClass);
                }
            });
        } else {
            handler.post(callBack::onNetworkError);
        }

        return call;
    }


    public static <T> Call doPostForm(String url, HashMap<String, String> paramsMap, Class<T> tClass, IRequest<T> callBack) {
        if (paramsMap == null) {
            paramsMap = new HashMap<>();
        }
        // Writes timestamp and sign into the caller's map, so passing the same map again finds
        // sign and resends the old timestamp and sign.
        if (!paramsMap.containsKey("sign")) {
            long timestamp = System.currentTimeMillis();
            // The sign covers only the URL path and timestamp, not the form values.
            String sign = generateSign(url, timestamp);
            paramsMap.put("timestamp", String.valueOf(timestamp));
            paramsMap.put("sign", sign);

        }

        Call call = null;
        if (isNetworkAvailable()) {
            StringBuilder log = new StringBuilder(url);
            log.append("，params：");
            FormBody.Builder formBody = new FormBody.Builder();
            // Form fields follow HashMap iteration order, not the order the caller inserted them.
            for (HashMap.Entry<String, String> map : paramsMap.entrySet()) {
                // Null values are sent as empty strings rather than handed to FormBody.
                String value = map.getValue() == null ? "" : map.getValue();
                formBody.add(map.getKey(), value);
                log.append(map.getKey()).append(" = ").append(value).append(" , ");
            }
            Log.i(TAG, log.toString());
            Request request = new Request.Builder().url(url).post(formBody.build()).build();
            call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    OkHttpUtil.requestFailure(callBack, e.getMessage() + "，url = " + url);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    requestResponse(response, callBack, url, tClass);
                }
            });
        } else {
            handler.post(callBack::onNetworkError);
        }

        return call;
    }


    /**
     * Runs the request with execute, blocking the calling thread, so it must not be called on
     * Android's main thread; listener methods run on that same thread. No timestamp or sign is
     * added, and the returned Call has already completed.
     */
    public static <T> Call doPostFormSync(String url, HashMap<String, String> paramsMap, Class<T> tClass, IRequest<T> request) {
        Call call = null;

        if (isNetworkAvailable()) {
            StringBuilder log = new StringBuilder(url);
            log.append("，params：");
            FormBody.Builder formBody = new FormBody.Builder();
            if (paramsMap != null) {
                for (HashMap.Entry<String, String> map : paramsMap.entrySet()) {
                    String value = map.getValue() == null ? "" : map.getValue();
                    formBody.add(map.getKey(), value);
                    log.append(map.getKey()).append(" = ").append(value).append(" , ");
                }
            }
            Log.i(TAG, log.toString());
            Request build = new Request.Builder().url(url).post(formBody.build()).build();
            call = okHttpClient.newCall(build);
            try {
                Response response = call.execute();
                requestResponseSync(response, request, url, tClass);
            } catch (IOException e) {
                e.printStackTrace();
                // Transport errors report only the exception message here, without the URL.
                request.onFailure(e.getMessage());
            }
        } else {
            request.onNetworkError();
        }

        return call;
    }


    /**
     * Shared by the async paths so each failure reaches the listener on the main thread.
     */
    private static <T> void requestFailure(IRequest<T> callBack, String error) {
        handler.post(() -> callBack.onFailure(error));
    }


    /**
     * Runs on OkHttp's callback thread; body.string() reads the whole body into memory and closes
     * it, and a non-2xx response is closed explicitly before reporting "code-message".
     */
    private static <T> void requestResponse(Response response, IRequest<T> callBack, String url, Class<T> tClass) {
        if (response.isSuccessful()) {
            try {
                ResponseBody body = response.body();
                if (body != null) {
                    String result = body.string();
                    Log.i(TAG, url + " , response data : " + result);
                    try {
                        // Gson returns null for an empty body, which lands in the parse-error
                        // branch below rather than onSuccess.
                        T t = new Gson().fromJson(result, tClass);
                        if (t != null) {
                            handler.post(() -> callBack.onSuccess(t));
                        } else {
                            requestFailure(callBack, "gson parse error : " + tClass + ", url = " + url);
                        }

                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        requestFailure(callBack, e.getMessage() + "，类：" + tClass + ", url = " + url);
                    }
                } else {
                    requestFailure(callBack, "ResponseBody is null, url = " + url);
                }

            } catch (IOException e) {
                e.printStackTrace();
                requestFailure(callBack, e.getMessage() + "，url = " + url);
            }
        } else {
            response.close();
            requestFailure(callBack, response.code() + "-" + response.message() + ", url = " + url);
        }
    }


    /**
     * Same parsing rules as requestResponse, but listener methods are called directly on the
     * current thread.
     */
    private static <T> void requestResponseSync(Response response, IRequest<T> callBack, String url, Class<T> tClass) {
        if (response.isSuccessful()) {
            try {
                ResponseBody body = response.body();
                if (body != null) {
                    String result = body.string();
                    Log.i(TAG, url + " , response data : " + result);
                    try {
                        T t = new Gson().fromJson(result, tClass);
                        if (t != null) {
                            callBack.onSuccess(t);
                        } else {
                            callBack.onFailure("gson parse error : " + tClass + ", url = " + url);
                        }

                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        callBack.onFailure(e.getMessage() + "，类：" + tClass + ", url = " + url);
                    }
                } else {
                    callBack.onFailure("ResponseBody is null error, url = " + url);
                }

            } catch (IOException e) {
                e.printStackTrace();
                callBack.onFailure(e.getMessage() + ", url = " + url);
            }
        } else {
            response.close();
            callBack.onFailure(response.code() + "-" + response.message() + ", url = " + url);
        }
    }

    /**
     * 文件下载
     * <p>
     * fileUrl：下载路径
     * fileSavePath：保存路径
     * fileName：文件名
     */
    public static void downloadFile(String fileUrl, String fileSavePath, String fileName, final IDownloadListener downloadListener) {
        Log.i(TAG, "downloadFile: fileUrl = " + fileUrl + ", fileSavePath = " + fileSavePath);
        // A null listener only logs, since every other outcome, validation errors included, is
        // reported through it.
        if (downloadListener == null) {
            Log.e(TAG, "请实例化下载监听接口-IDownloadListener");
            return;
        }

        // Validation failures are posted to the main thread, so the listener hears of them after
        // downloadFile has returned.
        if (TextUtils.isEmpty(fileUrl)) {
            downloadFailure(downloadListener, "下载路径为空");
            return;
        }
        if (TextUtils.isEmpty(fileSavePath)) {
            downloadFailure(downloadListener, "保存路径为空");
            return;
        }
        if (TextUtils.isEmpty(fileName)) {
            downloadFailure(downloadListener, "文件名为空");
            return;
        }

        if (!isNetworkAvailable()) {
            handler.post(downloadListener::onNetworkError);
            return;
        }

        File folder = new File(fileSavePath);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // Target path is joined with "/", so fileSavePath should not end with a separator to avoid
        // a doubled one.
        String filePath = fileSavePath + "/" + fileName;
        File file = new File(filePath);
        // The old file is deleted before the request is sent, so it is gone even if the download
        // then fails.
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }

        Request request = new Request.Builder().url(fileUrl).build();
        // No Call is returned, so a started download cannot be cancelled through this class.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                if (e.getMessage() != null) {
                    downloadFailure(downloadListener, e.getMessage());
                } else {
                    downloadFailure(downloadListener, "未知错误");
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    InputStream inputStream = null;
                    // Reads and writes in 1 KB chunks; progress is recomputed after each chunk.
                    byte[] buffer = new byte[1024];
                    FileOutputStream fileOutputStream = null;
                    Timer timer = null;
                    try {
                        ResponseBody body = response.body();

                        if (body != null) {
                            inputStream = body.byteStream();
                            fileOutputStream = new FileOutputStream(file);
                            // contentLength returns -1 when the server sends no length header.
                            long totalLength = body.contentLength();
                            // Single-element arrays let the Timer thread, the reading loop and the
                            // posted lambdas share and update values that plain locals, being
                            // effectively final, could not.
                            long[] currentLength = {0};
                            int[] percent = {0};
                            long[] beforeLength = {0};
                            //下载速度
                            int[] speed = {0};
                            //剩余时间，单位 s
                            int[] lastTime = {0};
                            boolean[] isUpdate = new boolean[]{false};
                            // Returning inside try still runs the finally block, which closes both
                            // streams.
                            if (totalLength == 0) {
                                downloadFailure(downloadListener, "文件长度为零");
                                return;
                            }

                            // Timer runs on its own thread, first after 3 s and then every 3 s,
                            // sampling progress independently of the read loop.
                            timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Bytes in the last 3 s, in KB per second: 1,536,000 new bytes
                                    // gives 1536000/1024/3 = 500 KB/s; with 5,120,000 bytes left,
                                    // lastTime = 5120000 / (500*1024) = 10 s.
                                    speed[0] = (int) ((currentLength[0] - beforeLength[0]) / 1024.00 / 3);
                                    beforeLength[0] = currentLength[0];
                                    lastTime[0] = (int) ((totalLength - currentLength[0]) / 1.00 / (speed[0] * 1024));
                                    // The flag hands the sample to the read loop, so the detailed
                                    // update is posted only after the next chunk arrives.
                                    isUpdate[0] = true;
                                }
                            }, 3000, 3000);

                            // temp holds the last reported percent, so the short onDownloading
                            // fires at most once per whole percent, about 100 times per file.
                            int temp = 0;
                            int len;
                            while ((len = inputStream.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, len);
                                currentLength[0] = currentLength[0] + len;
                                // Exact equality forces 100 at the end; otherwise percent
                                // truncates, e.g. 512 of 1000 bytes gives 51.
                                if (currentLength[0] == totalLength) {
                                    percent[0] = 100;
                                } else {
                                    percent[0] = (int) ((currentLength[0] / 1.00 / totalLength) * 100);
                                }

                                if (percent[0] > temp) {
                                    temp = percent[0];
                                    // The lambda reads the arrays when it runs on the main thread,
                                    // so it may report values newer than those at post time.
                                    handler.post(() -> downloadListener.onDownloading(totalLength, currentLength[0], percent[0]));
                                }

                                if (isUpdate[0]) {
                                    isUpdate[0] = false;
                                    // getSize, getSpeed and getLastTime are evaluated on the main
                                    // thread when the lambda runs.
                                    handler.post(() -> downloadListener.onDownloading(totalLength, currentLength[0], percent[0], speed[0], lastTime[0], getSize(totalLength), getSpeed(speed[0]), getLastTime(lastTime[0])));
                                    Log.i(TAG, "下载速度: " + speed[0] + "kb/s，下载进度：" + percent[0] + "%，剩余时间：" + lastTime[0] + "s");
                                }
                            }
                            // onSuccess is posted only after every chunk is written and flushed.
                            fileOutputStream.flush();
                            handler.post(() -> downloadListener.onSuccess(filePath));

                        } else {
                            downloadFailure(downloadListener, "ResponseBody is null");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        downloadFailure(downloadListener, e.getMessage());
                    } finally {
                        // Cancelling stops the Timer thread on every exit path: success, zero
                        // length, null body or IOException.
                        if (timer != null) {
                            timer.cancel();
                        }
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Non-2xx responses are closed and reported as "下载失败: code-message".
                    response.close();
                    downloadFailure(downloadListener, "下载失败: " + response.code() + "-" + response.message());
                }
            }
        });
    }

    /**
     * Bytes to megabytes: 5,242,880 bytes gives 5.0 before rounding by MathUtil.
     */
    private static String getSize(long totalSize) {
        return MathUtil.retain2Decimal(totalSize / 1024.0 / 1024.0) + "M";
    }

    /**
     * Takes KB/s and divides by 1024: 2048 KB/s gives 2.0 before rounding.
     */
    private static String getSpeed(int speed) {
        return MathUtil.retain2Decimal(speed / 1024.0) + "M/S";
    }

    /**
     * Seconds become hours, minutes and seconds, omitting zero minute or second parts: 3725 gives
     * "1小时 2分钟 5秒", 7200 gives "2小时".
     */
    private static String getLastTime(int lastTime) {
        String time = "";
        // Both comparisons are strict: exactly 60 gives "60秒" and exactly 3600 takes the minute
        // branch and gives "60分钟".
        if (lastTime > 60) {
            if (lastTime > 3600) {
                int hour = lastTime / 3600;
                int min = lastTime % 3600 / 60;
                int second = lastTime % 3600 % 60;
                if (min == 0) {
                    if (second == 0) {
                        time = hour + "小时";
                    } else {
                        time = hour + "小时 " + second + "秒";
                    }
                } else {
                    if (second == 0) {
                        time = hour + "小时 " + min + "分钟";
                    } else {
                        time = hour + "小时 " + min + "分钟 " + second + "秒";
                    }
                }

            } else {
                int min = lastTime / 60;
                int second = lastTime % 60;
                if (second == 0) {
                    time = min + "分钟";
                } else {
                    time = min + "分钟 " + second + "秒";
                }
            }
        } else {
            time = lastTime + "秒";
        }
        return time;
    }

    /**
     * Every download failure reaches the listener on the main thread.
     */
    private static void downloadFailure(IDownloadListener downloadListener, String error) {
        handler.post(() -> downloadListener.onFailure(error));
    }

    /**
     * Sends one file as a multipart part named "file" plus optional text fields, sharing
     * requestResponse with the other async requests.
     */
    public static <T> Call uploadFile(String url, File file, HashMap<String, String> paramsMap, Class<T> tClass, IRequest<T> callBack) {
        Call call = null;
        if (isNetworkAvailable()) {
            StringBuilder log = new StringBuilder(url);
            log.append("，filePath").append("：").append(file.getAbsolutePath()).append("，params").append("：");

            RequestBody fileRequestBody = RequestBody.create(mediaType, file);
            String fileName;
            try {
                // URL-encodes the file name (a space becomes "+"), and the result is placed
                // unquoted in the Content-Disposition header.
                fileName = URLEncoder.encode(file.getName(),"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If UTF-8 encoding fails, the fixed name "unknow" is sent instead.
                fileName="unknow";
            }

            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addPart(Headers.of("Content-Disposition", "form-data; name="
                            + "\"file\"; filename=" + fileName), fileRequestBody);

            //填写其他key&value
            if (paramsMap != null) {
                // Text fields follow HashMap iteration order and are appended after the file part.
                for (HashMap.Entry<String, String> map : paramsMap.entrySet()) {
                    builder.addFormDataPart(map.getKey(), map.getValue());
                    log.append(map.getKey()).append(" = ").append(map.getValue()).append(" , ");
                }
            }
            Log.i(TAG, log.toString());

            Request request = new Request.Builder()
                    .url(url)
                    .post(builder.build())
                    .build();
            call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    OkHttpUtil.requestFailure(callBack, e.getMessage() + "，url = " + url);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    requestResponse(response, callBack, url, tClass);
                }
            });
        } else {
            handler.post(callBack::onNetworkError);
        }
        return call;
    }


    /**
     * Each map key becomes a multipart part name whose filename is File.getName and whose body is
     * the file's content.
     */
    public static <T> Call uploadFile(String url, HashMap<String, File> paramsMap, Class<T> tClass, IRequest<T> callBack) {
        Call call = null;
        if (isNetworkAvailable()) {
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
            multipartBuilder.setType(MultipartBody.FORM);

            StringBuilder log = new StringBuilder(url);
            log.append("，params：");
            if (paramsMap != null) {
                for (HashMap.Entry<String, File> map : paramsMap.entrySet()) {
                    String value = map.getValue() == null ? "" : map.getValue().getPath();
                    multipartBuilder.addFormDataPart(map.getKey(), map.getValue().getName(), RequestBody.create(mediaType, map.getValue()));
                    log.append(map.getKey()).append(" = ").append(value).append(" , ");
                }
            }
            Log.i(TAG, log.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(multipartBuilder.build())
                    .build();

            call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Failures here carry only the exception message, without the URL, unlike the
                    // other requests.
                    OkHttpUtil.requestFailure(callBack, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    requestResponse(response, callBack, url, tClass);
                }
            });
        } else {
            handler.post(callBack::onNetworkError);
        }
        return call;
    }


    /**
     * Uses the static MyApplication.instance as the Context; a null active network counts as
     * offline, otherwise the result is isConnected.
     */
    private static boolean isNetworkAvailable() {
        Context context = MyApplication.instance;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        if (networkInfo == null) {
            return false;
        }

        return networkInfo.isConnected();
    }

    private static String generateSign(String url, long timestamp) {
        String uri = HttpUrl.get(url).encodedPath();
        String appId = "YOUR_APP_ID";
        String sign = "norvera_app_id=" + appId + "&uri=" + uri + "&timestamp=" + timestamp;
        return MD5Tool.EncoderByMd5(sign);
    }

}
