/*
 * Keeps a ViewPager and the action bar's tabs in step. addTab stores a TabInfo as each tab's tag;
 * onTabSelected finds the page by that tag and turns the pager, and onPageSelected selects the
 * matching tab. instantiateItem records each page's fragment, so getFragment and the
 * ProtectedFragment notices can reach it. mSelected holds the last page announced, so the old page
 * gets YouUnSelected before the new one gets YouSelected, and a repeated selection sends nothing.
 */
package com.cylerel.lib.tachocore;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages of a ViewPager joined to the action bar's tabs: choosing a tab turns the pager and
 * turning the pager chooses the tab. A page that is a ProtectedFragment is told when it is
 * selected and when it is left.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener
{
	private final FragmentActivity mActivity;
	private final ActionBar mActionBar;
	private final ViewPager mViewPager;
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	/**
	 * Starts at -1, so the first selection tells no page it was left.
	 */
	private int mSelected = -1;

	static final class TabInfo
	{
		final Class<?> clss;
		final Bundle args;
		/**
		 * Set by instantiateItem; null until the pager creates the page.
		 */
		Fragment fragment;

		TabInfo(Class<?> _class, Bundle _args)
		{
			clss = _class;
			args = _args;
		}
	}

	public TabsAdapter(FragmentActivity activity, ViewPager pager)
	{
		super(activity.getSupportFragmentManager());
		mActivity = activity;
		mActionBar = activity.getActionBar();
		mViewPager = pager;
		// The adapter registers itself on the pager, so building it is enough to wire the two
		// together.
		mViewPager.setAdapter(this);
		mViewPager.setOnPageChangeListener(this);
	}

	public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args)
	{
		TabInfo info = new TabInfo(clss, args);
		tab.setTag(info);
		tab.setTabListener(this);
		mTabs.add(info);
		mActionBar.addTab(tab);
		// Tells the pager that the page count has grown.
		notifyDataSetChanged();
	}

	/**
	 * The page at this position once the pager has made it, else null.
	 */
	public Fragment getFragment(int position)
	{
		return mTabs.get(position).fragment;
	}

	@Override
	public int getCount()
	{
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position)
	{
		TabInfo info = mTabs.get(position);
		// Makes a new fragment from the class name and args. FragmentPagerAdapter calls this only
		// when its manager holds no fragment for the position.
		return Fragment.instantiate(mActivity, info.clss.getName(), info.args);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// The parent may return a fragment that the manager restored without calling getItem, so
		// the reference is kept here to cover both cases.
		Fragment f = (Fragment) super.instantiateItem(container, position);
		mTabs.get(position).fragment = f;
		return f;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		// If this changes the tab, onTabSelected calls back into this method for the same
		// position. The inner call sends the notices and sets mSelected, so the outer call stops
		// at the equality check.
		mActionBar.setSelectedNavigationItem(position);
		if (mSelected == position)
			return;
		// The range check covers the initial -1.
		if (mSelected >= 0 && mSelected < mTabs.size() && mTabs.get(mSelected).fragment instanceof ProtectedFragment)
			((ProtectedFragment) mTabs.get(mSelected).fragment).YouUnSelected();
		mSelected = position;
		if (mTabs.get(position).fragment instanceof ProtectedFragment)
			((ProtectedFragment) mTabs.get(position).fragment).YouSelected();
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		Object tag = tab.getTag();
		// Matches by identity against the TabInfo tags set in addTab.
		for (int i = 0; i < mTabs.size(); i++)
		{
			if (mTabs.get(i) == tag)
			{
				mViewPager.setCurrentItem(i);
				onPageSelected(i);
			}
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}
}
