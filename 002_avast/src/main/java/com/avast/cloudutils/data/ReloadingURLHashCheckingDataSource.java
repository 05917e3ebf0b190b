/*
 * Polls a small hash resource on a schedule and downloads the large data resource only when the
 * hash resource's bytes change. Both sides are ReloadingURLDataSource instances, but only hashSrc
 * is started. dataSrc is loaded from a listener that start attaches to hashSrc, after which this
 * object's own listeners are told. Getters mostly forward to dataSrc, while error counts combine
 * hashSrc failures with failures of those triggered reloads. hashMatch lets callers compare the
 * hex hash published in the hash resource with the MD5 of the data actually held.
 */
package com.avast.cloudutils.data;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads files specified by their URL and checks their hashes<br>
 * <p/>
 * If loads the source data only when hash data changed.
 */
public class ReloadingURLHashCheckingDataSource implements ReloadingURLDataSourceIface {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReloadingURLHashCheckingDataSource.class);        
    
    private final ReloadingURLDataSource dataSrc;
    private final ReloadingURLDataSource hashSrc;
    private Set<DataChangeListener> listeners = new CopyOnWriteArraySet<DataChangeListener>();
    private final AtomicInteger errorTimes = new AtomicInteger(0);
    
    /**
     * Counts hash changes that triggered a data reload, including ones whose reload then failed.
     */
    protected AtomicLong reloadCounter = new AtomicLong(0);
    
    public ReloadingURLHashCheckingDataSource(String dataUrl, String hashUrl, long reloadPeriodMillis){
       this(dataUrl, hashUrl, reloadPeriodMillis, false);
    }

    /**
     * Each inner source gets a scheduler of its own here, but start schedules only the hash side.
     */
    public ReloadingURLHashCheckingDataSource(String dataUrl, String hashUrl, long reloadPeriodMillis, boolean fixedDelay) {
        
        dataSrc = new ReloadingURLDataSource(dataUrl, reloadPeriodMillis, fixedDelay);
        hashSrc = new ReloadingURLDataSource(hashUrl, reloadPeriodMillis, fixedDelay);
    }
    
    public ReloadingURLHashCheckingDataSource(ScheduledExecutorService schExecutor, String dataUrl, String hashUrl, long reloadPeriodMillis, boolean fixedDelay) {
        dataSrc = new ReloadingURLDataSource(schExecutor, dataUrl, reloadPeriodMillis, fixedDelay);
        hashSrc = new ReloadingURLDataSource(schExecutor, hashUrl, reloadPeriodMillis, fixedDelay);
    }
    
    
    @Override
    public void addListener(DataChangeListener listener) {        
        listeners.add(listener);
    }
    
    public boolean hashMatch(){
        try{
            byte[] expectedHash = getExpectedHash();
            byte[] currentHash = getDataHash();
            
            // Arrays.equals also yields true when both sides are null.
            return Arrays.equals(expectedHash, currentHash);
        }catch(Exception ex){
            // Any exception, such as hash text that is not valid hex, is logged and counted as a
            // mismatch.
            LOGGER.error("Error getting hash!", ex);
        }
        
        return false;
    }
    
    public byte[] getExpectedHash() throws Exception{
        byte[] hashData = hashSrc.getContent();
        if(hashData != null){
            // The text is trimmed so a trailing newline does not break decoding; for example the
            // text 0a1b followed by a newline becomes the two bytes 0x0a and 0x1b.
            String hash = new String(hashData, "UTF-8").trim();
            return Hex.decodeHex(hash.toCharArray());
        }
        
        return null;
    }
    
    @Override
    public byte[] getContent() {
        return dataSrc.getContent();
    }

    @Override
    public Date getLastCheckWithSameHash() {
        return hashSrc.getLastCheckWithSameHash();
    }

    @Override
    public Date getLastError() {
        return dataSrc.getLastError();
    }

    @Override
    public Date getLastUpdate() {
        return dataSrc.getLastUpdate();
    }

    @Override
    public void load() throws Exception {
        // Reloads the data directly, without checking the hash and without notifying this object's
        // listeners.
        dataSrc.load();
    }

    @Override
    public void removeListener(DataChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void start() {
                
        hashSrc.addListener(new DataChangeListener(){

            // Runs on whichever thread loaded hashSrc: the caller of start for the first load, the
            // scheduler afterwards.
            @Override
            public void onDataChange() {
                LOGGER.debug("Hash data changed, getting fresh data");
                
                reloadCounter.incrementAndGet();
                
                try{
                    dataSrc.load();
                    //fire data change again after successfull reload
                    for(DataChangeListener dcl: listeners){
                        // Listeners are told only after dataSrc.load returned without throwing.
                        dcl.onDataChange();
                    }
                }catch(Exception ex){
                    LOGGER.error("Error reloading data source after hash changed: {}", ex);
                    errorTimes.incrementAndGet();

                }
                
            }
        });
        
        try {
            // This first load runs on the calling thread; hashSrc has no previous hash yet, so a
            // successful first load always fires the listener and the data is fetched before start
            // returns.
            hashSrc.load();
        } catch (Exception ex) {
            this.errorTimes.incrementAndGet();
            LOGGER.error("Error loading hash data: {}", ex);
        }        
        
        //we stard hash source as last
        hashSrc.start();
    }

    @Override
    public void close() throws IOException {
        // Only hashSrc is closed; it is the source start schedules.
        hashSrc.close();
    }

    @Override
    public byte[] getDataHash() {
        return dataSrc.getDataHash();
    }

    public long getSrcDbReloadTimes(){
        return this.reloadCounter.get();
    }

    /**
     * Counter of errors during source parsings.
     * @return number of errors during data source data parsing
     */
    @Override
    public int getErrorTimes() {
        // dataSrc's own counter is left out because its failures surface in the listener above and
        // land in errorTimes.
        return this.hashSrc.getErrorTimes() + this.errorTimes.get();
    }

    @Override
    public int getUpdateTimes() {
        return this.dataSrc.getUpdateTimes();
    }

    /**
     * Total time of spent on downloading file
     *
     * @return total time spent on downloading file
     */
    @Override
    public long getTotalDownloadTime() {
        return this.dataSrc.getTotalDownloadTime();
    }

    /**
     * Total time spent spent on downloading file and file processing.
     *
     * @return total time spent spent on downloading file and file processing.
     */
    @Override
    public long getTotalProcessTime() {
        return this.dataSrc.getTotalProcessTime();
    }
}
