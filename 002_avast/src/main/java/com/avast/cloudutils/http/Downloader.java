/*
 * Fetches HTTP or HTTPS resources, either as a stream, as a byte array held in memory, or written
 * to a local file. The stream and byte-array paths first build a TLS SSLContext, with key managers
 * from getManagers, and install it with SSLContext.setDefault. That default is JVM-wide, so it is
 * shared with every later connection in the process. The byte-array downloads pass the response
 * stream to readInputStream, which buffers all of it in memory. The file download skips the SSL
 * setup and copies the URL stream straight to disk.
 */
package com.avast.cloudutils.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Downloader {

    private static final Logger LOGGER = LoggerFactory.getLogger(Downloader.class);
    /**
     * Opens an input stream with HTTP/HTTPS file contents
     * 
     * @param uri URI with file contents
     * @return an input stream with file's contents
     * @throws MalformedURLException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     * @throws KeyStoreException
     * @throws FileNotFoundException
     * @throws CertificateException
     * @throws UnrecoverableKeyException
     */

    public static InputStream getInputStream(String uri) throws MalformedURLException, IOException, NoSuchAlgorithmException,
        KeyManagementException, KeyStoreException, FileNotFoundException, CertificateException, UnrecoverableKeyException {
        LOGGER.debug("Downloading " + uri);


        // default trust managers validate the server certificates
        SSLContext ctx;

        ctx = SSLContext.getInstance("TLS");

        // getManagers(null, null) returns null, so no client certificate is offered, and null
        // trust managers leave server certificate checks to the platform defaults.
        ctx.init(getManagers(null, null), null, new SecureRandom());

        LOGGER.debug("SSL context created");
        // This replaces the process-wide default context, and it is the only way ctx reaches this
        // connection, because no socket factory is set on the connection itself.
        SSLContext.setDefault(ctx);
        URL url = new URL(uri);

        LOGGER.debug("Opening HttpURLConnection");


        URLConnection oc = url.openConnection();
        // HttpsURLConnection extends HttpURLConnection, so it must be tested first. Other schemes,
        // such as file: URLs, match neither branch and skip the status check.
        if (oc instanceof HttpsURLConnection) {
            HttpsURLConnection conn = (HttpsURLConnection)oc;

            // getResponseCode sends the request. Any status other than 200, including 204 or 206,
            // is treated as a failure.
            if (conn.getResponseCode() != 200) {
                throw new IOException("Exception encoutered fetching file, HTTP status" + conn.getResponseCode());
            }
        } else if (oc instanceof HttpURLConnection) {
            HttpURLConnection conn = (HttpURLConnection)oc;

            if (conn.getResponseCode() != 200) {
                throw new IOException("Exception encoutered fetching file, HTTP status" + conn.getResponseCode());
            }                
        }

        LOGGER.debug("HttpURLConnection opened");
        LOGGER.debug("Opening plain input stream");

        // The caller owns the returned stream and must close it.
        return oc.getInputStream();

    }    

    /**
     * expectedSize only sets the initial capacity of the in-memory buffer, so a larger body still
     * reads in full. Reads happen in 1 MiB chunks.
     */
    public static byte[] download(String uri, int expectedSize) throws MalformedURLException, IOException, NoSuchAlgorithmException,
        KeyManagementException, KeyStoreException, FileNotFoundException, CertificateException, UnrecoverableKeyException {

        InputStream inputStream = getInputStream(uri);

        // read it...
        LOGGER.debug("Reading input stream");
        byte[] data = readInputStream(inputStream, expectedSize, 1024 * 1024);
        LOGGER.debug("Done reading");
        inputStream.close();        
        LOGGER.debug("Disconnected, returning readed data");
        return data;
    }
    

    /**
     * Download HTTPS file using client certificate and password to the certificate file
     * 
     * @param uri
     * @param clientCertFile
     * @param password
     * @param expectedSize
     * @return
     * @throws MalformedURLException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     * @throws KeyStoreException
     * @throws FileNotFoundException
     * @throws CertificateException
     * @throws UnrecoverableKeyException 
     */
    public static byte[] download(String uri, String clientCertFile, String password, int expectedSize) throws MalformedURLException, IOException, NoSuchAlgorithmException,
        KeyManagementException, KeyStoreException, FileNotFoundException, CertificateException, UnrecoverableKeyException {
        LOGGER.debug("Downloading " + uri);


        // default trust managers validate the server certificates
        SSLContext ctx;

        ctx = SSLContext.getInstance("TLS");

        // The client key comes from the PKCS12 file, while the server certificate is still checked
        // by the default trust managers.
        ctx.init(getManagers(new File(clientCertFile), password), null, new SecureRandom());

        LOGGER.debug("SSL context created");
        SSLContext.setDefault(ctx);
        URL url = new URL(uri);

        LOGGER.debug("Opening HttpsURLConnection");


        // The cast throws ClassCastException for a non-HTTPS URL, so this overload accepts only
        // https: addresses.
        HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
        // the default socket factory may have been made from an earlier default context
        conn.setSSLSocketFactory(ctx.getSocketFactory());

        LOGGER.debug("HttpsURLConnection opened");
        // The verifier only adds logging, and its result is always the default verifier's
        // decision.
        conn.setHostnameVerifier(new HostnameVerifier() {                

                @Override
                public boolean verify(String hostname, SSLSession session) {
                    LOGGER.debug("Verifying hostname " + hostname);                                        
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });

        // The connection is dropped before throwing, so a failed status releases its socket.
        if (conn.getResponseCode() != 200) {
            conn.disconnect();
            throw new IOException("Exception encoutered fetching file, HTTP status" + conn.getResponseCode());
        }
        LOGGER.debug("Opening plain input stream");

        InputStream inputStream = conn.getInputStream();

        // read it...
        LOGGER.debug("Reading input stream");
        byte[] data = readInputStream(inputStream, expectedSize, 1024 * 1024);
        LOGGER.debug("Done reading");
        conn.disconnect();        
        LOGGER.debug("Disconnecting, returning readed data");
        return data;
    }


    /**
     * Downloads file from URL to file system
     * 
     * @param fromUrl URL which will be downloaded
     * @param toFile will be written to this file
     * @param overwrite if output file exists, do we want to overwrite it?
     * @throws IOException 
     */
    public static void download(String fromUrl, String toFile, boolean overwrite) throws IOException {
        // An existing file with overwrite false fails here, before any network access.
        // FileOutputStream truncates an existing file when it is opened.
        File f = new File(toFile);
        if (!f.exists())
            f.createNewFile();
        else if (!overwrite)
            throw new IOException("File already exists, overwrite disabled!");
        FileOutputStream fos = new FileOutputStream(f);
        InputStream input = null;
        try {
            URL url = new URL(fromUrl);
            // Unlike the other download methods, there is no explicit 200 check here, so the
            // status is left to openStream.
            input = url.openStream();
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 only at end of stream, and a 0-byte read writes nothing.
            while ((read = input.read(buffer)) > -1)
                fos.write(buffer, 0, read);
            fos.flush();
        } finally {
            if (input != null)
                input.close();
            // The output is closed even when opening or reading the URL fails, which leaves a
            // created or truncated file in place.
            fos.close();
        }
    }


    /**
     * Returns null when either argument is null, which makes SSLContext.init fall back to its
     * default key managers.
     */
    private static KeyManager[] getManagers(File keyFile, String keyPassword) throws NoSuchAlgorithmException, KeyStoreException, FileNotFoundException,
        IOException, CertificateException, UnrecoverableKeyException, KeyManagementException {
        if (keyFile == null || keyPassword == null)
            return null;
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
        // The same password unlocks both the PKCS12 store and the keys inside it.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream keyInput = new FileInputStream(keyFile);
        char[] pass = null;
        if (keyPassword != null)
            pass = keyPassword.toCharArray();
        keyStore.load(keyInput, pass);
        keyInput.close();
        keyManagerFactory.init(keyStore, pass);

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());
        return keyManagerFactory.getKeyManagers();
    }


    /**
     * Reads the stream to its end and returns every byte read. A negative expectedLength makes the
     * ByteArrayOutputStream constructor throw IllegalArgumentException, while 0 is accepted and
     * the buffer simply grows.
     */
    private static byte[] readInputStream(InputStream inputStream, int expectedLength, int bufferSize) throws IOException {
		try {
		    
		    int maxMegabytes = 0;
		    
		    LOGGER.debug("Download buffer size: " + bufferSize);
		    ByteArrayOutputStream bos = new ByteArrayOutputStream(expectedLength);
		    byte[] buf = new byte[bufferSize];
		    int read;
		    int total = 0;
		    while ((read = inputStream.read(buf)) > -1) {
		        bos.write(buf, 0, read);
		        total += read;
		        
		        // Integer division gives whole mebibytes. For example, 2,621,440 bytes gives 2.
		        int megabytes = total / 1024 / 1024;		        
		        if (megabytes > maxMegabytes) {                    
		            maxMegabytes = megabytes;               		            
		        }                       		                                
		    }    
		    
		    // Integer division truncates. For example, 2,621,440 bytes logs 2560 kBytes, and 1,500
		    // bytes logs 1.
		    LOGGER.debug("Total download size : " + total/1024 + " kBytes");
		    
	    inputStream.close();
        byte[] bytes = bos.toByteArray();
        bos.close();
        return bytes;
		} finally {
		    // The stream is closed even if a read throws.
		    inputStream.close();
		}
	}
}
