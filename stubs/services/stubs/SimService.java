/*
 * Stand-in for the operator's SIM stock service: answers Fsim's form POST (_DealerID) with the SIM
 * kinds, counts and serials that stubs/dealer-data.json holds for that dealer. DealerService starts
 * it on the address of the app's R.string.sim_url.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

class SimService implements HttpHandler {

    private final DealerService service;

    SimService(DealerService service) {
        this.service = service;
    }

    @Override
    public void handle(HttpExchange exchange) throws java.io.IOException {
        try {
            String dealerId = null;
            for (String field : new String(DealerService.readAll(exchange), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                if (URLDecoder.decode(pair[0], "UTF-8").equals("_DealerID")) dealerId = URLDecoder.decode(pair[1], "UTF-8");
            }
            JSONObject answer = new JSONObject();
            synchronized (service) {
                JSONArray kinds = service.data.getJSONObject("sims").optJSONArray(String.valueOf(dealerId));
                answer.put("_status", kinds == null ? "Failed" : "Successful");
                JSONArray info = new JSONArray();
                for (int i = 0; kinds != null && i < kinds.length(); i++) {
                    JSONObject kind = new JSONObject(kinds.getJSONObject(i).toString());
                    info.put(kind.put("Total", String.valueOf(kind.getJSONArray("Serials").length())));
                }
                answer.put("Info", info);
            }
            DealerService.reply(exchange, 200, answer.toString());
        } catch (Exception e) {
            DealerService.reply(exchange, 400, e.toString());
        }
    }
}
