/*
 * Drives the signed-in home screen and its three payment categories against the service that
 * AppBase exposes as service. terms() walks a product category (Fdata) from picking a product to
 * the terms dialog, and buyFirstProduct() adds the charge and the success dialog. bill() and
 * acceptTerms() do the same for the bill screen (Ftulbur), and assertBalance() waits for home to
 * return with the new balance. Each test expects to start at 500000, so every expected balance is
 * that minus the charge. Several tests hold the service's monitor so that a request stays
 * unanswered while the screen changes.
 */
package mn.gmobile.gdealer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import mn.gmobile.gdealer.fragments.Fdata;
import mn.gmobile.gdealer.fragments.Fmain;
import mn.gmobile.gdealer.fragments.Fnegj;
import mn.gmobile.gdealer.fragments.Ftulbur;

import org.junit.Test;

/** Jobs 5 to 8: Home, buy data, top up units, pay a bill; the charge's rules. */
public class HomeTest extends AppBase {

    @Test
    public void homeShowsTheBalanceAndOpensEachCategory() throws Exception {
        Amain amain = home(NUMBER, PASSWORD);
        Fmain fmain = (Fmain) screen(amain);
        // The balance arrives from a request after the screen opens, so the text is awaited before
        // it is compared.
        await(() -> fmain.balanceText.getText().length() > 0);
        assertEquals("500000 төг", fmain.balanceText.getText().toString());

        assertTrue(category(amain, "Дата авах") instanceof Fdata);
        amain.onBackPressed();
        assertTrue(category(amain, "Нэгж цэнэглэх") instanceof Fnegj);
        amain.onBackPressed();
        assertTrue(category(amain, "Төлбөр төлөх") instanceof Ftulbur);
        assertEquals("Төлбөр төлөх", amain.txtTitle.getText().toString());
    }

    /** Picks the first product of the category, checks it for a number and accepts the terms. */
    private static Dialog terms(Amain amain, String category, String kind, String product, String price) throws Exception {
        Fdata screen = (Fdata) category(amain, category);
        click(screen.listButton);
        ((GridView) dialogWith(R.id.list).findViewById(R.id.list)).performItemClick(null, 0, 0);
        assertEquals(product, screen.listButton.getText().toString());
        type(screen.rootView, R.id.txtNumber, "88001122");
        click(screen.confirmButton);

        Dialog terms = dialogWith(R.id.btnTuluh);
        assertEquals(kind, text(terms.getWindow().getDecorView(), R.id.txtTurul));
        assertEquals(price + " төг", text(terms.getWindow().getDecorView(), R.id.txtDun));
        // Paying before the box is ticked must only show the warning. The caller presses btnTuluh
        // again once the box is ticked, because the service's charge refuses unless the terms flag
        // is 1.
        click(terms.findViewById(R.id.btnTuluh));
        assertEquals(View.VISIBLE, terms.findViewById(R.id.txtWarning).getVisibility());
        ((CheckBox) terms.findViewById(R.id.checkBox)).setChecked(true);
        return terms;
    }

    private Amain buyFirstProduct(String category, String kind, String product, String price) throws Exception {
        Amain amain = home(NUMBER, PASSWORD);
        // The price in the terms dialog is the product's own, because the service's check replaces
        // the amount with the matching product's price.
        click(terms(amain, category, kind, product, price).findViewById(R.id.btnTuluh));
        Dialog done = dialogWith(R.id.sep);
        assertEquals("Гүйлгээ амжилттай хийгдлээ.", text(done.getWindow().getDecorView(), R.id.txt));
        click(done.findViewById(R.id.btnOK));
        return amain;
    }

    private static void assertBalance(Amain amain, String balance) throws InterruptedException {
        // Waits until home is the current screen again and its balance has been filled in, since
        // both happen only after the success dialog is closed.
        await(() -> screen(amain) instanceof Fmain && ((Fmain) screen(amain)).balanceText.getText().length() > 0);
        assertEquals(balance, ((Fmain) screen(amain)).balanceText.getText().toString());
    }

    @Test
    public void buyDataChargesTheProductAndReturnsHome() throws Exception {
        // 500000 minus 5000 for the first data product gives 495000.
        assertBalance(buyFirstProduct("Дата авах", "Дата", "1GB дата", "5000"), "495000 төг");
    }

    @Test
    public void topUpUnitsChargesTheUnitProduct() throws Exception {
        Amain amain = buyFirstProduct("Нэгж цэнэглэх", "Нэгж", "3000 нэгж", "3000");
        assertBalance(amain, "497000 төг");
    }

    private static Ftulbur bill(Amain amain, String number, String amount) throws InterruptedException {
        Ftulbur screen = (Ftulbur) category(amain, "Төлбөр төлөх");
        type(screen.rootView, R.id.txtNumber, number);
        type(screen.rootView, R.id.txtTulbur, amount);
        click(screen.confirmButton);
        return screen;
    }

    private static Dialog acceptTerms() throws InterruptedException {
        Dialog terms = dialogWith(R.id.btnTuluh);
        ((CheckBox) terms.findViewById(R.id.checkBox)).setChecked(true);
        return terms;
    }

