package com.zenralix.doubleagent.client.proxy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.zenralix.doubleagent.config.IntentMaker;

/**
 * The provider of a stub process (one class per vpid, P<n>, in the manifest with the process
 * ":p<n>"). Calling it is how the engine starts the process (IntentMaker.createProcess): the init
 * call is answered once the process is up. It serves no data.
 */
public class ProviderProxy extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return IntentMaker.COMMAND_INIT.equals(method) ? new Bundle() : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public static class P0 extends ProviderProxy {
    }

    public static class P1 extends ProviderProxy {
    }

    public static class P2 extends ProviderProxy {
    }

    public static class P3 extends ProviderProxy {
    }

    public static class P4 extends ProviderProxy {
    }

    public static class P5 extends ProviderProxy {
    }

    public static class P6 extends ProviderProxy {
    }

    public static class P7 extends ProviderProxy {
    }

    public static class P8 extends ProviderProxy {
    }

    public static class P9 extends ProviderProxy {
    }

    public static class P10 extends ProviderProxy {
    }

    public static class P11 extends ProviderProxy {
    }

    public static class P12 extends ProviderProxy {
    }

    public static class P13 extends ProviderProxy {
    }

    public static class P14 extends ProviderProxy {
    }

    public static class P15 extends ProviderProxy {
    }

    public static class P16 extends ProviderProxy {
    }

    public static class P17 extends ProviderProxy {
    }

    public static class P18 extends ProviderProxy {
    }

    public static class P19 extends ProviderProxy {
    }

    public static class P20 extends ProviderProxy {
    }

    public static class P21 extends ProviderProxy {
    }

    public static class P22 extends ProviderProxy {
    }

    public static class P23 extends ProviderProxy {
    }

    public static class P24 extends ProviderProxy {
    }

    public static class P25 extends ProviderProxy {
    }

    public static class P26 extends ProviderProxy {
    }

    public static class P27 extends ProviderProxy {
    }

    public static class P28 extends ProviderProxy {
    }

    public static class P29 extends ProviderProxy {
    }

    public static class P30 extends ProviderProxy {
    }

    public static class P31 extends ProviderProxy {
    }

    public static class P32 extends ProviderProxy {
    }

    public static class P33 extends ProviderProxy {
    }

    public static class P34 extends ProviderProxy {
    }

    public static class P35 extends ProviderProxy {
    }

    public static class P36 extends ProviderProxy {
    }

    public static class P37 extends ProviderProxy {
    }

    public static class P38 extends ProviderProxy {
    }

    public static class P39 extends ProviderProxy {
    }

    public static class P40 extends ProviderProxy {
    }

    public static class P41 extends ProviderProxy {
    }

    public static class P42 extends ProviderProxy {
    }

    public static class P43 extends ProviderProxy {
    }

    public static class P44 extends ProviderProxy {
    }

    public static class P45 extends ProviderProxy {
    }

    public static class P46 extends ProviderProxy {
    }

    public static class P47 extends ProviderProxy {
    }

    public static class P48 extends ProviderProxy {
    }

    public static class P49 extends ProviderProxy {
    }
}
