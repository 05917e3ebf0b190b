package com.avast.cloudutils.cache;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializes objects to a file, one after another. 
 * 
 *
 * @param <ENTRY> type of entries
 */
public abstract class FileSpiller<ENTRY> {

    protected static interface Appender<E> extends Closeable {
        void append(E entry) throws IOException;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(FileSpiller.class.getName());

    private final String filePath;
    
    /**
     * Construct
     * @param filePath path filePath prefix with the absolute directory path and the file name prefix
     */
    protected FileSpiller(String filePath) {
        this.filePath = filePath;
    }
    
    /**
     * Writes all entries to a new dump file.
     * @param iterable entries to write
     */
    public void spillToFile(Iterable<ENTRY> iterable) {
        Appender<ENTRY> appender = null;
        try {
            String dumpFileName = getDumpFileName();
            appender = createAppender(dumpFileName);
            for (ENTRY entry : iterable) {
                appender.append(entry);
            }
            // Closed here so buffered data is flushed before success is logged; on failure the
            // catch closes it instead.
            appender.close();
            LOGGER.info("Spilled to file: {}", dumpFileName);
        } catch (Throwable e) {
            if (appender != null) {
                try {
                    appender.close();
                } catch (IOException e1) {
                    LOGGER.error("Cannot close dump writer", e1);
                }
            }
            LOGGER.error("Cannot write to dump file", e);
        }
    }

    protected abstract Appender<ENTRY> createAppender(String filePath) throws IOException;

    private String getDumpFileName() {
        // The current time in milliseconds is appended directly to the prefix, so two spills in
        // the same millisecond target the same name.
        return filePath + System.currentTimeMillis();
    }
}
