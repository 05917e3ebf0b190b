package com.avast.cloudutils.net;

/**
 * Process requests from NettyServer and response to them. See {@link NettyServer}.
 * 
 */
public interface RequestResponseHub {
	/**
	 * Must return the response for the given request; any exception is left to the caller.
	 */
	public RequestResponse<byte[]> process(RequestResponse<byte[]> req) throws Exception;
	
	/**
	 * Takes a raw RequestResponse, so it can be checked before any typed processing.
	 */
	public boolean isSupported(RequestResponse reqResp);
}
