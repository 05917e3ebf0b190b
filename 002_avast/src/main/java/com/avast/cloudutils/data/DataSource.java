package com.avast.cloudutils.data;

import com.avast.cloudutils.stream.StreamUtils;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class wrapper around InputStream, provides methods to compute hashes of the data and offers a re-setable input stream
 * <p/>
 * Call getHash if you need hashes for other algorithms.<br>
 * Initial implementation calculates MD5 by default.
 */
public class DataSource extends InputStream {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataSource.class);
    public static final String DEFAULT_HASH_ALGORITHM = "MD5";
    
    private byte[] data = null;
    private Map<String, byte[]> hashes = new HashMap<String, byte[]>();
    private Set<String> supportedHashes = new HashSet<String>();

    private final static Set<String> available;

    static {
        available = Security.getAlgorithms("MessageDigest");
    }
    
    /**
     * Position of the last byte returned by read(); -1 means the next read starts at byte 0.
     */
    private int index = -1;

    public DataSource() throws NoSuchAlgorithmException {
        addHashAlgorithms(DEFAULT_HASH_ALGORITHM);
    }

    /**
     * Rejects names the installed providers do not list as MessageDigest algorithms; names added
     * before a failing one stay registered.
     */
    public final void addHashAlgorithms(String ... hashAlgorithm) throws NoSuchAlgorithmException {
        Preconditions.checkNotNull(hashAlgorithm);
        
        for(String algo: hashAlgorithm){
            boolean ok = available.contains(algo);
            if(!ok){
                throw new NoSuchAlgorithmException("Unknown message digest algorithm : " + algo + ", supported: " + available);
            }
            
            supportedHashes.add(algo);
        }
        
        supportedHashes.addAll(Arrays.asList(hashAlgorithm));
        
    }

    public int getSize(){
        return this.data.length;
    }

    public String getHashString(String algo) throws NoSuchAlgorithmException {
        byte[] h = getHash(algo);
        if(h != null){
            return Hex.encodeHexString(h);
        }
        
        return null;
    }

    /**
     * Registered algorithms return the cached digest, which is null if no non-empty data has been
     * read since registration.
     */
    public byte[] getHash(String algo) throws NoSuchAlgorithmException {

        //we keep already computed hashes
        if(supportedHashes.contains(algo)){
            return hashes.get(algo);
        }
        
        //compute hash if possible
        if(data != null && data.length > 0){
            //register this hash
            addHashAlgorithms(algo);
            calculateHash(algo);
            
            return hashes.get(algo);
        }
        
        return null;
    }

    /**
     * 
     * @return unmodifiable Set of supported hashes, the names of these hashes are registered in {@link java.security.MessageDigest#getInstance(java.lang.String) MessageDigest.getInstance(String)}
     */
    public Set<String> getSupportedHashes(){
        return Collections.unmodifiableSet(supportedHashes);
    }

    /**
     * Reads the whole stream into memory and rehashes it with every registered algorithm; empty
     * input has no digests.
     */
    public void update(InputStream input, int bufferSize) throws IOException {
        data = StreamUtils.readStream(input, bufferSize);
        
        if(data.length > 0){
            for(String sh: supportedHashes){
                try{
                    calculateHash(sh);
                }catch(NoSuchAlgorithmException ex){
                    LOGGER.error("Should not happen!", ex);
                }
            }
        } else {
            hashes.clear();
        }

        // Rewinds so the new data is read from its first byte.
        index = -1;
    }

    /**
     * Calculate hash of this data source, can be used multiple times to recalculate and renew inner cached hashes
     * @param algo 
     * @throws NoSuchAlgorithmException 
     */
    private void calculateHash(String algo) throws NoSuchAlgorithmException {

        MessageDigest md = MessageDigest.getInstance(algo);
        hashes.put(algo, md.digest(data));
    }

    /**
     * Two sources are equal when their MD5 digests match; when either lacks one, only two sources
     * with no data at all are equal.
     */
    @Override
    public boolean equals(Object obj) {

        if(obj instanceof DataSource) {
            DataSource other = (DataSource)obj;
            byte[] oh = other.hashes.get(DEFAULT_HASH_ALGORITHM);
            byte[] mh = hashes.get(DEFAULT_HASH_ALGORITHM);
            
            if(oh != null && mh != null) {
                return Arrays.equals(oh, mh);
            }else{
                return data == null && other.data == null;
            }
        }
        
        return false;
    }

    @Override
    public int hashCode() {
        byte[] dh = hashes.get(DEFAULT_HASH_ALGORITHM);
        if(dh != null){
            return Arrays.hashCode(dh);
        }
        
        //data source not initialized
        return 1;
    }

    /**
     * Resets read index to the 0 position, the read index is used if reading
     * provided stream via overriden method read that return one read byte.
     */
    public void resetReadIndex(){
        index = -1;
    }
    
    /**
     * Throws NullPointerException before update() has been called.
     */
    @Override
    public int read() throws IOException {
        index++;
        if(data.length > index){
            return unsignedByteToInt(data[index]);
        }else{
            return -1;
        }
    }
    
    /**
     * Maps a signed byte to 0..255, e.g. (byte) -1 becomes 255, so it is never confused with the
     * -1 end of stream.
     */
    public static int unsignedByteToInt(byte b) {
        return (int) b & 0xFF;
    }
}
