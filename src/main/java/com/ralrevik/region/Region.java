/*
 * Mutable holder for one region's dialling code, display name and index letter.
 */
package com.ralrevik.region;

public class Region {

    private String phoneCode;
    private String name;
    /**
     * Section letter; the adapters read its first character and the comparator compares the whole
     * string.
     */
    private String letter;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }
}
