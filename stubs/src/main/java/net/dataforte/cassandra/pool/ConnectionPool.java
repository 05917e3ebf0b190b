/*
 * Stand-in for the Cassandra connection pool (the published pool lacks release(Client, boolean)):
 * pools framed Thrift clients to the configured host and port, with the keyspace set, and hands the
 * pooling on to commons-pool's GenericObjectPool.
 */
package net.dataforte.cassandra.pool;

import com.avast.cloudutils.cassandraClient.PoolMXBean;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

public class ConnectionPool {

	private final PoolConfiguration configuration;

	private final GenericObjectPool pool;

	private final AtomicInteger created = new AtomicInteger();

	private final AtomicInteger destroyed = new AtomicInteger();

	public ConnectionPool(PoolConfiguration configuration) throws Exception {
		this.configuration = configuration;
		// This stub reads only host, port, keyspace, socket timeout, sizing and test settings and
		// always connects to that one host; failover, cycle policy, host discovery and retry
		// settings are ignored, whereas the published pool uses them to move between hosts.
		pool = new GenericObjectPool(new ClientFactory());
		pool.setMaxActive(configuration.getMaxActive());
		pool.setMaxIdle(configuration.getMaxIdle());
		pool.setMinIdle(configuration.getMinIdle());
		pool.setTestOnBorrow(configuration.isTestOnBorrow());
		pool.setTestOnReturn(configuration.isTestOnReturn());
		pool.setTestWhileIdle(configuration.isTestWhileIdle());
		pool.setTimeBetweenEvictionRunsMillis(configuration.getTimeBetweenEvictionRunsMillis());
		for (int i = 0; i < configuration.getInitialSize(); i++) {
			pool.addObject();
		}
	}

	public Cassandra.Client getConnection() throws TException {
		try {
			return (Cassandra.Client) pool.borrowObject();
		} catch (TException e) {
			throw e;
		} catch (Exception e) {
			throw new TException(e);
		}
	}

	public void release(Cassandra.Client client) {
		release(client, false);
	}

	/**
	 * Returns the client to the pool, or closes it when discard is set; a null client is ignored.
	 */
	public void release(Cassandra.Client client, boolean discard) {
		if (client == null) {
			return;
		}
		try {
			if (discard) {
				pool.invalidateObject(client);
			} else {
				pool.returnObject(client);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Unable to release connection", e);
		}
	}

	public PoolMXBean getJmxPool() {
		return new PoolMXBean() {
			@Override
			public int getNumActive() {
				return pool.getNumActive();
			}

			@Override
			public int getNumIdle() {
				return pool.getNumIdle();
			}

			@Override
			public int getCreatedConnections() {
				return created.get();
			}

			@Override
			public int getDestroyedConnections() {
				return destroyed.get();
			}
		};
	}

	private class ClientFactory extends BasePoolableObjectFactory {

		@Override
		public Object makeObject() throws Exception {
			TTransport transport = new TFramedTransport(new TSocket(configuration.getHost(), configuration.getPort(),
					configuration.getSocketTimeout()));
			Cassandra.Client client = new Cassandra.Client(new TBinaryProtocol(transport));
			transport.open();
			if (configuration.getKeySpace() != null) {
				client.set_keyspace(configuration.getKeySpace());
			}
			created.incrementAndGet();
			return client;
		}

		@Override
		public void destroyObject(Object client) {
			((Cassandra.Client) client).getOutputProtocol().getTransport().close();
			destroyed.incrementAndGet();
		}

		@Override
		public boolean validateObject(Object client) {
			return ((Cassandra.Client) client).getOutputProtocol().getTransport().isOpen();
		}
	}
}
