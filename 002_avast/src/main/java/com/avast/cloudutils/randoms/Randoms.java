/*
 * Produces random test data: strings over fixed character sets, host names, hex strings, IP
 * address strings, byte arrays, and protobuf DynamicMessages filled from a descriptor. Every
 * method draws from one java.util.Random, so two instances built with the same seed give the same
 * outputs for the same sequence of calls. The shared static instance is seeded with the time at
 * class loading. Most length and count arguments mean a minimum plus a random part rather than an
 * inclusive minimum and maximum, as noted at each method.
 */
package com.avast.cloudutils.randoms;

import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;

import java.util.List;
import java.util.Random;

public class Randoms {

    private static final Randoms instance = new Randoms(System.currentTimeMillis());
    private Random random = null;

    public Randoms() {
        random = new Random();
    }

    public Randoms(long seed) {
        random = new Random(seed);
    }

    /**
     * Callers who draw from the returned generator shift every later value this object produces.
     */
    public Random getRandom() {
        return random;
    }

    public static Randoms getInstance() {
        return instance;
    }

    /**
     * Emits minSubDomains to maxSubDomains dot-separated labels, then minPath to maxPath path
     * segments, each after a slash.
     */
    public String randomHostName(int minSubDomains, int maxSubDomains, int minPath, int maxPath, int minStringLength, int maxStringLength) {
        Preconditions.checkArgument(minSubDomains >= 2, "minSubDomains < 2");
        Preconditions.checkArgument(minStringLength >= 1, "minStringLength < 1");
        //TODO: hardcoded charset
        char[] chars = "qwertyuiopasdfghjklzxcvbnm1234567890".toCharArray();

        StringBuilder b = new StringBuilder();
        // Draws a count in [minSubDomains, maxSubDomains]; if maxSubDomains is below
        // minSubDomains, nextInt throws.
        int subDomains = minSubDomains + random.nextInt(maxSubDomains - minSubDomains + 1);
        for (int i = 0; i < subDomains; i++) {

            // Label length is minStringLength plus 0 to maxStringLength, so 3 and 5 give labels of
            // 3 to 8 characters.
            String subD = randomString(minStringLength, maxStringLength, chars);
            b.append(subD);
            if (i < subDomains - 1) {
                b.append(".");
            }
        }

        // The path count is inclusive like the label count, and zero paths give a bare host name.
        int paths = minPath + random.nextInt(maxPath - minPath + 1);
        for (int i = 0; i < paths; i++) {

            String subD = randomString(minStringLength, maxStringLength, chars);
            b.append("/");
            b.append(subD);
        }

        return b.toString();
    }

    /**
     * Fills every field of the descriptor through setField. optRepPresent forces optional fields
     * to be set and repeated fields to get at least one element, and minString is the base string
     * length. Nested messages use the three-argument form, so they do not inherit these two
     * settings.
     */
    public DynamicMessage randomGPBMessage(Descriptors.Descriptor desc, int maxRepeated, int minString, int maxString, boolean optRepPresent) {
        DynamicMessage.Builder dmb = DynamicMessage.newBuilder(desc);

        for (Descriptors.FieldDescriptor fd : desc.getFields()) {
            setField(dmb, fd, maxRepeated, minString, maxString, optRepPresent);
        }

        return dmb.build();
    }

    /**
     * Same as the five-argument form, with minString 0 and with optional fields and repeated
     * counts left to chance.
     */
    public DynamicMessage randomGPBMessage(Descriptors.Descriptor desc, int maxRepeated, int maxString) {
        DynamicMessage.Builder dmb = DynamicMessage.newBuilder(desc);

        for (Descriptors.FieldDescriptor fd : desc.getFields()) {
            setField(dmb, fd, maxRepeated, 0, maxString, false);
        }

        return dmb.build();
    }

