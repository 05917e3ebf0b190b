/*
 * Converts a protobuf message to JSON text by walking its set fields with a Jackson streaming
 * generator. printToString owns the writer, and print emits one object per message. printValue
 * turns each single value into JSON and calls print again for nested messages.
 */
package com.avast.cloudutils.gpb;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/**
 * Prints a protobuf message as the JSON that {@link GPBUtils#createGPBFromJSON(String, Message)} reads:
 * an object keyed by field names, bytes as hex, enums by value name, repeated fields as arrays and
 * nested messages as objects.
 */
public class MyJsonFormat {

    public static String printToString(Message msg) throws IOException {
        StringWriter out = new StringWriter();
        JsonGenerator g = new JsonFactory().createJsonGenerator(out);
        print(msg, g);
        // Closing flushes the generator into the StringWriter; reading the writer before this
        // could return incomplete text.
        g.close();
        return out.toString();
    }

    private static void print(Message msg, JsonGenerator g) throws IOException {
        g.writeStartObject();
        // getAllFields holds only fields that are set, so unset optional fields and empty repeated
        // fields are left out of the JSON.
        for (Map.Entry<Descriptors.FieldDescriptor, Object> e : msg.getAllFields().entrySet()) {
            Descriptors.FieldDescriptor fd = e.getKey();
            g.writeFieldName(fd.getName());
            if (fd.isRepeated()) {
                g.writeStartArray();
                for (Object value : (List<?>) e.getValue()) {
                    printValue(fd, value, g);
                }
                g.writeEndArray();
            } else {
                printValue(fd, e.getValue(), g);
            }
        }
        g.writeEndObject();
    }

    private static void printValue(Descriptors.FieldDescriptor fd, Object value, JsonGenerator g) throws IOException {
        switch (fd.getJavaType()) {
            case BYTE_STRING:
                // Bytes 0x0a and 0xff become the string 0aff.
                g.writeString(Hex.encodeHexString(((ByteString) value).toByteArray()));
                break;
            case ENUM:
                g.writeString(((Descriptors.EnumValueDescriptor) value).getName());
                break;
            case MESSAGE:
                print((Message) value, g);
                break;
            case STRING:
                g.writeString((String) value);
                break;
            default:
                // Numbers and booleans reach here and are written as JSON values.
                g.writeObject(value);
        }
    }
}
