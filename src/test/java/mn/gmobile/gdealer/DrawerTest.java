/*
 * Exercises the drawer's screens against stubs.DealerService starting from a logged-in Home. Most
 * tests share one shape: home logs in through Alogin, open picks a drawer item and waits for its
 * fragment, await waits for the fragment's public list to fill, and row renders adapter rows to
 * check the bound text. The rest cover the password rules, logout and back-to-exit ending the
 * service's sessions, Ano's registration, and the redirect to Alogin once the service drops the
 * session.
 */
package mn.gmobile.gdealer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import mn.gmobile.gdealer.fragments.Favalt;
import mn.gmobile.gdealer.fragments.Fdata;
import mn.gmobile.gdealer.fragments.Fmain;
import mn.gmobile.gdealer.fragments.Fsettings;
import mn.gmobile.gdealer.fragments.Fsim;
import mn.gmobile.gdealer.fragments.Ftuslamj;
import mn.gmobile.gdealer.fragments.Ftuuh;
import mn.gmobile.gdealer.fragments.Furamshuulal;

import androidx.viewpager.widget.ViewPager;

import me.relex.circleindicator.CircleIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 to 18: the drawer's screens, logout and exit, navigation, Ano; "Login required". */
public class DrawerTest extends AppBase {

    /**
     * Renders a fresh row through the adapter with a null convertView, so it checks the binding
     * code rather than whatever is on screen.
     */
    private static String row(android.widget.AdapterView<?> list, int position, int id) {
        return text(list.getAdapter().getView(position, null, list), id);
    }

    @Test
    public void incentivesListAndShowTheirDetails() throws Exception {
        Amain amain = home(NUMBER, PASSWORD);
        Furamshuulal screen = (Furamshuulal) open(amain, R.id.Gifts);
        assertEquals("Урамшуулал", amain.txtTitle.getText().toString());
        // The list fills after the service answers, so the test waits for its size before reading
        // rows.
        await(() -> screen.mbonuses.size() == 2);
        assertEquals("Шинэ жилийн урамшуулал", row(screen.listView, 0, R.id.txtTitle));

        screen.listView.performItemClick(null, 1, 0);
        // Tapping the second bonus opens the screen's detail dialog at once, showing its title and
        // its date after a label.
        assertTrue(screen.dialog.isShowing());
        assertEquals("Нэгжийн урамшуулал", text(screen.dialog.getWindow().getDecorView(), R.id.txtTitle));
        assertEquals("Дуусах хугацаа: 2027-01-31", text(screen.dialog.getWindow().getDecorView(), R.id.txtDate));
    }

    @Test
    public void purchasesListTheLastPurchases() throws Exception {
        Amain amain = home(NUMBER, PASSWORD);
        Favalt screen = (Favalt) open(amain, R.id.Buy);
        assertEquals("Татан авалт", amain.txtTitle.getText().toString());
        await(() -> screen.mavalts.size() == 2);
        // Row 0 shows the amount with the ₮ suffix that Favalt adds, and the balance line below
        // it; bonusText stays hidden because the reply was successful.
        assertEquals("300000₮", row(screen.listView, 0, R.id.txtTitle));
        assertEquals("Үлдэгдэл: 505000₮", row(screen.listView, 0, R.id.txt));
        assertEquals(View.GONE, screen.bonusText.getVisibility());
    }

    @Test
    public void contactCallsTheOperator() throws Exception {
        // Granted before anything starts, since the dialog's button launches ACTION_CALL, which
        // needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Amain amain = home(NUMBER, PASSWORD);
        click(open(amain, R.id.Contact).getView().findViewById(R.id.call));
        click(dialogWith(R.id.btnCall2).findViewById(R.id.btnCall2));
        // Only the intent is read, so no call is placed: its action and tel: data are what the app
        // controls.
        Intent call = shadowOf(amain).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550", call.getDataString());
    }

    /**
     * Fills the three fields of the screen's password dialog and taps OK; the test reuses the same
     * dialog after each refused attempt.
     */
    private static void changePassword(Fsettings screen, String old, String neww, String repeat) {
        EditText txtOld = screen.passDialog.findViewById(R.id.txtOld);
        txtOld.setText(old);
        ((EditText) screen.passDialog.findViewById(R.id.txtNew)).setText(neww);
        ((EditText) screen.passDialog.findViewById(R.id.txtRepeat)).setText(repeat);
        click(screen.passDialog.findViewById(R.id.btnOK));
    }

    @Test
    public void changePasswordChecksTheFieldsAndHoldsForTheNextLogin() throws Exception {
        Amain amain = home(NUMBER, PASSWORD);
        Fsettings screen = (Fsettings) open(amain, R.id.Settings);
        click(screen.getView().findViewById(R.id.btnPassword));
        // Each refusal is checked in turn: a wrong old password, a five-letter new password, then
        // a repeat that differs, each with its own snackbar.
        changePassword(screen, "12345", "newpass1", "newpass1");
        assertEquals("Та хуучин нууц үгээ зөв оруулна уу.", snackbar(amain));
        changePassword(screen, PASSWORD, "short", "short");
        assertEquals("Шинэ нууц үгээ 6 тэмдэгтээс дээш оруулна уу.", snackbar(amain));
        changePassword(screen, PASSWORD, "newpass1", "newpass2");
        assertEquals("Шинэ нууц үгээ адилхан давтана уу.", snackbar(amain));

        // A valid change returns to Home, and a fresh login with the new password reaching Amain
        // shows that the service kept it.
        changePassword(screen, PASSWORD, "newpass1", "newpass1");
        await(() -> screen(amain) instanceof Fmain);
        Alogin alogin = launch();
        login(alogin, NUMBER, "newpass1");
        assertNotNull(next(alogin, Amain.class));
    }

