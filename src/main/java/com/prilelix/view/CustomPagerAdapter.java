/*
 * Pager adapter in which each page is a view inflated from the layout resource of one AdapterItem,
 * with the item's title as the page title. The page object handed to the pager is the view itself,
 * so isViewFromObject compares by identity and destroyItem removes that view.
 */
package com.prilelix.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class CustomPagerAdapter extends PagerAdapter {

    private Context mContext;
    private List<AdapterItem> _tabs;

    public static class AdapterItem{
        public AdapterItem() {

        }
        public AdapterItem(String t, int resId) {
            title=t;
            layoutResID= resId;
        }
        public int layoutResID;
        public String title;
    }

    public CustomPagerAdapter(Context context,List<AdapterItem> tabs) {
        mContext = context;
        _tabs =  tabs;
    }

    public void setTabsItem(List<AdapterItem> tabs) {
        // PagerAdapter requires notifyDataSetChanged after the list changes, so the pager picks up
        // the new count.
        _tabs = tabs;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // Inflated with attachToRoot false so it takes layout params from the pager but is added
        // explicitly below; the layout's root must be a ViewGroup for the cast.
        ViewGroup layout = (ViewGroup) LayoutInflater.from(mContext).inflate(_tabs.get(position).layoutResID, collection, false);
        // Add the newly created View to the ViewPager
        collection.addView(layout);
        // Return the View
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return _tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return _tabs.get(position).title;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
