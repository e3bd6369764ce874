/*
 * Maps a device product base string to a platform record holding a name and a caller-line limit.
 * Six known records are built once at class load. find scans them for an exact name match and
 * otherwise returns one shared fallback record. Records cannot change after construction.
 */
package de.beltatix.phonerset.Platform;

import java.util.Set;

/**
 * Known GXV product bases with the maximum number of caller lines each can show.
 * Unknown product bases fall back to a default platform.
 */

public class GSPlatform {

    private final String name;
    private final int maxCallerLines;

    public final static Set<GSPlatform> GXV_PLATFORMS = Set.of(
        create("GXV3350", 12),
        create("GXV3370", 20),
        create("GXV3380", 20),
        create("GXV3450", 12),
        create("GXV3470", 20),
        create("GXV3480", 20)
    );

    private final static GSPlatform GXV_UNKNOWN = create("GXV???", 12);

    GSPlatform(String name, int maxCallerLines) {
        this.name = name;
        this.maxCallerLines = maxCallerLines;
    }

    public static GSPlatform getDefault() {
        return GXV_UNKNOWN;
    }

    public static GSPlatform create(String name, int maxCallerLines) {
        return new GSPlatform(name, maxCallerLines);
    }

    public String getName() {
        return this.name;
    }

    public static GSPlatform find(final String productBase) {
        // The match is exact and case-sensitive. "GXV3370" gives the 20-line record, while
        // "gxv3370", "GXV3360" or null give the "GXV???" record with 12 lines.
        return GXV_PLATFORMS.stream().filter(platform -> platform.name.equals(productBase)).findFirst().orElse(GSPlatform.getDefault());
    }

    public int getMaxCallerLines() {
        return maxCallerLines;
    }
}
