/*
 * Builds a single ConnectionPool from injected configuration on the first getInstance call,
 * registers its JMX view with the platform MBean server, and returns that same pool on later
 * calls. Initial size and minimum idle both equal maxSleepingClients, and the idle and active
 * maxima are twice that, so the default of 50 opens 50 connections and allows at most 100. A
 * maxSleepingClients below 1 makes getInstance return null before anything is built.
 */
package com.avast.cloudutils.cassandraClient;

import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigProperty;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.dataforte.cassandra.pool.ConnectionPool;
import net.dataforte.cassandra.pool.HostCyclePolicy;
import net.dataforte.cassandra.pool.HostFailoverPolicy;
import net.dataforte.cassandra.pool.PoolProperties;

public class CassandraClientPoolFactory implements Provider<ConnectionPool> {
	
	@ConfigProperty
	protected String cassandraHost;
	
	@ConfigProperty(optional = true)
	protected int cassandraPort = 9160;
	
	@ConfigProperty(optional = true)
	protected int cassandraTimeout = 5000;
	
	@ConfigProperty(optional = true)
	protected int cassandraBatchCommitThreshold = 777;
	
	@ConfigProperty(optional = false)
	protected String keyspace = null;
	
	@ConfigProperty(optional = true)
	private int maxSleepingClients = 50;

	@ConfigProperty(optional = true)
	private boolean autoHostDiscovery = false;

	/**
	 * Must be the exact name of a HostFailoverPolicy constant, because getInstance resolves it
	 * with valueOf, which throws IllegalArgumentException for any other string.
	 */
	@ConfigProperty(optional = true)
	private String hostFailOverPolicy = "ON_FAIL_TRY_ONE_NEXT_AVAILABLE";

	@ConfigProperty(optional = true)
	private HostCyclePolicy hostCyclePolicy = HostCyclePolicy.RANDOM;

	@ConfigProperty(optional = true)
	private long hostRetryInterval = 300000; // one retry every 5 minutes
	
	@ConfigProperty(optional = true)
	boolean validateOnBorrow = false;
	
	@ConfigProperty(optional = true)
	boolean validateOnReturn = true;
	
	@ConfigProperty(optional = true)
	boolean validateWhileIdle = false;
	
	@ConfigProperty(optional = true)
	int maintenanceJobIntervalMillis = 1000;

	@ConfigProperty(optional = true)
	int validationIntervalInMillis = 30000;

	/**
	 * Null until the first successful build; after that it is returned as is, and later changes to
	 * the properties have no effect on it.
	 */
	private ConnectionPool cassandraClientPool = null;
	
	@Override
	public ConnectionPool getInstance() throws Exception
	{
			// Checked before the cache, so a value below 1 yields null even on repeated calls.
			if (maxSleepingClients < 1)
				return null;
				
			
            if(cassandraClientPool == null) 
			{
                
            	PoolProperties prop = new PoolProperties();
            	prop.setHost(cassandraHost);
            	prop.setPort(cassandraPort);
            
            	prop.setInitialSize(maxSleepingClients);
            	prop.setMinIdle(maxSleepingClients);
            	prop.setMaxIdle(2*maxSleepingClients);
            	prop.setMaxActive(2*maxSleepingClients);
            	
            	prop.setAutomaticHostDiscovery(autoHostDiscovery);
            	
            	prop.setSocketTimeout(cassandraTimeout);
            	
            	prop.setFailoverPolicy(HostFailoverPolicy.valueOf(hostFailOverPolicy));
            	prop.setCyclePolicy(hostCyclePolicy);
            	prop.setHostRetryInterval(hostRetryInterval); // every 5 min
            	
            	// pool validation
            	prop.setTestOnBorrow(validateOnBorrow);
            	prop.setValidationInterval(validationIntervalInMillis);
            	prop.setTestOnReturn(validateOnReturn);
            	prop.setTestWhileIdle(validateWhileIdle);
            	// Sets how often the pool's maintenance job runs; the idle validation enabled by
            	// validateWhileIdle happens on these runs.
            	prop.setTimeBetweenEvictionRunsMillis(maintenanceJobIntervalMillis);
            	
            	
            	if (keyspace!=null)
            		prop.setKeySpace(keyspace);

            	cassandraClientPool = new ConnectionPool(prop);
            	
            	MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            	// The name embeds the keyspace, so building a second pool for the same keyspace in
            	// one JVM makes registerMBean throw InstanceAlreadyExistsException.
            	ObjectName objectName = new ObjectName("net.dataforte.cassandra.pool:type=CassandraPool-"+keyspace);
            	
            	// Uniquely identify the MBeans and register them with the platform MBeanServer 
            	mbs.registerMBean(cassandraClientPool.getJmxPool(), objectName);
			}
            
    		return cassandraClientPool;
	}
}
