package com.zenralix.doubleagent.client.hook;

import android.content.Context;
import android.os.IInterface;

/**
 * The media provider checks the calling package like any other (IExternalContentProviderHook).
 */
public class IMediaProviderHook extends IExternalContentProviderHook {
    public static final String AUTHORITY = "media";

    public IMediaProviderHook(Context context, IInterface provider) {
        super(context, provider, AUTHORITY);
    }
}
