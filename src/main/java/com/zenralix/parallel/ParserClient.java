/*
 * Keeps one wrapper over the parser-cache binder from ServiceLocator and parses the package at a
 * file path through it. Returns null when the remote call fails.
 */
package com.zenralix.parallel;

import android.content.Context;
import android.os.RemoteException;

import com.zenralix.mdremote.common.IParserCache;
import com.zenralix.mdremote.common.ParserObject;

public final class ParserClient {
    private static ParserClient instance;
    private IParserCache service;

    private ParserClient(IParserCache service) {
        this.service = service;
    }

    public static ParserClient getInstance(Context context) {
        if (instance == null) {
            IParserCache cache = ServiceLocator.getParserService(context);
            if (cache != null) {
                instance = new ParserClient(cache);
            }
        }
        return instance;
    }

    public final ParserObject parseObject(String path, int flags) {
        ParserObject parserObject = null;
        try {
            // The single flags value is sent for both flag arguments, with null as the second
            // argument.
            parserObject = service.parsePackageInfo(path, null, flags, flags);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return parserObject;
    }

}
