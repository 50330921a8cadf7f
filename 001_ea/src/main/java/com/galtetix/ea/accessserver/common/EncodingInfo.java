package com.galtetix.ea.accessserver.common;

public class EncodingInfo {

    /*
     * mutatedKey is the once-rotated key used to derive the mask
     * applied to the encoded string.
     */
    private String mutatedKey;

    /*
     * rotateNumber is the second rotation applied to the mutatedKey.
     */
    private int rotateNumber;

    /*
     * encodedString is the intermediate result of the password
     * encryption process.
     */
    private String encodedString;

    private String encryptedString;

    public EncodingInfo(String encoded) {
        encodedString = encoded;
    }

    /**
     * @return mutatedKey
     */
    public String getMutatedKey() {
        return mutatedKey;
    }

    /**
     * Sets the mutatedKey.
     *
     * @param mutatedKey The mutatedKey to set
     */
    public void setMutatedKey(String mutatedKey) {
        this.mutatedKey = mutatedKey;
    }

    /**
     * Returns the rotateNumber.
     *
     * @return int
     */
    public int getRotateNumber() {
        return rotateNumber;
    }

    /**
     * Sets the rotateNumber.
     *
     * @param rotateNumber The rotateNumber to set
     */
    public void setRotateNumber(int rotateNumber) {
        this.rotateNumber = rotateNumber;
    }

    /**
     * @return String
     */
    protected String getEncodedString() {
        return encodedString;
    }


    public String getEncryptedString() {
        return encryptedString;
    }

    public void setEncryptedString(String encryptedString) {
        this.encryptedString = encryptedString;
    }
}
