/*
 * Binder service, registered under "persistent", that keeps a byte block and an OEM-unlock flag in
 * a single file. Each operation reads the whole file into a PersistentStorageConfig, changes or
 * reads one field, and where it changed something writes the whole config back. Every public
 * method except getMaximumDataBlockSize synchronizes on the instance, so these read-modify-write
 * sequences never interleave. If the file is missing or cannot be parsed, readConfiguration yields
 * a config with the flag false and no data.
 */
package com.zenralix.doubleagent.service;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenralix.doubleagent.client.LocalPackageService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DAPersistentStorage extends IDAPersistentStorage.Stub {
    /**
     * 1024 * 1024 * 2 = 2097152 bytes (2 MiB), the value that getMaximumDataBlockSize returns.
     */
    private static final long MAX_DATA_BLOCK_SIZE = 1024 * 1024 * 2;
    private static final String CONFIG_FILE = "persistent.ini";

    private Context mContext;
    private File mConfigFile;

    public DAPersistentStorage(DAServiceManager manager, Context context) {
        mContext = context;
        mConfigFile = LocalPackageService.getConfigPath(CONFIG_FILE);
        manager.registerService("persistent", this);
    }

    @Override
    public int write(byte[] bytes) {
        synchronized (DAPersistentStorage.this) {
            PersistentStorageConfig config = readConfiguration();
            config.datablock = bytes;
            writeConfiguration(config);
            // Returns the length stored, or 0 for null; a null argument clears the block just as
            // wipe does.
            return bytes != null ? bytes.length : 0;
        }
    }

    @Override
    public byte[] read() {
        synchronized (DAPersistentStorage.this) {
            PersistentStorageConfig config = readConfiguration();
            return config.datablock;
        }
    }

    @Override
    public void wipe() {
        synchronized (DAPersistentStorage.this) {
            PersistentStorageConfig config = readConfiguration();
            // Clears only the data block; the OEM-unlock flag is read and written back unchanged.
            config.datablock = null;
            writeConfiguration(config);
        }
    }

    @Override
    public int getDataBlockSize() {
        synchronized (DAPersistentStorage.this) {
            PersistentStorageConfig config = readConfiguration();
            return config.datablock != null ? config.datablock.length : 0;
        }
    }

    @Override
    public long getMaximumDataBlockSize() {
        return MAX_DATA_BLOCK_SIZE;
    }

    @Override
    public void setOemUnlockEnabled(boolean b) {
        synchronized (DAPersistentStorage.this) {
            PersistentStorageConfig config = readConfiguration();
            config.oemUnlockEnabled = b;
            writeConfiguration(config);
        }
    }

    @Override
    public boolean getOemUnlockEnabled() {
        synchronized (DAPersistentStorage.this) {
            PersistentStorageConfig config = readConfiguration();
            return config.oemUnlockEnabled;
        }
    }

    /**
     * An I/O error is printed and parsing goes on with whatever bytes were read, possibly none.
     * Any exception while parsing falls through to the default config (false, null).
     */
    private PersistentStorageConfig readConfiguration() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (FileInputStream fileInputStream = new FileInputStream(mConfigFile)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = fileInputStream.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Parcel parcel = Parcel.obtain();
        try {
            byte[] bytes = output.toByteArray();
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data, so it must be reset to 0
            // before the config is read.
            parcel.setDataPosition(0);
            PersistentStorageConfig config = PersistentStorageConfig.CREATOR.createFromParcel(parcel);

            return config;
        } catch (Exception e) {
        } finally {
            // Runs on both the return and the exception path, so the obtained Parcel is always
            // recycled.
            parcel.recycle();
        }

        return new PersistentStorageConfig(false, null);
    }

    /**
     * FileOutputStream opened this way truncates the file, so each call replaces the whole file.
     * Exceptions are printed and swallowed, so callers such as write still return normally when
     * the save fails.
     */
    private void writeConfiguration(PersistentStorageConfig config) {
        Parcel parcel = Parcel.obtain();
        try {
            config.writeToParcel(parcel, 0);
            try (FileOutputStream fileOutputStream = new FileOutputStream(mConfigFile)) {
                fileOutputStream.write(parcel.marshall());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
    }


    /**
     * Parcel layout is one byte for the flag (1 or 0), then the byte array; writeByteArray and
     * createByteArray carry null as a length of -1, so a null block survives a round trip.
     */
    public static class PersistentStorageConfig implements Parcelable {
        public boolean oemUnlockEnabled;
        public byte[] datablock;

        public PersistentStorageConfig(boolean oemUnlockEnabled, byte[] datablock) {
            this.oemUnlockEnabled = oemUnlockEnabled;
            this.datablock = datablock;
        }

        protected PersistentStorageConfig(Parcel in) {
            // Must read in the same order writeToParcel writes: the flag byte first, then the
            // array.
            oemUnlockEnabled = in.readByte() != 0;
            datablock = in.createByteArray();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (oemUnlockEnabled ? 1 : 0));
            dest.writeByteArray(datablock);
        }

        public static final Creator<PersistentStorageConfig> CREATOR = new Creator<PersistentStorageConfig>() {
            @Override
            public PersistentStorageConfig createFromParcel(Parcel in) {
                return new PersistentStorageConfig(in);
            }

            @Override
            public PersistentStorageConfig[] newArray(int size) {
                return new PersistentStorageConfig[size];
            }
        };
    }
}
