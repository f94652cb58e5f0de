/*
 * When the system creates this notification listener, it makes sure the DAActivityManager
 * singleton exists and stops its keep-alive service. When the listener is destroyed, it starts
 * that keep-alive service again.
 */
package com.zenralix.doubleagent.service.proxy;

import android.service.notification.NotificationListenerService;

import com.zenralix.doubleagent.service.DAActivityManager;

/**
 * 主要使用来保持启动keepalive的服务
 */
public class BaseNotificationListenerService extends NotificationListenerService {
    @Override
    public void onCreate() {
        super.onCreate();
        if (!DAActivityManager.initialized()) {
            // getInstance is also called synchronously just below, so initialization may already
            // happen on the main thread. Any exception there is only printed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 触发初始化 DAActivityManager
                    DAActivityManager.getInstance(getApplicationContext());
                }
            }).start();
        }
        // 停止双开的保活服务
        try {
            DAActivityManager.getInstance(getApplicationContext()).stopKeepAliveService();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 启动双开的保活服务
        DAActivityManager.getInstance(getApplicationContext()).startKeepAliveService();
    }
}
