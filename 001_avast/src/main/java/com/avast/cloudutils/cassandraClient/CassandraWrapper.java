/*
 * Static helpers over a raw Thrift Cassandra.Client. They read single columns, named columns,
 * column slices and row ranges, count columns, and write columns either at once through
 * batch_mutate or into a caller's BatchMutation. They also delete rows, create keyspaces and poll
 * for schema agreement. Every data call made directly here uses consistency level ONE, and default
 * timestamps come from getTimeStamp. createConnection opens its own framed binary socket, while
 * executeWithFailover borrows connections from a ConnectionPool and retries an Operation on
 * transport, timeout, unavailable and IO errors.
 */
package com.avast.cloudutils.cassandraClient;

import com.avast.cloudutils.cassandraClient.utils.BytesArraySerializer;
import com.avast.cloudutils.cassandraClient.utils.StringSerializer;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dataforte.cassandra.pool.ConnectionPool;

import org.apache.cassandra.locator.SimpleStrategy;
import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.CfDef;
import org.apache.cassandra.thrift.Column;
import org.apache.cassandra.thrift.ColumnOrSuperColumn;
import org.apache.cassandra.thrift.ColumnParent;
import org.apache.cassandra.thrift.ColumnPath;
import org.apache.cassandra.thrift.ConsistencyLevel;
import org.apache.cassandra.thrift.InvalidRequestException;
import org.apache.cassandra.thrift.KeyRange;
import org.apache.cassandra.thrift.KeySlice;
import org.apache.cassandra.thrift.KsDef;
import org.apache.cassandra.thrift.Mutation;
import org.apache.cassandra.thrift.NotFoundException;
import org.apache.cassandra.thrift.SchemaDisagreementException;
import org.apache.cassandra.thrift.SlicePredicate;
import org.apache.cassandra.thrift.SliceRange;
import org.apache.cassandra.thrift.SuperColumn;
import org.apache.cassandra.thrift.TimedOutException;
import org.apache.cassandra.thrift.UnavailableException;
import org.apache.cassandra.utils.ByteBufferUtil;
import org.apache.cassandra.utils.FBUtilities;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraWrapper {

        private static final Logger LOGGER = LoggerFactory.getLogger(CassandraWrapper.class);

        /**
         * In milliseconds. A failed attempt in executeWithFailover sleeps this long twice, once in
         * onFailover and once in the loop, so retries start about 4 seconds apart.
         */
        private static int INTERVAL_BETWEEN_FAILOVER_ATTEMPTS = 2000;

        static StringSerializer SAS = new StringSerializer();

        /**
         * Used by deleteRow to turn the row key into a ByteBuffer.
         */
        static BytesArraySerializer BAS = BytesArraySerializer.get();

        /**
         * Passes a null column list, so the private getColumns selects a slice of at most limit
         * columns starting from the first column of the row.
         */
        public static List<ColumnOrSuperColumn> getRow(String cf, byte[] key, int limit, Cassandra.Client client) throws InvalidRequestException,
                        UnavailableException, TimedOutException, TException {
                return getColumns(cf, key, null, limit, client);
        }

        /**
         * Encodes the offset as UTF-8 and delegates to the byte overload; every JVM must support
         * UTF-8, so the null branch is not reached in practice.
         */
        public static List<KeySlice> getRows(String columnFamily, int rowLimit, int columnLimit, String rowOffset, Cassandra.Client connection)
                        throws InvalidRequestException, UnavailableException, TimedOutException, TException {
                try {
                        return getRows(columnFamily, rowLimit, columnLimit, rowOffset.getBytes("UTF-8"), connection);
                } catch (UnsupportedEncodingException e) {
                        return null;    
                }
        }

        /**
         * Fetches up to rowLimit rows starting at rowOffset, each with its first columnLimit
         * columns. The empty end key leaves the key range open at the end, so paging works by
         * passing the last key of one page as the next offset.
         */
        public static List<KeySlice> getRows(String columnFamily, int rowLimit, int columnLimit, byte[] rowOffset, Cassandra.Client connection)
                        throws InvalidRequestException, UnavailableException, TimedOutException, TException {
                SlicePredicate sliceRange = new SlicePredicate();

                // Empty start and finish bounds select from the first column onwards, false means
                // ascending order, and columnLimit caps the count.
                sliceRange.setSlice_range(new SliceRange(ByteBufferUtil.EMPTY_BYTE_BUFFER, ByteBufferUtil.EMPTY_BYTE_BUFFER, false, columnLimit));

                KeyRange keyRange = new KeyRange();
                keyRange.setStart_key(rowOffset);
                keyRange.setEnd_key(ByteBufferUtil.EMPTY_BYTE_BUFFER);
                keyRange.setCount(rowLimit);

                return connection.get_range_slices(new ColumnParent(columnFamily), sliceRange, keyRange, ConsistencyLevel.ONE);
        }

        /**
         * Fetches only the named columns, so columns must not be null. Its size is passed as the
         * limit, but the private overload uses the limit only for a null list.
         */
        public static List<ColumnOrSuperColumn> getColumns(String cf, byte[] key, List<ByteBuffer> columns, Cassandra.Client client)
                        throws InvalidRequestException, UnavailableException, TimedOutException, TException {
                return getColumns(cf, key, columns, columns.size(), client);
        }

        public static byte[] getColumn(String cf, byte[] key, byte[] column, Cassandra.Client client) throws IOException {
                return getColumn(cf, key, null, column, client);
        }

        /**
         * Returns the column value, or null when the column is absent (NotFoundException or a null
         * result). InvalidRequestException becomes an unchecked RuntimeException, and any other
         * failure is wrapped in IOException; catch order matters because Exception would otherwise
         * swallow the first two.
         */
        public static byte[] getColumn(String cf, byte[] key, byte[] superColumn, byte[] column, Cassandra.Client client) throws IOException {
                ColumnPath path = new ColumnPath(cf);
                path.column = ByteBuffer.wrap(column);
                // A null super column builds a path to a plain column in the column family.
                path.super_column = superColumn == null ? null : ByteBuffer.wrap(superColumn);
                try {
                        ColumnOrSuperColumn colOrSuperCol = client.get(ByteBuffer.wrap(key), path, ConsistencyLevel.ONE);
                        if (colOrSuperCol == null)
                                return null;
                        return colOrSuperCol.getColumn().getValue();

                } catch (NotFoundException e) {
                        return null;

                } catch (InvalidRequestException e) {
                        throw new RuntimeException(e);
                } catch (Exception e) {
                        throw new IOException(e);
                }
        }

        /**
         * The slice range caps the count, so the result never exceeds limit; for example, a limit
         * of 100 on a row of 250 columns returns 100.
         */
        public static int countColumns(String cf, byte[] key, int limit, Cassandra.Client client) throws InvalidRequestException, UnavailableException,
                        TimedOutException, TException {
                SlicePredicate predicate = new SlicePredicate();
                SliceRange range = new SliceRange(ByteBufferUtil.EMPTY_BYTE_BUFFER, ByteBufferUtil.EMPTY_BYTE_BUFFER, false, limit);
                predicate.setSlice_range(range);
                ColumnParent parent = new ColumnParent(cf);
                return client.get_count(ByteBuffer.wrap(key), parent, predicate, ConsistencyLevel.ONE);
        }

        /**
         * Exactly one selector ends up set on the predicate: the column names when a list is
         * given, otherwise a range of the first limit columns in ascending order.
         */
        private static List<ColumnOrSuperColumn> getColumns(String cf, byte[] key, List<ByteBuffer> columns, int limit, Cassandra.Client client)
                        throws InvalidRequestException, UnavailableException, TimedOutException, TException {
                SlicePredicate predicate = new SlicePredicate().setColumn_names(columns);
                if (columns == null) {
                        SliceRange range = new SliceRange(ByteBufferUtil.EMPTY_BYTE_BUFFER, ByteBufferUtil.EMPTY_BYTE_BUFFER, false, limit);
                        predicate.setSlice_range(range);
                }

                ColumnParent parent = new ColumnParent(cf);

                return client.get_slice(ByteBuffer.wrap(key), parent, predicate, ConsistencyLevel.ONE);
        }

        /**
         * Both bounds are wrapped directly, so neither may be null; an empty array leaves that end
         * of the slice open.
         */
        public static List<ColumnOrSuperColumn> getColumns(String cf, byte[] key, byte[] from, byte[] to, int limit, Cassandra.Client client)
                        throws TException, TimedOutException, InvalidRequestException, UnavailableException {
                SlicePredicate predicate = new SlicePredicate();
                SliceRange range = new SliceRange(ByteBuffer.wrap(from), ByteBuffer.wrap(to), false, limit);
                predicate.setSlice_range(range);

                ColumnParent parent = new ColumnParent(cf);

                return client.get_slice(ByteBuffer.wrap(key), parent, predicate, ConsistencyLevel.ONE);
        }

        /**
         * Stamps the column with the current time and writes it without a super column, either now
         * or into the batch.
         */
        public static void setColumn(String colFamily, byte[] key, byte[] name, byte[] value, BatchMutation batch, Cassandra.Client client)
                        throws Exception {
                Column column = new Column();

                column.setTimestamp(getTimeStamp());
                column.setName(name);
                column.setValue(value);

                setColumns(colFamily, key, null, Arrays.asList(column), batch, client);
        }

        /**
         * Same as the timestamped overload, but uses the current time.
         */
        public static void setColumn(String colFamily, byte[] key, byte[] supercolumn, byte[] name, byte[] value, BatchMutation batch,
                        Cassandra.Client client) throws Exception {
                setColumn(colFamily, key, supercolumn, name, value, getTimeStamp(), batch, client);
        }

        /**
         * An explicit timestamp lets callers decide which write wins, since Cassandra keeps the
         * value with the highest timestamp for each column.
         */
        public static void setColumn(String colFamily, byte[] key, byte[] supercolumn, byte[] name, byte[] value, long timestamp, BatchMutation batch,
                        Cassandra.Client client) throws Exception {
                Column column = new Column();

                column.setTimestamp(timestamp);
                column.setName(name);
                column.setValue(value);

                setColumns(colFamily, key, supercolumn, Arrays.asList(column), batch, client);
        }

        public static void setColumns(String colFamily, byte[] key, List<Column> columns, BatchMutation batch, Cassandra.Client client)
                        throws Exception {
                setColumns(colFamily, key, null, columns, batch, client);
        }

        /**
         * Without a super column, each column becomes its own Mutation. With one, all columns are
         * wrapped into a single SuperColumn mutation. The mutations are then grouped under the
         * column family and either committed at once (batch null) or handed to the batch together
         * with the client.
         */
        public static void setColumns(String colFamily, byte[] key, byte[] superColumn, List<Column> columns, BatchMutation batch,
                        Cassandra.Client client) throws Exception {
                ByteBuffer keyBB = ByteBuffer.wrap(key);

                List<Mutation> mutations = new ArrayList<Mutation>();

                Iterator<Column> it = columns.iterator();
                if (superColumn == null) {

                        while (it.hasNext()) {
                                Column column = it.next();
                                ColumnOrSuperColumn columnOrSuperColumn = new ColumnOrSuperColumn();
                                columnOrSuperColumn.setColumn(column);

                                Mutation mutation = new Mutation();
                                mutation.setColumn_or_supercolumn(columnOrSuperColumn);

                                mutations.add(mutation);
                        }

                } else // many columns under one super column
                {
                        SuperColumn sc = new SuperColumn(ByteBuffer.wrap(superColumn), columns);

                        ColumnOrSuperColumn columnOrSuperColumn = new ColumnOrSuperColumn();
                        columnOrSuperColumn.super_column = sc;

                        Mutation mutation = new Mutation();
                        mutation.setColumn_or_supercolumn(columnOrSuperColumn);

                        mutations.add(mutation);
                }

                // Keyed by column family name, which matches the inner level of the key to column
                // family to mutations map that batch_mutate takes.
                Map<String, List<Mutation>> job = new HashMap<String, List<Mutation>>();
                job.put(colFamily, mutations);

                if (batch == null) {
                        mutateCommitNow(keyBB, job, client);
                } else {
                        batch.put(keyBB, job, client);
                }
        }

        /**
         * Wraps the single row key around the job to form the nested map batch_mutate expects, so
         * each call writes exactly one row.
         */
        private static void mutateCommitNow(final ByteBuffer key, final Map<String, List<Mutation>> job, final Cassandra.Client client) throws Exception,
                        InvalidRequestException, TimedOutException, UnavailableException {
                Map<ByteBuffer, Map<String, List<Mutation>>> batch = Maps.newHashMap();
                batch.put(key, job);

                client.batch_mutate(batch, ConsistencyLevel.ONE);
        }

        /**
         * Creates the keyspace with SimpleStrategy and a replication factor of 1, set both as the
         * KsDef field and as a strategy option. It returns the schema version id from
         * system_add_keyspace, which is the value validateSchemaIsSettled waits for.
         */
        public static String createKeyspace(final String keyspace, List<CfDef> cf_defs, final Cassandra.Client client)
                        throws InvalidRequestException, TException, SchemaDisagreementException {

                KsDef ks_def = new KsDef();

                ks_def.setName(keyspace);
                ks_def.setCf_defs(cf_defs);
                ks_def.setStrategy_class(SimpleStrategy.class.getName());
                ks_def.setReplication_factor(1);
                ks_def.setReplication_factorIsSet(true);

                Map<String, String> o = new HashMap<String, String>();
                o.put("replication_factor", "1");
                ks_def.setStrategy_options(o);

                return client.system_add_keyspace(ks_def);
        }

        /**
         * Polls describe_schema_versions for up to 10 seconds, starting the next poll as soon as
         * one fails or disagrees. Agreement means every reported version is currentVersionId or
         * UNREACHABLE. For example, {id:[a,b], UNREACHABLE:[c]} counts as agreement with a
         * warning, while {old:[a], id:[b]} polls again.
         */
        public static void validateSchemaIsSettled(final String currentVersionId, final Cassandra.Client client) {
                long timespan = 10 * 1000;

                System.out.print("\nWaiting for schema agreement...");
                Map<String, List<String>> versions = new HashMap<String, List<String>>();
                long limit = System.currentTimeMillis() + timespan;
                boolean inAgreement = false;
                // The label lets the inner loop restart polling as soon as it finds one foreign
                // version, skipping the line that sets inAgreement.
                outer: while (limit - System.currentTimeMillis() >= 0 && !inAgreement) {
                        try {
                                versions = client.describe_schema_versions(); // getting schema version for all nodes
                        } catch (Exception e) {
                                System.out.println(e instanceof InvalidRequestException ? ((InvalidRequestException) e).getWhy() : e.getMessage());
                                // A failed poll leaves versions holding the previous result and
                                // tries again right away while time remains.
                                continue;
                        }
                        // only take the bait if every node is on the same version and that version is the one we
                        // asked them to be on.
                        // ignore unreachables, these can happen if you take down a node after migrating from version A to version B,
                        // but before gossip has evicted the node from gossip tables.
                        for (String version : versions.keySet()) {
                                if (!(version.equals(currentVersionId) || version.equals("UNREACHABLE")))
                                        continue outer;
                        }
                        inAgreement = true;
                }

                // If every poll failed, versions is still empty and the failure is reported below.
                if (versions.containsKey("UNREACHABLE"))
                        System.out.printf("Warning: unreachable nodes %s", Joiner.on(", ").join(versions.get("UNREACHABLE")));
                if (!inAgreement) {
                        System.out.printf("The schema has not settled in %d seconds; further migrations are ill-advised until it does.%nVersions are %s%n",
                                        (timespan / 1000), FBUtilities.toString(versions));
                        // Ends the JVM with status -1 instead of throwing, so callers cannot
                        // recover from a schema that has not settled.
                        System.exit(-1);
                }
                System.out.println("... schemas agree across the cluster");
        }

        /**
         * Prints the cluster name, then each keyspace with its column families, fetching each
         * keyspace definition separately; any failure is rethrown as a RuntimeException.
         */
        public static void describeCluster(final Cassandra.Client client) {
                try {
                        System.out.println("\nclaster name: " + client.describe_cluster_name());

                        List<KsDef> keyspaces = client.describe_keyspaces();

                        for (KsDef ksDef : keyspaces) {
                                System.out.println("---keyspace " + ksDef.getName());
                                for (CfDef cfDef : client.describe_keyspace(ksDef.getName()).getCf_defs()) {
                                        System.out.println("------cf: " + cfDef.getName());
                                }
                        }
                } catch (Exception e) {
                        throw new RuntimeException(e);
                }
        }

        public static Column createColumn(final byte[] name, final byte[] value) {
                Column c = new Column();
                c.setName(name);
                c.setValue(value);
                c.setTimestamp(getTimeStamp());

                return c;
        }

        /**
         * A ColumnPath naming only the column family removes the whole row at the current
         * timestamp, so later writes that carry an older timestamp stay hidden by this deletion.
         */
        public static void deleteRow(String cf, byte[] key, final Cassandra.Client client) {
                long timestamp = getTimeStamp();

                try {
                        client.remove(BAS.toByteBuffer(key), new ColumnPath(cf), timestamp, ConsistencyLevel.ONE);
                } catch (Exception e) {
                        throw new RuntimeException(e);
                }
        }

        /**
         * Opens a socket on the fixed port 9160 with a 6000 ms timeout and wraps it in framed
         * transport and binary protocol. A null keyspace leaves none selected, and every checked
         * failure is rethrown as a RuntimeException.
         */
        public static Cassandra.Client createConnection(String host, String keyspace) {
                try {
                        LOGGER.info("Connecting to Cassandra at {}:{}", host, 9160);

                        TSocket tsSocket = new TSocket(host, 9160, 6000);
                        tsSocket.open();

                        TTransport transport = new TFramedTransport(tsSocket);
                        TProtocol proto = new TBinaryProtocol(transport);
                        Cassandra.Client client = new Cassandra.Client(proto);

                        if (keyspace != null) {
                                try {
                                        client.set_keyspace(keyspace); // our keyspace
                                } catch (InvalidRequestException e) {
                                        // Closes the already-open socket before rethrowing, so a
                                        // rejected keyspace does not leave the connection open.
                                        transport.close();
                                        throw e;
                                }
                        }

                        return client;

                } catch (TException e) {
                        throw new RuntimeException(e);
                } catch (InvalidRequestException e) {
                        throw new RuntimeException(e);
                }
        }
        
        /**
         * Runs getRow through executeWithFailover; the result is null when every attempt fails.
         */
        public static List<ColumnOrSuperColumn> getRowWithFaileover(final String cf, final byte[] key, final int limit,  ConnectionPool connections, int numAttempts) throws Exception {
	        return (List<ColumnOrSuperColumn>) executeWithFailover(connections, numAttempts, new Operation() {
				@Override
				public Object execute(Cassandra.Client connection) throws Exception {
					return getRow(cf, key, limit, connection);
				}
			});
        }
        
        /**
         * Transport, timeout, unavailable and IO errors are retried up to numAttempts times. Any
         * other exception is rethrown at once, and the connection is still released in the finally
         * block; after a transport or IO error it is discarded.
         */
        public static Object executeWithFailover(ConnectionPool connections, int numAttempts, Operation operation) throws Exception {
    		// Counting starts at 1 so logged attempt numbers match the attempt count; a
    		// numAttempts of 0 or less skips the loop and returns null.
    		for (int i = 1; i <= numAttempts; i++) {
    			Cassandra.Client connection = null;
    			boolean broken = false;
    			try {
    				connection = connections.getConnection();
    				// Returning from inside the try still runs the finally block, which releases
    				// the connection as not broken.
    				return operation.execute(connection);
    			} catch (TException e) {
    				broken = true;
    				onFailover(i, e);
    			} catch (TimedOutException e) {
    				// Timeouts and unavailable errors leave broken false, so the pool takes the
    				// connection back for reuse.
    				onFailover(i, e);
    			} catch (UnavailableException e) {
    				onFailover(i, e);
    			} catch (IOException e) {
    				broken = true;
    				onFailover(i, e);
    			} catch (Exception e) {
    				throw e;
    			} finally {
    				// Also called when getConnection threw, in which case the connection is null.
    				connections.release(connection, broken);
    			}

    			try {
    				Thread.sleep(INTERVAL_BETWEEN_FAILOVER_ATTEMPTS);
    			} catch (InterruptedException e) {
    				LOGGER.error("Thread.sleep failed {}", e.getMessage());
    				Thread.currentThread().interrupt();
    				break;
    			}
    		}
    		LOGGER.error("execution failed after #{} attempts: ", numAttempts);
    		// Reached after all attempts fail or after an interrupt; this null looks the same as
    		// an operation that itself returned null.
    		return null;
    	}
        
        /**
         * Logs the failed attempt with its stack trace, then waits the failover interval. An
         * interrupt is printed and the interrupt flag restored, so the next wait ends the retries.
         */
        protected static void onFailover(int i, Exception e) {
    		// SLF4J treats the trailing exception as the throwable, so it logs a stack trace
    		// instead of filling a placeholder.
    		LOGGER.error("execution attempt #{} failed with: ", i, e);
    		try {
    			Thread.sleep(INTERVAL_BETWEEN_FAILOVER_ATTEMPTS );
    		} catch (InterruptedException e1) {
    			e1.printStackTrace();
    			Thread.currentThread().interrupt();
    		}
    	}
        
        /**
         * Milliseconds times 1000 gives microseconds with millisecond resolution; for example, 5
         * ms becomes 5000, and two calls within the same millisecond return equal timestamps.
         */
        public static long getTimeStamp() {
            return System.currentTimeMillis() * 1000;
    }

}
