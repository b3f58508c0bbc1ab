/*
 * Runs one asynchronous file download through Grace and blocks until a callback reports the end.
 * System properties choose the url, the target path and the network. When no url is given, a local
 * MockWebServer serves a zero-filled body. A one-count latch joins the callback thread with the
 * test thread. A failure the callback records is rethrown afterwards, so the test fails with the
 * download's own error rather than a generic one.
 */
package com.yy.grace;

import com.yy.grace.converter.file.FileCallback;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's start: downloads -Dgrace.url to -Dgrace.path over -Dgrace.network ("okhttp" or
 * "cronet"). Without a url it downloads 100 KB from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void download() throws Throwable {
        MockWebServer server = new MockWebServer();
        String url = System.getProperty("grace.url");
        if (url == null) {
            // The 102400-byte body is queued only when no url is given, so a remote download never
            // touches the local server.
            server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[100 * 1024])));
            url = server.url("/example.bin").toString();
        }
        String path = System.getProperty("grace.path",
                RuntimeEnvironment.getApplication().getFilesDir() + "/example.bin");
        Grace grace = new Grace.Builder(RuntimeEnvironment.getApplication()).build();
        Request<File> request = new Request.Builder<File>().url(url).filePath(path)
                .network(System.getProperty("grace.network", "okhttp")).build();

        // Either onResponse or onFailure counts down once and releases the waiting thread.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        grace.newCall(request, File.class).enqueue(new FileCallback<File>() {
            @Override
            public void onProgress(long currentSize, long totalSize) {
                System.out.println("progress " + currentSize + " / " + totalSize);
            }

            @Override
            public boolean isCancel() {
                // Never asks to cancel, so the download runs to its end.
                return false;
            }

            @Override
            public void onResponse(Call<File> call, File file) {
                System.out.println("saved " + file.getPath() + ", " + file.length() + " bytes");
                done.countDown();
            }

            @Override
            public void onFailure(Call<File> call, Throwable t) {
                failure.set(t);
                done.countDown();
            }
        });
        // Waits with no timeout, so a callback that never fires keeps the test blocked.
        done.await();
        server.shutdown();
        // The server is shut down before the rethrow, so it is closed whether the download failed
        // or not.
        if (failure.get() != null) {
            throw failure.get();
        }
    }
}
