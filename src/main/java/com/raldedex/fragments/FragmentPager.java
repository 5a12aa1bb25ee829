/*
 * Abstract base for pager fragments that holds an unblocked flag, a pending request and a status
 * callback, and requires two sendInfoPager variants.
 */
package com.raldedex.fragments;

import android.support.v4.app.Fragment;

import com.raldedex.network.AsyncRequest;

public abstract class FragmentPager extends Fragment {

    public boolean isUnblocked;
    public AsyncRequest asyncRequest;
    public IPageStatus callback;
    /** The wizard status of the last sendInfoPager, which a retry sends again. */
    protected int wizardStatusSent;

    public abstract void sendInfoPager();
    public abstract void sendInfoPager(int pageSelected);

    public interface IPageStatus {
        void initRequest();
        int completed();
        void fail();
    }

    /**
     * Only ever clears the flag; it never sets it back to true.
     */
    public void blockme() {
        if(isUnblocked)
            isUnblocked = false;
    }
}
