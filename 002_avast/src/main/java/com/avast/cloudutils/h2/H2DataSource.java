package com.avast.cloudutils.h2;

import com.avast.syringe.Provider;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

public class H2DataSource implements Provider<DataSource> {

    @Override
    public DataSource getInstance() throws Exception {
        // An in-memory database that lives as long as the JVM.
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:mem:h2datasource;DB_CLOSE_DELAY=-1");
        return ds;
    }
}