    /**
     * For every Java type, required fields are always set and optional fields are set when add is
     * true, a one-in-two chance unless alwaysAdd. Any other field with a repeated label gets cnt
     * elements, where cnt is min plus nextInt(maxRepeated). So maxRepeated 3 gives 0 to 2
     * elements, or 1 to 3 with alwaysAdd, and maxRepeated below 1 throws once a repeated field is
     * reached.
     */
    private void setField(DynamicMessage.Builder dmb, Descriptors.FieldDescriptor fd, int maxRepeated, int minString, int maxString, boolean alwaysAdd) {
        boolean add = random.nextBoolean();

        //at least 1 element!
        int min = 0;
        if (alwaysAdd) {
            add = true;
            min = 1;
        }
        boolean opt = fd.isOptional();
        boolean rep = fd.isRepeated();
        boolean req = fd.isRequired();

        int cnt;
        Object obj;
        switch (fd.getJavaType()) {
            case BOOLEAN:
                if ((opt && add) || req) {
                    obj = random.nextBoolean();
                    dmb.setField(fd, obj);
                } else if (rep) {
                    cnt = min + random.nextInt(maxRepeated);
                    for (int i = 0; i < cnt; i++) {
                        obj = random.nextBoolean();
                        dmb.addRepeatedField(fd, obj);
                    }
                }
                break;
            case BYTE_STRING:
                if ((opt && add) || req) {
                    // Byte strings hold the UTF-8 bytes of a random string from the same character
                    // set as STRING fields.
                    obj = ByteString.copyFromUtf8(randomString(minString, maxString));
                    dmb.setField(fd, obj);
                } else if (rep) {
                    cnt = min + random.nextInt(maxRepeated);
                    for (int i = 0; i < cnt; i++) {
                        obj = ByteString.copyFromUtf8(randomString(minString, maxString));
                        dmb.addRepeatedField(fd, obj);
                    }
                }

                break;
            case DOUBLE:
                if ((opt && add) || req) {
                    obj = random.nextDouble();
                    dmb.setField(fd, obj);
                } else if (rep) {
                    cnt = min + random.nextInt(maxRepeated);
                    for (int i = 0; i < cnt; i++) {
                        obj = random.nextDouble();
                        dmb.addRepeatedField(fd, obj);
                    }
                }

                break;
            case ENUM:
                final Descriptors.EnumDescriptor enumType = fd.getEnumType();
                List<Descriptors.EnumValueDescriptor> values = enumType.getValues();
                if ((opt && add) || req) {
                    // Picks one of the enum's declared values, each with equal chance.
                    obj = values.get(random.nextInt(values.size()));
                    dmb.setField(fd, obj);
                } else if (rep) {
                    cnt = min + random.nextInt(maxRepeated);
                    for (int i = 0; i < cnt; i++) {
                        obj = values.get(random.nextInt(values.size()));
                        dmb.addRepeatedField(fd, obj);
                    }
                }
                break;
            case FLOAT:
                if ((opt && add) || req) {
                    obj = random.nextFloat();
                    dmb.setField(fd, obj);
                } else if (rep) {
                    cnt = min + random.nextInt(maxRepeated);
                    for (int i = 0; i < cnt; i++) {
                        obj = random.nextFloat();
                        dmb.addRepeatedField(fd, obj);
                    }
                }

                break;
            case INT:
                if ((opt && add) || req) {
                    obj = random.nextInt();
                    dmb.setField(fd, obj);
                } else if (rep) {
                    cnt = min + random.nextInt(maxRepeated);
                    for (int i = 0; i < cnt; i++) {
                        obj = random.nextInt();
                        dmb.addRepeatedField(fd, obj);
                    }
                }

                break;
            case LONG:
                if ((opt && add) || req) {
                    obj = random.nextLong();
                    dmb.setField(fd, obj);
                } else if (rep) {
                    cnt = min + random.nextInt(maxRepeated);
                    for (int i = 0; i < cnt; i++) {
                        obj = random.nextLong();
                        dmb.addRepeatedField(fd, obj);
                    }
                }

                break;
            case MESSAGE:
                if ((opt && add) || req) {
                    obj = randomGPBMessage(fd.getMessageType(), maxRepeated, maxString);
                    dmb.setField(fd, obj);
                } else if (rep) {
                    cnt = min + random.nextInt(maxRepeated);
                    for (int i = 0; i < cnt; i++) {
                        obj = randomGPBMessage(fd.getMessageType(), maxRepeated, maxString);
                        dmb.addRepeatedField(fd, obj);
                    }
                }
                break;
            case STRING:
                if ((opt && add) || req) {
                    obj = randomString(minString, maxString);
                    dmb.setField(fd, obj);
                } else if (rep) {
                    cnt = min + random.nextInt(maxRepeated);
                    for (int i = 0; i < cnt; i++) {
                        obj = randomString(minString, maxString);
                        dmb.addRepeatedField(fd, obj);
                    }
                }
                break;
            default:
                // Only reached for a Java type not handled by the cases above.
                throw new IllegalArgumentException("Unknown argument " + fd);

        }
    }

    /**
     * Returns an array of random bytes.
     *
     * @param length number of bytes
     */
    public byte[] randomGUID(int length) {
        byte[] guid = new byte[length];
        // Every byte of the array is filled; length 0 gives an empty array, and a negative length
        // throws NegativeArraySizeException.
        random.nextBytes(guid);

        return guid;
    }

