/*
 * Checks the manifest's file provider under its authority. Files in the app's files and cache
 * folders come back as content URIs whose bytes read back through the content resolver, while a
 * temp file elsewhere is refused. Before each test the provider's static root cache is cleared, so
 * the paths are read again as in a fresh process.
 */
package com.app.filmyandroydd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileSharingTest {
    private static final String AUTHORITY = "com.app.filmyandroydd.provider";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startAsANewProcess() throws Exception {
        // A new process starts with no cached roots; this JVM keeps those of earlier tests' folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static map, so it is reached through reflection.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The content resolver creates the provider that the manifest registers for the authority.
        ProviderInfo registered = app.getPackageManager().resolveContentProvider(AUTHORITY, PackageManager.GET_META_DATA);
        // Fails early if the authority resolves to a provider class other than
        // GenericFileProvider.
        assertEquals(GenericFileProvider.class.getName(), registered.name);
    }

    @Test
    public void appFilesAreSharedAsContentUris() throws Exception {
        byte[] bytes = "shared".getBytes(StandardCharsets.UTF_8);
        // Both folders are tried, so each of them must be covered by a path in the provider's
        // configuration.
        for (File dir : new File[]{app.getFilesDir(), app.getCacheDir()}) {
            File file = new File(dir, "report.txt");
            Files.write(file.toPath(), bytes);
            Uri uri = FileProvider.getUriForFile(app, AUTHORITY, file);
            assertEquals("content", uri.getScheme());
            assertEquals(AUTHORITY, uri.getAuthority());
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(bytes, in.readAllBytes());
            }
        }
    }

    @Test
    public void fileOutsideTheConfiguredPathsIsRefused() throws Exception {
        // createTempFile writes to the JVM's temp folder, outside the app's files and cache
        // folders, so getUriForFile finds no root for the file.
        File outside = File.createTempFile("outside", ".txt");
        assertThrows(IllegalArgumentException.class, () -> FileProvider.getUriForFile(app, AUTHORITY, outside));
    }
}
