/*
 * Reversible character scrambling for stored passwords, built from two layers that each undo
 * themselves when applied twice. The inner layer (encode/decode) XORs text with a mask made by
 * rotating a key's bit string twice, with rotation counts drawn from the package's own Random. The
 * outer layer (encrypt) XORs the low byte of each character with a java.util.Random stream seeded
 * from the username. hidePassword applies the inner layer and then the outer one, and the expose
 * methods remove the outer layer first and then the inner one.
 */
package com.galtetix.ea.accessserver.common;

public class Encode {

    /**
     * Turns the string into ISO-8859-1 bytes, spreads them to one bit per array element, moves the
     * first nRotate bits to the end, then packs them back, so the result has as many characters as
     * the input. If the encoding step throws, the exception is logged and an empty string is
     * returned.
     */
    private String mutate(
            String s2mutate,
            int nRotate) {
        byte[] bits2mutate = byte2bit(s2mutate);
        rotateRight(bits2mutate, nRotate);
        try {
            return new String(bit2byte(bits2mutate), "8859_1");
        } catch (Exception e) {
            Log.write("Exception in Encode->mutate", e);
        }
        return "";
    }

    /**
     * XORs character i with mask character i % mask.length(), so a 3-char mask is applied as
     * 0,1,2,0,1,… Masking the result again with the same mask restores s, which is how decode
     * undoes encode.
     */
    public static String maskString(String s, String mask) {
        char[] ch = new char[s.length()];
        for (int i = 0; i < s.length(); i++) {
            int j = i % mask.length();
            ch[i] = (char) ((char) s.charAt(i) ^ (char) mask.charAt(j));
        }
        return new String(ch);
    }

    /**
     * Reverses byte2bit: element j of each group of eight becomes bit j, least significant first.
     * Elements past the last full group of eight are dropped.
     */
    private byte[] bit2byte(byte[] bits) {
        byte[] b = new byte[bits.length / 8];
        for (int i = 0; i < b.length; i++) {
            b[i] = 0;
            for (int j = 0; j < 8; j++) {
                b[i] |= bits[((i * 8) + j)] << j;
            }

        }
        return b;
    }

    /**
     * Each byte becomes eight elements, lowest bit first; for example 'A' (0x41) gives
     * 1,0,0,0,0,0,1,0. Sizing the array from the string length matches the byte count because
     * ISO-8859-1 uses one byte per char.
     */
    private byte[] byte2bit(String keyS) {
        byte[] bits = new byte[keyS.length() * 8];
        byte key[] = null;
        try {
            key = keyS.getBytes("8859_1");
        } catch (Exception e) {
            Log.write("Exception in Encode->byte2bit", e);
        }
        for (int i = 0; i < key.length; i++) {
            for (int j = 0; j < 8; j++) {
                bits[((i * 8) + j)] = (byte) (key[i] >> j & 0x01);
            }

        }
        return bits;
    }

    /**
     * Moves every element nRotate places toward index 0 and appends the first nRotate at the end,
     * e.g. [a,b,c,d,e] with 2 gives [c,d,e,a,b]. nRotate must lie between 0 and the array length;
     * 0 leaves the array as it was.
     */
    private void rotateRight(byte[] i_bits, int nRotate) {
        byte tmp[] = new byte[nRotate];

        int i = 0;
        for (i = 0; i < nRotate; i++) {
            tmp[i] = i_bits[i];
        }
        for (i = nRotate; i < i_bits.length; i++) {
            i_bits[(i - nRotate)] = i_bits[i];
        }
        // j walks tmp from its end while i walks the array from its end, so the saved elements
        // keep their original order at the tail.
        int j = tmp.length - 1;
        for (i = i_bits.length - 1; j >= 0; i--) {
            i_bits[i] = tmp[j];
            j--;
        }
    }

    /**
     * The returned EncodingInfo carries the encrypted string to store, plus the mutated key and
     * rotate number that decode needs later.
     */
    public static EncodingInfo hidePassword(String password, String username) {

        EncodingInfo encodingInfo = encode(password);

        String encryptedString = encrypt(username, encodingInfo.getEncodedString());
        encodingInfo.setEncryptedString(encryptedString);

        return encodingInfo;

    }

    /**
     * Running encode a second time removes the mask, because encode derives its mask from the same
     * in-method key on every call and XOR masking twice cancels out.
     */
    public static String exposeUserPassword(boolean doDecode, String username, String password) {

        if (doDecode) {

            // unwrap and decode the password from default encryption key
            String encryptedString = encrypt(username, password);
            EncodingInfo encodingInfo = encode(encryptedString);

            return encodingInfo.getEncodedString();
        }

        // unwrap only, without decoding
        return encrypt(username, password);
    }

