package com.ixravio.ion.request;

import android.content.Context;

import com.ixravio.ion.log.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * In memory cookie store that will persist the contents to a file.
 *
 * <p>{@link #clearFile(android.content.Context)} clears the file based on the
 * provided {@link android.content.Context}. If a corrupt cookies file is
 * encountered while loading, the file will be deleted and an empty cookie list
 * will be used.
 */
final class PersistentCookieStore implements CookieStore {

    private static final String TAG = PersistentCookieStore.class.getSimpleName();
    /**
     * The file name is the fully qualified class name plus ".json". clearFile, saveToFile and
     * loadFromFile all resolve it against getFilesDir.
     */
    private static final String COOKIES_FILE_NAME = PersistentCookieStore.class.getName() + ".json"; //$NON-NLS-1$
    private final Gson gson;
    private File filesDir;
    /**
     * A null key holds cookies added with a null URI, since cookiesUri(null) returns null and
     * HashMap allows a null key.
     */
    private Map<URI, List<HttpCookie>> map = new HashMap<>();

    public PersistentCookieStore(Context context) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // The custom deserializer and serializer are registered for the same type, so cookies
        // round-trip through one matching key layout, including the version.
        gsonBuilder.registerTypeAdapter(HttpCookie.class, new HttpCookieDeserializer());
        gsonBuilder.registerTypeAdapter(HttpCookie.class, new HttpCookieSerializer());
        gson = gsonBuilder.create();
        filesDir = context.getFilesDir();

        // Load the persisted cookies under the class lock shared by all accessors.
        synchronized (PersistentCookieStore.class) {
            // If the file is missing the map stays empty; if it is corrupt the file is deleted and
            // the map also stays empty.
            loadFromFile(context);
        }
    }

    /**
     * A utility method used to clear out the cookie store file in the given
     * {@link android.content.Context}.
     *
     * @param context {@link android.content.Context} containing the cookie
     * store file to clear
     */
    static void clearFile(Context context) {
        File filesDir = context.getFilesDir();
        File file = new File(filesDir, COOKIES_FILE_NAME);
        if (file.delete()) {
            Logger.d(TAG, "Cleared file: " + file); //$NON-NLS-1$
        } else {
            Logger.d(TAG, "No file to clear: " + file); //$NON-NLS-1$
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void add(URI inputUri, HttpCookie cookie) {
        if (cookie == null) {
            throw new NullPointerException("cookie == null"); //$NON-NLS-1$
        }
        Logger.d(
                TAG, String.format("Adding cookie %s with version %d", //$NON-NLS-1$
                        cookie.getName(), cookie.getVersion()));
        final URI uri = cookiesUri(inputUri);

        synchronized (PersistentCookieStore.class) {
            List<HttpCookie> cookies = map.get(uri);
            if (cookies == null) {
                cookies = new ArrayList<>();
                map.put(uri, cookies);
            } else {
                // HttpCookie.equals compares name and domain ignoring case, plus path. A cookie
                // with the same name, domain and path therefore replaces the older one rather than
                // adding a duplicate.
                cookies.remove(cookie);
            }
            cookies.add(cookie);
            // If the write fails, a RuntimeException propagates even though the cookie is already
            // in the in-memory map.
            saveToFile();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<HttpCookie> get(URI inputUri) {
        if (inputUri == null) {
            throw new NullPointerException("uri == null"); //$NON-NLS-1$
        }
        final URI uri = cookiesUri(inputUri);
        final List<HttpCookie> result = new ArrayList<>();
        synchronized (PersistentCookieStore.class) {
            List<HttpCookie> cookies = map.get(uri);
            if (cookies != null) {
                for (final Iterator<HttpCookie> i = cookies.iterator(); i.hasNext();) {
                    final HttpCookie cookie = i.next();
                    // An expired cookie is removed from the stored list here, but the file keeps
                    // it until the next write.
                    if (cookie.hasExpired()) {
                        i.remove();
                    } else {
                        result.add(cookie);
                    }
                }
            }

            // Add cookies stored under other URIs whose domain matches this host
            for (final Map.Entry<URI, List<HttpCookie>> entry : map.entrySet()) {
                // The host's own list was handled above, so it is skipped here. A null key never
                // equals the URI, so cookies added without a URI are also checked by domain.
                if (!uri.equals(entry.getKey())) {
                    final List<HttpCookie> entryCookies = entry.getValue();
                    for (final Iterator<HttpCookie> i = entryCookies.iterator(); i.hasNext();) {
                        final HttpCookie cookie = i.next();
                        final String cookDomain = cookie.getDomain();
                        final String host = uri.getHost();
                        if (HttpCookie.domainMatches(cookDomain, host)) {
                            if (cookie.hasExpired()) {
                                i.remove();
                            } else if (!result.contains(cookie)) {
                                result.add(cookie);
                            }
                        }
                    }
                }
            }
        }
        // The list is new on each call, but the cookie objects are the stored ones, so changing
        // them changes the store.
        return Collections.unmodifiableList(result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<HttpCookie> getCookies() {
        final List<HttpCookie> result = new ArrayList<>();
        synchronized (PersistentCookieStore.class) {
            for (final List<HttpCookie> list : map.values()) {
                for (final Iterator<HttpCookie> i = list.iterator(); i.hasNext();) {
                    final HttpCookie cookie = i.next();
                    if (cookie.hasExpired()) {
                        i.remove();
                    } else if (!result.contains(cookie)) {
                        result.add(cookie);
                    }
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<URI> getURIs() {
        synchronized (PersistentCookieStore.class) {
            final List<URI> result = new ArrayList<>(map.keySet());
            // Drop the key used for cookies stored without a URI
            result.remove(null);
            return Collections.unmodifiableList(result);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        if (cookie == null) {
            throw new NullPointerException("cookie == null"); //$NON-NLS-1$
        }
        synchronized (PersistentCookieStore.class) {
            // Normalised the same way as in add, so removal works with any URI on the same host. A
            // null URI targets the null-key list.
            final List<HttpCookie> cookies = map.get(cookiesUri(uri));
            final boolean removed;
            if (cookies != null) {
                removed = cookies.remove(cookie);
                // The file is rewritten whenever a list exists for the key, even when the cookie
                // was not in it.
                saveToFile();
            } else {
                removed = false;
            }
            return removed;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeAll() {
        synchronized (PersistentCookieStore.class) {
            // True when any key exists, even if every list under it is empty.
            final boolean result = !map.isEmpty();
            map.clear();
            saveToFile();
            return result;
        }
    }

    /**
     * The URI to use for storing cookies.
     *
     * @param uri the original URI
     * @return the URI used to save cookies
     */
    private URI cookiesUri(URI uri) {
        URI result;
        if (uri == null) {
            result = null;
        } else {
            try {
                result = new URI("http", uri.getHost(), null, null); //$NON-NLS-1$
            } catch (URISyntaxException e) {
                // If the normalised URI cannot be built, the original URI is used as the key
                // unchanged.
                result = uri;
            }
        }
        return result;
    }

    /**
     * Saves the in memory cookie store to file.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_DEFAULT_ENCODING", "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE"}, justification = "We control the write as well as the read")
    private void saveToFile() {
        BufferedWriter bw = null;
        try {
            File file = new File(filesDir, COOKIES_FILE_NAME);
            file.createNewFile();
            // FileWriter truncates the file, so each save replaces the whole content with the
            // current map.
            bw = new BufferedWriter(new FileWriter(file));
            gson.toJson(map, bw);

        } catch (FileNotFoundException e) {
            // Every I/O failure, including one while closing, is rethrown unchecked, so callers of
            // add, remove and removeAll see it.
            throw new RuntimeException("Couldn't persist cookies", e); //$NON-NLS-1$
        } catch (IOException e) {
            throw new RuntimeException("Couldn't persist cookies", e); //$NON-NLS-1$
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    throw new RuntimeException("Couldn't persist cookies", e); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Loads the cookie store file into memory.
     *
     * @param context {@link android.content.Context} of the cookie store file
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_DEFAULT_ENCODING"}, justification = "We control the write as well as the read")
    private void loadFromFile(Context context) {
        BufferedReader bufferedReader = null;
        try {
            File file = new File(filesDir, COOKIES_FILE_NAME);
            bufferedReader = new BufferedReader(new FileReader(file));
            // The TypeToken keeps the generic key and value types, so Gson rebuilds URI keys and
            // uses the registered deserializer for each cookie.
            Type typeOfHashMap = new TypeToken<Map<URI, List<HttpCookie>>>() {
            }.getType();
            Map<URI, List<HttpCookie>> loadedMap = gson.fromJson(bufferedReader, typeOfHashMap);
            // fromJson returns null for an empty file, so an empty map is used instead.
            map = loadedMap == null ? new HashMap<URI, List<HttpCookie>>() : loadedMap;
        } catch (FileNotFoundException e) {
            // No cookies have been persisted yet
        } catch (JsonSyntaxException e) {
            // A corrupt file is deleted so the next save starts clean. The map keeps its initial
            // empty value.
            clearFile(context);
            Logger.e(TAG, "Error reading cookies", e); //$NON-NLS-1$
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
