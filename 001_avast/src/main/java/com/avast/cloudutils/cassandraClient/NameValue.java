package com.avast.cloudutils.cassandraClient;

import java.nio.ByteBuffer;

public class NameValue {

     public java.nio.ByteBuffer name;
     public java.nio.ByteBuffer value;

     public NameValue() {
     }

     public NameValue(String name, String value) {
          this.name = java.nio.ByteBuffer.wrap(name.getBytes());
          this.value = java.nio.ByteBuffer.wrap(value.getBytes());
     }

     public NameValue(ByteBuffer name, ByteBuffer value) {
          this.name = name;
          this.value = value;
     }

     public NameValue(byte[] name, byte[] value) {
          this.name = java.nio.ByteBuffer.wrap(name);
          this.value = java.nio.ByteBuffer.wrap(value);
     }

}
