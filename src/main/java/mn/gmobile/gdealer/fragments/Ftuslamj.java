/*
 * Shows a swipeable help screen. onCreateView marks the page as "other", sets the toolbar title
 * and builds a fixed list of seven Mtut entries, each pairing a drawable with a text. It hands
 * that list to AdapterIntro on a ViewPager, and a CircleIndicator shows the current page.
 */
package mn.gmobile.gdealer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import mn.gmobile.gdealer.R;
import mn.gmobile.gdealer.adapters.AdapterIntro;
import mn.gmobile.gdealer.models.Mtut;

public class Ftuslamj extends Fmodel {

    /**
     * The list is rebuilt on every onCreateView, so recreating the view replaces the pages rather
     * than appending duplicates.
     */
    public List<Mtut> tutorialItems;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f_tuslamj, container, false);

        dealerApp.setPage("other");
        mainActivity.txtTitle.setText("Ашиглах заавар");

        tutorialItems = new ArrayList<>();
        // The order of these adds is the order of the pages in the pager.
        tutorialItems.add(new Mtut(R.drawable.tut1,
                "Та G-Dealer аппликейшн ашиглан дараа төлбөрт үйлчилгээний төлбөр авах, урьдчилсан төлбөрт үйлчилгээний дугаарт нэгж болон дата цэнэглэх үйлчилгээг хялбар хийх боломжтой."));
        tutorialItems.add(new Mtut(R.drawable.tut2,
                "Та төлбөр авсан болон нэгж, датаны цэнэглэлт хийсэн сүүлийн 20 гүйлгээний түүхийг дэлгэрэнгүй харах давуу талтай боллоо."));
        tutorialItems.add(new Mtut(R.drawable.tut3,
                "Та сүүлийн 20 татан авалтын түүхээ харж борлуулалтандаа хяналт тавих, анализ хийж татан авалтын хэмжээгээ тооцоолоход хялбар болсон."));
        tutorialItems.add(new Mtut(R.drawable.tut4,
                "Та Мобайл Дилерийн дугаараа “утасны дугаар” хэсэгт оруулан баталгаажуулах код авсанаар нэвтэрнэ."));
        tutorialItems.add(new Mtut(R.drawable.tut5,
                "Төлбөр төлөх хэсэгт тухайн дараа төлбөрт үйлчилгээний хэрэглэгчийн дугаар болон төлбөрийн дүнг оруулна."));
        tutorialItems.add(new Mtut(R.drawable.tut6,
                "Урьдчилсан төлбөрт үйлчилгээний нэгж цэнэглэх хэрэглэгчийн дугаар болон нэгжийн төрлийг сонгон оруулна."));
        tutorialItems.add(new Mtut(R.drawable.tut7,
                "Урьдчилсан төлбөрт үйлчилгээний дата цэнэглэх хэрэглэгчийн дугаар болон багцын төрлийг сонгон оруулна."));

        ViewPager viewPager = rootView.findViewById(R.id.viewpager);
        AdapterIntro adapterIntro = new AdapterIntro(getActivity(), tutorialItems);
        viewPager.setAdapter(adapterIntro);
        CircleIndicator indi = rootView.findViewById(R.id.indi);
        // The indicator is attached after the adapter is set, so it has pages to show dots for.
        indi.setViewPager(viewPager);
        return rootView;
    }
}
