/*
 * A PagerAdapter that shows each page as a Fragment and batches the adds and removes into one
 * FragmentTransaction. instantiateItem or destroyItem opens that transaction on first need, and
 * finishUpdate commits it. When a page is destroyed, its saved instance state and tag are stored
 * by position. A later instantiateItem for that position restores the state only if getItemTag
 * still returns the same tag. saveState and restoreState carry those states and tags, and the
 * fragments still added, through a Bundle. Subclasses supply getItem and may override getItemTag.
 */
package com.beldario.appid1900.views;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.beldario.appid1900.helper.LogUtils;

import java.util.ArrayList;

public abstract class FragmentStatePager extends PagerAdapter {
    private final FragmentManager mFragmentManager;
    /**
     * Shared by instantiateItem and destroyItem during one update pass; finishUpdate sets it back
     * to null.
     */
    private FragmentTransaction mCurTransaction = null;

    /**
     * Holds the tag each page had when it was destroyed, indexed by position. destroyItem grows
     * this list together with mSavedState, so the two stay the same length.
     */
    private ArrayList<String> tags = new ArrayList<>();
    private ArrayList<Fragment.SavedState> mSavedState = new ArrayList<>();
    /**
     * Holds the live fragments by position; a slot is null if that position was never instantiated
     * or has been destroyed.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private Fragment mCurrentPrimaryItem = null;

    public FragmentStatePager(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    public abstract Fragment getItem(int position);

    /**
     * With the default null tag, fragments are added without a tag. TextUtils.equals treats two
     * nulls as equal, so saved state is still restored.
     */
    public String getItemTag(int position) {
        return null;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // Pages are added with container.getId() as the target container, so a container without
        // an id cannot hold them.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this
                    + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LogUtils.debug("MyFragmentStatePager", "instantiateItem: " + position);
        // If we already have this item instantiated, there is nothing
        // to do.
        if (mFragments.size() > position) {
            Fragment f = mFragments.get(position);
            if (f != null) {
                return f;
            }
        }

        // Created lazily, so that several pages added or removed in one pass share a single
        // commit.
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        Fragment fragment = getItem(position);
        String tag = getItemTag(position);

        // A stored state is reused only when the tag matches. For example, if page 2 was destroyed
        // with tag "a" and getItemTag(2) now returns "b", the new fragment starts fresh.
        if (mSavedState.size() > position && TextUtils.equals(tag, tags.get(position))) {
            Fragment.SavedState fss = mSavedState.get(position);
            if (fss != null) {
                fragment.setInitialSavedState(fss);
            }
        }
        // The list is padded with nulls so that set(position) does not throw. With size 1 and
        // position 3, three nulls are added, giving size 4.
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        // New pages start hidden from the menu and not user-visible; setPrimaryItem turns this on
        // for the current page only.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.set(position, fragment);
        mCurTransaction.add(container.getId(), fragment, tag);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        LogUtils.debug("MyFragmentStatePager", "destroyItem: " + position);
        Fragment fragment = (Fragment) object;

        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Grows both lists together so that a position always has a slot in each.
        while (mSavedState.size() <= position) {
            mSavedState.add(null);
            tags.add(null);
        }
        // Only an added fragment can have its instance state saved; otherwise null is stored for
        // that position.
        mSavedState.set(position, fragment.isAdded()
                ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
        tags.set(position, fragment.getTag());
        // Clearing the slot makes the next instantiateItem for this position build a new fragment
        // from getItem.
        mFragments.set(position, null);
        mCurTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Acts only when the primary page changes: the old page loses menu visibility and the new
        // page gains it.
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // The pending adds and removes run at once instead of being scheduled, and the commit
            // does not throw if the activity has already saved its state.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        LogUtils.debug("MyFragmentStatePager", "saveState");
        Bundle state = null;
        // A Bundle is created only when there are stored states or at least one added fragment;
        // otherwise null is returned.
        if (mSavedState.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[mSavedState.size()];
            mSavedState.toArray(fss);
            state.putStringArrayList("tags", tags);
            state.putParcelableArray("states", fss);
        }
        for (int i = 0; i < mFragments.size(); i++) {
            Fragment f = mFragments.get(i);
            if (f != null && f.isAdded()) {
                if (state == null) {
                    state = new Bundle();
                }
                // The page index is encoded in the key, for example position 3 becomes "f3".
                // restoreState parses it back.
                String key = "f" + i;
                mFragmentManager.putFragment(state, key, f);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        LogUtils.debug("MyFragmentStatePager", "restoreState");
        if (state != null) {
            Bundle bundle = (Bundle) state;
            // Without the loader, the Fragment.SavedState parcelables could not be unpacked.
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            // A missing tag list becomes an empty one.
            tags = bundle.getStringArrayList("tags");
            if (tags == null) {
                tags = new ArrayList<>();
            }
            mSavedState.clear();
            mFragments.clear();
            if (fss != null) {
                for (int i = 0; i < fss.length; i++) {
                    mSavedState.add((Fragment.SavedState) fss[i]);
                }
            }
            Iterable<String> keys = bundle.keySet();
            for (String key : keys) {
                // Only the fragment keys start with "f"; "tags" and "states" do not. For example,
                // "f3" gives index 3.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = mFragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (mFragments.size() <= index) {
                            mFragments.add(null);
                        }
                        // Restored pages start with their menu hidden until setPrimaryItem selects
                        // one.
                        f.setMenuVisibility(false);
                        mFragments.set(index, f);
                    } else {
                        Log.w("MyFragmentStatePager", "Bad fragment at key " + key);
                    }
                }
            }
        }
    }
}
