/*
 * Compiles regular expressions through a small least-recently-used cache keyed by the pattern
 * text, so repeated compile calls with the same string reuse one Pattern. The nested LruCache
 * synchronizes get and put, and its access-ordered map evicts the least recently used entry once
 * the capacity is passed.
 */
package app.regex;

import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public class PatternCache {

    private LruCache<String, Pattern> cache;

    public PatternCache(int capacity) {
        cache = new LruCache<String, Pattern>(capacity);
    }

    /**
     * A miss compiles and then stores the Pattern. Invalid syntax makes Pattern.compile throw
     * PatternSyntaxException before anything is stored, so a bad pattern is never cached.
     */
    public Pattern compile(String s) {
        Pattern cachedPattern = cache.get(s);

        if (cachedPattern == null) {
            Pattern newPattern = Pattern.compile(s);
            cache.put(s, newPattern);
            return newPattern;
        }
        return cachedPattern;
    }

    private static class LruCache<K, V> {

        private LinkedHashMap<K, V> map;
        private int capacity;

        public LruCache(final int capacity) {
            this.capacity = capacity;
            // Access-ordered map that drops the least recently used entry once over capacity
            map = new LinkedHashMap<K, V>(capacity * 4 / 3 + 1, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<K, V> eldest) {
                    return size() > LruCache.this.capacity;
                };
            };
        }

        public synchronized V get(K key) {
            return map.get(key);
        }

        public synchronized void put(K key, V value) {
            map.put(key, value);
        }
    }
}
