/*
 * Shows the contact screen and forwards its call button to the hosting activity's dialogCall; the
 * drawer test shows that dialog's button then starting an ACTION_CALL intent.
 */
package mn.gmobile.gdealer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import mn.gmobile.gdealer.R;

/**
 * Contact screen: its button opens Amain's call dialog.
 */
public class Fcontact extends Fmodel {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f_contact, container, false);
        dealerApp.setPage("other");
        rootView.findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.dialogCall();
            }
        });
        return rootView;
    }
}
