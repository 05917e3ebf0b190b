package com.avast.cloudutils.gpb;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Some Google Protocol Buffers utilities
 * 
 */
public class GPBUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(GPBUtils.class);
    /**
     * Shared by every caller; setCls replaces it for all later lookups, and the default is the
     * system class loader.
     */
    private static ClassLoader cls = ClassLoader.getSystemClassLoader();
    /**
     *  Converts a GPB to a JSON String
     * 
     * @param msg GPB to be converted
     * @return JSON string representation of the GPB
     * @throws Exception 
     */
    public static String gpbToJSON(Message msg) throws Exception 
    {
        // Output format is decided entirely by MyJsonFormat.
        return MyJsonFormat.printToString(msg);
    }

    /**
     * Decodes a Protobuf from a JSON format. The protobuf is used only for its type.
     * 
     * @param json
     * @param msg
     * @return the parsed protobuf
     * @throws IOException
     * @throws InvalidProtocolBufferException 
     */
    public static <T extends Message> T createGPBFromJSON(String json, T msg) throws IOException, InvalidProtocolBufferException {
        ObjectMapper mapper = new ObjectMapper();        
        JsonNode rootNode = mapper.readValue(json, JsonNode.class);        
        DynamicMessage createGPBFromJSON = createGPBFromJSON(rootNode, msg.getDescriptorForType());
        // The parsed DynamicMessage is merged into a builder of msg's own type, so the result has
        // the generated class. The cast to T is unchecked.
        Message res = msg.newBuilderForType().mergeFrom(createGPBFromJSON).build();
        return (T) res;
    }

    public static ClassLoader getCls() {
        return cls;
    }

    public static void setCls(ClassLoader cls) {
        GPBUtils.cls = cls;
    }


    /**
     * Creates a Message instance given a fully qualified name of its class (package.ClassName)
     * 
     * @param fullyQualifiedClassName name of the PB Message class
     * @return a Message instance
     */
    public static Message getDefaultInstanceOfMessage(String fullyQualifiedClassName) {
        try {
            LOGGER.debug("Looking for: " + fullyQualifiedClassName);
            // Passing true runs the class's static initializers while it loads, using the class
            // loader in cls.
            Class<?> c = Class.forName(fullyQualifiedClassName, true, cls);
            LOGGER.debug("Found: " + c);

            // Only methods declared on the class itself are searched, and the first one named
            // getDefaultInstance is used. If none matches, the method returns null.
            Method[] allMethods = c.getDeclaredMethods();
            for (Method m : allMethods) {
                if (m.getName().equals("getDefaultInstance")) {
                    LOGGER.debug("Found factory method: " + m.getName());
                    Object[] args = null;
                    // A null argument array calls the method with no arguments, and passing null
                    // as the target works only because the method is static.
                    Message inst = (Message) m.invoke(null, args);
                    LOGGER.debug("Got default instance: " + inst);
                    return inst;
                }
            }
            // Null here and in each catch branch means the class or its factory could not be used;
            // the cause is only logged.
            return null;
        } catch (IllegalAccessException ex) {
            LOGGER.error("exception while getting descriptor", ex);
            return null;
        } catch (IllegalArgumentException ex) {
            LOGGER.error("exception while getting descriptor", ex);
            return null;
        } catch (InvocationTargetException ex) {
            LOGGER.error("exception while getting descriptor", ex);
            return null;
        } catch (ClassNotFoundException ex) {
            LOGGER.error("exception while getting descriptor", ex);
            return null;
        }
    }

    /**
     * Gets a PB Message Builder
     * 
     * @param fullyQualifiedClassName name of the PB Message class
     * @return the Message builder
     */
    public static Message.Builder getBuilderForClass(String fullyQualifiedClassName) {
        Message inst = getDefaultInstanceOfMessage(fullyQualifiedClassName);
        return inst.newBuilderForType();
    }

    /**
     * Gets a Message Descriptor
     * 
     * @param fullyQualifiedClassName name of the PB Message class
     * @return a Message Descriptor
     */
    public static Descriptors.Descriptor getDescriptorForClass(String fullyQualifiedClassName) {
        Message inst = getDefaultInstanceOfMessage(fullyQualifiedClassName);
        return inst.getDescriptorForType();
    }

    /**
     * Sets a required field in a Message builder from a JSON node
     * 
     * @param builder the Messaage builder
     * @param fd FieldDescriptor for this field
     * @param json JSON node to be parsed
     * @throws IOException 
     */
    private static void setRequiredField(DynamicMessage.Builder builder, Descriptors.FieldDescriptor fd, JsonNode json) throws IOException {
        String name = fd.getName();
        JsonNode jsonObject = null;
        // The JSON key must equal the proto field name exactly. A missing key fails here, before
        // build() would check it.
        if (json.has(name)) {
            jsonObject = json.get(name);
            setField(jsonObject, fd, builder, false);            
        } else
            throw new IllegalArgumentException("Required field " + fd.getName() + " not found!");
    }
    
    /**
     * Sets an optional field in a Message builder from a JSON node
     * 
     * @param builder the Messaage builder
     * @param fd FieldDescriptor for this field
     * @param json JSON node to be parsed
     * @throws IOException 
     */
    private static void setOptionalField(DynamicMessage.Builder builder, Descriptors.FieldDescriptor fd, JsonNode json) throws IOException {
        String name = fd.getName();
        if (json.has(name)) {
            JsonNode jsonObject = json.get(name);
            setField(jsonObject, fd, builder, false);
        }
    }    


    /**
     * Sets a repeated field in a Message builder from a JSON node
     * 
     * @param builder the Messaage builder
     * @param fd FieldDescriptor for this field
     * @param json JSON node to be parsed
     * @throws IOException 
     */
    private static void setRepeatedField(DynamicMessage.Builder builder, Descriptors.FieldDescriptor fd, JsonNode json) throws IOException {
        String name = fd.getName();
        JsonNode jsonObject = null;
        if (json.has(name)) {
            jsonObject = json.get(name);
            // A missing key leaves the repeated field empty. Elements are appended in array order,
            // and a non-array value is rejected.
            if (jsonObject.isArray()) {
                Iterator<JsonNode> elements = jsonObject.getElements();
                while (elements.hasNext()) {
                    JsonNode e = elements.next();
                    setField(e, fd, builder, true);
                }
            } else
                throw new IllegalArgumentException("Repeated field - array expected");
        }
    }


    /**
     * Sets a field of a Message builder from a JSON node
     * 
     * @param node JsonNode to be set
     * @param fd FieldDescriptor
     * @param builder Message builder 
     * @param repeated is it a repeated field?
     * @throws IOException 
     */
    private static void setField(JsonNode node, Descriptors.FieldDescriptor fd, DynamicMessage.Builder builder, boolean repeated) throws IOException {
        Object add;

        switch (fd.getJavaType()) {
            case BYTE_STRING:
                // Bytes are expected as hex text, for example "0aff" gives the two bytes 0x0a,
                // 0xff. Odd-length or non-hex text raises DecoderException, which is rethrown as
                // IOException.
                String hexText = node.getTextValue();
                try {
                    byte[] data = Hex.decodeHex(hexText.toCharArray());
                    add = ByteString.copyFrom(data);
                } catch (DecoderException ex) {
                    throw new IOException(new RuntimeException("Not a hex-encoded bytes filed " + fd.getFullName(), ex));
                }
                break;
            case INT:
                add = node.getIntValue();
                break;
            case LONG:
                add = node.getLongValue();
                break;
            case FLOAT:
                // Read as a double and then narrowed, so precision beyond float is lost.
                add = (float) node.getDoubleValue();
                break;
            case DOUBLE:
                add = node.getDoubleValue();
                break;
            case STRING:
                add = node.getTextValue();
                break;
            case BOOLEAN:
                add = node.getBooleanValue();
                break;
            case ENUM:
                Descriptors.EnumDescriptor enumDescriptor = fd.getEnumType();
                // The enum is matched by its value name, not its number. An unknown name yields
                // null from findValueByName.
                add = enumDescriptor.findValueByName(node.getTextValue());
                break;
            case MESSAGE:
                // Nested messages recurse with the field's own message descriptor.
                add = GPBUtils.createGPBFromJSON(node, fd.getMessageType());
                break;
            default:
                throw new IllegalArgumentException("Not recognized - " + node);
        }
        // Repeated values are appended, while singular values replace any previous value.
        if (repeated)
            builder.addRepeatedField(fd, add);
        else
            builder.setField(fd, add);
    }


    /**
     * Sets a field in a Message builder from a JSON node
     * 
     * @param builder the Messaage builder
     * @param fd FieldDescriptor for this field
     * @param json JSON node to be parsed
     * @throws IOException 
     */
    private static void setField(DynamicMessage.Builder builder, Descriptors.FieldDescriptor fd, JsonNode json) throws IOException {
        // set fields according to their requiredness
        if (fd.isRequired())
            GPBUtils.setRequiredField(builder, fd, json);
        // A proto2 field is exactly one of required, optional or repeated, so only one of these
        // branches runs.
        if (fd.isOptional())
            GPBUtils.setOptionalField(builder, fd, json);
        if (fd.isRepeated())
            GPBUtils.setRepeatedField(builder, fd, json);
    }


    /**
     * Parses a JSON string into a tree of JSON nodes
     * 
     * @param jsonString JSON text to be parsed
     * @return the root JSON node
     * @throws IOException 
     */
    public static JsonNode parseJSON(String jsonString) throws IOException {

        ObjectMapper mapper = new ObjectMapper();        
        return mapper.readValue(jsonString, JsonNode.class);
    }
    

    /**
     * Decodes a Protobuf from a JSON format. The descriptor is used only for its type.
     * 
     * @param json JSON object to be decoded
     * @param desc a Descriptor of the protobuf message type
     * @return the parsed protobuf
     * @throws IOException 
     */
    public static DynamicMessage createGPBFromJSON(JsonNode json, Descriptors.Descriptor desc) throws IOException {

        // we create a Builder basing on the Descriptor
        DynamicMessage.Builder builder = DynamicMessage.newBuilder(desc);
        // get the field descriptors and go through them
        List<Descriptors.FieldDescriptor> fields = desc.getFields();        
        // Only fields declared in the descriptor are read. Extra JSON keys are ignored, and a
        // missing JSON key for a non-required field leaves that field unset.
        for (Descriptors.FieldDescriptor fd : fields) {
            setField(builder, fd, json);                        
        }
        
        // build() rejects the message if a required field is still unset.
        return builder.build();

    }
    
}
