/*
 * Opens a URI as an InputStream: file URIs are read from disk, while http and https URIs are
 * fetched with one GET whose whole body is buffered in memory. The three open overloads differ
 * only in the TLS settings they hand to openHTTP for https. Plain http always gets no certificates
 * and no trust-all flag.
 */
package com.avast.cloudutils.data;

import com.avast.cloudutils.crypto.CryptoException;
import com.avast.cloudutils.crypto.PEMStorage;
import com.avast.cloudutils.httpclient.HTTPClient;
import com.avast.cloudutils.httpclient.HTTPClientHelper;
import com.avast.cloudutils.httpclient.HTTPClientSSLSettings;
import com.google.protobuf.ByteString;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;

import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

public class URIData {
	private final URI uri;
	
	/**
	 * new URI throws URISyntaxException for a malformed string, so a bad address fails here rather
	 * than in open.
	 */
	public URIData(String uri) throws Exception {
		this.uri = new URI(uri);
	}
	
	public InputStream open(long timeout) throws Exception {
		String scheme = uri.getScheme();
		scheme = scheme.toLowerCase();
		InputStream in;
		// Schemes are matched by lowercase prefix; https must be tested before http because
		// "https" also starts with "http". File(URI) needs an absolute hierarchical file URI.
		if (scheme.startsWith("file")) {
			in = new FileInputStream(new File(uri));
		} else if (scheme.startsWith("https")) {
			in = openHTTP(true, null, null, false, timeout);
		} else if (scheme.startsWith("http")) {
			in = openHTTP(false, null, null, false, timeout);
		} else {
			// Any other scheme, such as ftp, ends here.
			throw new IOException("Unable to open input stream for uri " + uri);
		}
		return in;
	}
	
	/**
	 * The trust-all flag reaches only the https branch; http ignores it.
	 */
	public InputStream open(boolean trustAllSSLCerts, long timeout) throws Exception {
		String scheme = uri.getScheme();
		scheme = scheme.toLowerCase();
		InputStream in;
		if (scheme.startsWith("file")) {
			in = new FileInputStream(new File(uri));
		} else if (scheme.startsWith("https")) {
			in = openHTTP(true, null, null, trustAllSSLCerts, timeout);
		} else if (scheme.startsWith("http")) {
			in = openHTTP(false, null, null, false, timeout);
		} else {
			throw new IOException("Unable to open input stream for uri " + uri);
		}
		return in;
	}
	
	/**
	 * Both certificate stores are used only for https.
	 */
	public InputStream open(PEMStorage clientCertAndKey, PEMStorage trustedCertOrCA, long timeout) throws Exception {
		String scheme = uri.getScheme();
		scheme = scheme.toLowerCase();
		InputStream in;
		if (scheme.startsWith("file")) {
			in = new FileInputStream(new File(uri));
		} else if (scheme.startsWith("https")) {
			in = openHTTP(true, clientCertAndKey, trustedCertOrCA, false, timeout);
		} else if (scheme.startsWith("http")) {
			in = openHTTP(false, null, null, false, timeout);
		} else {
			throw new IOException("Unable to open input stream for uri " + uri);
		}
		return in;
	}
	
	/**
	 * Builds a new client for each call and closes it in the finally block on both success and
	 * failure, so the returned stream holds no connection.
	 */
	private ByteArrayInputStream openHTTP(boolean ssl, PEMStorage clientCertAndKey, PEMStorage trustedCertOrCA, boolean trustAll, long timeout) throws CryptoException, IOException {
		HTTPClient client;
		int port = uri.getPort() < 0 ? (ssl ? 443 : 80) : uri.getPort();
		if (ssl){
			HTTPClientSSLSettings sslSettings = new HTTPClientSSLSettings("TLS");
			sslSettings.setAcceptAllCerts(trustAll);
			// Null stores are skipped, leaving those SSL settings at their defaults.
			if (trustedCertOrCA != null) sslSettings.setServerCert(trustedCertOrCA);
			if (clientCertAndKey != null) sslSettings.setClientCert(clientCertAndKey);
			client = new HTTPClient(uri.getHost(),port,sslSettings);
		} else client = new HTTPClient(uri.getHost(),port,false);
			
		try {
			// The Host header carries only the host name, without the port.
			DefaultHttpResponse response = HTTPClientHelper.newGetRequest(createGetRequestURI()).addHeader("Host", uri.getHost()).send(client, timeout);
		    // Any status other than 200, redirects included, ends in an IOException.
		    if (response.getStatus().getCode()!= HttpResponseStatus.OK.getCode() ) {
		    	throw new IOException("Illegal response status!");
		    }
			// The body is copied into a byte array, so the stream reads from memory after the
			// client is closed.
			ByteBuffer bb = response.getContent().toByteBuffer();
			ByteString bs = ByteString.copyFrom(bb);
			return new ByteArrayInputStream(bs.toByteArray());
		} finally {
			client.close();
		}
	}
	
	private String createGetRequestURI() {
		StringBuilder rpb = new StringBuilder();
		rpb.append(uri.getRawPath().isEmpty() ? "/" : uri.getRawPath());
		//request part (including possible query)
		String query = uri.getQuery();
		if (query != null) {
			rpb.append("?");
			rpb.append(query);
		}
		String fragment = uri.getFragment();
		if (fragment != null) {
			rpb.append("#");
			rpb.append(fragment);
		}
		return rpb.toString();
	}
}
