/*
 * Tests DefaultNetworkFactory: choosing networks by name, the NetCalls they produce, per-Grace
 * caching, timeout inheritance and checks, clearing the pool, and pre-connecting. Every test
 * shares one factory and a Grace built with it and a 3000 ms connect timeout, so networks resolve
 * per Grace instance. Ordinary requests go to a MockWebServer. The pre-connect check uses a raw
 * ServerSocket that accepts TCP connections and then closes them without speaking HTTP, so both
 * pre-connects open a socket and later fail. A direct PreConnectRunnable run against the
 * MockWebServer covers the success path.
 */
package com.yy.grace.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.yy.grace.AbstractResponse;
import com.yy.grace.Grace;
import com.yy.grace.MediaType;
import com.yy.grace.NetCall;
import com.yy.grace.NetCalls;
import com.yy.grace.NetworkConverter;
import com.yy.grace.Request;
import com.yy.grace.RequestBody;
import com.yy.grace.RequestTags;
import com.yy.grace.Utils;
import com.yy.grace.WebSocket;
import com.yy.grace.WebSocketListener;
import com.yy.grace.network.cronet.NetworkCronet;
import com.yy.grace.network.okhttp.NetworkOkHttp;
import com.yy.grace.network.okhttp.PreConnectCallback;
import com.yy.grace.network.okhttp.PreConnectRunnable;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.jetbrains.annotations.NotNull;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DefaultNetworkFactoryTest {
  @Rule public final MockWebServer server = new MockWebServer();
  /**
   * Shared by all Grace instances in a test, so the tests can observe which networks it caches for
   * which Grace.
   */
  private final DefaultNetworkFactory factory = new DefaultNetworkFactory();
  private Grace grace;

  @Before
  public void setUp() {
    grace = newGrace();
  }

  private Grace newGrace() {
    // Custom networks later in the tests are expected to inherit this 3000 ms connect timeout.
    return new Grace.Builder(RuntimeEnvironment.getApplication()).networkFactory(factory)
        .connectTimeout(3000).build();
  }

  private NetCall<String> netCall(NetworkConverter.Network network) {
    return NetCalls.netCall(factory, grace, network, new RequestTags(false));
  }

  @Test
  public void okHttpRunsGetAndPost() throws Exception {
    NetCall<String> call = netCall(factory.getNetwork(grace, "okhttp"));
    server.enqueue(new MockResponse().setHeader("X-Reply", "got").setBody("got"));
    // The synchronous form returns the response directly.
    AbstractResponse response = call.executeRequest(new Request.Builder<String>()
        .url(server.url("/").toString()).addHeader("X-Ask", "1").build());
    assertEquals(200, response.code());
    // The header lookup ignores case: the lowercase name finds X-Reply.
    assertEquals("got", response.header("x-reply"));
    // Reading through NetCalls.body also closes the response, which frees the connection for the
    // POST that follows.
    assertEquals("got", NetCalls.body(response));
    assertEquals("1", server.takeRequest().getHeader("X-Ask"));

    server.enqueue(new MockResponse().setResponseCode(201));
    List<Object> results = new ArrayList<>();
    // The callback form. The list is checked right after this call with no wait, so the test
    // expects the callback to have run by then.
    call.executeRequest(new Request.Builder<String>().url(server.url("/").toString())
        .method("POST", RequestBody.create(MediaType.parse("text/plain"), "sent")).build(),
        new NetCall.OnAbstractResponseCallback() {
          @Override
          public void onAbstractResponse(AbstractResponse response) {
            results.add(response.code());
          }

          @Override
          public void onFail(Throwable t) {
            results.add(t);
          }
        });
    assertEquals(Arrays.asList((Object) 201), results);
    RecordedRequest recorded = server.takeRequest();
    assertEquals("POST", recorded.getMethod());
    // Content-Type comes from the RequestBody's media type, because the caller adds no such
    // header.
    assertEquals("text/plain", recorded.getHeader("Content-Type"));
    assertEquals("sent", recorded.getBody().readUtf8());
  }

  @Test
  public void okHttpOpensWebSocket() throws Exception {
    CountDownLatch received = new CountDownLatch(1);
    // The server side answers each text frame with the same text prefixed by "echo ".
    server.enqueue(new MockResponse().withWebSocketUpgrade(new okhttp3.WebSocketListener() {
      @Override
      public void onMessage(@NotNull okhttp3.WebSocket webSocket, @NotNull String text) {
        webSocket.send("echo " + text);
      }
    }));
    WebSocket socket = netCall(factory.getNetwork(grace, "okhttp")).newWorkSocket(
        new Request.Builder<String>().url(server.url("/").toString()).build(),
        new WebSocketListener() {
          @Override
          public void onOpen(WebSocket webSocket) {
            // Sending from onOpen starts the exchange as soon as the upgrade completes.
            webSocket.send("hi");
          }

          @Override
          public void onMessage(WebSocket webSocket, String text) {
            if ("echo hi".equals(text)) {
              received.countDown();
            }
          }
        });
    assertTrue(received.await(5, TimeUnit.SECONDS));
    // 1000 is the WebSocket protocol's normal-closure code.
    socket.close(1000, "done");
  }

  @Test
  public void choosesNetworksByName() {
    // Names match without regard to case, and a name that is neither okhttp nor cronet yields
    // null.
    NetworkConverter.Network okHttp = factory.getNetwork(grace, "OkHttp");
    // The same Grace and the same name return the cached instance.
    assertSame(okHttp, factory.getNetwork(grace, "okhttp"));
    assertTrue(factory.getNetwork(grace, "CRONET") instanceof NetworkCronet);
    assertNull(factory.getNetwork(grace, "quic"));

    Grace other = newGrace();
    NetworkOkHttp rebuilt = (NetworkOkHttp) factory.getNetwork(other, "okhttp");
    // A second Grace gets its own OkHttp network, and that network reports itself eligible for
    // that Grace.
    assertNotSame(okHttp, rebuilt);
    assertTrue(rebuilt.isEligible(other));
  }

  @Test
  public void customNetworksKeepTheirTimeouts() {
    // The builder's 1234 ms read timeout wins, while the connect timeout left unset on the builder
    // comes from grace as 3000.
    NetworkOkHttp network = NetworkOkHttp.getDefault().newNetwork().readTimeout(1234).build(grace);
    assertEquals(1234, network.getOkHttpClient().readTimeoutMillis());
    assertEquals(3000, network.getOkHttpClient().connectTimeoutMillis());

    // Grace.Builder rejects a negative timeout at once, even with a null context.
    assertThrows(IllegalArgumentException.class, () -> new Grace.Builder(null).readTimeout(-1));
    // The test expects both ends to be rejected: 1 ns is less than a millisecond, and 1L << 40 ms,
    // which is 1,099,511,627,776, is far above Integer.MAX_VALUE.
    assertThrows(IllegalArgumentException.class,
        () -> Utils.checkDuration("timeout", 1, TimeUnit.NANOSECONDS));
    assertThrows(IllegalArgumentException.class,
        () -> Utils.checkDuration("timeout", 1L << 40, TimeUnit.MILLISECONDS));
  }

  @Test
  public void clearConnectionsEmptiesThePool() throws Exception {
    NetworkOkHttp network = (NetworkOkHttp) factory.getNetwork(grace, "okhttp");
    server.enqueue(new MockResponse().setBody("kept"));
    // The body is read and closed, so the connection goes back to the pool idle and the count
    // becomes 1.
    NetCalls.body(netCall(network).executeRequest(
        new Request.Builder<String>().url(server.url("/").toString()).build()));
    assertEquals(1, network.getOkHttpClient().connectionPool().connectionCount());
    // Takes grace, and the test expects the pool of that Grace's okhttp network to be emptied.
    factory.clearConnections(grace);
    assertEquals(0, network.getOkHttpClient().connectionPool().connectionCount());
  }

  @Test
  public void preConnectsOverBothNetworks() throws Exception {
    // A backlog of 2 leaves room for both pre-connects, and binding to loopback keeps the test off
    // external interfaces.
    try (ServerSocket serverSocket = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
      // accept() throws after 5 s, which fails the test if a pre-connect never arrives.
      serverSocket.setSoTimeout(5000);
      NetworkConverter.Factory.HostNetWorkMap map = new NetworkConverter.Factory.HostNetWorkMap();
      // host is host and port with no scheme.
      map.host = "127.0.0.1:" + serverSocket.getLocalPort();
      map.networkList = Arrays.asList(factory.getNetwork(grace, "okhttp"),
          factory.getNetwork(grace, "cronet"));
      // The test expects one socket for each listed network, two in all.
      factory.preConnectionStreams(grace, 1, Arrays.asList(map));
      // Both sockets close on leaving this block, so neither pre-connect gets an HTTP reply.
      try (Socket first = serverSocket.accept(); Socket second = serverSocket.accept()) {
        assertTrue(first.isConnected() && second.isConnected());
      }
    }
    // Polls up to 50 times at 100 ms each, about 5 s in all, for the failure log written on
    // another thread.
    for (int i = 0; i < 50 && ShadowLog.getLogsForTag("PreConnection").isEmpty(); i++) {
      Thread.sleep(100);
    }
    // Only the first line under the tag is checked.
    assertEquals("PreConnection connectFailed!!!!",
        ShadowLog.getLogsForTag("PreConnection").get(0).msg);

    List<String> completed = new ArrayList<>();
    server.enqueue(new MockResponse());
    String url = server.url("/").toString();
    // Calling run() directly on this thread against a real server lets the success path be checked
    // with no waiting.
    new PreConnectRunnable(((NetworkOkHttp) factory.getNetwork(grace, "okhttp"))
        .getOkHttpClient(), url, new PreConnectCallback() {
          @Override
          public void connectCompleted(@NotNull String url) {
            completed.add(url);
          }

          @Override
          public void connectFailed(@NotNull Throwable exception) {
          }
        }).run();
    assertEquals(Arrays.asList(url), completed);
    // The recorded method confirms that a pre-connect sends HEAD.
    assertEquals("HEAD", server.takeRequest().getMethod());
  }
}
