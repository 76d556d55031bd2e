/*
 * Base fragment that the app's screens extend for shared state and helpers. onCreate must run
 * before any helper is used, because it fills the preferences, application, host activity,
 * encryption and the two dialogs that subclasses and helpers read. The helpers build OkHttp
 * clients, send encrypted crash reports to the server, replace the main content area with another
 * screen, check connectivity, and show messages in the notification dialog, whose OK button can
 * route to the login screen.
 */
package mn.gmobile.gdealer.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import mn.gmobile.gdealer.Alogin;
import mn.gmobile.gdealer.Amain;
import mn.gmobile.gdealer.Dealer;
import mn.gmobile.gdealer.R;
import mn.gmobile.gdealer.utils.Encryption;
import mn.gmobile.gdealer.utils.SPSecure;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class Fmodel extends Fragment {

    public Dealer dealerApp;
    public Amain mainActivity;
    public View rootView;
    public SPSecure prefs;
    public SPSecure.Editor prefsEditor;
    public Encryption encryption;
    public Dialog loadingDialog, notificationDialog;

    /**
     * Builds a new client on each call, with no automatic retry after a connection failure, 60
     * seconds to connect and 12 seconds allowed between reads.
     */
    public static OkHttpClient getOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.retryOnConnectionFailure(false);
        builder.readTimeout(12, TimeUnit.SECONDS);
        builder.connectTimeout(60, TimeUnit.SECONDS);
        return builder.build();
    }

    /**
     * Current time as year-month-day followed by 24-hour hours, minutes and seconds, in the
     * device's default time zone.
     */
    public String date() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Needs an attached activity; nothing happens when no view holds focus, since there is then no
     * window token to hide the keyboard from.
     */
    public void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Reads the ANDROID_ID setting. This value is what the requests send as deviceid. It and
     * sendCrash read through the application, so an OkHttp callback can still report after the
     * screen has left.
     */
    public String deviceId() {
        return Settings.System.getString(dealerApp.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A network that is still connecting counts as online. When offline, a snackbar is shown on
     * rootView, so the view must already be inflated.
     */
    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        if (!isConnected)
            Snackbar.make(rootView, "Та интернет холболтоо шалгана уу.", Snackbar.LENGTH_LONG).show();

        return isConnected;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences and their editor are set up first; subclasses read prefs and write through
        // prefsEditor.
        prefs = new SPSecure(getActivity());
        prefsEditor = prefs.edit();
        // These casts expect the application to be Dealer and the host activity to be Amain; any
        // other host fails here with a ClassCastException.
        dealerApp = (Dealer) getActivity().getApplicationContext();
        mainActivity = (Amain) getActivity();
        encryption = new Encryption();
        // Full-screen translucent loading overlay that an outside touch does not close.
        loadingDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        loadingDialog.setContentView(R.layout.d_loading);
        loadingDialog.setCanceledOnTouchOutside(false);

        notificationDialog = new Dialog(getActivity());
        notificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        notificationDialog.setContentView(R.layout.d_notification);
        notificationDialog.setCanceledOnTouchOutside(false);
        // The separator and cancel button are hidden, leaving OK as the only way to close a
        // message.
        notificationDialog.findViewById(R.id.sep).setVisibility(View.GONE);
        notificationDialog.findViewById(R.id.btnCancel).setVisibility(View.GONE);
    }

    /**
     * Fire-and-forget report of an error to the server; nothing is returned, and a failed send is
     * only printed.
     */
    public void sendCrash(String tel, String deviceId, String event, String version) {
        // Sent as is when encrypting the crash report fails
        String encryptedString = "sta3MGcNE9IKYCNQL1DeW5pMu9kjNcs66ybjuv33Tiggq4oZ9HpAoDl4H05C%2FK3hiWxRpZoCIR0gq4oZ9HpAoKiGCRgpJfgcjIHjpBlRuQ8Tr%2FZFurSmAA%3D%3D";
        // JSONObject.quote escapes each field, so quotes or newlines in an exception message keep
        // the JSON valid.
        String crashJson = "{\"user\":" + JSONObject.quote(tel) + ",\"deviceid\":" + JSONObject.quote(deviceId) + ",\"error_msg\":" + JSONObject.quote(event) + ", \"version\":" + JSONObject.quote(version) + "} ";
        Log.d("uziidaa", crashJson);
        try {
            encryptedString = encryption.Encrypt(dealerApp.getKey(), crashJson);
        } catch (Exception e) {
        }
        String url = dealerApp.getString(R.string.url) + "user/errorMsg/response?req=" + encryptedString;
        Request request = new Request.Builder().url(url).build();
        Fmodel.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is not needed; closing the response releases its connection.
                response.close();
            }
        });
    }

    /**
     * Replaces whatever is in the main container with the given screen; null is ignored, and the
     * transaction is not added to the back stack.
     */
    public void setFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.main, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * The text is rendered as HTML. Any exception, for example from a detached fragment with no
     * activity, is caught and printed, so callers never see it.
     */
    public void showDialogError(String text) {
        try {
            ((TextView) notificationDialog.findViewById(R.id.txt)).setText(Html.fromHtml(text));
            notificationDialog.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notificationDialog.dismiss();
                    // Login-required and unregistered-device messages send the user to the login
                    // screen and finish the current activity; the second check also requires the
                    // trailing period.
                    if(text.contains("Login required")) {
                        startActivity(new Intent(getActivity(), Alogin.class));
                        getActivity().finish();
                    }
                    if(text.contains("Бүртгэлгүй төхөөрөмж байна.")) {
                        startActivity(new Intent(getActivity(), Alogin.class));
                        getActivity().finish();
                    }
                }
            });
            // Skipped while the activity is finishing, so no dialog is raised on a closing screen.
            if(!getActivity().isFinishing())
                notificationDialog.show();
        } catch (Exception e) {
            Log.i("the", "fuuck");
            e.printStackTrace();
        }
    }
}
