/*
 * Builds the guide's pager pages on demand: instantiateItem inflates one row_intro per position,
 * fills its image from getImg and its text from getTxt, adds it to the container and returns the
 * view itself as the page key. destroyItem removes that same view and isViewFromObject matches by
 * identity, so all three must keep using the view as the key.
 */
package mn.gmobile.gdealer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import mn.gmobile.gdealer.R;
import mn.gmobile.gdealer.models.Mtut;

/**
 * The guide's pages: one R.layout.row_intro (image and text) per Mtut.
 */
public class AdapterIntro extends PagerAdapter {

    private final Context context;
    private final List<Mtut> pages;

    public AdapterIntro(Context context, List<Mtut> pages) {
        this.context = context;
        this.pages = pages;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_intro, container, false);
        ((ImageView) view.findViewById(R.id.img)).setImageResource(pages.get(position).getImg());
        ((TextView) view.findViewById(R.id.txt)).setText(pages.get(position).getTxt());
        // inflate was called with attachToRoot false, so the page has to be added here or the
        // pager shows nothing.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
