package com.ralrevik.region2;

/**
 * One region the app can run in: its name, label, currency and the hosts of its servers. Each
 * host comes as a live and a staging address; the live one is used.
 */
public class CountryItem {
    public String name;
    public String countryName;
    public String code;
    public int nameRes;
    public String currencyCode;
    public int regionId;
    public int regionCode;

    public String baseUrl;
    public String mediaUrl;
    public String signupUrl;
    public String dportalHost;
    public String shopUrl;
    public String searchHost;
    public String storeUrl;
    public String cartImageUrl;
    public String aboutUrl;

    public CountryItem(String name, int nameRes, String currencyCode, int regionId,
                       String apiUrl, String apiStagingUrl,
                       String walletUrl, String walletStagingUrl,
                       String deliveryUrl, String deliveryStagingUrl,
                       String dportalUrl, String dportalStagingUrl,
                       String searchUrl, String searchStagingUrl,
                       String appUrl, String appStagingUrl,
                       String aboutUrl, String aboutStagingUrl) {
        this.name = name;
        // the region is saved and looked up by its name
        this.countryName = name;
        this.code = name;
        this.nameRes = nameRes;
        this.currencyCode = currencyCode;
        this.regionId = regionId;
        this.regionCode = regionId;
        this.baseUrl = apiUrl;
        this.mediaUrl = walletUrl;
        this.signupUrl = deliveryUrl;
        this.dportalHost = dportalUrl;
        this.shopUrl = searchUrl;
        this.searchHost = this.shopUrl;
        this.storeUrl = appUrl;
        this.cartImageUrl = this.storeUrl;
        this.aboutUrl = aboutUrl;
    }
}
