/*
 * Decides which URIs on one HTTPS host may be served and builds WebResourceResponse objects for
 * them, preferring a fresh download, then a copy stored under the app's files directory, then a
 * snapshot bundled in the app's assets. Paths under /assets/ are read only from the bundled
 * site-assets folder and are never downloaded. Each downloaded body is stored under a SHA-256 name
 * derived from path and query, and the store is trimmed to a size cap by evicting the least
 * recently touched files. store and open are synchronized on the instance, so writes, evictions
 * and reads of the directory do not interleave.
 */
package ir.alnerel.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

final class PageCache {
    /**
     * Total cache budget of 100 MiB (104,857,600 bytes), checked after each write.
     */
    private static final long MAX_CACHE = 100L * 1024L * 1024L;
    /**
     * Per-response ceiling of 8 MiB, applied both to the declared Content-Length and to the bytes
     * actually read.
     */
    private static final int MAX_ITEM = 8 * 1024 * 1024;
    /**
     * Attached only to successful responses built by response(); empty() and message() send no
     * headers.
     */
    private static final String CSP = "default-src 'self'; img-src 'self' data:; font-src 'self'; script-src 'self'; style-src 'self'; connect-src 'self'; base-uri 'self'; form-action 'self'";
    private final Context context;
    private final File directory;

    PageCache(Context context) {
        this.context = context;
        this.directory = new File(context.getFilesDir(), "public-cache");
        this.directory.mkdirs();
    }

    private static boolean origin(Uri uri) {
        return "https".equals(uri.getScheme())
                && "alnerel.ir".equals(uri.getHost())
                && uri.getUserInfo() == null
                && uri.getPort() == -1;
    }

    /**
     * The empty alternative lets "/" match, so the root and nine fixed .php names count as pages;
     * the query is not part of the encoded path and does not affect the match.
     */
    static boolean isPage(Uri uri) {
        String path = uri.getEncodedPath();
        return origin(uri) && path != null && path.matches(
                "/(?:|(?:index|news|article|zones|zone|gallery|sources|about|contact)\\.php)");
    }

    /**
     * Besides pages, permits flat asset names with the listed extensions and uploads named by
     * exactly 32 lowercase hex digits plus .jpg; no character class admits a slash, so
     * subdirectories never match.
     */
    static boolean allowed(Uri uri) {
        String path = uri.getEncodedPath();
        return isPage(uri) || origin(uri) && path != null && path.matches(
                "/(?:assets/[A-Za-z0-9._-]+\\.(?:css|js|svg|jpe?g|png|webp|woff2)|uploads/[a-f0-9]{32}\\.jpg)");
    }

    /**
     * Expects a URI that allowed() accepts, because path is used without a null check.
     */
    WebResourceResponse load(Uri uri, boolean networkAllowed) {
        String path = uri.getEncodedPath();
        // Assets return before key() is computed, so they never enter the download cache; a
        // missing bundled asset yields the empty 404.
        if (path.startsWith("/assets/")) {
            try {
                return response(uri, context.getAssets().open(
                        "site-assets/" + path.substring("/assets/".length())));
            } catch (IOException ignored) {
                return empty();
            }
        }
        String name = key(uri);
        // With networkAllowed false the download is skipped and lookup starts at the disk copy.
        if (networkAllowed) {
            try {
                byte[] bytes = download(uri);
                store(name, bytes);
                return response(uri, new ByteArrayInputStream(bytes));
            } catch (MissingPage missing) {
                return message(404, "Not Found",
                        "\u0627\u06cc\u0646 \u0635\u0641\u062d\u0647 \u062f\u0631 \u0633\u0627\u06cc\u062a \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f.");
            } catch (IOException ignored) {
                // Fall back to a cached or bundled copy.
            }
        }
        // The disk copy is tried first, then a bundled snapshot stored under the same hashed name.
        InputStream cached = open(name);
        if (cached == null) {
            try {
                cached = context.getAssets().open("snapshot/" + name);
            } catch (IOException ignored) {
                // No snapshot for this resource.
            }
        }
        if (cached != null) {
            return response(uri, cached);
        }
        // With nothing found, pages get a 503 explanation page while other resources get the empty
        // 404.
        return isPage(uri)
                ? message(503, "Offline",
                    "\u0627\u06cc\u0646 \u0635\u0641\u062d\u0647 \u0647\u0646\u0648\u0632 \u0628\u0631\u0627\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647\u0654 \u0622\u0641\u0644\u0627\u06cc\u0646 \u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a. \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0648\u0635\u0644 \u0634\u0648\u06cc\u062f \u0648 \u062a\u0627\u0632\u0647\u200c\u0633\u0627\u0632\u06cc \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f.")
                : empty();
    }

