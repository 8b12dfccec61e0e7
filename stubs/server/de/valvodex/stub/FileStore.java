/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: the files it serves back, such as uploads and the captcha images it draws.
 */
package de.valvodex.stub;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Files by host and path of the https URL the app loads them from (the query is ignored). */
public final class FileStore {

    public static final class StoredFile {
        public final String name;
        public final String type;
        public final byte[] data;

        public StoredFile(String name, String type, byte[] data) {
            this.name = name;
            this.type = type;
            this.data = data;
        }
    }

    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();

    /** Stores the bytes under the URL and returns the URL. */
    public String put(String url, StoredFile file) {
        URI uri = URI.create(url);
        files.put(uri.getHost() + uri.getPath(), file);
        return url;
    }

    public void remove(String url) {
        URI uri = URI.create(url);
        files.remove(uri.getHost() + uri.getPath());
    }

    public StoredFile get(String url) {
        URI uri = URI.create(url);
        return get(uri.getHost(), uri.getPath());
    }

    public StoredFile get(String host, String path) {
        return files.get(host + path);
    }
}
