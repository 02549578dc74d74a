/*
 * Runs the first-run welcome as five page views in a pager. Pages move forward only through click
 * listeners added to each page, never through the adapter. The adapter serves the same five view
 * objects, built once in onCreate, and adds or removes them from the container as the pager asks.
 */
package com.obvetro.safebox.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.C;
import com.obvetro.safebox.home.HomeActivity;
import com.obvetro.safebox.ui.view.NoScrollViewPager;
import com.obvetro.safebox.ui.welcome.ItemPager;
import com.obvetro.safebox.ui.welcome.WelcomePage1;
import com.obvetro.safebox.ui.welcome.WelcomePage2;
import com.obvetro.safebox.ui.welcome.WelcomePage3;
import com.obvetro.safebox.ui.welcome.WelcomePage4;
import com.obvetro.safebox.ui.welcome.WelcomePage5;
import com.obvetro.safebox.utils.SPUtils;

/**
 * First-run welcome pages. Each page's next goes to the following page; the last one marks the
 * welcome as shown and opens home.
 */
public class WelcomeActivty extends BaseActivity {
    private NoScrollViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_welcome);
        viewPager = findViewById(R.id.viewPager);

        // Built once and reused by the adapter; their order here is the order shown.
        final ItemPager[] pages = {new WelcomePage1(this), new WelcomePage2(this), new WelcomePage3(this),
                new WelcomePage4(this), new WelcomePage5(this)};
        // The loop stops before the last page, which gets the finishing listener below. next is
        // copied into a final local for the inner class, so page 0 moves to 1 and page 3 moves to
        // 4.
        for (int i = 0; i < pages.length - 1; i++) {
            final int next = i + 1;
            pages[i].addClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(next);
                }
            });
        }
        pages[pages.length - 1].addClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is saved before home opens, and finish removes this screen so back from
                // home does not return to it.
                SPUtils.put(C.SP.HAS_SHOW_WELCOME, true);
                HomeActivity.startHomeActivity(WelcomeActivty.this);
                finish();
            }
        });

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page is its own key: instantiateItem returns the view it added, so a view
                // matches its object only by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Re-adding a stored page is possible because destroyItem removes it whenever the
                // pager drops that position.
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    @Override
    public boolean checkClip() {
        return false;
    }
}
