/*
 * Checks that Wrapper reports each signature the package manager holds for the app as its
 * character string, while isCertValid is false and the JNI string is empty.
 */
package com.lanrator.securelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A caller asks the native library for the app's signatures; the certificate check stays in force. */
@RunWith(RobolectricTestRunner.class)
public class WrapperTest {

    @Test
    public void signaturesAreTheAppsAndTheCertificateIsNeverValid() {
        Application app = RuntimeEnvironment.getApplication();
        Signature signature = new Signature("3082019a30820103a003020102020415c4a1b7");
        // Writes directly into Robolectric's package record, so Wrapper.getSignatures reads
        // exactly this one signature.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{signature};

        assertArrayEquals(new String[]{signature.toCharsString()}, Wrapper.getSignatures());
        assertFalse(Wrapper.isCertValid());
        assertEquals("", Wrapper.getStringFromJNI());
    }
}
