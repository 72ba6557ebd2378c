// Stand-in for androidx.viewpager's PagerAdapter: supplies the ViewPager's pages.
package androidx.viewpager.widget;

import android.view.ViewGroup;

public abstract class PagerAdapter {

    public abstract int getCount();

    /**
     * Abstract here; androidx gives this a default body that throws.
     */
    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public CharSequence getPageTitle(int position) {
        return null;
    }
}
