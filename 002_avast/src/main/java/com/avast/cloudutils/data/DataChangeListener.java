/*
 * Callback run, without arguments, after a reloading source's data changes.
 */
package com.avast.cloudutils.data;

public interface DataChangeListener {

    void onDataChange();
}
