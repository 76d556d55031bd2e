/*
 * Lets a dealer pick a data product and charge it to a phone number through three encrypted server
 * calls. The list button fetches the products of the saved category with Volley and shows them in
 * a grid dialog, where a pick stores productId and amount. The confirm button sends a check with
 * the number; a successful reply gives a check id and token, which a terms dialog passes to an
 * OkHttp charge call once its box is ticked. The preference flag "guilgee" stays true while that
 * charge runs, so a dismissed loading dialog or onDestroy can cancel it.
 */
package mn.gmobile.gdealer.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mn.gmobile.gdealer.Alogin;
import mn.gmobile.gdealer.Dealer;
import mn.gmobile.gdealer.R;
import mn.gmobile.gdealer.adapters.AdapterDialog;
import mn.gmobile.gdealer.models.ModelNegj;
import mn.gmobile.gdealer.utils.OkHttpUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Members such as rootView, loadingDialog, encryption, dealerApp, prefs, prefsEditor,
 * mainActivity, sendCrash and showDialogError are not declared here and are inherited through
 * Fmodel.
 */
public class Fdata extends Fmodel {

    public Button listButton, confirmButton;
    public EditText numberInput;
    /**
     * Built once in init; charge enqueues on it, and both the dismiss listener and onDestroy pass
     * this same instance to cancelCallWithTag, so replacing it would leave a running charge out of
     * their reach.
     */
    public OkHttpClient httpClient;
    public Request chargeRequest;
    /**
     * Price string of the picked product, taken as it is from the list reply; it is sent as the
     * check amount and shown in the terms dialog with the currency suffix.
     */
    public String amount;
    /**
     * Id of the picked product, set together with amount by a grid tap in dialogList and sent in
     * the check request.
     */
    public int productId;
    /**
     * The product kind shown in the terms dialog; Fnegj sets its own.
     */
    public String turul = "Дата";

