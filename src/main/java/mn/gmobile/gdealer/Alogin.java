/*
 * Login screen for the dealer app. It pre-fills the username and password saved in SPSecure. On OK
 * it sends the username, device id, password and confirmation code as encrypted JSON in a Volley
 * GET request. It then decrypts the reply and either opens Amain after storing the user in the
 * shared Dealer application object, or shows the server's errors. The authCode and callIntent
 * fields carry state between listeners and callbacks, and every caught failure is reported through
 * sendCrash over a separate OkHttp client.
 */
package mn.gmobile.gdealer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import mn.gmobile.gdealer.utils.Encryption;
import mn.gmobile.gdealer.utils.SPSecure;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.json.JSONArray;
import org.json.JSONObject;

public class Alogin extends Activity{

    public SPSecure securePrefs;
    public SPSecure.Editor prefsEditor;
    public EditText usernameInput;
    public EditText passwordInput;
    public TextView forgetPasswordView;
    /**
     * Shared by both dial buttons and onRequestPermissionsResult, so a call started after a
     * permission grant uses whichever number was set last.
     */
    public Intent callIntent;
    public ImageView deviceImage;
    public Dealer dealer;
    public Encryption encryption;
    /**
     * Sent as the confirm value of every login request; it keeps "-1" until the user types in the
     * auth field, and then it mirrors that field.
     */
    public String authCode = "-1";
    public EditText authInput;
    /**
     * Full-screen translucent dialog shown for the whole time a login request is in flight.
     */
    public Dialog loadingDialog;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.a_login);

            // Must be created before the saved-credential reads below and before the outer catch,
            // which reads securePrefs.
            securePrefs = new SPSecure(getApplicationContext());
            prefsEditor = securePrefs.edit();

            callIntent = new Intent(Intent.ACTION_CALL);
            deviceImage = findViewById(R.id.img);

            loadingDialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar );
            loadingDialog.setContentView(R.layout.d_loading);
            loadingDialog.setCanceledOnTouchOutside(false);

            // Requires the application object to be a Dealer; otherwise the cast throws and the
            // outer catch reports it.
            dealer = (Dealer) getApplicationContext();
            usernameInput = findViewById(R.id.editName);
            // Falls back to an empty field when no username has been saved yet; the same applies
            // to the password below.
            usernameInput.setText(securePrefs.getString("userNumber", ""));
            passwordInput = findViewById(R.id.editPass);
            passwordInput.setText(securePrefs.getString("userPass", ""));
            forgetPasswordView = findViewById(R.id.forgetPassword);

            findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogCall();
                }
            });

            forgetPasswordView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The password-reset screen opens only when the username is exactly 8
                    // characters long, and the username is passed to it as the "username" extra.
                    if (usernameInput.getText().toString().length() == 8) {
                        Intent intent = new Intent(getApplicationContext(), ForgetPassword.class);
                        intent.putExtra("username", usernameInput.getText().toString());
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), "Та дугаараа бүрэн оруулна уу.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            authInput = findViewById(R.id.editAuth);
            authInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Copies the field's whole current text on every edit, so clearing the field
                    // leaves authCode empty rather than "-1".
                    authCode = s + "";
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            encryption = new Encryption();

            try {
                findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        // Connectivity is checked first. Then both fields must hold at least 4
                        // characters; for example, a 3-character password shows the fill-in
                        // message and sends nothing.
                        if (!isOnline()) {
                            Snackbar.make(usernameInput, "Интернет холболтоо шалгана уу.", Snackbar.LENGTH_LONG).show();
                        } else if (usernameInput.getText().length() > 3 && passwordInput.getText().length() > 3) {
                            login();
                        } else {
                            Snackbar.make(usernameInput, "Та мэдээллээ гүйцэд бөглөнө үү.", Snackbar.LENGTH_LONG).show();
                        }
                    }
                });

                deviceImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        String imei = "nothing";
                        Dialog dialog = new Dialog(Alogin.this);
                        // Without READ_PHONE_STATE the tap does nothing; this class never requests
                        // that permission.
                        if (ContextCompat.checkSelfPermission(Alogin.this, Manifest.permission.READ_PHONE_STATE)
                                != PackageManager.PERMISSION_GRANTED) {
                            return;
                        } else {
                            imei = telephonyManager.getDeviceId();
                            dialog.setTitle(imei + "");
                            dialog.show();
                        }
                    }
                });
            } catch (Exception ex) {
                // Failures while attaching these listeners are reported instead of crashing the
                // activity, and the rest of onCreate has already run.
                sendCrash(usernameInput.getText().toString(), deviceId(), "Alogin - 146: " + ex.toString(), "v0.4");
            }
        } catch (Exception e) {
            // Catches any failure earlier in setup; the report uses the saved username, or
            // "nonumber" when none is stored.
            sendCrash(securePrefs.getString("userNumber", "nonumber"), deviceId(), "Alogin - 146: " + e.toString(), "v0.4");
        }
    }

    /**
     * Needs a focused view to supply the window token; if nothing has focus, the keyboard is left
     * as it is.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Uses system-wide display metrics and truncates; for example, 3 dp at density 1.5 gives 4.5,
     * which becomes 4 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Truncates the same way; for example, 5 px at density 1.5 gives 3.33, which becomes 3 dp.
     */
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }

    /**
     * Returns false when there is no active network and true while a connection is still being set
     * up.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Shows the loading dialog and disables OK so only one request is in flight. Every reply path
     * turns the button back on, except success, which finishes the activity.
     */
    private void login() {
        loadingDialog.show();
        findViewById(R.id.btnOK).setEnabled(false);
        // User-typed values pass through JSONObject.quote so quotes and backslashes are escaped,
        // while the device id is placed between literal quote marks.
        String jsonRequest = "{\"username\":" + JSONObject.quote(usernameInput.getText().toString())
                + ",\"deviceid\":\"" + deviceId()
                + "\",\"password\":" + JSONObject.quote(passwordInput.getText().toString())
                + ", \"confirm\":" + JSONObject.quote(authCode) + "} ";
        String actualUrl = "";
        // The whole JSON is encrypted with the Dealer key and appended as the req query parameter.
        try {
            actualUrl = getString(R.string.url) + "user/login/response?req="
                    + encryption.Encrypt(dealer.getKey(), jsonRequest);
            Log.d("login", actualUrl);
        } catch (Exception e) {
            e.printStackTrace();
            sendCrash(usernameInput.getText().toString(), deviceId(), "Alogin - 162: " + e.toString(), "v0.4");
        }

        StringRequest stringRequest = new StringRequest(Request.Method.GET, actualUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loadingDialog.dismiss();
                        try {
                            // The reply body is encrypted with the same key; a decryption error,
                            // malformed JSON or missing key all fall into the catch below.
                            JSONObject jsonObject = new JSONObject(encryption.Decrypt(dealer.getKey(), response));
                            Log.d("login", jsonObject.toString());
                            // Three outcomes are told apart by the status string: "successfull"
                            // logs the user in, "auth" asks for a confirmation code, and anything
                            // else shows the error list.
                            if (jsonObject.getString("status").equals("successfull")) {
                                authInput.setVisibility(View.GONE);
                                final JSONObject jsonObjectInfo = jsonObject.getJSONObject("user_info");
                                dealer.setId(jsonObjectInfo.getString("id"));
                                dealer.setUserName(jsonObjectInfo.getString("username"));
                                dealer.setFirstName(jsonObjectInfo.getString("fname"));
                                dealer.setLastName(jsonObjectInfo.getString("lname"));
                                // Reads oldpass as an int, so a non-numeric value throws and is
                                // handled as a general error.
                                dealer.setOldPass(jsonObjectInfo.getInt("oldpass"));
                                // Credentials are saved only after a successful login, so a failed
                                // attempt leaves the earlier saved values in place.
                                prefsEditor.putString("userNumber", usernameInput.getText().toString()).commit();
                                prefsEditor.putString("userPass", passwordInput.getText().toString()).commit();
                                startActivity(new Intent(getApplicationContext(), Amain.class));
                                // Finishing removes the login screen from the back stack, so Back
                                // from Amain does not return here.
                                finish();
                            } else if (jsonObject.getString("status").equals("auth")) {
                                // Reveals the confirmation field so the next OK press sends the
                                // code the user types through authCode.
                                authInput.setVisibility(View.VISIBLE);
                                JSONArray array = jsonObject.getJSONArray("errors");
                                String text = "";
                                // Joins the messages with a newline after each one; for example,
                                // ["a","b"] becomes "a\nb\n".
                                for (int i = 0; i < array.length(); i++) {
                                    text += array.getString(i) + "\n";
                                }
                                Snackbar.make(usernameInput, text, Snackbar.LENGTH_LONG).show();
                                Log.d("login", text);
                                hideKeyboard();
                                findViewById(R.id.btnOK).setEnabled(true);
                            } else {
                                JSONArray array = jsonObject.getJSONArray("errors");
                                String text = "";
                                for (int i = 0; i < array.length(); i++) {
                                    text += array.getString(i) + "\n";
                                }
                                hideKeyboard();
                                Snackbar.make(usernameInput, text, Snackbar.LENGTH_LONG).show();
                                Log.d("login", text);
                                findViewById(R.id.btnOK).setEnabled(true);
                            }
                        } catch (Exception e) {
                            // The dialog was already dismissed at the start of onResponse, so this
                            // second dismiss has no further effect.
                            loadingDialog.dismiss();
                            Snackbar.make(usernameInput, "Алдаа гарлаа. Дахин оролдоно уу.", Snackbar.LENGTH_LONG).show();
                            findViewById(R.id.btnOK).setEnabled(true);
                            e.printStackTrace();
                            sendCrash(usernameInput.getText().toString(), deviceId(), "Alogin - 211: " + e.toString(), "v0.4");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                // Classifies failures by substring of the error's text, which includes the Volley
                // error class name: TimeoutError matches "Time" and ServerError matches "Server".
                // Because "Time" is tested first, a text containing both words gets the timeout
                // message.
                if (error.toString().contains("Time")) {
                    Snackbar.make(usernameInput, "Сервер рүү холбогдоход саад гарлаа.", Snackbar.LENGTH_LONG).show();
                } else if (error.toString().contains("Server")) {
                    Snackbar.make(usernameInput, "Сервертэй холбогдож чадсангүй.", Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(usernameInput, "Алдаа гарлаа. Дахин оролдоно уу", Snackbar.LENGTH_LONG).show();
                }
                // Every network failure is reported, and OK is re-enabled so the user can retry.
                sendCrash(usernameInput.getText().toString(), deviceId(), "Alogin - 226: " + error.toString(), "v0.4");
                findViewById(R.id.btnOK).setEnabled(true);
                error.printStackTrace();
            }
        });
        // 30-second timeout with zero retries, so a timed-out login is not sent again
        // automatically.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Dealer.getInstance().addToRequestQueue(stringRequest);

    }

    /**
     * Builds a full-width dialog with two dial buttons. Each button sets the number on callIntent,
     * then either starts the call or asks for CALL_PHONE with request code 126, and closes the
     * dialog in both cases.
     */
    private void dialogCall() {
        try {
            final Dialog dialog = new Dialog(Alogin.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.d_call);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Copies the window's current attributes first, so only width and height change when
            // they are applied back.
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(layoutParams);
            dialog.findViewById(R.id.btnCall1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callIntent.setData(Uri.parse("tel:55501234"));
                    if (ContextCompat.checkSelfPermission(Alogin.this,
                            Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // The call is not placed here; onRequestPermissionsResult places it if the
                        // user grants the permission.
                        ActivityCompat.requestPermissions(Alogin.this,
                                new String[]{Manifest.permission.CALL_PHONE},
                                126);
                    } else {
                        startActivity(callIntent);
                    }
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.btnCall2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callIntent.setData(Uri.parse("tel:5550"));
                    if (ContextCompat.checkSelfPermission(Alogin.this,
                            Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(Alogin.this,
                                new String[]{Manifest.permission.CALL_PHONE},
                                126);
                    } else {
                        startActivity(callIntent);
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            // Reports with the saved username, because this dialog does not depend on the input
            // fields.
            sendCrash(securePrefs.getString("userNumber", "nonumber"), deviceId(), "Amain - 222: " + e.toString(), "v0.4");
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 126 is the code used by both dial buttons; the call starts only if the first result
            // is a grant, and a denial does nothing.
            case 126: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(callIntent);
                }
                break;
            }
        }
    }

    /**
     * Builds a new client on every call. It uses the platform's default trust store, since init
     * with a null KeyStore loads the system defaults, and OkHttp's standard hostname verifier.
     */
    public static OkHttpClient getOkHttpClient() {
        try {
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // The socket factory and the first default trust manager are handed together to the
            // builder, which requires an X509TrustManager, hence the cast.
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers,
                    new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext
                    .getSocketFactory();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory,
                    (X509TrustManager) trustManagers[0]);
            // No automatic retry on connection failure, a 12-second read timeout and a 60-second
            // connect timeout.
            builder.retryOnConnectionFailure(false);
            builder.readTimeout(12, TimeUnit.SECONDS);
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                }
            });

            return builder.build();
        } catch (Exception e) {
            // Checked setup exceptions are rethrown unchecked, so a failure here propagates to the
            // caller of sendCrash.
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends a one-way error report: user, device id, message and version are quoted into JSON,
     * encrypted with the Dealer key and sent as the req parameter of an asynchronous GET. The
     * result is never used.
     */
    private void sendCrash(String user, String deviceId, String msg, String version) {
        String jsonReq = "{\"user\":" + JSONObject.quote(user)
                + ",\"deviceid\":" + JSONObject.quote(deviceId)
                + ",\"error_msg\":" + JSONObject.quote(msg)
                + ", \"version\":" + JSONObject.quote(version) + "} ";
        Log.d("uziidaa", jsonReq);
        String encryptedJson = "sta3MGcNE9IKYCNQL1DeW5pMu9kjNcs66ybjuv33Tiggq4oZ9HpAoDl4H05C%2FK3hiWxRpZoCIR0gq4oZ9HpAoKiGCRgpJfgcjIHjpBlRuQ8Tr%2FZFurSmAA%3D%3D";
        try {
            // If encryption throws, the exception is ignored and the value assigned above is sent
            // unchanged.
            encryptedJson = encryption.Encrypt(dealer.getKey(), jsonReq);
        } catch (Exception e) {
        }
        final String actualUrl = getString(R.string.url) + "user/errorMsg/response?req=" + encryptedJson;
        OkHttpClient client = getOkHttpClient();
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(actualUrl)
                .build();

        // Enqueue runs the request off the calling thread, so this is safe to call from UI
        // callbacks; a failure is only printed.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // The body is never read; closing the response releases its connection.
                response.close();
            }
        });
    }

    /**
     * Returns the ANDROID_ID setting, which is sent as deviceid in both the login request and
     * every crash report.
     */
    public String deviceId() {
        return Settings.System.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
