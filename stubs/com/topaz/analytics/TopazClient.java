// Stand-in for the client of the Topaz analytics service (the service can't be reached here):
// instead of sending, it logs each delivered event under the tag "Topaz".
package com.topaz.analytics;

import android.util.Log;

import java.util.Map;

public class TopazClient {

    private final String apiKey;

    public TopazClient(String apiKey) {
        this.apiKey = apiKey;
    }

    public void deliver(Map<String, String> headers, Map<String, String> topazData, Map<String, String> eventData) {
        Log.i("Topaz", "deliver(apiKey=" + apiKey + ", headers=" + headers + ", topaz=" + topazData
                + ", data=" + eventData + ")");
    }
}
