package com.zenralix.doubleagent.client.proxy;

import Reflection.android.app.ActivityThread;
import Reflection.android.os.BaseBundle;
import Reflection.android.os.BundleICS;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.client.LocalActivityService;
import com.zenralix.doubleagent.config.IntentMaker;

public class ActivityProxy extends Activity{
    private Object mActivityThread = null;
    private InstrumentationDelegate newInstrumentation = null;
    private Instrumentation oldInstrumentation = null;
    private ResultReceiver launchReportReceiver;
    private IntentMaker.DecodedIntent decodedIntent = null;

    public ActivityProxy() {
        launchReportReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                startDecodedIntent();
            }
        };
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mActivityThread = ActivityThread.currentActivityThread.invoke();
            hookInstrumentation();
        }
    }

    /**
     * Replaces the activity thread's Instrumentation so that saved state is cleared
     * before activities are created.
     */
    private void hookInstrumentation(){
        if (mActivityThread != null) {
            oldInstrumentation = ActivityThread.mInstrumentation.get(mActivityThread);
            if (newInstrumentation == null) {
                newInstrumentation = new InstrumentationDelegate(oldInstrumentation);
                ActivityThread.mInstrumentation.set(mActivityThread, newInstrumentation);
            }
        }
    }
    private void clearHookInstrumentation(){
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (mActivityThread != null) && (oldInstrumentation != null) && (newInstrumentation != null))
                ActivityThread.mInstrumentation.set(mActivityThread, oldInstrumentation);
    }

    /**
     * Saved state is discarded, so null is passed to super.onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        if(savedInstanceState != null) {
            clearBundle(savedInstanceState);
        }

        clearHookInstrumentation();

        finish();

        decodedIntent = IntentMaker.decodeActivityProxyIntent(getIntent());

        if(decodedIntent != null && !DAClient.getInstance().activityLaunchFromHistory(this, decodedIntent.uid, decodedIntent.componentInfo.packageName, launchReportReceiver)) {
            startDecodedIntent();
        }
    }

    private void startDecodedIntent(){
        DAClient daClient = DAClient.getInstance();
        if(!daClient.tryInitializeClient(this, decodedIntent.uid, decodedIntent.componentInfo.packageName, decodedIntent.componentInfo.processName)) {
             daClient.restartActivity(this, decodedIntent.uid, decodedIntent.intent);
            return;
        }
        if(TextUtils.equals(decodedIntent.componentInfo.processName, DAClient.getProcessName()) && (decodedIntent.uid == DAClient.getVUid())) {
            LocalActivityService.getInstance().setActivityThreadHandlerCallback();
            startActivity(decodedIntent.intent);
        }else {
            daClient.restartActivity(this, decodedIntent.uid, decodedIntent.intent);
        }
    }

    private static void clearBundle(Bundle bundle){
            Parcel parcel = Parcel.obtain();
            parcel.writeInt(0);
            parcel.setDataPosition(0);
        if(BaseBundle.Class != null){
            Parcel oldParcel = BaseBundle.mParcelledData.get(bundle);
            if(oldParcel != null) oldParcel.recycle();
            BaseBundle.mParcelledData.set(bundle, parcel);
        }else if(BundleICS.Class != null){
            Parcel oldParcel = BundleICS.mParcelledData.get(bundle);
            if(oldParcel != null) oldParcel.recycle();
            BundleICS.mParcelledData.set(bundle, parcel);
        }
    }

    class InstrumentationDelegate extends Instrumentation{
        private Instrumentation mProxy;

        public InstrumentationDelegate(Instrumentation proxy) {
            mProxy = proxy;
        }

        @Override
        public void callActivityOnCreate(Activity activity, Bundle icicle) {
            if(icicle != null) {
                //Replace the parcelled saved state with an empty one
                clearBundle(icicle);
            }
            mProxy.callActivityOnCreate(activity, icicle);
        }

        @Override
        public void callActivityOnCreate(Activity activity, Bundle icicle, PersistableBundle persistentState) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(icicle != null) {
                    //Replace the parcelled saved state with an empty one
                    clearBundle(icicle);
                }

                mProxy.callActivityOnCreate(activity, icicle, persistentState);
            }
        }
    }

    public static class P0 extends ActivityProxy {
    }

    public static class P1 extends ActivityProxy {
    }

    public static class P2 extends ActivityProxy {
    }

    public static class P3 extends ActivityProxy {
    }

    public static class P4 extends ActivityProxy {
    }

    public static class P5 extends ActivityProxy {
    }

    public static class P6 extends ActivityProxy {
    }

    public static class P7 extends ActivityProxy {
    }

    public static class P8 extends ActivityProxy {
    }

    public static class P9 extends ActivityProxy {
    }

    public static class P10 extends ActivityProxy {
    }

    public static class P11 extends ActivityProxy {
    }

    public static class P12 extends ActivityProxy {
    }

    public static class P13 extends ActivityProxy {
    }

    public static class P14 extends ActivityProxy {
    }

    public static class P15 extends ActivityProxy {
    }

    public static class P16 extends ActivityProxy {
    }

    public static class P17 extends ActivityProxy {
    }

    public static class P18 extends ActivityProxy {
    }

    public static class P19 extends ActivityProxy {
    }

    public static class P20 extends ActivityProxy {
    }

    public static class P21 extends ActivityProxy {
    }

    public static class P22 extends ActivityProxy {
    }

    public static class P23 extends ActivityProxy {
    }

    public static class P24 extends ActivityProxy {
    }

    public static class P25 extends ActivityProxy {
    }

    public static class P26 extends ActivityProxy {
    }

    public static class P27 extends ActivityProxy {
    }

    public static class P28 extends ActivityProxy {
    }

    public static class P29 extends ActivityProxy {
    }

    public static class P30 extends ActivityProxy {
    }

    public static class P31 extends ActivityProxy {
    }

    public static class P32 extends ActivityProxy {
    }

    public static class P33 extends ActivityProxy {
    }

    public static class P34 extends ActivityProxy {
    }

    public static class P35 extends ActivityProxy {
    }

    public static class P36 extends ActivityProxy {
    }

    public static class P37 extends ActivityProxy {
    }

    public static class P38 extends ActivityProxy {
    }

    public static class P39 extends ActivityProxy {
    }

    public static class P40 extends ActivityProxy {
    }

    public static class P41 extends ActivityProxy {
    }

    public static class P42 extends ActivityProxy {
    }

    public static class P43 extends ActivityProxy {
    }

    public static class P44 extends ActivityProxy {
    }

    public static class P45 extends ActivityProxy {
    }

    public static class P46 extends ActivityProxy {
    }

    public static class P47 extends ActivityProxy {
    }

    public static class P48 extends ActivityProxy {
    }

    public static class P49 extends ActivityProxy {
    }

    public static class P50 extends ActivityProxy {
    }

    public static class P51 extends ActivityProxy {
    }

    public static class P52 extends ActivityProxy {
    }

    public static class P53 extends ActivityProxy {
    }

    public static class P54 extends ActivityProxy {
    }

    public static class P55 extends ActivityProxy {
    }

    public static class P56 extends ActivityProxy {
    }

    public static class P57 extends ActivityProxy {
    }

    public static class P58 extends ActivityProxy {
    }

    public static class P59 extends ActivityProxy {
    }

    public static class P60 extends ActivityProxy {
    }

    public static class P61 extends ActivityProxy {
    }

    public static class P62 extends ActivityProxy {
    }

    public static class P63 extends ActivityProxy {
    }

    public static class P64 extends ActivityProxy {
    }

    public static class P65 extends ActivityProxy {
    }

    public static class P66 extends ActivityProxy {
    }

    public static class P67 extends ActivityProxy {
    }

    public static class P68 extends ActivityProxy {
    }

    public static class P69 extends ActivityProxy {
    }

    public static class P70 extends ActivityProxy {
    }

    public static class P71 extends ActivityProxy {
    }

    public static class P72 extends ActivityProxy {
    }

    public static class P73 extends ActivityProxy {
    }

    public static class P74 extends ActivityProxy {
    }

    public static class P75 extends ActivityProxy {
    }

    public static class P76 extends ActivityProxy {
    }

    public static class P77 extends ActivityProxy {
    }

    public static class P78 extends ActivityProxy {
    }

    public static class P79 extends ActivityProxy {
    }

    public static class P80 extends ActivityProxy {
    }

    public static class P81 extends ActivityProxy {
    }

    public static class P82 extends ActivityProxy {
    }

    public static class P83 extends ActivityProxy {
    }

    public static class P84 extends ActivityProxy {
    }

    public static class P85 extends ActivityProxy {
    }

    public static class P86 extends ActivityProxy {
    }

    public static class P87 extends ActivityProxy {
    }

    public static class P88 extends ActivityProxy {
    }

    public static class P89 extends ActivityProxy {
    }

    public static class P90 extends ActivityProxy {
    }

    public static class P91 extends ActivityProxy {
    }

    public static class P92 extends ActivityProxy {
    }

    public static class P93 extends ActivityProxy {
    }

    public static class P94 extends ActivityProxy {
    }

    public static class P95 extends ActivityProxy {
    }

    public static class P96 extends ActivityProxy {
    }

    public static class P97 extends ActivityProxy {
    }

    public static class P98 extends ActivityProxy {
    }

    public static class P99 extends ActivityProxy {
    }
}
