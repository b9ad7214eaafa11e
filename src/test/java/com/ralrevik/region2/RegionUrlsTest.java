/*
 * Checks that the build variant, set by Regions.applyBuildVariant, and the region chosen through
 * RegionManager decide the about, cart-image, media and base URLs that PlayeService reports. With
 * deals on, only one region is offered, and setting any other leaves the region as it was. With
 * deals off, setRegion switches the URLs and stores the region name in shared preferences, while a
 * name that is not among the regions keeps the last region.
 */
package com.ralrevik.region2;

import static org.junit.Assert.assertEquals;

import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The servers the app calls: chosen by the build variant (deals or not) and the user's region. */
@RunWith(RobolectricTestRunner.class)
public class RegionUrlsTest {
    @Test
    public void buildVariantAndRegionChooseBaseUrls() {
        RegionManager regions = RegionManager.getInstance();
        try {
            PlayeApp.instance.setShowDeals(true);
            Regions.applyBuildVariant();
            assertEquals(1, regions.getRegions().size());
            regions.setRegionWithoutSave("Singapore");
            regions.setRegion("HongKong");  // not offered by the deals build: no change
            assertEquals("https://deals-app.service.example/", PlayeService.getBaseUrl());
            assertEquals("https://deals-dportal.service.example/", PlayeService.getAboutUrl());

            PlayeApp.instance.setShowDeals(false);
            Regions.applyBuildVariant();
            regions.setRegionWithoutSave("Singapore");
            assertEquals("https://api.service.example/", PlayeService.getBaseUrl());
            regions.setRegion("HongKong");
            assertEquals("https://hkapi1.service.example/", PlayeService.getBaseUrl());
            assertEquals("http://hk-live-dportal.service.example/", PlayeService.getAboutUrl());
            assertEquals("http://tv3.service.example/app/", PlayeService.getCartImageUrl());
            assertEquals("https://wallet-hk.service.example/", PlayeService.getMediaUrl());
            assertEquals("HongKong", PlayeApp.instance.getSharedPreferences("com.ralrevik.settings", 0)
                    .getString("com.ralrevik.settings.REGION", null));
            regions.setRegion("Taiwan");  // not among the regions
            // Taiwan is ignored, so the region stays HongKong and its currency stays HKD.
            assertEquals("HKD", regions.getRegion().currencyCode);
        } finally {
            // RegionManager is a shared singleton, so Singapore is put back even when an assertion
            // fails, and later tests do not inherit HongKong.
            regions.setRegionWithoutSave("Singapore");
        }
    }
}
