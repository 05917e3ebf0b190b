package com.avast.cloudutils.data;

import java.io.Closeable;
import java.util.Date;

/**
 * Simple class to provide access to an URL that can return a data source and periodically reload the data source from the URL
 * 
 */
public interface ReloadingURLDataSourceIface extends Closeable {
    /**
     * Listeners are called on the loading thread after each change.
     */
    public void addListener(DataChangeListener listener);
    public byte[] getContent();
    public Date getLastCheckWithSameHash();
    public Date getLastError();
    public Date getLastUpdate();

    /**
     * Counter of errors during source parsings.
     * @return number of errors during data source data parsing
     */
    public int getErrorTimes();

    /**
     * Counter of source file updates.
     * @return number of updates/source file
     */
    public int getUpdateTimes();
    
    /**
     * @return data hashs - should be MD5 hash
     */
    public byte[] getDataHash();
    
    /**
     * Performs one fetch immediately on the caller's thread.
     */
    public void load() throws Exception;
    public void removeListener(DataChangeListener listener);
    /**
     * Begins periodic reloading, with the first run scheduled at once.
     */
    public void start();

    /**
     * Total time of spent on downloading file
     *
     * @return total time spent on downloading file
     */
    public long getTotalDownloadTime();

    /**
     * Total time spent spent on downloading file and file processing.
     *
     * @return total time spent spent on downloading file and file processing.
     */
    public long getTotalProcessTime();

}
