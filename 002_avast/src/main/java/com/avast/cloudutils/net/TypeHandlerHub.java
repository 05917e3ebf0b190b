/*
 * Routes each request to the handler registered for its type, so the hub answers only the types it
 * was built with.
 */
package com.avast.cloudutils.net;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypeHandlerHub implements RequestResponseHub {
    private static final Logger LOGGER = LoggerFactory.getLogger(TypeHandlerHub.class);

    private Map<Integer, TypeHandler> handlers = new HashMap<>();

    public TypeHandlerHub(Iterable<TypeHandler> handlers) {
	for (TypeHandler handler : handlers) {
	    // A later handler with the same type replaces an earlier one.
	    this.handlers.put(handler.getSupportedType(), handler);
	}
    }

    @Override
    public RequestResponse<byte[]> process(final RequestResponse<byte[]> request) throws Exception {
	LOGGER.debug("Processing " + request);
	
	final TypeHandler handler = this.handlers.get(request.getType());
	if (handler != null) {
	    return handler.handle(request);
	}

	// Unknown types fail here, though SimpleServerHandler calls isSupported before process.
	throw new IllegalArgumentException("Request " + request + " not supported!");
    }

    @Override
    public boolean isSupported(final RequestResponse request) {
	return this.handlers.keySet().contains(request.getType());
    }

}