    private static byte[] download(Uri uri) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(uri.toString()).openConnection();
        try {
            // Redirects are not followed, so any 3xx fails the code != 200 test below and load()
            // falls back to stored copies.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(4500);
            connection.setReadTimeout(6500);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 AlneRelAndroid/1.0");
            int code = connection.getResponseCode();
            if (code == 404 || code == 410) {
                throw new MissingPage();
            }
            String contentType = connection.getContentType();
            // Only the media type before any ';' is compared, case-insensitively, with mime(uri);
            // for example "text/html; charset=utf-8" passes for a page. An unknown length reads as
            // -1 and passes, leaving the read loop to enforce MAX_ITEM.
            if (code != 200
                    || contentType == null
                    || !contentType.split(";", 2)[0].equalsIgnoreCase(mime(uri))
                    || connection.getContentLengthLong() > MAX_ITEM) {
                throw new IOException("Unexpected response");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The check comes before the write, so the buffer never exceeds MAX_ITEM.
                    if (output.size() + read > MAX_ITEM) {
                        throw new IOException("Response too large");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            // Runs even when MissingPage or another exception escapes.
            connection.disconnect();
        }
    }

    /**
     * Writing to a temporary file and renaming it onto the target means open() never sees a
     * half-written entry; if the rename fails, the new copy is dropped and no eviction runs.
     */
    private synchronized void store(String name, byte[] bytes) {
        File target = new File(directory, name);
        File temp = null;
        try {
            temp = File.createTempFile("writing-", ".tmp", directory);
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(bytes);
            }
            if (!temp.renameTo(target)) {
                return;
            }
            File[] files = directory.listFiles();
            if (files == null) {
                return;
            }
            // Oldest modification time first, and open() refreshes that time on each read, so the
            // least recently used entries are evicted first.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            long total = 0;
            for (File file : files) {
                total += file.length();
            }
            for (File file : files) {
                if (total <= MAX_CACHE) {
                    break;
                }
                long size = file.length();
                // A failed delete leaves total unchanged, so the loop keeps evicting later files
                // until total is at most MAX_CACHE.
                if (file.delete()) {
                    total -= size;
                }
            }
        } catch (IOException ignored) {
            // Caching is an optimization only.
        } finally {
            // On success renameTo moved this path, so delete() is a harmless no-op.
            if (temp != null) {
                temp.delete();
            }
        }
    }

    /**
     * Returns null when the file is missing or unreadable; the timestamp update marks the entry as
     * recently used for store()'s eviction.
     */
    private synchronized InputStream open(String name) {
        File file = new File(directory, name);
        try {
            FileInputStream stream = new FileInputStream(file);
            file.setLastModified(System.currentTimeMillis());
            return stream;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * "/index.php" and "/" share one key, while a query makes a different key: "/news.php?id=3"
     * and "/news.php" hash apart. The result is 64 lowercase hex characters.
     */
    private static String key(Uri uri) {
        String path = uri.getEncodedPath();
        if ("/index.php".equals(path)) {
            path = "/";
        }
        String query = uri.getEncodedQuery();
        if (query != null) {
            path += "?" + query;
        }
        try {
            byte[] sha = MessageDigest.getInstance("SHA-256").digest(path.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : sha) {
                // Masking maps the signed byte to 0..255, so -1 prints as "ff" rather than a
                // sign-extended value.
                builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(impossible);
        }
    }

    /**
     * Any path not matched by an earlier suffix falls through to image/jpeg, which covers .jpg,
     * .jpeg and every upload.
     */
    private static String mime(Uri uri) {
        String path = uri.getEncodedPath();
        if (isPage(uri)) {
            return "text/html";
        }
        if (path.endsWith(".css")) {
            return "text/css";
        }
        if (path.endsWith(".js")) {
            return "text/javascript";
        }
        if (path.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (path.endsWith(".woff2")) {
            return "font/woff2";
        }
        if (path.endsWith(".png")) {
            return "image/png";
        }
        if (path.endsWith(".webp")) {
            return "image/webp";
        }
        return "image/jpeg";
    }

    private static WebResourceResponse response(Uri uri, InputStream stream) {
        String type = mime(uri);
        // Only text types get a UTF-8 charset; binary types pass null.
        return new WebResourceResponse(type, type.startsWith("text/") ? "UTF-8" : null, 200, "OK",
                Collections.singletonMap("Content-Security-Policy", CSP), stream);
    }

    static WebResourceResponse empty() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Wraps text in a small right-to-left page that links the site stylesheet and four main pages;
     * title becomes the HTTP reason phrase.
     */
    private static WebResourceResponse message(int status, String title, String text) {
        String html = "<!doctype html><html lang=fa dir=rtl><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<link rel=stylesheet href=/assets/site.css><main class=container><h1>\u0632\u0648\u0646\u200c\u067e\u0648\u0631\u062a</h1><p>" + text
                + "</p><p><a href=/>\u0635\u0641\u062d\u0647\u0654 \u0627\u0635\u0644\u06cc</a> \u00b7 <a href=/news.php>\u0627\u062e\u0628\u0627\u0631</a> \u00b7 <a href=/zones.php>\u0645\u0646\u0627\u0637\u0642</a> \u00b7 <a href=/gallery.php>\u06af\u0627\u0644\u0631\u06cc</a></p></main></html>";
        return new WebResourceResponse("text/html", "UTF-8", status, title, Collections.emptyMap(),
                new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Lets load() tell a definite 404 or 410 apart from other network failures.
     */
    private static final class MissingPage extends IOException {
    }
}
