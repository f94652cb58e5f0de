package com.zenralix.doubleagent.client.badger;

import android.content.Intent;
import android.text.TextUtils;

import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.client.LocalActivityService;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends each badge broadcast to the parser registered for its exact action string.
 */
public class LauncherBroadcastBadger {
    /**
     * Filled once at class load and not changed afterwards in this code. put overwrites, so two
     * parsers with the same action would leave only the later one.
     */
    static Map<String, abstractBadger> mBadgerActionList = new HashMap<>();
    static {
        mBadgerActionList.put(AdwHomeBadger.INTENT_ACTION, new AdwHomeBadger());
        mBadgerActionList.put(ApexHomeBadger.INTENT_ACTION, new ApexHomeBadger());
        mBadgerActionList.put(DefaultBadger.INTENT_ACTION, new DefaultBadger());
        mBadgerActionList.put(NewHtcHomeNotifacationBadger.INTENT_ACTION, new NewHtcHomeNotifacationBadger());
        mBadgerActionList.put(NewHtcHomeBadger.INTENT_ACTION, new NewHtcHomeBadger());
        mBadgerActionList.put(SolidHomeBadger.INTENT_ACTION, new SolidHomeBadger());
        mBadgerActionList.put(SonyHomeBadger.INTENT_ACTION, new SonyHomeBadger());
        mBadgerActionList.put(XiaomiHomeBadger.INTENT_ACTION, new XiaomiHomeBadger());
        mBadgerActionList.put(VIVOHomeBadger.INTENT_ACTION, new VIVOHomeBadger());
        mBadgerActionList.put(MTKHomeBadger.INTENT_ACTION, new MTKHomeBadger());
    }
    
