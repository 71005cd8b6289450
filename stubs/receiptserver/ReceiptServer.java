// Stand-in for the game's receipt-check server (the game's own server can't be had here): a plain
// HTTP server on 127.0.0.1 that answers POST /v4/google_receipt as TfgReceiptVerifierServer reads
// it. A receipt is SUCCESS when its originalJson is a purchase in state 0 that matches the body's
// sku, token, orderId and packageName, FAILURE otherwise; a subscription expires one month after
// its purchase time and gets no free trial. Each request's sku, payload and player_id are logged
// under the tag "ReceiptServer". Point ReceiptVerifier at it with the system property
// receipt.verifier.server set to getAddress().
package receiptserver;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;

public class ReceiptServer {
    private final HttpServer http;

    private ReceiptServer(HttpServer http) {
        this.http = http;
    }

    public static ReceiptServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/v4/google_receipt", ReceiptServer::check);
        http.start();
        return new ReceiptServer(http);
    }

    public String getAddress() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static void check(HttpExchange exchange) throws IOException {
        boolean holds = false;
        long expiresSec = 0;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Log.i("ReceiptServer", "sku=" + body.optString("sku") + ", payload=" + body.opt("payload")
                    + ", player_id=" + body.opt("player_id"));
            JSONObject purchase = new JSONObject(body.getString("originalJson"));
            holds = purchase.optInt("purchaseState", -1) == 0
                    && purchase.optString("productId").equals(body.getString("sku"))
                    && purchase.optString("purchaseToken").equals(body.getString("token"))
                    && purchase.optString("orderId").equals(body.getString("orderId"))
                    && purchase.optString("packageName").equals(body.getString("packageName"));
            if (holds && "subs".equals(body.optString("itemType"))) {
                expiresSec = Instant.ofEpochMilli(purchase.getLong("purchaseTime")).atZone(ZoneOffset.UTC).plusMonths(1).toEpochSecond();
            }
        } catch (JSONException e) {
            holds = false;
        }
        byte[] answer = ("{\"code\":\"" + (holds ? "SUCCESS" : "FAILURE") + "\",\"subscriptionExpireTimestampSec\":" + expiresSec
                + ",\"isFreeTrial\":false}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
