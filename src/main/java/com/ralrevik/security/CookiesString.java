/*
 * Stores one cookie's attributes as a plain bean, as listed in a LoginResponse: name and value,
 * domain, path and port details, comments, expiry, version, a time stamp and several flags. Each
 * field has one setter and one getter that store and return it unchanged, with no parsing or
 * validation, so an expiry or time stamp stays whatever string was set. Boolean getters use a get
 * prefix rather than is, and the two quoted flags drop the m_ prefix in their accessor names.
 */
package com.ralrevik.security;

public class CookiesString {
    private String m_name;
    private String m_domain;
    private String m_path;
    private String m_port;
    private String m_port_list;
    private String m_comment;
    private String m_commentUri;
    /**
     * Stored separately from m_domain; the two setters are independent, so nothing keeps them in
     * step.
     */
    private String m_domainKey;
    /**
     * Booleans that are never set read back as false, so an untouched bean reports not secure, not
     * httpOnly, not discard and not implicit.
     */
    private boolean m_domain_implicit;
    private boolean m_path_implicit;
    private boolean m_port_implicit;
    private boolean m_discard;
    private boolean m_secure;
    private boolean m_httpOnly;
    private boolean IsQuotedVersion;
    private boolean IsQuotedDomain;
    /**
     * The expiry is kept as an unparsed string; callers that need a date must convert it
     * themselves.
     */
    private String m_expires;
    /**
     * Both int fields read 0 until set, and no range is enforced on either.
     */
    private int m_version;
    private String m_value;
    private String m_timeStamp;
    private int m_cookieVariant;

    public void setM_comment(String m_comment) {
        this.m_comment = m_comment;
    }

    public String getM_comment() {
        return m_comment;
    }

    public void setM_commentUri(String m_commentUri) {
        this.m_commentUri = m_commentUri;
    }

    public String getM_commentUri() {
        return m_commentUri;
    }

    public void setM_cookieVariant(int m_cookieVariant) {
        this.m_cookieVariant = m_cookieVariant;
    }

    public int getM_cookieVariant() {
        return m_cookieVariant;
    }

    public void setM_discard(boolean m_discard) {
        this.m_discard = m_discard;
    }

    public boolean getM_discard() {
        return m_discard;
    }

    public void setM_domain(String m_domain) {
        this.m_domain = m_domain;
    }

    public String getM_domain() {
        return m_domain;
    }

    public void setM_domain_implicit(boolean m_domain_implicit) {
        this.m_domain_implicit = m_domain_implicit;
    }

    public boolean getM_domain_implicit() {
        return m_domain_implicit;
    }

    public void setM_expires(String m_expires) {
        this.m_expires = m_expires;
    }

    public String getM_expires() {
        return m_expires;
    }

    public void setM_name(String m_name) {
        this.m_name = m_name;
    }

    public String getM_name() {
        return m_name;
    }

    public void setM_path(String m_path) {
        this.m_path = m_path;
    }

    public String getM_path() {
        return m_path;
    }

    public void setM_path_implicit(boolean m_path_implicit) {
        this.m_path_implicit = m_path_implicit;
    }

    public boolean getM_path_implicit() {
        return m_path_implicit;
    }

    public void setM_port(String m_port) {
        this.m_port = m_port;
    }

    public String getM_port() {
        return m_port;
    }

    public void setM_port_implicit(boolean m_port_implicit) {
        this.m_port_implicit = m_port_implicit;
    }

    public boolean getM_port_implicit() {
        return m_port_implicit;
    }

    public void setM_port_list(String m_port_list) {
        this.m_port_list = m_port_list;
    }

    public String getM_port_list() {
        return m_port_list;
    }

    public void setM_secure(boolean m_secure) {
        this.m_secure = m_secure;
    }

    public boolean getM_secure() {
        return m_secure;
    }

    public void setM_httpOnly(boolean m_httpOnly) {
        this.m_httpOnly = m_httpOnly;
    }

    public boolean getM_httpOnly() {
        return m_httpOnly;
    }

    public void setM_timeStamp(String m_timeStamp) {
        this.m_timeStamp = m_timeStamp;
    }

    public String getM_timeStamp() {
        return m_timeStamp;
    }

    public void setM_value(String m_value) {
        this.m_value = m_value;
    }

    public String getM_value() {
        return m_value;
    }

    public void setM_version(int m_version) {
        this.m_version = m_version;
    }

    public int getM_version() {
        return m_version;
    }

    public void setM_domainKey(String m_domainKey) {
        this.m_domainKey = m_domainKey;
    }

    public String getM_domainKey() {
        return m_domainKey;
    }

    /**
     * The field starts with a capital I, while the accessor pair is setIsQuotedVersion and
     * getIsQuotedVersion; IsQuotedDomain follows the same pattern.
     */
    public void setIsQuotedVersion(boolean isQuotedVersion) {
        this.IsQuotedVersion = isQuotedVersion;
    }

    public boolean getIsQuotedVersion() {
        return IsQuotedVersion;
    }

    public void setIsQuotedDomain(boolean isQuotedDomain) {
        this.IsQuotedDomain = isQuotedDomain;
    }

    public boolean getIsQuotedDomain() {
        return IsQuotedDomain;
    }
}