    /**
     * decode rebuilds encode's mask by rotating mutatedKey once more by rotateNumber, which is the
     * second rotation count that encode stored.
     */
    public static String exposeDBPassword(boolean doDecode, String password, String username, String mutatedKey, int rotateNumber) {
        if (doDecode) {

            // unwrap and decode the password from the mutatedKey and encryption key.
            String encryptedString = encrypt(username, password);
            return decode(encryptedString, mutatedKey, rotateNumber);
        }

        // unwrap only, without decoding
        return encrypt(username, password);
    }


    /**
     * Only reorders the arguments, passing loginName as the username.
     */
    public static String exposeDBPasswordInAA(boolean doDecode, String loginName,
                                              String password, String mutatedKey, int rotateNumber) {
        return exposeDBPassword(doDecode, password, loginName, mutatedKey, rotateNumber);
    }

    /**
     * Mixes every character into an int that wraps on overflow; for example "ab" gives 9409, then
     * 301088, then 320296, then 10249472, then 10249473. A null string seeds with 0.
     */
    private static java.util.Random encryptSeed(String s) {
        if (s == null) {
            return new java.util.Random(0L);
        }
        int l = s.length();
        char[] sArr = s.toCharArray();
        int seed = 0;

        for (int i = 0; i < l; i++) {
            seed += (i + 1) * sArr[i] * sArr[i];
            seed <<= 5;
            seed += i;
        }
        return new java.util.Random(seed);
    }

    /* XORs source with a stream seeded from passwd; applying it twice restores the source. */
    public static String encrypt(String passwd, String source) {
        if (source == null) {
            return null;
        }
        int r = 0;
        int l = source.length();
        java.util.Random rand = encryptSeed(passwd);

        char[] srcArr = source.toCharArray();
        char[] tgtArr = new char[l];

        int i4;

        for (int i = 0; i < l; i++) {
            // Each nextInt supplies four bytes, used lowest byte first; for i=5, i4 is 1, so bits
            // 8–15 of the value drawn at i=4 are used. Only the low 8 bits of each char change, so
            // the output has the input's length.
            i4 = i % 4;
            if (i4 == 0) {
                r = rand.nextInt();
            }
            tgtArr[i] = (char) ((srcArr[i] ^ ((r >> (i4 * 8)) & 0xFF)));
        }
        return new String(tgtArr);
    }

    /**
     * The seed is the sum of the key's characters; two draws, each reduced modulo the key's bit
     * count, give the rotation counts. The mask is the key rotated by srn1 and then by srn2.
     * Storing only the once-rotated key and srn2 lets decode repeat just the second rotation.
     */
    public static EncodingInfo encode(String s2encode) {

        String key = "";
        int bitsOfKey = key.length() * 8;

        // calculate seed for random numbers.
        int seed = 0;
        for (int i = 0; i < key.length(); i++) {
            seed += key.charAt(i);
        }
        Random r = new Random(seed);

        // create rotation numbers to mutate key.
        int srn1 = (int) (r.random() % bitsOfKey);
        int srn2 = (int) (r.random() % bitsOfKey);

        Encode e = new Encode();
        String mutatedKey = e.mutate(key, srn1);
        String mk2 = e.mutate(mutatedKey, srn2);

        String sEncoded = maskString(s2encode, mk2);

        EncodingInfo encodedInfo = new EncodingInfo(sEncoded);
        encodedInfo.setMutatedKey(mutatedKey);
        encodedInfo.setRotateNumber(srn2);

        return encodedInfo;

    }

    public static String decode(String str2Decode, String mutatedKey, int rotateNumber) {
        Encode e = new Encode();
        String mk2 = e.mutate(mutatedKey, rotateNumber);
        return maskString(str2Decode, mk2);
    }

    /**
     * Rotates the key by a count drawn from a Random seeded with seed4Agent, reduced modulo the
     * key's bit length. The cast to int applies to random()'s result, which always fits because it
     * is at most 0x7fffffff.
     */
    public static String generateMutatedKey(String mutatedKey, int seed4Agent) {

        Random r = new Random(seed4Agent);
        int srn3 = (int) r.random() % (mutatedKey.length() * 8);

        Encode e = new Encode();
        String mk3 = e.mutate(mutatedKey, srn3);

        return mk3;
    }

    /**
     * Derives the seed exactly as encode does and returns the second draw, the same position at
     * which encode draws srn2. Because mutate keeps a key's length, passing a mutated key gives
     * encode's srn2.
     */
    public static int generateRotateNumber(String mutatedKey) {

        String key = "";
        // calculate seed for random numbers.
        int seed4Client = 0;
        for (int i = 0; i < key.length(); i++) {
            seed4Client += key.charAt(i);
        }
        Random rClient = new Random(seed4Client);

        int srn2 = (int) (rClient.random() % (mutatedKey.length() * 8));
        srn2 = (int) (rClient.random() % (mutatedKey.length() * 8));

        return srn2;
    }

}
