/*
 * Hooks the "isms" service, registering per SDK level which SMS method gets which argument
 * rewrite. On M and later only the subscriber-specific and related calls are hooked, each with
 * PackageNameSwapMethodHandler on argument index 1. On Lollipop up to M, the older names go
 * through createPluginToHostMapper and the subscriber names through the index-1 swap. From Jelly
 * Bean MR2 up to Lollipop only the older names are hooked through the mapper. Below Jelly Bean MR2
 * nothing is registered.
 */
package com.zenralix.doubleagent.client.hook;

import static com.zenralix.doubleagent.client.hook.HookedMethodHandler.createPluginToHostMapper;

import android.content.Context;
import android.os.Build;
import android.os.IInterface;

import com.zenralix.doubleagent.client.hook.HookedMethodHandler.PackageNameSwapMethodHandler;

public class ISMSHook extends BinderHook {
    public static final String SERVICE_NAME = "isms";

    protected ISMSHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {
        // The branches are tested from the newest level down, so a device matches at most one. A
        // method added for some level must be put in every branch whose platforms still have it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The constructor argument 1 is the argument position handed to the swap handler, the
            // same for every call in this branch.
            mHandlers.put("getAllMessagesFromIccEfForSubscriber", new PackageNameSwapMethodHandler(1));
            mHandlers.put("updateMessageOnIccEfForSubscriber", new PackageNameSwapMethodHandler(1));
            mHandlers.put("copyMessageToIccEfForSubscriber", new PackageNameSwapMethodHandler(1));
            mHandlers.put("sendDataForSubscriber", new PackageNameSwapMethodHandler(1));
            mHandlers.put("sendDataForSubscriberWithSelfPermissions", new PackageNameSwapMethodHandler(1));
            mHandlers.put("sendTextForSubscriber", new PackageNameSwapMethodHandler(1));
            mHandlers.put("sendTextForSubscriberWithSelfPermissions", new PackageNameSwapMethodHandler(1));
            mHandlers.put("sendMultipartTextForSubscriber", new PackageNameSwapMethodHandler(1));
            mHandlers.put("sendStoredText", new PackageNameSwapMethodHandler(1));
            mHandlers.put("sendStoredMultipartText", new PackageNameSwapMethodHandler(1));
            mHandlers.put("createAppSpecificSmsToken", new PackageNameSwapMethodHandler(1));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The older names without a subscriber use the mapper rather than a fixed argument
            // index.
            mHandlers.put("getAllMessagesFromIccEf", createPluginToHostMapper());
            mHandlers.put("getAllMessagesFromIccEfForSubscriber", new PackageNameSwapMethodHandler(1));
            mHandlers.put("updateMessageOnIccEf", createPluginToHostMapper());
            mHandlers.put("updateMessageOnIccEfForSubscriber", new PackageNameSwapMethodHandler(1));
            mHandlers.put("copyMessageToIccEf", createPluginToHostMapper());
            mHandlers.put("copyMessageToIccEfForSubscriber", new PackageNameSwapMethodHandler(1));
            mHandlers.put("sendData", createPluginToHostMapper());
            mHandlers.put("sendDataForSubscriber", new PackageNameSwapMethodHandler(1));
            mHandlers.put("sendText", createPluginToHostMapper());
            mHandlers.put("sendTextForSubscriber", new PackageNameSwapMethodHandler(1));
            mHandlers.put("sendMultipartText", createPluginToHostMapper());
            mHandlers.put("sendMultipartTextForSubscriber", new PackageNameSwapMethodHandler(1));
            // The stored-text calls exist only in the subscriber form, so they get only the index
            // swap.
            mHandlers.put("sendStoredText", new PackageNameSwapMethodHandler(1));
            mHandlers.put("sendStoredMultipartText", new PackageNameSwapMethodHandler(1));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // These names are registered only from Jelly Bean MR2 up to Lollipop, through the
            // mapper.
            mHandlers.put("getAllMessagesFromIccEf", createPluginToHostMapper());
            mHandlers.put("updateMessageOnIccEf", createPluginToHostMapper());
            mHandlers.put("copyMessageToIccEf", createPluginToHostMapper());
            mHandlers.put("sendData", createPluginToHostMapper());
            mHandlers.put("sendText", createPluginToHostMapper());
            mHandlers.put("sendMultipartText", createPluginToHostMapper());
        }
    }

    @Override
    protected boolean shouldRegisterHooks() {
        return true;
    }
}
