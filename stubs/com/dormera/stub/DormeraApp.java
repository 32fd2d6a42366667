/*
 * Stands in for the Dormera app (package com.dormera.one), which can't be had here. install() puts
 * it on Robolectric's device with its two providers: the licence provider, which always refuses
 * with not_owned and never signs a licence, and the console provider (ConsoleProvider).
 */
package com.dormera.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

/**
 * The stand-in Dormera app on Robolectric's device.
 */
public final class DormeraApp {

    static final String PACKAGE = "com.dormera.one";

    private DormeraApp() {
    }

    /** Installs the app with its licence and console providers; nobody is signed in. */
    public static void install() {
        final PackageInfo app = new PackageInfo();
        app.packageName = PACKAGE;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = PACKAGE;
        app.providers = new ProviderInfo[] {
            provider(PACKAGE + ".licence", Licence.class),
            provider(PACKAGE + ".console", ConsoleProvider.class),
        };
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        ConsoleProvider.clear();
    }

    private static ProviderInfo provider(final String authority, final Class<?> type) {
        final ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.name = type.getName();
        info.packageName = PACKAGE;
        info.exported = true;
        return info;
    }

    /** A provider that answers calls only. */
    abstract static class CallOnly extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                            String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        static Bundle answer(final String status, final String message) {
            final Bundle answer = new Bundle();
            answer.putString("status", status);
            answer.putString("message", message);
            return answer;
        }
    }

    /** The licence provider: it always refuses, so no licence is ever issued here. */
    public static class Licence extends CallOnly {
        @Override
        public Bundle call(final String method, final String arg, final Bundle extras) {
            if (!"licence".equals(method)) {
                return null;
            }
            return answer("not_owned", "This Dormera account doesn't own this game.");
        }
    }
}
