/*
 * Launches the app's entry screen and checks that the number and password fields are shown while
 * the code field stays hidden. It then draws the window's decor view into an ARGB bitmap and
 * writes it out as a PNG.
 */
package mn.gmobile.gdealer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** The start: Alogin from the launcher entry, its screen saved as target/alogin.png. */
public class StartTest extends AppBase {

    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        Alogin alogin = launch();
        assertTrue(alogin.findViewById(R.id.editName).isShown());
        assertTrue(alogin.findViewById(R.id.editPass).isShown());
        assertEquals(View.GONE, alogin.findViewById(R.id.editAuth).getVisibility());

        View root = alogin.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target folder, so it must already exist in the
        // working directory.
        try (FileOutputStream out = new FileOutputStream(new File("target", "alogin.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