    /**
     * Generates random IPv6 addresses.
     *
     * @param minCnt minimal number of generated addresses
     * @param maxCnt bound of the random part added to minCnt
     *
     * @return array of random IPv6 addresses
     */
    public String[] randomIPv6(int minCnt, int maxCnt) {
        // The count is minCnt plus 0 to maxCnt - 1, so 2 and 3 give 2 to 4 addresses; maxCnt must
        // be positive.
        int cnt = minCnt + random.nextInt(maxCnt);
        String[] ar = new String[cnt];
        for (int z = 0; z < cnt; z++) {
            StringBuilder sb = new StringBuilder();
            // Seven groups, each followed by a colon, plus a final group give eight groups of
            // exactly four lowercase hex characters, with no zero compression.
            for (int i = 0; i < 7; i++) {
                sb.append(randomHex(4));

                sb.append(":");
            }
            sb.append(randomHex(4));

            ar[z] = sb.toString();
        }

        return ar;
    }

    /**
     * Generates random IPv4 addresses.
     *
     * @param minCnt minimal number of generated addresses
     * @param maxCnt bound of the random part added to minCnt
     *
     * @return array of random IPv4 addresses
     */
    public String[] randomIPv4(int minCnt, int maxCnt) {
        // Same count rule as randomIPv6.
        int cnt = minCnt + random.nextInt(maxCnt);
        String[] ar = new String[cnt];
        for (int z = 0; z < cnt; z++) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                // Each octet is nextInt(255), so it ranges from 0 to 254 and is written in decimal
                // without padding.
                sb.append(random.nextInt(255) + "");

                sb.append(".");
            }
            sb.append(random.nextInt(255) + "");
            ar[z] = sb.toString();
        }

        return ar;
    }

    /**
     * Exactly length characters, drawn from the sixteen lowercase hex digits.
     */
    public String randomHex(int length) {
        String s = "abcdef0123456789";
        return randomString(length, s.toCharArray());
    }

    public String randomHex(int minLength, int maxLength) {
        String s = "abcdef0123456789";
        return randomString(minLength, maxLength, s.toCharArray());
    }

    public String randomString(int minLength, int maxLength) {
        // The length is minLength plus 0 to maxLength, so the result has minLength to minLength +
        // maxLength characters.
        int length = minLength + random.nextInt(maxLength + 1);

        return randomString(length);
    }

    public String randomString(int length) {
        // The uppercase copy of the letters is appended next, so letters in both cases, digits and
        // these symbols are drawn with equal chance per character.
        String s = "qwertyuiopasdfghjklzxcvbnm1234567890~!@#$%^&*()_+{}|:<>?\"";
        String s2 = "qwertyuiopasdfghjklzxcvbnm".toUpperCase();
        String ss = s + s2;
        return randomString(length, ss.toCharArray());
    }

    public String randomString(int minLength, int maxLength, char[] chars) {
        // Same length rule as the two-argument form; a maxLength below 0 makes the nextInt bound
        // zero or less, which throws.
        int length = minLength + random.nextInt(maxLength + 1);

        return randomString(length, chars);
    }

    /**
     * Picks each character independently and uniformly from chars, with repeats allowed. A length
     * of 0 or less gives an empty string, and an empty chars array throws once a character is
     * needed.
     */
    public String randomString(int length, char[] chars) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) {
            char c = chars[random.nextInt(chars.length)];

            out.append(c);
        }

        return out.toString();
    }

    /**
     * Array of all possible hex 'digits'.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Number of bits in a half byte (i.e. in a hex 'digit').
     */
    private static final int BITS_PER_HALF_BYTE = 4;

    /**
     * Number of hex 'digits' per long.
     */
    private static final int HEX_DIGITS_PER_LONG = Long.SIZE / BITS_PER_HALF_BYTE;

    /**
     * Mask for the last hex digit stored in a long.
     */
    private static final int LAST_HEX_DIGIT_MASK = 0xF;

    /**
     * Helper method for generating a random hex string. The generated string will consist of the 16 lowercase hex digits. The specified number of characters will be generated.
     *
     * @param count
     *            the number of characters requested.
     * @return the generated string, will be empty if count = 0.
     * @throws IllegalArgumentException
     *             if count is negative.
     */
    public String generateRandomHexString(int count) {
        if (count == 0) {
            return "";
        }

        if (count < 0) {
            throw new IllegalArgumentException("Requested random hex string length " + count
                    + " is less than 0.");
        }

        char[] buffer = new char[count];
        int offset = 0;
        // Fill buffer with random characters.
        while (offset < count) {
            // Each long supplies up to 16 digits, lowest four bits first. For a count of 20, the
            // first long fills 16 characters and the second fills 4, leaving its other bits
            // unused.
            long temp = random.nextLong();
            for (int i = 0; i < HEX_DIGITS_PER_LONG && offset < count; offset++, i++) {
                // The mask keeps the lowest four bits as an index from 0 to 15 into HEX_DIGITS;
                // the unsigned shift then brings the next four bits down.
                buffer[offset] = HEX_DIGITS[(int) temp & LAST_HEX_DIGIT_MASK];
                temp >>>= BITS_PER_HALF_BYTE;
            }
        }
        return new String(buffer);
    }

}
