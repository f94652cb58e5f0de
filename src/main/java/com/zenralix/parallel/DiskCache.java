package com.zenralix.parallel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One file per key in a directory. An edit writes a temporary file that replaces the entry only
 * on commit, so a reader sees the old value or the new one, never a part.
 */
public final class DiskCache {

    private final File directory;

    private DiskCache(File directory) {
        this.directory = directory;
    }

    public static DiskCache open(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        return new DiskCache(directory);
    }

    public Editor edit(String key) {
        return new Editor(new File(directory, key));
    }

    /**
     * The stored value, or null when there is none.
     */
    public Snapshot get(String key) throws FileNotFoundException {
        File file = new File(directory, key);
        return file.isFile() ? new Snapshot(new FileInputStream(file)) : null;
    }

    /**
     * Commits are written through, so there is nothing left to write.
     */
    public void flush() {
    }

    public static final class Editor {
        private final File file;
        private final File temp;
        private OutputStream out;

        Editor(File file) {
            this.file = file;
            temp = new File(file.getPath() + ".tmp");
        }

        public OutputStream newOutputStream() throws FileNotFoundException {
            out = new FileOutputStream(temp);
            return out;
        }

        /**
         * Closes the stream and puts what was written in place of the entry.
         */
        public void commit() throws IOException {
            if (out != null) {
                out.close();
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("cannot commit " + file);
            }
        }
    }

    public static final class Snapshot {
        private final InputStream in;

        Snapshot(InputStream in) {
            this.in = in;
        }

        public InputStream getInputStream() {
            return in;
        }

        public void close() throws IOException {
            in.close();
        }
    }
}
