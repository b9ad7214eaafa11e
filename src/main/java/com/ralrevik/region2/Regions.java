/*
 * Defines the regions as static CountryItem objects, each built from a name, a string resource, a
 * three-letter currency code, a number and fourteen URL strings. regions lists the entries that
 * RegionManager searches by name, and defaultRegion is its fallback. The values are first set
 * during class initialization; initRegions and applyBuildVariant later replace singapore and
 * rebuild regions and defaultRegion according to the app's deals setting. Replacing singapore
 * creates a new object, so anything that kept the old reference, such as a region RegionManager
 * already loaded, keeps the old values. These methods therefore need to run before RegionManager
 * is first used.
 */
package com.ralrevik.region2;

import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;

public class Regions {

    /**
     * The name string is what RegionManager saves and matches, so changing it makes a previously
     * saved choice unknown.
     */
    static public CountryItem singapore = new CountryItem(
            "Singapore",
            R.string.STR_REGION_SINGAPORE,
            "SGD",
            1,
            "https://api.service.example/",
            "http://staging.service.example/",
            "https://wallet.service.example/",
            "http://wallet-staging.service.example/",
            "http://delivery.service.example/",
            "http://delivery.service.example/",
            "https://dportal.service.example/",
            "https://dportal.service.example/",
            "http://search.service.example/",
            "http://search.service.example/",
            "https://tv3.service.example/app/",
            "https://tv3.service.example/app/",
            "https://dportal.service.example/",
            "https://dportal.service.example/"
    );

    /**
     * This region appears in regions only through the initializer and the non-deals branch of
     * initRegions; the deals branch and each build-variant case leave it out.
     */
    static public CountryItem hongKong = new CountryItem(
            "HongKong",
            R.string.STR_REGION_HONG_KONG,
            "HKD",
            2,
            "https://hkapi1.service.example/",
            "http://hkapi1.service.example/",
            "https://wallet-hk.service.example/",
            "https://wallet-hk.service.example/",
            "http://hk-live-delivery.service.example/",
            "http://hk-live-delivery.service.example/",
            "http://hk-live-dportal.service.example/",
            "http://hk-live-dportal.service.example/",
            "http://hk-live-search.service.example/",
            "http://hk-live-search.service.example/",
            "http://tv3.service.example/app/",
            "http://tv3.service.example/app/",
            "http://hk-live-dportal.service.example/",
            "http://hk-live-dportal.service.example/"
    );

    /**
     * It is placed in no regions array built in this class, so RegionManager's lookup by name
     * can't select it.
     */
    static public CountryItem taiwan = new CountryItem(
            "Taiwan",
            R.string.STR_REGION_TAIWAN,
            "TWD",
            3,
            "https://api.service.example/",
            "http://staging.service.example/",
            "https://wallet.service.example/",
            "http://wallet-staging.service.example/",
            "http://delivery.service.example/",
            "http://delivery.service.example/",
            "http://spinwheel.service.example/",
            "http://spinwheel.service.example/",
            "http://search.service.example/",
            "http://search.service.example/",
            "http://tv3.service.example/app/",
            "http://tv3.service.example/app/",
            "http://dportal.service.example/",
            "http://dportal.service.example/"
    );

    /**
     * This keeps the object singapore referred to when the class was initialized. It does not
     * follow later reassignments of singapore, which is why each branch below sets it again.
     */
    static public CountryItem defaultRegion = Regions.singapore;
    /**
     * The array stores references, so reassigning singapore alone would leave the first entry on
     * the old object.
     */
    static public CountryItem[] regions = { Regions.singapore, Regions.hongKong };

    static public void initRegions() {

        // PlayeApp.instance must exist here, since its deals setting picks one of two host sets.
        if(!PlayeApp.instance.isShowDeals()) {
            // Without deals, singapore is rebuilt with the same values it received during class
            // initialization, and both Singapore and Hong Kong stay selectable.
            singapore = new CountryItem(
                "Singapore",
                R.string.STR_REGION_SINGAPORE,
                "SGD",
                1,
                "https://api.service.example/",
                "http://staging.service.example/",
                "https://wallet.service.example/",
                "http://wallet-staging.service.example/",
                "http://delivery.service.example/",
                "http://delivery.service.example/",
                "https://dportal.service.example/",
                "https://dportal.service.example/",
                "http://search.service.example/",
                "http://search.service.example/",
                "https://tv3.service.example/app/",
                "https://tv3.service.example/app/",
                "https://dportal.service.example/",
                "https://dportal.service.example/"
            );

            // A new array replaces the old one, so lists already returned by
            // RegionManager.getRegions keep viewing the previous array.
            regions = new CountryItem[2];
            regions[0] = Regions.singapore;
            regions[1] = Regions.hongKong;
            defaultRegion = Regions.singapore;
        }
        else {

            // With deals, Singapore gets its own hosts for most slots but keeps the wallet and tv3
            // values. It becomes the only selectable region, so a saved Hong Kong choice is no
            // longer found.
            singapore = new CountryItem(
                    "Singapore",
                    R.string.STR_REGION_SINGAPORE,
                    "SGD",
                    1,
                    "https://deals-app.service.example/",
                    "https://deals-app.service.example/",
                    "https://wallet.service.example/",
                    "http://wallet-staging.service.example/",
                    "http://deals-delivery.service.example/",
                    "http://deals-delivery.service.example/",
                    "https://deals-dportal.service.example/",
                    "https://deals-dportal.service.example/",
                    "http://deals-search.service.example/",
                    "http://deals-search.service.example/",
                    "https://tv3.service.example/app/",
                    "https://tv3.service.example/app/",
                    "https://deals-dportal.service.example/",
                    "https://deals-dportal.service.example/"
            );

            regions = new CountryItem[1];
            regions[0] = Regions.singapore;
            defaultRegion = Regions.singapore;
        }
    }

