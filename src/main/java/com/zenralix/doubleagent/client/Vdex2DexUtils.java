package com.zenralix.doubleagent.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Takes the dex files out of a vdex file (the verified dex container of O and P) so they can be
 * compiled again. Dex files with quickened code would need their instructions restored first,
 * which is not done here: such a vdex gives no dex.
 */
public class Vdex2DexUtils {
    /**
     * Writes classes.dex, classes2.dex, ... into outputDir. Returns how many were written; 0 when
     * the file is no vdex of version 006, 010 or 019, holds quickened code, or can't be read.
     */
    public static int vdex2dex(String vdexPath, String outputDir) {
        try (RandomAccessFile file = new RandomAccessFile(vdexPath, "r")) {
            byte[] data = new byte[(int) file.length()];
            file.readFully(data);
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            String magic = new String(data, 0, 4, "US-ASCII");
            String version = new String(data, 4, 3, "US-ASCII");
            int count;
            int offset;
            int quickeningSize;
            if (!"vdex".equals(magic)) {
                return 0;
            } else if ("006".equals(version) || "010".equals(version)) {
                // magic, version, dex count, dex size, verifier deps size, quickening size, checksums
                count = buffer.getInt(8);
                quickeningSize = buffer.getInt(20);
                offset = 24 + 4 * count;
            } else if ("019".equals(version)) {
                // magic, deps version, dex section version, dex count, deps size, checksums, then
                // (dex size, shared data size, quickening size) when there is a dex section
                if (!"002".equals(new String(data, 8, 3, "US-ASCII"))) {
                    return 0;
                }
                count = buffer.getInt(12);
                int section = 20 + 4 * count;
                quickeningSize = buffer.getInt(section + 8);
                offset = section + 12 + 4;
            } else {
                return 0;
            }
            if (quickeningSize != 0) {
                return 0;
            }
            for (int i = 0; i < count; i++) {
                int size = buffer.getInt(offset + 32);
                File dex = new File(outputDir, i == 0 ? "classes.dex" : "classes" + (i + 1) + ".dex");
                try (FileOutputStream out = new FileOutputStream(dex)) {
                    out.write(data, offset, size);
                }
                offset = (offset + size + 3) & ~3;
                if ("019".equals(version)) {
                    offset += 4;
                }
            }
            return count;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /**
     * Stores the files at the top of a zip under their names. Returns how many were stored; 0 on
     * failure.
     */
    public static int zipFiles(List<File> files, File zipFile) {
        byte[] chunk = new byte[64 * 1024];
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (FileInputStream in = new FileInputStream(file)) {
                    for (int n; (n = in.read(chunk)) > 0; ) {
                        zip.write(chunk, 0, n);
                    }
                }
                zip.closeEntry();
            }
            return files.size();
        } catch (IOException e) {
            return 0;
        }
    }
}
