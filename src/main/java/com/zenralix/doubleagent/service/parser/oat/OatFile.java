package com.zenralix.doubleagent.service.parser.oat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Reads ART's compiled dex files (.oat/.odex: an ELF file whose page-aligned "oatdata" begins
 * with the "oat\n" header, followed by the header's key-value store and the dex files it holds).
 */
public class OatFile {
    private static final int PAGE_SIZE = 4096;
    private static final byte[] OAT_MAGIC = "oat\n".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] DEX_MAGIC = "dex\n0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] COMMAND_LINE_KEY = "dex2oat-cmdline\0".getBytes(StandardCharsets.US_ASCII);
    /**
     * The key-value store sits in the oat header, well inside this many bytes of it.
     */
    private static final int HEADER_SEARCH_LIMIT = 64 * 1024;
    private static final int DEX_HEADER_SIZE = 0x70;
    private static final int DEX_FILE_SIZE_OFFSET = 0x20;

    private static byte[] read(File file) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            byte[] data = new byte[(int) in.length()];
            in.readFully(data);
            return data;
        } finally {
            in.close();
        }
    }

    private static boolean matches(byte[] data, int offset, byte[] pattern) {
        if (offset < 0 || offset + pattern.length > data.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (data[offset + i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }

    private static int findOatData(byte[] data) {
        for (int offset = 0; offset + OAT_MAGIC.length <= data.length; offset += PAGE_SIZE) {
            if (matches(data, offset, OAT_MAGIC)) {
                return offset;
            }
        }
        return -1;
    }

    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }

    /**
     * The dex2oat command line the file was compiled with (its filter tells how), or null when the
     * file is not an oat file or does not record one.
     */
    public static String getCommandLine(File oatFile) {
        try {
            byte[] data = read(oatFile);
            int oatData = findOatData(data);
            if (oatData < 0) {
                return null;
            }
            int end = Math.min(data.length, oatData + HEADER_SEARCH_LIMIT);
            for (int i = oatData; i + COMMAND_LINE_KEY.length <= end; i++) {
                if (matches(data, i, COMMAND_LINE_KEY)) {
                    int start = i + COMMAND_LINE_KEY.length;
                    int stop = start;
                    while (stop < data.length && data[stop] != 0) {
                        stop++;
                    }
                    return new String(data, start, stop - start, StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the dex files that the oat file holds to targetDir/oatdex.zip (classes.dex,
     * classes2.dex, ...) and returns how many there were: 0 when none, -1 when it could not be
     * read or written.
     */
    public static int oat2dex(File oatFile, File targetDir) {
        try {
            byte[] data = read(oatFile);
            int oatData = findOatData(data);
            if (oatData < 0) {
                return 0;
            }
            int count = 0;
            ZipOutputStream zip = null;
            try {
                int offset = oatData + OAT_MAGIC.length;
                while (offset + DEX_HEADER_SIZE <= data.length) {
                    int size = matches(data, offset, DEX_MAGIC) ? readInt(data, offset + DEX_FILE_SIZE_OFFSET) : 0;
                    if (size < DEX_HEADER_SIZE || offset + size > data.length) {
                        offset += 4;
                        continue;
                    }
                    if (zip == null) {
                        targetDir.mkdirs();
                        zip = new ZipOutputStream(new FileOutputStream(new File(targetDir, "oatdex.zip")));
                    }
                    count++;
                    zip.putNextEntry(new ZipEntry(count == 1 ? "classes.dex" : "classes" + count + ".dex"));
                    zip.write(data, offset, size);
                    zip.closeEntry();
                    offset += (size + 3) & ~3;
                }
            } finally {
                if (zip != null) {
                    zip.close();
                }
            }
            return count;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