    @Test
    public void payABillChecksTheAmountThenCharges() throws Exception {
        Amain amain = home(NUMBER, PASSWORD);
        Ftulbur screen = bill(amain, "88001122", "50");
        // The service's check would accept 50 for an eight-digit number, so this refusal is
        // expected from the screen's own amount check.
        assertEquals("Та төлөх төлбөрөө оруулна уу.", snackbar(amain));

        // Retries on the same screen with 20000, and 500000 minus 20000 leaves the 480000 checked
        // at the end.
        type(screen.rootView, R.id.txtTulbur, "20000");
        click(screen.confirmButton);
        Dialog terms = acceptTerms();
        assertEquals("Дараа төлбөрт", text(terms.getWindow().getDecorView(), R.id.txtTurul));
        assertEquals("20000 төг", text(terms.getWindow().getDecorView(), R.id.txtDun));
        click(terms.findViewById(R.id.btnTuluh));
        click(dialogWith(R.id.sep).findViewById(R.id.btnOK));
        assertBalance(amain, "480000 төг");
    }

    @Test
    public void refusedCheckShowsEveryErrorOnItsLine() throws Exception {
        Amain amain = home(NUMBER, PASSWORD);
        // The service tests the number against eight digits and the amount against the balance, so
        // 123 and 999999 each add one error, in that order.
        Ftulbur screen = bill(amain, "123", "999999");
        await(() -> screen.notificationDialog.isShowing());
        assertEquals("Утасны дугаар буруу байна. Үлдэгдэл хүрэлцэхгүй байна.",
                text(screen.notificationDialog.getWindow().getDecorView(), R.id.txt).trim());
    }

    @Test
    public void dismissingTheLoadingDialogCancelsTheChargeAndReportsIt() throws Exception {
        Amain amain = home(NUMBER, PASSWORD);
        Ftulbur screen = bill(amain, "88001122", "20000");
        Dialog terms = acceptTerms();
        // DealerService.handle is synchronized on this same object, so the charge request waits
        // unanswered while the loading dialog is cancelled. The error must show before the service
        // is released.
        synchronized (service) {
            click(terms.findViewById(R.id.btnTuluh));
            screen.loadingDialog.cancel();
            await(() -> screen.notificationDialog.isShowing());
        }
        assertEquals("Алдаа гарлаа. Та 0000-аас лавлана уу.", text(screen.notificationDialog.getWindow().getDecorView(), R.id.txt));
        // The guilgee flag must read false after the cancel. The default here is true, so a
        // missing key also fails.
        assertFalse(screen.prefs.getBoolean("guilgee", true));
        // The crash report can only be recorded after the block above has released the service,
        // hence the wait.
        await(() -> service.crashes.toString().contains("Ftulbur - 202"));
    }

    @Test
    public void failedAnswersAreShownToTheUser() throws Exception {
        // The service answers these paths with HTTP 500. The balance failure shows on home, and
        // the charge failure stays in place for both charges below.
        service.failures.put("balance/index/response", 500);
        service.failures.put("charge/charge/response", 500);
        Amain amain = home(NUMBER, PASSWORD);
        Fmain home = (Fmain) screen(amain);
        await(() -> home.notificationDialog.isShowing());
        assertEquals("Алдаа гарлаа дахин оролдоно уу.", text(home.notificationDialog.getWindow().getDecorView(), R.id.txt).trim());
        service.failures.remove("balance/index/response");

        click(terms(amain, "Дата авах", "Дата", "1GB дата", "5000").findViewById(R.id.btnTuluh));
        Fdata data = (Fdata) screen(amain);
        await(() -> data.notificationDialog.isShowing());
        assertEquals("Алдаа гарлаа. Та 0000-аас лавлана уу.", text(data.notificationDialog.getWindow().getDecorView(), R.id.txt));

        amain.onBackPressed();
        Ftulbur bill = bill(amain, "88001122", "20000");
        click(acceptTerms().findViewById(R.id.btnTuluh));
        await(() -> bill.notificationDialog.isShowing());
        assertEquals("Алдаа гарлаа. Та 0000-аас лавлана уу.", text(bill.notificationDialog.getWindow().getDecorView(), R.id.txt));
    }

    @Test
    public void leavingWhileARequestRunsDoesNotCloseTheApp() throws Exception {
        Amain amain = home(NUMBER, PASSWORD);
        Dialog terms = terms(amain, "Дата авах", "Дата", "1GB дата", "5000");
        // Keeps the charge unanswered while the user leaves the screen, and idling the main looper
        // runs the back navigation before the answer can arrive.
        synchronized (service) {
            click(terms.findViewById(R.id.btnTuluh));
            amain.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        bill(amain, "88001122", "20000");
        terms = acceptTerms();
        // Status 0 makes the service close the connection without a reply, so the balance request
        // fails with a dropped connection rather than an error status.
        service.failures.put("balance/index/response", 0);
        synchronized (service) {
            click(terms.findViewById(R.id.btnTuluh));
            amain.onBackPressed();
            open(amain, R.id.Contact);
        }
        // No screen state marks the late answers, so a fixed pause lets them arrive before
        // uncaught is checked for emptiness.
        Thread.sleep(1000);
        assertEquals("[]", uncaught.toString());
    }
}
