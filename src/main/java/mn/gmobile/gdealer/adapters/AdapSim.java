/*
 * Binds each Msim to a row_sim row: getName goes into txt and getToo into txtNumber, which the SIM
 * stock test reads as a kind's count.
 */
package mn.gmobile.gdealer.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import mn.gmobile.gdealer.R;
import mn.gmobile.gdealer.models.Msim;

/**
 * Rows of R.layout.row_sim over the caller's list.
 */
public class AdapSim extends ArrayAdapter<Msim> {

    public AdapSim(Context context, List<Msim> list) {
        super(context, R.layout.row_sim, R.id.txt, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base call inflates or reuses the row and writes item.toString() into txt, so the
        // setText calls must come after it to replace that text.
        View view = super.getView(position, convertView, parent);
        Msim item = getItem(position);
        ((TextView) view.findViewById(R.id.txt)).setText(item.getName());
        ((TextView) view.findViewById(R.id.txtNumber)).setText(item.getToo());
        return view;
    }
}
