/*
 * Runs DormeraKit.checkLicence against packages set up on Robolectric's package manager and checks
 * the status each setup yields. Before each test the app gets a signing certificate and the call
 * count is zeroed. check() waits for the one answer, and install() adds a package with or without
 * a provider for the licence authority, so the tests can show which cases reach a provider and
 * which stop before it.
 */
package com.dormera.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.dormera.stub.DormeraApp;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The licence check as a game calls it, against the stand-in Dormera app. */
@RunWith(RobolectricTestRunner.class)
public class DormeraKitTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager pm = shadowOf(context.getPackageManager());

    /** Counts calls, to show a provider was never asked. */
    public static final class Counting extends DormeraApp.Licence {
        /**
         * Static, since the provider is made from its class name and the test never holds the
         * instance; signApp zeroes it so each test counts only its own calls.
         */
        static final AtomicInteger calls = new AtomicInteger();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            calls.incrementAndGet();
            return super.call(method, arg, extras);
        }
    }

    @Before
    public void signApp() {
        // One signing certificate gives Identity.certSha256 something to hash;
        // anUnsignedAppIsNotThisCopy clears it again.
        pm.getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};
        Counting.calls.set(0);
    }

    private String[] check() throws InterruptedException {
        // Capacity one is enough, since the listener runs once. The third slot only records
        // whether a Licence came.
        final BlockingQueue<String[]> answers = new ArrayBlockingQueue<>(1);
        DormeraKit.checkLicence(context, (status, message, licence) ->
                answers.add(new String[] {status, message, licence == null ? null : "licence"}));
        return answers.poll(10, TimeUnit.SECONDS);
    }

    /** Installs a package with the licence authority served by Counting, or no provider. */
    private void install(String pkg, boolean provider) {
        final PackageInfo app = new PackageInfo();
        app.packageName = pkg;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = pkg;
        // Without a provider the package is on the device but serves nothing for the authority,
        // which the check answers as update_dormera.
        if (provider) {
            final ProviderInfo info = new ProviderInfo();
            info.authority = LicenceCheck.AUTHORITY;
            info.name = Counting.class.getName();
            info.packageName = pkg;
            app.providers = new ProviderInfo[] {info};
        }
        pm.installPackage(app);
    }

    @Test
    public void theStandInRefusesWithItsMessage() throws Exception {
        DormeraApp.install();
        final String[] answer = check();
        // The installed Dormera app refuses this account: its status and message pass through
        // unchanged, with no Licence.
        assertEquals("not_owned", answer[0]);
        assertEquals("This Dormera account doesn't own this game.", answer[1]);
        assertNull(answer[2]);
    }

    @Test
    public void withoutTheAppItIsNotInstalled() throws Exception {
        assertEquals("not_installed", check()[0]);
    }

    @Test
    public void withoutTheProviderItAsksForAnUpdate() throws Exception {
        install(LicenceCheck.DORMERA_PACKAGE, false);
        assertEquals("update_dormera", check()[0]);
    }

    @Test
    public void anotherPackagesProviderIsNeverCalled() throws Exception {
        // The Dormera package is present without the provider, while another package serves the
        // authority: the answer is error and that provider's count stays zero.
        install(LicenceCheck.DORMERA_PACKAGE, false);
        install("com.example.thief", true);
        assertEquals("error", check()[0]);
        assertEquals(0, Counting.calls.get());
    }

    @Test
    public void anUnsignedAppIsNotThisCopy() throws Exception {
        // With no signatures the check answers not_this_copy before any provider call, although
        // one is installed.
        pm.getInternalMutablePackageInfo(context.getPackageName()).signatures = null;
        install(LicenceCheck.DORMERA_PACKAGE, true);
        assertEquals("not_this_copy", check()[0]);
        assertEquals(0, Counting.calls.get());
    }
}
