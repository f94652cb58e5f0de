package com.zenralix.doubleagent.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/** The dex files of a vdex, as DAPackageManager's vdexParse takes them out before recompiling. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Vdex2DexUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A dex stand-in of the given size: its header's file_size (offset 32) says how long it is. */
    private static byte[] dex(int size, byte fill) {
        byte[] dex = new byte[size];
        Arrays.fill(dex, fill);
        ByteBuffer.wrap(dex).order(ByteOrder.LITTLE_ENDIAN).putInt(32, size);
        return dex;
    }

    /** An O vdex (version 006) holding the dex files, with the given quickening size. */
    private File vdex(int quickening, byte[]... dexes) throws Exception {
        ByteBuffer out = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        out.put("vdex006\0".getBytes("US-ASCII")).putInt(dexes.length).putInt(0).putInt(0).putInt(quickening);
        for (byte[] ignored : dexes) {
            out.putInt(0);
        }
        for (byte[] dex : dexes) {
            out.put(dex);
            while (out.position() % 4 != 0) {
                out.put((byte) 0);
            }
        }
        File file = tmp.newFile();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(out.array(), 0, out.position());
        }
        return file;
    }

    @Test
    public void eachDexComesOutWholeAndTheZipHoldsThem() throws Exception {
        byte[] first = dex(0x72, (byte) 1);
        byte[] second = dex(0x70, (byte) 2);
        File dir = tmp.newFolder();
        assertEquals(2, Vdex2DexUtils.vdex2dex(vdex(0, first, second).getPath(), dir.getPath()));
        assertArrayEquals(first, Files.readAllBytes(new File(dir, "classes.dex").toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(dir, "classes2.dex").toPath()));
        assertEquals(2, Vdex2DexUtils.zipFiles(Arrays.asList(dir.listFiles()), tmp.newFile("oatdex.zip")));
    }

    @Test
    public void quickenedCodeGivesNoDex() throws Exception {
        File dir = tmp.newFolder();
        assertEquals(0, Vdex2DexUtils.vdex2dex(vdex(8, dex(0x70, (byte) 1)).getPath(), dir.getPath()));
        assertEquals(0, dir.list().length);
    }
}
