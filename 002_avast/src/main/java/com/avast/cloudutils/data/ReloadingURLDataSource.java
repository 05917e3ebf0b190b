/*
 * Periodically downloads a URL into memory, keeps the bytes and their MD5, and notifies listeners
 * when the MD5 differs from the last stored one. start schedules load on the executor. load can
 * also be called directly, and the lock makes concurrent loads run one at a time. A changed
 * download replaces the DataSource, content and lastHash and bumps the counters in update before
 * listeners fire, so listeners already see the new content. The date fields and counters record
 * the outcome of attempts for callers to read.
 */
package com.avast.cloudutils.data;

import com.avast.cloudutils.stream.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.actors.threadpool.Arrays;

public class ReloadingURLDataSource implements ReloadingURLDataSourceIface {
    
    private static final Logger             LOGGER = LoggerFactory.getLogger(ReloadingURLDataSource.class);
    
    /**
     * Connect and read timeouts in milliseconds, so a stalled server fails one attempt instead of
     * blocking the load without limit.
     */
    private final int CONNTIMEOUT = 15000;
    private final int READTIMEOUT = 60000;
    
    private DataSource      ds          = null;
    private final String    url;
    private final long      reload;
    private Date            lastUpdate  = null;
    private Date            lastCheckWithSameHash = null;
    private Date            lastError = null;
    
    /**
     * Volatile so threads calling getContent or comparing hashes see arrays stored by the loading
     * thread.
     */
    private volatile byte[] lastHash    = null;
    private volatile byte[] content     = null;
    
    private final ReentrantLock        lock        = new ReentrantLock();
    private final ReentrantLock        initLock    = new ReentrantLock();
    private ScheduledExecutorService   ex          = null;
    private boolean                    ownExecutor = false;

    private ScheduledFuture<?>         sch;
    
