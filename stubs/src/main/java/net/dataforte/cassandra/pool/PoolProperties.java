/*
 * Stand-in for the Cassandra connection pool's properties (the published pool lacks
 * setCyclePolicy): a plain holder of the settings.
 */
package net.dataforte.cassandra.pool;

public class PoolProperties implements PoolConfiguration {

	private String host = "localhost";

	private int port = 9160;

	private String keySpace;

	private int socketTimeout;

	private int initialSize;

	private int minIdle;

	private int maxIdle = 8;

	private int maxActive = 8;

	private boolean automaticHostDiscovery;

	private HostFailoverPolicy failoverPolicy = HostFailoverPolicy.ON_FAIL_TRY_ONE_NEXT_AVAILABLE;

	private HostCyclePolicy cyclePolicy = HostCyclePolicy.RANDOM;

	private long hostRetryInterval = 300000;

	private boolean testOnBorrow;

	private boolean testOnReturn;

	private boolean testWhileIdle;

	private int validationInterval = 30000;

	private int timeBetweenEvictionRunsMillis = -1;

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public String getKeySpace() {
		return keySpace;
	}

	@Override
	public void setKeySpace(String keySpace) {
		this.keySpace = keySpace;
	}

	@Override
	public int getSocketTimeout() {
		return socketTimeout;
	}

	@Override
	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	@Override
	public int getInitialSize() {
		return initialSize;
	}

	@Override
	public void setInitialSize(int initialSize) {
		this.initialSize = initialSize;
	}

	@Override
	public int getMinIdle() {
		return minIdle;
	}

	@Override
	public void setMinIdle(int minIdle) {
		this.minIdle = minIdle;
	}

	@Override
	public int getMaxIdle() {
		return maxIdle;
	}

	@Override
	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}

	@Override
	public int getMaxActive() {
		return maxActive;
	}

	@Override
	public void setMaxActive(int maxActive) {
		this.maxActive = maxActive;
	}

	/**
	 * This stub only stores host discovery, failover policy, retry interval and validation
	 * interval, with no getter and no effect, while the published pool acts on them.
	 */
	@Override
	public void setAutomaticHostDiscovery(boolean automaticHostDiscovery) {
		this.automaticHostDiscovery = automaticHostDiscovery;
	}

	@Override
	public void setFailoverPolicy(HostFailoverPolicy failoverPolicy) {
		this.failoverPolicy = failoverPolicy;
	}

	@Override
	public void setCyclePolicy(HostCyclePolicy cyclePolicy) {
		this.cyclePolicy = cyclePolicy;
	}

	@Override
	public void setHostRetryInterval(long hostRetryInterval) {
		this.hostRetryInterval = hostRetryInterval;
	}

	@Override
	public boolean isTestOnBorrow() {
		return testOnBorrow;
	}

	@Override
	public void setTestOnBorrow(boolean testOnBorrow) {
		this.testOnBorrow = testOnBorrow;
	}

	@Override
	public boolean isTestOnReturn() {
		return testOnReturn;
	}

	@Override
	public void setTestOnReturn(boolean testOnReturn) {
		this.testOnReturn = testOnReturn;
	}

	@Override
	public boolean isTestWhileIdle() {
		return testWhileIdle;
	}

	@Override
	public void setTestWhileIdle(boolean testWhileIdle) {
		this.testWhileIdle = testWhileIdle;
	}

	@Override
	public void setValidationInterval(int validationInterval) {
		this.validationInterval = validationInterval;
	}

	@Override
	public int getTimeBetweenEvictionRunsMillis() {
		return timeBetweenEvictionRunsMillis;
	}

	@Override
	public void setTimeBetweenEvictionRunsMillis(int timeBetweenEvictionRunsMillis) {
		this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
	}
}