    /**
     * Returns true whenever the action is registered, even if nothing gets reported. Returns false
     * for a null intent, a null action, or an unknown action.
     */
    public static boolean interceptBadgerAction(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return false;
        }
        abstractBadger badger = mBadgerActionList.get(intent.getAction());
        if (badger != null) {
            BadgerModel model = badger.getBadgeInfo(intent);
            if (model != null) {
                // The badge is recorded under the current virtual uid.
                LocalActivityService.getInstance().reportBadgerPackage(DAClient.getVUid(),
                        model.getPackageName(), model.getClassName(), model.getBadgerCount());
            }
            return true;
        }
        return false;
    }

    public static abstract class abstractBadger implements IShortcutBadger {

        public abstract String getPackageNameKey();

        public abstract String getClassNameKey();

        public abstract String getBadgerKey();

        /**
         * Defaults to an int extra. Launchers that send the count as text override this to return
         * true.
         */
        public boolean isBadgerStringValue() {
            return false;
        }

        @Override
        public BadgerModel getBadgeInfo(Intent intent) {
            BadgerModel model = new BadgerModel();
            // A null or empty key means this launcher doesn't send that field, so it stays unset
            // on the model.
            if (!TextUtils.isEmpty(getPackageNameKey())) {
                model.setPackageName(intent.getStringExtra(getPackageNameKey()));
            }
            if (!TextUtils.isEmpty(getBadgerKey())) {
                // some launchers send the badge count as a string
                if (isBadgerStringValue()) {
                    String strBadge = intent.getStringExtra(getBadgerKey());
                    if(strBadge!=null) {
                        try {
                            // A non-numeric string is ignored and leaves the count unset.
                            model.setBadgerCount(Integer.parseInt(strBadge));
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // A missing int extra gives a count of 0.
                    model.setBadgerCount(intent.getIntExtra(getBadgerKey(), 0));
                }
            }
            if (!TextUtils.isEmpty(getClassNameKey())) {
                model.setClassName(intent.getStringExtra(getClassNameKey()));
            }

            // flatten ClassName
            String packageName = model.getPackageName();
            String className = model.getClassName();
            // With both names present, a relative class name is expanded. For example, "com.app"
            // plus ".Main" gives "com.app.Main". An empty class name is not expanded.
            if (packageName != null && className != null && className.startsWith(".")) {
                model.setClassName(packageName + className);
            } else if (packageName == null || packageName.length() <= 0) {
                if (className != null) {
                    int pos = className.indexOf('/');
                    // Requires text after the slash. "com.app/" or a string with no slash is left
                    // unsplit, and the package stays empty.
                    if (pos >= 0 && pos + 1 < className.length()) {
                        String packageNameSplit = className.substring(0, pos);
                        String classNameSplit = className.substring(pos + 1);
                        String actualClassname;
                        if (classNameSplit.length() > 0 && classNameSplit.charAt(0) == '.') {
                            actualClassname = packageNameSplit + classNameSplit;
                        } else {
                            actualClassname = classNameSplit;
                        }
                        model.setPackageName(packageNameSplit);
                        model.setClassName(actualClassname);
                    }
                }
            }
            return model;
        }
    }

    /**
     * Uses the generic badge action, which carries package, class and count extras.
     */
    public static class DefaultBadger extends abstractBadger {
        public static final String INTENT_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";

        @Override
        public String getPackageNameKey() {
            return "badge_count_package_name";
        }

        @Override
        public String getClassNameKey() {
            return "badge_count_class_name";
        }

        @Override
        public String getBadgerKey() {
            return "badge_count";
        }

        @Override
        public String getAction() {
            return INTENT_ACTION;
        }

    }
    
    /**
     * Has no package extra. The class extra is a "pkg/cls" component that the flattening step
     * splits.
     */
    public static class NewHtcHomeNotifacationBadger extends abstractBadger {
        public static final String INTENT_ACTION = "com.htc.launcher.action.SET_NOTIFICATION";
        @Override
        public String getPackageNameKey() {
            return null;
        }

        @Override
        public String getClassNameKey() {
            return "com.htc.launcher.extra.COMPONENT";
        }

        @Override
        public String getBadgerKey() {
            return "com.htc.launcher.extra.COUNT";
        }

        @Override
        public String getAction() {
            return INTENT_ACTION;
        }

    }

    /**
     * Has no class extra, so the class name stays null.
     */
    public static class NewHtcHomeBadger extends abstractBadger {
        public static final String INTENT_ACTION = "com.htc.launcher.action.UPDATE_SHORTCUT";
        @Override
        public String getPackageNameKey() {
            return "packagename";
        }

        @Override
        public String getClassNameKey() {
            return null;
        }

        @Override
        public String getBadgerKey() {
            return "count";
        }

        @Override
        public String getAction() {
            return INTENT_ACTION;
        }

    }
    
    public static class SolidHomeBadger extends abstractBadger {
        public static final String INTENT_ACTION = "com.majeur.launcher.intent.action.UPDATE_BADGE";
        @Override
        public String getPackageNameKey() {
            return "com.majeur.launcher.intent.extra.BADGE_PACKAGE";
        }

        @Override
        public String getClassNameKey() {
            return "com.majeur.launcher.intent.extra.BADGE_CLASS";
        }

        @Override
        public String getBadgerKey() {
            return "com.majeur.launcher.intent.extra.BADGE_COUNT";
        }

        @Override
        public String getAction() {
            return INTENT_ACTION;
        }

    }
    
    public static class ApexHomeBadger extends abstractBadger {
        public static final String INTENT_ACTION = "com.anddoes.launcher.COUNTER_CHANGED";
        @Override
        public String getPackageNameKey() {
            return "package";
        }

        @Override
        public String getClassNameKey() {
            return "class";
        }

        @Override
        public String getBadgerKey() {
            return "count";
        }

        @Override
        public String getAction() {
            return INTENT_ACTION;
        }

    }

    /**
     * Has no class extra, so the class name stays null.
     */
    public static class AdwHomeBadger extends abstractBadger {
        public static final String INTENT_ACTION = "org.adw.launcher.counter.SEND";
        @Override
        public String getPackageNameKey() {
            return "PNAME";
        }

        @Override
        public String getClassNameKey() {
            return null;
        }

        @Override
        public String getBadgerKey() {
            return "COUNT";
        }

        @Override
        public String getAction() {
            return INTENT_ACTION;
        }

    }
    
    /**
     * The count arrives as text in the MESSAGE extra. Non-numeric text leaves the count unset.
     */
    public static class SonyHomeBadger extends abstractBadger {
        public static final String INTENT_ACTION = "com.sonyericsson.home.action.UPDATE_BADGE";
        @Override
        public String getPackageNameKey() {
            return "com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME";
        }

        @Override
        public String getClassNameKey() {
            return "com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME";
        }

        @Override
        public String getBadgerKey() {
            return "com.sonyericsson.home.intent.extra.badge.MESSAGE";
        }

        @Override
        public String getAction() {
            return INTENT_ACTION;
        }

        @Override
        public boolean isBadgerStringValue() {
            return true;
        }
    }
    
    /**
     * Has no package extra. The component is split from the class extra, and the count is parsed
     * from text.
     */
    public static class XiaomiHomeBadger extends abstractBadger {
        public static final String INTENT_ACTION = "android.intent.action.APPLICATION_MESSAGE_UPDATE";
        @Override
        public String getPackageNameKey() {
            return null;
        }

        @Override
        public String getClassNameKey() {
            return "android.intent.extra.update_application_component_name";
        }

        @Override
        public String getBadgerKey() {
            return "android.intent.extra.update_application_message_text";
        }

        @Override
        public String getAction() {
            return INTENT_ACTION;
        }

        @Override
        public boolean isBadgerStringValue() {
            return true;
        }
    }
    
    public static class VIVOHomeBadger extends abstractBadger {
        public static final String INTENT_ACTION = "launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM";
        @Override
        public String getPackageNameKey() {
            return "packageName";
        }

        @Override
        public String getClassNameKey() {
            return "className";
        }

        @Override
        public String getBadgerKey() {
            return "notificationNum";
        }

        @Override
        public String getAction() {
            return INTENT_ACTION;
        }

    }
    
    /**
     * Has no package extra. The package is taken from the component in the class extra.
     */
    public static class MTKHomeBadger extends abstractBadger {
        public static final String INTENT_ACTION = "com.mediatek.action.UNREAD_CHANGED";
        @Override
        public String getPackageNameKey() {
            return null;
        }

        @Override
        public String getClassNameKey() {
            return "com.mediatek.intent.extra.UNREAD_COMPONENT";
        }

        @Override
        public String getBadgerKey() {
            return "com.mediatek.intent.extra.UNREAD_NUMBER";
        }

        @Override
        public String getAction() {
            return INTENT_ACTION;
        }

    }

}
