/*
 * Holds a name and a value as ByteBuffers, built from strings, byte arrays or existing buffers.
 */
package com.avast.cloudutils.cassandraClient;

import java.nio.ByteBuffer;

public class NameValue {

     public ByteBuffer name;
     public ByteBuffer value;

     public NameValue() {
     }

     public NameValue(String name, String value) {
          // getBytes() uses the platform default charset, so the stored bytes depend on the JVM's
          // setting.
          this.name = ByteBuffer.wrap(name.getBytes());
          this.value = ByteBuffer.wrap(value.getBytes());
     }

     public NameValue(ByteBuffer name, ByteBuffer value) {
          this.name = name;
          this.value = value;
     }

     public NameValue(byte[] name, byte[] value) {
          this.name = ByteBuffer.wrap(name);
          this.value = ByteBuffer.wrap(value);
     }

}
