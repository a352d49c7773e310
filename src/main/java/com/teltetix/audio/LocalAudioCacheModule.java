package com.teltetix.audio;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class LocalAudioCacheModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    /**
     * One client shared by the audio and image downloads; its calls run synchronously on the
     * worker threads those methods start.
     */
    private final OkHttpClient client = new OkHttpClient();

    public LocalAudioCacheModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "LocalAudioCache";
    }

    @ReactMethod
    public void getCachedAudioPath(double rawPlayId, Promise promise) {
        // JavaScript numbers arrive as double, and the cast drops any fraction, so 12.9 looks up
        // the files for id 12.
        long playId = (long) rawPlayId;
        try {
            File cacheFile = findExistingCacheFile(playId);
            // A miss resolves null instead of rejecting, so callers can tell "not cached" apart
            // from a failure.
            promise.resolve(cacheFile != null ? toFileUri(cacheFile) : null);
        } catch (Exception error) {
            promise.reject("LOCAL_AUDIO_CACHE_GET_FAILED", error);
        }
    }

    @ReactMethod
    public void getPublicAudioCacheDirectory(Promise promise) {
        try {
            promise.resolve(getPublicCacheDir().getAbsolutePath());
        } catch (Exception error) {
            promise.reject("LOCAL_AUDIO_CACHE_DIRECTORY_FAILED", error);
        }
    }

    @ReactMethod
    public void getPublicAudioCacheStatus(Promise promise) {
        try {
            File cacheDir = getPublicCacheDir();
            WritableMap status = Arguments.createMap();
            status.putString("directory", cacheDir.getAbsolutePath());
            status.putInt("sdkInt", Build.VERSION.SDK_INT);
            // Because of the short-circuit, isExternalStorageManager is only called from R on, and
            // older releases report false.
            status.putBoolean(
                "externalStorageManager",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()
            );
            // On releases below R this check runs the write probe, which may create the directory
            // before directoryExists is read on the next line.
            status.putBoolean("permissionGranted", hasPublicDirectoryPermission());
            status.putBoolean("directoryExists", cacheDir.exists());
            status.putBoolean("directoryWritable", canWriteDirectory(cacheDir));
            promise.resolve(status);
        } catch (Exception error) {
            promise.reject("LOCAL_AUDIO_CACHE_STATUS_FAILED", error);
        }
    }

    @ReactMethod
    public void hasPublicAudioCachePermission(Promise promise) {
        try {
            promise.resolve(hasPublicDirectoryPermission());
        } catch (Exception error) {
            promise.reject("LOCAL_AUDIO_CACHE_PERMISSION_CHECK_FAILED", error);
        }
    }

    @ReactMethod
    public void openPublicAudioCachePermissionSettings(Promise promise) {
        try {
            Intent intent;
            // From R on this opens this app's own all-files access page; older releases open the
            // app details screen instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + reactContext.getPackageName()));
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + reactContext.getPackageName()));
            }
            // The context is not an Activity, and Android requires this flag to start an activity
            // from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactContext.startActivity(intent);
            promise.resolve(true);
        } catch (Exception error) {
            // Fall back to the general all-files access screen
            try {
                // Reached when the first startActivity throws, for example when no screen handles
                // the per-app action; if this general action is also unhandled, the promise is
                // rejected with the second error.
                Intent fallback = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                reactContext.startActivity(fallback);
                promise.resolve(true);
            } catch (Exception fallbackError) {
                promise.reject("LOCAL_AUDIO_CACHE_PERMISSION_OPEN_FAILED", fallbackError);
            }
        }
    }

    @ReactMethod
    public void cacheAudio(double rawPlayId, String url, Promise promise) {
        // Network and disk work runs on a new thread because bridge methods are invoked off the UI
        // but must not block the module queue.
        new Thread(() -> {
            long playId = (long) rawPlayId;
            try {
                // A hit resolves before any permission or directory check, so it is returned even
                // when the checks below would fail.
                File existing = findExistingCacheFile(playId);
                if (existing != null) {
                    promise.resolve(toFileUri(existing));
                    return;
                }

                // Throws when permission is missing or the write probe fails, and the catch turns
                // that into a rejection.
                File cacheDir = getWritableCacheDir();
                String extension = getAudioExtension(url);
                // For example, id 42 with a url ending in /track.MP3?t=1 gives 42.mp3.
                File outputFile = new File(cacheDir, playId + "." + extension);
                // Download into this thread's own temporary file first, then move it into place
                File tmpFile = new File(cacheDir, playId + "." + extension + "." + Thread.currentThread().getId() + ".download");

                // Two concurrent calls for the same id write to different temporary names, such as
                // 42.mp3.57.download and 42.mp3.58.download, so their bytes never mix; whichever
                // renames last leaves its copy.
                Request request = new Request.Builder().url(url).build();
                // execute blocks this worker thread; network errors throw and are reported under
                // the download failure code.
                Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IllegalStateException("Download failed: " + response.code());
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IllegalStateException("Empty response body");
                }
                if (tmpFile.getParentFile() != null) {
                    tmpFile.getParentFile().mkdirs();
                }
                // If copying fails, the exception skips the rename and the partial .download file
                // stays in the folder; the size count ignores such files.
                try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(tmpFile)) {
                    ByteStreamsKt.copyTo(in, out, 8192);
                }

                // Any copy already under the final name, for example one left by a racing call, is
                // removed so the rename can take that name.
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                if (!tmpFile.renameTo(outputFile)) {
                    throw new IllegalStateException("Move cached file failed");
                }
                promise.resolve(toFileUri(outputFile));
            } catch (Exception error) {
                promise.reject("LOCAL_AUDIO_CACHE_DOWNLOAD_FAILED", error);
            }
        }).start();
    }

    @ReactMethod
    public void cacheImage(String cacheKey, String url, Promise promise) {
        new Thread(() -> {
            try {
                // Hashing turns any key into 32 hex characters, so the file name never contains
                // characters from the key itself, such as '/'.
                String safeKey = md5(cacheKey);
                // Images are looked up under the hashed key alone, so two urls cached with the
                // same key share one file.
                File existing = findExistingImageCacheFile(safeKey);
                if (existing != null) {
                    promise.resolve(toFileUri(existing));
                    return;
                }

                // From here the flow matches cacheAudio, but with the image folder, image
                // extensions and the image reject code.
                File cacheDir = getWritableImageCacheDir();
                String extension = getImageExtension(url);
                File outputFile = new File(cacheDir, safeKey + "." + extension);
                // Download into this thread's own temporary file first, then move it into place
                File tmpFile = new File(cacheDir, safeKey + "." + extension + "." + Thread.currentThread().getId() + ".download");

                Request request = new Request.Builder().url(url).build();
                Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IllegalStateException("Image download failed: " + response.code());
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IllegalStateException("Empty image response body");
                }
                if (tmpFile.getParentFile() != null) {
                    tmpFile.getParentFile().mkdirs();
                }
                try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(tmpFile)) {
                    ByteStreamsKt.copyTo(in, out, 8192);
                }

                if (outputFile.exists()) {
                    outputFile.delete();
                }
                if (!tmpFile.renameTo(outputFile)) {
                    throw new IllegalStateException("Move cached image failed");
                }
                promise.resolve(toFileUri(outputFile));
            } catch (Exception error) {
                promise.reject("LOCAL_IMAGE_CACHE_DOWNLOAD_FAILED", error);
            }
        }).start();
    }

    @ReactMethod
    public void getAudioCacheSizeBytes(Promise promise) {
        try {
            // The long total is passed as a double because the bridge hands numbers to JavaScript
            // as doubles; sums stay exact up to 2^53 bytes.
            promise.resolve((double) getAudioCacheSize());
        } catch (Exception error) {
            promise.reject("LOCAL_AUDIO_CACHE_SIZE_FAILED", error);
        }
    }

    @ReactMethod
    public void clearAudioCache(Promise promise) {
        try {
            // Only the audio folder is emptied and images stay; every regular file goes, including
            // .download temporaries, while subfolders are left.
            for (File dir : getCandidateCacheDirs()) {
                if (!dir.exists()) continue;
                File[] files = dir.listFiles();
                if (files == null) continue;
                for (File file : files) {
                    if (file.isFile()) {
                        // A failed delete is ignored, and the promise still resolves true.
                        file.delete();
                    }
                }
            }
            promise.resolve(true);
        } catch (Exception error) {
            promise.reject("LOCAL_AUDIO_CACHE_CLEAR_FAILED", error);
        }
    }

    @ReactMethod
    public void deleteAudioCache(ReadableArray playIds, ReadableArray localPaths, Promise promise) {
        try {
            int deleted = 0;
            // Each id deletes only the first nonempty match found by findExistingCacheFile.
            for (int i = 0; i < playIds.size(); i++) {
                File cacheFile = findExistingCacheFile((long) playIds.getDouble(i));
                if (cacheFile != null && cacheFile.delete()) {
                    deleted += 1;
                }
            }

            // Paths outside the cache folder resolve to null and are skipped. A file already
            // deleted through its play id fails the exists check, so ids [42] with paths
            // [".../42.m4a"] yield 1, not 2.
            for (int i = 0; i < localPaths.size(); i++) {
                String item = localPaths.getString(i);
                if (item == null) continue;
                File cacheFile = getSafeCacheFile(item);
                if (cacheFile != null && cacheFile.exists() && cacheFile.isFile() && cacheFile.delete()) {
                    deleted += 1;
                }
            }

            // Resolves the count of files actually removed, which is 0 when nothing matched.
            promise.resolve(deleted);
        } catch (Exception error) {
            promise.reject("LOCAL_AUDIO_CACHE_DELETE_FAILED", error);
        }
    }

    /**
     * Checks m4a, then mp3, then aac. The first file that exists and is nonempty wins, so a
     * zero-length file counts as a miss and cacheAudio downloads it again.
     */
    private File findExistingCacheFile(long playId) {
        List<File> dirs = getCandidateCacheDirs();
        List<File> candidates = new ArrayList<>();
        for (File dir : dirs) {
            candidates.add(new File(dir, playId + ".m4a"));
            candidates.add(new File(dir, playId + ".mp3"));
            candidates.add(new File(dir, playId + ".aac"));
        }
        for (File file : candidates) {
            if (file.exists() && file.length() > 0) {
                return file;
            }
        }
        return null;
    }

    /**
     * Checked in jpg, jpeg, png, webp order, and only in the image folder.
     */
    private File findExistingImageCacheFile(String safeKey) {
        List<File> candidates = Arrays.asList(
            new File(getPublicImageCacheDir(), safeKey + ".jpg"),
            new File(getPublicImageCacheDir(), safeKey + ".jpeg"),
            new File(getPublicImageCacheDir(), safeKey + ".png"),
            new File(getPublicImageCacheDir(), safeKey + ".webp")
        );
        for (File file : candidates) {
            if (file.exists() && file.length() > 0) {
                return file;
            }
        }
        return null;
    }

    /**
     * Sums only nonempty regular files with an audio extension that sit directly in the folder;
     * .download temporaries and subfolders are left out.
     */
    private long getAudioCacheSize() {
        List<File> dirs = getCandidateCacheDirs();
        long total = 0;
        for (File dir : dirs) {
            if (!dir.exists() || !dir.isDirectory()) continue;
            File[] files = dir.listFiles();
            if (files == null) continue;
            for (File file : files) {
                if (!file.isFile() || file.length() <= 0) continue;
                if (!file.getName().endsWith(".download")
                    && (file.getName().endsWith(".m4a") || file.getName().endsWith(".mp3") || file.getName().endsWith(".aac"))) {
                    total += file.length();
                }
            }
        }
        return total;
    }

    /**
     * A list with the single public audio folder; lookups, size and deletes all loop over it, so
     * they share this one definition.
     */
    private List<File> getCandidateCacheDirs() {
        return Collections.singletonList(getPublicCacheDir());
    }

    /**
     * Order matters: the permission check comes first, then the folder is created, then a write is
     * proven to work. Either failure throws, and the caller rejects.
     */
    private File getWritableCacheDir() {
        if (!hasPublicDirectoryPermission()) {
            throw new IllegalStateException("Public storage permission is not granted");
        }
        File dir = getPublicCacheDir();
        dir.mkdirs();
        if (!canWriteDirectory(dir)) {
            throw new IllegalStateException("Public audio cache directory is not writable");
        }
        return dir;
    }

    private File getWritableImageCacheDir() {
        if (!hasPublicDirectoryPermission()) {
            throw new IllegalStateException("Public storage permission is not granted");
        }
        File dir = getPublicImageCacheDir();
        dir.mkdirs();
        if (!canWriteDirectory(dir)) {
            throw new IllegalStateException("Public image cache directory is not writable");
        }
        return dir;
    }

    private File getPublicCacheDir() {
        // Builds the path only; nothing is created here.
        return new File(Environment.getExternalStorageDirectory(), PUBLIC_FOLDER_NAME + "/" + PUBLIC_CACHE_FOLDER_NAME);
    }

    private File getPublicImageCacheDir() {
        return new File(Environment.getExternalStorageDirectory(), PUBLIC_FOLDER_NAME + "/" + PUBLIC_IMAGE_CACHE_FOLDER_NAME);
    }

    /**
     * From R on, only the all-files access grant counts. Below R, a write probe in the audio
     * folder decides, and it also creates that folder if it can.
     */
    private boolean hasPublicDirectoryPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return canWriteDirectory(getPublicCacheDir());
    }

    // Probes writability by creating and removing a throwaway file
    private boolean canWriteDirectory(File directory) {
        try {
            directory.mkdirs();
            // The hashed nanoTime gives a dot-prefixed name that is unlikely to clash, so the
            // probe does not overwrite a cached file; any exception while writing returns false.
            File probe = new File(directory, ".write_" + md5(String.valueOf(System.nanoTime())));
            FilesKt.writeText(probe, "ok", StandardCharsets.UTF_8);
            probe.delete();
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    private String getAudioExtension(String url) {
        String path = "";
        try {
            URI uri = new URI(url);
            path = uri.getPath() == null ? "" : uri.getPath();
        } catch (Exception ignored) {
        }
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp3")) return "mp3";
        if (lower.endsWith(".aac")) return "aac";
        // Anything else, including a path with no extension, is stored as m4a.
        return "m4a";
    }

    private String getImageExtension(String url) {
        String path = "";
        try {
            URI uri = new URI(url);
            path = uri.getPath() == null ? "" : uri.getPath();
        } catch (Exception ignored) {
        }
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) return "png";
        if (lower.endsWith(".webp")) return "webp";
        if (lower.endsWith(".jpeg")) return "jpeg";
        // Anything else is stored as jpg.
        return "jpg";
    }

    private String md5(String value) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
        // Each byte becomes two lowercase hex digits, with negative bytes shown as their unsigned
        // value, so -1 becomes ff. A limit of -1 turns truncation off, so the result is always 32
        // characters.
        return ArraysKt.joinToString(bytes, "", "", "", -1, "...", byteValue -> String.format("%02x", byteValue));
    }

    private String toFileUri(File file) {
        return "file://" + file.getAbsolutePath();
    }

    // Returns the file only if it resolves inside one of the cache directories
    private File getSafeCacheFile(String localPath) throws IOException {
        String raw = localPath.replaceFirst("^file://", "");
        File target = new File(raw);
        List<String> cacheDirPaths = new ArrayList<>();
        for (File dir : getCandidateCacheDirs()) {
            // getCanonicalPath may throw IOException, which deleteAudioCache turns into a
            // rejection.
            cacheDirPaths.add(dir.getCanonicalPath());
        }
        String targetPath = target.getCanonicalPath();
        for (String cacheDirPath : cacheDirPaths) {
            // The prefix ends with a separator, so only files inside a cache directory match, not a
            // sibling whose name starts with its name; canonicalizing first stops "../" segments and
            // symlinks from escaping.
            if (targetPath.startsWith(cacheDirPath + File.separator)) {
                // Returns the File as given, not in canonical form; the caller uses it only for
                // exists, isFile and delete.
                return target;
            }
        }
        return null;
    }

    /**
     * Folder at the storage root that holds both cache folders below, whose leading dots mark them
     * as hidden under the usual dot-file convention.
     */
    private static final String PUBLIC_FOLDER_NAME = "元气听书";
    private static final String PUBLIC_CACHE_FOLDER_NAME = ".audio_cache";
    private static final String PUBLIC_IMAGE_CACHE_FOLDER_NAME = ".image_cache";
}
