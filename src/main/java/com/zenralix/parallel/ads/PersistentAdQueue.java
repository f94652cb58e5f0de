package com.zenralix.parallel.ads;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.zenralix.parallel.AdManager;

import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The producer ads waiting to be shown, kept in a file in the app's files folder so they outlive
 * the process. Every change rewrites the file.
 */
public final class PersistentAdQueue {
    private static final String FILE_NAME = "persistent_ad_queue.json";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static PersistentAdQueue instance;
    private final Context context;
    private final LinkedBlockingQueue<AdProducer.AdItem> queue = new LinkedBlockingQueue<>();

    private PersistentAdQueue(Context context) {
        this.context = context;
        byte[] data = AdManager.AdPolicy.readFile(context, FILE_NAME);
        if (!AdManager.AdPolicy.isEmpty(data)) {
            try {
                // AdItem has no setters, so its private fields are filled directly.
                List<AdProducer.AdItem> saved = JSON.parseObject(new String(data, UTF_8),
                        new TypeReference<List<AdProducer.AdItem>>() {}, Feature.SupportNonPublicField);
                if (saved != null) {
                    queue.addAll(saved);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized PersistentAdQueue getInstance(Context context) {
        if (instance == null) {
            instance = new PersistentAdQueue(context.getApplicationContext());
        }
        return instance;
    }

    public int size() {
        return queue.size();
    }

    /**
     * The head item, waiting up to timeout for one; null when none came.
     */
    public AdProducer.AdItem pollAd(long timeout, TimeUnit unit) throws InterruptedException {
        AdProducer.AdItem item = queue.poll(timeout, unit);
        if (item != null) {
            save();
        }
        return item;
    }

    public void put(AdProducer.AdItem item) throws InterruptedException {
        queue.put(item);
        save();
    }

    public void clear() {
        queue.clear();
        save();
    }

    private synchronized void save() {
        AdManager.AdPolicy.writeFile(context, FILE_NAME, JSON.toJSONString(queue.toArray()).getBytes(UTF_8));
    }
}
