/*
 * Form for phone, phone plan, zip code, a GPS-ads switch, ethnicity and relationship status,
 * prefilled from UserProfile. isFullFieldsUpdate validates the phone and the zip code and leaves
 * the failure message in the inherited infoMessage for getErrorMessage. getRequest builds the
 * string fields for a request, while writeInfoModel stores the same choices in UserProfile under
 * the keys that FragmentMenu also uses for its profile reply.
 */
package com.raldedex.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.raldedex.R;
import com.raldedex.UserProfile;
import com.raldedex.utils.Util;
import com.raldedex.views.ViewNotifications;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPersonal extends FragmenTabPager {

    private EditText phone, etZipCode;
    private Spinner plan, ethnicity, mstatus;
    private Switch switchGpsAdv;
    private View mScrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_personal, null);
        mScrollView = mView.findViewById(R.id.scroll_view);
        phone = (EditText) mView.findViewById(R.id.input_phone);
        plan = (Spinner) mView.findViewById(R.id.input_plan);
        etZipCode = (EditText) mView.findViewById(R.id.et_zip_code);
        switchGpsAdv = (Switch) mView.findViewById(R.id.switch_gps_adv);
        ethnicity = (Spinner) mView.findViewById(R.id.input_ethnicity);
        mstatus = (Spinner) mView.findViewById(R.id.input_relation_status);

        enableTouchListenerKeyboard();
        setInfoOnScreen();
        return mView;
    }

    /**
     * Only the scroll view, the spinners and the switch hide the keyboard on touch; the phone and
     * zip fields get no listener, so touching them keeps the keyboard up.
     */
    private void enableTouchListenerKeyboard() {
        mScrollView.setOnTouchListener(Util.listenerHideKeyboard(getActivity()));
        plan.setOnTouchListener(Util.listenerHideKeyboard(getActivity()));
        switchGpsAdv.setOnTouchListener(Util.listenerHideKeyboard(getActivity()));
        ethnicity.setOnTouchListener(Util.listenerHideKeyboard(getActivity()));
        mstatus.setOnTouchListener(Util.listenerHideKeyboard(getActivity()));
    }

    private void setInfoOnScreen() {
        phone.setText(UserProfile.getPhone());

        // The plan adapter is built only while an activity is attached.
        ArrayAdapter<String> adaptplan = null;

        if(getActivity()!=null){
            adaptplan = new ArrayAdapter<String>(getActivity(), R.layout.text_view_font);
            adaptplan.addAll(getActivity().getResources().getStringArray(R.array.plan));
        }

        adaptplan.setDropDownViewResource(R.layout.spinner_drop_item);
        plan.setAdapter(adaptplan);

        // Plan codes map to positions: "L" gives 1, "U" gives 2, and anything else gives 0.
        // Because equalsIgnoreCase is used, a stored "u" also selects 2.
        int planselected = 0;
        if (UserProfile.getPlan().equalsIgnoreCase("L"))
            planselected = 1;
        if (UserProfile.getPlan().equalsIgnoreCase("U"))
            planselected = 2;

        // planselected is 0, 1 or 2 here, so it is used as the selection unchanged.
        plan.setSelection((planselected) < 0 ? adaptplan.getCount() : planselected);
        etZipCode.setText(UserProfile.getZipCode());
        // Any nonzero stored value turns the switch on.
        this.switchGpsAdv.setChecked(UserProfile.getGPSAdv()!=0);

        ArrayAdapter<String> ethnicityAdap = new ArrayAdapter<String>(getActivity(), R.layout.text_view_font);
        ethnicityAdap.addAll(getActivity().getResources().getStringArray(R.array.ethnicity));
        ethnicityAdap.setDropDownViewResource(R.layout.spinner_drop_item);
        ethnicity.setAdapter(ethnicityAdap);

        int ethinitySelected = UserProfile.getEthnicity();
        // A negative stored ethnicity falls back to position 0; any other value is used directly
        // as the position.
        ethnicity.setSelection((ethinitySelected) < 0 ? 0 : ethinitySelected);

        ArrayAdapter<String> mstatusadap = new ArrayAdapter<String>(getActivity(), R.layout.text_view_font);
        mstatusadap.addAll(getActivity().getResources().getStringArray(R.array.relation));
        mstatusadap.setDropDownViewResource(R.layout.spinner_drop_item);
        mstatus.setAdapter(mstatusadap);

        int statusselected = UserProfile.getStatus();
        this.mstatus.setSelection((statusselected) < 0 ? 0 : statusselected);
    }

    @Override
    public boolean isFullFieldsUpdate() {
        // An empty phone is accepted, 1 to 7 characters are rejected, and 8 or more pass without
        // any digit check. For example, "12345" sets invalidPhoneDigits and returns false.
        if (phone.getText().toString().length() > 0 && phone.getText().toString().length() < 8) {
            infoMessage = new ViewNotifications.InfoMessage(getString(R.string.invalidPhoneDigits), getResources().getColor(R.color.notif_red));
            return false;
        }

        // An empty zip code is accepted; otherwise it must pass Util.isNumeric and be exactly 5
        // characters, so both "1234" and "12a45" fail. The first failing check sets infoMessage
        // and stops.
        if (etZipCode.getText().toString().length() > 0 && (!Util.isNumeric(etZipCode.getText().toString()) || etZipCode.getText().toString().length() != 5)) {
            infoMessage = new ViewNotifications.InfoMessage(getString(R.string.invalidZipCode), getResources().getColor(R.color.notif_red));
            return false;
        }

        return true;
    }

    @Override
    public HashMap<String,String> getRequest() {
        HashMap<String,String> hashMap = new HashMap<>();
        // Phone and zip code are always sent, even when they are empty.
        hashMap.put("phone", phone.getText().toString());

        // Position 1 is sent as "L", position 2 as "U", and any other position as "".
        if (plan.getSelectedItemPosition() < plan.getCount())
            hashMap.put("phone_plan", (plan.getSelectedItemPosition() == 1 ? "L" : ((plan.getSelectedItemPosition() == 2) ? "U" : "")));

        hashMap.put("zip_code", etZipCode.getText().toString());
        // The switch is sent as "1" or "0".
        hashMap.put("gps_adv", String.valueOf((switchGpsAdv.isChecked() ? 1 : 0)));

        if (ethnicity.getSelectedItemPosition() < ethnicity.getCount())
            hashMap.put("ethnicity", (ethnicity.getSelectedItemPosition() > 0 ? String.valueOf(ethnicity.getSelectedItemPosition()) : ""));

        if (mstatus.getSelectedItemPosition() < mstatus.getCount())
            hashMap.put("relationship_status", (mstatus.getSelectedItemPosition() > 0 ? String.valueOf(mstatus.getSelectedItemPosition()) : ""));
        return hashMap;
    }

    @Override
    public ViewNotifications.InfoMessage getErrorMessage() {
        return infoMessage;
    }

    @Override
    public void writeInfoModel() {
        try {
            JSONObject userinfo = new JSONObject();
            userinfo.put("phone", phone.getText().toString());

            // The plan is stored as "L", as "U", or as the number 0 for any other position.
            userinfo.put("plan", (plan.getSelectedItemPosition() == 1 ? "L" : ((plan.getSelectedItemPosition() == 2) ? "U" : 0)));
            userinfo.put("zip_code", etZipCode.getText().toString());
            userinfo.put("gps_adv", (switchGpsAdv.isChecked() ? 1 : 0));
            // Raw positions are stored, including 0, whereas getRequest sends "" for position 0.
            userinfo.put("ethnicity", ethnicity.getSelectedItemPosition());
            userinfo.put("status", mstatus.getSelectedItemPosition());

            UserProfile.UpdateProfile(userinfo);
        } catch (JSONException e) {
            // A JSON error is only printed, and UserProfile is left unchanged.
            e.printStackTrace();
        }
    }
}
