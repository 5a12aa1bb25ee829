/*
 * Edits a user's basic profile: name, last name, email, gender, age and birthday. Fields are
 * filled from UserProfile in onCreateView and setInfoOnScreen, and each edit stays in the views or
 * in genderSelected until a caller validates it with isFullFieldsUpdate. The same caller then
 * reads the fields back with getRequest or writeInfoModel. The birthday's year, month and day are
 * also cached in the "PREFERENCES_EDIT" SharedPreferences. The year and date pickers use those
 * cached values as their starting point and write the user's pick back to them.
 */
package com.raldedex.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.raldedex.R;
import com.raldedex.UserProfile;
import com.raldedex.utils.Util;
import com.raldedex.views.ViewNotifications;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentBasics extends FragmenTabPager implements View.OnClickListener{
    /**
     * These three keys hold the parts of the birthday. The month is stored zero-based, following
     * Calendar.MONTH and DatePickerDialog, so March is stored as 2.
     */
    private final static String PREF_BIRTHDAY_YEAR = "PREF_BIRTHDAY_YEAR";
    private final static String PREF_BIRTHDAY_MONTH = "PREF_BIRTHDAY_MONTH";
    private final static String PREF_BIRTHDAY_DAY = "PREF_BIRTHDAY_DAY";
    private final static String PREFERENCES_EDIT = "PREFERENCES_EDIT";

    private View mScrollView;
    private SharedPreferences sp;
    private ImageButton btnBoy;
    private ImageButton btnGirl;
    private TextView tvFullBirthday;
    private EditText name, lastName, email;
    private NumberPicker agePicker;
    /**
     * "M" or "F". setInfoOnScreen always sets one of them and each gender button overwrites it, so
     * it is null only before onCreateView runs.
     */
    private String genderSelected;



    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basics, null);
        mScrollView = view.findViewById(R.id.scroll_view);

        sp = getActivity().getSharedPreferences(PREFERENCES_EDIT, Context.MODE_PRIVATE);

        name = (EditText) view.findViewById(R.id.input_name);
        lastName = (EditText) view.findViewById(R.id.input_last_name);
        email = (EditText) view.findViewById(R.id.input_email);
        btnBoy = (ImageButton) view.findViewById(R.id.ib_man);
        btnGirl = (ImageButton) view.findViewById(R.id.ib_woman);

        agePicker = (NumberPicker) view.findViewById(R.id.numberPickerBasicAge);
        agePicker.setMinValue(Util.MIN_AGE);
        agePicker.setMaxValue(Util.MAX_AGE);
        agePicker.setWrapSelectorWheel(false);
        Util.setNumberPickerTextColor(agePicker, Color.WHITE);

        // An age outside the picker's bounds falls back to Util.MIN_AGE, so the picker never
        // starts on a value it cannot show.
        int age = UserProfile.getAge();
        if (age >= Util.MIN_AGE && age <= Util.MAX_AGE)
            agePicker.setValue(age);
        else
            agePicker.setValue(Util.MIN_AGE);

        String birthday  = UserProfile.getBirthday();
        tvFullBirthday = (TextView) view.findViewById(R.id.tv_full_birthday);
        tvFullBirthday.setOnClickListener(this);
        // An empty birthday skips the cache update, so any year, month and day stored in an
        // earlier session stay in the preferences and still seed the pickers.
        if (!birthday.isEmpty()) {
            SharedPreferences.Editor editor = sp.edit();

            // The length check rejects strings of four characters or fewer, such as a bare year.
            // In that case the text view stays blank and only an empty edit is committed.
            if (Util.isValidDate(birthday, "yyyy-MM-dd") && birthday.length() > 4) {
                tvFullBirthday.setText(birthday);
                Calendar cal = Util.DateToCalendar(birthday, "yyyy-MM-dd");
                editor.putInt(PREF_BIRTHDAY_YEAR, cal.get(Calendar.YEAR));
                editor.putInt(PREF_BIRTHDAY_MONTH, cal.get(Calendar.MONTH));
                editor.putInt(PREF_BIRTHDAY_DAY, cal.get(Calendar.DAY_OF_MONTH));
            }
            // commit() writes synchronously, so the cached values are in place before the user can
            // open a picker.
            editor.commit();
        }

        enableTouchListenerKeyboard();
        setInfoOnScreen();
        return view;
    }

    /**
     * Routes touches on the scroll area, both gender buttons and the birthday text through
     * Util.listenerHideKeyboard.
     */
    private void enableTouchListenerKeyboard() {
        mScrollView.setOnTouchListener(Util.listenerHideKeyboard(getActivity()));
        btnBoy.setOnTouchListener(Util.listenerHideKeyboard(getActivity()));
        btnGirl.setOnTouchListener(Util.listenerHideKeyboard(getActivity()));
        tvFullBirthday.setOnTouchListener(Util.listenerHideKeyboard(getActivity()));
    }

    private void setInfoOnScreen(){
        name.setText(UserProfile.getName());
        lastName.setText(UserProfile.getLastName());
        email.setText(UserProfile.getEmail());

        btnBoy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideFocusView(getActivity());
                btnBoy.setImageResource(R.drawable.btn_boy_press);
                btnGirl.setImageResource(R.drawable.btn_girl_normal);
                genderSelected = "M";
            }
        });

        btnGirl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideFocusView(getActivity());
                btnBoy.setImageResource(R.drawable.btn_boy);
                btnGirl.setImageResource(R.drawable.btn_girl_press);
                genderSelected = "F";
            }
        });

        // Any stored value other than exactly "M", including an empty string, selects "F".
        if (UserProfile.getGenere().equals("M")) {
            btnBoy.setImageResource(R.drawable.btn_boy_press);
            btnGirl.setImageResource(R.drawable.btn_girl_normal);
            genderSelected = "M";
        } else {
            btnBoy.setImageResource(R.drawable.btn_boy);
            btnGirl.setImageResource(R.drawable.btn_girl_press);
            genderSelected = "F";
        }
    }

    @Override
    public void onClick(View v) {
        Util.hideFocusView(getActivity());
        // Dispatches on view id. The year case opens the year-only picker and the birthday case
        // opens the full date picker, and both pickers write back to the tapped TextView.
        switch(v.getId()){
            case R.id.tv_year:
                showNumberPicker(v);
                break;
            case R.id.tv_full_birthday:
                showDatePicker(v);
                break;
            default:
                break;
        }
    }


    /**
     * Fields are checked in a fixed order, and the first failure sets infoMessage and returns
     * false. On success infoMessage is left untouched, so it may still hold an earlier error. An
     * empty birthday passes, and a non-empty one must match "yyyy-MM-dd" according to
     * Util.isValidDate.
     */
    @Override
    public boolean isFullFieldsUpdate(){
        boolean validationOk = false;
        if (name.getText().toString().length() < 1) {
            infoMessage = new ViewNotifications.InfoMessage(getString(R.string.invalidUserName), getResources().getColor(R.color.notif_red));
        } else if (lastName.getText().toString().length() < 1){
            infoMessage = new ViewNotifications.InfoMessage(getString(R.string.invalidUserLastName), getResources().getColor(R.color.notif_red));
        } else if (!Util.isEmailValid(email.getText().toString())) {
            infoMessage = new ViewNotifications.InfoMessage(getString(R.string.invalidEmail), getResources().getColor(R.color.notif_red));
        } else if (genderSelected.length() < 1) {
            infoMessage = new ViewNotifications.InfoMessage(getString(R.string.invalidGender), getResources().getColor(R.color.notif_red));
        } else {
            String date = tvFullBirthday.getText().toString();
            if (date.length() > 0 && !Util.isValidDate(date, "yyyy-MM-dd"))
                infoMessage = new ViewNotifications.InfoMessage(getString(R.string.invalidBirthday), getResources().getColor(R.color.notif_red));
            else
                validationOk = true;
        }
        return validationOk;
    }

    /**
     * Starts from the cached year or the current year, and clamps a cached future year down to the
     * current year. The listener only updates the view and the cache when the tapped view is
     * tv_year. It reaches the dialog only through newInstance, so it is lost if the dialog is
     * recreated.
     */
    private void showNumberPicker(View v) {
        final TextView tv = (TextView) v;
        Calendar cal = Calendar.getInstance();
        int year = sp.getInt(PREF_BIRTHDAY_YEAR, cal.get(Calendar.YEAR));

        DialogFragmentPicker.OnDialogPickerNumber o = new DialogFragmentPicker.OnDialogPickerNumber() {
            @Override
            public void onValueChange(int newVal) {
                if (tv.getId() == R.id.tv_year){
                    tv.setText(String.valueOf(newVal));
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt(PREF_BIRTHDAY_YEAR, newVal);
                    editor.commit();
                }
            }
        };

        if (year > cal.get(Calendar.YEAR))
            year = cal.get(Calendar.YEAR);
        DialogFragmentPicker picker = DialogFragmentPicker.newInstance(o, year);

        picker.show(getActivity().getSupportFragmentManager(), "TAG");
    }


    /**
     * The cached birthday parts seed the dialog, and each missing part falls back to today's
     * value. The shown dialog is not a fragment, so it is not restored after recreation.
     */
    private void showDatePicker(View v) {

        final TextView tv = (TextView) v;
        Calendar cal = Calendar.getInstance();

        int year = sp.getInt(PREF_BIRTHDAY_YEAR, cal.get(Calendar.YEAR));
        int month = sp.getInt(PREF_BIRTHDAY_MONTH, cal.get(Calendar.MONTH));
        int day = sp.getInt(PREF_BIRTHDAY_DAY, cal.get(Calendar.DAY_OF_MONTH));

        DatePickerDialog dpd = new DatePickerDialog (getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Views other than the birthday field get the bare year. The birthday field gets
                // year-month-day without zero padding: monthOfYear 2 and dayOfMonth 5 give
                // "Y-3-5". All three parts are cached in every case.
                String date = String.valueOf(year);

                if (tv.getId() == R.id.tv_full_birthday){
                    date = year + "-" + (monthOfYear + 1) + "-" + (dayOfMonth);
                }
                tv.setText(date);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt(PREF_BIRTHDAY_YEAR, year);
                editor.putInt(PREF_BIRTHDAY_MONTH, monthOfYear);
                editor.putInt(PREF_BIRTHDAY_DAY, dayOfMonth);
                editor.commit();
            }
        }, year, month, day);

        dpd.show();
    }


    /**
     * The keys are the request field names for the server. fecha_nacimiento is the raw text of the
     * birthday view and may be empty, and age comes from the picker rather than from the birthday.
     */
    @Override
    public HashMap<String, String> getRequest() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("nombre", name.getText().toString());
        hashMap.put("apellido_paterno", lastName.getText().toString());
        hashMap.put("email", email.getText().toString());
        hashMap.put("sexo", genderSelected);
        hashMap.put("age", Integer.toString(agePicker.getValue()));
        hashMap.put("fecha_nacimiento", tvFullBirthday.getText().toString());
        return hashMap;
    }

    @Override
    public ViewNotifications.InfoMessage getErrorMessage(){
        return infoMessage;
    }

    /**
     * The JSON keys differ from those in getRequest, and age is left out. If a put throws
     * JSONException, UpdateProfile is skipped and the profile is left unchanged.
     */
    @Override
    public void writeInfoModel(){
        JSONObject userinfo = new JSONObject();

        try {
            userinfo.put("name", name.getText().toString());
            userinfo.put("last_name", lastName.getText().toString());
            userinfo.put("email", email.getText().toString());
            userinfo.put("genere", genderSelected);
            userinfo.put("birthday", tvFullBirthday.getText().toString());
            UserProfile.UpdateProfile(userinfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
