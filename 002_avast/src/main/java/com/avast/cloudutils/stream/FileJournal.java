/*
 * Writes each input stream to its own new file in an output directory, named prefix + id +
 * postfix, where the id comes from a supplied function. write first copies the data into a sibling
 * file whose name starts with '~', and renames it to the final name only after the copy completes.
 * A file under a final name therefore holds the whole stream. createFile keeps asking the id
 * function until it yields a name not yet on disk, giving up after maxWaitForIdMs.
 */
package com.avast.cloudutils.stream;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileJournal {
    private static Logger LOGGER = LoggerFactory.getLogger(FileJournal.class);

    /**
     * Ids are millisecond timestamps, so a second write in the same millisecond finds the name
     * taken and waits for the clock to move on.
     */
    public static final Function<FileJournal, String> TIMESTAMP_ID_PROVIDER = new Function<FileJournal, String>() {
        @Override public String apply(final @Nullable FileJournal input) {
            return "" + System.currentTimeMillis();
        }
    };
    private final File outputRootDir;
    private final Function<FileJournal, String> fileIdFn;
    private final String prefix;
    private final String postfix;
    private long maxWaitForIdMs = 5000;

    public FileJournal(final String outputRoot, final String prefix, final String postfix, final Function<FileJournal, String> fileIdFn) {
        this(new File(outputRoot), prefix, postfix, fileIdFn);

    }

    public FileJournal(final File outputRoot, final String prefix, final String postfix, final Function<FileJournal, String> fileIdFn) {
        Preconditions.checkNotNull(outputRoot);
        Preconditions.checkNotNull(fileIdFn);
        this.outputRootDir = outputRoot;
        if (!outputRootDir.exists()) {
            // Also creates any missing parent directories.
            outputRootDir.mkdirs();
        }
        this.fileIdFn = fileIdFn;
        // A null prefix or postfix becomes empty, so the name is just the id.
        this.prefix = prefix == null ? "" : prefix;
        this.postfix = postfix == null ? "" : postfix;
    }

    public File getOutputRoot() {
        return outputRootDir;
    }

    public void write(final InputStream dataStream) throws Exception {
        File file = createFile();
        final File tmpFile = new File(outputRootDir, '~' + file.getName());
        final FileOutputStream outputStream = new FileOutputStream(tmpFile);
        try {
            ByteStreams.copy(dataStream, outputStream);
            outputStream.close();
            // renameTo reports failure by returning false rather than throwing, so that case
            // becomes an IOException, and the '~' file stays on disk.
            if (!tmpFile.renameTo(file)) {
                throw new IOException("Cannot rename the temporary file to " + file.getAbsolutePath());
            }
        } finally {
            outputStream.close();
        }
    }

    File createFile() {
        long beginTs = System.currentTimeMillis();
        // Example: with prefix "log-", postfix ".bin" and an id of 1000, the name is log-1000.bin.
        // If that file exists, the loop sleeps 1 ms and asks again, and throws once more than
        // maxWaitForIdMs has passed since the first try.
        while (true) {
            String fileName = prefix + fileIdFn.apply(this) + postfix;
            File file = new File(outputRootDir, fileName);
            if (!file.exists()) {
                return file;
            }
            long deltaMs = System.currentTimeMillis() - beginTs;
            if (deltaMs > maxWaitForIdMs) {
                throw new RuntimeException("Timeout for crating a unique file expired");
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                LOGGER.error("Interrupted pause", e);
                // Restores the interrupt flag before failing, so code further up can still see it.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted while waiting for a unique file name", e);
            }
        }
    }

    public long getMaxWaitForIdMs() {
        return maxWaitForIdMs;
    }

    /**
     * A negative value makes the first taken name fail at once.
     */
    public void setMaxWaitForIdMs(long maxWaitForIdMs) {
        this.maxWaitForIdMs = maxWaitForIdMs;
    }
}
