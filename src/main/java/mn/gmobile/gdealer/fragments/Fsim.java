/*
 * Shows the SIM products available to the current dealer and lets the user open the list of serial
 * numbers for any product that still has stock. onCreateView sets up the list and adapter over the
 * shared sims list, then calls getSims. getSims fills sims from the server reply and refreshes the
 * adapter. Tapping a row passes its position to dialogList, which reads that same sims entry.
 * dialogCharge shows a terms dialog that closes only after its checkbox is ticked.
 */
package mn.gmobile.gdealer.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mn.gmobile.gdealer.Dealer;
import mn.gmobile.gdealer.R;
import mn.gmobile.gdealer.adapters.AdapSim;
import mn.gmobile.gdealer.adapters.AdapSimSerials;
import mn.gmobile.gdealer.models.Msim;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fsim extends Fmodel {
    /**
     * Filled only by getSims and read by both the list adapter and dialogList, so positions in the
     * list map directly to indexes here.
     */
    public List<Msim> sims = new ArrayList<>();
    public AdapSim simAdapter;
    public ListView listView;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView =inflater.inflate(R.layout.f_sim,null);
        dealerApp.setPage("other");
        listView=rootView.findViewById(R.id.list);
        simAdapter=new AdapSim(getActivity(),sims);
        listView.setAdapter(simAdapter);
        // The list is usually still empty at this point. Rows appear as getSims's response handler
        // adds items.
        simAdapter.notifyDataSetChanged();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Opens the serial dialog only when the product has at least one serial. An empty
                // list means the product is out of stock, and a toast is shown instead.
                if (sims.get(i).getSerials().size()>0){
                    dialogList(i);
                }else {
                    Toast.makeText(getActivity(),"Сим дууссан байна.", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Sends the dealer's id, so each time the view is created, one fresh request goes out.
        getSims(dealerApp.getId());
        return rootView;
    }
    /**
     * Sends a form POST to the sim_url endpoint with the dealer id as _DealerID. It parses the
     * reply on Volley's callback, outside any encryption.
     */
    private void getSims(final String id) {
        loadingDialog.show();

        StringRequest postRequest = new StringRequest(Request.Method.POST,
                getString(R.string.sim_url),
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        loadingDialog.dismiss();
                        Log.d("uziidaa",response);
                        try {
                            JSONObject jo = new JSONObject(response);
                            // The only accepted status is the exact string "Successful". Anything
                            // else shows the fetch error and adds nothing.
                            if (jo.getString("_status").equals("Successful")) {
                                JSONArray info=jo.getJSONArray("Info");
                                for (int i=0;i<info.length();i++){
                                    JSONObject infoJSON=info.getJSONObject(i);

                                    // Serials are copied into a new list for each product, so
                                    // every Msim owns its own list.
                                    List<String> serials=new ArrayList<>();
                                    JSONArray serialsJSON=infoJSON.getJSONArray("Serials");
                                    for (int j =0;j<serialsJSON.length();j++){
                                        serials.add(serialsJSON.getString(j));
                                    }
                                    // Items are appended to sims and never cleared first. If
                                    // parsing fails partway through, the items added before the
                                    // bad entry stay in the list.
                                    sims.add(new Msim(infoJSON.getString("ID"),infoJSON.getString("Name"),infoJSON.getString("Total"),serials));
                                    // Refreshing inside the loop updates the list after every
                                    // item, not just once at the end.
                                    simAdapter.notifyDataSetChanged();
                                }
                            }else{
                                showDialogError("Сим жагсаалт авч чадсангүй.");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showDialogError("Сим жагсаалт авч чадсангүй.");
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        loadingDialog.dismiss();
                        Log.e("uziidaa",error.toString());
                        showDialogError("Сим жагсаалт авч чадсангүй.");
                    }
                }){
            @Override
            public Map<String,String> getParams(){
                Map<String,String>  params = new HashMap<>();
                params.put("content-type", "application/x-www-form-urlencoded");
                params.put("_DealerID", id);

                return params;
            }
        };
        Dealer.getInstance().addToRequestQueue(postRequest);
    }
    /**
     * Builds a full-width terms dialog labelled with a fixed type title.
     */
    private void dialogCharge(final int i, final String op, final String charge) {
        try {
            final Dialog moreDialog = new Dialog(getActivity());
            moreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            moreDialog.setContentView(R.layout.d_terms);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = moreDialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            ((TextView)moreDialog.findViewById(R.id.txtTurul)).setText("Дараа төлбөрт");
            final CheckBox c=moreDialog.findViewById(R.id.checkBox);
            moreDialog.findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreDialog.dismiss();
                }
            });
            moreDialog.findViewById(R.id.btnTuluh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The pay button closes the dialog only when the checkbox is ticked. Otherwise
                    // it shows the warning text and leaves the dialog open.
                    if (c.isChecked()){
                        moreDialog.findViewById(R.id.txtWarning).setVisibility(View.GONE);
                        moreDialog.dismiss();
                    }else {
                        moreDialog.findViewById(R.id.txtWarning).setVisibility(View.VISIBLE);
                    }
                }
            });
            moreDialog.show();
        } catch (Exception e) {
            sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Ftulbur - 181: " + e.toString(), "v0.4");
        }
    }
    /**
     * Opens a full-screen dialog. It shows the name of the product at index k as the title and a
     * grid of that product's serials.
     */
    private void dialogList(final int k) {
        final Dialog listDialog = new Dialog(getActivity(),android.R.style.Theme_Holo_Dialog_NoActionBar);
        listDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        listDialog.setContentView(R.layout.d_list);
        listDialog.setCancelable(true);
        WindowManager.LayoutParams wmlp = listDialog.getWindow().getAttributes();
        // Sets the window animation by editing the attributes object directly, before the window
        // layout is set to match the parent in both directions.
        wmlp.windowAnimations =R.style.DialogAnimation1;
        listDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        listDialog.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listDialog.dismiss();
            }
        });
        listDialog.findViewById(R.id.top).setVisibility(View.VISIBLE);
        TextView t=listDialog.findViewById(R.id.txtTitle);
        t.setText(sims.get(k).getName());

        final GridView listView=listDialog.findViewById(R.id.list);
        // The adapter is created fresh on each open from the current serial list, so it shows
        // whatever getSims loaded last.
        BaseAdapter adapter=new AdapSimSerials(getActivity(),sims.get(k).getSerials());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        listDialog.show();
    }
}
