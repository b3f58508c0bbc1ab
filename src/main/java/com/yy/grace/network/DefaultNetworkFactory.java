/*
 * Looks up network stacks by the name "okhttp" or "cronet" and wraps them in converters that build
 * a NetCall. For the default instance of each stack it keeps one cached copy built for a Grace,
 * and rebuilds it under a lock when that copy is not eligible for the Grace asking. A custom
 * instance is reused if eligible; otherwise a new copy is built on each call and never cached. The
 * class also clears connections on both stacks and pre-warms connections: each OkHttp host runs as
 * its own task on the Grace executor, while Cronet hosts are batched per engine.
 */
package com.yy.grace.network;

import com.yy.grace.Grace;
import com.yy.grace.NetCall;
import com.yy.grace.NetworkConverter;
import com.yy.grace.RequestTags;
import com.yy.grace.network.cronet.CronetStack;
import com.yy.grace.network.cronet.NetworkCronet;
import com.yy.grace.network.okhttp.NetworkOkHttp;
import com.yy.grace.network.okhttp.OkhttpStack;
import com.yy.grace.network.okhttp.PreConnectCallback;
import com.yy.grace.network.okhttp.PreConnectRunnable;
import com.yy.grace.networkinterceptor.flowdispatcher.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

public class DefaultNetworkFactory implements NetworkConverter.Factory {
  private static final String TAG = "NetworkFactory";
  /**
   * Both cache fields are volatile so the unlocked null and eligibility checks see a fully built
   * instance that another thread published under the lock.
   */
  private volatile NetworkOkHttp mCacheOkHttp;
  private volatile NetworkCronet mCacheCronet;

  /**
   * Handles three cases: the default instance is served from the shared cache; an eligible custom
   * instance is returned as is; an ineligible custom instance is rebuilt for this Grace on every
   * call.
   */
  private NetworkOkHttp getRealOkHttp(NetworkOkHttp network, Grace grace) {
    NetworkOkHttp def = NetworkOkHttp.getDefault();

    // This is an identity comparison, so only the default singleton itself takes the cache path.
    if (network == def) { // 优先复用非业务定制的单例
      if (mCacheOkHttp == null) {
        synchronized (this) {
          if (mCacheOkHttp == null) {
            Grace.getILog().d(TAG, "new okhttp for cache");
            mCacheOkHttp = NetworkOkHttp.getDefault().newNetwork().build(grace);
          }
        }
      }

      // The network checked is the one returned, even if another thread replaces the cache.
      NetworkOkHttp cache = mCacheOkHttp;
      if (!cache.isEligible(grace)) {
        synchronized (this) {
          // Checked again under the lock, because another thread may already have rebuilt the
          // cache for a compatible Grace.
          if (!mCacheOkHttp.isEligible(grace)) {
            Grace.getILog().d(TAG, "new okhttp for cache");
            mCacheOkHttp = NetworkOkHttp.getDefault().newNetwork().build(grace); // 没有可复用的，需要构造一个
          }
          cache = mCacheOkHttp;
        }
      }

      return cache;

    } else if (network.isEligible(grace)) { // 优先复用业务定制的系统资源
      return network;

    } else { // 需要为此Grace全新定制一个
      Grace.getILog().d(TAG, "new okhttp, no cache");
      return network.newNetwork().build(grace);
    }
  }

  /**
   * Follows the same three cases and locking as getRealOkHttp, with the cached Cronet copy built
   * from the context's default engine.
   */
  private NetworkCronet getRealCronet(NetworkCronet network, Grace grace) {
    NetworkCronet def = NetworkCronet.getDefault(Grace.getContext());

    if (network == def) { // 优先复用非业务定制的单例
      if (mCacheCronet == null) {
        synchronized (this) {
          if (mCacheCronet == null) {
            Grace.getILog().d(TAG, "new cronet for cache");
            mCacheCronet = NetworkCronet.getDefault(Grace.getContext()).newNetwork().build(grace);
          }
        }
      }

      NetworkCronet cache = mCacheCronet;
      if (!cache.isEligible(grace)) {
        synchronized (this) {
          if (!mCacheCronet.isEligible(grace)) {
            Grace.getILog().d(TAG, "new cronet for cache");
            mCacheCronet = NetworkCronet.getDefault(Grace.getContext()).newNetwork().build(grace); // 没有可复用的，需要构造一个
          }
          cache = mCacheCronet;
        }
      }

      return cache;

    } else if (network.isEligible(grace)) { // 优先复用业务定制的系统资源
      return network;

    } else { // 需要为此Grace全新定制一个
      Grace.getILog().d(TAG, "new cronet, no cache");
      return network.newNetwork().build(grace);
    }
  }

