package com.avast.cloudutils.col;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Pool of FileQueue objects, based on explicit input (generic type).
 */
public class FileQueuePool<P> {
    private final Function<P, String> queueRootFunction;
    private final Map<P, FileQueue> pool;

    /**
     * Create pool with given function, defining relation between P and queue name
     *
     * @param queueRootFunction function
     */
    public FileQueuePool(Function<P, String> queueRootFunction) {
        this.pool = Maps.newConcurrentMap();
        this.queueRootFunction = queueRootFunction;
    }

    /**
     * Gets queue (will be) from/in pool
     *
     * @param queueId queue id (required for name generation)
     * @return FileQueue
     */
    public synchronized FileQueue getQueue(final P queueId) {
        FileQueue fileQueue = pool.get(queueId);
        if (fileQueue == null) {
            synchronized (this) {
                fileQueue = pool.get(queueId);
                if (fileQueue == null) {
                    // queueRootFunction must give distinct directories to distinct ids, otherwise
                    // two queues share files.
                    final String queueRoot = queueRootFunction.apply(queueId);

                    fileQueue = new FileQueue(queueRoot);
                    pool.put(queueId, fileQueue);
                }
            }
        }

        return fileQueue;
    }
}
