/*
 * Binds each ModelMain to a row_main row: getImg is used as a drawable resource id for img and
 * getName fills txt.
 */
package mn.gmobile.gdealer.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mn.gmobile.gdealer.R;
import mn.gmobile.gdealer.models.ModelMain;

/**
 * Rows of R.layout.row_main over the caller's list.
 */
public class AdapterMain extends ArrayAdapter<ModelMain> {

    public AdapterMain(Context context, List<ModelMain> list) {
        super(context, R.layout.row_main, R.id.txt, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base call inflates or reuses the row and writes item.toString() into txt; the
        // setText below replaces it, and a recycled row gets both fields set again each time.
        View view = super.getView(position, convertView, parent);
        ModelMain item = getItem(position);
        ((ImageView) view.findViewById(R.id.img)).setImageResource(item.getImg());
        ((TextView) view.findViewById(R.id.txt)).setText(item.getName());
        return view;
    }
}
