/*
 * Holds the reply to a LoginAPI post: a result code, a message, a Data object, a token, API
 * credentials and a list of CookiesString entries. Each credential has two accessor pairs, such as
 * getApi_username and getApiUsername, which read and write the same field, so a change made
 * through one name shows through the other. The constructors fill only some fields, and any field
 * they skip stays null.
 */
package com.ralrevik.security;

import java.util.List;

public class LoginResponse {
    private Integer Code;
    private String Message;
    /**
     * The field is named like its type, so the methods below write the type as
     * com.ralrevik.security.Data to tell the two apart; CookiesString is handled the same way.
     */
    private Data Data;
    private String Token;
    private String api_username;
    private String api_password;
    private List<CookiesString> CookiesString;

    public void setCookiesString(List<com.ralrevik.security.CookiesString> cookiesString) {
        CookiesString = cookiesString;
    }

    public List<com.ralrevik.security.CookiesString> getCookiesString() {
        return CookiesString;
    }

    public String getApi_username() {
        return api_username;
    }

    public void setApi_username(String api_username) {
        this.api_username = api_username;
    }

    public String getApi_password() {
        return api_password;
    }

    public void setApi_password(String api_password) {
        this.api_password = api_password;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        Token = token;
    }

    public String getApiUsername() {
        return api_username;
    }

    public void setApiUsername(String api_username) {
        this.api_username = api_username;
    }

    public String getApiPassword() {
        return api_password;
    }

    public void setApiPassword(String api_password) {
        this.api_password = api_password;
    }

    public LoginResponse(Integer code, String message, com.ralrevik.security.Data data, String token, String apiUsername, String apiPassword) {
        Code = code;
        Message = message;
        Data = data;
        Token = token;
        api_username = apiUsername;
        api_password = apiPassword;
    }

    public LoginResponse() {
    }

    /**
     * Leaves the token, the credentials and the cookie list null.
     */
    public LoginResponse(Integer code, String message, com.ralrevik.security.Data data) {
        Code = code;
        Message = message;
        Data = data;
    }

    public Integer getCode() {
        return Code;
    }

    public void setCode(Integer code) {
        Code = code;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public com.ralrevik.security.Data getData() {
        return Data;
    }

    public void setData(com.ralrevik.security.Data data) {
        Data = data;
    }
}
