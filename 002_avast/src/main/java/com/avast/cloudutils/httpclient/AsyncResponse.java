/*
 * Callback for an asynchronous send, told either the response or the exception that ended it.
 */
package com.avast.cloudutils.httpclient;

public interface AsyncResponse<T> {

    void responseReceived(T response);

    void exception(Exception ex);

}
