/*
 * Contract for turning requests of one numeric type into responses.
 */
package com.avast.cloudutils.net;

public interface TypeHandler {

    int getSupportedType();

    RequestResponse<byte[]> handle(final RequestResponse<byte[]> request) throws Exception;
}
