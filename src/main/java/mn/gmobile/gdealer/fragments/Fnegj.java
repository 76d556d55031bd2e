/*
 * Reuses Fdata's whole screen and changes only the turul label and the list button's text.
 */
package mn.gmobile.gdealer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

/**
 * Unit top-up: Fdata's flow (product list, check, terms, charge) for the units category that Fmain
 * saved, with the unit labels.
 */
public class Fnegj extends Fdata {

    /**
     * Set in the constructor, so turul already holds the units label when Fdata's onCreateView
     * runs.
     */
    public Fnegj() {
        turul = "Нэгж";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // listButton is created by super.onCreateView, so this line has to come after that call.
        listButton.setText("Нэгж сонгох");
        return view;
    }
}
