package ir.veltero.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * The "todolist" tab of the bottom bar: the to-do list and the shop, as two tabs.
 */
public class PMTabsFragment extends Fragment {

    TabLayout tabs;
    ViewPager pm_pager;

    public PMTabsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_p_m_tabs, container, false);

        tabs = view.findViewById(R.id.tabLayout);
        pm_pager = view.findViewById(R.id.pm_pager);

        // The child fragment manager keeps the pages owned by this fragment; with
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page on screen is resumed, the other
        // stays started.
        pm_pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Called only when the pager has no fragment yet for a position; any position
                // other than 0 gets the shop.
                if (position == 0) {
                    return new TodoListFragment();
                }
                return new ShopFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "کارها" : "فروشگاه";
            }
        });
        // Builds one tab per page from getPageTitle and keeps tab selection and swipes in step.
        tabs.setupWithViewPager(pm_pager);

        return view;
    }
}
