/*
 * Holds one static helper that scans an OkHttp client's dispatcher for calls to cancel.
 */
package mn.gmobile.gdealer.utils;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class OkHttpUtils {

    /**
     * Cancels the client's queued and running calls whose request tag equals tag.
     */
    public static void cancelCallWithTag(OkHttpClient client, String tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
        // The dispatcher lists running calls apart from queued ones, so both are scanned; matching
        // uses the given string's equals, so only requests tagged with an equal string are
        // cancelled.
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
    }
}