    @Test
    public void firstLoginForcesAPasswordChange() throws Exception {
        // The second account's login lands on Fsettings with a dialog asking for a new password.
        Amain amain = home("88112233", "first01");
        assertTrue(screen(amain) instanceof Fsettings);
        assertEquals("Та шинэ нууц үг оруулна уу.", text(dialog().getWindow().getDecorView(), R.id.txt));
    }

    @Test
    public void guideHasSevenPages() throws Exception {
        Amain amain = home(NUMBER, PASSWORD);
        Ftuslamj screen = (Ftuslamj) open(amain, R.id.Guide);
        // Seven pages in the pager's adapter and seven indicator dots, so the indicator follows
        // the adapter's count.
        assertEquals(7, ((ViewPager) screen.getView().findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(7, ((CircleIndicator) screen.getView().findViewById(R.id.indi)).getChildCount());
    }

    @Test
    public void historyListsTheTopUps() throws Exception {
        Amain amain = home(NUMBER, PASSWORD);
        Ftuuh screen = (Ftuuh) open(amain, R.id.History);
        assertEquals("Цэнэглэлтийн түүх", amain.txtTitle.getText().toString());
        // One top-up record; its type and amount come from AdapterTuuh's txtTurul and txtDun.
        await(() -> screen.models.size() == 1);
        assertEquals("1GB дата", row(screen.listView, 0, R.id.txtTurul));
        assertEquals("5000₮", row(screen.listView, 0, R.id.txtDun));
    }

    @Test
    public void simStockListsKindsAndSerials() throws Exception {
        Amain amain = home(NUMBER, PASSWORD);
        Fsim screen = (Fsim) open(amain, R.id.Sim);
        await(() -> screen.sims.size() == 2);
        assertEquals("2", row(screen.listView, 0, R.id.txtNumber));

        // Tapping a kind with serials opens a dialog with the top bar shown, the kind's title and
        // a grid whose rows are the plain TextViews from AdapSimSerials.
        screen.listView.performItemClick(null, 0, 0);
        Dialog serials = dialog();
        assertEquals(View.VISIBLE, serials.findViewById(R.id.top).getVisibility());
        assertEquals("Дата сим", text(serials.getWindow().getDecorView(), R.id.txtTitle));
        GridView list = serials.findViewById(R.id.list);
        assertEquals("8997601000000002", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

        // Tapping the second kind gives a toast instead of a serial dialog.
        screen.listView.performItemClick(null, 1, 0);
        assertEquals("Сим дууссан байна.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutReturnsToLoginAndBackOnHomeAsksThenCloses() throws Exception {
        Amain amain = home(NUMBER, PASSWORD);
        click(amain.findViewById(R.id.logout));
        assertNotNull(next(amain, Alogin.class));
        // Logout both starts Alogin and finishes Amain, and afterward the service holds no
        // session.
        assertTrue(amain.isFinishing());
        assertTrue(service.sessions.isEmpty());

        Amain again = home(NUMBER, PASSWORD);
        // Back on Home does not leave at once: it asks in a dialog, and only OK finishes the
        // activity and ends the session.
        again.onBackPressed();
        Dialog ask = dialogWith(R.id.btnCancel);
        assertEquals("Та апп-аас гарах уу?", text(ask.getWindow().getDecorView(), R.id.txt));
        click(ask.findViewById(R.id.btnOK));
        await(again::isFinishing);
        assertTrue(service.sessions.isEmpty());
    }

    @Test
    public void drawerAndBackSwapScreensAndTitles() throws Exception {
        Amain amain = home(NUMBER, PASSWORD);
        open(amain, R.id.Gifts);
        // Back from a drawer screen returns to Fmain and restores the home title.
        amain.onBackPressed();
        await(() -> screen(amain) instanceof Fmain);
        assertEquals("Үндсэн нүүр", amain.txtTitle.getText().toString());

        assertTrue(category(amain, "Дата авах") instanceof Fdata);
        // On a category screen, the drawer icon also returns to Home.
        click(amain.imgDrawer);
        await(() -> screen(amain) instanceof Fmain);
        assertEquals("Үндсэн нүүр", amain.txtTitle.getText().toString());
    }

    @Test
    public void anoShowsItsScreenAndIsRegistered() throws Exception {
        Ano ano = Robolectric.buildActivity(Ano.class).setup().get();
        TextView content = (TextView) ((android.view.ViewGroup) ano.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Үйлчилгээ түр ажиллахгүй байна.", content.getText().toString());
        // getActivityInfo throws for a component missing from the manifest, so reaching
        // assertNotNull is the real check.
        assertNotNull(app.getPackageManager().getActivityInfo(new ComponentName(app, Ano.class), 0));
    }

    @Test
    public void loginRequiredSendsTheUserToLogin() throws Exception {
        Amain amain = home(NUMBER, PASSWORD);
        // Cleared under the service's lock because the service answers requests on other threads.
        synchronized (service) {
            service.sessions.clear();
        }
        open(amain, R.id.History);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The next request is refused, the app shows the service's error with a trailing newline,
        // and then sends the user to Alogin.
        assertEquals("Login required\n", ShadowToast.getTextOfLatestToast());
        assertNotNull(next(amain, Alogin.class));
    }
}
