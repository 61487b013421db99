/*
 * Drives a ViewPager's pages as framework fragments. instantiateItem and destroyItem queue add,
 * attach and detach steps on one shared transaction, and finishUpdate commits it and runs it at
 * once. setPrimaryItem moves the menu and user-visible flags to the page in front. Subclasses are
 * asked for a page's fragment through getItem only when the manager holds no fragment with that
 * page's tag.
 */
package com.galberia.torrentwiz.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter for framework fragments. A page's fragment is added once, tagged by pager id and
 * position, and is detached when its page leaves the pager and attached again when it comes back.
 */
public abstract class TabFragmentAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    /**
     * Opened lazily by the first add, attach or detach in a pager update, and reset to null once
     * finishUpdate commits it.
     */
    private FragmentTransaction transaction;
    private Fragment primaryItem;

    public TabFragmentAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    @Override
    public void startUpdate(ViewGroup container) {
        // The container id is part of every page's tag and is the add target, so a pager without
        // an id can't host these fragments.
        if (container.getId() == View.NO_ID)
            throw new IllegalStateException("The ViewPager needs an id");
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null)
            transaction = fragmentManager.beginTransaction();
        // For example, a pager with id 7 tags its third page "tab:7:2". A fragment the manager
        // still holds under that tag is re-attached instead of building a new one through getItem.
        String tag = "tab:" + container.getId() + ":" + position;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = getItem(position);
            transaction.add(container.getId(), fragment, tag);
        }
        // A page brought in beside the front one starts hidden from the menu and from the user;
        // setPrimaryItem turns both on for the front page only.
        if (fragment != primaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null)
            transaction = fragmentManager.beginTransaction();
        // Detaching keeps the fragment in the manager, so its tag still finds it when the page
        // returns; only its view goes.
        transaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primaryItem) {
            if (primaryItem != null) {
                primaryItem.setMenuVisibility(false);
                primaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            primaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Commits even after the state is saved, and executePendingTransactions then builds
            // the added fragments' views before finishUpdate returns.
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches only once the fragment's view exists, which the pending transactions run in
        // finishUpdate provide.
        return ((Fragment) object).getView() == view;
    }
}