    /**
     * Called from onCreateView after rootView is inflated, so every findViewById here needs the
     * f_list layout to hold these ids. The list button fetches only when isOnline allows it, while
     * the confirm button always starts a check.
     */
    private void init() {

        listButton = rootView.findViewById(R.id.btnList);
        confirmButton = rootView.findViewById(R.id.btnOK);
        confirmButton.setEnabled(true);
        numberInput = rootView.findViewById(R.id.txtNumber);
        listButton.setText("Дата карт авах");
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    getList();
                }
            }
        });
        httpClient = new OkHttpClient();
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check();
            }
        });
    }

    /**
     * Asks the server to validate the picked product, amount and phone number before any money
     * moves. The confirm button stays disabled from here until a reply, an error or an exception,
     * so a second tap cannot send a duplicate check.
     */
    private void check() {
        loadingDialog.show();
        confirmButton.setEnabled(false);
        try {
            // The payload is built by string concatenation, so the phone number goes out exactly
            // as typed; the encrypted result becomes the req query parameter.
            String enc = encryption.Encrypt(dealerApp.getKey(), "{\"user_id\":\"" + dealerApp.getId() + "\",\"product_id\":\"" + productId + "\",\"phone_number\":\"" + numberInput.getText().toString() + "\",\"amount\":\"" + amount + "\",\"deviceid\":\"" + mainActivity.deviceId() + "\"} ");
            String url = getString(R.string.url) + "charge/check/response?req=" + enc;

            final StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    loadingDialog.dismiss();
                    confirmButton.setEnabled(true);
                    try {
                        // Volley delivers onResponse on the main thread, so dialogs can be opened
                        // straight from here; the body is decrypted with the same key before
                        // parsing.
                        JSONObject json = new JSONObject(encryption.Decrypt(dealerApp.getKey(), response));
                        Log.d("negjmaa", json.toString());
                        // Only the exact status "successfull" counts as success; any other value
                        // falls to the errors branch, and a missing key throws into the catch
                        // below.
                        if (json.getString("status").equals("successfull")) {
                            final JSONObject product = json.getJSONObject("product_check");
                            final int check_id = product.getInt("check_id");
                            final String token_code = product.getString("token_code");
                            final String phone_number = product.getString("phone_number");
                            // check_id and token_code tie the later charge to this check, so they
                            // are handed on unchanged.
                            dialogCharge(check_id, token_code, phone_number);
                        } else {
                            JSONArray errors = json.getJSONArray("errors");
                            String err = "";
                            // Every error line ends with a newline, so errors ["A","B"] give
                            // "A\nB\n", and an empty array gives an empty message.
                            for (int i = 0; i < errors.length(); i++) {
                                err = err + errors.getString(i) + "\n";
                            }
                            // Either of these two server messages sends the user to the login
                            // screen with a toast instead of an error dialog.
                            if (err.contains("Login required") || err.contains("Бүртгэлгүй төхөөрөмж байна")) {
                                startActivity(new Intent(getActivity(), Alogin.class));
                                Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
                            } else {
                                showDialogError(err);
                            }
                            Log.d("fmain", err);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showDialogError("Алдаа гарлаа дахин оролдоно уу.\n");
                    }


                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loadingDialog.dismiss();
                    confirmButton.setEnabled(true);
                    showDialogError("Алдаа гарлаа дахин оролдоно уу.\n");
                    // The crash report carries the saved user number, or "nonumber" when none is
                    // stored.
                    sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Fdata - 224: " + error.toString(), "v0.4");
                    error.printStackTrace();
                }
            });
            // A 30000 ms timeout with 0 retries means a single attempt: a slow server gets 30
            // seconds and is never asked twice, so no repeated check is sent.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Dealer.getInstance().addToRequestQueue(stringRequest);

        } catch (Exception e) {
            loadingDialog.dismiss();
            confirmButton.setEnabled(true);
            sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Fdata - 235: " + e.toString(), "v0.4");
            e.printStackTrace();
        }

    }

    /**
     * Shows the terms dialog with the product kind, the amount and the typed number, and goes on
     * to charge only when its checkbox is ticked.
     */
    private void dialogCharge(int check_id, String token_code, String phone_number) {
        try {
            final Dialog dRules = new Dialog(getActivity());
            dRules.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dRules.setContentView(R.layout.d_terms);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window window = dRules.getWindow();
            // Copying the window's current attributes first keeps its other settings, so only the
            // size changes: full width, and only as tall as the content needs.
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
            ((TextView) dRules.findViewById(R.id.txtTurul)).setText(turul);
            ((TextView) dRules.findViewById(R.id.txtDun)).setText(amount + " төг");
            ((TextView) dRules.findViewById(R.id.txtDugaar)).setText(numberInput.getText().toString());
            final CheckBox checkBox = dRules.findViewById(R.id.checkBox);
            dRules.findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dRules.dismiss();
                }
            });
            dRules.findViewById(R.id.btnTuluh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without the tick the warning is shown and nothing is sent; with it the
                    // warning is hidden, the dialog closes and the charge starts with the values
                    // from the check.
                    if (checkBox.isChecked()) {
                        dRules.findViewById(R.id.txtWarning).setVisibility(View.GONE);
                        dRules.dismiss();
                        charge(check_id, token_code, phone_number);
                    } else {
                        dRules.findViewById(R.id.txtWarning).setVisibility(View.VISIBLE);

                    }

                }
            });
            dRules.show();
        } catch (Exception e) {
            sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Fdata - 245: " + e.toString(), "v0.4");
        }
    }

    /**
     * Fetches the products of the category stored under categoryID in preferences, defaulting to
     * 1, and hands them to dialogList. The list button stays disabled until the reply or an error
     * arrives.
     */
    private void getList() {
        listButton.setEnabled(false);
        loadingDialog.show();
        String enc = "";
        try {
            enc = encryption.Encrypt(dealerApp.getKey(), "{\"user_id\":\"" + dealerApp.getId() + "\",\"category_id\":\"" + prefs.getInt("categoryID", 1) + "\",\"deviceid\":\"" + mainActivity.deviceId() + "\"} ");


        } catch (Exception e) {
            e.printStackTrace();
            sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Fdata - 99: " + e.toString(), "v0.4");
        }
        final String url = getString(R.string.url) + "product/index/response?req=";
        Log.d("DATA URL", url);

        final StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url + enc, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("DATA URL2", response);
                try {
                    listButton.setEnabled(true);
                    // The loading dialog closes before parsing so it does not stay open if parsing
                    // throws; the catch dismisses it again, which has no further effect.
                    loadingDialog.dismiss();
                    Log.d("Data", encryption.Decrypt(dealerApp.getKey(), response));


                    JSONObject json = new JSONObject(encryption.Decrypt(dealerApp.getKey(), response));
                    if (json.getString("status").equals("successfull")) {
                        List<ModelNegj> _list = new ArrayList<>();
                        JSONArray products = json.getJSONArray("products");
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject jsonObject = products.getJSONObject(i);
                            // Each product needs id, name and price; if any one of them is
                            // missing, the throw drops the whole list and shows the generic error.
                            _list.add(new ModelNegj(jsonObject.getInt("id"), jsonObject.getString("name"), jsonObject.getString("price")));
                        }
                        dialogList(_list);
                    } else {
                        loadingDialog.dismiss();
                        JSONArray errors = json.getJSONArray("errors");
                        String err = "";
                        for (int i = 0; i < errors.length(); i++) {
                            err = err + errors.getString(i) + "\n";
                        }
                        if (err.contains("Login required") || err.contains("Бүртгэлгүй төхөөрөмж байна")) {
                            startActivity(new Intent(getActivity(), Alogin.class));
                            Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
                        } else {
                            showDialogError(err);
                        }
                        listButton.setEnabled(true);
                    }
                } catch (Exception e) {
                    listButton.setEnabled(true);
                    showDialogError("Алдаа гарлаа дахин оролдоно уу.\n");
                    loadingDialog.dismiss();
                    e.printStackTrace();
                    sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Fdata - 138: " + e.toString(), "v0.4");
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listButton.setEnabled(true);
                showDialogError("Алдаа гарлаа дахин оролдоно уу.\n");
                sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Fdata - 146: " + error.toString(), "v0.4");
                loadingDialog.dismiss();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Dealer.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Shows the products in a grid; a tap copies the item's id and price into productId and amount
     * and puts its name on the list button, and check later reads those values.
     */
    public void dialogList(final List<ModelNegj> _list) {
        try {
            final Dialog listDialog = new Dialog(getActivity());
            listDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            listDialog.setContentView(R.layout.d_list);
            GridView listView = listDialog.findViewById(R.id.list);
            listView.setAdapter(new AdapterDialog(getActivity(), _list));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                    productId = _list.get(i).getId();
                    amount = _list.get(i).getPrice();
                    listButton.setText(_list.get(i).getName());
                    listDialog.dismiss();
                }
            });
            // The dialog is shown only while the activity is not finishing; a null activity throws
            // into the catch below and is reported.
            if (!getActivity().isFinishing()) {
                listDialog.show();
            }
        } catch (Exception e) {
            sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Fdata - 161: " + e.toString(), "v0.4");
        }

    }

    /**
     * Inflates the list layout, wires its buttons in init and returns it as the fragment's view.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f_list, container, false);
        init();
        return rootView;
    }

    /**
     * Sends the final charge with the check id, the token and the phone number returned by the
     * check, with terms set to 1. It uses OkHttp, whose request tag lets the running call be
     * cancelled by that tag.
     */
    private void charge(int check_id, String token_code, String phone_number) {
        loadingDialog.show();
        try {
            final String enc = encryption.Encrypt(dealerApp.getKey(), "{\"user_id\":\"" + dealerApp.getId() + "\",\"check_id\":\"" + check_id + "\",\"token_code\":\"" + token_code + "\",\"phone_number\":\"" + phone_number + "\",\"terms\":\"1\",\"deviceid\":\"" + mainActivity.deviceId() + "\"} ");
            String url = getString(R.string.url) + "charge/charge/response?req=" + enc;
            chargeRequest = new Request.Builder().url(url).tag("guilgee").build();
            // "guilgee" marks a charge call in flight, so dismissing the loading dialog cancels it
            prefsEditor.putBoolean("guilgee", true).commit();
            // This listener stays on the loading dialog after the charge ends, so every later
            // dismiss checks the flag; that is why the callbacks clear the flag before they
            // dismiss.
            loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (prefs.getBoolean("guilgee", false)) {
                        OkHttpUtils.cancelCallWithTag(httpClient, "guilgee");
                    }
                }
            });
            // OkHttp runs both callbacks on a background thread, so every dialog and toast below
            // goes through runOnUiThread.
            httpClient.newCall(chargeRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    e.printStackTrace();
                    // A call cancelled by onDestroy ends here, maybe with no activity left. It is read
                    // once, as the main thread may detach the screen meanwhile.
                    final Activity activity = getActivity();
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialogError("Алдаа гарлаа. Та 0000-аас лавлана уу.");
                        }
                    });
                    // Clearing the flag before the dismiss stops the dismiss listener from trying
                    // to cancel a call that has already ended.
                    prefsEditor.putBoolean("guilgee", false).commit();
                    loadingDialog.dismiss();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    prefsEditor.putBoolean("guilgee", false).commit();
                    loadingDialog.dismiss();
                    // The screen may be gone by the time the charge returns; then nothing is
                    // shown, though the flag is already cleared above.
                    final Activity activity = getActivity();
                    if (activity == null) return;
                    try {
                        ResponseBody responseBody = response.body();
                        // A non-2xx status goes to the outer catch, which reports it and tells the
                        // user to call.
                        if (!response.isSuccessful())
                            throw new IOException("Unexpected code " + response);
                        Headers responseHeaders = response.headers();
                        for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                            Log.d("uziidaa", "headers: " + responseHeaders.name(i) + ": " + responseHeaders.value(i));

                        }
                        // string() reads the whole body and closes it; the decrypted text must be
                        // a JSON object with a status, or the catch handles it.
                        final JSONObject json = new JSONObject(encryption.Decrypt(dealerApp.getKey(), responseBody.string()));

                        if (json.getString("status").equals("successfull")) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The activity is checked again inside the posted task because
                                    // the fragment can detach between posting and running.
                                    if (getActivity() == null) return;

                                    final Dialog dialog = new Dialog(getActivity());
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.d_notification);
                                    ((TextView) dialog.findViewById(R.id.txt)).setText("Гүйлгээ амжилттай хийгдлээ.");
                                    dialog.findViewById(R.id.btnCancel).setVisibility(View.GONE);
                                    dialog.findViewById(R.id.sep).setVisibility(View.GONE);
                                    dialog.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            // The app switches to Fmain only after the user
                                            // confirms the success message.
                                            mainActivity.setFragment(new Fmain());
                                        }
                                    });
                                    dialog.show();

                                }

                            });
                        } else {

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null) return;
                                    try {

                                        JSONArray errors = json.getJSONArray("errors");
                                        String err = "";
                                        for (int i = 0; i < errors.length(); i++) {
                                            err = err + errors.getString(i) + "\n";
                                        }
                                        if (err.contains("Login required") || err.contains("Бүртгэлгүй төхөөрөмж байна")) {
                                            startActivity(new Intent(getActivity(), Alogin.class));
                                            Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
                                        } else {
                                            showDialogError(err);
                                        }

                                    } catch (JSONException e1) {
                                        e1.printStackTrace();

                                        sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Fdata - 366: " + e1.toString(), "v0.4");
                                    }
                                }
                            });

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("uziidaa", "catch: " + e.toString());
                        sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Fdata - 374: " + e.toString(), "v0.4");
                        response.close();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialogError("Алдаа гарлаа. Та 0000-аас лавлана уу.");
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            loadingDialog.dismiss();
            Log.e("uziidaa", e.toString());
            sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Fdata - 381: " + e.toString(), "v0.4");
        }

    }


    /**
     * A charge that is still running when the fragment is destroyed is cancelled first; its
     * onFailure then returns early if no activity is left.
     */
    @Override
    public void onDestroy() {
        if (prefs.getBoolean("guilgee", false)) {
            OkHttpUtils.cancelCallWithTag(httpClient, "guilgee");
        }
        super.onDestroy();
    }
}
