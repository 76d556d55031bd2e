/*
 * Base class for Robolectric tests that drive the real screens by tapping and typing. Before each
 * test it fixes the HTTP platforms, collects uncaught throwables, sets the device id and starts
 * stubs.DealerService against the application. Every helper idles the main looper, because clicks,
 * fragment swaps and service answers post work there. await is the one wait loop the others build
 * on, and home, category and open chain it into navigation from the launcher to a screen.
 */
package mn.gmobile.gdealer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import mn.gmobile.gdealer.fragments.Fmain;

import com.google.android.material.navigation.NavigationView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.DealerService;

/**
 * Starts the stand-ins and the app as a phone does: Alogin from the manifest's launcher entry,
 * then the screens the user reaches.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppBase {

    /**
     * The account every test logs in with unless it needs a different one.
     */
    public static final String NUMBER = "99112233", PASSWORD = "dealer01";
    public Dealer app;
    public DealerService service;
    /** What was thrown and not caught on any thread: on a phone, each would close the app. */
    public final List<Throwable> uncaught = new CopyOnWriteArrayList<>();

    @Before
    public void startStandIns() throws Exception {
        // Retrofit picks its platform once, by java.vm.name: as on a phone ("Dalvik"), its callbacks
        // then run on the main looper. OkHttp's platform is fixed first, so OkHttp stays on the JVM's.
        okhttp3.internal.platform.Platform.Companion.get();
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        new retrofit2.Retrofit.Builder();
        // Building a Retrofit.Builder while the property reads Dalvik makes that one-time pick
        // happen now; the real name is then restored for everything else.
        System.setProperty("java.vm.name", vm);
        // A CopyOnWriteArrayList, because the handler can run on any thread while a test reads the
        // list.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        app = (Dealer) RuntimeEnvironment.getApplication();
        // Set before any activity starts, so every screen built later reads the same id.
        device("robo-device");
        service = DealerService.start(app);
    }

    /** The device id: Alogin, Amain and Fmodel read it through Settings.System, ForgetPassword through Settings.Secure. */
    public void device(String id) {
        // Both tables are written under the ANDROID_ID name, so either lookup returns the given
        // id.
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Idles the main looper until the condition holds: the services answer on other threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass idles the looper, tests the condition and then sleeps 20 ms, up to a 15000 ms
        // deadline; a condition that turns true on the third pass returns after about 40 ms of
        // sleep, and because the check runs before the deadline test, a success on the last pass
        // still counts.
        for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }

    public static void click(View view) {
        // Idling after the click runs whatever the click posted, so the caller can assert at once.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a showing dialog that holds the view id. */
    public static Dialog dialogWith(int id) throws InterruptedException {
        // Checking isShowing and the view id skips an older dismissed dialog or an unrelated one,
        // since dialog() only returns the latest.
        await(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(id) != null);
        return dialog();
    }

    /** The text of the snackbar the activity shows, or null. */
    public static String snackbar(Activity activity) {
        // Idled first so that a snackbar shown by posted work is attached; a null view means none
        // was shown.
        shadowOf(Looper.getMainLooper()).idle();
        TextView view = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return view == null ? null : view.getText().toString();
    }

    /** The activity the given one starts next, built from its intent. */
    public static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent it returns, so a later call sees the start
        // after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(type.getName())) fail("started " + intent);
        // setup takes the activity through create, start and resume with the same intent the app
        // sent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public Alogin launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch intent, so the cast throws if the launcher
        // entry is not Alogin.
        return (Alogin) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    public static void login(Alogin alogin, String number, String password) {
        type(alogin.getWindow().getDecorView(), R.id.editName, number);
        type(alogin.getWindow().getDecorView(), R.id.editPass, password);
        click(alogin.findViewById(R.id.btnOK));
    }

    /** Logs in from the launcher and waits for Home. */
    public Amain home(String number, String password) throws Exception {
        Alogin alogin = launch();
        login(alogin, number, password);
        Amain amain = next(alogin, Amain.class);
        await(() -> screen(amain) != null && screen(amain).getView() != null);
        return amain;
    }

    /** Taps the Home category with that name and waits for its screen. */
    public static Fragment category(Amain amain, String name) throws InterruptedException {
        // Waits until Home lists all three categories, so the search below sees the full list.
        await(() -> screen(amain) instanceof Fmain && ((Fmain) screen(amain)).menuItems.size() == 3);
        Fmain home = (Fmain) screen(amain);
        for (int i = 0; i < home.menuItems.size(); i++) {
            // Every row whose name matches is clicked, with a null view; if nothing matches, the
            // await below times out.
            if (home.menuItems.get(i).getName().equals(name)) home.categoryList.performItemClick(null, i, 0);
        }
        await(() -> screen(amain) != home && screen(amain).getView() != null);
        return screen(amain);
    }

    public static Fragment screen(Amain amain) {
        return amain.getSupportFragmentManager().findFragmentById(R.id.main);
    }

    /** Picks a drawer item as the user does and waits for its screen. */
    public static Fragment open(Amain amain, int item) throws InterruptedException {
        ((DrawerLayout) amain.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START, false);
        NavigationView nav = amain.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        // Taken after the menu action, which works only because the fragment swap is committed
        // later, when the looper idles; otherwise before would already be the new screen and the
        // await would time out.
        Fragment before = screen(amain);
        await(() -> screen(amain) != before && screen(amain).getView() != null);
        return screen(amain);
    }
}
