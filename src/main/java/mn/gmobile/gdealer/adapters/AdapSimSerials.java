/*
 * Shows each serial in row_serial; with no view id given, ArrayAdapter treats the whole row as the
 * TextView that holds the string.
 */
package mn.gmobile.gdealer.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import mn.gmobile.gdealer.R;

/**
 * One row of R.layout.row_serial per SIM serial.
 */
public class AdapSimSerials extends ArrayAdapter<String> {

    public AdapSimSerials(Context context, List<String> serials) {
        super(context, R.layout.row_serial, serials);
    }
}
