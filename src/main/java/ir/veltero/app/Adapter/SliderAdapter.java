/*
 * Feeds a ViewPager from a list of Slider items: instantiateItem inflates item_slider for a
 * position, has Picasso load that item's src into its image, adds the page to the container and
 * returns the page view itself as the page's key. isViewFromObject and destroyItem both rely on
 * that key being the view, and getCount follows the list size.
 */
package ir.veltero.app.Adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import ir.veltero.app.Model.Slider;
import ir.veltero.app.R;

import java.util.List;

/**
 * Pages of the home slider: each shows its image; a tap opens its link.
 */
public class SliderAdapter extends PagerAdapter {

    Context context;
    List<Slider> data;

    public SliderAdapter(Context context, List<Slider> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity comparison works because the object returned by instantiateItem is the page
        // view itself.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        // attachToRoot is false because the view is added to the container explicitly below,
        // before it is returned.
        View v = LayoutInflater.from(context).inflate(R.layout.item_slider, container, false);
        ImageView slider_img = v.findViewById(R.id.slider_img);
        Picasso.get().load(data.get(position).getSrc()).into(slider_img);
        slider_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link is read from the list on each tap, using the position captured when
                // this page was made.
                String url = data.get(position).getUrl();
                // A slide without a link is only a picture
                if (url != null && !url.isEmpty()) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
