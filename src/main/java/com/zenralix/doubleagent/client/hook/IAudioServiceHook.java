/*
 * Hooks the audio service by swapping a package-name argument for the caller's own package before
 * each hooked call proceeds. Most methods carry it last; some use a fixed index that depends on
 * the SDK level. Below SDK 19 no handler is registered, so every call passes through unchanged.
 */
package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.Build;
import android.os.IInterface;

public class IAudioServiceHook extends BinderHook {
    public static final String SERVICE_NAME = Context.AUDIO_SERVICE;

    public IAudioServiceHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {
        mHandlers.put("adjustVolume", HookedMethodHandler.createTailPluginToHostMapper());
        mHandlers.put("adjustLocalOrRemoteStreamVolume", HookedMethodHandler.createTailPluginToHostMapper());
        mHandlers.put("registerRemoteControlClient", HookedMethodHandler.createTailPluginToHostMapper());
        mHandlers.put("adjustMasterVolume", HookedMethodHandler.createTailPluginToHostMapper());
        mHandlers.put("setMasterVolume", HookedMethodHandler.createTailPluginToHostMapper());
        // Above SDK 22 the package sits at index 3; otherwise it is the last argument.
        if (Build.VERSION.SDK_INT > 22) {
            mHandlers.put("adjustSuggestedStreamVolume", new HookedMethodHandler.PackageNameSwapMethodHandler(3));
        } else {
            mHandlers.put("adjustSuggestedStreamVolume", HookedMethodHandler.createTailPluginToHostMapper());
        }
        // Above SDK 21 the package sits at index 5; otherwise it is the last argument.
        if (Build.VERSION.SDK_INT > 21) {
            mHandlers.put("requestAudioFocus", new HookedMethodHandler.PackageNameSwapMethodHandler(5));
        } else {
            mHandlers.put("requestAudioFocus", HookedMethodHandler.createTailPluginToHostMapper());
        }
        mHandlers.put("adjustStreamVolume", HookedMethodHandler.createTailPluginToHostMapper());
        mHandlers.put("setStreamVolume", HookedMethodHandler.createTailPluginToHostMapper());
        // disableSafeMediaVolume carries its package as the first argument.
        mHandlers.put("disableSafeMediaVolume", HookedMethodHandler.createPluginToHostMapper());
        mHandlers.put("setMode", HookedMethodHandler.createTailPluginToHostMapper());
        // setMicrophoneMute swaps index 1 and setMasterMute swaps index 2, whatever the SDK level.
        mHandlers.put("setMicrophoneMute", new HookedMethodHandler.PackageNameSwapMethodHandler(1));
        mHandlers.put("setMasterMute", new HookedMethodHandler.PackageNameSwapMethodHandler(2));
        mHandlers.put("setRingerModeExternal", HookedMethodHandler.createTailPluginToHostMapper());
        mHandlers.put("setRingerModeInternal", HookedMethodHandler.createTailPluginToHostMapper());
        mHandlers.put("setWiredDeviceConnectionState", HookedMethodHandler.createTailPluginToHostMapper());
    }

    @Override
    protected boolean shouldRegisterHooks() {
        // Returning false leaves mHandlers empty.
        return Build.VERSION.SDK_INT >= 19;
    }
}
