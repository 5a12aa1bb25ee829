/*
 * Shows four lifestyle spinners (travel, currently donating, children, pets), fills each from a
 * string array, and preselects each one from the index stored in UserProfile. onCreateView binds
 * the views, attaches keyboard-hiding touch listeners, then fills the spinners. getRequest turns
 * the current selections back into request fields: position 0 becomes an empty string and any
 * other position becomes its index as text. Validation always passes, and writeInfoModel only
 * logs, so nothing here writes back to UserProfile.
 */
package com.raldedex.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.raldedex.R;
import com.raldedex.UserProfile;
import com.raldedex.utils.Util;
import com.raldedex.views.ViewNotifications;

import java.util.HashMap;

public class FragmentLifestyle extends FragmenTabPager {

    /**
     * These are assigned in onCreateView, so getRequest and the helpers below need the view to
     * have been created first.
     */
    private Spinner mTravel, mCurrDonating, mChildren, mPets;
    private View mScrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_lifestyle, null);

        mScrollView = mView.findViewById(R.id.scroll_view);
        mTravel = (Spinner) mView.findViewById(R.id.travel);
        mCurrDonating= (Spinner) mView.findViewById(R.id.currently_donate);
        mChildren = (Spinner) mView.findViewById(R.id.children);
        mPets = (Spinner) mView.findViewById(R.id.pets);

        // Both helpers read the fields assigned above, so they have to run after the findViewById
        // calls.
        enableTouchListenerKeyboard();
        setInfoOnScreen();
        return mView;
    }

    private void enableTouchListenerKeyboard() {
        mScrollView.setOnTouchListener(listenerHideKeyboard());
        mTravel.setOnTouchListener(listenerHideKeyboard());
        mCurrDonating.setOnTouchListener(listenerHideKeyboard());
        mChildren.setOnTouchListener(listenerHideKeyboard());
        mPets.setOnTouchListener(listenerHideKeyboard());
    }

    /**
     * Each call builds a new listener. Returning false leaves the touch unconsumed, so the spinner
     * still opens and the scroll view still scrolls after the keyboard is hidden.
     */
    private View.OnTouchListener listenerHideKeyboard() {
        return new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Util.hideFocusView(getActivity());
                return false;
            }
        };
    }

    /**
     * Each spinner gets the same setup: an adapter over its string array, drawn with
     * text_view_font and dropped down with spinner_drop_item, followed by the stored index as its
     * selection.
     */
    private void setInfoOnScreen() {

        ArrayAdapter<String> travelAdap = new ArrayAdapter<String>(getActivity(), R.layout.text_view_font);
        travelAdap.addAll(getActivity().getResources().getStringArray(R.array.travel_frequently));
        travelAdap.setDropDownViewResource(R.layout.spinner_drop_item);
        mTravel.setAdapter(travelAdap);

        int travelSelected = UserProfile.getTravelFreq();
        // A negative stored value selects position 0, the entry for nothing chosen. Any other value
        // is used directly as the position, so it has to fit the array.
        mTravel.setSelection((travelSelected) < 0 ? 0 : travelSelected);

        ArrayAdapter<String> currDonatingAdap = new ArrayAdapter<String>(getActivity(), R.layout.text_view_font);
        currDonatingAdap.addAll(getActivity().getResources().getStringArray(R.array.currrently_donating));
        currDonatingAdap.setDropDownViewResource(R.layout.spinner_drop_item);
        mCurrDonating.setAdapter(currDonatingAdap);

        // Same rule as for travel: a stored -1 selects position 0, and a stored 2 selects position
        // 2.
        int currDonSelected = UserProfile.getCurrDonating();
        mCurrDonating.setSelection((currDonSelected) < 0 ? 0 : currDonSelected);


        ArrayAdapter<String> childrenAdap = new ArrayAdapter<String>(getActivity(), R.layout.text_view_font);
        childrenAdap.addAll(getActivity().getResources().getStringArray(R.array.have_children));
        childrenAdap.setDropDownViewResource(R.layout.spinner_drop_item);
        mChildren.setAdapter(childrenAdap);

        int childrenSelected = UserProfile.getChildren();
        mChildren.setSelection((childrenSelected) < 0 ? 0 : childrenSelected);

        ArrayAdapter<String> petsAdap = new ArrayAdapter<String>(getActivity(), R.layout.text_view_font);
        petsAdap.addAll(getActivity().getResources().getStringArray(R.array.have_pets));
        petsAdap.setDropDownViewResource(R.layout.spinner_drop_item);
        mPets.setAdapter(petsAdap);

        int petsSelected = UserProfile.getPets();
        mPets.setSelection((petsSelected) < 0 ? 0 : petsSelected);
    }

    /**
     * Each key is written only when the selected position is below the item count. For example,
     * position 0 gives "", position 3 gives "3", and an empty adapter (position -1, count 0) gives
     * "".
     */
    @Override
    public HashMap<String, String> getRequest() {
        HashMap<String,String> hashMap = new HashMap<>();

        if (mTravel.getSelectedItemPosition() < mTravel.getCount())
            hashMap.put("travel_often", (mTravel.getSelectedItemPosition() > 0 ? String.valueOf(mTravel.getSelectedItemPosition()) : ""));

        if (mCurrDonating.getSelectedItemPosition() < mCurrDonating.getCount())
            hashMap.put("currently_donate", (mCurrDonating.getSelectedItemPosition() > 0 ? String.valueOf(mCurrDonating.getSelectedItemPosition()) : ""));

        if (mChildren.getSelectedItemPosition() < mChildren.getCount())
            hashMap.put("children", (mChildren.getSelectedItemPosition() > 0 ? String.valueOf(mChildren.getSelectedItemPosition()) : ""));

        if (mPets.getSelectedItemPosition() < mPets.getCount())
            hashMap.put("pets", (mPets.getSelectedItemPosition() > 0 ? String.valueOf(mPets.getSelectedItemPosition()) : ""));

        return hashMap;
    }

    /**
     * No check is made here. getErrorMessage therefore returns whatever infoMessage the base class
     * holds.
     */
    @Override
    public boolean isFullFieldsUpdate() {
        return true;
    }

    @Override
    public ViewNotifications.InfoMessage getErrorMessage() {
        return infoMessage;
    }

    /**
     * Only logs a message; the selections are not copied into UserProfile.
     */
    @Override
    public void writeInfoModel() {
        Util.loge("Escribiendo informacion lifestyle");
    }
}
