/*
 * Shows and edits the extra profile details held in UserProfile: phone, plan, zip code, the GPS
 * and job-search switches, and spinners for ethnicity, relationship status, education, occupation
 * and income. On view creation it posts the token to getProfile.php and fills the widgets at once
 * from UserProfile. On a good reply it writes the server profile into UserProfile and fills them
 * again. The save menu action checks phone and zip, posts the form to setProfile.php and, on
 * success, copies the form back into UserProfile. Spinner ids are stored 1-based, and values below
 * 1 show as the last string of each array, which the adapters leave out of the drop-down.
 */
package com.raldedex.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.raldedex.R;
import com.raldedex.UserProfile;
import com.raldedex.network.AsyncRequest;
import com.raldedex.network.RESTClient;
import com.raldedex.network.URLHelper;
import com.raldedex.utils.Util;
import com.raldedex.views.ViewNotifications;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProfileMore extends Fragment {

    /**
     * A non-null saveProfile means a save is in flight; save() starts no other until the response
     * callback sets it back to null.
     */
    private AsyncRequest saveProfile, getProfile;

    private EditText phone;
    private Spinner plan;
    private Spinner education, ocupation, income;
    private Spinner ethnicity, mstatus;
    private EditText etZipCode;
    private Switch switchGpsAdv, swithLooking;
    private View mLoginStatusView, mScrollView;
    /**
     * Created by the first message and reused after that, so later messages are queued on the same
     * view.
     */
    private ViewNotifications vNotif;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile_more, null);
        mLoginStatusView = view.findViewById(R.id.login_status);
        mScrollView = view.findViewById(R.id.scroll_view);
        // The fields are filled below from the values UserProfile holds now, and filled again when
        // the response has updated UserProfile.
        getProfile();
        // getProfile() is started before these lookups, and its callback reads them through
        // setInfoOnScreen, so they must be assigned before a reply is handled.
        phone = (EditText) view.findViewById(R.id.input_phone);
        plan = (Spinner) view.findViewById(R.id.input_plan);
        etZipCode = (EditText) view.findViewById(R.id.et_zip_code);
        switchGpsAdv = (Switch) view.findViewById(R.id.switch_gps_adv);
        ethnicity = (Spinner) view.findViewById(R.id.input_ethnicity);
        mstatus = (Spinner) view.findViewById(R.id.input_relation_status);
        education = (Spinner) view.findViewById(R.id.input_education);
        ocupation = (Spinner) view.findViewById(R.id.input_occupation);
        swithLooking = (Switch) view.findViewById(R.id.switch_looking_work);
        income = (Spinner) view.findViewById(R.id.input_income);
        setInfoOnScreen();
        // Without this, onCreateOptionsMenu is not called and the save action never appears.
        setHasOptionsMenu(true);
        enableTouchListenerKeyboard();
        return view;
    }

    /**
     * Every spinner, switch and the scroll area get their own listener, so touching anything but
     * the two text fields calls Util.hideFocusView.
     */
    private void enableTouchListenerKeyboard() {
        mScrollView.setOnTouchListener(listenerHideKeyboard());
        plan.setOnTouchListener(listenerHideKeyboard());
        switchGpsAdv.setOnTouchListener(listenerHideKeyboard());
        ethnicity.setOnTouchListener(listenerHideKeyboard());
        mstatus.setOnTouchListener(listenerHideKeyboard());
        education.setOnTouchListener(listenerHideKeyboard());
        ocupation.setOnTouchListener(listenerHideKeyboard());
        swithLooking.setOnTouchListener(listenerHideKeyboard());
        income.setOnTouchListener(listenerHideKeyboard());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.adora, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rta = false;
        switch (item.getItemId()) {
            // Save consumes the event; any other item goes to the superclass.
            case R.id.action_save:
                save();
                rta = true;
                break;
            default:
                rta = super.onOptionsItemSelected(item);
                break;
        }
        return rta;
    }

    private void setInfoOnScreen() {

        phone.setText(UserProfile.getPhone());
        ArrayAdapter<String> adaptplan = null;
        if (adaptplan == null && getActivity() != null) {
            // getCount is one less than the array length, so the last string never appears in the
            // drop-down, but it can still be shown as the selected item by selecting position
            // getCount().
            adaptplan = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item) {
                @Override
                public int getCount() {
                    return (super.getCount() - 1);
                }
            };
            adaptplan.addAll(getActivity().getResources().getStringArray(R.array.plan));
        }
        adaptplan.setDropDownViewResource(R.layout.spinner_drop_item);
        plan.setAdapter(adaptplan);
        // L selects 0 and U selects 1. Any other value, including the empty string getProfile
        // stores when the server sends none, selects 2.
        int planselected = 2;
        if (UserProfile.getPlan().equalsIgnoreCase("L"))
            planselected = 0;
        else if (UserProfile.getPlan().equalsIgnoreCase("U"))
            planselected = 1;
        plan.setSelection(planselected < 0 ? adaptplan.getCount() : planselected);

        etZipCode.setText(UserProfile.getZipCode());
        // Any non-zero stored value turns the switch on.
        switchGpsAdv.setChecked(UserProfile.getGPSAdv() != 0);

        ArrayAdapter<String> ethnicityAdap = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item) {
            @Override
            public int getCount() {
                return (super.getCount() - 1);
            }
        };
        ethnicityAdap.addAll(getActivity().getResources().getStringArray(R.array.ethnicity));
        ethnicityAdap.setDropDownViewResource(R.layout.spinner_drop_item);
        ethnicity.setAdapter(ethnicityAdap);
        // Stored ids are 1-based, so id 3 selects position 2. Id 0 gives -1 and selects
        // getCount(), the hidden last string. For example, with five strings getCount() is 4, and
        // position 4 shows the fifth string.
        int ethinitySelected = UserProfile.getEthnicity() - 1;
        ethnicity.setSelection(ethinitySelected < 0 ? ethnicityAdap.getCount() : ethinitySelected);

        ArrayAdapter<String> mstatusadap = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item) {
            @Override
            public int getCount() {
                return (super.getCount() - 1);
            }
        };
        mstatusadap.addAll(getActivity().getResources().getStringArray(R.array.relation));
        mstatusadap.setDropDownViewResource(R.layout.spinner_drop_item);
        mstatus.setAdapter(mstatusadap);
        // Same 1-based mapping as ethnicity, as are education, occupation and income below.
        int statusselected = UserProfile.getStatus() - 1;
        mstatus.setSelection(statusselected < 0 ? mstatusadap.getCount() : statusselected);

        ArrayAdapter<String> eduadap = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item) {
            @Override
            public int getCount() {
                return (super.getCount() - 1);
            }
        };
        eduadap.addAll(getActivity().getResources().getStringArray(R.array.education));
        eduadap.setDropDownViewResource(R.layout.spinner_drop_item);
        education.setAdapter(eduadap);
        int eduselected = UserProfile.getEducation() - 1;
        education.setSelection(eduselected < 0 ? eduadap.getCount() : eduselected);

        ArrayAdapter<String> ocupationAdap = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item) {
            @Override
            public int getCount() {
                return (super.getCount() - 1);
            }
        };
        ocupationAdap.addAll(getActivity().getResources().getStringArray(R.array.ocupation));
        ocupationAdap.setDropDownViewResource(R.layout.spinner_drop_item);
        ocupation.setAdapter(ocupationAdap);
        int ocupationSelected = UserProfile.getOcupation() - 1;
        ocupation.setSelection(ocupationSelected < 0 ? ocupationAdap.getCount() : ocupationSelected);

        swithLooking.setChecked(UserProfile.getLookingWork() != 0);

        ArrayAdapter<String> incomeadap = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item) {
            @Override
            public int getCount() {
                return (super.getCount() - 1);
            }
        };
        incomeadap.addAll(getActivity().getResources().getStringArray(R.array.income));
        incomeadap.setDropDownViewResource(R.layout.spinner_drop_item);
        income.setAdapter(incomeadap);
        int incomeselected = UserProfile.getIncome() - 1;
        income.setSelection(incomeselected < 0 ? incomeadap.getCount() : incomeselected);

    }

    /**
     * Returns a new listener on each call. Returning false lets the touched view still handle the
     * event, so spinners still open and switches still toggle.
     */
    private View.OnTouchListener listenerHideKeyboard() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideFocusView(getActivity());
                return false;
            }
        };
    }

    /**
     * Runs only when validation passes and no save is in flight. saveProfile is assigned before
     * the request is sent, so taps on save before the reply arrives are ignored.
     */
    public void save() {


        if (isFullFieldsUpdate() && saveProfile == null) {

            saveProfile = new AsyncRequest(URLHelper.baseurl + "setProfile.php", getActivity(), new AsyncRequest.RESTCallback() {
                @Override
                public void receiveResponse(String response, Exception e) {
                    // Set back to null first, whatever the outcome, so a later save can start.
                    saveProfile = null;
                    // Once detached there is no activity left for getString, getResources and
                    // UserProfile.loadUser, so the response is dropped.
                    if (!isAdded())
                        return;
                    if (e == null) {
                        if (response != null) {
                            try {
                                JSONObject info = new JSONObject(response);
                                // Only codes above 200 count as success. Any other code, a missing
                                // codigo or unparsable JSON shows the server error.
                                if (info.getInt("codigo") > 200) {
                                    showMessage(getString(R.string.notif_success), getResources().getColor(R.color.notif_green));

                                    // Copies the form into UserProfile under its own keys: plan as
                                    // L or U, switches as 1 or 0, spinner positions plus one as
                                    // ids. The widgets are read when the reply arrives, so edits
                                    // made while the request ran are stored too.
                                    JSONObject userinfo = new JSONObject();
                                    userinfo.put("phone", phone.getText().toString());
                                    if (plan.getSelectedItemPosition() < plan.getCount())
                                        userinfo.put("plan", plan.getSelectedItemPosition() == 0 ? "L" : "U");
                                    userinfo.put("zip_code", etZipCode.getText().toString());
                                    userinfo.put("gps_adv", switchGpsAdv.isChecked() ? 1 : 0);
                                    userinfo.put("ethnicity", ethnicity.getSelectedItemPosition() + 1);
                                    userinfo.put("status", mstatus.getSelectedItemPosition() + 1);
                                    userinfo.put("education", education.getSelectedItemPosition() + 1);
                                    userinfo.put("ocupation", ocupation.getSelectedItemPosition() + 1);
                                    userinfo.put("looking_work", swithLooking.isChecked() ? 1 : 0);
                                    userinfo.put("income", income.getSelectedItemPosition() + 1);
                                    UserProfile.UpdateProfile(userinfo);
                                    UserProfile.loadUser(getActivity());

                                } else {
                                    showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
                            }
                        } else
                            showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
                    } else {
                        // A non-null e is a transport failure and is reported as an internet error
                        // rather than a server error.
                        e.printStackTrace();
                        showMessage(getString(R.string.notif_internet_error), getResources().getColor(R.color.notif_red));
                    }
                }

                @Override
                public void initRequest() {

                }
            });

            try {
                JSONObject request = new JSONObject();
                request.put("phone", phone.getText().toString());
                // A spinner left on its hidden last string has a position equal to getCount(), so
                // its key is left out of the request. For plan, position 0 sends L and position 1
                // sends U.
                if(plan.getSelectedItemPosition()<plan.getCount()) {

                    request.put("phone_plan", plan.getSelectedItemPosition() == 0 ? "L" : "U");
                }
                request.put("zip_code", etZipCode.getText().toString());
                // Switches go to the server as booleans, while 1 or 0 is stored locally.
                request.put("gps_adv", switchGpsAdv.isChecked());
                if(ethnicity.getSelectedItemPosition()<ethnicity.getCount()) {

                    request.put("ethnicity", ethnicity.getSelectedItemPosition() + 1);
                }
                if(mstatus.getSelectedItemPosition()<mstatus.getCount()) {

                    request.put("relationship_status", mstatus.getSelectedItemPosition() + 1);
                }
                if(education.getSelectedItemPosition()<education.getCount()) {

                    request.put("education", education.getSelectedItemPosition() + 1);
                }
                if(ocupation.getSelectedItemPosition()<ocupation.getCount()) {

                    request.put("ocupation", ocupation.getSelectedItemPosition() + 1);
                }
                request.put("looking_work", swithLooking.isChecked());
                if(income.getSelectedItemPosition()<income.getCount()) {

                    request.put("household_income", income.getSelectedItemPosition() + 1);
                }
                // The session token from UserProfile identifies the user to setProfile.php.
                request.put("token", UserProfile.getToken());
                saveProfile.setJsonInfo(request.toString());
                saveProfile.execute(RESTClient.RequestMethod.POST);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks the phone first, then the zip, and shows only the first failure. Empty fields pass. A
     * phone of 1 to 7 characters fails, so 1234567 fails and 12345678 passes. A non-empty zip must
     * pass Util.isNumeric and be exactly 5 characters, so 1234 fails.
     */
    private boolean isFullFieldsUpdate() {
        boolean rta = false;

        if (phone.getText().toString().length() > 0 && phone.getText().toString().length() < 8) {
            showMessage(getString(R.string.invalidPhoneDigits), getResources().getColor(R.color.notif_red));
        } else if (etZipCode.getText().toString().length() > 0 && (!Util.isNumeric(etZipCode.getText().toString()) || etZipCode.getText().toString().length() != 5)) {
            showMessage(getString(R.string.invalidZipCode), getResources().getColor(R.color.notif_red));
        } else
            rta = true;
        return rta;
    }

    private void getProfile() {

        getProfile = new AsyncRequest(URLHelper.baseurl + "getProfile.php", getActivity(), new AsyncRequest.RESTCallback() {
            @Override
            public void receiveResponse(String response, Exception e) {
                if (!isAdded())
                    return;
                if (e == null) {
                    if (response != null) {
                        try {
                            getProfile = null;
                            JSONObject info = new JSONObject(response);
                            if (info.getInt("codigo") > 200) {
                                // Maps server field names to UserProfile keys and replaces any
                                // value Util.isNull flags with a default: an empty string, 0 for
                                // ids and switches, -1 for wizard_status and M for genere. Each
                                // key is first read with getString, so any missing key throws
                                // JSONException and shows the server error.
                                JSONObject profileData = info.getJSONObject("profile");
                                JSONObject userinfo = new JSONObject();
                                userinfo.put("name", !Util.isNull(profileData.getString("nombre")) ? profileData.getString("nombre") : "");
                                userinfo.put("last_name", !Util.isNull(profileData.getString("apellido_paterno")) ? profileData.getString("apellido_paterno") : "");
                                userinfo.put("email", !Util.isNull(profileData.getString("email")) ? profileData.getString("email") : "");
                                userinfo.put("phone", !Util.isNull(profileData.getString("phone")) ? profileData.getString("phone") : "");
                                userinfo.put("plan", !Util.isNull(profileData.getString("phone_plan")) ? profileData.getString("phone_plan") : "");
                                userinfo.put("birthday", !Util.isNull(profileData.getString("fecha_nacimiento")) ? profileData.getString("fecha_nacimiento") : "");
                                userinfo.put("status", !Util.isNull(profileData.getString("id_relationship_status")) ? profileData.getInt("id_relationship_status") : 0);
                                userinfo.put("education", !Util.isNull(profileData.getString("id_education")) ? profileData.getInt("id_education") : 0);
                                userinfo.put("income", !Util.isNull(profileData.getString("id_household_income")) ? profileData.getInt("id_household_income") : 0);
                                userinfo.put("genere", !Util.isNull(profileData.getString("sexo")) ? profileData.getString("sexo") : "M");
                                // tipo has no default and is stored exactly as the server sends
                                // it.
                                userinfo.put("social", profileData.getString("tipo"));
                                userinfo.put("img_url", !Util.isNull(profileData.getString("photo_link")) ? profileData.getString("photo_link") : "");
                                userinfo.put("zip_code", !Util.isNull(profileData.getString("zip_code")) ? profileData.getString("zip_code") : "");
                                userinfo.put("gps_adv", !Util.isNull(profileData.getString("gps_adv")) ? profileData.getInt("gps_adv") : 0);
                                userinfo.put("ethnicity", !Util.isNull(profileData.getString("id_ethnicity")) ? profileData.getInt("id_ethnicity") : 0);
                                userinfo.put("ocupation", !Util.isNull(profileData.getString("id_ocupation")) ? profileData.getInt("id_ocupation") : 0);
                                userinfo.put("looking_work", !Util.isNull(profileData.getString("looking_work")) ? profileData.getInt("looking_work") : 0);
                                userinfo.put("wizard_status", !Util.isNull(profileData.getString("wizard_status")) ? profileData.getInt("wizard_status") : -1);

                                UserProfile.UpdateProfile(userinfo);
                                // Refills the widgets, so anything typed before the reply is
                                // replaced by the server values.
                                setInfoOnScreen();

                            } else {
                                showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
                        }
                    } else
                        showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
                } else {
                    e.printStackTrace();
                    showMessage(getString(R.string.notif_internet_error), getResources().getColor(R.color.notif_red));
                }
            }

            @Override
            public void initRequest() {

            }
        });


        try {
            JSONObject request = new JSONObject();
            // The request body carries only the token.
            request.put("token", UserProfile.getToken());
            getProfile.setJsonInfo(request.toString());
            getProfile.execute(RESTClient.RequestMethod.POST);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows messages for validation or server errors
     *
     * @param message
     * @param background
     */
    private void showMessage(String message, int background) {
        // Nothing is shown once detached, since getActivity and getView are needed. The first
        // message creates the notification view inside the container FrameLayout, and later ones
        // are added to that same view.
        if (isAdded()) {
            if (vNotif == null) {
                vNotif = new ViewNotifications(getActivity(), new ViewNotifications.InfoMessage(message, background));
                FrameLayout frameCont = (FrameLayout) getView().findViewById(R.id.container);
                frameCont.addView(vNotif);
            } else
                vNotif.addMessage(new ViewNotifications.InfoMessage(message, background));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Sets the activity title as soon as the fragment is attached.
        updateTitle();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding and showing a fragment does not attach it again, so the title is set again each
        // time the fragment becomes visible.
        if (!hidden)
            updateTitle();
    }

    public void updateTitle() {
        // Needs an attached activity, since getActivity() returns null otherwise.
        getActivity().setTitle(getResources().getString(R.string.txt_title_profile_more));
    }
}
