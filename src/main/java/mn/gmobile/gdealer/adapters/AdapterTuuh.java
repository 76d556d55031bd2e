/*
 * Binds each ModelTuuh top-up record to a row_tuuh row across five text views, so a data top-up
 * reads "1GB дата" in txtTurul and "5000₮" in txtDun.
 */
package mn.gmobile.gdealer.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import mn.gmobile.gdealer.R;
import mn.gmobile.gdealer.models.ModelTuuh;

/**
 * Rows of R.layout.row_tuuh over the caller's list.
 */
public class AdapterTuuh extends ArrayAdapter<ModelTuuh> {

    public AdapterTuuh(Context context, List<ModelTuuh> list) {
        super(context, R.layout.row_tuuh, R.id.txtTurul, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base call inflates or reuses the row and writes toString into txtTurul; txtDun takes
        // getPrice while txt takes getCash, so swapping those ids moves values between columns.
        View view = super.getView(position, convertView, parent);
        ModelTuuh item = getItem(position);
        ((TextView) view.findViewById(R.id.txtTurul)).setText(item.getType());
        ((TextView) view.findViewById(R.id.txtNumber)).setText(item.getNumber());
        ((TextView) view.findViewById(R.id.txtDun)).setText(item.getPrice());
        ((TextView) view.findViewById(R.id.txt)).setText(item.getCash());
        ((TextView) view.findViewById(R.id.txtDate)).setText(item.getDate());
        return view;
    }
}
