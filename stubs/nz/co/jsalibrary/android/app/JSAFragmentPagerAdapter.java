package nz.co.jsalibrary.android.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Replacement of the jsalibrary helper (no registry serves it): a support FragmentPagerAdapter
 * that remembers the fragment it holds at each position.
 */
public abstract class JSAFragmentPagerAdapter extends FragmentPagerAdapter {
    private final SparseArray<Fragment> mFragments = new SparseArray<>();

    public JSAFragmentPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * The fragment instantiated for the position, or null if the pager has not created it yet.
     */
    public Fragment findFragmentByIndex(int position) {
        return mFragments.get(position);
    }
}
