package com.evririo.magazinesdk.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Small disk cache keeping each entry as a file named by its key in one directory. An entry is
 * written to a temporary file and renamed to its key on commit, so a stored entry is always
 * complete and is found again by a later {@link #open(File)} of the same directory.
 */
public final class DiskLruCache {

    private static final String TEMP_SUFFIX = ".tmp";

    private final File directory;

    /**
     * Keys with an edit in progress; a second edit of such a key gets no editor.
     */
    private final Set<String> editing = new HashSet<>();

    private DiskLruCache(File directory) {
        this.directory = directory;
    }

    /**
     * Opens the cache in the given directory, creating it when missing. Temporary files left by
     * edits that never finished are removed.
     *
     * @throws IOException if the directory cannot be created
     */
    public static DiskLruCache open(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cache directory cannot be created: " + directory);
        }
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(TEMP_SUFFIX)) {
                    file.delete();
                }
            }
        }
        return new DiskLruCache(directory);
    }

    /**
     * @return the file of the stored entry, or null if there is none for this key
     */
    public synchronized File get(String key) throws IOException {
        File file = new File(directory, key);
        return file.isFile() ? file : null;
    }

    /**
     * @return an editor for the entry, or null if another edit of it is in progress
     */
    public synchronized Editor edit(String key) {
        if (!editing.add(key)) {
            return null;
        }
        return new Editor(key);
    }

    /**
     * Entries are written through and renamed on commit, so there is nothing left to write.
     */
    public void flush() throws IOException {
    }

    /**
     * The cache holds no open files between edits, so it is never closed.
     */
    public boolean isClosed() {
        return false;
    }

    private synchronized void endEdit(String key) {
        editing.remove(key);
    }

    /**
     * Writes one entry; the entry appears under its key only when {@link #commit()} succeeds.
     */
    public final class Editor {
        private final String key;
        private final File tempFile;
        private OutputStream stream;

        private Editor(String key) {
            this.key = key;
            this.tempFile = new File(directory, key + TEMP_SUFFIX);
        }

        public OutputStream newOutputStream() throws IOException {
            stream = new FileOutputStream(tempFile);
            return stream;
        }

        /**
         * Closes the written stream and renames the temporary file to the entry's key.
         */
        public void commit() throws IOException {
            try {
                if (stream != null) {
                    stream.close();
                }
                if (!tempFile.renameTo(new File(directory, key))) {
                    throw new IOException("Cache entry cannot be committed: " + key);
                }
            } finally {
                endEdit(key);
            }
        }

        /**
         * Drops what was written; the entry stays as it was before the edit.
         */
        public void abort() throws IOException {
            try {
                if (stream != null) {
                    stream.close();
                }
            } finally {
                tempFile.delete();
                endEdit(key);
            }
        }
    }
}
