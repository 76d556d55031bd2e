/*
 * Binds each Mbonus to a row_bonus row, putting getTitle in txtTitle and getDate in txtDate; the
 * drawer test reads the first bonus's title from this row.
 */
package mn.gmobile.gdealer.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import mn.gmobile.gdealer.R;
import mn.gmobile.gdealer.models.Mbonus;

/**
 * Rows of R.layout.row_bonus over the caller's list.
 */
public class AdapterBonus extends ArrayAdapter<Mbonus> {

    public AdapterBonus(Context context, List<Mbonus> list) {
        super(context, R.layout.row_bonus, R.id.txtTitle, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base call inflates or reuses the row and writes item.toString() into txtTitle before
        // the override replaces it.
        View view = super.getView(position, convertView, parent);
        Mbonus item = getItem(position);
        ((TextView) view.findViewById(R.id.txtTitle)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.txtDate)).setText(item.getDate());
        return view;
    }
}
