/*
 * Loads, caches and refreshes an ad policy, which fastjson maps into the nested AdPolicy model,
 * together with a separate extras file. A read tries the in-memory copy first, then the
 * "ad_policy_json" preference, then an asset bundled with the app; a copy read from the asset is
 * written back to the preference. fetchPolicy, called directly or on the shared pool, takes the
 * policy from TrackerPolicy or from a blocking Volley POST. It can also download a domain list and
 * the extras file to disk, sets an expiry from the ttl, stores the result and posts it to
 * registered listeners on the main thread. A change to the "ad_channel_net_work" preference blanks
 * the stored policy and drops the HTTP cache entry before it fetches again.
 */
package com.zenralix.parallel.ads.placement;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.zenralix.parallel.AppConfigLoader;
import com.zenralix.parallel.ConfigStore;
import com.zenralix.parallel.DiskCache;
import com.zenralix.parallel.JsonRequestBase;
import com.zenralix.parallel.ads.AdError2;
import com.zenralix.parallel.client.AdInfoFactory;
import com.zenralix.parallel.model.AdClientInfo;
import com.zenralix.parallel.model.AdDeviceInfo;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.EscapeProguard;
import com.zenralix.parallel.utility.TrackerPolicy;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One instance per process. It registers with ConfigPreferences in its constructor and stays
 * registered, so it hears every preference change for as long as the process lives. It keeps only
 * the application context, so holding the singleton does not hold an Activity.
 */
public final class PlacementManager implements ConfigPreferences.KeyChangeListener {
    /**
     * Filled from ConfigStore key "affGetPolicy" the first time a fetch or a network-change
     * refresh finds it empty, and kept after that. It is public and static, so a value set before
     * the first fetch is used as is.
     */
    public static String policyRequestUrl = "";

    /**
     * Volatile, so a policy stored by a pool thread in fetchPolicy is visible to readers on other
     * threads, such as getPolicy2 on the main thread. It stays null until the first read or fetch
     * succeeds.
     */
    private static volatile AdPolicy cachedPolicy = null;
    /**
     * Filled on first use by getStrongDependencies2, and replaced by fetchPolicy after a newer
     * extras file has been downloaded and parsed.
     */
    private AdPolicyExtraFile cachedExtraFile = null;
    private Context context;
    private static PlacementManager instance;

