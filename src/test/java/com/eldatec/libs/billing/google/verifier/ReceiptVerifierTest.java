package com.eldatec.libs.billing.google.verifier;

import static org.junit.Assert.*;

import com.eldatec.libs.billing.google.PurchaseCompat;
import com.eldatec.libs.billing.google.verifier.ReceiptVerifierServer.Result;
import com.eldatec.libs.billing.google.verifier.ReceiptVerifierServer.ResultCode;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ReceiptVerifierTest {

    @Test
    public void retriesOnceOnlyAfterEveryServerFailed() throws Exception {
        AtomicInteger calls = new AtomicInteger(), exceptions = new AtomicInteger(), invalid = new AtomicInteger();
        // Four servers (not debug): the first round fails on all of them, the retry gets answers.
        ReceiptVerifier verifier = new ReceiptVerifier(RuntimeEnvironment.getApplication(), (url, body) -> {
            if (calls.incrementAndGet() <= 4) throw new IOException("down");
            return new Result(ResultCode.FAILURE, null, null, 0, false);
        }, "fiu", "model", false, null, null);
        PurchaseCompat purchase = new PurchaseCompat("sig", "inapp", "EUR", "order", "pkg", "coins", 1L, 0, "", false, "token", "{}", null);
        verifier.verifyReceipt(purchase, new ReceiptVerifier.ReceiptValidatorListener() {
            public void onException(Exception e) { exceptions.incrementAndGet(); }
            public void onInvalidReceipt(PurchaseCompat p) { invalid.incrementAndGet(); }
            public void onValidReceipt(PurchaseCompat p) { fail(); }
        });
        for (int i = 0; i < 1000 && invalid.get() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(4, exceptions.get());
        assertEquals(1, invalid.get());
        assertTrue(calls.get() <= 8);
    }

    @Test
    public void tfgServerPostsTheBodyAndReadsTheAnswer() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        StringBuilder received = new StringBuilder();
        http.createContext("/ok", exchange -> {
            received.append(exchange.getRequestMethod()).append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"code\":\"SUCCESS\",\"subscriptionExpireTimestampSec\":77,\"isFreeTrial\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        http.createContext("/down", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        http.start();
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            Result result = new TfgReceiptVerifierServer().verify(base + "/ok", new JSONObject().put("sku", "coins"));
            assertEquals("POST{\"sku\":\"coins\"}", received.toString());
            assertEquals(ResultCode.SUCCESS, result.getCode());
            assertEquals(77, result.getSubscriptionExpireTimestampSec());
            assertTrue(result.isFreeTrial());
            assertThrows(IOException.class, () -> new TfgReceiptVerifierServer().verify(base + "/down", new JSONObject()));
        } finally {
            http.stop(0);
        }
    }
}
