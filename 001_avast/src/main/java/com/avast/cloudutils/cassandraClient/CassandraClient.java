/*
 * Wraps a Thrift connection to a Cassandra node and exposes reads, writes, deletes and schema
 * calls on it, turning most checked Thrift exceptions into RuntimeException. Writes take one of
 * two routes. With commitNow, a single-row mutation map goes straight through batch_mutate.
 * Otherwise the map is handed to the BatchMutation together with this client and its stub, and
 * flush pushes whatever is queued. totalCommits is raised by mutateCommitNow and by the commit
 * override. Keyspace metadata fetched by setActiveKeyspace is cached in keyspacesMap, and
 * getCfDef, and through it deleteColumn, rely on that cache.
 */
package com.avast.cloudutils.cassandraClient;

import com.avast.cloudutils.cassandraClient.utils.BytesArraySerializer;
import com.avast.cloudutils.cassandraClient.utils.StringSerializer;
import com.avast.cloudutils.serialization.Bytes;
import com.google.common.collect.Maps;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.CfDef;
import org.apache.cassandra.thrift.Column;
import org.apache.cassandra.thrift.ColumnOrSuperColumn;
import org.apache.cassandra.thrift.ColumnParent;
import org.apache.cassandra.thrift.ColumnPath;
import org.apache.cassandra.thrift.ConsistencyLevel;
import org.apache.cassandra.thrift.CounterColumn;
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
import org.apache.cassandra.utils.Pair;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.apache.commons.lang.NotImplementedException;

/**
 * Thrift client for a Cassandra instance with support for batched mutations.
 */
public class CassandraClient extends Committer {

    private static final Logger LOGGER = LoggerFactory.getLogger(CassandraClient.class);

    /**
     * Mutable defaults read only by the one-argument constructor; changing them affects clients
     * built afterwards, not existing ones.
     */
    public static String HOST = "localhost";
    public static int PORT = 9160;

    /**
     * Thrift stub used by every remote call. It is either injected or built over a framed binary
     * transport in the connecting constructor.
     */
    private final Cassandra.Client mClient;

    /**
     * Shared serializers: SS turns the String arguments of setColumn into buffers, and BAS wraps
     * row keys in deleteRow.
     */
    static StringSerializer SS = new StringSerializer();
    static BytesArraySerializer BAS = BytesArraySerializer.get();
    /**
     * Name of the active keyspace. mutateCommitNow re-selects it before each direct batch_mutate,
     * and deleteColumn looks up column family metadata under it.
     */
    private String mKeyspace;

    /**
     * Keyspace definitions keyed by name, filled lazily by getKSMetaData and never refreshed here,
     * so schema changes made after the first lookup are not seen.
     */
    private Map<String, KsDef> keyspacesMap = new HashMap<String, KsDef>();

    /**
     * Applied to insert and batch_mutate calls only; reads, counts and removes pass
     * ConsistencyLevel.ONE directly.
     */
    protected ConsistencyLevel consistency_level = org.apache.cassandra.thrift.ConsistencyLevel.ONE;

    private final BatchMutation batch;

    /**
     * Incremented only after the remote call returns, so a commit that throws is not counted.
     */
    private long totalCommits = 0;

    /**
     * Uses an existing Thrift client without opening a connection or selecting a keyspace, so
     * mKeyspace stays null until setActiveKeyspace is called. A null batchMutation is replaced by
     * a new BatchMutation built with batchCommitThreshold.
     */
    public CassandraClient(Cassandra.Client client, BatchMutation batchMutation, int batchCommitThreshold) {
        mClient = client;

        if (null == batchMutation) {
            this.batch = new BatchMutation(batchCommitThreshold);
        } else {
            this.batch = batchMutation;
        }
    }

    public CassandraClient(String keyspace, String host, int port, int timeout) {

        // Delegates with no caller-supplied batch and a threshold of 500.
        this(keyspace, host, port, timeout, null, 500);
    }

