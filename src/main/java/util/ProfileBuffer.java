/*
 * Wraps an access-ordered LinkedHashMap that removes its eldest entry after a put once the size
 * exceeds the capacity.
 */
package util;

import java.nio.ShortBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache of the elevation tiles loaded during one scan, keyed by 1° cell. When full, the tile used
 * least recently is dropped.
 */
public class ProfileBuffer {
    private final Map<Integer, ShortBuffer> tiles;

    public ProfileBuffer(final int capacity) {
        // Access order makes get move a tile to the newest end, so with capacity 4 the fifth
        // distinct cell drops the tile read or stored longest ago.
        tiles = new LinkedHashMap<Integer, ShortBuffer>(capacity, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, ShortBuffer> eldest) {
                return size() > capacity;
            }
        };
    }

    /**
     * Synchronized even for get, because a get on an access-ordered map reorders it.
     */
    public synchronized ShortBuffer get(int cell) {
        return tiles.get(cell);
    }

    public synchronized void put(int cell, ShortBuffer tile) {
        tiles.put(cell, tile);
    }
}
