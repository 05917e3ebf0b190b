package com.avast.cloudutils.h2;

import com.avast.syringe.Provider;

import javax.sql.DataSource;

public class H2DataSource implements Provider<DataSource> {

    @Override
    public DataSource getInstance() throws Exception {
        // This provider always returns null.
        return null;
    }
}
