/*
 * Chooses which stored splash entry to show, keeping the rotation position in the currentIndex
 * string of the ContentRotation saved in PlayeStorage. getNextSplashContent computes a new index
 * in one of two ways: round-robin stepping past entries outside their time window, or a weighted
 * random draw over the entries inside it. It writes that index back to storage and then reads the
 * entry through getCurrentSplashContent. The stored rotation field picks the mode, falling back to
 * round-robin. timeIsValidNow decides from epoch seconds whether an entry is live.
 */
package com.ralrevik.playe.splash;

import android.text.TextUtils;

import com.ralrevik.content.PlayeStorage;
import com.ralrevik.content.model.ContentEntry;
import com.ralrevik.content.model.ContentRotation;
import com.ralrevik.playe.PlayeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class SplashController {
    /**
     * Used when the stored rotation string is empty or matches neither known value.
     */
    private static final RotationType DEFAULT_ROTATION_TYPE = RotationType.ROUND_ROBIN;

    public enum RotationType {
        ROUND_ROBIN, RANDOM
    }

    private static final String ROTATION_ROUND_ROBIN = "round-robin";
    private static final String ROTATION_RANDOM = "random";

    /**
     * Returns the entry at the stored index, or null when there is no data or the list is empty;
     * it does not check the entry's time window.
     */
    public static ContentEntry getCurrentSplashContent() {
        ContentRotation content = PlayeStorage.getSplashData();

        ContentEntry result = null;
        if (content != null && content.entries != null && content.entries.size() > 0) {
            int index = 0;

            // An empty or non-numeric currentIndex reads as 0, the first entry.
            if (!TextUtils.isEmpty(content.currentIndex)) {
                try {
                    index = Integer.parseInt(content.currentIndex);
                } catch (NumberFormatException ex) {
                    index = 0;
                }
            }

            // Wraps an index past the end: stored "7" with 3 entries gives 7 % 3 = 1.
            if (index >= content.entries.size()) {
                index %= content.entries.size();
            }

            result = content.entries.get(index);
        }
        return result;
    }

    /**
     * Advances the rotation, persists the new position and returns the entry there, or null when
     * nothing is stored.
     */
    public static ContentEntry getNextSplashContent() {
        PlayeUtils.logError("[Debug-Splash] Getting next splash content");
        ContentRotation content = PlayeStorage.getSplashData();

        ContentEntry result = null;

        if (content != null && content.entries != null && content.entries.size() > 0) {
            int index = getNextIndex(content);

            if (index >= content.entries.size()) {
                index %= content.entries.size();
            }

            // The index is saved before the entry is read back, so the next call starts from this
            // position.
            content.currentIndex = String.valueOf(index);
            PlayeStorage.saveSplashData(content);

            result = getCurrentSplashContent();
        }

        return result;
    }

    /**
     * Returns 0 whenever no suitable entry is found, so callers always receive an index inside the
     * list.
     */
    private static int getNextIndex(ContentRotation content) {
        PlayeUtils.logError("[Debug-Splash] Getting next index");
        int index = 0;

        if (content != null) {
            RotationType type = getRotationType(content);

            switch (type) {
                case ROUND_ROBIN:
                    // A missing current index defaults to -1, so the first step lands on entry 0.
                    int currentIndex = getIndex(content, -1);

                    PlayeUtils.logError("[Debug-Splash] Current index = " + currentIndex);
                    PlayeUtils.logError("[Debug-Splash] Increment index");
                    boolean found = false;
                    // Tries at most one full lap. With 3 entries, current index 1 and entry 2
                    // expired, the first pass rejects 2 and moves on, and the second pass accepts
                    // 0.
                    for (int i = 0; i < content.entries.size(); i++) {
                        index = currentIndex + 1;
                        if (index >= content.entries.size()) {
                            index %= content.entries.size();
                        }

                        PlayeUtils.logError("[Debug-Splash] Index " + index);

                        if (!timeIsValidNow(content.entries.get(index))) {
                            PlayeUtils.logError("[Debug-Splash] Index " + index + " is invalid");
                            currentIndex = index;
                        } else {
                            PlayeUtils.logError("[Debug-Splash] Found. Index " + index + " is valid.");
                            found = true;
                            break;
                        }
                    }
                    // No valid entry: fall back to the first one
                    if (!found) {
                        index = 0;
                    }
                    break;
                case RANDOM:
                    PlayeUtils.logError("[Debug-Splash] Randomizing index");

                    if (content.entries != null && content.entries.size() > 0) {
                        // Each valid entry is added as many times as its weight
                        List<Integer> genList = new ArrayList<>();

                        // Null entries and entries outside their time window are left out of the
                        // draw.
                        for (int i = 0; i < content.entries.size(); i++) {
                            ContentEntry next = content.entries.get(i);
                            if (next != null) {
                                if (timeIsValidNow(next)) {
                                    PlayeUtils.logError("[Debug-Splash] Adding " + i + ", " + next.weight + " times");
                                    // An entry with weight 3 adds its index three times, so it is
                                    // three times as likely as a weight-1 entry; weight 0 or less
                                    // adds nothing.
                                    for (int j = 0; j < next.weight; j++) {
                                        genList.add(i);
                                    }
                                } else {
                                    PlayeUtils.logError("[Debug-Splash] " + i + " index is invalid");
                                }
                            }
                        }

                        // If no entry qualifies, index keeps its initial 0.
                        if (!genList.isEmpty()) {
                            index = genList.get(new Random().nextInt(genList.size()));
                        }
                    }
                    break;
                default:
                    break;
            }

            PlayeUtils.logError("[Debug-Splash] Next index = " + index);
        }

        return index;
    }

    /**
     * Parses currentIndex, returning defaultValue when it is empty or not a number.
     */
    private static int getIndex(ContentRotation content, int defaultValue) {
        int index = defaultValue;

        if (!TextUtils.isEmpty(content.currentIndex)) {
            try {
                index = Integer.parseInt(content.currentIndex);
            } catch (NumberFormatException ex) {
                index = defaultValue;
            }
        }

        return index;
    }

    /**
     * Matching ignores case, so "Random" selects RANDOM; any unknown string keeps the default.
     */
    private static RotationType getRotationType(ContentRotation content) {
        RotationType type = DEFAULT_ROTATION_TYPE;

        if (content != null && !TextUtils.isEmpty(content.rotation)) {
            if (content.rotation.equalsIgnoreCase(ROTATION_ROUND_ROBIN)) {
                type = RotationType.ROUND_ROBIN;
            } else if (content.rotation.equalsIgnoreCase(ROTATION_RANDOM)) {
                type = RotationType.RANDOM;
            }
        }

        PlayeUtils.logError("[Debug-Splash] Rotation Type: " + type.toString());
        return type;
    }

    /**
     * Compares the current epoch second against the entry's window, where 0 or less means that
     * bound is not set. With start 100 and expiry 200, the entry is live from second 100 up to but
     * not including second 200; with neither bound set, it is always live.
     */
    public static boolean timeIsValidNow(ContentEntry entry) {
        boolean result = true;

        if (entry != null) {
            long currentTime = System.currentTimeMillis() / 1000;

            if (entry.startTimeInSeconds > 0 && entry.expiryTimeInSeconds > 0) {
                PlayeUtils.logError("[Debug-Splash] currentTime >= content.startTimeInSeconds " + (currentTime >= entry.startTimeInSeconds));
                PlayeUtils.logError("[Debug-Splash] currentTime < content.expiryTimeInSeconds " + (currentTime < entry.expiryTimeInSeconds));

                result = currentTime >= entry.startTimeInSeconds && currentTime < entry.expiryTimeInSeconds;
            } else if (entry.startTimeInSeconds > 0) {
                result = currentTime >= entry.startTimeInSeconds;
            } else if (entry.expiryTimeInSeconds > 0) {
                result = currentTime < entry.expiryTimeInSeconds;
            }
        } else {
            // A null entry is never live.
            result = false;
        }

        return result;
    }
}
