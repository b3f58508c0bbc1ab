/*
 * Tests Grace's file download over both OkHttp and Cronet against a MockWebServer: whole and
 * resumed downloads, kept targets, chunked and gzip replies, progress, cancellation and failures.
 * Each test builds its calls through call(), which points at the server's /file.bin with the given
 * target path. Partial data lives in a temp file under the cache dir, which temp() locates from
 * the url and target path. A resume is expected to ask for a Range starting at that file's length.
 * Loops over networks share one target and server, so each pass resets the files and takes every
 * recorded request to keep the server's queue aligned.
 */
package com.yy.grace.converter.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.yy.grace.Call;
import com.yy.grace.Grace;
import com.yy.grace.Request;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {
  /**
   * Every network-parameterized test repeats its checks once for each name here.
   */
  private static final String[] NETWORKS = {"okhttp", "cronet"};

  @Rule public final MockWebServer server = new MockWebServer();
  private Grace grace;
  private File target;

  @Before
  public void setUp() {
    grace = new Grace.Builder(RuntimeEnvironment.getApplication()).build();
    // The target sits in a download subdirectory that may not exist yet; write() creates missing
    // parents.
    target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "download/file.bin");
  }

  private Call<File> call(String network, String filePath) {
    return grace.newCall(new Request.Builder<File>().url(server.url("/file.bin").toString())
        .filePath(filePath).network(network).build(), File.class);
  }

  /**
   * Must match where the download keeps partial data for this url and target; otherwise the resume
   * and cancel tests check the wrong file.
   */
  private File temp() {
    return new File(RuntimeEnvironment.getApplication().getCacheDir(), "download/"
        + DownloadUtils.INSTANCE.generateId(server.url("/file.bin").toString(), target.getPath())
        + "_temp.tmp");
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private static void write(File file, String content) throws IOException {
    // Creates the parent directories first, because Files.write fails when the directory is
    // absent.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void downloadsWholeFile() throws Exception {
    for (String network : NETWORKS) {
      // Deleting the target makes each pass a fresh download instead of one that returns an
      // existing file.
      target.delete();
      server.enqueue(new MockResponse().setBody("0123456789"));
      assertEquals("0123456789", read(call(network, target.getPath()).execute()));
      // Even a fresh download asks for a range, starting at byte 0.
      assertEquals("bytes=0-", server.takeRequest().getHeader("Range"));
    }
  }

  @Test
  public void resumesFromTheTempFile() throws Exception {
    File temp = temp();
    for (String network : NETWORKS) {
      // An empty target does not count as done, so the download goes ahead and resumes from the
      // temp file.
      write(target, "");
      write(temp, "01234");
      // Worked case: the temp file holds 5 bytes, so the request asks for bytes=5-. The 206
      // reply's bytes 5-9/10 are appended, giving all 10 characters.
      server.enqueue(new MockResponse().setResponseCode(206)
          .setHeader("Content-Range", "bytes 5-9/10").setBody("56789"));
      assertEquals("0123456789", read(call(network, target.getPath()).execute()));
      assertEquals("bytes=5-", server.takeRequest().getHeader("Range"));

      // A reply that starts elsewhere than the temp file ends fails and drops the temp file.
      write(temp, "01234");
      // The temp file again holds 5 bytes, but this reply claims to start at byte 0, so the start
      // offsets disagree.
      server.enqueue(new MockResponse().setResponseCode(206)
          .setHeader("Content-Range", "bytes 0-9/10").setBody("0123456789"));
      assertThrows(IOException.class, () -> call(network, target.getPath()).execute());
      // The request is still taken, so the next pass reads its own request and not this one.
      server.takeRequest();
      assertFalse(temp.exists());
    }
  }

  @Test
  public void handlesWholeTargetsMissingLengthAndGzip() throws Exception {
    Buffer gzip = new Buffer();
    // Closing the GzipSink writes the gzip trailer, so the buffer holds a complete stream only
    // after this block.
    try (BufferedSink sink = Okio.buffer(new GzipSink(gzip))) {
      sink.writeUtf8("zipped");
    }
    for (String network : NETWORKS) {
      write(target, "abcdefghij");
      server.enqueue(new MockResponse().setBody("0123456789"));
      // The target already holds 10 bytes, as many as this reply's body. The test expects the file
      // back unchanged, with the reply's digits ignored.
      assertEquals("abcdefghij", read(call(network, target.getPath()).execute()));
      server.takeRequest();

      // The kept target's reply is closed, so its connection serves the next request.
      server.enqueue(new MockResponse().setChunkedBody("0123456789", 3));
      // The chunked reply, sent in 3-byte chunks, carries no Content-Length. For the same 10-byte
      // target, the test expects the new body to replace the old content.
      assertEquals("0123456789", read(call(network, target.getPath()).execute()));
      // Sequence numbers count requests on one connection, so 1 means this request went over the
      // previous request's socket.
      assertEquals(1, server.takeRequest().getSequenceNumber());

      target.delete();
      server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip")
          .setBody(gzip.clone()));
      // The test expects the decoded text in the file, not the gzip bytes.
      assertEquals("zipped", read(call(network, target.getPath()).execute()));
      server.takeRequest();
    }
  }

  @Test
  public void reportsProgressAndStopsOnCancel() throws Exception {
    byte[] body = new byte[64 * 1024];
    // Runs the same OkHttp download twice: once to the end to check the progress totals, and once
    // canceled after the first progress report.
    for (final boolean cancel : new boolean[] {false, true}) {
      target.delete();
      server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
      final AtomicInteger progress = new AtomicInteger();
      // Holds the latest currentSize and totalSize reported.
      final long[] last = new long[2];
      final CountDownLatch done = new CountDownLatch(1);
      // Holds either the File or the Throwable, whichever callback fired.
      final Object[] result = new Object[1];
      call("okhttp", target.getPath()).enqueue(new FileCallback<File>() {
        @Override
        public void onProgress(long currentSize, long totalSize) {
          progress.incrementAndGet();
          last[0] = currentSize;
          last[1] = totalSize;
        }

        @Override
        public boolean isCancel() {
          // Cancel becomes true only after the first report, so the canceled run is expected to
          // stop after exactly one progress call.
          return cancel && progress.get() > 0;
        }

        @Override
        public void onResponse(Call<File> call, File response) {
          result[0] = response;
          done.countDown();
        }

        @Override
        public void onFailure(Call<File> call, Throwable t) {
          result[0] = t;
          done.countDown();
        }
      });
      // The ten-second bound makes a callback that never fires fail the test instead of hanging
      // it.
      assertTrue(done.await(10, TimeUnit.SECONDS));
      if (cancel) {
        // A canceled download fails and keeps its data in the temp file for a later resume.
        assertEquals(1, progress.get());
        assertTrue(result[0] instanceof IOException);
        // length() is also 0 for a file that does not exist, so this only checks that no data
        // reached the target.
        assertEquals(0, target.length());
        assertTrue(temp().length() > 0);
      } else {
        // Worked case: the final report is 65536 of 65536 bytes.
        assertEquals(body.length, last[0]);
        assertEquals(body.length, last[1]);
      }
    }
  }

  @Test
  public void cancelReachesTheNetwork() throws Exception {
    for (String network : NETWORKS) {
      // NO_RESPONSE lets the server read the request and never answer, so the call stays blocked
      // until it is canceled.
      server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
      Call<File> call = call(network, target.getPath());
      // The blocking execute runs on its own thread, so this thread is free to cancel it.
      FutureTask<File> task = new FutureTask<>(call::execute);
      new Thread(task).start();
      // Waits until the request reaches the server, so the cancel hits a call that is already on
      // the network.
      server.takeRequest();
      call.cancel();
      // FutureTask wraps the call's exception in ExecutionException, and its cause must be an
      // IOException. The 5-second bound fails a cancel that never takes effect.
      assertTrue(assertThrows(ExecutionException.class, () -> task.get(5, TimeUnit.SECONDS))
          .getCause() instanceof IOException);
    }
  }

  @Test
  public void failsWithoutPathOrSuccess() {
    server.enqueue(new MockResponse().setBody("0123456789"));
    // The test expects a null file path to fail with exactly this message.
    assertEquals("File path is null",
        assertThrows(RuntimeException.class, () -> call("okhttp", null).execute()).getMessage());

    server.enqueue(new MockResponse().setResponseCode(404));
    // A 404 reply fails the download with an IOException whose message contains the status code.
    assertTrue(assertThrows(IOException.class, () -> call("okhttp", target.getPath()).execute())
        .getMessage().contains("404"));
  }
}
