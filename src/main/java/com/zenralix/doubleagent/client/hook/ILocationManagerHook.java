package com.zenralix.doubleagent.client.hook;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Geofence;
import android.location.ILocationListener;
import android.location.LocationRequest;
import android.os.Bundle;
import android.os.IInterface;

import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.client.LocalLocationService;

import java.lang.reflect.Method;

/**
 * Location requests of a clone are served by the engine's location service (LocalLocationService)
 * when the process has one; without it they go to the system as the host's.
 */
public class ILocationManagerHook extends CallingPackageHook {
    public static final String SERVICE_NAME = "location";

    private static final int REQUEST = 0, REMOVE = 1, ADD_FENCE = 2, REMOVE_FENCE = 3, LAST = 4, COMMAND = 5, FINISHED = 6;

    protected ILocationManagerHook(Context context, IInterface target) {
        super(context, target, SERVICE_NAME);
    }

    @Override
    protected void registerMethodHooks() {
        // The names up to P and the ones that replaced them later.
        mHandlers.put("requestLocationUpdates", new location(REQUEST));
        mHandlers.put("registerLocationListener", new location(REQUEST));
        mHandlers.put("registerLocationPendingIntent", new location(REQUEST));
        mHandlers.put("removeUpdates", new location(REMOVE));
        mHandlers.put("unregisterLocationListener", new location(REMOVE));
        mHandlers.put("unregisterLocationPendingIntent", new location(REMOVE));
        mHandlers.put("requestGeofence", new location(ADD_FENCE));
        mHandlers.put("removeGeofence", new location(REMOVE_FENCE));
        mHandlers.put("getLastLocation", new location(LAST));
        mHandlers.put("sendExtraCommand", new location(COMMAND));
        mHandlers.put("locationCallbackFinished", new location(FINISHED));
    }

    static class location extends HookedMethodHandler {
        private final int kind;

        location(int kind) {
            this.kind = kind;
        }

        private static <T> T arg(Object[] args, Class<T> clazz) {
            int index = findFirstInArgs(args, clazz, 0);
            return index >= 0 ? clazz.cast(args[index]) : null;
        }

        @Override
        protected boolean beforeInvoke(Object thiz, Method method, Object[] args, Context ctx) {
            LocalLocationService service = LocalLocationService.getInstance();
            if (service == null) {
                swapPackages(args, ctx);
                return false;
            }
            LocationRequest request = arg(args, LocationRequest.class);
            ILocationListener listener = arg(args, ILocationListener.class);
            PendingIntent intent = arg(args, PendingIntent.class);
            String packageName = DAClient.getInitPackage();
            int last = args == null ? 0 : args.length;
            Object result = null;
            switch (kind) {
                case REQUEST:
                    service.requestLocationUpdates(request, listener, intent, packageName);
                    break;
                case REMOVE:
                    service.removeUpdates(listener, intent, packageName);
                    break;
                case ADD_FENCE:
                    service.requestGeofence(request, arg(args, Geofence.class), intent, packageName);
                    break;
                case REMOVE_FENCE:
                    service.removeGeofence(arg(args, Geofence.class), intent, packageName);
                    break;
                case LAST:
                    result = service.getLastLocation(request, packageName);
                    break;
                case COMMAND:
                    // (provider, command, extras)
                    result = service.sendExtraCommand((String) args[0], (String) args[1], (Bundle) args[last - 1]);
                    break;
                default:
                    service.locationCallbackFinished(listener);
            }
            setFakedResult(result);
            return true;
        }
    }
}
