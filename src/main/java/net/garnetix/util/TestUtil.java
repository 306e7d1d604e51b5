/*
 * Helpers that Base64-encode data with android.util.Base64 flag 8, the URL_SAFE option.
 */
package net.garnetix.util;

import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Тестовый класс
 **/
public final class TestUtil {
    private TestUtil() {
    }

    public static void getDDK(String args) {
        // The encoded bytes are logged at error level as a list of numbers, not as text.
        byte[] ddk = Base64.encode(args.getBytes(), 8);
        List<Byte> bytes = new ArrayList<>();
        for (byte aimDDK : ddk) {
            bytes.add(aimDDK);
        }
        Log.e("TAG: ", bytes.toString());
    }

    public static String getKDD(byte[] k) {
        return Base64.encodeToString(k, 8);
    }
}
