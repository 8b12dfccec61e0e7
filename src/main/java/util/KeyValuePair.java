package util;

/**
 * One key with its value, e.g. a tab's key and its title.
 */
public class KeyValuePair<K, V> {
    public final K key;
    public final V value;

    public KeyValuePair(K key, V value) {
        this.key = key;
        this.value = value;
    }
}
