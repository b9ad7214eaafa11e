/*
 * Pins the JSON that plain Gson writes for the digital-stock reservation and login requests, and
 * reads back from stock and login replies, so a renamed field or a changed key shows up as a
 * failure. The requests are compared as whole strings, which fixes key order as well as names.
 */
package com.ralrevik.digital;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.ralrevik.security.Login;
import com.ralrevik.security.LoginResponse;

import java.util.List;

import org.junit.Test;

/** The field names the digital-stock and login servers read and send. */
public class ApiBodyJsonTest {

    /**
     * A default Gson with no naming policy, so every key comes from a field name or its own
     * annotation on the data classes.
     */
    private final Gson gson = new Gson();

    @Test
    public void requestBodiesUseTheServerFieldNames() {
        // The constructor takes the merchant id, the products and the reserving user, yet the JSON
        // puts Products first.
        ReserveRequest reserve = new ReserveRequest(7, List.of(new Product("PSN-50", 2)), 42);
        assertEquals("{\"Products\":[{\"ProductCode\":\"PSN-50\",\"Quantity\":2}],\"MerchantID\":7,\"ReservedBy\":42}",
                gson.toJson(reserve));
        assertEquals("{\"ChallengeID\":\"c1\",\"Data\":\"enc\"}", gson.toJson(new Login("c1", "enc")));
    }

    @Test
    public void responsesAreReadFromTheServerFieldNames() {
        // Keys mix capitalised and lower-case styles, so each getter is checked against its exact
        // key.
        CheckDPStockRespond stock = gson.fromJson("{\"DataList\":[{\"ProductCode\":\"PSN-50\",\"requestUnits\":2,"
                + "\"availableUnits\":1}],\"ControlCode\":0,\"ControlStatus\":\"OK\",\"ControlMessage\":\"short\"}",
                CheckDPStockRespond.class);
        assertEquals(Integer.valueOf(0), stock.getControlCode());
        assertEquals("short", stock.getControlMessage());
        assertEquals("PSN-50", stock.getDataList().get(0).getProductCode());
        assertEquals(Integer.valueOf(1), stock.getDataList().get(0).getAvailableUnits());

        // The cookie entries are nested objects with their own key names, read through
        // getCookiesString.
        LoginResponse login = gson.fromJson("{\"Code\":1,\"Message\":\"ok\",\"Token\":\"t\",\"api_username\":\"u\","
                + "\"api_password\":\"p\",\"CookiesString\":[{\"m_name\":\"sid\",\"m_value\":\"v\",\"IsQuotedVersion\":true}]}",
                LoginResponse.class);
        assertEquals(Integer.valueOf(1), login.getCode());
        assertEquals("t", login.getToken());
        assertEquals("u", login.getApiUsername());
        assertEquals("p", login.getApi_password());
        assertEquals("sid", login.getCookiesString().get(0).getM_name());
        assertEquals(true, login.getCookiesString().get(0).getIsQuotedVersion());
    }
}
