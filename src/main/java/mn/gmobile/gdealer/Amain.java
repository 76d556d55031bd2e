/*
 * Runs the dealer app's main screen, a drawer activity that swaps fragments into the R.id.main
 * container and keeps the title text and drawer icon in step with them. Navigation state lives in
 * the shared Dealer application object: its page string decides what back and the title-bar icon
 * do, and drawer choices reset it. Logout encrypts the user id with the Dealer key and sends it
 * through the Dealer's Volley queue. Every caught exception goes to sendCrash, which builds its
 * own OkHttp client and sends an encrypted JSON report. onCreate must set up prefs, dealer,
 * encryption and loadingDialog before init, since init and its listeners use all of them.
 */
package mn.gmobile.gdealer;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import mn.gmobile.gdealer.fragments.Favalt;
import mn.gmobile.gdealer.fragments.Fcontact;
import mn.gmobile.gdealer.fragments.Fmain;
import mn.gmobile.gdealer.fragments.Fsettings;
import mn.gmobile.gdealer.fragments.Fsim;
import mn.gmobile.gdealer.fragments.Ftuslamj;
import mn.gmobile.gdealer.fragments.Ftuuh;
import mn.gmobile.gdealer.fragments.Furamshuulal;
import mn.gmobile.gdealer.utils.Encryption;
import mn.gmobile.gdealer.utils.SPSecure;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * Registering this activity as the drawer's item listener routes every menu tap to
 * onNavigationItemSelected.
 */
