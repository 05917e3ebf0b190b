package com.avast.cloudutils.col;

import com.avast.cloudutils.stream.FileJournal;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent queue storing each element in its own file inside the queue root directory.
 * Element data is loaded during poll() only when requested, to allow quick queue swallow.
 *
 */
public class FileQueue {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileQueue.class);
    static final String QUEUE_ELEMENT_FILE_PREFIX = "new";

    private final File queueRootDir;
    private final FileJournal journal;


    /**
     * Queue element.
     */
    public class Element {
        private final byte[] elementData;
        private final File elementFile;

        /**
         * @param elementData lazy loaded element data
         * @param elementFile file containing element
         */
        public Element(byte[] elementData, File elementFile) {
            this.elementData = elementData;
            this.elementFile = elementFile;
        }

        /**
         * @return lazy loaded element data, NULL if loadData was false in poll method
         */
        public byte[] getElementData() {
            return elementData;
        }

        /**
         * Acknowledges the element
         *
         * @param isolate true isolates file (rename), false removes file
         * @return isolated file
         *
         * @throws IOException
         */
        public File acknowledge(boolean isolate) throws Exception {
            if (isolate == false) {
                if (elementFile.delete() == false) {
                    throw new IOException("Cannot delete element file " + elementFile);
                }
                return null;
            } else {
                // Isolated files get the "isolated-" prefix, so findFirstFile and size, which
                // match only the "new" prefix, skip them from then on.
                File isolated = new File(elementFile.getParent(), "isolated-" + elementFile.getName());
                if (elementFile.renameTo(isolated) == false) {
                    throw new IOException("Cannot isolate (rename) element file " + elementFile);
                }

                return isolated;
            }

        }


    }

    /**
     * Create new instance of file queue.
	 *
     * @param queueRootDir queue root dir name
     */
    public FileQueue(String queueRootDir) {
        this(new File(queueRootDir));
    }

    /**
     * Create new instance of file queue.
	 *
     * @param queueRootDir queue root dir
     */
    public FileQueue(File queueRootDir) {
        this.queueRootDir = queueRootDir;
        this.journal = new FileJournal(this.queueRootDir, QUEUE_ELEMENT_FILE_PREFIX, "", FileJournal.TIMESTAMP_ID_PROVIDER);
    }

    /**
     * Adds an element into queue
     * @param data element data
     */
    public synchronized void put(byte[] data)  throws Exception{
        journal.write(new ByteArrayInputStream(data));
    }

    /**
     * Returns the oldest element without removing it; the file stays in the queue until
     * acknowledge is called, so polling again without acknowledging returns the same element.
     */
    public synchronized Element poll(boolean loadData) throws Exception{
        long tsTotal = System.currentTimeMillis();

        File firstFile;
        long tsFind = tsTotal;
        String firstFileName = findFirstFile();
        // An empty queue returns null rather than waiting.
        if (firstFileName == null) {
            return null;
        }
        tsFind = System.currentTimeMillis() - tsFind;
        firstFile = new File(queueRootDir, firstFileName);
        byte[] elementData;
        // With loadData false only the file handle is returned, which keeps polling cheap when the
        // content is not needed.
        if (loadData) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Files.copy(firstFile, bos);
            bos.close();
            elementData = bos.toByteArray();
        } else {
            elementData = null;
        }

        tsTotal = System.currentTimeMillis() - tsTotal;
        LOGGER.debug("Entry file found and loaded in {}/{}", tsFind, tsTotal);
        return new Element(elementData, firstFile);
    }

    /**
     * Removes all elements in queue. Can be used for example to clean the queue after long downtime, if it makes no sense to upload all collected data.
     */
    public void swallow() throws Exception{
        int c = 0;
        while (true) {
            String firstFile = findFirstFile();
            if (firstFile == null) {
                LOGGER.info("*** Swallowed remaining {} elements", c);
                return;
            }

            // A file that cannot be deleted stays the oldest one, so swallowing stops there.
            if (new File(queueRootDir, firstFile).delete() == false) {
                LOGGER.warn("Cannot delete queue file {}", firstFile);
                throw new IOException("Cannot delete queue file " + firstFile);
            }

            c++;
        }
    }


    public synchronized int size(){
        final AtomicInteger counter = new AtomicInteger();
        // The filter always returns false so that list builds no array; the names are only
        // counted.
        queueRootDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.startsWith(QUEUE_ELEMENT_FILE_PREFIX))
                    counter.incrementAndGet();
                return false;
            }
        });
        return counter.intValue();
    }

    /**
     * Scans the whole directory on each call, so cost grows with queue length.
     */
    private String findFirstFile(){
        final AtomicReference<String> firstFileName = new AtomicReference<String>();
        queueRootDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.startsWith(QUEUE_ELEMENT_FILE_PREFIX)) {
                    if (firstFileName.get() == null) {
                        firstFileName.set(name);
                    } else if (name.compareTo(firstFileName.get()) < 0) {
                        // Order relies on the journal's timestamp-based names sorting lexically in
                        // creation order.
                        firstFileName.set(name); // lowest name is the oldest element
                    }
                }
                return false;
            }
        });

        return firstFileName.get();

    }



}
