package com.zenralix.parallel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * PlacementManager keeps the downloaded domain list in a DiskCache and reads it back by the same
 * key; a key never stored gives nothing, and a later store replaces the earlier one.
 */
public class DiskCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void store(File dir, String key, String value) throws Exception {
        DiskCache dc = DiskCache.open(dir);
        DiskCache.Editor editor = dc.edit(key);
        OutputStream out = editor.newOutputStream();
        out.write(value.getBytes("UTF-8"));
        editor.commit();
        dc.flush();
        out.close();
    }

    private static String read(File dir, String key) throws Exception {
        DiskCache.Snapshot snapshot = DiskCache.open(dir).get(key);
        if (snapshot == null) {
            return null;
        }
        InputStream in = snapshot.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1) {
            bytes.write(ch);
        }
        snapshot.close();
        return bytes.toString("UTF-8");
    }

    @Test
    public void storedBodyIsReadBackByItsKey() throws Exception {
        File dir = new File(folder.getRoot(), "DomainListFile");
        store(dir, "k1", "[\"a.example\",\"b.example\"]");
        store(dir, "k1", "[\"c.example\"]");

        assertEquals("[\"c.example\"]", read(dir, "k1"));
        assertNull(read(dir, "k2"));
    }
}
