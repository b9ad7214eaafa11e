package com.ralrevik;

import static org.junit.Assert.assertEquals;

import com.ralrevik.api.body.ApiStringValue;
import com.ralrevik.net.Cookie;
import com.ralrevik.region2.CountryItem;

import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Rules the app's code asks of its model classes. */
public class ModelRulesTest {

    /** PlayeApp.getCookieString joins the cookies' toString with no separator of its own. */
    @Test
    public void cookiesJoinIntoOneHeader() {
        String header = new Cookie("frontend", "abc").toString() + new Cookie("store", "1");
        assertEquals("frontend=abc;store=1;", header);
    }

    /** sendRequest logs each value through its reader; the crash report sends free text in the given charset. */
    @Test
    public void requestValuesReadBackAsSent() throws Exception {
        assertEquals("crash-playe", read(new ApiStringValue("crash-playe")));
        assertEquals("Zoë 林", read(new ApiStringValue("Zoë 林", StandardCharsets.UTF_8)));
    }

    private static String read(ApiStringValue value) throws Exception {
        char[] chars = new char[1024];
        Reader reader = value.getReader();
        int n = reader.read(chars);
        return new String(chars, 0, n);
    }

    /**
     * Regions lists each host as a live and a staging address, in a fixed order; the requests read
     * the live ones. The settings screen saves a region by its code, which RegionManager finds by name.
     */
    @Test
    public void regionHostsAndKeys() {
        CountryItem sg = new CountryItem("Singapore", 7, "SGD", 1,
                "https://api/", "http://api-staging/",
                "https://wallet/", "http://wallet-staging/",
                "http://delivery/", "http://delivery-staging/",
                "https://dportal/", "http://dportal-staging/",
                "http://search/", "http://search-staging/",
                "https://app/", "http://app-staging/",
                "https://about/", "http://about-staging/");
        assertEquals("https://api/", sg.baseUrl);
        assertEquals("https://wallet/", sg.mediaUrl);
        assertEquals("http://delivery/", sg.signupUrl);
        assertEquals("https://dportal/", sg.dportalHost);
        assertEquals("http://search/", sg.shopUrl);
        assertEquals("http://search/", sg.searchHost);
        assertEquals("https://app/", sg.storeUrl);
        assertEquals("https://app/", sg.cartImageUrl);
        assertEquals("https://about/", sg.aboutUrl);
        assertEquals(sg.name, sg.code);
        assertEquals("Singapore", sg.countryName);
        assertEquals("SGD", sg.currencyCode);
        assertEquals(1, sg.regionCode);
    }
}
