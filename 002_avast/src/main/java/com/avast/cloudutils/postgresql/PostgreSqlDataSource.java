/*
 * Turns configured fields into a fresh PGSimpleDataSource on each getInstance call, for one server
 * and one port.
 */
package com.avast.cloudutils.postgresql;

import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigProperty;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * Provides a PostgreSQL JDBC DataSource set up from its properties.
 */
public class PostgreSqlDataSource implements Provider<DataSource> {

    @ConfigProperty
    private String serverName;

    @ConfigProperty
    private String databaseName;

    /**
     * Kept at 5432 when the configuration leaves it out.
     */
    @ConfigProperty(optional = true)
    private int portNumber = 5432;

    @ConfigProperty
    private String user;

    @ConfigProperty(optional = true)
    private String password;

    @ConfigProperty(optional = true)
    private boolean ssl;

    @ConfigProperty(optional = true)
    private String sslfactory;

    @Override
    public DataSource getInstance() throws Exception {
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setServerNames(new String[] { serverName });
        ds.setDatabaseName(databaseName);
        ds.setPortNumbers(new int[] { portNumber });
        ds.setUser(user);
        // Optional; a missing password is passed on as null.
        ds.setPassword(password);
        ds.setSsl(ssl);
        // Left unset when absent, so the driver's own default factory applies.
        if (sslfactory != null) {
            ds.setSslfactory(sslfactory);
        }
        return ds;
    }
}
