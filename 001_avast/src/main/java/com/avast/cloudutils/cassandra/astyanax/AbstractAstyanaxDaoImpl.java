/*
 * Base for Astyanax DAOs that runs each query or mutation batch through one execute method. That
 * method brackets the call with a read or write operation taken from the cluster provider's JMX
 * monitor. A not-found answer from the server becomes a null result, while connection failures are
 * recorded on the monitor and rethrown unchecked. Closing the DAO closes the provider.
 */
package com.avast.cloudutils.cassandra.astyanax;

import com.avast.syringe.config.ConfigProperty;
import com.netflix.astyanax.Execution;
import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.exceptions.NotFoundException;
import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.query.ColumnQuery;
import com.netflix.astyanax.query.RowQuery;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractAstyanaxDaoImpl implements AutoCloseable {

    private static Logger logger = LoggerFactory.getLogger(AbstractAstyanaxDaoImpl.class);

    /**
     * Must be set before any query runs, because execute reads the JMX monitor from it.
     */
    @ConfigProperty
    protected CassandraClusterProvider cassandraClusterProvider;

    protected <T, TKey> Iterator<Column<T>> executeQuery(RowQuery<TKey, T> query) throws DaoException {
        ColumnList<T> queryResult = execute(query, true);
        // An empty row is reported as null rather than as an empty iterator, so callers must check
        // for null.
        if (queryResult == null || queryResult.isEmpty()) {
            return null;
        }
        return queryResult.iterator();
    }

    protected <T> Column<T> executeQuery(ColumnQuery<T> query) throws DaoException {
        return execute(query, true);
    }

    @SuppressWarnings("unchecked")
    protected <T> T execute(Execution<T> query, boolean read) throws DaoException {
        CassandraOp op;
        if (read) {
            op = cassandraClusterProvider.getJmxMonitor().startRead();
        } else {
            op = cassandraClusterProvider.getJmxMonitor().startWrite();
        }

        try {
            OperationResult<T> operationResult = query.execute();
            // The monitor op is finished before the result is unwrapped, so the timing covers only
            // the server call.
            op.finish(operationResult);
            return operationResult.getResult();
        } catch (NotFoundException ex) {
            logger.debug("Server returned not found exception.");
            // NotFoundException counts as a finished operation with no result attached, not as a
            // failure.
            op.finish(null);
            return null;
        } catch (ConnectionException ex) {
            logger.error("Error during execution of operation on cassandra: {}", ex.getMessage());
            logger.warn("ST: ", ex);
            op.failure(ex);
            throw new RuntimeException("Cassandra operation error.");
        }
    }

    protected void updateQuery(MutationBatch mutationBatch) throws DaoException {
        execute(mutationBatch, false);
    }

    @Override
    public void close() throws Exception {
        if (cassandraClusterProvider != null) {
            cassandraClusterProvider.close();
        }
    }
}