  @Override
  public NetworkConverter.Network getNetwork(Grace grace, @NotNull String name) {
    if (StringUtils.equalsIgnoreCase(name, "okhttp")) {
      return getRealOkHttp(NetworkOkHttp.getDefault(), grace);

    } else if (StringUtils.equalsIgnoreCase(name, "cronet")) {
      return getRealCronet(NetworkCronet.getDefault(Grace.getContext()), grace);
    }

    Grace.getILog().e(TAG, "getNetwork null, name: " + name);
    return null;
  }

  @Override
  public <T> NetworkConverter<T, ? extends NetworkConverter.Network> convert(Grace grace, @NotNull NetworkConverter.Network network) {
    if (network instanceof NetworkOkHttp) {
      return new NetworkConverter<T, NetworkOkHttp>() {
        @Override
        public NetCall<T> convert(Grace grace, NetworkOkHttp network, RequestTags tags, Executor callbackExecutor) {
          return new OkhttpStack<T>(getRealOkHttp(network, grace), tags, callbackExecutor);
        }
      };
    } else if (network instanceof NetworkCronet) {
      return new NetworkConverter<T, NetworkCronet>() {
        @Override
        public NetCall<T> convert(Grace grace, NetworkCronet network, RequestTags tags, Executor callbackExecutor) {
          return new CronetStack<T>(getRealCronet(network, grace), tags, callbackExecutor);
        }
      };
    }

    Grace.getILog().e(TAG, "convert null, network: " + network.name());
    return null;
  }

  @Override
  public void clearConnections(Grace grace) {
    // Going through getNetwork may first build or rebuild the cached default copy before its
    // connections are cleared.
    NetworkConverter.Network network = getNetwork(grace, "okhttp");
    if (network != null) {
      network.clearConnections();
      Grace.getILog().d(TAG, "clear okhttp connections");
    }

    network = getNetwork(grace, "cronet");
    if (network != null) {
      network.clearConnections();
      Grace.getILog().d(TAG, "clear cronet connections");
    }
  }

  @Override
  public void preConnectionStreams(Grace grace, int numStreams, List<HostNetWorkMap> hostNetWorkMaps) {
    // A null or empty list does nothing; entries with no host or no networks are skipped.
    if (hostNetWorkMaps == null || hostNetWorkMaps.size() == 0) {
      return;
    }
    // Groups Cronet hosts by network, so each engine gets a single preConnectStreams call with all
    // of its hosts.
    Map<NetworkConverter.Network, List<String>> preConnectMap = new HashMap<NetworkConverter.Network, List<String>>();
    PreConnectCallback callback = getPreConnectCallback();
    for (HostNetWorkMap hostMap : hostNetWorkMaps) {
      if (hostMap != null && StringUtils.isNotEmpty(hostMap.host)
              && hostMap.networkList != null && !hostMap.networkList.isEmpty()) {
        String finalHost = getFinalHost(hostMap.host);
        for (NetworkConverter.Network network : hostMap.networkList) {
          if (network instanceof NetworkOkHttp) {
            //okhttp连接预热
            grace.getExecutor().execute(new PreConnectRunnable(((NetworkOkHttp) network).getOkHttpClient(), finalHost, callback));
          } else if (network instanceof NetworkCronet) {
            //cronet连接预热
            List<String> cronetHostList = preConnectMap.get(network);
            if (cronetHostList == null) {
              cronetHostList = new ArrayList<String>(0);
              preConnectMap.put(network, cronetHostList);
            }
            cronetHostList.add(finalHost);
          }
        }
      }
    }
    if (!preConnectMap.isEmpty()) {
      for (Map.Entry<NetworkConverter.Network, List<String>> entry : preConnectMap.entrySet()) {
        // The cast holds because only NetworkCronet instances are ever put into the map as keys.
        NetworkCronet networkCronet = (NetworkCronet) entry.getKey();
        networkCronet.getCronetEngine().preConnectStreams(numStreams, entry.getValue().toArray(new String[0]));
      }
    }
  }

  /**
   * Both callbacks only log; a failed warm-up has no other effect.
   */
  private PreConnectCallback getPreConnectCallback() {
    return new PreConnectCallback() {
      @Override
      public void connectCompleted(@NotNull String url) {
        //连接成功回调
        Grace.getILog().i("PreConnection", "PreConnection success!!!!");

      }

      @Override
      public void connectFailed(@NotNull Throwable exception) {
        //连接失败回调
        Grace.getILog().i("PreConnection", "PreConnection connectFailed!!!!");
      }
    };
  }

  private String getFinalHost(String host) {
    String finalHost = host;
    if (!host.startsWith("https://")) {
      finalHost = "https://" + host;
    }
    return finalHost;
  }
}
