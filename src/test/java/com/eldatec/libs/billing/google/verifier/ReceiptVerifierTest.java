/*
 * Tests that ReceiptVerifier retries a failed round of receipt servers only once, and that
 * TfgReceiptVerifierServer turns a non-2xx answer into an IOException. The first test plugs in a
 * server lambda that throws for its first four calls and answers FAILURE after that. It then idles
 * the main looper until the listener hears of an invalid receipt, and counts every callback.
 */
package com.eldatec.libs.billing.google.verifier;

import static org.junit.Assert.*;

import com.eldatec.libs.billing.google.PurchaseCompat;
import com.eldatec.libs.billing.google.verifier.ReceiptVerifierServer.Result;
import com.eldatec.libs.billing.google.verifier.ReceiptVerifierServer.ResultCode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import receiptserver.ReceiptServer;

@RunWith(RobolectricTestRunner.class)
public class ReceiptVerifierTest {

    @Test
    public void retriesOnceOnlyAfterEveryServerFailed() throws Exception {
        // Atomic because the verifier may call the lambda and the listener from threads other than
        // the test's.
        AtomicInteger calls = new AtomicInteger(), exceptions = new AtomicInteger(), invalid = new AtomicInteger();
        // Four servers (not debug): the first round fails on all of them, the retry gets answers.
        ReceiptVerifier verifier = new ReceiptVerifier(RuntimeEnvironment.getApplication(), (url, body) -> {
            // Calls one to four throw, one per server in the first round; from the fifth call on
            // the answer is FAILURE.
            if (calls.incrementAndGet() <= 4) throw new IOException("down");
            return new Result(ResultCode.FAILURE, null, null, 0, false);
        }, "fiu", "model", false, null, null);
        PurchaseCompat purchase = new PurchaseCompat("sig", "inapp", "EUR", "order", "pkg", "coins", 1L, 0, "", false, "token", "{}", null);
        verifier.verifyReceipt(purchase, new ReceiptVerifier.ReceiptValidatorListener() {
            public void onException(Exception e) { exceptions.incrementAndGet(); }
            public void onInvalidReceipt(PurchaseCompat p) { invalid.incrementAndGet(); }
            public void onValidReceipt(PurchaseCompat p) { fail(); }
        });
        // Polls up to 1000 × 10 ms until the invalid-receipt callback arrives.
        for (int i = 0; i < 1000 && invalid.get() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Another half second of idling lets any late second report arrive before the counts are
        // checked.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Each server failure in the first round is reported once as an exception, the retry gives
        // one invalid result, and at most eight calls mean at most one extra round of four.
        assertEquals(4, exceptions.get());
        assertEquals(1, invalid.get());
        assertTrue(calls.get() <= 8);
    }

    @Test
    public void tfgServerRefusesANon2xxAnswer() throws Exception {
        ReceiptServer server = ReceiptServer.start();
        try {
            // The test expects this path to get a non-2xx answer, which verify must turn into an
            // IOException.
            assertThrows(IOException.class, () -> new TfgReceiptVerifierServer().verify(server.getAddress() + "/v4/nowhere", new JSONObject()));
        } finally {
            // Stopped in finally so the server is shut down even when the assertion fails.
            server.stop();
        }
    }
}
