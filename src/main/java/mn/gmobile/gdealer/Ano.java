/*
 * Shows the fixed a_no layout and does nothing else.
 */
package mn.gmobile.gdealer;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

public class Ano extends Activity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_no);

    }
}
