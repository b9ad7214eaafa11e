/*
 * Holds one login challenge as fetched by GetChallengeAPI: an ID, an RSAParameters pair, and
 * create and expiry dates. Login later carries a challenge ID together with its data.
 */
package com.ralrevik.security;

public class Challenge {
    private String ID;
    /**
     * The field shares its type's name, so in the constructor the bare RSAParameters on the left
     * is this field.
     */
    private RSAParameters RSAParameters;
    /**
     * Both dates stay plain strings; nothing here parses or compares them.
     */
    private String ExpiryDate;
    private String CreateDate;

    public Challenge() {
    }
    public Challenge(String ID, RSAParameters rsaParameters, String expiryDate, String createDate) {
        this.ID = ID;
        RSAParameters = rsaParameters;
        ExpiryDate = expiryDate;
        CreateDate = createDate;
    }
    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public RSAParameters getRSAParameters() {
        return RSAParameters;
    }

    public void setRSAParameters(RSAParameters RSAParameters) {
        this.RSAParameters = RSAParameters;
    }

    public String getExpiryDate() {
        return ExpiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        ExpiryDate = expiryDate;
    }

    public String getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(String createDate) {
        CreateDate = createDate;
    }
}
