/*
 * Side-menu fragment that shows the user's name, last name and photo and passes taps on five menu
 * rows to the host activity as positions 0 to 4 through OnClickMenuSlideListener. When the view is
 * created it posts the session token to getProfile.php. The reply's profile is copied into a
 * JSONObject, with a default for each null field, stored through UserProfile.UpdateProfile, and
 * then shown in the name views and the photo. onAttach must supply the listener, because every
 * click handler calls it. updateInfo refreshes the names from UserProfile without a request.
 */
package com.raldedex.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedex.AdoraActivity;
import com.raldedex.R;
import com.raldedex.UserProfile;
import com.raldedex.network.AsyncRequest;
import com.raldedex.network.RESTClient;
import com.raldedex.network.URLHelper;
import com.raldedex.utils.Util;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMenu extends Fragment{

    ImageView img_profile;
    TextView tvName, tvLastName;
    LinearLayout btn_home, btn_charity, btn_profile, btn_interest, btn_saved;
    LinearLayout btn_invite,btn_top;
    /**
     * Holds the request while it is in flight and is set to null once a reply starts parsing.
     */
    private AsyncRequest getProfile;
    /**
     * Set in onAttach from the host activity, and used by every menu row's click handler.
     */
    private OnClickMenuSlideListener listener;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_menu, null);
        // Inflate the layout for this fragment
        img_profile = (ImageView) view.findViewById(R.id.img_profile);
        tvName = (TextView) view.findViewById(R.id.txt_name);
        tvLastName = (TextView) view.findViewById(R.id.txt_last_name);


        // Row positions are home 0, charity 1, profile 2, interest 3 and saved 4. The host
        // activity decides what each position opens.
        btn_home = (LinearLayout) view.findViewById(R.id.layout_btn_home);
        btn_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickAtPosition(0);
            }
        });

        btn_charity = (LinearLayout) view.findViewById(R.id.layout_btn_charity);
        btn_charity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickAtPosition(1);
            }
        });

        btn_profile = (LinearLayout) view.findViewById(R.id.layout_btn_my_profile);
        btn_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickAtPosition(2);
            }
        });

        btn_interest= (LinearLayout) view.findViewById(R.id.layout_btn_my_interest);
        btn_interest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickAtPosition(3);
            }
        });

        btn_saved= (LinearLayout) view.findViewById(R.id.layout_btn_saved_ads);
        btn_saved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickAtPosition(4);
            }
        });
        // The request is asynchronous, so its callback can run after onCreateView has returned or
        // after the fragment has been detached, which is why the callback checks isAdded.
        getProfile();

        view.findViewById(R.id.main_view_1).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.showToast(getActivity(), "T1");
                return false;
            }
        });

        view.findViewById(R.id.scrollView1).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.showToast(getActivity(), "T2");
                return false;
            }
        });
        // Touches on the root view are reported to the host through onTouchMenu, which requires
        // the host to be an AdoraActivity. Returning false leaves the touch unconsumed.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((AdoraActivity) getActivity()).onTouchMenu();
                return false;
            }
        });
        return view;
    }
    /**
     * Nothing is sent unless the fragment is attached, because the request needs getActivity as
     * its context.
     */
    private void getProfile() {
        if (isAdded()) {
            getProfile = new AsyncRequest(URLHelper.baseurl + "getProfile.php", getActivity(), new AsyncRequest.RESTCallback() {

                @Override
                public void receiveResponse(String response, Exception exep) {
                    // If the fragment was detached while the request ran, the reply is dropped:
                    // touching the views or getResources at that point would fail.
                    if (!isAdded()) {
                        Log.e("FragmentMenu", "RETURN !isAdded() GETPROFILE");
                        return;
                    }

                    // A transport exception is only printed, and a null response returns silently;
                    // in both cases the views keep their old text.
                    if (exep == null) {
                        if (response == null)
                            return;
                        try {
                            getProfile = null;
                            JSONObject json = new JSONObject(response);

                            // Only a code above 200 is treated as a profile reply, so a code of
                            // exactly 200 leaves the profile unchanged.
                            if (json.getInt("codigo") > 200) {
                                JSONObject object = json.getJSONObject("profile");
                                // Each field is copied typed (getInt or getDouble for ids and
                                // numbers) when Util.isNull rejects its raw string, otherwise a
                                // default is used: "" for text, 0 for ids, "M" for sexo, -1 for
                                // wizard_status and 0.0 for max_amount. getString throws
                                // JSONException when a key is absent, which abandons the whole
                                // update.
                                JSONObject userinfo = new JSONObject();
                                userinfo.put("name", (!Util.isNull(object.getString("nombre"))) ? object.getString("nombre") : "");
                                userinfo.put("last_name", (!Util.isNull(object.getString("apellido_paterno"))) ? object.getString("apellido_paterno") : "");
                                userinfo.put("email", (!Util.isNull(object.getString("email"))) ? object.getString("email") : "");
                                userinfo.put("phone", (!Util.isNull(object.getString("phone"))) ? object.getString("phone") : "");
                                userinfo.put("plan", (!Util.isNull(object.getString("phone_plan"))) ? object.getString("phone_plan") : "");
                                userinfo.put("birthday",  (!Util.isNull(object.getString("fecha_nacimiento"))) ? object.getString("fecha_nacimiento") : "");
                                userinfo.put("status", (!Util.isNull(object.getString("id_relationship_status"))) ? object.getInt("id_relationship_status") : 0);
                                userinfo.put("education", (!Util.isNull(object.getString("id_education"))) ? object.getInt("id_education") : 0);
                                userinfo.put("income", (!Util.isNull(object.getString("id_household_income"))) ? object.getInt("id_household_income") : 0);
                                userinfo.put("genere", (!Util.isNull(object.getString("sexo"))) ? object.getString("sexo") : "M");
                                // tipo is copied as is, with no null default.
                                userinfo.put("social", object.getString("tipo"));
                                userinfo.put("img_url", (!Util.isNull(object.getString("photo_link"))) ? object.getString("photo_link") : "");
                                userinfo.put("zip_code", (!Util.isNull(object.getString("zip_code"))) ? object.getString("zip_code") : "");
                                userinfo.put("gps_adv", (!Util.isNull(object.getString("gps_adv"))) ? object.getInt("gps_adv") : 0);
                                userinfo.put("ethnicity", (!Util.isNull(object.getString("id_ethnicity"))) ? object.getInt("id_ethnicity") : 0);
                                userinfo.put("ocupation", (!Util.isNull(object.getString("id_ocupation"))) ? object.getInt("id_ocupation") : 0);
                                userinfo.put("looking_work", (!Util.isNull(object.getString("looking_work"))) ? object.getInt("looking_work") : 0);
                                userinfo.put("wizard_status", (!Util.isNull(object.getString("wizard_status"))) ? object.getInt("wizard_status") : -1);
                                userinfo.put("max_amount", (!Util.isNull(object.getString("max_amount"))) ? object.getDouble("max_amount") : 0.0);
                                userinfo.put("profile_progress", (!Util.isNull(object.getString("profile_progress"))) ? object.getInt("profile_progress") : 0);
                                userinfo.put("travel_often", (!Util.isNull(object.getString("id_travel_often"))) ? object.getInt("id_travel_often") : 0);
                                userinfo.put("curr_donate", (!Util.isNull(object.getString("id_currently_donate")) ? object.getInt("id_currently_donate") : 0));
                                userinfo.put("have_children", (!Util.isNull(object.getString("id_children")) ? object.getInt("id_children") : 0));
                                userinfo.put("have_pets", (!Util.isNull(object.getString("id_pets")) ? object.getInt("id_pets") : 0));

                                // The model is updated first and the names are then read back
                                // through the getters, so the views show what UserProfile stored.
                                UserProfile.UpdateProfile(userinfo);
                                tvName.setText(UserProfile.getName());
                                tvLastName.setText(UserProfile.getLastName());

                                // The image loads from photo_link, or from "" when it is null.
                                // bg_foto is shown while loading and again if the load fails.
                                if (object != null)
                                    Picasso.with(getActivity())
                                            .load(((!Util.isNull(object.getString("photo_link"))) ? object.getString("photo_link") : ""))
                                            .placeholder(getResources().getDrawable(R.drawable.bg_foto))
                                            .error(getResources().getDrawable(R.drawable.bg_foto))
                                            .into(img_profile);
                            }

                        } catch (JSONException e1) {
                            // A missing key or a wrong type in the reply ends up here and is only
                            // printed, so the views keep their previous contents.
                            e1.printStackTrace();
                        }
                    } else {
                        exep.printStackTrace();
                    }
                }

                @Override
                public void initRequest() {

                }
            });

            // The body is {"token": <stored token>}, sent as a POST.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", UserProfile.getToken());
                getProfile.setJsonInfo(jsonObject.toString());
                getProfile.execute(RESTClient.RequestMethod.POST);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Requires the host activity to implement OnClickMenuSlideListener; a failed cast is rethrown
     * as a ClassCastException carrying a message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnClickMenuSlideListener) activity;
        } catch (Exception ex) {
            throw new ClassCastException("Debes implementar FragmentMenu.OnClickMenuSlideListener\n" +
                    "en tu Activity");
        }
    }

    /**
     * Implemented by the host activity to receive the row position of each tapped menu item.
     */
    public interface OnClickMenuSlideListener {
        void onClickAtPosition(int position);
    }

    /**
     * Reads only the cached UserProfile values. The name views are assigned in onCreateView, so
     * this must not run before it.
     */
    public void updateInfo() {
        tvName.setText(UserProfile.getName());
        tvLastName.setText(UserProfile.getLastName());
    }
}
