/*
 * Lets a dealer take a payment for a phone number in two network steps. First, a check request
 * sent through the Volley queue validates the number and amount and returns a check id, token code
 * and number. A terms dialog must then be accepted, after which a charge request sent with OkHttp
 * completes the payment. Both requests send a JSON payload encrypted with the app key as the req
 * query parameter, and both replies are decrypted and read for a status of "successfull" or an
 * errors array. A "guilgee" preference flag is true only while a charge is in flight, and it
 * decides whether dismissing the loading dialog or destroying the fragment cancels the tagged
 * OkHttp call.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;

import mn.gmobile.gdealer.Alogin;
import mn.gmobile.gdealer.Dealer;
import mn.gmobile.gdealer.R;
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

public class Ftulbur extends Fmodel {

    /**
     * These are read again at request time by check and dialogCharge, so the values sent are
     * whatever the fields hold when the button is pressed.
     */
    public EditText phoneInput, amountInput;
    public Button confirmButton;
    /**
     * init sets this so onDestroy always has a client to cancel on, and each charge replaces it
     * with a fresh one from Fmodel.getOkHttpClient.
     */
    public OkHttpClient client;
    public Request request;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f_tulbur, container, false);
        init();
        return rootView;
    }

    /**
     * id, code and number come from the product_check object of a successful check reply, passed
     * through dialogCharge, not from the input fields.
     */
    private void charge(final int id, final String code, final String number) {
        loadingDialog.show();
        try {
            // Values are inserted into the JSON text as they are, and terms is sent as "1" because
            // this method is only reached after the terms checkbox is ticked.
            String data = "{\"user_id\":\"" + dealerApp.getId() + "\",\"check_id\":\"" + id + "\",\"token_code\":\"" + code + "\",\"phone_number\":\"" + number + "\",\"terms\":\"1\",\"deviceid\":\"" + mainActivity.deviceId() + "\"} ";
            String encrypted = encryption.Encrypt(dealerApp.getKey(), data);
            String url = getString(R.string.url) + "charge/charge/response?req=" + encrypted;

            client = Fmodel.getOkHttpClient();

            // The "guilgee" tag is what OkHttpUtils.cancelCallWithTag matches when the dismiss
            // listener or onDestroy cancels this call.
            request = new Request.Builder()
                    .url(url)
                    .tag("guilgee")
                    .build();

            // Marks a transaction in progress so it can be cancelled if the dialog or fragment goes away
            prefsEditor.putBoolean("guilgee", true).commit();

            // The listener runs on every dismiss, including the ones in the callbacks below, so it
            // relies on the flag to tell a user dismissal during a live call from the end of a
            // finished one.
            loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (prefs.getBoolean("guilgee", false))
                        OkHttpUtils.cancelCallWithTag(client, "guilgee");
                }
            });

            // enqueue runs the callbacks on an OkHttp worker thread, which is why every screen
            // change below is posted with runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // A call cancelled by onDestroy ends here, maybe with no activity left. It is read
                    // once, as the main thread may detach the screen meanwhile.
                    final Activity activity = getActivity();
                    if (activity == null) return;
                    sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Ftulbur - 202: " + e.toString(), "v0.4");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialogError("Алдаа гарлаа. Та 0000-аас лавлана уу.");
                        }
                    });
                    // The flag is cleared before the dismiss so the dismiss listener does not try
                    // to cancel a call that has already ended.
                    prefsEditor.putBoolean("guilgee", false).commit();
                    loadingDialog.dismiss();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // As in onFailure, the flag is cleared first so the following dismiss does not
                    // trigger a cancel.
                    prefsEditor.putBoolean("guilgee", false).commit();
                    loadingDialog.dismiss();
                    final Activity activity = getActivity();
                    if (activity == null) return;
                    try {
                        final ResponseBody body = response.body();
                        // A non-2xx reply is thrown into the catch below, which reports it and
                        // shows the generic error dialog.
                        if (!response.isSuccessful()) {
                            throw new IOException("Unexpected code " + response);
                        }

                        Headers responseHeaders = response.headers();
                        for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                            Log.d("uziidaa", "headers: " + responseHeaders.name(i) + ": " + responseHeaders.value(i));
                        }

                        // The body is decrypted with the same key used to encrypt the request, and
                        // success is matched against the literal "successfull".
                        final JSONObject json = new JSONObject(encryption.Decrypt(dealerApp.getKey(), body.string()));
                        if (json.getString("status").equals("successfull")) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // This is checked again because the fragment can detach
                                    // between posting this Runnable and its running.
                                    if (getActivity() == null) return;
                                    final Dialog dialog = new Dialog(getActivity());
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.d_notification);
                                    ((TextView) dialog.findViewById(R.id.txt)).setText("Гүйлгээ амжилттай хийгдлээ.");
                                    dialog.findViewById(R.id.btnCancel).setVisibility(View.GONE);
                                    dialog.findViewById(R.id.sep).setVisibility(View.GONE);
                                    dialog.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                            // Confirming the success dialog leaves this screen for
                                            // the main fragment.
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
                                        // Each error is followed by a newline, so ["a","b"]
                                        // becomes "a\nb\n".
                                        JSONArray errors = json.getJSONArray("errors");
                                        String errMessage = "";
                                        for (int i = 0; i < errors.length(); i++) {
                                            errMessage += errors.getString(i) + "\n";
                                        }
                                        // Session or device-registration errors send the user to
                                        // Alogin with a toast instead of an error dialog.
                                        if (errMessage.contains("Login required") || errMessage.contains("Бүртгэлгүй төхөөрөмж байна")) {
                                            startActivity(new Intent(getActivity(), Alogin.class));
                                            Toast.makeText(getActivity(), errMessage, Toast.LENGTH_LONG).show();
                                        } else {
                                            showDialogError(errMessage);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Ftulbur - 270: " + e.toString(), "v0.4");
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("uziidaa", "catch: " + e.toString());
                        sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Ftulbur - 275: " + e.toString(), "v0.4");
                        // On this path the body may not have been read, so the response is closed
                        // here.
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
            // This covers failures while building or encrypting the request, before any callback
            // exists to dismiss the loading dialog.
            loadingDialog.dismiss();
            Log.e("uziidaa", e.toString());
            sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Ftulbur - 285: " + e.toString(), "v0.4");
        }
    }

    /**
     * The button stays disabled until a reply or error arrives, so a second check cannot be sent
     * while one is pending.
     */
    private void check() {
        loadingDialog.show();
        confirmButton.setEnabled(false);
        try {
            String data = "{\"user_id\":\"" + dealerApp.getId() + "\",\"product_id\":\"-1\",\"phone_number\":\"" + phoneInput.getText().toString() + "\",\"amount\":\"" + amountInput.getText().toString() + "\",\"deviceid\":\"" + mainActivity.deviceId() + "\"} ";
            String encrypted = encryption.Encrypt(dealerApp.getKey(), data);
            // This logs the plain payload before encryption, without the device id.
            Log.d("tulburmaa", "{\"user_id\":\"" + dealerApp.getId() + "\",\"product_id\":\"-1\",\"phone_number\":\"" + phoneInput.getText().toString() + "\",\"amount\":\"" + amountInput.getText().toString() + "\"} ");
            String url = getString(R.string.url) + "charge/check/response?req=" + encrypted;
            // Volley delivers both listeners on the main thread, so they update views directly.
            com.android.volley.Request<String> stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    loadingDialog.dismiss();
                    confirmButton.setEnabled(true);
                    try {
                        JSONObject json = new JSONObject(encryption.Decrypt(dealerApp.getKey(), response));
                        Log.d("negjmaa", json.toString());
                        if (json.getString("status").equals("successfull")) {
                            JSONObject product_check = json.getJSONObject("product_check");
                            // Only a successful check opens the terms dialog, and its data is
                            // carried unchanged into charge.
                            dialogCharge(product_check.getInt("check_id"), product_check.getString("token_code"), product_check.getString("phone_number"));
                        } else {
                            JSONArray errors = json.getJSONArray("errors");
                            String errMessage = "";
                            for (int i = 0; i < errors.length(); i++) {
                                errMessage += errors.getString(i) + "\n";
                            }
                            if (errMessage.contains("Login required") || errMessage.contains("Бүртгэлгүй төхөөрөмж байна")) {
                                startActivity(new Intent(getActivity(), Alogin.class));
                                Toast.makeText(getActivity(), errMessage, Toast.LENGTH_LONG).show();
                            } else {
                                showDialogError(errMessage);
                            }
                            Log.d("fmain", errMessage);
                        }
                    } catch (Exception e) {
                        showDialogError("Алдаа гарлаа дахин оролдоно уу.\n");
                        e.printStackTrace();
                        sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Ftulbur - 114: " + e.toString(), "v0.4");
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loadingDialog.dismiss();
                    confirmButton.setEnabled(true);
                    showDialogError("Алдаа гарлаа дахин оролдоно уу.\n");
                    error.printStackTrace();
                    sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Ftulbur - 123: " + error.toString(), "v0.4");
                }
            });
            // The 30000 ms timeout with 0 retries means a check is sent once, and the backoff
            // multiplier has no effect with no retries.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Dealer.getInstance().addToRequestQueue(stringRequest);
        } catch (Exception e) {
            loadingDialog.dismiss();
            confirmButton.setEnabled(true);
            e.printStackTrace();
            sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Ftulbur - 134: " + e.toString(), "v0.4");
        }
    }

    private void init() {
        amountInput = rootView.findViewById(R.id.txtTulbur);
        confirmButton = rootView.findViewById(R.id.btnOK);
        confirmButton.setEnabled(true);
        client = Fmodel.getOkHttpClient();
        phoneInput = rootView.findViewById(R.id.txtNumber);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the length is checked, so "100" proceeds to check while "99" or an empty
                // field shows the snackbar.
                if (amountInput.getText().toString().length() > 2) check();
                else {
                    Snackbar.make(rootView, "Та төлөх төлбөрөө оруулна уу.", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The summary shows amount and number from the input fields, while the charge that follows
     * uses the number returned by the check.
     */
    private void dialogCharge(final int id, final String code, final String number) {
        try {
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.d_terms);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            // The window's current attributes are copied first so that only the width and height
            // change, which makes the dialog span the screen width.
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            window.setAttributes(lp);

            ((TextView) dialog.findViewById(R.id.txtTurul)).setText("Дараа төлбөрт");
            ((TextView) dialog.findViewById(R.id.txtDun)).setText(amountInput.getText().toString() + " төг");
            ((TextView) dialog.findViewById(R.id.txtDugaar)).setText(phoneInput.getText().toString());
            final CheckBox box = dialog.findViewById(R.id.checkBox);
            dialog.findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.btnTuluh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without the checkbox ticked, the warning is shown and the dialog stays open,
                    // so charge is only reachable with terms accepted.
                    if (box.isChecked()) {
                        dialog.findViewById(R.id.txtWarning).setVisibility(View.GONE);
                        // The terms dialog closes before charge shows the loading dialog.
                        dialog.dismiss();
                        charge(id, code, number);
                    } else {
                        dialog.findViewById(R.id.txtWarning).setVisibility(View.VISIBLE);
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            // Failures here, such as a null activity when building the Dialog, are only reported,
            // and no dialog appears.
            sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Ftulbur - 181: " + e.toString(), "v0.4");
        }
    }

    @Override
    public void onDestroy() {
        // A charge still in flight is cancelled here, which sends it into the onFailure path of
        // charge.
        if (prefs.getBoolean("guilgee", false))
            OkHttpUtils.cancelCallWithTag(client, "guilgee");
        super.onDestroy();
    }
}
