/*
 * Maps well-known app package names to drawable resource ids, so a recognisable icon can be shown
 * for each app. The table is filled once in a static initializer when the class loads. Lookups go
 * through getIconResId, which returns a default drawable for any package not in the table.
 * AppHelper.isVariant4() is checked only during class loading, so the two extra entries it guards
 * stay present or absent for the life of the process.
 */
package com.zenralix.parallel;

import android.support.v4.util.ArrayMap;
import com.zenralix.parallel.sdkui.AppHelper;

import java.util.Map;

public final class PackageIconMap {
    /**
     * ArrayMap from the support library keeps this small lookup table compact. It is static and
     * filled only by the initializer below.
     */
    private static Map<String, Integer> iconMap = new ArrayMap<>();

    static {
        iconMap.put("com.tencent.mm", Integer.valueOf(R.drawable.ic_hot_app_wechat));
        iconMap.put("com.tencent.mobileqq", Integer.valueOf(R.drawable.ic_hot_app_qq));
        iconMap.put("com.sina.weibo", Integer.valueOf(R.drawable.ic_hot_app_weibo));
        // Several packages share a drawable: both game packages map to ic_hot_app_tencent_game,
        // and both Facebook apps map to ic_hot_app_facebook.
        iconMap.put("com.tencent.pao", Integer.valueOf(R.drawable.ic_hot_app_tencent_game));
        iconMap.put("com.baidu.netdisk", Integer.valueOf(R.drawable.ic_hot_app_netdisk));
        iconMap.put("com.baidu.tieba", Integer.valueOf(R.drawable.ic_hot_app_tieba));
        iconMap.put("com.supercell.clashofclans", Integer.valueOf(R.drawable.ic_hot_app_clash_of_clans));
        iconMap.put("com.tencent.tmgp.cf", Integer.valueOf(R.drawable.ic_hot_app_tencent_game));
        iconMap.put("com.immomo.momo", Integer.valueOf(R.drawable.ic_hot_app_momo));
        iconMap.put("com.facebook.katana", Integer.valueOf(R.drawable.ic_hot_app_facebook));
        iconMap.put("com.facebook.lite", Integer.valueOf(R.drawable.ic_hot_app_facebook));
        iconMap.put("com.supercell.hayday", Integer.valueOf(R.drawable.ic_hot_app_hay_day));
        iconMap.put("com.supercell.clashroyale", Integer.valueOf(R.drawable.ic_hot_app_clash_royale));
        iconMap.put("com.whatsapp", Integer.valueOf(R.drawable.ic_hot_app_whatsapp));
        iconMap.put("com.facebook.orca", Integer.valueOf(R.drawable.ic_hot_app_messenger));
        iconMap.put("com.bsb.hike", Integer.valueOf(R.drawable.ic_hot_app_hike));
        iconMap.put("com.instagram.android", Integer.valueOf(R.drawable.ic_hot_app_instagram));
        iconMap.put("com.bbm", Integer.valueOf(R.drawable.ic_hot_app_bbm));
        iconMap.put("jp.naver.line.android", Integer.valueOf(R.drawable.ic_hot_app_line));
        iconMap.put("com.snapchat.android", Integer.valueOf(R.drawable.ic_hot_app_snapchat));
        iconMap.put("com.viber.voip", Integer.valueOf(R.drawable.ic_hot_app_viber));
        iconMap.put("com.imo.android.imoim", Integer.valueOf(R.drawable.ic_hot_app_imo));
        iconMap.put("com.google.android.gm", Integer.valueOf(R.drawable.ic_hot_app_gmail));
        iconMap.put("kik.android", Integer.valueOf(R.drawable.ic_hot_app_kik));
        iconMap.put("org.telegram.messenger", Integer.valueOf(R.drawable.ic_hot_app_telegram));
        iconMap.put("com.twitter.android", Integer.valueOf(R.drawable.ic_hot_app_twitter));
        if (AppHelper.isVariant4()) {
            iconMap.put("com.beetalk", Integer.valueOf(R.drawable.ic_hot_app_beetalk));
            iconMap.put("com.skype.raider", Integer.valueOf(R.drawable.ic_hot_app_skype));
        }
    }

    /**
     * Returns the mapped drawable id, or ic_hot_app_default for an unknown or null name, because
     * no null key is ever stored.
     */
    public static int getIconResId(String packageName) {
        Integer resId = (Integer) iconMap.get(packageName);
        if (resId == null) {
            return R.drawable.ic_hot_app_default;
        }
        return resId.intValue();
    }
}