    /**
     * Synchronized, so two threads racing on first use cannot build two instances. Only the first
     * caller's context matters; later arguments are ignored.
     */
    public static synchronized PlacementManager getInstance(Context context) {
        if (instance == null) {
            instance = new PlacementManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The handler is bound to the main looper, so the listener callbacks that fetchPolicy posts
     * run on the UI thread, even though fetchPolicy itself runs on a worker.
     */
    private PlacementManager(Context context) {
        this.context = context;
        ConfigPreferences.getInstance().addKeyChangeListener(this);
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Loads lazily and does not check expiry, so an expired policy is still returned here. If
     * neither the preference nor the asset gives a policy, the field stays null and the next call
     * tries again.
     */
    public AdPolicy getPolicy2() {
        if (cachedPolicy == null) {
            cachedPolicy = loadCachedPolicy();
        }
        return cachedPolicy;
    }

    /**
     * Loaded once from the preference or the asset, then reused until fetchPolicy installs a newer
     * extras file. The list is whatever the JSON held under "strongDependencies" and may be null.
     */
    public List<GMSDependencyPkgs> getStrongDependencies2() {
        if (cachedExtraFile == null) {
            cachedExtraFile = loadCachedExtraFile();
        }
        return cachedExtraFile.getStrongDependencies();
    }

    /**
     * Same lazy load as getPolicy2, but returns null instead of dereferencing when no policy could
     * be loaded. For a policy that came from the network request in fetchPolicy, the map keys are
     * already converted, because that path replaces the map before storing.
     */
    public Map<String, UrlParameter> getUrlParameters2() {
        if (cachedPolicy == null) {
            cachedPolicy = loadCachedPolicy();
        }
        return cachedPolicy != null ? cachedPolicy.getUrlParameters() : null;
    }

    /**
     * 5 core threads, 10 at most, and extra threads idle out after 30 seconds. Because the
     * LinkedBlockingQueue has no bound, tasks wait in the queue instead of starting threads beyond
     * the core 5. The handler, which drops a task without a trace, is reached only once the pool
     * has been shut down.
     */
    private static final ExecutorService executor = new ThreadPoolExecutor(5, 10,
            30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    // discard
                }
            });

    /**
     * Returns the one static pool that refreshPolicyAsync and refreshPolicyAfterNetworkChange
     * submit to.
     */
    public synchronized ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Parses the stored preference and never touches cachedPolicy; callers decide whether to keep
     * the result. Blanking the preference on a parse error is what lets loadDefaultPolicy act,
     * since it reads the asset only when the preference is empty.
     */
    public AdPolicy loadCachedPolicy() {
        AdPolicy adPolicy = null;
        try {
            adPolicy = JSON.parseObject(ConfigPreferences.getInstance().
                    getStringWithDefault("ad_policy_json"), AdPolicy.class);
        } catch (Exception ex) {
            // 解析异常清空缓存
            ConfigPreferences.getInstance().putString2("ad_policy_json", "");
        }
        // Covers both a blanked preference and text that parsed to null; the asset is the last
        // fallback.
        if (adPolicy == null) {
            adPolicy = loadDefaultPolicy();
        }
        return adPolicy;
    }

    /**
     * Mirrors loadCachedPolicy for the extras file, with its own preference key and its own asset,
     * and the same rule of blanking the preference when parsing throws.
     */
    private AdPolicyExtraFile loadCachedExtraFile() {
        AdPolicyExtraFile adPolicyExtraFile = null;
        try {
            adPolicyExtraFile = JSON.parseObject(ConfigPreferences.getInstance().
                    getStringWithDefault("ad_policy_extras_file_json"), AdPolicyExtraFile.class);
        } catch (Exception ex) {
            // 解析异常清空缓存
            ConfigPreferences.getInstance().putString2("ad_policy_extras_file_json", "");
        }
        if (adPolicyExtraFile == null) {
            adPolicyExtraFile = loadDefaultExtraFile();
        }
        return adPolicyExtraFile;
    }

    /**
     * Reads the asset only while the preference is empty. Non-empty text that parsed to null
     * therefore gets no fallback, and null is returned. Any I/O or parse error is printed and also
     * yields null.
     */
    private AdPolicy loadDefaultPolicy() {
        AdPolicy adPolicy = null;
        try {
            if (TextUtils.isEmpty(ConfigPreferences.getInstance().
                    getStringWithDefault("ad_policy_json"))) {
                // Lines are joined with no separator; line breaks only act as whitespace between
                // JSON tokens, so the parse is unaffected.
                StringBuilder json = new StringBuilder();
                InputStream inputStream = context.getAssets().open("ad_policy_default.json");

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader
                        (inputStream, "UTF-8"));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    json.append(line);
                }
                bufferedReader.close();
                adPolicy = JSON.parseObject(json.toString(), AdPolicy.class);
                if (adPolicy != null) {
                    // 恢复后过期时间应该立即过期
                    adPolicy.setExpireTime(0);
                    // Once this copy is persisted, later reads parse the preference and skip the
                    // asset. With expireTime 0, isExpired is true, so the next non-forced
                    // fetchPolicy still goes to the network.
                    ConfigPreferences.getInstance().putString2("ad_policy_json", JSONObject
                            .toJSONString(adPolicy));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adPolicy;
    }

    /**
     * Same as loadDefaultPolicy, but for the extras asset, and it resets no expiry because the
     * extras file has none. Whether a new one is needed is tracked by the
     * "current_ad_policy_extras_version" preference in fetchPolicy.
     */
    private AdPolicyExtraFile loadDefaultExtraFile() {
        AdPolicyExtraFile adPolicyExtraFile = null;
        try {
            if (TextUtils.isEmpty(ConfigPreferences.getInstance().
                    getStringWithDefault("ad_policy_extras_file_json"))) {
                StringBuilder json = new StringBuilder();
                InputStream inputStream = context.getAssets().open("ad_policy_extras_file_default"
                        + ".json");

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader
                        (inputStream, "UTF-8"));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    json.append(line);
                }
                bufferedReader.close();
                // The parsed object is serialised again before storing, so the preference holds
                // fastjson's output for AdPolicyExtraFile rather than the raw asset text.
                adPolicyExtraFile = JSON.parseObject(json.toString(), AdPolicyExtraFile.class);
                if (adPolicyExtraFile != null) {
                    ConfigPreferences.getInstance().putString2("ad_policy_extras_file_json", JSONObject
                            .toJSONString(adPolicyExtraFile));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adPolicyExtraFile;
    }

    /**
     * Runs fetchPolicy on the shared pool and throws away both the result and any AdError2, so
     * callers learn the outcome only through PolicyListener. With force false and an unexpired
     * stored policy, the task does nothing and no listener is called.
     */
    public void refreshPolicyAsync(final boolean force) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    fetchPolicy(force);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Serialises whole fetches. Two refreshes in flight run one after the other, and a non-forced
     * second one usually finds the policy the first one stored and skips the network.
     */
    private final Object policyLock = new Object();

    /**
     * 策略解析或者策略数据下载发生异常，抛AdError2
     *
     * @param force true，强制请求网络; false，如果缓存有未过期的数据，就走本地缓存
     * @return {@link AdPolicy}
     */
    public AdPolicy fetchPolicy(boolean force) throws AdError2 {
        AdPolicy policy;
        try {
            synchronized (policyLock) {
                // With force true, the short-circuit skips loadCachedPolicy, so each branch below
                // must assign policy before it is used. The check re-parses the preference, or the
                // asset, on every call instead of reading cachedPolicy. Example: a stored
                // expireTime of 1000 with the clock at 2000 counts as expired and goes on to
                // fetch. An expireTime in the future returns the stored policy at the bottom of
                // this method, and no listener is notified.
                if (force || (policy = loadCachedPolicy()) == null || policy.isExpired()) {
                    TrackerPolicy.getInstance();
                    // A non-null JSON string from TrackerPolicy wins. It is parsed directly, and
                    // the network request, the key conversion and both file downloads are skipped
                    // for it.
                    String policyJson = TrackerPolicy.getAdPolicyJson();
                    if (policyJson != null) {
                        policy = JSON.parseObject(policyJson, AdPolicy.class);
                    } else {
                        // Resolved once; because the field is static, later fetches reuse the URL
                        // found here.
                        if (TextUtils.isEmpty(policyRequestUrl)) {
                            policyRequestUrl = ConfigStore.getUrl(context, "affGetPolicy");
                        }
                        // The future is both the success and the error listener, so get below
                        // blocks this thread until Volley delivers one of them. It throws on an
                        // error response or after 10 seconds, and either exception reaches the
                        // outer catch and becomes AdError2.
                        RequestFuture<JSONObject> requestFuture = RequestFuture.newFuture();
                        PolicyRequest request = new PolicyRequest(policyRequestUrl,
                                getPolicyRequestParam(context), requestFuture,
                                requestFuture);
                        // Volley's default timeout and retry count apply. Caching is on, so the
                        // response is stored under the Cache.Entry built in
                        // PolicyRequest.parseNetworkResponse. refreshPolicyAfterNetworkChange
                        // removes an entry keyed by the request URL.
                        request.setRetryPolicy(new DefaultRetryPolicy());
                        request.setShouldCache(true);
                        // Tagging with the manager lets RequestQueue.cancelAll(this) cancel both
                        // this request and the downloads from downloadAndStore, which use the same
                        // tag.
                        request.setTag(this);
                        // Linking the future to the request means that cancelling the future also
                        // cancels the Volley request.
                        requestFuture.setRequest(request);
                        AppConfigLoader.getRequestQueue().add(request);
                        // Blocks for up to 10 seconds. On the main thread this would freeze the UI
                        // for that long; the callers in this class run it on the pool.
                        JSONObject policyJSONObject = requestFuture.get(10, TimeUnit.SECONDS);
                        // Going through a string turns the untyped JSONObject into the typed
                        // AdPolicy tree, with its @JSONField names.
                        policy = JSON.parseObject(policyJSONObject.toJSONString(), AdPolicy.class);

                        //解密
                        Map<String, UrlParameter> urlParameterMap = policy.getUrlParameters();
                        if (policy != null && urlParameterMap != null && urlParameterMap.size() > 0) {
                            // Each key of the "ru" map arrives as decimal numbers separated by
                            // commas. Each number minus 102 is taken as one char, and the chars in
                            // order form the new key. The LinkedHashMap keeps the server's key
                            // order. A part that is not a number throws NumberFormatException, and
                            // the whole fetch then fails with AdError2.
                            Map<String, UrlParameter> urlParameterDecodeMap = new LinkedHashMap<String, UrlParameter>();
                            Set<String> urlParameterMapKeySet = urlParameterMap.keySet();
                            for (String urlParameterKey : urlParameterMapKeySet) {
                                String keys[] = urlParameterKey.split(",");
                                StringBuilder key = new StringBuilder();
                                for (String asciiString : keys) {
                                    key.append((char) (Integer.parseInt(asciiString) - 102));
                                }
                                urlParameterDecodeMap.put(key.toString(), urlParameterMap.get(urlParameterKey));
                            }
                            policy.setUrlParameters(urlParameterDecodeMap);
                        }

                        //Check domain list update
                        PlacementPolicy placementPolicy = policy.getPlacementPolicy(42);
                        if (placementPolicy != null) {
                            int id = placementPolicy.getDomainListVersion();
                            int currentId = ConfigPreferences.getInstance().getIntWithDefault("current_domain_list_version");
                            // The new version is stored only after the download returns a body,
                            // so a download that fails or comes back empty is tried again on the
                            // next fetch. A negative stored version always triggers the download.
                            boolean needUpdate = (currentId < 0 || id > currentId);

                            // Example: stored version 3 and policy version 5 give needUpdate true.
                            // After a non-empty download, 5 is stored, and a later policy that is
                            // still at 5 skips the download.
                            if (needUpdate) {
                                // downloadAndStore writes the body under files/DomainListFile,
                                // keyed by the hashed URL. That is exactly where loadDomainList
                                // looks it up.
                                if (!TextUtils.isEmpty(downloadAndStore(placementPolicy.getDomainListFile(), "DomainListFile"))) {
                                    ConfigPreferences.getInstance().putInt2("current_domain_list_version", id);
                                }
                            }
                        }

                        //Check ad policy extra file update
                        if (policy != null) {
                            // Example: stored 4 and server 6 start a download; server 4 skips it.
                            // Once a download succeeds, the stored value becomes 6.
                            int id = policy.getVersion();
                            int currentId = ConfigPreferences.getInstance().getIntWithDefault("current_ad_policy_extras_version");
                            // Unlike the domain list check, here a negative version from the
                            // server triggers the download on every fetch. Here too the version is
                            // recorded only after a non-empty download.
                            boolean needUpdate = (id < 0 || id > currentId);
                            if (needUpdate) {
                                // The body is also written to disk under files/AdPolicyExtras, but
                                // what is used here is the returned string.
                                String extraJsonStr = downloadAndStore(policy.getFile(), "AdPolicyExtras");
                                if (!TextUtils.isEmpty(extraJsonStr)) {
                                    ConfigPreferences.getInstance().putInt2("current_ad_policy_extras_version", id);
                                    try {
                                        // This replaces the in-memory copy and the
                                        // "ad_policy_extras_file_json" preference, so after a
                                        // restart loadCachedExtraFile reads the new value.
                                        cachedExtraFile = JSON.parseObject(extraJsonStr, AdPolicyExtraFile.class);
                                        if (cachedExtraFile != null) {
                                            ConfigPreferences.getInstance().putString2("ad_policy_extras_file_json", JSONObject
                                                    .toJSONString(cachedExtraFile));
                                        }
                                    } catch (Exception ex) {
                                        // If parsing throws, the previous in-memory copy and
                                        // preference stay. The version was already recorded above,
                                        // so this same version is not downloaded again until the
                                        // server's number rises.
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // The expiry is now plus ttl read as hours. Example: ttl 6 gives now +
                    // 21,600,000 ms. A ttl of 0 expires from the next millisecond, because
                    // isExpired needs the clock to be strictly later than expireTime.
                    if (policy != null) {
                        policy.setExpireTime(System.currentTimeMillis() + TimeUnit.HOURS.toMillis
                                (policy.getTtl()));
                        new StringBuilder("network policy ").append(JSONObject.toJSONString(policy));
                        // The memory copy and the preference receive the same object, with
                        // converted keys and the new expiry, so after a restart the same policy
                        // with the same deadline is read back.
                        cachedPolicy = policy;
                        ConfigPreferences.getInstance().putString2("ad_policy_json", JSONObject
                                .toJSONString(policy));

                        // The final copy is needed because the posted Runnable captures it, and
                        // policy itself is not effectively final.
                        final AdPolicy finalPolicy = policy;
                        // Delivered on the main thread, possibly after this method has returned to
                        // its caller on the pool.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                List<PolicyListener> listeners = new ArrayList<PolicyListener>();
                                // addAll takes the snapshot through the synchronized set's
                                // toArray, which holds the set's lock. Listeners added during a
                                // callback therefore do not disturb this loop; they are called
                                // from the next fetch on.
                                listeners.addAll(PlacementManager.this.listeners);
                                if (listeners.size() > 0) {
                                    for (PolicyListener policyListener : listeners) {
                                        policyListener.onPolicyLoaded(finalPolicy);
                                    }
                                }
                            }
                        });
                    } else {
                        // A null result, for example TrackerPolicy text that parses to null,
                        // becomes IllegalStateException, which the catch below turns into
                        // AdError2.
                        throw new IllegalStateException();
                    }
                }
                // Either the fresh policy from this call or the unexpired stored one from the
                // check at the top.
                return policy;
            }
        } catch (Exception e) {
            // Every failure inside, whether timeout, HTTP error, parse error, key conversion or
            // the null case above, maps to this one AdError2 with byte argument 0. The original
            // exception is not attached.
            AdError2 error = new AdError2("policy load exception", (byte) 0);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<PolicyListener> listeners = new ArrayList<PolicyListener>();
                    listeners.addAll(PlacementManager.this.listeners);
                    if (listeners.size() > 0) {
                        for (PolicyListener policyListener : listeners) {
                        }
                    }
                }
            });
            // Callers that go through refreshPolicyAsync or refreshPolicyAfterNetworkChange
            // swallow this, so only direct callers of fetchPolicy see it.
            throw error;
        }
    }

    /**
     * A blocking GET, bounded by the 10-second wait below, that returns the body, or null for an
     * empty URL or a failed request. A non-empty body is also written to a DiskCache in
     * files/<cacheDir>, keyed by AppConfigLoader.hashKey(url). A disk failure is printed, but the
     * body is still returned, so callers record the version even when no disk copy was written.
     */
    private String downloadAndStore(String url, String cacheDir) {
        OutputStream outputStream = null;
        String value = null;
        try {
            if (!TextUtils.isEmpty(url)) {
                RequestFuture<String> requestFuture = RequestFuture.newFuture();
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url, requestFuture, requestFuture);
                stringRequest.setRetryPolicy(new DefaultRetryPolicy());
                // Volley's HTTP cache is off for these downloads, so every call goes to the
                // network; the copy on disk is the only one kept.
                stringRequest.setShouldCache(false);
                stringRequest.setTag(this);
                requestFuture.setRequest(stringRequest);

                AppConfigLoader.getRequestQueue().add(stringRequest);
                // A timeout or error throws here and is caught in the outer catch, so value stays
                // null and the caller records no new version.
                value = requestFuture.get(10, TimeUnit.SECONDS);
                if (!TextUtils.isEmpty(value)) {
                    DiskCache dc = null;
                    try {
                        // The directory is created first if absent, then opened as the DiskCache
                        // for this kind of file; the domain list and the extras each get their own
                        // directory.
                        File dir = new File(context.getFilesDir().getAbsoluteFile(), cacheDir);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        dc = DiskCache.open(dir);
                        DiskCache.Editor editor = dc.edit(AppConfigLoader.hashKey(url));
                        outputStream = editor.newOutputStream();
                        // getBytes uses the platform default charset, which is UTF-8 on Android.
                        // loadDomainList decodes with the same default, so the round trip matches.
                        outputStream.write(value.getBytes());
                        // Commit makes the entry readable under the key, and flush writes out the
                        // cache's own bookkeeping; the stream itself is closed in the finally
                        // block.
                        editor.commit();
                        dc.flush();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return value;
    }

    /**
     * Reads back what downloadAndStore saved for the domain-list URL of page 42 and parses it as a
     * JSON array. It reads cachedPolicy directly, so getPolicy2 or a fetch must have filled it
     * first. It returns null when the URL is empty and, through the catch, when anything fails,
     * including a null policy, a missing page, or nothing stored yet.
     */
    public List<String> loadDomainList() {
        InputStream inputStream = null;
        DiskCache.Snapshot snapshot = null;
        ByteArrayOutputStream outputStream = null;
        try {
            // This directory name must match the cacheDir that fetchPolicy passes to
            // downloadAndStore for the domain list.
            File file = new File(context.getFilesDir().getAbsoluteFile(), "DomainListFile");
            PlacementPolicy placementPolicy = cachedPolicy.getPlacementPolicy(42);
            String url = placementPolicy.getDomainListFile();
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            // The lookup uses the same hashKey(url) as the store, with the URL from the current
            // policy. A file saved under an earlier URL is not found once the policy points
            // somewhere else.
            snapshot = DiskCache.open(file).get(AppConfigLoader.hashKey(url));
            inputStream = snapshot.getInputStream();
            outputStream = new ByteArrayOutputStream();
            int ch;
            // The copy is byte by byte, and toString decodes with the default charset, mirroring
            // getBytes in downloadAndStore.
            while ((ch = inputStream.read()) != -1) {
                outputStream.write(ch);
            }
            String jsonStr = outputStream.toString();
            snapshot.close();

            // Parsed into a raw List, so the elements are whatever the JSON array holds; the
            // unchecked return as List<String> assumes an array of strings.
            List<String> domains = JSON.parseObject(jsonStr, List.class);
            return domains;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Only the "ad_channel_net_work" key leads to work; every other key change is ignored. The
     * refresh itself runs on the pool, not on the thread that reported the change.
     */
    @Override
    public void onKeyChanged(ConfigPreferences.PreferenceKey<?> preferenceKey) {
        if (preferenceKey.equalsKey("ad_channel_net_work")) {
            refreshPolicyAfterNetworkChange();
        }
    }

    /**
     * Blanking the preference first means the next loadCachedPolicy falls back to the asset, whose
     * expireTime is 0. fetchPolicy(false) therefore treats the policy as expired and goes to the
     * network. Removing the Volley entry keeps an old cached response from being served.
     * cachedPolicy is left as is, so getPolicy2 returns the old policy until the fetch stores a
     * new one.
     */
    public void refreshPolicyAfterNetworkChange() {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ConfigPreferences.getInstance().putString2("ad_policy_json", "");
                    if (TextUtils.isEmpty(policyRequestUrl)) {
                        policyRequestUrl = ConfigStore.getUrl(context, "affGetPolicy");
                    }
                    // With no URL there is nothing to clear or fetch; the preference stays blank
                    // until a later load restores it from the asset.
                    if (TextUtils.isEmpty(policyRequestUrl)) {
                        return;
                    }
                    Cache cache = AppConfigLoader.getRequestQueue().getCache();
                    cache.remove(policyRequestUrl);
                    // With no network, no fetch is tried, and the blanked preference again waits
                    // for a later load to fall back to the asset.
                    if (DisplayUtils.isNetworkAvailable(context)) {
                        fetchPolicy(false);
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Called on the main thread with each policy that fetchPolicy stores. Not called when a fetch
     * returns the unexpired stored policy, nor when the policy came from getPolicy2's lazy load.
     */
    public interface PolicyListener {
        void onPolicyLoaded(AdPolicy policy);
    }

    /**
     * A synchronized set, so the snapshot taken on the main thread and addListener calls from
     * other threads go through the same lock. Being a HashSet, it registers a listener that is
     * equal to one already present only once.
     */
    protected Set<PolicyListener> listeners = Collections.synchronizedSet(new HashSet<PolicyListener>());
    /**
     * Assigned in the constructor; it is used only to post listener callbacks from fetchPolicy.
     */
    private Handler mainHandler;

    /**
     * Adding the same listener again has no effect, because set equality drops the duplicate.
     */
    public void addListener(PolicyListener listener) {
        listeners.add(listener);
    }

    /**
     * Body of the policy POST. fastjson serialises it as an object with "deviceInfo" and
     * "clientInfo" entries. The private constructor limits creation to code inside
     * PlacementManager, such as getPolicyRequestParam.
     */
    static class AdPolicyRequest implements EscapeProguard {
        @JSONField(name = "deviceInfo")
        AdDeviceInfo deviceInfo;

        private AdPolicyRequest() {
        }

        public AdDeviceInfo getDeviceInfo() {
            return deviceInfo;
        }

        public void setDeviceInfo(AdDeviceInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
        }

        @JSONField(name = "clientInfo")
        AdClientInfo clientInfo;

        public AdClientInfo getClientInfo() {
            return clientInfo;
        }

        public void setClientInfo(AdClientInfo clientInfo) {
            this.clientInfo = clientInfo;
        }
    }

    /**
     * Volley request for the policy. The response bytes go through AppConfigLoader.decode before
     * charset decoding and JSON parsing. Caching is driven by the policy's own "ttl" field rather
     * than by HTTP headers, and the cache entry keeps the raw bytes as they arrived.
     */
    static final class PolicyRequest extends JsonRequestBase {

        public PolicyRequest(String url, String requestBody,
                             Response.Listener<JSONObject> responseListener, Response
                                     .ErrorListener errorListener) {
            super(url, requestBody, responseListener, errorListener);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            Response<JSONObject> resultResponse;
            try {
                // Decoding happens before the charset is applied; only the decoded bytes are read
                // as text.
                byte[] data = AppConfigLoader.decode(response.data);
                String jsonString = new String(data, HttpHeaderParser.parseCharset(response
                        .headers));
                JSONObject jsonObject = JSON.parseObject(jsonString);
                Cache.Entry cacheEntry = new Cache.Entry();
                cacheEntry.data = response.data;
                cacheEntry.serverDate = System.currentTimeMillis();
                // Volley's ttl and softTtl are absolute times. Example: "ttl" 12 gives now +
                // 43,200,000 ms. A missing "ttl" makes getLong return null, and unboxing it for
                // toMillis throws, which becomes a ParseError below.
                cacheEntry.ttl = System.currentTimeMillis() + TimeUnit.HOURS.toMillis
                        (jsonObject.getLong("ttl"));
                // With softTtl equal to ttl, the entry is served without a background refresh
                // until it expires, and then fetched again.
                cacheEntry.softTtl = cacheEntry.ttl;
                resultResponse = Response.success(jsonObject, cacheEntry);
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name from the headers ends up here; any other failure,
                // including the JSON parse and the missing ttl, ends up in the next catch. Both
                // reach the future as errors, so requestFuture.get throws.
                resultResponse = Response.error(new ParseError(e));
            } catch (Exception je) {
                resultResponse = Response.error(new ParseError(je));
            }
            return resultResponse;
        }

        @Override
        public String getCacheKey() {
            return super.getCacheKey();
        }
    }

    /**
     * Builds the body from client and device info made at call time, so every fetch sends current
     * values rather than a copy cached at construction.
     */
    protected String getPolicyRequestParam(Context context) {
        AdPolicyRequest request = new AdPolicyRequest();
        request.setClientInfo(AdInfoFactory.createClientInfo(context));
        request.setDeviceInfo(AdInfoFactory.createDeviceInfo());

        String jsonString = JSON.toJSONString(request);
        return jsonString;
    }

    public static class AdPolicy implements EscapeProguard {
        // 开关
        @JSONField(name = "status")
        private int status = 0;

        @JSONField(name = "policyId")
        private int policyId = 0;

        // 放置策略，每个广告位对应一个
        @JSONField(name = "policy")
        private List<PlacementPolicy> policy = Collections.emptyList();

        /**
         * Read by getPlacementV200Policy; the JSON name "v200Policy" differs from the field name.
         */
        @JSONField(name = "v200Policy")
        private List<V200Policy> v200Policys = Collections.emptyList();

        /**
         * A count of hours. fetchPolicy multiplies it into expireTime, and PolicyRequest
         * multiplies it into the Volley cache expiry.
         */
        @JSONField(name = "ttl")
        private long ttl;

        /**
         * Epoch milliseconds compared by isExpired; 0 means already expired.
         */
        @JSONField(name = "expireTime")
        private long expireTime;

        @JSONField(name = "adsInterval")
        private int adsInterval;

        @JSONField(name = "incoBtnAnimDelay")
        private int incoBtnAnimDelay;

        @JSONField(name = "iconRenew")
        private int iconRenew;

        @JSONField(name = "offerRecomInterval")
        private int offerRecomInterval;

        @JSONField(name = "adsMaxShowDaily")
        private int adsMaxShowDaily;

        @JSONField(name = "adsIntervalPageIds")
        private List<Integer> adsIntervalPageIds;

        @JSONField(name = "disableFunc")
        private DisableFunc disableFunc;

        @JSONField(name = "isGetLocalads")
        private boolean isGetLocalads;

        /**
         * Filled from the JSON name "ru". For a policy from the network request, fetchPolicy has
         * already replaced the keys with their converted form before storing.
         */
        @JSONField(name = "ru")
        private Map<String, UrlParameter> urlParameters;

        @JSONField(name = "cacheTTL")
        private CacheTTL cacheTTL;

        @JSONField(name = "inAppInfo")
        private List<InAppInfo> inAppInfos;

        @JSONField(name = "vpnAccess")
        private boolean vpnAccess;

        /**
         * Compared by fetchPolicy with the "current_ad_policy_extras_version" preference; a higher
         * or negative value starts a download of file.
         */
        @JSONField(name = "version")
        private int version;

        /**
         * URL of the extras file that fetchPolicy downloads when version calls for it.
         */
        @JSONField(name = "file")
        private String file;

        @Override
        public String toString() {
            return "AdPolicy{" +
                    "status=" + status +
                    ", policyId=" + policyId +
                    ", ttl=" + ttl +
                    ", policy=" + policy +
                    ", expireTime=" + expireTime +
                    ", adsInterval=" + adsInterval +
                    ", incoBtnAnimDelay=" + incoBtnAnimDelay +
                    ", iconRenew=" + iconRenew +
                    ", offerRecomInterval=" + offerRecomInterval +
                    ", urlParameters=" + urlParameters +
                    ", inAppInfos=" + inAppInfos +
                    ", vpnAccess=" + vpnAccess +
                    ", cacheTTL=" + cacheTTL +
                    ", version=" + version +
                    ", file=" + file +
                    '}';
        }

        /**
         * A linear search that returns the first entry with a matching pageId, so with repeated
         * ids the later entries are never seen. Returns null when nothing matches; callers such as
         * fetchPolicy check for it.
         */
        public PlacementPolicy getPlacementPolicy(int pageId) {
            for (PlacementPolicy placementPolicy : policy) {
                if (placementPolicy.getPageId() == pageId) {
                    return placementPolicy;
                }
            }
            return null;
        }

        /**
         * Same first-match search over v200Policys, returning null when no entry has the page id.
         */
        public V200Policy getPlacementV200Policy(int pageId) {
            for (V200Policy v200Policy : v200Policys) {
                if (v200Policy.getPageId() == pageId) {
                    return v200Policy;
                }
            }
            return null;
        }

        public List<Integer> getAdsIntervalPageIds() {
            return adsIntervalPageIds;
        }

        public void setAdsIntervalPageIds(List<Integer> adsIntervalPageIds) {
            this.adsIntervalPageIds = adsIntervalPageIds;
        }

        public int getAdsMaxShowDaily() {
            return adsMaxShowDaily;
        }

        public void setAdsMaxShowDaily(int adsMaxShowDaily) {
            this.adsMaxShowDaily = adsMaxShowDaily;
        }

        public DisableFunc getDisableFunc() {
            return disableFunc;
        }

        public void setDisableFunc(DisableFunc disableFunc) {
            this.disableFunc = disableFunc;
        }

        public boolean isGetLocalads() {
            return isGetLocalads;
        }

        public void setGetLocalads(boolean getLocalads) {
            isGetLocalads = getLocalads;
        }

        public List<V200Policy> getV200Policys() {
            return v200Policys;
        }

        public void setV200Policys(List<V200Policy> v200Policys) {
            this.v200Policys = v200Policys;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getPolicyId() {
            return policyId;
        }

        public void setPolicyId(int policyId) {
            this.policyId = policyId;
        }

        public List<PlacementPolicy> getPolicy() {
            return policy;
        }

        public void setPolicy(List<PlacementPolicy> policy) {
            this.policy = policy;
        }

        public long getTtl() {
            return ttl;
        }

        public void setTtl(long ttl) {
            this.ttl = ttl;
        }

        /**
         * The policy as it is stored, for handing to another process.
         */
        public String toJson() {
            return JSONObject.toJSONString(this);
        }

        /**
         * The comparison is strict, so exactly at expireTime the policy still counts as valid. An
         * expireTime of 0 is expired for any real clock.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() > expireTime;
        }

        public long getExpireTime() {
            return expireTime;
        }

        public void setExpireTime(long expireTime) {
            this.expireTime = expireTime;
        }

        public int getAdsInterval() {
            return adsInterval;
        }

        public void setAdsInterval(int adsInterval) {
            this.adsInterval = adsInterval;
        }

        public int getIncoBtnAnimDelay() {
            return incoBtnAnimDelay;
        }

        public void setIncoBtnAnimDelay(int incoBtnAnimDelay) {
            this.incoBtnAnimDelay = incoBtnAnimDelay;
        }

        public int getIconRenew() {
            return iconRenew;
        }

        public void setIconRenew(int iconRenew) {
            this.iconRenew = iconRenew;
        }

        public int getOfferRecomInterval() {
            return offerRecomInterval;
        }

        public void setOfferRecomInterval(int offerRecomInterval) {
            this.offerRecomInterval = offerRecomInterval;
        }

        public Map<String, UrlParameter> getUrlParameters() {
            return urlParameters;
        }

        public void setUrlParameters(Map<String, UrlParameter> urlParameters) {
            this.urlParameters = urlParameters;
        }

        public List<InAppInfo> getInAppInfos() {
            return inAppInfos;
        }

        public void setInAppInfos(List<InAppInfo> inAppInfos) {
            this.inAppInfos = inAppInfos;
        }

        public boolean isVpnAccess() {
            return vpnAccess;
        }

        /**
         * Takes a boxed Boolean. A null argument throws NullPointerException when it is unboxed
         * into the primitive field.
         */
        public void setVpnAccess(Boolean vpnAccess) {
            this.vpnAccess = vpnAccess;
        }

        public CacheTTL getCacheTTL() {
            return cacheTTL;
        }

        public void setCacheTTL(CacheTTL cacheTTL) {
            this.cacheTTL = cacheTTL;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public String getFile() {
            return file;
        }

        public void setFile(String file) {
            this.file = file;
        }
    }

    /**
     * Value type of the "ru" map in AdPolicy; plain strings copied from the JSON.
     */
    public static class UrlParameter implements EscapeProguard {
        @JSONField(name = "type")
        private String type;

        @JSONField(name = "aid")
        private String aid;

        @JSONField(name = "gaid")
        private String gaid;

        @JSONField(name = "typeValue")
        private String typeValue;

        public String getAid() {
            return aid;
        }

        public void setAid(String aid) {
            this.aid = aid;
        }

        public String getGaid() {
            return gaid;
        }

        public void setGaid(String gaid) {
            this.gaid = gaid;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTypeValue() {
            return typeValue;
        }

        public void setTypeValue(String typeValue) {
            this.typeValue = typeValue;
        }
    }

    /**
     * Settings for one page, found through AdPolicy.getPlacementPolicy by pageId. For page 42,
     * fetchPolicy and loadDomainList also read domainListVersion and domainListFile. The list
     * fields start empty, so iterating them is fine when the JSON leaves them out.
     */
    public static class PlacementPolicy implements EscapeProguard {
        @JSONField(name = "pageId")
        private int pageId;

        @JSONField(name = "interval")
        private int interval;

        @JSONField(name = "iconInterval")
        private int iconInterval;

        @JSONField(name = "showAdChance")
        private float showAdChance;

        @JSONField(name = "newUserNoAdDelay")
        private int newUserNoAdDelay;

        @JSONField(name = "adRefreshInterval")
        private long adRefreshInterval;

        @JSONField(name = "expireTime")
        private long expireTime;

        @JSONField(name = "enable")
        private boolean enable;

        @JSONField(name = "disableBB")
        private boolean disableBB;

        @JSONField(name = "disableHH")
        private boolean disableHH;

        @JSONField(name = "order")
        private int order;

        @JSONField(name = "adRotateInterval")
        private int adRotateInterval;

        @JSONField(name = "startDelay")
        private int startDelay;

        @JSONField(name = "maxDailyCnt")
        private int maxDailyCnt;

        @JSONField(name = "showTime")
        private int showTime;

        @JSONField(name = "hideOnQuit")
        private boolean hideOnQuit;

        @JSONField(name = "showPosition")
        private Position showPosition;

        @JSONField(name = "areas")
        private AreaRule areas;

        /**
         * Entries use WhitePkgs, the same type as the extras file's inAppAdAppWhiteList.
         */
        @JSONField(name = "whiteListPkgs")
        private List<WhitePkgs> whiteListPkgs = Collections.emptyList();

        /**
         * fetchPolicy compares this with the "current_domain_list_version" preference to decide
         * whether to download domainListFile again.
         */
        @JSONField(name = "domainListVersion")
        private int domainListVersion;

        @JSONField(name = "domainListFile")
        private String domainListFile;

        @JSONField(name = "info")
        private PlacementInfo info;

        @JSONField(name = "ads")
        private List<AdInfo> ads = Collections.emptyList();

        @JSONField(name = "k1")
        private int k1;

        @JSONField(name = "k2")
        private long k2;

        @JSONField(name = "clickUrl")
        private String clickUrl;

        public int getK1() {
            return k1;
        }

        public void setK1(int k1) {
            this.k1 = k1;
        }

        public long getK2() {
            return k2;
        }

        public void setK2(long k2) {
            this.k2 = k2;
        }

        public String getClickUrl() {
            return clickUrl;
        }

        public void setClickUrl(String clickUrl) {
            this.clickUrl = clickUrl;
        }

        public int getDomainListVersion() {
            return domainListVersion;
        }

        public void setDomainListVersion(int domainListVersion) {
            this.domainListVersion = domainListVersion;
        }

        public String getDomainListFile() {
            return domainListFile;
        }

        public void setDomainListFile(String domainListFile) {
            this.domainListFile = domainListFile;
        }

        public List<WhitePkgs> getWhiteListPkgs() {
            return whiteListPkgs;
        }

        public void setWhiteListPkgs(List<WhitePkgs> whiteListPkgs) {
            this.whiteListPkgs = whiteListPkgs;
        }

        public Position getShowPosition() {
            return showPosition;
        }

        public void setShowPosition(Position showPosition) {
            this.showPosition = showPosition;
        }

        public boolean isDisableBB() {
            return disableBB;
        }

        public void setDisableBB(boolean disableBB) {
            this.disableBB = disableBB;
        }

        public boolean isDisableHH() {
            return disableHH;
        }

        public void setDisableHH(boolean disableHH) {
            this.disableHH = disableHH;
        }

        public int getStartDelay() {
            return startDelay;
        }

        public void setStartDelay(int startDelay) {
            this.startDelay = startDelay;
        }

        public int getMaxDailyCnt() {
            return maxDailyCnt;
        }

        public void setMaxDailyCnt(int maxDailyCnt) {
            this.maxDailyCnt = maxDailyCnt;
        }

        public int getShowTime() {
            return showTime;
        }

        public void setShowTime(int showTime) {
            this.showTime = showTime;
        }

        public boolean isHideOnQuit() {
            return hideOnQuit;
        }

        public void setHideOnQuit(boolean hideOnQuit) {
            this.hideOnQuit = hideOnQuit;
        }

        public AreaRule getAreas() {
            return areas;
        }

        public void setAreas(AreaRule areas) {
            this.areas = areas;
        }

        public int getPageId() {
            return pageId;
        }

        public void setPageId(int pageId) {
            this.pageId = pageId;
        }

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public List<AdInfo> getAds() {
            return ads;
        }

        public void setAds(List<AdInfo> ads) {
            this.ads = ads;
        }

        public PlacementInfo getInfo() {
            return info;
        }

        public void setInfo(PlacementInfo info) {
            this.info = info;
        }

        public long getAdRefreshInterval() {
            return adRefreshInterval;
        }

        public void setAdRefreshInterval(long adRefreshInterval) {
            this.adRefreshInterval = adRefreshInterval;
        }

        public long getExpireTime() {
            return expireTime;
        }

        public void setExpireTime(long expireTime) {
            this.expireTime = expireTime;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public int getAdRotateInterval() {
            return adRotateInterval;
        }

        public void setAdRotateInterval(int adRotateInterval) {
            this.adRotateInterval = adRotateInterval;
        }

        public int getInterval() {
            return interval;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }

        public int getIconInterval() {
            return iconInterval;
        }

        public void setIconInterval(int iconInterval) {
            this.iconInterval = iconInterval;
        }

        public float getShowAdChance() {
            return showAdChance;
        }

        public void setShowAdChance(float showAdChance) {
            this.showAdChance = showAdChance;
        }

        public int getNewUserNoAdDelay() {
            return newUserNoAdDelay;
        }

        public void setNewUserNoAdDelay(int newUserNoAdDelay) {
            this.newUserNoAdDelay = newUserNoAdDelay;
        }
    }

    /**
     * One entry of a placement's ads. adSources and adWaitTime start empty, so getServerWaitTime
     * can check their size even when the JSON leaves them out.
     */
    public static class AdInfo implements EscapeProguard {

        @JSONField(name = "adSources")
        private List<Integer> adSources = Collections.emptyList();

        @JSONField(name = "clickUrl")
        private String clickUrl;

        @JSONField(name = "pkgName")
        private String pkgName;

        @JSONField(name = "appId")
        private String appId;

        @JSONField(name = "adMobUnitId")
        private String adMobUnitId;

        @JSONField(name = "adWaitTime")
        private List<Long> adWaitTime = Collections.emptyList();

        @JSONField(name = "fbPlacementId")
        private String fbPlacementId;

        @JSONField(name = "title")
        private String title;

        /**
         * Five int constants named for ad sources; the keys "3" and "7" in CacheTTL have the same
         * values as AD_SOURCE_FB and AD_SOURCE_PS.
         */
        public static final int AD_SOURCE_ADSERVER = 2;
        public static final int AD_SOURCE_FB = 3;
        public static final int AD_SOURCE_ADMOB = 4;
        public static final int AD_SOURCE_OFFER = 6;
        public static final int AD_SOURCE_PS = 7;

        public List<Integer> getAdSources() {
            return adSources;
        }

        public List<Long> getAdWaitTime() {
            return adWaitTime;
        }

        public void setAdWaitTime(List<Long> adWaitTime) {
            this.adWaitTime = adWaitTime;
        }

        /**
         * Returns the wait time at index, or 0 when the list is too short. Example: for [500,
         * 800], index 1 gives 800 and index 2 gives 0. A negative index passes the size check and
         * makes get throw IndexOutOfBoundsException.
         */
        public long getServerWaitTime(int index) {
            if (adWaitTime.size() > index) {
                return adWaitTime.get(index);
            }

            return 0L;
        }

        public void setAdSources(List<Integer> adSources) {
            this.adSources = adSources;
        }

        public String getFbPlacementId() {
            return fbPlacementId;
        }

        public void setFbPlacementId(String fbPlacementId) {
            this.fbPlacementId = fbPlacementId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getClickUrl() {
            return clickUrl;
        }

        public void setClickUrl(String clickUrl) {
            this.clickUrl = clickUrl;
        }

        public String getPkgName() {
            return pkgName;
        }

        public void setPkgName(String pkg) {
            this.pkgName = pkg;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getAdMobUnitId() {
            return adMobUnitId;
        }

        public void setAdMobUnitId(String adMobUnitId) {
            this.adMobUnitId = adMobUnitId;
        }
    }

    /**
     * Text and asset strings for a placement, shared by PlacementPolicy and V200Policy. The fields
     * are package-private and are filled straight from the JSON names shown.
     */
    public static class PlacementInfo implements EscapeProguard {
        @JSONField(name = "title")
        String title;

        @JSONField(name = "icon")
        String icon;

        @JSONField(name = "background")
        String background;

        @JSONField(name = "foreground")
        String foreground;

        @JSONField(name = "html")
        String html;

        @JSONField(name = "topTitle")
        String topTitle;

        @JSONField(name = "startUp")
        String startUp;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getForeground() {
            return foreground;
        }

        public void setForeground(String foreground) {
            this.foreground = foreground;
        }

        public String getHtml() {
            return html;
        }

        public void setHtml(String html) {
            this.html = html;
        }

        public String getBackground() {
            return background;
        }

        public void setBackground(String background) {
            this.background = background;
        }

        public String getTopTitle() {
            return topTitle;
        }

        public void setTopTitle(String topTitle) {
            this.topTitle = topTitle;
        }

        public String getStartUp() {
            return startUp;
        }

        public void setStartUp(String startUp) {
            this.startUp = startUp;
        }
    }

    /**
     * Screen position for PlacementPolicy.showPosition, read from the JSON names "x" and "y" as
     * floats.
     */
    public static class Position implements EscapeProguard {
        @JSONField(name = "x")
        private float x;

        @JSONField(name = "y")
        private float y;

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }
    }

    /**
     * A package entry used both in PlacementPolicy.whiteListPkgs and in the extras file's
     * inAppAdAppWhiteList; invalidPages may be null when absent.
     */
    public static class WhitePkgs implements EscapeProguard {
        @JSONField(name = "pkgName")
        private String pkgName;

        @JSONField(name = "accountType")
        private String accountType;

        @JSONField(name = "invalidPages")
        private List<String> invalidPages;

        public String getPkgName() {
            return pkgName;
        }

        public void setPkgName(String pkgName) {
            this.pkgName = pkgName;
        }

        public String getAccountType() {
            return accountType;
        }

        public void setAccountType(String accountType) {
            this.accountType = accountType;
        }

        public List<String> getInvalidPages() {
            return invalidPages;
        }

        public void setInvalidPages(List<String> invalidPages) {
            this.invalidPages = invalidPages;
        }
    }

    /**
     * Layout rules shared by PlacementPolicy and V200Policy. It has its own disableBB, separate
     * from the one on PlacementPolicy.
     */
    public static class AreaRule implements EscapeProguard {
        @JSONField(name = "info")
        private int info;

        @JSONField(name = "cta")
        private int cta;

        @JSONField(name = "margin")
        private float margin;

        @JSONField(name = "blank")
        private int blank;

        @JSONField(name = "disableBB")
        private boolean disableBB;

        @JSONField(name = "cbScale")
        private float cbScale;

        @JSONField(name = "showSkip")
        private boolean showSkip;

        public int getInfo() {
            return info;
        }

        public int getCta() {
            return cta;
        }

        public int getBlank() {
            return blank;
        }

        public boolean isDisableBB() {
            return disableBB;
        }

        public void setInfo(int info) {
            this.info = info;
        }

        public void setCta(int cta) {
            this.cta = cta;
        }

        public void setBlank(int blank) {
            this.blank = blank;
        }

        public float getMargin() {
            return margin;
        }

        public void setMargin(float margin) {
            this.margin = margin;
        }

        public void setDisableBB(boolean disableBB) {
            this.disableBB = disableBB;
        }

        public float getCbScale() {
            return cbScale;
        }

        public void setCbScale(float cbScale) {
            this.cbScale = cbScale;
        }

        public boolean isShowSkip() {
            return showSkip;
        }

        public void setShowSkip(boolean showSkip) {
            this.showSkip = showSkip;
        }
    }

    /**
     * Per-page settings looked up by AdPolicy.getPlacementV200Policy. Unlike PlacementPolicy, its
     * ads are InterstitialAd entries, each with a single adSource, and the list starts empty.
     */
    public static class V200Policy implements EscapeProguard {
        @JSONField(name = "pageId")
        private int pageId;

        @JSONField(name = "enable")
        private boolean enable;

        @JSONField(name = "interval")
        private long interval;

        @JSONField(name = "expireTime")
        private long expireTime;

        @JSONField(name = "info")
        private PlacementInfo info;

        @JSONField(name = "areas")
        private AreaRule areas;

        @JSONField(name = "ads")
        private List<InterstitialAd> ads = Collections.emptyList();

        public int getPageId() {
            return pageId;
        }

        public void setPageId(int pageId) {
            this.pageId = pageId;
        }

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public long getInterval() {
            return interval;
        }

        public void setInterval(long interval) {
            this.interval = interval;
        }

        public long getExpireTime() {
            return expireTime;
        }

        public void setExpireTime(long expireTime) {
            this.expireTime = expireTime;
        }

        public PlacementInfo getInfo() {
            return info;
        }

        public void setInfo(PlacementInfo info) {
            this.info = info;
        }

        public AreaRule getAreas() {
            return areas;
        }

        public void setAreas(AreaRule areas) {
            this.areas = areas;
        }

        public List<InterstitialAd> getAds() {
            return ads;
        }

        public void setAds(List<InterstitialAd> ads) {
            this.ads = ads;
        }
    }

    /**
     * Each entry names one adSource int, where AdInfo holds a list; the two delays are longs
     * exactly as sent in the JSON.
     */
    public static class InterstitialAd implements EscapeProguard {
        @JSONField(name = "adSource")
        private int adSource;

        @JSONField(name = "adMobUnitId")
        private String adMobUnitId;

        @JSONField(name = "adWaitDelay")
        private long adWaitDelay;

        @JSONField(name = "adGetDelay")
        private long adGetDelay;

        @JSONField(name = "fbPlacementId")
        private String fbPlacementId;

        public String getFbPlacementId() {
            return fbPlacementId;
        }

        public void setFbPlacementId(String fbPlacementId) {
            this.fbPlacementId = fbPlacementId;
        }

        public int getAdSource() {
            return adSource;
        }

        public void setAdSource(int adSource) {
            this.adSource = adSource;
        }

        public String getAdMobUnitId() {
            return adMobUnitId;
        }

        public void setAdMobUnitId(String adMobUnitId) {
            this.adMobUnitId = adMobUnitId;
        }

        public long getAdGetDelay() {
            return adGetDelay;
        }

        public void setAdGetDelay(long adGetDelay) {
            this.adGetDelay = adGetDelay;
        }

        public long getAdWaitDelay() {
            return adWaitDelay;
        }

        public void setAdWaitDelay(long adWaitDelay) {
            this.adWaitDelay = adWaitDelay;
        }
    }

    /**
     * Holds the single "lockScreen" flag from the policy's "disableFunc" object; it is null on
     * AdPolicy when the JSON leaves that object out.
     */
    public static class DisableFunc implements EscapeProguard {
        @JSONField(name = "lockScreen")
        private boolean lockScreen;

        public boolean isLockScreen() {
            return lockScreen;
        }

        public void setLockScreen(boolean lockScreen) {
            this.lockScreen = lockScreen;
        }
    }

    /**
     * Filled from JSON and also Parcelable, so it can travel in a Parcel. writeToParcel and the
     * Parcel constructor must write and read the same fields in the same order and with the same
     * types. A new field has to be added at the same position in both, or every field after it is
     * read wrongly.
     */
    public static class InAppInfo implements Parcelable, EscapeProguard {
        @JSONField(name = "mid")
        private long mid;

        @JSONField(name = "title")
        private String title;

        @JSONField(name = "desc")
        private String desc;

        @JSONField(name = "ctaBtn")
        private String ctaBtn;

        @JSONField(name = "ctaIntent")
        private String ctaIntent;

        @JSONField(name = "iconUrl")
        private String iconUrl;

        @JSONField(name = "banner")
        private String banner;

        @JSONField(name = "maxShowCnt")
        private int maxShowCnt;

        @JSONField(name = "priority")
        private int priority;

        @JSONField(name = "disableAfterClick")
        private boolean disableAfterClick;

        @JSONField(name = "pkgName")
        private List<String> pkgNames;

        @JSONField(name = "bannerScale")
        private float bannerScale;

        public long getMid() {
            return mid;
        }

        public void setMid(long mid) {
            this.mid = mid;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getCtaBtn() {
            return ctaBtn;
        }

        public void setCtaBtn(String ctaBtn) {
            this.ctaBtn = ctaBtn;
        }

        public String getCtaIntent() {
            return ctaIntent;
        }

        public void setCtaIntent(String ctaIntent) {
            this.ctaIntent = ctaIntent;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public String getBanner() {
            return banner;
        }

        public void setBanner(String banner) {
            this.banner = banner;
        }

        public int getMaxShowCnt() {
            return maxShowCnt;
        }

        public void setMaxShowCnt(int maxShowCnt) {
            this.maxShowCnt = maxShowCnt;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public boolean isDisableAfterClick() {
            return disableAfterClick;
        }

        public void setDisableAfterClick(boolean disableAfterClick) {
            this.disableAfterClick = disableAfterClick;
        }

        public List<String> getPkgNames() {
            return pkgNames;
        }

        public void setPkgNames(List<String> pkgNames) {
            this.pkgNames = pkgNames;
        }

        public float getBannerScale() {
            return bannerScale;
        }

        public void setBannerScale(float bannerScale) {
            this.bannerScale = bannerScale;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.mid);
            dest.writeString(this.title);
            dest.writeString(this.desc);
            dest.writeString(this.ctaBtn);
            dest.writeString(this.ctaIntent);
            dest.writeString(this.iconUrl);
            dest.writeString(this.banner);
            dest.writeInt(this.maxShowCnt);
            dest.writeInt(this.priority);
            // Stored as one byte and read back with non-zero meaning true.
            dest.writeByte(this.disableAfterClick ? (byte) 1 : (byte) 0);
            // A null list is written as a marker, and createStringArrayList returns null for it,
            // so null pkgNames survive the round trip.
            dest.writeStringList(this.pkgNames);
            dest.writeFloat(this.bannerScale);
        }

        public InAppInfo() {
        }

        /**
         * Used only by CREATOR; its read order mirrors writeToParcel exactly.
         */
        protected InAppInfo(Parcel in) {
            this.mid = in.readLong();
            this.title = in.readString();
            this.desc = in.readString();
            this.ctaBtn = in.readString();
            this.ctaIntent = in.readString();
            this.iconUrl = in.readString();
            this.banner = in.readString();
            this.maxShowCnt = in.readInt();
            this.priority = in.readInt();
            this.disableAfterClick = in.readByte() != 0;
            this.pkgNames = in.createStringArrayList();
            this.bannerScale = in.readFloat();
        }

        /**
         * The Parcelable contract requires a public static final field named CREATOR; Android
         * finds it by reflection to rebuild instances.
         */
        public static final Parcelable.Creator<InAppInfo> CREATOR = new Parcelable
                .Creator<InAppInfo>() {
            @Override
            public InAppInfo createFromParcel(Parcel source) {
                return new InAppInfo(source);
            }

            @Override
            public InAppInfo[] newArray(int size) {
                return new InAppInfo[size];
            }
        };

        /**
         * One field per line, and bannerScale is listed before maxShowCnt, unlike the field order.
         */
        @Override
        public String toString() {
            StringBuffer strbuf = new StringBuffer();
            strbuf.append("{ mid:").append(mid).append("\n");
            strbuf.append(" title:").append(title).append("\n");
            strbuf.append(" desc:").append(desc).append("\n");
            strbuf.append(" ctaBtn:").append(ctaBtn).append("\n");
            strbuf.append(" ctaIntent:").append(ctaIntent).append("\n");
            strbuf.append(" iconUrl:").append(iconUrl).append("\n");
            strbuf.append(" banner:").append(banner).append("\n");
            strbuf.append(" bannerScale:").append(bannerScale).append("\n");
            strbuf.append(" maxShowCnt:").append(maxShowCnt).append("\n");
            strbuf.append(" priority:").append(priority).append("\n");
            strbuf.append(" disableAfterClick:").append(disableAfterClick).append("\n");
            strbuf.append(" pkgNames:").append(pkgNames).append(" }\n");
            return strbuf.toString();
        }
    }

    /**
     * The JSON keys are the numbers "3" and "7", the same values as AdInfo.AD_SOURCE_FB and
     * AD_SOURCE_PS, matching the field names they are mapped into.
     */
    public static class CacheTTL implements EscapeProguard {

        @JSONField(name = "3")
        private long fbCacheTTL;

        @JSONField(name = "7")
        private long psSeverCacheTTL;

        public long getFbCacheTTL() {
            return fbCacheTTL;
        }

        public void setFbCacheTTL(long fbCacheTTL) {
            this.fbCacheTTL = fbCacheTTL;
        }

        public long getPsSeverCacheTTL() {
            return psSeverCacheTTL;
        }

        public void setPsSeverCacheTTL(long psSeverCacheTTL) {
            this.psSeverCacheTTL = psSeverCacheTTL;
        }
    }

    public static class GMSDependency implements EscapeProguard {
        private int version;
        private String file;

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public String getFile() {
            return file;
        }

        public void setFile(String file) {
            this.file = file;
        }
    }

    /**
     * Entry type for the strong, weak and none dependency lists in AdPolicyExtraFile; only pkgName
     * is mapped.
     */
    public static class GMSDependencyPkgs implements EscapeProguard {
        @JSONField(name = "pkgName")
        private String pkgName;

        public String getPkgName() {
            return pkgName;
        }

        public void setPkgName(String pkgName) {
            this.pkgName = pkgName;
        }
    }

    /**
     * Entry type for AdPolicyExtraFile.quitGameWhiteList; only pkgName is mapped.
     */
    public static class QuitGameAdPkgs implements EscapeProguard {
        @JSONField(name = "pkgName")
        private String pkgName;

        public String getPkgName() {
            return pkgName;
        }

        public void setPkgName(String pkgName) {
            this.pkgName = pkgName;
        }
    }

    /**
     * Parsed from the downloaded extras text, the "ad_policy_extras_file_json" preference or the
     * bundled asset. None of its lists has a default, so any key missing from the JSON leaves that
     * list null; getStrongDependencies2, for one, then returns null.
     */
    public static class AdPolicyExtraFile implements EscapeProguard {
        @JSONField(name = "strongDependencies")
        private List<GMSDependencyPkgs> strongDependencies;

        @JSONField(name = "weakDependencies")
        private List<GMSDependencyPkgs> weakDependencies;

        @JSONField(name = "noneDependencies")
        private List<GMSDependencyPkgs> noneDependencies;

        @JSONField(name = "inAppAdAppWhiteList")
        private List<WhitePkgs> inAppAdAppWhiteList;

        @JSONField(name = "quitGameWhiteList")
        private List<QuitGameAdPkgs> quitGameWhiteList;

        public List<GMSDependencyPkgs> getStrongDependencies() {
            return strongDependencies;
        }

        public void setStrongDependencies(List<GMSDependencyPkgs> strongDependencies) {
            this.strongDependencies = strongDependencies;
        }

        public List<GMSDependencyPkgs> getWeakDependencies() {
            return weakDependencies;
        }

        public void setWeakDependencies(List<GMSDependencyPkgs> weakDependencies) {
            this.weakDependencies = weakDependencies;
        }

        public List<GMSDependencyPkgs> getNoneDependencies() {
            return noneDependencies;
        }

        public void setNoneDependencies(List<GMSDependencyPkgs> noneDependencies) {
            this.noneDependencies = noneDependencies;
        }

        public List<WhitePkgs> getInAppAdAppWhiteList() {
            return inAppAdAppWhiteList;
        }

        public void setInAppAdAppWhiteList(List<WhitePkgs> inAppAdAppWhiteList) {
            this.inAppAdAppWhiteList = inAppAdAppWhiteList;
        }

        public List<QuitGameAdPkgs> getQuitGameWhiteList() {
            return quitGameWhiteList;
        }

        public void setQuitGameWhiteList(List<QuitGameAdPkgs> quitGameWhiteList) {
            this.quitGameWhiteList = quitGameWhiteList;
        }
    }
}
