package com.zenralix.parallel;

import android.support.v4.util.ArrayMap;
import com.zenralix.parallel.sdkui.AppHelper;

import java.util.Map;

/**
 * Maps package names to drawable resource ids. Any name not present gets one shared default id.
 */
public final class PackageIconMap {
    private static Map<String, Integer> iconMap = new ArrayMap<>();

    static {
        // Keys are exact package names. Several keys share one id, for instance both Tencent game
        // entries and both Facebook entries.
        iconMap.put("com.tencent.mm", Integer.valueOf(2130837896));
        iconMap.put("com.tencent.mobileqq", Integer.valueOf(2130837889));
        iconMap.put("com.sina.weibo", Integer.valueOf(2130837897));
        iconMap.put("com.tencent.pao", Integer.valueOf(2130837893));
        iconMap.put("com.baidu.netdisk", Integer.valueOf(2130837873));
        iconMap.put("com.baidu.tieba", Integer.valueOf(2130837872));
        iconMap.put("com.supercell.clashofclans", Integer.valueOf(2130837877));
        iconMap.put("com.tencent.tmgp.cf", Integer.valueOf(2130837893));
        iconMap.put("com.immomo.momo", Integer.valueOf(2130837887));
        iconMap.put("com.facebook.katana", Integer.valueOf(2130837878));
        iconMap.put("com.facebook.lite", Integer.valueOf(2130837878));
        iconMap.put("com.supercell.hayday", Integer.valueOf(2130837881));
        iconMap.put("com.supercell.clashroyale", Integer.valueOf(2130837876));
        iconMap.put("com.whatsapp", Integer.valueOf(2130837898));
        iconMap.put("com.facebook.orca", Integer.valueOf(2130837879));
        iconMap.put("com.bsb.hike", Integer.valueOf(2130837882));
        iconMap.put("com.instagram.android", Integer.valueOf(2130837884));
        iconMap.put("com.bbm", Integer.valueOf(2130837874));
        iconMap.put("jp.naver.line.android", Integer.valueOf(2130837886));
        iconMap.put("com.snapchat.android", Integer.valueOf(2130837891));
        iconMap.put("com.viber.voip", Integer.valueOf(2130837895));
        iconMap.put("com.imo.android.imoim", Integer.valueOf(2130837883));
        iconMap.put("com.google.android.gm", Integer.valueOf(2130837880));
        iconMap.put("kik.android", Integer.valueOf(2130837885));
        iconMap.put("org.telegram.messenger", Integer.valueOf(2130837892));
        iconMap.put("com.twitter.android", Integer.valueOf(2130837894));
        // These two entries depend on isVariant4 as it stands when the class is initialised. The
        // map is built once, so a later change is not seen.
        if (AppHelper.isVariant4()) {
            iconMap.put("com.beetalk", Integer.valueOf(2130837875));
            iconMap.put("com.skype.raider", Integer.valueOf(2130837890));
        }
    }

    /**
     * Returns the mapped id, or the default id when the name has no entry.
     */
    public static int getIconResId(String packageName) {
        Integer resId = (Integer) iconMap.get(packageName);
        if (resId == null) {
            return 2130837888;
        }
        return resId.intValue();
    }
}
