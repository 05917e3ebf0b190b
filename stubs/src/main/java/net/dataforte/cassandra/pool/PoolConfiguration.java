/*
 * Stand-in for the Cassandra connection pool's configuration (the published pool lacks members
 * this project calls): the settings its callers set and the pool reads.
 */
package net.dataforte.cassandra.pool;

public interface PoolConfiguration {

	String getHost();

	void setHost(String host);

	int getPort();

	void setPort(int port);

	String getKeySpace();

	void setKeySpace(String keySpace);

	int getSocketTimeout();

	void setSocketTimeout(int socketTimeout);

	int getInitialSize();

	void setInitialSize(int initialSize);

	int getMinIdle();

	void setMinIdle(int minIdle);

	int getMaxIdle();

	void setMaxIdle(int maxIdle);

	int getMaxActive();

	void setMaxActive(int maxActive);

	void setAutomaticHostDiscovery(boolean automaticHostDiscovery);

	void setFailoverPolicy(HostFailoverPolicy failoverPolicy);

	void setCyclePolicy(HostCyclePolicy cyclePolicy);

	void setHostRetryInterval(long hostRetryInterval);

	boolean isTestOnBorrow();

	void setTestOnBorrow(boolean testOnBorrow);

	boolean isTestOnReturn();

	void setTestOnReturn(boolean testOnReturn);

	boolean isTestWhileIdle();

	void setTestWhileIdle(boolean testWhileIdle);

	void setValidationInterval(int validationInterval);

	int getTimeBetweenEvictionRunsMillis();

	void setTimeBetweenEvictionRunsMillis(int timeBetweenEvictionRunsMillis);
}
