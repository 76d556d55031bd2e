/*
 * Keeps the app-wide session (user id, names, key, balance, oldPass and page string) in public
 * fields of the Application object and exposes that object as a static singleton. It also owns a
 * lazily created Volley request queue that activities use through addToRequestQueue. At start-up
 * it installs a default hostname verifier for HttpsURLConnection. getInstance returns null until
 * onCreate has run.
 */
package mn.gmobile.gdealer;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class Dealer extends Application {
  public String userId;
  public String userName;
  public String firstName;
  public String lastName;
  public String page;
  /**
   * Default tag for queued requests that lets cancelPendingRequests(TAG) cancel them all at once.
   */
  public static final String TAG = Dealer.class
      .getSimpleName();
  public RequestQueue mRequestQueue;
  public static Dealer mInstance;
  /**
   * oldPass is read by Amain, where 0 sends the user to settings. Both ints stay 0 until they are
   * set.
   */
  public int oldPass, balance;
  public String key;

  public int getBalance() {
    return balance;
  }

  public void setBalance(int balance) {
    this.balance = balance;
  }

  public void setOldPass(int oldPass) {
    this.oldPass = oldPass;
  }

  public int getOldPass() {
    return oldPass;
  }

  public String getPage() {
    return page;

  }

  public void setPage(String page) {
    this.page = page;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    mInstance = this;
    // The key is loaded from the key string resource before anything can encrypt with it.
    setKey(getString(R.string.key));
    final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    // Replaces the process-wide default verifier for HttpsURLConnection only. One fixed hostname
    // is always refused, and every other host goes to the previous default. The OkHttp clients
    // built in Amain set their own verifier, so this one does not affect them.
    HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
      @Override
      public boolean verify(String hostname, SSLSession session) {
        if (hostname.equalsIgnoreCase("www.asdasdad.com")) {
          return false;
        } else {
          return defaultVerifier.verify(hostname, session);
        }
      }
    });
  }

  public String getLastName() {
    return this.lastName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getKey() {
    return this.key;
  }

  public void setId(String id) {
    this.userId = id;
  }

  public String getId() {
    return this.userId;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getFirstName() {
    return this.firstName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getUserName() {
    return this.userName;
  }


  public static synchronized Dealer getInstance() {
    return mInstance;
  }

  public RequestQueue getRequestQueue() {
    if (mRequestQueue == null) {
      // Built on first use with the application context, so the queue outlives any single
      // activity.
      mRequestQueue = Volley.newRequestQueue(getApplicationContext());
    }

    return mRequestQueue;
  }

  public <T> void addToRequestQueue(
      Request<T> req, String tag) {
    // A null or empty tag falls back to TAG.
    req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
    getRequestQueue().add(req);
  }

  public <T> void addToRequestQueue(
      Request<T> req) {
    req.setTag(TAG);
    getRequestQueue().add(req);
  }

  public void cancelPendingRequests(Object tag) {
    // Does nothing before the queue exists. cancelAll stops the requests with that tag, and their
    // listeners are then not called.
    if (mRequestQueue != null) {
      mRequestQueue.cancelAll(tag);
    }
  }
}
