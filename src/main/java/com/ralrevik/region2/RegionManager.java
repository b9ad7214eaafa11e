/*
 * Keeps the selected region, one of the entries in Regions.regions, and saves its name in shared
 * preferences. The single instance is built during class initialization and reads the stored name
 * through PlayeApp.instance, so the application object must exist first. setRegion saves a new
 * choice and raises a flag that callers read with getRegionChanged and clear with
 * setRegionChanged. getRegion falls back to Regions.defaultRegion while nothing is selected.
 */
package com.ralrevik.region2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;

import java.util.Arrays;
import java.util.List;

public class RegionManager {

    private static RegionManager instance;

    /**
     * This holds a reference to the matched entry, so if Regions rebuilds its entries later, it
     * still points to the earlier object.
     */
    private CountryItem region;
    private boolean regionChanged;
    private boolean regionLoaded;

    public static RegionManager getInstance() {
        return instance;
    }

    static {
        instance = new RegionManager();
    }

    private RegionManager() {
        regionChanged = false;
        regionLoaded = false;

        loadRegion();
    }

    private void loadRegion() {
        if (regionLoaded)
            return;

        String regionName = "";
        SharedPreferences preferences = PlayeApp.instance.getSharedPreferences("com.ralrevik.settings", Context.MODE_PRIVATE);
        regionName = preferences.getString("com.ralrevik.settings.REGION", regionName);

        // The region is marked loaded before the lookup, so a missing or unknown stored name is
        // not retried.
        regionLoaded = true;
        boolean isOk = false;
        if (!TextUtils.isEmpty(regionName)) {
            region = findRegionByName(regionName);
            isOk = (region != null);

            if (isOk) {
                PlayeUtils.debugLog("[Settings] Region (" + region.name + ") loaded");
            }
        }

        if (!isOk) {
            if (region != null) {
                region = Regions.defaultRegion;
            }

            PlayeUtils.debugLog("[Settings] No region loaded from settings");
        }
    }

    private void saveRegion() {
        SharedPreferences preferences = PlayeApp.instance.getSharedPreferences("com.ralrevik.settings", Context.MODE_PRIVATE);

        boolean isOk = false;
        if (region != null && region.name != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("com.ralrevik.settings.REGION", region.name);
            // apply updates the preferences in memory at once and writes them to disk in the
            // background.
            editor.apply();

            isOk = true;
            PlayeUtils.debugLog("[Settings] Region (" + region.name + ") saved");
        }

        if (!isOk) {
            PlayeUtils.debugLog("[Settings] No valid region to save to settings");
        }
    }

    public CountryItem getRegion() {
        if (region == null && !regionLoaded) {
            loadRegion();
        }

        return (region == null) ? Regions.defaultRegion : region;
    }

    public void setRegion(String name) {
        CountryItem country = findRegionByName(name);
        // Lookup and comparison go by name. A name that is absent from Regions.regions, or equal
        // to the current one, saves nothing and leaves the flag alone.
        if (country != null && (region == null || !region.name.equals(name))) {
            region = country;
            saveRegion();

            regionChanged = true;
        }
    }

    /**
     * This changes only the in-memory choice: nothing is written and regionChanged is not set, so
     * the stored name comes back on the next load.
     */
    public void setRegionWithoutSave(String name) {
        CountryItem country = findRegionByName(name);
        if (country != null) {
            region = country;
        }
    }

    public List<CountryItem> getRegions() {
        // Returns a fixed-size list view over whatever array Regions.regions holds at the time of
        // the call.
        return Arrays.asList(Regions.regions);
    }

    private CountryItem findRegionByName(String name) {
        if(!TextUtils.isEmpty(name)) {
            for (CountryItem item : getRegions()) {
                if (item.name.equals(name)) {
                    return item;
                }
            }
        }
        return null;
    }

    public boolean getRegionChanged() {
        return this.regionChanged;
    }

    public void setRegionChanged(boolean changed) {
        this.regionChanged = changed;
    }

}