    /**
     * Set backed by a ConcurrentHashMap: a listener added twice is held once, and adding or
     * removing during fireDataChange does not break the iteration.
     */
    private Set<DataChangeListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<DataChangeListener, Boolean>());
    private boolean fixedDelay;
    private int errorTimes = 0;     // counter of errors while retrieving resource

    private int updateTimes = 0;    // counter of all updates of resource
    private long totalDownloadTime = 0; // total time spent downloading file
    private long totalProcessTime = 0; // total time spent spent on downloading file and file processing.
    
    public ReloadingURLDataSource(String url, long reloadPeriodMillis){
        this(url, reloadPeriodMillis, false);
    }
    
    /**
     * The pool made here belongs to this instance, which is why ownExecutor lets close shut it
     * down; a pool passed to the other constructor is only left without this task.
     */
    public ReloadingURLDataSource(String url, long reloadPeriodMillis, boolean fixedDelay){
        this(Executors.newScheduledThreadPool(1), url, reloadPeriodMillis, fixedDelay);
        ownExecutor = true;
    }

    public ReloadingURLDataSource(ScheduledExecutorService schExecutor, String url, long reloadPeriodMillis, boolean fixedDelay) {
        this.url = url;
        this.reload = reloadPeriodMillis;
        this.fixedDelay = fixedDelay;
        this.ex = schExecutor;
    }
    
    @Override
    public void addListener(DataChangeListener listener){
        listeners.add(listener);
    }

    @Override
    public void removeListener(DataChangeListener listener){
        listeners.remove(listener);
    }
    
    protected void fireDataChange()
    {
    	// Listeners run on the thread doing the load, while the lock is still held.
    	for (DataChangeListener l: listeners) {
    		l.onDataChange();
    	}
    }

    @Override
    public byte[] getContent() {
        return this.content;
    }
    
    @Override
    public void start()  {    
        initLock.lock();
        
        try{
            Runnable task = new Runnable() {
            	
                @Override
                public void run() {
                    // Every exception is caught here because a periodic task that throws is not
                    // run again by the executor; failures are only counted and dated.
                    try {
                        load();
                    } catch (Exception e) {
                        lastError = new Date();
                        errorTimes++;
                        
                        LOGGER.error("Error loading data, url:{}, reason:{}", ReloadingURLDataSource.this.url , e.getMessage());
                    }
                }
            };

            if(fixedDelay){
                // Fixed delay waits reload milliseconds after each load ends; fixed rate aims at
                // starts reload milliseconds apart. Both begin at once, with zero initial delay.
                sch = ex.scheduleWithFixedDelay(task, 0, reload, TimeUnit.MILLISECONDS);
            }else{
                sch = ex.scheduleAtFixedRate(task, 0, reload, TimeUnit.MILLISECONDS);
            }

        }finally{
            initLock.unlock(); 
        }
    }
    
    @Override
    public void load() throws Exception {
        lock.lock();
        try {           
            long startTime = System.currentTimeMillis();
            
            DataSource newDs = new DataSource();
            URLConnection urlConn = new URL(this.url).openConnection();
            urlConn.setConnectTimeout(CONNTIMEOUT);
            urlConn.setReadTimeout(READTIMEOUT);
            InputStream in = urlConn.getInputStream();
            try {
                newDs.update(in, 2048);
            } finally {
                in.close();
            }
            
            // Download time is added on every successful fetch, changed or not.
            this.totalDownloadTime += (System.currentTimeMillis() - startTime);
            
            byte[] newHash = newDs.getHash("MD5");

            // An empty download gives a null MD5, which update stores as lastHash, so each later
            // load takes this branch again and fires listeners.
            if (lastHash == null) {
                LOGGER.debug("Initial load of " + this.url);
                update(newDs);
                fireDataChange();
                // Processing time is only added when the data changed, so it covers the download
                // plus update and the listener calls.
                totalProcessTime += (System.currentTimeMillis() - startTime);
            } else {               
                if (!Arrays.equals(lastHash, newHash)) {
                    LOGGER.debug("Hash changed for " + this.url);
                    lastHash = newHash;
                    update(newDs);
                    fireDataChange();
                    totalProcessTime += (System.currentTimeMillis() - startTime);
                } else {
                    LOGGER.debug("File " + this.url + " unchanged");
                    lastCheckWithSameHash = new Date();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private void update(DataSource newDs) throws Exception {
        lastUpdate = new Date();
        this.ds = newDs;
        // content is drained from the DataSource stream; the read index is reset afterwards so the
        // same DataSource can be read again from the start.
        this.content = StreamUtils.readStream(this.ds, 2048);
        this.ds.resetReadIndex();
        this.lastHash = this.ds.getHash("MD5");
        
        updateTimes++;
    }

    @Override
    public Date getLastUpdate() {
        return lastUpdate;
    }

    @Override
    public Date getLastCheckWithSameHash() {
        return lastCheckWithSameHash;
    }
    
    @Override
    public Date getLastError(){
        return lastError;
    }

    /**
     * Throws NullPointerException if start() was never called. A scheduler that this instance made
     * itself is shut down too.
     */
    @Override
    public void close() throws IOException {
        // cancel(true) also interrupts a load that is running at the moment.
        sch.cancel(true);
        if (ownExecutor) {
            ex.shutdownNow();
        }
    }

    @Override
    public byte[] getDataHash() {
        
        try {
            // The hash comes from the DataSource set by the last update, so it depends on at least
            // one load having stored data.
            return this.ds.getHash(DataSource.DEFAULT_HASH_ALGORITHM); //the datasource gonna cache this internally
        } catch (NoSuchAlgorithmException ex) {
            LOGGER.warn("Exception getting data hash", ex);
        }
        
        return null;
    }

    @Override
    public int getErrorTimes() {
        return errorTimes;
    }

    @Override
    public int getUpdateTimes() {
        return updateTimes;
    }

    @Override
    public long getTotalDownloadTime() {
        return totalDownloadTime;
    }

    @Override
    public long getTotalProcessTime() {
        return totalProcessTime;
    }
}
