/*
 * Contract for a tab page in an edit-profile pager: validate fields, expose the resulting error,
 * build a request map and write values into the model.
 */
package com.raldedex.fragments;

import android.support.v4.app.Fragment;

import com.raldedex.views.ViewNotifications;

import java.util.HashMap;

public abstract class FragmenTabPager extends Fragment {
    /**
     * Set by isFullFieldsUpdate and read back by getErrorMessage, so validation must run first.
     */
    public ViewNotifications.InfoMessage infoMessage;

    public abstract HashMap<String, String> getRequest();
    public abstract boolean isFullFieldsUpdate();
    public abstract ViewNotifications.InfoMessage getErrorMessage();
    public abstract void writeInfoModel();

}
