/*
 * Checks that the encryptor and decryptor CryptoHelper builds for a context undo each other, and
 * that the encrypted bytes do not show the plain text. A fixed ANDROID_ID is set first so both
 * ciphers are built from the same device setting.
 */
package com.eldatec.libs.billing.utils;

import static org.junit.Assert.*;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {

    @Test
    public void deviceKeyedCiphersRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "3F2504E04F8911D3");
        byte[] plain = "purchase token".getBytes(StandardCharsets.UTF_8);
        byte[] secret = CryptoHelper.getEncryptor(context).doFinal(plain);
        // ISO_8859_1 maps every byte to one char, so this checks the raw bytes for the plain word.
        assertFalse(new String(secret, StandardCharsets.ISO_8859_1).contains("purchase"));
        assertArrayEquals(plain, CryptoHelper.getDecryptor(context).doFinal(secret));
    }
}
