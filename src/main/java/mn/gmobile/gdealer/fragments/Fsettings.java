/*
 * Lets the dealer change their password. It shows a dialog, checks the three fields on the device,
 * then sends an encrypted request to the server. onCreateView builds the single passDialog that
 * dialogPass and changePass both use later, so it must run before either of them. On the server's
 * reply, the code either closes the dialog and returns to Fmain, sends the user to the login
 * screen, or shows the server's error text.
 */
package mn.gmobile.gdealer.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;

import mn.gmobile.gdealer.Alogin;
import mn.gmobile.gdealer.Dealer;
import mn.gmobile.gdealer.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * passDialog is shared by the button handler, the validation listener and the success path, which
 * dismisses it.
 */
public class Fsettings extends Fmodel {
    public Dialog passDialog;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView =inflater.inflate(R.layout.f_settings,null);
        rootView.findViewById(R.id.btnPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPass();
            }
        });
        // Page tag "other" is the same one Fsim sets.
        dealerApp.setPage("other");
        // The dialog is created once for each view. Each tap on btnPassword reuses it, so text
        // typed in earlier taps stays in the fields.
        passDialog =new Dialog(getActivity());
        passDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        passDialog.setContentView(R.layout.d_password);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = passDialog.getWindow();
        // Copying the current attributes first keeps the window's other settings and changes only
        // its size: full width, with height wrapping the content.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        return rootView;
    }

    /**
     * Looks up the dialog's three fields and attaches the OK handler on every call, replacing the
     * previous handler. Then it shows the dialog.
     */
    private void dialogPass() {
        try {
            final EditText oldPass=passDialog.findViewById(R.id.txtOld);
            final EditText newPass=passDialog.findViewById(R.id.txtNew);
            final EditText repeatPass=passDialog.findViewById(R.id.txtRepeat);

            passDialog.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKeyboard();
                    // The old password is rejected only when it is under six characters. A value
                    // of exactly six passes this check.
                    if (oldPass.getText().toString().length()<6){
                        Snackbar.make(rootView,"Та хуучин нууц үгээ зөв оруулна уу.",Snackbar.LENGTH_LONG).show();
                    }else {
                        // The new and repeated values must each be longer than six characters, so
                        // seven is the minimum. A six-character new password fails here, even
                        // though six is enough for the old one.
                        if (newPass.getText().toString().length()>6 && repeatPass.getText().toString().length()>6){
                            if (newPass.getText().toString().equals(repeatPass.getText().toString())){
                                // The repeat value is sent as confirm_password, even though it has
                                // already been checked to equal the new value.
                                changePass(oldPass.getText().toString(),newPass.getText().toString(),repeatPass.getText().toString());
                            }else {
                                Snackbar.make(rootView,"Шинэ нууц үгээ адилхан давтана уу.",Snackbar.LENGTH_LONG).show();
                            }
                        }else {
                            Snackbar.make(rootView,"Шинэ нууц үгээ 6 тэмдэгтээс дээш оруулна уу.",Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
            });

            passDialog.show();
        } catch (Exception e) {
            sendCrash(prefs.getString("userNumber","nonumber"),deviceId(),"Fsettings - 67: "+e.toString(),"v0.4");
        }
    }



    /**
     * Sends a GET request to the changePassword endpoint. The encrypted JSON payload goes in the
     * req query parameter.
     */
    private void changePass(final String old, final String newPassword, final String confirm) {
        try {
            // The loading dialog is dismissed in both Volley callbacks. If building the request
            // throws, the outer catch runs and does not dismiss it.
            loadingDialog.show();
            // password values are JSON-quoted so quotes or backslashes in them cannot break the request
            String req = "{\"user_id\":\"" + dealerApp.getId() + "\",\"deviceid\":\"" + mainActivity.deviceId() + "\",\"old_password\":" + JSONObject.quote(old) + ",\"new_password\":" + JSONObject.quote(newPassword) + ",\"confirm_password\":" + JSONObject.quote(confirm) + "} ";
            // The payload is encrypted with dealerApp's key, and the reply is decrypted with that
            // same key.
            String url = getString(R.string.url) + "user/changePassword/response?req=" + encryption.Encrypt(dealerApp.getKey(), req);
            StringRequest postRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            loadingDialog.dismiss();
                            try {
                                JSONObject res = new JSONObject(encryption.Decrypt(dealerApp.getKey(), response));
                                Log.d("settingsmaa", "\n" + res.toString());
                                // The success check compares the status with the exact string
                                // "successfull". Any other value is treated as a failure.
                                if (res.getString("status").equals("successfull")) {
                                    passDialog.dismiss();
                                    mainActivity.setFragment(new Fmain());
                                } else {//medeelel avahad aldaa garsan bol
                                    JSONArray array = res.getJSONArray("errors");
                                    String info = "";
                                    // Joins every error with a trailing newline. For example,
                                    // errors ["a","b"] give "a\nb\n".
                                    for (int i = 0; i < array.length(); i++) {
                                        info = info + array.getString(i) + "\n";
                                    }
                                    // Either of the two server messages opens Alogin and also
                                    // shows the joined text as a toast. All other errors go to the
                                    // error dialog instead.
                                    if (info.contains("Login required") || info.contains("Бүртгэлгүй төхөөрөмж байна") ) {
                                        startActivity(new Intent(getActivity(), Alogin.class));
                                        Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
                                    } else {
                                        showDialogError(info);
                                    }
                                }
                            } catch (Exception e) {
                                // Runs when decryption or JSON parsing fails, for example when the
                                // status or errors key is missing. It shows a generic error and
                                // reports a crash.
                                showDialogError("Алдаа гарлаа дахин оролдоно уу.\n");
                                e.printStackTrace();
                                sendCrash(prefs.getString("userNumber","nonumber"),deviceId(),"Fsettings - 127: "+e.toString(),"v0.4");
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loadingDialog.dismiss();
                    showDialogError("Алдаа гарлаа дахин оролдоно уу.\n");
                    sendCrash(prefs.getString("userNumber","nonumber"),deviceId(),"Fsettings - 135: "+error.toString(),"v0.4");
                }
            }
            );
            Dealer.getInstance().addToRequestQueue(postRequest);
        } catch (Exception e) {
            e.printStackTrace();
            sendCrash(prefs.getString("userNumber","nonumber"),deviceId(),"Fsettings - 140: "+e.toString(),"v0.4");
        }
    }

}
