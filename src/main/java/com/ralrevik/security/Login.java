/*
 * Request body for LoginAPI that pairs a challenge ID with a data string; the constructors and
 * setters store both values as given.
 */
package com.ralrevik.security;

public class Login {
    private String ChallengeID;
    private String Data;

    public Login() {
    }

    public Login(String challengeID, String data) {
        ChallengeID = challengeID;
        Data = data;
    }

    public String getChallengeID() {
        return ChallengeID;
    }

    public void setChallengeID(String challengeID) {
        ChallengeID = challengeID;
    }

    public String getData() {
        return Data;
    }

    public void setData(String data) {
        Data = data;
    }
}
