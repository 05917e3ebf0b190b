/*
 * Collects Cassandra Thrift mutations per row key and column family in memory and hands the whole
 * map to a Committer once the number of buffered mutations passes a threshold, or whenever flush
 * is called. Puts for a key that is already cached are merged into the existing per-family lists.
 * The counter and the cache are reset together after each commit or flush.
 */
package com.avast.cloudutils.cassandraClient;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.Mutation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchMutation extends Committer{
    
    private final int commitThreshold;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchMutation.class);
    
    /**
     * The cache is keyed by ByteBuffer, whose equals and hashCode depend on the remaining bytes,
     * so a key buffer must keep its position while it is cached.
     */
    private final Map<ByteBuffer, Map<String, List<Mutation>>> cache;
    
    private final AtomicInteger putCounter = new AtomicInteger();
    
    public BatchMutation(int commitThreshold){
        this.commitThreshold = commitThreshold;
        cache = new HashMap<ByteBuffer, Map<String, List<Mutation>>>();        
    }
    
    public void clear() {
        cache.clear();
        putCounter.set(0);
    }
    
    private int countMutations(Map<String, List<Mutation>> job){
        int cnt=0;
        for( Map.Entry<String, List<Mutation>> entry : job.entrySet()){
            cnt +=entry.getValue().size();
        }
        return cnt;
    }  
    
    public void put(ByteBuffer key, Map<String, List<Mutation>> job, Cassandra.Client client) throws Exception{
        put(key, job, this, client);
    }

    public void put(ByteBuffer key, Map<String, List<Mutation>> job, Committer committer, Cassandra.Client client) throws Exception {
        Map<String, List<Mutation>> oldJob = cache.get(key);
        if(oldJob != null){
            for (Map.Entry<String, List<Mutation>> entry : job.entrySet()) {
                List<Mutation> oldMutations = oldJob.get(entry.getKey());
                if(oldMutations != null){
                    oldMutations.addAll( entry.getValue());
                }else{
                    oldJob.put( entry.getKey(), entry.getValue());
                }
            }
        }else{
            // The caller's map is stored as is, so later puts for the same key append into the
            // caller's own lists.
            cache.put(key, job);
        }        
        putCounter.addAndGet( countMutations(job));
        LOGGER.debug("****adding to batch");
        // A commit happens only when the count strictly exceeds the threshold: with a threshold of
        // 100, the put that brings the total to 101 triggers it. The counter is zeroed before
        // commit runs, while the cache is cleared only after commit returns.
        if( putCounter.get() > commitThreshold){
            LOGGER.debug("****committing batch");
            putCounter.set(0);
            committer.commit(cache, client);
            cache.clear();
        }
    }
    
    public void flush(Committer committer, Cassandra.Client client) throws Exception{
        // The finally block empties the cache even when commit throws, so a failed flush drops the
        // buffered mutations.
        try {
            committer.commit(cache, client);
        } finally {
            cache.clear();
            putCounter.set(0);
        }
    }
    
    public void flush(Cassandra.Client client) throws Exception {
        try {
            commit(cache, client);
        } finally {
            cache.clear();
            putCounter.set(0);
        }
    }
}
