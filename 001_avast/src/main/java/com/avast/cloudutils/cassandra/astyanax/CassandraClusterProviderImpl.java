/*
 * Builds and starts an Astyanax cluster context from the configured seeds, port, timeouts, pool
 * size and consistency levels, then hands out keyspaces from it. initialize runs once after
 * configuration. It creates the connection pool configuration, its retry backoff strategy and bad
 * host detector, and the JMX monitor that the context reports to. getKeyspace and close both use
 * the started context, so initialize must have run first; close shuts that context down.
 */
package com.avast.cloudutils.cassandra.astyanax;

import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Cluster;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.NodeDiscoveryType;
import com.netflix.astyanax.connectionpool.SSLConnectionContext;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.impl.BadHostDetectorImpl;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolConfigurationImpl;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolType;
import com.netflix.astyanax.connectionpool.impl.ExponentialRetryBackoffStrategy;
import com.netflix.astyanax.impl.AstyanaxConfigurationImpl;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.thrift.ThriftFamilyFactory;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfigBean
public class CassandraClusterProviderImpl implements CassandraClusterProvider {
	private static Logger logger = LoggerFactory.getLogger(CassandraClusterProviderImpl.class);

	/**
	 * ex: cassandra1.example:9160,cassandra2.example:9160,cassandra3.example:9160
	 */
	@ConfigProperty
	private String seeds;

	@ConfigProperty
	private int port;

	@ConfigProperty
	private int connectionTimeout;

	@ConfigProperty
	private int socketTimeout;

	@ConfigProperty(optional = true)
	private int maxConnectionsPerHost = 50;

	@ConfigProperty
	private String clusterName;

	/**
	 * Must name a ConsistencyLevel constant exactly, such as the default CL_ONE; any other string
	 * logs a warning and falls back to CL_ONE.
	 */
	@ConfigProperty(optional = true)
	private String clRead = "CL_ONE";

	@ConfigProperty(optional = true)
	private String clWrite = "CL_ONE";

	/**
	 * When left null, no SSL context is set on the pool.
	 */
	@ConfigProperty(optional = true)
	private SSLConnectionContext sslConnectionContext = null;
	private JMXConnectionPoolMonitor jmxMonitor;

	private AstyanaxContext<Cluster> context;

	@PostConstruct
	public void initialize() {
		final ConnectionPoolConfigurationImpl conf = new ConnectionPoolConfigurationImpl("AstyanaxConnectionPool");
		final ExponentialRetryBackoffStrategy strategy = new ExponentialRetryBackoffStrategy(conf);
		final BadHostDetectorImpl badHostDetector = new BadHostDetectorImpl(conf);
		jmxMonitor = new JMXConnectionPoolMonitor(getClass());

		// valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
		// null; both are caught, leaving CL_ONE in place.
		ConsistencyLevel readConsistencyLevel = ConsistencyLevel.CL_ONE;
		try {
			readConsistencyLevel = ConsistencyLevel.valueOf(clRead);
		} catch (Exception e) {
			logger.warn("Invalid READ consistency level!");
		}

		ConsistencyLevel writeConsistencyLevel = ConsistencyLevel.CL_ONE;
		try {
			writeConsistencyLevel = ConsistencyLevel.valueOf(clWrite);
		} catch (Exception e) {
			logger.warn("Invalid WRITE consistency level!");
		}

		conf.setSeeds(seeds).setPort(port).setConnectTimeout(connectionTimeout).setSocketTimeout(socketTimeout)
				.setRetryBackoffStrategy(strategy).setMaxConnsPerHost(maxConnectionsPerHost).setBadHostDetector(badHostDetector);

		if (sslConnectionContext != null)
			conf.setSSLConnectionContext(sslConnectionContext);

		// Node discovery is off, so only the configured seeds are used, and requests rotate round
		// robin over them; the chosen consistency levels become the defaults for operations that
		// set none.
		context = new AstyanaxContext.Builder()
				.forCluster(clusterName)
				.withAstyanaxConfiguration(
						new AstyanaxConfigurationImpl().setDiscoveryType(NodeDiscoveryType.NONE)
								.setConnectionPoolType(ConnectionPoolType.ROUND_ROBIN)
								.setDefaultWriteConsistencyLevel(writeConsistencyLevel)
								.setDefaultReadConsistencyLevel(readConsistencyLevel)).withConnectionPoolMonitor(jmxMonitor)
				.withConnectionPoolConfiguration(conf).buildCluster(ThriftFamilyFactory.getInstance());

		context.start();
	}

	@Override
	public JMXConnectionPoolMonitor getJmxMonitor() {
		return jmxMonitor;
	}

	@Override
	public Keyspace getKeyspace(String keyspaceName) throws DaoException {
		try {
			// A ConnectionException is wrapped so callers deal only with DaoException.
			return context.getEntity().getKeyspace(keyspaceName);
		} catch (final ConnectionException e) {
			throw new DaoException(e);
		}
	}

	@Override
	public void close() throws IOException {
		// Stops the context started in initialize.
		context.shutdown();
	}

}
