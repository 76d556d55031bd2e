/*
 * Fetches the dealer's purchases each time the view is created and shows them in a list.
 * onCreateView builds the view, hands the shared mavalts list to AdapterAvalt and calls getAvalt,
 * which sends an encrypted GET through the app's Volley queue. On a "successfull" reply the list
 * is refilled and the adapter notified. Any other status, a network error or an exception shows
 * bonusText instead, and every path dismisses the loading dialog.
 */
package mn.gmobile.gdealer.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.List;

import mn.gmobile.gdealer.Dealer;
import mn.gmobile.gdealer.R;
import mn.gmobile.gdealer.adapters.AdapterAvalt;
import mn.gmobile.gdealer.models.Mavalt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the dealer's last purchases ("Татан авалт") from purchase/index.
 */
public class Favalt extends Fmodel {

    /**
     * This is the same list object the adapter shows: getAvalt changes it in place so that
     * notifyDataSetChanged picks up the new rows, while a new list assigned here would leave the
     * adapter on the old one.
     */
    public List<Mavalt> mavalts = new ArrayList<>();
    public AdapterAvalt adapter;
    public ListView listView;
    /**
     * Shown only when the fetch failed or the service refused it, and hidden on success.
     */
    public TextView bonusText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f_tuuh, container, false);
        listView = rootView.findViewById(R.id.list);
        bonusText = rootView.findViewById(R.id.txtBonus);
        adapter = new AdapterAvalt(getActivity(), mavalts);
        listView.setAdapter(adapter);
        dealerApp.setPage("other");
        getAvalt();
        return rootView;
    }

    private void getAvalt() {
        try {
            loadingDialog.show();
            // The req value is a JSON object with user_id and deviceid, encrypted with the app key
            // and URL-encoded by Encrypt; for user 5 on device robo-device the plaintext is
            // {"user_id":"5","deviceid":"robo-device"} followed by a space.
            final String url = dealerApp.getString(R.string.url) + "purchase/index/response?req="
                    + encryption.Encrypt(dealerApp.getKey(), "{\"user_id\":\"" + dealerApp.getId() + "\",\"deviceid\":\"" + deviceId() + "\"} ");
            StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        loadingDialog.dismiss();
                        // The body is decrypted with the same key before parsing, so a reply that
                        // was not encrypted this way ends in the catch below.
                        JSONObject jsonMain = new JSONObject(encryption.Decrypt(dealerApp.getKey(), response));
                        if (jsonMain.getString("status").equals("successfull")) {
                            bonusText.setVisibility(View.GONE);
                            JSONArray jsonArray = jsonMain.getJSONArray("purchase");
                            // Clearing first keeps a repeated fetch from duplicating rows.
                            mavalts.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                mavalts.add(new Mavalt(
                                        jsonObject.getString("amount") + "₮",
                                        "Үлдэгдэл: " + jsonObject.getString("balance") + "₮",
                                        jsonObject.getString("created_date")
                                ));
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            // On a refused request the error strings are joined one per line for
                            // the log only; the user sees bonusText.
                            JSONArray jsonArray = jsonMain.getJSONArray("errors");
                            String strErrors = "";
                            for (int i = 0; i < jsonArray.length(); i++) {
                                strErrors += jsonArray.getString(i) + "\n";
                            }
                            Log.d("favalt", strErrors);
                            bonusText.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        loadingDialog.dismiss();
                        e.printStackTrace();
                        sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Favalt - 80: " + e.toString(), "v0.4");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Volley calls this for timeouts and HTTP failures; the dialog is dismissed
                    // and bonusText shown so the screen does not stay blank.
                    loadingDialog.dismiss();
                    bonusText.setVisibility(View.VISIBLE);
                    error.printStackTrace();
                    sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Favalt - 88: " + error.toString(), "v0.4");
                }
            });
            // A 30000 ms timeout with 0 retries means a single attempt, so a slow service reaches
            // the error listener after 30 seconds.
            sr.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Dealer.getInstance().addToRequestQueue(sr);
        } catch (Exception e) {
            // Building the URL can throw, for example in encryption, before any listener exists,
            // so the dialog is dismissed here too.
            e.printStackTrace();
            loadingDialog.dismiss();
            sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Favalt - 95: " + e.toString(), "v0.4");
        }
    }
}