    public CassandraClient(String keyspace) {

        // Connects to the static HOST and PORT. The timeout of 0 is handed to the socket, which
        // for Java sockets means no read timeout.
        this(keyspace, HOST, PORT, 0, null, 500);
    }

    /**
     * Opens the socket first, then layers framed transport and binary protocol on it; a TException
     * while connecting becomes RuntimeException.
     */
    public CassandraClient(String keyspace, String host, int port, int timeout, BatchMutation batchMutation, int batchCommitThreshold) {

        try {
            // The final batch field is assigned before any network call, so every path through the
            // constructor sets it.
            if (null == batchMutation) {
                this.batch = new BatchMutation(batchCommitThreshold);
            } else {
                this.batch = batchMutation;
            }
            LOGGER.info("Connecting to Cassandra at {}:{}", host, Integer.valueOf(port));
            TSocket tsSocket = new TSocket(host, port, timeout);
            tsSocket.open();
            TTransport transport = new TFramedTransport(tsSocket);
            TProtocol proto = new TBinaryProtocol(transport);
            mClient = new InternalClient(proto);
            // A null keyspace leaves the client connected but with no keyspace selected.
            if (keyspace != null) {
                try {
                    setActiveKeyspace(keyspace);
                } catch (RuntimeException e) {
                    // Closes the transport when keyspace selection fails, so a failed construction
                    // does not leave the socket open.
                    transport.close();
                    throw e;
                }
            }
        } catch (TException e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) throws SchemaDisagreementException {
        // Hands the command-line arguments to TerminalClient.
        TerminalClient.exec(args);
    }

    public void createKeyspace(String keyspace) throws InvalidRequestException, TException, SchemaDisagreementException {

        // Create KeySpace
        List<CfDef> cf_defs = new LinkedList<CfDef>();

        // The list is empty, so the keyspace is requested without any column family definitions.
        CassandraWrapper.createKeyspace(keyspace, cf_defs, getClient());
    }

    /**
     * Switches the client to the given keyspace and caches the keyspace metadata.
     */
    public void setActiveKeyspace(String keyspace) {
        // The name is stored even when the remote call is skipped or fails, so later calls still
        // use it.
        mKeyspace = keyspace;
        if ((getClient() != null) && (keyspace != null)) {
            try {
                getClient().set_keyspace(keyspace);
                // Fills keyspacesMap, which getCfDef depends on.
                getKSMetaData(keyspace); // cache keyspace information
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public KsDef getKSMetaData(String keyspace) throws NotFoundException, InvalidRequestException, TException {
        // Only the first request for a name reaches the server; later requests return the cached
        // KsDef.
        if (!keyspacesMap.containsKey(keyspace)) keyspacesMap.put(keyspace, getClient().describe_keyspace(keyspace));
        return keyspacesMap.get(keyspace);
    }

    public void deleteColumn(String colFamily, String key, String superColumn, String column) {
        // Strings are encoded with the platform default charset, and a null superColumn stays
        // null.
        deleteColumn(colFamily, key.getBytes(), (superColumn == null ? null : superColumn.getBytes()), column.getBytes());
    }

    public void deleteColumn(String colFamily, byte[] key, byte[] superColumn, byte[] column) {
        try {
            // Needs the active keyspace's metadata cached (see setActiveKeyspace); an unknown
            // family raises RuntimeException from getCfDef.
            CfDef cfDef = getCfDef(mKeyspace, colFamily);
            boolean isSuper = cfDef.column_type.equals("Super");

            ColumnPath path = new ColumnPath(colFamily);

            // Without a super column name, column means different things by family type: in a
            // Super family it names a whole super column to remove, otherwise a single column.
            if (superColumn == null) {
                if (isSuper) {
                    path.setSuper_column(column);
                } else {
                    path.setColumn(column);
                }
            } else {
                path.setSuper_column(superColumn);
                path.setColumn(column);
            }

            // The removal is stamped with the current time in microseconds, so it only shadows
            // writes with an older timestamp.
            getClient().remove(ByteBuffer.wrap(key), path, getTimeStamp(), ConsistencyLevel.ONE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds one counter mutation per column under a single column family for the row key, then
     * sends it at once or queues it. Only a null superColumn is handled; any other value raises
     * NotImplementedException before anything is sent.
     */
    public void setCounterColumns(String colFamily, byte[] key, byte[] superColumn, List<CounterColumn> columns, boolean commitNow) {
        ByteBuffer keyBB = ByteBuffer.wrap(key);

        List<Mutation> mutations = new ArrayList<Mutation>();
        Iterator<CounterColumn> it = columns.iterator();
        if (superColumn == null) {
            while (it.hasNext()) {
                CounterColumn column = it.next();

                // add column or super column to the mutation
                ColumnOrSuperColumn columnOrSuperColumn = new ColumnOrSuperColumn();
                columnOrSuperColumn.setCounter_column(column);
                Mutation mutation = new Mutation();
                mutation.setColumn_or_supercolumn(columnOrSuperColumn);
                mutations.add(mutation);
            }

            // The job map is keyed by column family, the inner map shape batch_mutate expects for
            // each row key.
            Map<String, List<Mutation>> job = new HashMap<String, List<Mutation>>();
            job.put(colFamily, mutations);

            try {
                if (commitNow) {
                    mutateCommitNow(keyBB, job);
                } else {
                    addToBatch(keyBB, job);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new NotImplementedException();
        }
    }

    /**
     * Unwraps Columns and delegates to the List overload.
     */
    public void setColumns(String colFamily, byte[] key, byte[] superColumn, Columns columns, boolean commitNow) {
        setColumns(colFamily, key, superColumn, columns.getColumns(), commitNow);
    }

    /**
     * Plain columns become one mutation each, while a super column name wraps all of them in a
     * single SuperColumn mutation. Three columns give three mutations without a super column and
     * one with it.
     */
    public void setColumns(String colFamily, byte[] key, byte[] superColumn, List<Column> columns, boolean commitNow) {
        ByteBuffer keyBB = ByteBuffer.wrap(key);

        List<Mutation> mutations = new ArrayList<Mutation>();
        Iterator<Column> it = columns.iterator();

        if (superColumn == null) {
            while (it.hasNext()) {
                Column column = it.next();

                // add column or super column to the mutation
                ColumnOrSuperColumn columnOrSuperColumn = new ColumnOrSuperColumn();
                columnOrSuperColumn.setColumn(column);
                Mutation mutation = new Mutation();
                mutation.setColumn_or_supercolumn(columnOrSuperColumn);
                mutations.add(mutation);
            }
        } else {
            // The caller's list is placed into the SuperColumn as given.
            SuperColumn sc = new SuperColumn(ByteBuffer.wrap(superColumn), columns);
            ColumnOrSuperColumn columnOrSuperColumn = new ColumnOrSuperColumn();
            columnOrSuperColumn.super_column = sc;
            Mutation mutation = new Mutation();
            mutation.setColumn_or_supercolumn(columnOrSuperColumn);
            mutations.add(mutation);
        }

        Map<String, List<Mutation>> job = new HashMap<String, List<Mutation>>();
        job.put(colFamily, mutations);

        try {
            if (commitNow) {
                mutateCommitNow(keyBB, job);
            } else {
                addToBatch(keyBB, job);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Hands this client and its Thrift stub to the batch along with the row's mutations.
     */
    public void addToBatch(ByteBuffer keyBB, Map<String, List<Mutation>> job) throws Exception {
        batch.put(keyBB, job, this, getClient());
    }

    public long getCommitsCounter() {
        return totalCommits;
    }

    /**
     * Static helper that wraps columns in a SuperColumn mutation and appends it to the caller's
     * list, for building jobs passed to addToBatch(String, ByteBuffer, List).
     */
    public static void addToMutationList(ByteBuffer superColumnName, List<Column> columns, List<Mutation> mutations) {
        /********* adding to super column ************/
        SuperColumn superColumn = new SuperColumn();
        ColumnOrSuperColumn voteSuperColumn = new ColumnOrSuperColumn();
        voteSuperColumn.super_column = superColumn;

        superColumn.columns = columns;
        superColumn.name = superColumnName;

        /********* hooking to mutation ************/
        Mutation mutation = new Mutation();
        mutation.column_or_supercolumn = voteSuperColumn;
        mutations.add(mutation);
    }

    /**
     * Same as the map overload, but builds the single-family job from a column family name.
     */
    public void addToBatch(String columnFamily, ByteBuffer key, List<Mutation> mutations) throws Exception {
        Map<String, List<Mutation>> job = new HashMap<String, List<Mutation>>();
        job.put(columnFamily, mutations);
        batch.put(key, job, this, getClient());
    }

    public void setColumns(String colFamily, String key, List<Column> columns, boolean commitNow) {
        setColumns(colFamily, key, null, columns, commitNow);
    }

    public void setColumns(String colFamily, String key, String superColumn, List<Column> columns, boolean commitNow) {
        setColumns(colFamily, key.getBytes(), (superColumn == null ? null : superColumn.getBytes()), columns, commitNow);
    }

    /**
     * Reads the whole row and returns the name/value pair of each entry. This overload encodes the
     * key with Bytes.toBytes, while the byte[] overload takes it as given.
     */
    public ArrayList<NameValue> getRow(String columnFamily, String key) {
        List<ColumnOrSuperColumn> result = getRowWithSuperColumns(columnFamily, Bytes.toBytes(key));
        ArrayList<NameValue> output = new ArrayList<NameValue>();
        for (int i = 0; i < result.size(); i++) {
            // Only getColumn is read, so each entry is expected to be a plain column.
            Column column = result.get(i).getColumn();
            output.add(new NameValue(column.name, column.value));
        }
        return output;
    }

    public ArrayList<NameValue> getRow(String columnFamily, byte[] key) {
        List<ColumnOrSuperColumn> result = getRowWithSuperColumns(columnFamily, key);
        ArrayList<NameValue> output = new ArrayList<NameValue>();
        for (int i = 0; i < result.size(); i++) {
            Column column = result.get(i).getColumn();
            output.add(new NameValue(column.name, column.value));
        }
        return output;
    }

    public List<ColumnOrSuperColumn> getRow(String columnFamily, byte[] key, int limit) {
        // Returns at most limit columns from the start of the row, in ascending order.
        return getSliceRangeWithSuperColumns(columnFamily, key, new byte[] {}, new byte[] {}, limit);
    }

    public List<ColumnOrSuperColumn> getRowWithSuperColumns(String columnFamily, byte[] key) {
        // A count of Integer.MAX_VALUE with open bounds reads every column of the row in one call.
        return getSliceRangeWithSuperColumns(columnFamily, key, "".getBytes(), "".getBytes(), Integer.MAX_VALUE);
    }

    public List<ColumnOrSuperColumn> getSliceRangeWithSuperColumns(String columnFamily, byte[] key, byte[] fromColumn, byte[] toColumn, int limit) {
        List<ColumnOrSuperColumn> output = null;

        try {
            // Empty bounds are open, so the whole row is read from its first column up to limit.
            SliceRange range = new SliceRange(ByteBuffer.wrap(fromColumn), ByteBuffer.wrap(toColumn), false, limit);
            // Setting column_names to null leaves the slice range as the only selector.
            SlicePredicate predicate = new SlicePredicate().setColumn_names(null).setSlice_range(range);

            output = getClient().get_slice(ByteBuffer.wrap(key), new ColumnParent(columnFamily), predicate, ConsistencyLevel.ONE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return output;
    }

    public Integer getColumnsCount(String columnFamily, byte[] key) {
        // Stays null only when the call fails, and that path throws instead of returning.
        Integer ret = null;

        try {
            ByteBuffer keyBB = ByteBuffer.wrap(key);
            SlicePredicate slicePredicate = new SlicePredicate();
            SliceRange sliceRange = new SliceRange();
            // The count has no practical cap and start and finish are empty, so every column of
            // the row is counted.
            sliceRange.setCount(Integer.MAX_VALUE);
            sliceRange.setStart("".getBytes()); // start from beginning
            sliceRange.setFinish("".getBytes()); // end at the end (if count
                                                 // exceeds columns count)

            slicePredicate.setSlice_range(sliceRange);

            // The server does the counting; the columns themselves are not transferred.
            ret = getClient().get_count(keyBB, new ColumnParent(columnFamily), slicePredicate, ConsistencyLevel.ONE);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return ret;
    }

    /**
     * Returns the raw value of one column, or null when the server reports it missing through
     * NotFoundException; other failures become RuntimeException.
     */
    public byte[] getColumn(String cf, byte[] key, byte[] column, byte[] superColumn) {
        ColumnPath path = new ColumnPath(cf);
        path.column = ByteBuffer.wrap(column);
        path.super_column = (superColumn == null ? null : ByteBuffer.wrap(superColumn));

        try {
            ColumnOrSuperColumn colOrSuperCol = getClient().get(ByteBuffer.wrap(key), path, ConsistencyLevel.ONE);
            if (colOrSuperCol == null) {
                return null;
            }
            return colOrSuperCol.getColumn().getValue();
        } catch (NotFoundException nfe) {
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Like getColumn, but returns the value of a counter column as Long.
     */
    public Long getCounter(String cf, byte[] key, byte[] column, byte[] superColumn) {
        ColumnPath path = new ColumnPath(cf);
        path.column = ByteBuffer.wrap(column);
        path.super_column = (superColumn == null ? null : ByteBuffer.wrap(superColumn));

        try {
            ColumnOrSuperColumn colOrSuperCol = getClient().get(ByteBuffer.wrap(key), path, ConsistencyLevel.ONE);
            if (colOrSuperCol == null) {
                return null;
            }
            return colOrSuperCol.getCounter_column().getValue();
        } catch (NotFoundException nfe) {
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads up to nRows rows starting at startKey inclusive, with every column of each; the empty
     * end key leaves the range open.
     */
    public List<KeySlice> getRangeOfRows(String cf, String startKey, int nRows) {
        try {
            KeyRange keyRange = new KeyRange(nRows);
            keyRange.setStart_key(startKey.getBytes()); // inclusive
            keyRange.setEnd_key("".getBytes());

            SliceRange sliceRange = new SliceRange();
            sliceRange.count = Integer.MAX_VALUE;
            sliceRange.setStart(new byte[0]); // start from beginning
            sliceRange.setFinish(new byte[0]); // end at the end (if count exceeds columns count)

            SlicePredicate slicePredicate = new SlicePredicate();
            slicePredicate.setSlice_range(sliceRange);

            return get_range_slices(new ColumnParent(cf), slicePredicate, keyRange, ConsistencyLevel.ONE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setColumn(String cf, String key, String columnName, String superColumn, ByteBuffer value) {
        // Writes without a TTL.
        setColumn(cf, key, columnName, superColumn, value, null);
    }

    public void setColumn(String cf, String key, String columnName, String superColumn, ByteBuffer value, Integer TTL) {
        // Strings are converted through SS, and the null timestamp makes the write use the current
        // time.
        setColumn(cf, SS.toByteBuffer(key), SS.toByteBuffer(columnName), SS.toByteBuffer(superColumn), value, TTL, null);
    }

    public void setColumn(String cf, ByteBuffer key, ByteBuffer columnName, ByteBuffer superColumn, ByteBuffer value, Integer TTL, Long timestamp) {
        try {
            Column column = new Column(columnName);
            column.setValue(value);
            // A call at 1,500 ms since the epoch with no timestamp stores 1,500,000.
            column.setTimestamp(timestamp == null ? CassandraClient.getTimeStamp() : timestamp);
            // A null TTL leaves the column without expiry.
            if (TTL != null) {
                column.setTtl(TTL);
            }

            ColumnParent columnParent = new ColumnParent(cf);
            // A null super column writes into the family directly.
            if (superColumn != null) {
                columnParent.setSuper_column(superColumn);
            }

            // Sent immediately with consistency_level; this path never touches the batch or
            // totalCommits.
            getClient().insert(key, columnParent, column, consistency_level);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps one mutation in a single-family job for the key and commits it now or queues it, like
     * setColumns.
     */
    public void setMutation(String cf, String key, Mutation mutation, boolean commitNow) {
        ByteBuffer keyBB = ByteBuffer.wrap(key.getBytes());

        List<Mutation> mutations = new ArrayList<Mutation>();

        mutations.add(mutation);
        Map<String, List<Mutation>> job = new HashMap<String, List<Mutation>>();
        job.put(cf, mutations);

        try {
            if (commitNow) {
                mutateCommitNow(keyBB, job);
            } else {
                batch.put(keyBB, job, this, getClient());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public ConsistencyLevel getConsistency_level() {
        return consistency_level;
    }

    /**
     * Builds a one-row mutation map and sends it directly, bypassing the batch.
     */
    void mutateCommitNow(ByteBuffer key, Map<String, List<Mutation>> job) throws Exception, InvalidRequestException, TimedOutException, UnavailableException {
        Map<ByteBuffer, Map<String, List<Mutation>>> batch = Maps.newHashMap();
        batch.put(key, job);

        // Re-selects mKeyspace before every direct commit so the mutation lands in the active
        // keyspace.
        getClient().set_keyspace(mKeyspace);
        mClient.batch_mutate(batch, consistency_level);
        // Reached only if batch_mutate returns without throwing.
        totalCommits++;
    }

    @Override
    public void commit(Map<ByteBuffer, Map<String, List<Mutation>>> cache, Cassandra.Client client) throws Exception {
        super.commit(cache, client);
        totalCommits++;
    }

    public void clearBatch() {
        batch.clear();
    }

    public void flush() {
        try {
            // Pushes the batch through this committer and stub, wrapping any failure in
            // RuntimeException; flushThrow lets the original exception through instead.
            batch.flush(this, getClient());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void flushThrow() throws Exception {
        batch.flush(this, getClient());
    }

    /**
     * Prints the cluster name and each keyspace with its column families to standard output. It
     * makes one describe_keyspace call per keyspace after describe_keyspaces.
     */
    public void describeCluster() {
        try {
            System.out.println("\nclaster name: " + getClient().describe_cluster_name());
            List<KsDef> keyspaces = getClient().describe_keyspaces();

            for (KsDef ksDef : keyspaces) {
                System.out.println("---keyspace " + ksDef.getName());

                for (CfDef cfDef : getClient().describe_keyspace(ksDef.getName()).getCf_defs()) {
                    System.out.println("------cf: " + cfDef.getName());

                }

            }
        } catch (TException e) {
            throw new RuntimeException(e);
        } catch (InvalidRequestException e) {
            throw new RuntimeException(e);
        } catch (NotFoundException e) {
            throw new RuntimeException(e);
        }

    }

    public void deleteRow(String cf, String key) {
        // Encodes the key with Bytes.toBytes before deleting.
        deleteRow(cf, Bytes.toBytes(key));
    }

    public void deleteRow(String cf, byte[] key) {
        long timestamp = getTimeStamp();
        try {
            // A ColumnPath with only the family set removes the whole row, stamped with the time
            // taken before the call.
            getClient().remove(BAS.toByteBuffer(key), new ColumnPath(cf), timestamp, ConsistencyLevel.ONE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a column stamped with the current time in microseconds.
     */
    public static Column createColumn(byte[] name, byte[] value) {
        Column c = new Column();

        c.setName(name);
        c.setValue(value);
        c.setTimestamp(CassandraClient.getTimeStamp());

        return c;
    }

    /**
     * Each pair's left is the name and its right the value; columns created within the same
     * millisecond share a timestamp.
     */
    public static List<Column> createColumns(Pair<byte[], byte[]>... nameValues) {
        List<Column> columns = new ArrayList<Column>(nameValues.length);
        for (Pair<byte[], byte[]> pair : nameValues) {
            columns.add(CassandraClient.createColumn(pair.left, pair.right));
        }

        return columns;
    }

    public void validateSchemaIsSettled(String currentVersionId) {
        CassandraWrapper.validateSchemaIsSettled(currentVersionId, getClient());
    }

    /**
     * Reads only keyspacesMap, so the keyspace must have been cached through getKSMetaData first.
     * The family is matched by exact name.
     */
    public CfDef getCfDef(String keySpaceName, String columnFamilyName) {
        KsDef keySpaceDefinition = keyspacesMap.get(keySpaceName);

        for (CfDef columnFamilyDef : keySpaceDefinition.cf_defs) {
            if (columnFamilyDef.name.equals(columnFamilyName)) {
                return columnFamilyDef;
            }
        }

        throw new RuntimeException("No such column family: " + columnFamilyName);
    }

    /**
     * The platform default charset, the same one String.getBytes uses elsewhere in this class, so
     * fromByteBuffer reverses those encodings.
     */
    static final Charset charset = Charset.defaultCharset();

    public static String fromByteBuffer(ByteBuffer byteBuffer) {
        if (byteBuffer == null) {
            return null;
        }

        // Decoding reads from the buffer's position to its limit and advances the position, so the
        // caller's buffer is consumed.
        return charset.decode(byteBuffer).toString();
    }

    /**
     * Thin pass-throughs to the Thrift stub, letting checked exceptions propagate unchanged.
     */
    public List<KeySlice> get_range_slices(ColumnParent column_parent, SlicePredicate predicate, KeyRange range, ConsistencyLevel consistency_level) throws InvalidRequestException, UnavailableException, TimedOutException, TException {
        return getClient().get_range_slices(column_parent, predicate, range, consistency_level);
    }

    public KsDef describe_keyspace(String keyspace) throws NotFoundException, InvalidRequestException, TException {
        return getClient().describe_keyspace(keyspace);
    }

    public List<KsDef> describe_keyspaces() throws InvalidRequestException, TException {
        return getClient().describe_keyspaces();
    }

    public void truncate(String cf) throws TException, InvalidRequestException, UnavailableException, TimedOutException {
        getClient().truncate(cf);
    }

    public String system_drop_keyspace(String ks) throws TException, InvalidRequestException, SchemaDisagreementException {
        return getClient().system_drop_keyspace(ks);
    }

    public void system_add_column_family(CfDef cfDef) throws TException, InvalidRequestException, SchemaDisagreementException {
        getClient().system_add_column_family(cfDef);
    }

    public String system_add_keyspace(KsDef ks_def) throws TException, InvalidRequestException, SchemaDisagreementException {
        return getClient().system_add_keyspace(ks_def);
    }

    public void batch_mutate(Map<ByteBuffer, Map<String, List<Mutation>>> batch) throws TException, TimedOutException, InvalidRequestException, UnavailableException {
        // Sends a caller-built multi-row map with consistency_level, without re-selecting the
        // keyspace or counting it in totalCommits.
        mClient.batch_mutate(batch, consistency_level);
    }

    public static long getTimeStamp() {
        // Microseconds derived from millisecond time, so resolution is one millisecond: 1,234 ms
        // becomes 1,234,000.
        return System.currentTimeMillis() * 1000;
    }

    public static String bytes2HexString(byte[] bytes) {
        // Empty input returns "" directly; a BigInteger built from no bytes is zero and would
        // otherwise print as 0.
        if (bytes.length != 0) {
            // Signum 1 reads the bytes as unsigned, so a leading 0xFF does not make the value
            // negative.
            BigInteger bi = new BigInteger(1, bytes);
            // The width is two digits per byte with zero padding, which keeps leading zero bytes:
            // {0x0A, 0xFF} gives "%04x" and "0aff".
            return String.format("%0" + (bytes.length << 1) + "x", bi);
        } else {
            return "";
        }
    }

    public Cassandra.Client getClient() {
        return mClient;
    }
}
