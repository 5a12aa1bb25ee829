/*
 * Shows a financial-profile tab with three spinners and a switch, fills them from the values
 * stored in UserProfile, and turns the current choices back into request fields or a stored
 * profile update. onCreateView binds the widgets, gives each one a touch listener from
 * Util.listenerHideKeyboard, then loads each spinner from a string array and restores its stored
 * position. getRequest builds form fields keyed by server names, while writeInfoModel writes the
 * raw positions into UserProfile. Both read the widgets directly, so they only work after
 * onCreateView has run.
 */
package com.raldedex.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;

import com.raldedex.R;
import com.raldedex.UserProfile;
import com.raldedex.utils.Util;
import com.raldedex.views.ViewNotifications;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFinancial extends FragmenTabPager {



    private View mScrollView;

    private Spinner education, ocupation, income;
    private Switch swithLooking;



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_financial, null);
        mScrollView = view.findViewById(R.id.scroll_view);

        education = (Spinner) view.findViewById(R.id.input_education);
        ocupation = (Spinner) view.findViewById(R.id.input_occupation);
        swithLooking = (Switch) view.findViewById(R.id.switch_looking_work);
        income = (Spinner) view.findViewById(R.id.input_income);


        // Must run after all four widgets are bound, because both calls dereference them.
        enableTouchListenerKeyboard();
        setInfoOnScreen();
        return view;
    }

    private void enableTouchListenerKeyboard(){
        mScrollView.setOnTouchListener(Util.listenerHideKeyboard(getActivity()));
        education.setOnTouchListener(Util.listenerHideKeyboard(getActivity()));
        ocupation.setOnTouchListener(Util.listenerHideKeyboard(getActivity()));
        swithLooking.setOnTouchListener(Util.listenerHideKeyboard(getActivity()));
        income.setOnTouchListener(Util.listenerHideKeyboard(getActivity()));

    }

    private void setInfoOnScreen(){

        // The closed spinner uses text_view_font and the open list uses spinner_drop_item; the
        // stored profile value is used directly as the adapter position, so stored 3 selects the
        // fourth array entry.
        ArrayAdapter<String> eduadap = new ArrayAdapter<String>(getActivity(), R.layout.text_view_font);
        eduadap.addAll(getActivity().getResources().getStringArray(R.array.education));
        eduadap.setDropDownViewResource(R.layout.spinner_drop_item);
        education.setAdapter(eduadap);
        int eduselected = UserProfile.getEducation();
        // A negative stored value selects position 0, the entry for nothing chosen.
        education.setSelection(eduselected < 0 ? 0 : eduselected);


        ArrayAdapter<String> ocupationAdap = new ArrayAdapter<String>(getActivity(), R.layout.text_view_font);
        ocupationAdap.addAll(getActivity().getResources().getStringArray(R.array.ocupation));
        ocupationAdap.setDropDownViewResource(R.layout.spinner_drop_item);
        ocupation.setAdapter(ocupationAdap);
        int ocupationSelected = UserProfile.getOcupation();
        ocupation.setSelection(ocupationSelected < 0 ? 0 : ocupationSelected);

        // Any nonzero stored value checks the switch, for example 1 or 2; only 0 leaves it
        // unchecked.
        swithLooking.setChecked(UserProfile.getLookingWork() != 0);

        ArrayAdapter<String> incomeadap = new ArrayAdapter<String>(getActivity(), R.layout.text_view_font);
        incomeadap.addAll(getActivity().getResources().getStringArray(R.array.income));
        incomeadap.setDropDownViewResource(R.layout.spinner_drop_item);
        income.setAdapter(incomeadap);
        int incomeselected = UserProfile.getIncome();
        income.setSelection(incomeselected < 0 ? 0 : incomeselected);
    }


    @Override
    public HashMap<String, String> getRequest() {
        HashMap<String, String> hashMap = new HashMap<>();
        // Position 0 is sent as an empty string, so position 2 sends "2" while the first entry
        // sends "". A spinner with no selection reports -1, which passes the guard and is also
        // sent as "".
        if (education.getSelectedItemPosition() < education.getCount())
            hashMap.put("education", (education.getSelectedItemPosition() > 0 ? String.valueOf(education.getSelectedItemPosition()) : ""));
        if (ocupation.getSelectedItemPosition() < ocupation.getCount())
            hashMap.put("ocupation", (ocupation.getSelectedItemPosition() > 0 ? String.valueOf(ocupation.getSelectedItemPosition()) : ""));
        // Always present, as "1" or "0", unlike the spinner keys, which are put only when the
        // guard passes.
        hashMap.put("looking_work", String.valueOf((swithLooking.isChecked() ? 1 : 0)));
        if (income.getSelectedItemPosition() < income.getCount())
            hashMap.put("household_income", (income.getSelectedItemPosition() > 0 ? String.valueOf(income.getSelectedItemPosition()) : ""));
        return hashMap;
    }

    @Override
    public boolean isFullFieldsUpdate() {
        return true;
    }

    @Override
    public ViewNotifications.InfoMessage getErrorMessage() {
        // Returns the infoMessage field inherited from FragmenTabPager; nothing in this class
        // assigns it.
        return infoMessage;
    }

    @Override
    public void writeInfoModel() {
        // Unlike getRequest, this stores raw positions, including 0, and uses the key "income"
        // rather than "household_income". On a JSONException the trace is printed and UserProfile
        // is not updated.
        try {
            JSONObject userinfo = new JSONObject();
            userinfo.put("education", education.getSelectedItemPosition());
            userinfo.put("ocupation", ocupation.getSelectedItemPosition());
            userinfo.put("looking_work", (swithLooking.isChecked() ? 1 : 0));
            userinfo.put("income", income.getSelectedItemPosition());
            UserProfile.UpdateProfile(userinfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
