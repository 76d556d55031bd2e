/*
 * Exercises the login screen (Alogin) and the password reset screen (ForgetPassword) against the
 * service, which keeps issued codes in service.codes. Refusals that come from the service's
 * answers are awaited. Refusals the app raises before any request are checked right after the
 * click.
 */
package mn.gmobile.gdealer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import mn.gmobile.gdealer.utils.SPSecure;

import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 4: log in, call the operator, device id, reset a forgotten password. */
public class LoginTest extends AppBase {

    @Test
    public void loginSavesTheNumberAndPasswordAndOpensHome() throws Exception {
        Amain amain = home(NUMBER, PASSWORD);
        assertEquals("101", app.getId());
        assertEquals("Болд", app.getFirstName());

        SPSecure prefs = new SPSecure(app);
        assertEquals(NUMBER, prefs.getString("userNumber", ""));
        assertEquals(PASSWORD, prefs.getString("userPass", ""));
        String stored = app.getSharedPreferences("SPSecure", Context.MODE_PRIVATE).getAll().toString();
        // Both values read back through SPSecure, yet neither appears as plain text in the raw
        // SPSecure preferences, so the stored form must be encoded.
        assertFalse(stored, stored.contains(NUMBER) || stored.contains(PASSWORD));

        Alogin again = launch();
        assertEquals(NUMBER, text(again.getWindow().getDecorView(), R.id.editName));
    }

    @Test
    public void loginFromAnUnknownDeviceAsksForTheCode() throws Exception {
        // The service accepts only device ids listed for the user. An unknown id makes it issue a
        // code and answer with status auth instead of signing in.
        device("new-phone");
        Alogin alogin = launch();
        login(alogin, NUMBER, PASSWORD);
        await(() -> alogin.findViewById(R.id.editAuth).getVisibility() == View.VISIBLE);
        assertEquals("Баталгаажуулах код илгээлээ.\n", snackbar(alogin));

        ((EditText) alogin.findViewById(R.id.editAuth)).setText(service.codes.get(NUMBER));
        click(alogin.findViewById(R.id.btnOK));
        assertNotNull(next(alogin, Amain.class));
    }

    @Test
    public void loginRefusalsShowASnackbar() throws Exception {
        Alogin alogin = launch();
        login(alogin, NUMBER, "wrong-pass");
        await(() -> alogin.findViewById(R.id.btnOK).isEnabled());
        assertEquals("Нууц үг буруу байна.\n", snackbar(alogin));

        // There is no await here: this message is not among the service's answers and shows at
        // once, so it comes from the screen's own check.
        login(alogin, NUMBER, "123");
        assertEquals("Та мэдээллээ гүйцэд бөглөнө үү.", snackbar(alogin));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login(alogin, NUMBER, PASSWORD);
        assertEquals("Интернет холболтоо шалгана уу.", snackbar(alogin));
        assertTrue(alogin.findViewById(R.id.btnOK).isEnabled());
    }

    @Test
    public void callButtonAsksForThePermissionThenCalls() throws Exception {
        Alogin alogin = launch();
        click(alogin.findViewById(R.id.call));
        click(dialog().findViewById(R.id.btnCall1));
        assertEquals(126, shadowOf(alogin).getLastRequestedPermission().requestCode);

        // Calls the result callback directly, with a grant for the request code just asserted.
        alogin.onRequestPermissionsResult(126, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(alogin).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:55501234", call.getDataString());
    }

    @Test
    public void imageShowsTheDeviceId() throws Exception {
        // The permission is granted and the id is set in the shadow TelephonyManager before
        // launch. The dialog title must then show that same id.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Alogin alogin = launch();
        click(alogin.findViewById(R.id.img));
        assertEquals("356938035643809", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    private ForgetPassword forgetPassword() throws Exception {
        Alogin alogin = launch();
        type(alogin.getWindow().getDecorView(), R.id.editName, NUMBER);
        click(alogin.findViewById(R.id.forgetPassword));
        return next(alogin, ForgetPassword.class);
    }

    @Test
    public void forgottenPasswordIsResetWithTheCode() throws Exception {
        ForgetPassword reset = forgetPassword();
        Button resend = reset.findViewById(R.id.btn_resend);
        await(() -> resend.getText().toString().endsWith(reset.getString(R.string.after_resend)));
        assertFalse(resend.isEnabled());

        String code = service.codes.get(NUMBER);
        EditText auth = reset.findViewById(R.id.auth);
        // Picks a four-digit value that is sure to differ from the issued code: 1111 when the code
        // is 0000, else 0000.
        auth.setText(code.equals("0000") ? "1111" : "0000");
        // Typing alone is expected to start the check. Once the progress dialog closes, a wrong
        // code must leave the password fields hidden and the screen open.
        await(() -> !reset.getMDialog().isShowing());
        assertEquals(View.GONE, reset.findViewById(R.id.pass1).getVisibility());
        assertFalse(reset.isFinishing());

        auth.setText(code);
        await(() -> reset.findViewById(R.id.pass1).getVisibility() == View.VISIBLE);

        type(reset.getWindow().getDecorView(), R.id.pass1, "newpass1");
        type(reset.getWindow().getDecorView(), R.id.pass2, "newpass2");
        // Once the code is accepted, the same button submits the new password, and unequal entries
        // must raise the confirm_password_error alert.
        click(resend);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reset.getString(R.string.confirm_password_error), shadowOf(alert).getMessage().toString());

        type(reset.getWindow().getDecorView(), R.id.pass2, "newpass1");
        click(resend);
        await(reset::isFinishing);
        assertEquals("Нууц үг солигдлоо.", ShadowToast.getTextOfLatestToast());
        Alogin again = launch();
        login(again, NUMBER, "newpass1");
        assertNotNull(next(again, Amain.class));
    }

    @Test
    public void failedResetRequestsFreeTheScreen() throws Exception {
        // Every reset request gets HTTP 500, so the code request made when the screen opens fails,
        // shows the error toast and frees the resend button.
        service.failures.put("user/resetPassword/response", 500);
        ForgetPassword reset = forgetPassword();
        Button resend = reset.findViewById(R.id.btn_resend);
        await(resend::isEnabled);
        assertEquals("Алдаа гарлаа дахин оролдоно уу.", ShadowToast.getTextOfLatestToast());

        // Status 0 drops the connection without a reply. The progress dialog must show at once and
        // close again when the failure is handled.
        service.failures.put("user/resetPassword/response", 0);
        click(resend);
        assertTrue(reset.getMDialog().isShowing());
        await(resend::isEnabled);
        assertFalse(reset.getMDialog().isShowing());
    }

    @Test
    public void crashReportsKeepTheCertificateAndHostChecks() throws Exception {
        launch();
        for (OkHttpClient client : new OkHttpClient[]{Alogin.getOkHttpClient(), Amain.getOkHttpClient()}) {
            try {
                // An empty chain must throw. Any Exception counts, and reaching fail means the
                // client's trust manager accepted the chain.
                client.x509TrustManager().checkServerTrusted(new X509Certificate[0], "RSA");
                fail("an empty chain was trusted");
            } catch (Exception expected) {
            }
        }
        // The process-wide default hostname verifier must refuse this host for a fresh engine
        // session.
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier()
                .verify("api.dealer-service.example", SSLContext.getDefault().createSSLEngine().getSession()));
    }
}
