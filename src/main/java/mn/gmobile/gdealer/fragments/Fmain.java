/*
 * Shows the dealer's home screen: a balance line and a list of menu categories fetched from the
 * server, where tapping a category swaps in the matching screen. When the view is created, init
 * wires the list, adapter and click handler and then fires the balance request, after which
 * category fires the category request. Both calls run at once and share the one loading dialog,
 * and whichever finishes first dismisses it. Both requests send the same encrypted JSON of user id
 * and device id as the req query parameter and decrypt the reply with the same key before reading
 * its status field.
 */
package mn.gmobile.gdealer.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mn.gmobile.gdealer.Alogin;
import mn.gmobile.gdealer.Dealer;
import mn.gmobile.gdealer.R;
import mn.gmobile.gdealer.adapters.AdapterMain;
import mn.gmobile.gdealer.models.ModelMain;
import mn.gmobile.gdealer.utils.Encryption;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fmain extends Fmodel {

    public ListView categoryList;
    public AdapterMain menuAdapter;
    /**
     * Backing list handed to menuAdapter in init; category clears and refills this same instance,
     * so the adapter sees the changes after notifyDataSetChanged, and the click handler reads the
     * tapped row from it by position.
     */
    public List<ModelMain> menuItems;
    public TextView balanceText;

    /**
     * Fetches the current balance over OkHttp and writes it into balanceText. The callbacks arrive
     * on an OkHttp worker thread, so the text update and the error dialogs are posted to the
     * activity's UI thread.
     */
    public void bal(){
        loadingDialog.show();
        String encryptedString = "";
        try {
            // The payload is built by string concatenation, e.g. user id 42 and device abc give
            // {"user_id":"42","deviceid":"abc"} plus a trailing space, which is then encrypted
            // with the app's key.
            encryptedString = encryption.Encrypt(dealerApp.getKey(), "{\"user_id\":\"" + dealerApp.getId()+"\",\"deviceid\":\"" + mainActivity.deviceId()+ "\"} ");
        } catch (Exception e) {
            // When encryption fails the request is never sent, so the dialog shown above is closed
            // here to keep the screen from staying blocked, and the error is reported.
            loadingDialog.dismiss();
            e.printStackTrace();
            Log.e("uziidaa", "206" + e.toString());
            showDialogError("Алдаа гарлаа дахин оролдоно уу.\n");
            sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Fmain - 277: " + e.toString(), "v0.4");
            return;
        }
        // The encrypted payload becomes the req query value of a GET to the balance endpoint under
        // the base URL resource.
        String url = getString(R.string.url) + "balance/index/response?req=" + encryptedString;
        Request request = new Request.Builder().url(url).build();
        // enqueue returns at once and runs the call on another thread, so bal finishes before any
        // answer arrives.
        Fmodel.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // A screen left before the answer has no activity to show it on. It is read once, as
                // the main thread may detach the screen meanwhile.
                final Activity activity = getActivity();
                if (activity == null) return;
                sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Fmain - 208: " + e.toString(), "v0.4");

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialogError("Алдаа гарлаа. Та 1234-аас лавлана уу.");

                    }
                });
                loadingDialog.dismiss();
            }

            @Override
            public void onResponse (Call call, okhttp3.Response response) throws IOException {
                loadingDialog.dismiss();
                // Same detach check as in onFailure: without a host activity no result is shown.
                final Activity activity = getActivity();
                if (activity == null) return;
                try {
                    loadingDialog.dismiss();
                    ResponseBody responseBody = response.body();
                    // A non-2xx HTTP status is turned into an exception so that it takes the same
                    // generic-error path as a failed decrypt or bad JSON.
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    }

                    // The body is read once here; the whole reply is decrypted with the same key
                    // as the request and must be a JSON object with a status field.
                    final JSONObject json = new JSONObject(encryption.Decrypt(dealerApp.getKey(), responseBody.string()));
                    Log.d("main", json.toString());
                    // Only the exact status string "successfull" counts as success; any other
                    // value is treated as a failure that carries an errors array.
                    if (json.getString("status").equals("successfull")) {
                        activity.runOnUiThread(new Runnable() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void run() {
                                try {
                                    Log.d("main", json.getString("balance"));
                                    // The server's balance string is shown with the suffix
                                    // appended, e.g. "15000" becomes "15000 төг"; no number
                                    // formatting is done.
                                    balanceText.setText(json.getString("balance") + " төг");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Fmain - 236: " + e.toString(), "v0.4");
                                }
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the fragment may detach between posting
                                // this task and running it, and startActivity and the Toast below
                                // need a host activity.
                                if (getActivity() == null) return;
                                try {
                                    String errorString = "";
                                    JSONArray arr = json.getJSONArray("errors");
                                    // Each message is joined with a trailing newline, e.g. ["Login
                                    // required"] gives "Login required\n", which the check below
                                    // matches.
                                    for(int i = 0; i < arr.length(); i++)
                                        errorString += arr.getString(i) + "\n";
                                    // A login or unregistered-device error opens the login screen
                                    // and toasts the messages; any other error goes to the error
                                    // dialog.
                                    if(errorString.contains("Login required") || errorString.contains("Бүртгэлгүй төхөөрөмж байна")) {
                                        startActivity(new Intent(getActivity(), Alogin.class));
                                        Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
                                    } else
                                        showDialogError(errorString);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Fmain - 260: " + e.toString(), "v0.4");
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    // Any failure in the block above, including a bad HTTP status, ends here; the
                    // response is closed to release its connection and the user sees a generic
                    // retry message.
                    loadingDialog.dismiss();
                    response.close();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialogError( "Алдаа гарлаа дахин оролдоно уу.\n");
                        }
                    });
                    e.printStackTrace();
                    sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Fmain - 269: " + e.toString(), "v0.4");
                }
            }
        });
    }

    /**
     * Order matters: init must run first because category fills menuItems and menuAdapter, which
     * init creates, and init also starts the balance request.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f_main, container, false);
        init();
        category();
        mainActivity.setMain();
        return rootView;
    }

    /**
     * Sets up the list, its adapter and click handler, the title and the balance view. A failure
     * here is only logged and reported, and bal is still called afterwards because it sits outside
     * the try.
     */
    private void init() {
        try {
            categoryList = rootView.findViewById(R.id.listView);
            menuItems = new ArrayList<>();
            menuAdapter = new AdapterMain(getActivity(), menuItems);
            categoryList.setAdapter(menuAdapter);

            encryption = new Encryption();
            dealerApp.setPage("main");
            mainActivity.txtTitle.setText("Үндсэн нүүр");
            balanceText = rootView.findViewById(R.id.txtBalance);
            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped row is looked up by position in the same list the adapter shows.
                    final ModelMain model = menuItems.get(position);
                    Log.d("fmainmaa", menuItems.get(position).getName());
                    // commit writes synchronously, so categoryID is already saved before the new
                    // screen is swapped in below.
                    prefsEditor.putInt("categoryID", model.getId()).commit();
                    // Screens are chosen by substring match on the server-provided name; the three
                    // checks are independent, and a name matching none opens nothing, though its
                    // id is still saved.
                    if(model.getName().contains("Дата авах")) {
                        setFragment(new Fdata());
                        mainActivity.imgDrawer.setImageResource(R.drawable.ic_back);
                        mainActivity.txtTitle.setText("Дата авах");
                        dealerApp.setPage("1_1");
                    }
                    if(model.getName().contains("Нэгж цэнэглэх")){
                        setFragment(new Fnegj());
                        mainActivity.imgDrawer.setImageResource(R.drawable.ic_back);
                        mainActivity.txtTitle.setText("Нэгж цэнэглэх");
                        dealerApp.setPage("1_1");

                    }

                    if(model.getName().contains("Төлбөр төлөх")){
                        setFragment(new Ftulbur());
                        mainActivity.imgDrawer.setImageResource(R.drawable.ic_back);
                        mainActivity.txtTitle.setText("Төлбөр төлөх");
                        dealerApp.setPage("1_1");

                    }
                }
            });


        } catch (Exception e) {
            Log.e("uziidaa", "120" + e.toString());
            sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Fmain - 125: " + e.toString(), "v0.4");
        }
        bal();
    }


    /**
     * Loads the menu categories through Volley; unlike the OkHttp calls in bal, Volley delivers
     * its listener callbacks on the main thread, so views and dialogs are touched directly here.
     */
    private void category() {
        try {
        // The outer try catches failures such as getString on a detached fragment, which are only
        // reported.
        loadingDialog.show();
        String encryptedString = "";
        try {
            encryptedString = encryption.Encrypt(dealerApp.getKey(), "{\"user_id\":\"" + dealerApp.getId()+"\",\"deviceid\":\"" + mainActivity.deviceId()+ "\"} ");
        } catch (Exception e) {
            e.printStackTrace();
            sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Fmain - 132: " + e.toString(), "v0.4");
            loadingDialog.dismiss();
            return;
        }
        String url = getString(R.string.url) + "category/index/response?req=" + encryptedString;
        StringRequest categoryRequest = new StringRequest(com.android.volley.Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    loadingDialog.dismiss();
                    JSONObject jsonObject = new JSONObject(encryption.Decrypt(dealerApp.getKey(), response));
                    Log.d("menumaa", jsonObject.toString());
                    if (jsonObject.getString("status").equals("successfull")) {

                        // Clearing first means a repeat load replaces the menu instead of
                        // appending duplicate rows.
                        menuItems.clear();

                        JSONArray jsonArray = jsonObject.getJSONArray("category");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject category = jsonArray.getJSONObject(i);
                            // The icon stays 0 when no known phrase is in the name; if several
                            // match, the later check wins, e.g. a name with both "Дата авах" and
                            // "Төлбөр төлөх" gets the tolbor icon.
                            int resImg = 0;
                            if(category.getString("name").contains("Дата авах")) resImg = R.drawable.data;
                            if(category.getString("name").contains("Нэгж цэнэглэх")) resImg = R.drawable.negj;
                            if(category.getString("name").contains("Төлбөр төлөх")) resImg = R.drawable.tolbor;
                            menuItems.add(new ModelMain(category.getInt("id"), resImg, category.getString("name")));
                            // The adapter is notified after each row is added, so the list
                            // refreshes once per category.
                            menuAdapter.notifyDataSetChanged();
                        }
                    } else {
                        JSONArray jsonArray = jsonObject.getJSONArray("errors");
                        String errors = "";
                        for (int i = 0; i < jsonArray.length(); i++) {
                            errors += jsonArray.getString(i) + "\n";
                        }
                        // Same routing as in bal: login and unregistered-device errors open the
                        // login screen, and all others go to the error dialog.
                        if (errors.contains("Login required") || errors.contains("Бүртгэлгүй төхөөрөмж байна")) {
                            startActivity(new Intent(getActivity(), Alogin.class));
                            Toast.makeText(getActivity(), errors, Toast.LENGTH_LONG).show();
                        } else
                            showDialogError(errors);

                        Log.d("fmain", errors);
                    }
                } catch (Exception e) {
                    // Decrypt, JSON or missing-field failures land here with a generic retry
                    // message.
                    loadingDialog.dismiss();
                    showDialogError("Алдаа гарлаа дахин оролдоно уу.");
                    Log.d("fmain", e.toString());
                    e.printStackTrace();
                    sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Fmain - 176: " + e.toString(), "v0.4");
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Network or HTTP errors from Volley close the loading dialog and show the same
                // generic message.
                loadingDialog.dismiss();
                sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Fmain - 184: " + error.toString(), "v0.4");
                showDialogError("Алдаа гарлаа дахин оролдоно уу.");
            }
        });
        // Only queued here; the answer arrives later through the listeners above.
        Dealer.getInstance().addToRequestQueue(categoryRequest);
    } catch (Exception e) {
        sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Fmain - 191: " + e.toString(), "v0.4");
    }
    }

}
