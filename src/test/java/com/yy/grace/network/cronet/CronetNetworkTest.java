/*
 * Tests the Cronet network from DefaultNetworkFactory against a MockWebServer. It covers every
 * HTTP method, error replies and callbacks, a caller-set Content-Type, timeouts, a disk cache
 * enabled through NetworkConfig, DNS through Grace before the system, and one stat log line per
 * request. Grace is built with a 4000 ms read timeout and a DNS that maps only.grace to loopback
 * and returns an empty list for every other name. execute() builds a fresh cronet NetCall with the
 * request's own tags for each request. The NetworkConfig test resets the global config so later
 * tests build engines with the defaults.
 */
package com.yy.grace.network.cronet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
import com.yy.grace.metric.BizTag;
import com.yy.grace.network.DefaultNetworkFactory;
import com.yy.grace.networkinterceptor.flowdispatcher.config.NetworkConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CronetNetworkTest {
    @Rule public final MockWebServer server = new MockWebServer();
    private final DefaultNetworkFactory factory = new DefaultNetworkFactory();
    private Grace grace;

    @Before
    public void setUp() {
        // Custom networks built later are expected to inherit this 4000 ms read timeout.
        grace = new Grace.Builder(RuntimeEnvironment.getApplication()).networkFactory(factory)
                .readTimeout(4000)
                .dns(host -> "only.grace".equals(host)
                        ? Collections.singletonList(InetAddress.getLoopbackAddress())
                        : Collections.emptyList()).build();
    }

    private NetCall<String> netCall(NetworkConverter.Network network, RequestTags tags) {
        return NetCalls.netCall(factory, grace, network, tags);
    }

    private AbstractResponse execute(Request<String> request) throws IOException {
        // Tags come from the request itself, so tags set per request, such as a BizTag, reach the
        // call.
        return netCall(factory.getNetwork(grace, "cronet"), request.tags()).executeRequest(request);
    }

    private static Request.Builder<String> request(String url) {
        return new Request.Builder<String>().url(url);
    }

    @Test
    public void runsEveryMethod() throws Exception {
        for (String method : new String[] {"GET", "POST", "PUT", "PATCH", "DELETE", "HEAD"}) {
            // POST, PUT and PATCH carry a body; GET, DELETE and HEAD send null.
            boolean hasBody = method.startsWith("P");
            server.enqueue(new MockResponse().setHeader("X-Reply", method).setBody("ok"));
            // The caller asks for br, but the test expects a different Accept-Encoding on the
            // wire.
            AbstractResponse response = execute(request(server.url("/").toString())
                    .addHeader("Accept-Encoding", "br").addHeader("X-Ask", method)
                    .method(method, hasBody
                            ? RequestBody.create(MediaType.parse("text/plain"), method) : null)
                    .build());
            assertEquals(200, response.code());
            assertEquals(method, response.header("x-reply"));
            // A HEAD reply has no body, so the text is empty even though the server set "ok".
            assertEquals("HEAD".equals(method) ? "" : "ok", NetCalls.body(response));

            RecordedRequest recorded = server.takeRequest();
            assertEquals(method, recorded.getMethod());
            assertEquals(method, recorded.getHeader("X-Ask"));
            assertNotEquals("br", recorded.getHeader("Accept-Encoding"));
            assertEquals(hasBody ? method : "", recorded.getBody().readUtf8());
            // Without a body, no Content-Type is sent; with a body, it comes from the body's media
            // type.
            assertEquals(hasBody ? "text/plain" : null, recorded.getHeader("Content-Type"));
        }
    }

    @Test
    public void handlesErrorsCallbacksAndCallerContentType() throws Exception {
        String url = server.url("/").toString();
        // A method outside the six above is rejected with exactly this message.
        assertEquals("Unknown method type.", assertThrows(IllegalStateException.class,
                () -> execute(request(url).method("FETCH", null).build())).getMessage());

        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        // The caller's application/json header takes precedence over the body's text/plain.
        AbstractResponse missing = execute(request(url).method("POST",
                RequestBody.create(MediaType.parse("text/plain"), "{}"))
                .addHeader("Content-Type", "application/json").build());
        // A 404 still arrives as a response with its body, not as a failure.
        assertEquals(404, missing.code());
        assertEquals("missing", NetCalls.body(missing));
        assertEquals("application/json", server.takeRequest().getHeader("Content-Type"));

        NetCall<String> call = netCall(factory.getNetwork(grace, "cronet"), new RequestTags(false));
        List<Object> results = new ArrayList<>();
        NetCall.OnAbstractResponseCallback callback = new NetCall.OnAbstractResponseCallback() {
            @Override
            public void onAbstractResponse(AbstractResponse response) {
                results.add(response.code());
            }

            @Override
            public void onFail(Throwable t) {
                results.add(t);
            }
        };
        server.enqueue(new MockResponse());
        // The first call succeeds. The server is then shut down, so the second call on the same
        // NetCall fails with an IOException through onFail.
        call.executeRequest(request(url).build(), callback);
        server.shutdown();
        call.executeRequest(request(url).build(), callback);
        // Both callbacks are expected to have run before this line, because the results are read
        // with no wait.
        assertEquals(200, results.get(0));
        assertTrue(results.get(1) instanceof IOException);
        // The test expects newWorkSocket on this network to throw IOException, here with a null
        // listener.
        assertThrows(IOException.class, () -> call.newWorkSocket(request(url).build(), null));
    }

    @Test
    public void customNetworkKeepsItsTimeouts() {
        // The builder's 1234 ms connect timeout wins, while the read timeout left unset on the
        // builder comes from grace as 4000.
        NetworkCronet network = NetworkCronet.newBuilder(RuntimeEnvironment.getApplication())
                .connectTimeout(1234).build(grace);
        assertEquals(1234, network.mConnectTimeout);
        assertEquals(4000, network.mReadTimeout);
        assertTrue(network.isEligible(grace));
    }

    @Test
    public void engineCachesOnDiskWhenConfigured() throws Exception {
        // The config is global, so finally restores the defaults for other tests.
        // getCronetEngine() runs inside the try, so the engine is built while enableCache is true.
        NetworkConfig.setCronetConfig("{\"enableCache\":true}");
        NetworkCronet network;
        try {
            network = NetworkCronet.newBuilder(RuntimeEnvironment.getApplication()).build(grace);
            network.getCronetEngine();
        } finally {
            NetworkConfig.setCronetConfig("{}");
        }
        // A cronet directory under the cache dir shows that the engine was given disk storage.
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "cronet")
                .isDirectory());

        // Only one reply is queued, and max-age=60 lets the second request be answered from the
        // cache.
        server.enqueue(new MockResponse().setHeader("Cache-Control", "max-age=60").setBody("a"));
        Request<String> request = request(server.url("/").toString()).build();
        for (int i = 0; i < 2; i++) {
            // Each pass uses a new NetCall on the same network, so the two calls share only the
            // engine and its cache.
            NetCall<String> call = netCall(network, new RequestTags(true));
            assertEquals("a", NetCalls.body(call.executeRequest(request)));
        }
        // One recorded request shows that the second answer came from the cache and not from the
        // server.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void resolvesThroughGraceDnsThenTheSystem() throws Exception {
        // only.grace resolves through Grace's DNS alone. localhost gets an empty list there and
        // must resolve through the system.
        for (String host : new String[] {"only.grace", "localhost"}) {
            server.enqueue(new MockResponse().setBody(host));
            // Each reply's body is its host name, so a reply cannot be mistaken for the other
            // host's.
            assertEquals(host, NetCalls.body(execute(request(
                    "http://" + host + ":" + server.getPort() + "/").build())));
        }
    }

    @Test
    public void reportsEachFinishedRequestOnce() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        String url = server.url("/stat").toString();
        // The tags carry BizTag(true), and the test expects the log line to show failOver: true.
        NetCalls.body(execute(request(url).tags(new RequestTags(false, new BizTag(true))).build()));
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("CronetStat");
        // Exactly one CronetStat line per finished request.
        assertEquals(1, lines.size());
        // A success line starts with the method, url, code 200 and a null error.
        assertTrue(lines.get(0).msg.startsWith("GET " + url + " code: 200 error: null"));
        assertTrue(lines.get(0).msg.contains("failOver: true"));
    }
}
