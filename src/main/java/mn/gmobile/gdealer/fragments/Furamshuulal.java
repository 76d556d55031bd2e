/*
 * Lists the incentives for the current user and shows one in a full-screen dialog when it is
 * tapped. onCreateView finds the list and the txtBonus text, calls getUramshuulal and builds the
 * detail dialog. getUramshuulal sends a GET request with the encrypted user id and device id. On
 * status "successfull" it refills mbonuses from the info array and sets a new AdapterBonus on the
 * list. Any other status, or a network failure, shows txtBonus instead. The item click reads
 * mbonuses at the tapped position, so the list and the adapter must stay in step.
 */
package mn.gmobile.gdealer.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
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
import mn.gmobile.gdealer.adapters.AdapterBonus;
import mn.gmobile.gdealer.models.Mbonus;

import org.json.JSONArray;
import org.json.JSONObject;

public class Furamshuulal extends Fmodel {

    /**
     * Filled only by the success branch of getUramshuulal and read by the item click. Positions
     * match the adapter because the adapter is built over this list after it is refilled.
     */
    public List<Mbonus> mbonuses = new ArrayList<>();
    public AdapterBonus adapter;
    public ListView listView;
    /**
     * Shown when there is nothing to list, either on an error status or on a request failure, and
     * hidden on success.
     */
    public TextView bonusText;
    /**
     * Built once per view and reused for every tap; each tap overwrites its three text fields.
     */
    public Dialog dialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the f_tuuh layout, which has to contain both the list and the txtBonus views
        // looked up below.
        rootView = inflater.inflate(R.layout.f_tuuh, null);
        listView= rootView.findViewById(R.id.list);
        bonusText = rootView.findViewById(R.id.txtBonus);
        dealerApp.setPage("other");
        // Queued before the dialog exists, but clicks can only reach onItemClick after
        // onCreateView returns, by which time dialog is set.
        getUramshuulal();

        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar);

        // Must come before setContentView, because Android rejects window features once the
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.d_bonus);
        dialog.setCancelable(true);
        // Animation and size are set on the window after setContentView; MATCH_PARENT on both
        // axes, with the no-title theme, makes the dialog fill the screen.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation1;
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The x view in d_bonus closes the dialog; setCancelable(true) also lets the back key
        // dismiss it.
        dialog.findViewById(R.id.x).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Fills the title, the text and a label-prefixed end date from the Mbonus at the
            // tapped position, then shows the dialog.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) dialog.findViewById(R.id.txtTitle)).setText(mbonuses.get(position).getTitle());
                ((TextView)dialog.findViewById(R.id.txt)).setText(mbonuses.get(position).getTxt());
                ((TextView)dialog.findViewById(R.id.txtDate)).setText("Дуусах хугацаа: "+mbonuses.get(position).getDate());
                dialog.show();
            }
        });

        return rootView;
    }

    private void getUramshuulal(){
        try {
            loadingDialog.show();
            String jsonData = "{\"user_id\":\"" + dealerApp.getId() + "\",\"deviceid\":\"" + deviceId() + "\"} ";
            Log.d("uziidaa",jsonData);
            // Same payload shape as jsonData: {"user_id":...,"deviceid":...} with a trailing
            // space. It is encrypted with dealerApp.getKey() and sent as the req query parameter
            // of incentive/index/response.
            final String url = dealerApp.getString(R.string.url) + "incentive/index/response?req="
                    + encryption.Encrypt(dealerApp.getKey(), "{\"user_id\":\"" + dealerApp.getId() + "\",\"deviceid\":\"" + deviceId() + "\"} ");
            Log.d("uziidaa",url);
            StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // Dismissed first, inside the try, so a parsing error below still leaves
                        // the loading dialog closed.
                        loadingDialog.dismiss();
                        JSONObject jsonMain = new JSONObject(encryption.Decrypt(dealerApp.getKey(), response));
                        Log.d("uziidaa",jsonMain.toString());

                        String status = jsonMain.getString("status");
                        if (status.equals("successfull")) {
                            // Hidden before the list is refilled; if a later entry throws,
                            // txtBonus stays hidden and the new adapter is not set.
                            bonusText.setVisibility(View.GONE);

                            JSONArray jsonArray = jsonMain.getJSONArray("info");
                            // Cleared first so that a new view lists each incentive once
                            mbonuses.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // end_date is cut to its first 10 characters, so a 19-character
                                // timestamp keeps only its first 10. A value shorter than 10
                                // throws StringIndexOutOfBoundsException, which the catch below
                                // reports. id is always 0 here.
                                mbonuses.add(new Mbonus(
                                        0,
                                        jsonObject.getString("title"),
                                        jsonObject.getString("info"),
                                        jsonObject.getString("end_date").substring(0, 10)
                                ));
                            }
                            // A fresh adapter is created on each success, over the refilled list,
                            // so the list view shows exactly the current mbonuses.
                            adapter = new AdapterBonus(dealerApp.getApplicationContext(), mbonuses);
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } else {
                            // The errors are joined with newlines but only logged; the user sees
                            // txtBonus rather than the messages.
                            JSONArray jsonArray = jsonMain.getJSONArray("errors");
                            String strErrors = "";
                            for (int i = 0; i < jsonArray.length(); i++) {
                                strErrors += jsonArray.getString(i) + "\n";
                            }
                            Log.d("fmain", strErrors);
                            bonusText.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        // Any decryption, JSON or substring failure ends here: the loading dialog
                        // closes and sendCrash is called. No message is shown, and txtBonus keeps
                        // whatever visibility it last had.
                        loadingDialog.dismiss();
                        e.printStackTrace();
                        sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Favalt - 87: " + e.toString(), "v0.4");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Request failure: closes the loading dialog and shows txtBonus, the same
                    // outcome as an error status.
                    loadingDialog.dismiss();
                    bonusText.setVisibility(View.VISIBLE);
                    error.printStackTrace();
                    sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Favalt - 95: " + error.toString(), "v0.4");
                }
            });


            // 30 s timeout, no retries
            sr.setRetryPolicy(new DefaultRetryPolicy(30000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Dealer.getInstance().addToRequestQueue(sr);
        } catch (Exception e) {
            e.printStackTrace();
            // Failure while building or queuing the request; no listener will run, so the loading
            // dialog is dismissed here.
            loadingDialog.dismiss();
            sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Favalt - 105: " + e.toString(), "v0.4");
        }
    }

}
