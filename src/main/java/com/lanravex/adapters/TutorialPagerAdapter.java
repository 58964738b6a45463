/*
 * Supplies tutorial pages to a pager, creating one TutorialFragment per position from the image,
 * title and detail at that index in the three arrays.
 */
package com.lanravex.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.SpannableString;

import com.lanravex.fragments.TutorialFragment;

public class TutorialPagerAdapter extends FragmentStatePagerAdapter {

    private SpannableString[] titles;
    private String[] details;
    private int[] imageIds;

    public TutorialPagerAdapter(FragmentManager fm, int[] imageIds, SpannableString[] titles, String[] details) {
        super(fm);
        this.imageIds = imageIds;
        this.titles = titles;
        this.details = details;
    }

    @Override
    public Fragment getItem(int position) {
        return TutorialFragment.newInstance(this.imageIds[position], this.titles[position], this.details[position]);
    }

    @Override
    public int getCount() {
        // The page count follows imageIds, so titles and details need at least as many entries or
        // getItem fails at the higher positions.
        return imageIds.length;
    }
}
