/*
 * Checks two helpers on their own: that Encryption output can sit in a URL query and decrypts back
 * to the same text, and that OkHttpUtils.cancelCallWithTag cancels calls by request tag.
 */
package mn.gmobile.gdealer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void encryptGivesAQueryValueThatDecryptsBack() throws Exception {
        Encryption encryption = new Encryption();
        // The payload mixes Cyrillic, the URL-special characters + / = ? & and a trailing space,
        // and the round trip must keep every one of them.
        String key = "dealer-app-request-key-1", json = "{\"user\":\"Болд\",\"password\":\"a+b/c=?&\"} ";
        String query = encryption.Encrypt(key, json);
        assertTrue(query, query.matches("[A-Za-z0-9%._*-]+"));
        assertEquals(json, encryption.Decrypt(key, URLDecoder.decode(query, "UTF-8")));
    }

    @Test
    public void cancelCallWithTagCancelsOnlyTheTaggedCalls() {
        OkHttpClient client = new OkHttpClient();
        Call charge = client.newCall(new Request.Builder().url("http://127.0.0.1:9/").tag("guilgee").build());
        Call other = client.newCall(new Request.Builder().url("http://127.0.0.1:9/").tag("other").build());
        // With one request allowed, the first enqueued call runs and the second waits in the
        // queue, so the cancel meets both states.
        client.dispatcher().setMaxRequests(1);
        charge.enqueue(new okhttp3.Callback() {
            public void onFailure(Call call, java.io.IOException e) { }
            public void onResponse(Call call, okhttp3.Response response) { }
        });
        other.enqueue(new okhttp3.Callback() {
            public void onFailure(Call call, java.io.IOException e) { }
            public void onResponse(Call call, okhttp3.Response response) { }
        });
        OkHttpUtils.cancelCallWithTag(client, "guilgee");
        assertTrue(charge.isCanceled());
        assertFalse(other.isCanceled());
    }
}
