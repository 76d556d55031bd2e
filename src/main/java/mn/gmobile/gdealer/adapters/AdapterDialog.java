/*
 * Binds each ModelNegj to a row_dialog row: getName in txt, and the price in txtDun with the
 * currency word appended.
 */
package mn.gmobile.gdealer.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import mn.gmobile.gdealer.R;
import mn.gmobile.gdealer.models.ModelNegj;

/**
 * Rows of R.layout.row_dialog over the caller's list.
 */
public class AdapterDialog extends ArrayAdapter<ModelNegj> {

    public AdapterDialog(Context context, List<ModelNegj> list) {
        super(context, R.layout.row_dialog, R.id.txt, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The price is joined by string concatenation, so a price of 5000 shows as "5000 төг"; the
        // base call has already put item.toString() into txt, which the next line replaces.
        ModelNegj item = getItem(position);
        ((TextView) view.findViewById(R.id.txt)).setText(item.getName());
        ((TextView) view.findViewById(R.id.txtDun)).setText(item.getPrice() + " төг");
        return view;
    }
}