public class Amain extends FragmentActivity implements
        NavigationView.OnNavigationItemSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback {

    public DrawerLayout drawerLayout;
    public TextView logoutView;
    /**
     * Secure preferences, read here for the userNumber sent with each crash report, with
     * "nonumber" as the fallback.
     */
    public SPSecure prefs;
    public Encryption encryption;
    /**
     * App-wide session state, cast from the application context: user id, session key, names, the
     * oldPass flag and the current page string.
     */
    public Dealer dealer;
    /**
     * Full-screen spinner shown while logout is in flight. Both the success and the error callback
     * dismiss it before leaving the activity.
     */
    public Dialog loadingDialog;


    /**
     * Title-bar icon that opens the drawer, or acts as back on page "1_1". It is reset to
     * ic_drawer whenever the screen returns to Fmain.
     */
    public ImageView imgDrawer;
    public TextView txtTitle;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_main);

        // The translucent, title-less theme lets the loading layout overlay the screen. The dialog
        // can be cancelled with back but not by tapping outside it.
        loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        loadingDialog.setContentView(R.layout.d_loading);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(true);

        prefs = new SPSecure(getApplicationContext());
        prefs.edit();

        // The cast needs Dealer to be the application class. Otherwise it throws
        // ClassCastException here, outside init's try block, and nothing reports it.
        dealer = (Dealer) getApplicationContext();

        encryption = new Encryption();

        // init runs last because it reads dealer and may call sendCrash, which needs prefs,
        // encryption and dealer to be set already.
        init();

    }

    /**
     * Picks the first fragment, wires the logout, drawer and title-bar listeners, then fills the
     * drawer header. An exception at any step skips the remaining wiring and is reported through
     * sendCrash rather than crashing the activity.
     */
    private void init() {
        try {
            // An oldPass of 0 opens Fsettings and shows the single-button notice from dialog().
            // Any other value opens Fmain.
            if (dealer.getOldPass() == 0) {
                setFragment(new Fsettings());
                dialog();
            } else {
                setFragment(new Fmain());
            }

            logoutView = findViewById(R.id.logout);
            logoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Action 2 opens the login screen after logout, whereas action 1 (used by the
                    // exit dialog) only finishes this activity.
                    performLogout(Amain.this, 2);
                }
            });
            drawerLayout = findViewById(R.id.drawer_layout);
            // The toggle has no toolbar and zero description resources. It is used only as the
            // drawer listener and synced, while opening the drawer is done by imgDrawer's click
            // handler.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, null, 0,
                    0);
            drawerLayout.setDrawerListener(toggle);
            toggle.syncState();
            imgDrawer = findViewById(R.id.imgdrawer);
            txtTitle = findViewById(R.id.txtTitle);

            imgDrawer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // On page "1_1" the icon works as back: onBackPressed swaps in Fmain, then the
                    // icon and the home title (the same text the Home item sets) are restored. On
                    // every other page it opens the drawer.
                    if (dealer.getPage().equals("1_1")) {
                        onBackPressed();
                        imgDrawer.setImageResource(R.drawable.ic_drawer);
                        txtTitle.setText("Үндсэн нүүр");
                    } else
                        drawerLayout.openDrawer(Gravity.START);
                }
            });

            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            // The first header view shows the last name followed by ". " and then the first name,
            // both taken from dealer.
            View header = navigationView.getHeaderView(0);
            ((TextView) header.findViewById(R.id.lname)).setText(dealer.getLastName() + ". ");
            ((TextView) header.findViewById(R.id.fname)).setText(dealer.getFirstName());

        } catch (Exception e) {
            // Crash reports carry the stored userNumber, the device's ANDROID_ID and a fixed
            // location tag plus the exception text.
            sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Amain - 137: " + e.toString(), "v0.4");
        }
    }

    /**
     * Replaces the contents of R.id.main without adding to the back stack, so back navigation
     * comes from onBackPressed and the page string, not from the fragment manager. commit only
     * schedules the swap, which runs later on the main thread. A null fragment is ignored.
     */
    public void setFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.main, fragment);
            fragmentTransaction.commit();
        }
    }


    /**
     * Static entry point that forwards to the private logout of the given activity, passing action
     * through unchanged.
     */
    public static void performLogout(Amain amain, final int action) {
        amain.logout(action);
    }

    /**
     * Shows the spinner and sends the encrypted user id to the logout endpoint. It closes this
     * activity whatever the server answers: action 1 just finishes, any other value opens Alogin
     * first. Only the error path also sends a crash report.
     */
    private void logout(final int action) {
        loadingDialog.show();
        String req = "";
        try {
            // The payload is JSON built by concatenation, ending in a space, and encrypted with
            // the session key. If encryption throws, req stays empty and the request is still sent
            // with an empty req parameter.
            req = encryption.Encrypt(dealer.getKey(), "{\"user_id\":\"" + dealer.getId() + "\"} ");
        } catch (Exception e) {
            e.printStackTrace();
            sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Amain - 233: " + e.toString(), "v0.4");
        }
        // The base address comes from the url string resource, and req is appended directly to the
        // query string.
        String url = getString(R.string.url) + "user/logout/response?req=" + req;
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                if (action == 1)
                    finish();
                else {
                    Intent intent = new Intent(getApplicationContext(), Alogin.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Amain - 252: " + error.toString(), "v0.4");
                if (action == 1)
                    finish();
                else {
                    Intent intent = new Intent(getApplicationContext(), Alogin.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
        // Dealer.getInstance() returns the instance set in Dealer.onCreate. This overload tags the
        // request with Dealer.TAG, so cancelPendingRequests(Dealer.TAG) would drop it.
        Dealer.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Single-button notice shown when oldPass is 0. Hiding the cancel button and its separator
     * leaves OK, back or an outside touch as the ways to close it.
     */
    private void dialog() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.d_notification);
            ((TextView) dialog.findViewById(R.id.txt)).setText("Та шинэ нууц үг оруулна уу.");
            Button btnCancel = dialog.findViewById(R.id.btnCancel);
            btnCancel.setVisibility(View.GONE);
            dialog.findViewById(R.id.sep).setVisibility(View.GONE);
            Button btnOk = dialog.findViewById(R.id.btnOK);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Amain - 222: " + e.toString(), "v0.4");
        }
    }

    /**
     * Exit confirmation that onBackPressed shows on the "main" page. OK logs out with action 1,
     * which ends the activity without reopening login, and cancel just closes the dialog.
     */
    private void dialogExit() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.d_notification);
        ((TextView) dialog.findViewById(R.id.txt)).setText("Та апп-аас гарах уу?");
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        Button btnOk = dialog.findViewById(R.id.btnOK);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                performLogout(Amain.this, 1);
            }
        });

        // Showing a dialog on a finishing activity can fail because its window is going away, so
        // the dialog is skipped then.
        if (!isFinishing())
            dialog.show();

    }


    /**
     * Call dialog with two dial buttons, stretched to full screen width. It copies the window's
     * current attributes and overrides only width and height before setting them back.
     */
    public void dialogCall() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.d_call);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

            dialog.getWindow().setAttributes(layoutParams);

            dialog.findViewById(R.id.btnCall1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:55501234"));
                    // Without the CALL_PHONE grant the tap returns early, so nothing is dialled,
                    // the dialog stays open and no permission request is made.
                    if (ContextCompat.checkSelfPermission(Amain.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    dialog.dismiss();
                    startActivity(callIntent);
                }
            });
            dialog.findViewById(R.id.btnCall2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:5550"));
                    if (ContextCompat.checkSelfPermission(Amain.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    dialog.dismiss();
                    startActivity(callIntent);
                }
            });

            dialog.show();

        } catch (Exception e) {
            sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Amain - 222: " + e.toString(), "v0.4");
        }
    }


    /**
     * Builds a new client on every call. The null KeyStore makes the factory use the platform's
     * default trusted certificates. Retries are off, reads time out after 12 s and connects after
     * 60 s. Any setup failure is rethrown unchecked, so a caller such as sendCrash would crash
     * instead of skipping the report.
     */
    public static OkHttpClient getOkHttpClient() {
        try {
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            // Install the platform's default trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new java.security.SecureRandom());

            // Create an ssl socket factory with that trust manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // OkHttp takes the trust manager alongside the socket factory, and the first entry
            // from the factory is cast to X509TrustManager for it.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
            builder.retryOnConnectionFailure(false);
            builder.readTimeout(12, TimeUnit.SECONDS);
            builder.connectTimeout(60, TimeUnit.SECONDS);
            // The wrapper passes every check straight to OkHttp's standard hostname verifier.
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                }
            });

            return builder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends an error report without waiting for it. JSONObject.quote escapes each of the four
     * values, so quotes or newlines in msg keep the JSON valid. The outcome is never passed back
     * to the caller: failures are printed, and successful responses are closed unread.
     */
    public void sendCrash(String number, String deviceId, String msg, String version) {
        String json = "{\"user\":" + JSONObject.quote(number) + ",\"deviceid\":" + JSONObject.quote(deviceId)
                + ",\"error_msg\":" + JSONObject.quote(msg) + ", \"version\":" + JSONObject.quote(version) + "} ";
        // The plain, unencrypted report is also written to logcat at debug level.
        Log.d("uziidaa", json);
        // Falls back to the plain JSON when encryption fails
        String req = json;
        try {
            req = encryption.Encrypt(dealer.getKey(), json);
        } catch (Exception e) {

        }
        // Each report gets a fresh client with the timeouts and trust setup from getOkHttpClient.
        OkHttpClient client = getOkHttpClient();
        String url = getString(R.string.url) + "user/errorMsg/response?req=" + req;

        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // Closing the response frees its connection, since the body is never read.
                response.close();
            }
        });
    }

    /**
     * Hides the soft keyboard for whichever view holds focus. It does nothing when no view is
     * focused.
     */
    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns the ANDROID_ID setting read through the content resolver. It serves as the device id
     * in every crash report.
     */
    public String deviceId() {
        return android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Back follows dealer's page string only. On "main" it asks whether to exit, on "chat" it
     * returns to Fcontact with the contact title, and on the "1_x" pages, "other" and any unknown
     * page it returns to Fmain and resets the icon. A null page makes the string switch throw, and
     * that exception is reported like any other.
     */
    @Override
    public void onBackPressed() {
        try {
            switch (dealer.getPage()) {
                case "main":
                    dialogExit();
                    break;
                case "1_1":
                    setFragment(new Fmain());
                    imgDrawer.setImageResource(R.drawable.ic_drawer);
                    break;
                case "1_2":
                    setFragment(new Fmain());
                    imgDrawer.setImageResource(R.drawable.ic_drawer);
                    break;
                case "1_3":
                    setFragment(new Fmain());
                    imgDrawer.setImageResource(R.drawable.ic_drawer);
                    break;
                case "chat":
                    setFragment(new Fcontact());
                    txtTitle.setText("Холбоо барих");
                    break;
                case "other":
                    // Re-checks the first drawer item so the drawer highlight matches the Fmain
                    // screen being shown.
                    NavigationView navigationView = findViewById(R.id.nav_view);
                    navigationView.getMenu().getItem(0).setChecked(true);
                    setFragment(new Fmain());
                    imgDrawer.setImageResource(R.drawable.ic_drawer);
                    break;
                default:
                    setFragment(new Fmain());
                    imgDrawer.setImageResource(R.drawable.ic_drawer);
                    break;
            }
        } catch (Exception e) {
            sendCrash(prefs.getString("userNumber", "nonumber"), deviceId(), "Amain - 159: " + e.toString(), "v0.4");
        }
    }

    /**
     * Every drawer choice first sets the page to "main", so back then shows the exit dialog unless
     * the page is changed afterwards. An unmatched id still closes the drawer, and the tap is
     * always reported as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        dealer.setPage("main");
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        switch (id) {
            case R.id.Home:
                setFragment(new Fmain());
                txtTitle.setText("Үндсэн нүүр");
                break;
            case R.id.Gifts:
                setFragment(new Furamshuulal());
                txtTitle.setText("Урамшуулал");
                break;
            case R.id.Buy:
                setFragment(new Favalt());
                txtTitle.setText("Татан авалт");
                break;
            case R.id.Contact:
                setFragment(new Fcontact());
                txtTitle.setText("Холбоо барих");
                break;
            case R.id.Settings:
                setFragment(new Fsettings());
                txtTitle.setText("Тохиргоо");
                break;

            case R.id.Guide:
                setFragment(new Ftuslamj());
                txtTitle.setText("Ашиглах заавар");
                break;
            case R.id.History:
                setFragment(new Ftuuh());
                txtTitle.setText("Цэнэглэлтийн түүх");
                break;
            case R.id.Sim:
                setFragment(new Fsim());
                txtTitle.setText("Сим");
                break;


        }
        drawer.closeDrawer(Gravity.START);

        return true;
    }

    /**
     * Restores the drawer to its home look by checking the first item and resetting the title-bar
     * icon. It changes neither the fragment, the title nor the page string.
     */
    public void setMain() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.getMenu().getItem(0).setChecked(true);
        imgDrawer.setImageResource(R.drawable.ic_drawer);
    }
}
