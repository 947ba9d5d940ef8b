package testutil;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.RuntimeEnvironment;

/**
 * What Android does when the app's process starts and Robolectric leaves out: every content
 * provider that the manifest declares is created. Robolectric creates one from the manifest when it
 * is first asked for, so each is asked for here.
 */
public final class AppStart {
    private AppStart() {
    }

    public static void startProviders() throws PackageManager.NameNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // Without GET_PROVIDERS the providers array is not filled in.
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Acquiring the client is what makes Robolectric create the provider, and
            // try-with-resources releases it at once.
            try (ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(provider.authority)) {
                // created by now
            }
        }
    }
}
