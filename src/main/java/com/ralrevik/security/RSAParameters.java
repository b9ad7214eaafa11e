/*
 * Carries an RSA exponent and modulus as strings inside a Challenge; nothing here decodes them or
 * checks their format.
 */
package com.ralrevik.security;

public class RSAParameters {
    private String Exponent;
    private String Modulus;

    public RSAParameters() {
    }
    public RSAParameters(String exponent, String modulus) {
        Exponent = exponent;
        Modulus = modulus;
    }

    public String getExponent() {
        return Exponent;
    }

    public void setExponent(String exponent) {
        Exponent = exponent;
    }

    public String getModulus() {
        return Modulus;
    }

    public void setModulus(String modulus) {
        Modulus = modulus;
    }
}
