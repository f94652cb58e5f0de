/*
 * Locates the .vdex file that sits beside a given oat-like file and reads the whole file into
 * memory once, on demand. The constructor derives the path, and getVdex loads the file on its
 * first call and caches the bytes, or null, for later calls.
 */
package com.zenralix.doubleagent.service.parser.oat;

import com.zenralix.doubleagent.client.MachineUtils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class VdexProvider {
    private static final String TAG = "VdexProvider";
    private final File vdexFile;
    private byte[] buf = null;
    private boolean loadedVdex = false;

    /**
     * Example: /data/app/base.odex gives /data/app/base.vdex, and a.b.oat gives a.b.vdex, because
     * only the last extension is stripped.
     */
    public VdexProvider(File oatLikeFile) {
        File parent = oatLikeFile.getAbsoluteFile().getParentFile();
        String name = getNameWithoutExtension(oatLikeFile.getName());
        vdexFile = new File(parent, name + ".vdex");
    }

    public byte[] getVdex() {
        // loadedVdex is also set when the platform check fails or the file is absent, so later
        // calls return null without looking again. A read error returns before the flag is set, so
        // the next call retries.
        if (!loadedVdex) {
            if (MachineUtils.isAndroid_O() && vdexFile.exists()) {
                FileInputStream is = null;
                FileChannel fc = null;
                try {
                    is = new FileInputStream(vdexFile);
                    fc = is.getChannel();
                    // The whole file is mapped read-only and copied into a heap array, so the
                    // returned bytes stay usable after the channel is closed below.
                    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                    buf = new byte[bb.remaining()];
                    bb.get(buf, 0, buf.length);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to read vdex file " + vdexFile, e);
                    buf = null;
                    return null;
                } finally {
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (Exception e) {}
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {}
                    }
                }
            }
            loadedVdex = true;
        }
        return buf;
    }

    private String getNameWithoutExtension(String name) {
        int extensionIndex = name.lastIndexOf('.');
        // lastIndexOf gives -1 when there is no dot, and then the full name is kept. A name such
        // as ".x" yields an empty base name.
        return extensionIndex != -1 ? name.substring(0, extensionIndex) : name;
    }

}
