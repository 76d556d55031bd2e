/*
 * Binds each Mavalt to a row_avalt row from strings Favalt has already formatted: getDeed into
 * txtTitle, getDood into txt and getDate into txtDate, so one purchase reads "300000₮" over
 * "Үлдэгдэл: 505000₮".
 */
package mn.gmobile.gdealer.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import mn.gmobile.gdealer.R;
import mn.gmobile.gdealer.models.Mavalt;

/**
 * Rows of R.layout.row_avalt over the caller's list.
 */
public class AdapterAvalt extends ArrayAdapter<Mavalt> {

    public AdapterAvalt(Context context, List<Mavalt> list) {
        super(context, R.layout.row_avalt, R.id.txtTitle, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base call inflates or reuses the row and first writes item.toString() into txtTitle,
        // which the next lines overwrite.
        View view = super.getView(position, convertView, parent);
        Mavalt item = getItem(position);
        ((TextView) view.findViewById(R.id.txtTitle)).setText(item.getDeed());
        ((TextView) view.findViewById(R.id.txt)).setText(item.getDood());
        ((TextView) view.findViewById(R.id.txtDate)).setText(item.getDate());
        return view;
    }
}