    public static void applyBuildVariant() {

        // The selector written here is the constant 0, so control goes to the default branch.
        switch(0) {
            // Variants 1 to 4 each rebuild singapore with their own hosts, keep the shared wallet
            // and tv3 values, and leave Singapore as the sole and default region.
            case 1:
                {
                    singapore = new CountryItem(
                            "Singapore",
                            R.string.STR_REGION_SINGAPORE,
                            "SGD",
                            1,
                            "https://app-alpha.service.example/",
                            "https://app-alpha.service.example/",
                            "https://wallet.service.example/",
                            "http://wallet-staging.service.example/",
                            "http://alpha-delivery.service.example/",
                            "http://alpha-delivery.service.example/",
                            "https://alpha-dportal.service.example/",
                            "https://alpha-dportal.service.example/",
                            "http://alpha-search.service.example/",
                            "http://alpha-search.service.example/",
                            "https://tv3.service.example/app/",
                            "https://tv3.service.example/app/",
                            "https://alpha-dportal.service.example/",
                            "https://alpha-dportal.service.example/"
                    );

                    regions = new CountryItem[1];
                    regions[0] = Regions.singapore;
                    defaultRegion = Regions.singapore;

                    break;
                }
            case 2:
                {
                    singapore = new CountryItem(
                            "Singapore",
                            R.string.STR_REGION_SINGAPORE,
                            "SGD",
                            1,
                            "https://beta-app.service.example/",
                            "https://beta-app.service.example/",
                            "https://wallet.service.example/",
                            "http://wallet-staging.service.example/",
                            "http://beta-delivery.service.example/",
                            "http://beta-delivery.service.example/",
                            "https://beta-dportal.service.example/",
                            "https://beta-dportal.service.example/",
                            "http://beta-search.service.example/",
                            "http://beta-search.service.example/",
                            "https://tv3.service.example/app/",
                            "https://tv3.service.example/app/",
                            "http://beta-dportal.service.example/",
                            "http://beta-dportal.service.example/"
                    );

                    regions = new CountryItem[1];
                    regions[0] = Regions.singapore;
                    defaultRegion = Regions.singapore;

                    break;
                }
            case 3:
                {
                    singapore = new CountryItem(
                            "Singapore",
                            R.string.STR_REGION_SINGAPORE,
                            "SGD",
                            1,
                            "https://gamma-app.service.example/",
                            "https://gamma-app.service.example/",
                            "https://wallet.service.example/",
                            "http://wallet-staging.service.example/",
                            "http://gamma-delivery.service.example/",
                            "http://gamma-delivery.service.example/",
                            "https://gamma-dportal.service.example/",
                            "https://gamma-dportal.service.example/",
                            "http://gamma-search.service.example/",
                            "http://gamma-search.service.example/",
                            "https://tv3.service.example/app/",
                            "https://tv3.service.example/app/",
                            "https://gamma-dportal.service.example/",
                            "https://gamma-dportal.service.example/"
                    );

                    regions = new CountryItem[1];
                    regions[0] = Regions.singapore;
                    defaultRegion = Regions.singapore;

                    break;
                }
            case 4:
                {
                    singapore = new CountryItem(
                            "Singapore",
                            R.string.STR_REGION_SINGAPORE,
                            "SGD",
                            1,
                            "https://delta-app.service.example/",
                            "https://delta-app.service.example/",
                            "https://wallet.service.example/",
                            "http://wallet-staging.service.example/",
                            "http://delta-delivery.service.example/",
                            "http://delta-delivery.service.example/",
                            "https://delta-dportal.service.example/",
                            "https://delta-dportal.service.example/",
                            "http://delta-search.service.example/",
                            "http://delta-search.service.example/",
                            "https://tv3.service.example/app/",
                            "https://tv3.service.example/app/",
                            "https://delta-dportal.service.example/",
                            "https://delta-dportal.service.example/"
                    );

                    regions = new CountryItem[1];
                    regions[0] = Regions.singapore;
                    defaultRegion = Regions.singapore;

                    break;
                }
            default:
                // This defers to the deals setting, so PlayeApp.instance must already exist here
                // too.
                initRegions();
                break;
        }
    }
}
