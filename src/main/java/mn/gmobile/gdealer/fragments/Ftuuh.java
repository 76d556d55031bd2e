/*
 * Fetches the current user's order detail rows from the server and lists them. onCreateView
 * inflates the layout, empties models, binds an AdapterTuuh over that same list and calls getTuuh.
 * getTuuh sends one GET request whose req parameter is the user id and device id as JSON, passed
 * through encryption.Encrypt. The decrypted response is parsed: on status "successfull" each
 * orderDetail entry becomes a ModelTuuh appended to models. Otherwise the joined error texts
 * either send the user to Alogin or open an error dialog.
 */
package mn.gmobile.gdealer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.List;

import mn.gmobile.gdealer.Alogin;
import mn.gmobile.gdealer.Dealer;
import mn.gmobile.gdealer.R;
import mn.gmobile.gdealer.adapters.AdapterTuuh;
import mn.gmobile.gdealer.models.ModelTuuh;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the order detail rows for the current user. The request is sent once per view creation,
 * and the results are added to the models list, which each new view empties first.
 */
public class Ftuuh extends Fmodel {

    public ListView listView;
    /**
     * The list handed to AdapterTuuh; getTuuh appends to this same instance and then calls
     * notifyDataSetChanged on the adapter.
     */
    public List<ModelTuuh> models= new ArrayList<ModelTuuh>();
    public AdapterTuuh adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f_tuuh, container, false);

        listView= rootView.findViewById(R.id.list);
        // Cleared first so that a new view lists each row once
        models.clear();
        // Built after the clear, over the same models list that getTuuh fills later.
        adapter= new AdapterTuuh(dealerApp.getApplicationContext(), models);
        dealerApp.setPage("other");
        listView.setAdapter(adapter);
        // Only queues the request; rows are added in the response listener after this view has
        // been returned.
        getTuuh();
        return rootView;
    }

    private void getTuuh() {
        try {
            loadingDialog.show();
            // The payload is a small JSON object, e.g. user id 7 and device id abc give
            // {"user_id":"7","deviceid":"abc"} followed by a space. It is encrypted with the key
            // from dealerApp.getKey() and appended as req to the server url plus
            // orderDetail/index/response.
            final String rURL = dealerApp.getString(R.string.url) + "orderDetail/index/response?req="
                    + encryption.Encrypt(dealerApp.getKey(), "{\"user_id\":\"" + dealerApp.getId() + "\"," +
                    "\"deviceid\":\"" + mainActivity.deviceId() + "\"} ");
            StringRequest sr = new StringRequest(Request.Method.GET, rURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Dismissed before parsing, so the loading dialog closes whether the parsing
                    // below succeeds or throws.
                    loadingDialog.dismiss();
                    try {
                        // The body is decrypted with the same key used for the request before
                        // being read as JSON; a decryption or parse failure lands in the catch
                        // below.
                        JSONObject jsonMain = new JSONObject(encryption.Decrypt(dealerApp.getKey(), response));
                        String status = jsonMain.getString("status");
                        // Only the exact string "successfull" counts as success; any other status
                        // goes to the errors branch.
                        if (status.equals("successfull")) {
                            Log.d("tuuhmaa", jsonMain.toString());
                            JSONArray jsonArray = jsonMain.getJSONArray("orderDetail");
                            for(int i=0; i<jsonArray.length(); i++){
                                JSONObject object  = jsonArray.getJSONObject(i);
                                // Each entry maps product_name, mobile, price, cash and
                                // created_date to the five ModelTuuh fields. price gets ₮
                                // appended, so 5000 becomes 5000₮, and cash and created_date get
                                // fixed label prefixes. A missing key throws and stops the loop,
                                // leaving the rows added so far in models.
                                models.add(new ModelTuuh(
                                        object.getString("product_name"),
                                        object.getString("mobile"),
                                        object.getString("price")+"₮",
                                        "Өмнөх үлдэгдэл: "+object.getString("cash"),
                                        "Огноо: "+object.getString("created_date")
                                ));
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // Each error is followed by a newline, so errors ["A","B"] give
                            // "A\nB\n".
                            String strErrors = "";
                            JSONArray errors = jsonMain.getJSONArray("errors");
                            for (int i = 0; i < errors.length(); i++) {
                                strErrors += errors.getString(i) + "\n";
                            }
                            // A matching phrase anywhere in the joined text triggers the redirect,
                            // even when other errors are listed alongside it.
                            if (strErrors.contains("Login required") || strErrors.contains("Бүртгэлгүй төхөөрөмж байна")) {
                                // Session is no longer valid: send the user back to the login screen
                                startActivity(new Intent(getActivity(), Alogin.class));
                                Toast.makeText(dealerApp.getApplicationContext(), strErrors, Toast.LENGTH_LONG).show();

                            } else {
                                showDialogError(strErrors);
                            }
                        }
                    } catch (Exception e) {
                        // Any JSON, decryption or missing-key error ends here. It is reported
                        // through sendCrash with the stored userNumber (or nonumber), and a
                        // generic error dialog is shown.
                        e.printStackTrace();
                        sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Ftuuh - 84: " + e.toString(), "v0.4");
                        showDialogError("Алдаа гарлаа дахин оролдоно уу.\n");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or HTTP failure: the user sees the same generic message as for a
                    // parse failure, and the crash report carries the Volley error text.
                    error.printStackTrace();
                    showDialogError("Алдаа гарлаа дахин оролдоно уу.\n");
                    loadingDialog.dismiss();
                    sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Ftuuh - 92: " + error.toString(), "v0.4");
                }
            });
            Dealer.getInstance().addToRequestQueue(sr);

        } catch (Exception e) {
            // Catches failures while building the request, such as from Encrypt; only the crash
            // report is sent and no error dialog is shown.
            e.printStackTrace();
            sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Ftuuh - 99: " + e.toString(), "v0.4");
        }
    }

}
