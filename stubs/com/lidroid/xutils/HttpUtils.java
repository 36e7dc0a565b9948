/*
 * Stand-in for xUtils 2's HttpUtils, which no registry serves. Only the download that
 * AppUpdatePlugin calls: a real HTTP GET into the target file on a worker thread, with the
 * callbacks on the main thread, as the library gave them.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns nothing here, whereas xUtils 2 returns an HttpHandler that can cancel the download.
     */
    public void download(final String url, final String target, final RequestCallBack<File> callback) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int status = connection.getResponseCode();
                if (status / 100 != 2) {
                    throw new HttpException(status + " " + connection.getResponseMessage());
                }
                final long total = connection.getContentLength();
                final File file = new File(target);
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[64 * 1024];
                    long current = 0;
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, read);
                        final long loaded = current += read;
                        mainHandler.post(() -> callback.onLoading(total, loaded, false));
                    }
                    if (total >= 0 && current != total) {
                        throw new IOException("unexpected end of stream after " + current + " of " + total + " bytes");
                    }
                }
                // Passes an empty ResponseInfo, whereas xUtils 2 fills its result field with the
                // downloaded File.
                mainHandler.post(() -> callback.onSuccess(new ResponseInfo<File>()));
            } catch (HttpException | IOException e) {
                final HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(e.toString());
                mainHandler.post(() -> callback.onFailure(error, error.getMessage()));
            }
        }).start();
    }
}
