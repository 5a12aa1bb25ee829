/*
 * Runs the home screen: an amount, a profile-progress bar and a WebView that plays a video, all
 * filled from the server. On its first creation, onCreateView binds and styles the views and
 * starts two POST requests. getHomeInfo feeds updateHome, which sets the amount, the progress and
 * the WebView URL; getProfile copies the server profile into UserProfile. The chrome client moves
 * full-screen video into customViewContainer, and the mCustomView field ties that to the back key
 * and to onStop. A transparent viewTouches overlay blocks further clicks for one second after a
 * click, and the WebView is paused and resumed with the fragment's lifecycle and hidden state.
 */
package com.raldedex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedex.AdoraActivity;
import com.raldedex.R;
import com.raldedex.UserProfile;
import com.raldedex.network.AsyncRequest;
import com.raldedex.network.RESTClient;
import com.raldedex.network.URLHelper;
import com.raldedex.utils.Util;
import com.raldedex.views.TextProgressBar;
import com.raldedex.views.ViewNotifications;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHome extends Fragment implements View.OnClickListener {

    private LinearLayout layoutshare;
    private FrameLayout layoutinfo;
    private View viewTouches, view;
    private View mRetryView, mLinearLayout1;
    private WebView webView;
    private myWebChromeClient mWebChromeClient;
    private ViewNotifications vNotif;
    private TextView txtamount;
    private TextView txtprogress_label;
    private TextView txtinfohome;
    private TextView txtincrease;
    private TextView shareinfo;
    private Button btnFinishProfile;
    private TextProgressBar textProgressBar;
    private FrameLayout customViewContainer;

    private AsyncRequest gethomeinfo = null, getProfile;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback customViewCallback;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, null);

        viewTouches = view.findViewById(R.id.view_touches);
        // The overlay is clickable so it consumes taps while visible; onClick ignores clicks whose
        // id is the overlay's own.
        viewTouches.setOnClickListener(this);

        customViewContainer = (FrameLayout) view.findViewById(R.id.customViewContainer);


        webView = (WebView) view.findViewById(R.id.webView);
        // JavaScript is required for the embedded player; wide viewport with overview mode fits
        // the page to the screen width, and pinch zoom is allowed.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setPadding(0, 0, 0, 0);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Kept in a field so hideCustomView can call its onHideCustomView directly.
        mWebChromeClient = new myWebChromeClient();
        webView.setWebChromeClient(mWebChromeClient);
        webView.setWebViewClient(new myWebViewClient());

        mRetryView = view.findViewById(R.id.retry_view);
        Button retry = (Button) mRetryView.findViewById(R.id.button_retry);
        // Retry re-sends only the home info request; the profile request is not repeated.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentHome.this.getHomeInfo();
            }
        });

        mLinearLayout1 = view.findViewById(R.id.linearlatout1);
        txtamount = (TextView) view.findViewById(R.id.txtAmount);
        txtamount.setTextColor(Color.WHITE);
        txtprogress_label = (TextView) view.findViewById(R.id.txtlabelprogress);
        txtprogress_label.setTextColor(Color.WHITE);
        txtprogress_label.setTextSize(20);

        txtinfohome = (TextView) view.findViewById(R.id.txtInfo);
        txtinfohome.setTextColor(Color.WHITE);
        txtincrease = (TextView) view.findViewById(R.id.txtincrease);
        txtincrease.setTextColor(Color.WHITE);
        txtincrease.setTextSize(20);
        shareinfo = (TextView) view.findViewById(R.id.txtshare);
        shareinfo.setTextColor(Color.WHITE);
        shareinfo.setTextSize(12);

        btnFinishProfile = (Button) view.findViewById(R.id.btnfinishProfile);
        btnFinishProfile.setTextColor(Color.WHITE);
        btnFinishProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    ((AdoraActivity) getActivity()).addFragmentToStack(AdoraActivity.TAG_FRAG_PROFILE, null, FragmentHome.this);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        textProgressBar = (TextProgressBar) view.findViewById(R.id.pb);

        layoutshare = (LinearLayout) view.findViewById(R.id.layout_share);
        layoutshare.setOnClickListener(this);
        // Posted so it runs after layout, replacing the overlay's params with full width while
        // keeping its current height.
        layoutshare.post(new Runnable() {
            @Override
            public void run() {
                viewTouches.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, viewTouches.getLayoutParams().height));
            }
        });

        layoutinfo = (FrameLayout) view.findViewById(R.id.layout_info_text);
        // gethomeinfo is assigned only once a request has been built, so recreating the view on
        // the same instance does not fetch again; if the fragment was not added, both calls return
        // without doing anything and the field stays null.
        if (gethomeinfo == null) {
            getHomeInfo();
            getProfile();
        }
        return view;
    }

    public boolean inCustomView() {
        return (mCustomView != null);
    }

    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }


    class myWebChromeClient extends WebChromeClient  {
        /**
         * Inflated on the first request and reused on later ones.
         */
        private View mVideoProgressView;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {


            // Only one custom view is hosted at a time; a second one is declined at once through
            // its own callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // Swaps the WebView for the container and keeps the callback so onHideCustomView can
            // report the close.
            mCustomView = view;
            webView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
        }


        @Override
        public View getVideoLoadingProgressView() {

            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onHideCustomView() {

            // Returns early when nothing is shown, so repeated calls, for example from onStop and
            // then the back key, do nothing.
            super.onHideCustomView();

            if (mCustomView == null)
                return;

            webView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);

            // Hide the custom view.
            mCustomView.setVisibility(View.GONE);

            // Remove the custom view from its container.
            customViewContainer.removeView(mCustomView);
            // Clearing mCustomView after notifying the WebView makes inCustomView false and lets
            // the next onShowCustomView be accepted.
            customViewCallback.onCustomViewHidden();
            mCustomView = null;
        }
    }

    class myWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Defers to the default behaviour, so the WebView handles link loads itself.
            return super.shouldOverrideUrlLoading(view, url);
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // Pausing the WebView with the fragment stops playback while the screen is not in the
        // foreground.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving full-screen video on stop returns the WebView to its normal place before the
        // screen goes away.
        if(inCustomView()){
            hideCustomView();
        }
    }

    /**
     * Not a Fragment override, so it runs only if the host activity forwards key events. Back
     * first closes full-screen video, then steps back in WebView history; false tells the caller
     * the key was not handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (inCustomView()) {
                hideCustomView();
                return true;
            }

            if ((mCustomView == null) && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while the overlay is up, so a double tap on share starts only one
        // share intent.
        if(viewTouches.getVisibility() != View.VISIBLE && v.getId() != viewTouches.getId()){
            waitTouch();
            switch(v.getId()){
                case R.id.layout_share:
                    shareURL();
                    break;
            }
        }
    }

    private void waitTouch(){
        viewTouches.setVisibility(View.VISIBLE);

        // The delay is 1000 ms; the Handler is bound to the thread that runs the click, which is
        // the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                viewTouches.setVisibility(View.GONE);
            }
        }, 1000);
    }



    private void getHomeInfo(){
        // Skipped when not attached, because getActivity would be null.
        if(isAdded()) {
            gethomeinfo = new AsyncRequest(URLHelper.baseurl + "getHomeInfo.php", getActivity(), new AsyncRequest.RESTCallback() {
                @Override
                public void receiveResponse(final String response, final Exception e) {
                    // The response can arrive after the fragment was removed, when touching views
                    // or resources would fail, so it is dropped.
                    if (!isAdded()) {
                        Log.e("FragmentHome", "RETURN !isAdded() GETHOMEINFO");
                        return;
                    }
                    if (e == null) {
                        //SUCCESS
                        try {
                            Log.i("response", "" + response);
                            // Unparseable JSON counts as a server error, while a non-null
                            // exception counts as a connection error; both show the retry view
                            // with a red notice.
                            JSONObject result = new JSONObject(response);
                            updateHome(result);
                        } catch (JSONException jex) {
                            jex.printStackTrace();
                            showRetryView();
                            showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
                        }
                    } else {
                        //ERROR
                        e.printStackTrace();
                        showRetryView();
                        showMessage(getString(R.string.notif_internet_error), getResources().getColor(R.color.notif_red));
                    }
                }

                @Override
                public void initRequest() {
                    // Called before the request starts: it hides the retry view and shows the
                    // content again.
                    hideRetryView();
                }


            });
            try {

                JSONObject objectJson = new JSONObject();
                // The body carries the stored token plus a "request" flag and is sent as JSON by
                // POST.
                objectJson.put("token", UserProfile.getToken());
                objectJson.put("request", "true");
                gethomeinfo.setJsonInfo(objectJson.toString());
                gethomeinfo.execute(RESTClient.RequestMethod.POST);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }



    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the tab is shown again, the WebView is shown and resumed, the title is reset
        // and the home info is fetched again. When hidden, the WebView is hidden and paused.
        if(!hidden){
            if(webView !=null) {
                webView.setVisibility(View.VISIBLE);
                webView.onResume();
            }
            updateTitle();
            getHomeInfo();
        }else{
            if(webView != null) {
                webView.setVisibility(View.GONE);
                webView.onPause();
            }
        }

    }

    /**
     * Unlike onHiddenChanged, this neither refetches nor resets the title.
     */
    public void hideWebView(){
        if(webView != null) {
            webView.setVisibility(View.GONE);
            webView.onPause();
        }
    }

    /** Shows and resumes the WebView again that hideWebView hid, while Home is the screen shown. */
    public void showWebView(){
        // Checking isHidden keeps the WebView invisible while another tab covers the Home
        // fragment.
        if(webView != null && !isHidden()) {
            webView.setVisibility(View.VISIBLE);
            webView.onResume();
        }
    }

    private void getProfile(){
        if(isAdded()) {
            getProfile = new AsyncRequest(URLHelper.baseurl + "getProfile.php", getActivity(), new AsyncRequest.RESTCallback() {
                @Override
                public void receiveResponse(final String response, final Exception e) {
                    if (!isAdded()) {
                        Log.e("FragmentHome", "RETURN !isAdded() GETPROFILE");
                        return;
                    }
                    if (e == null) {
                        //SUCCESS
                        if (response != null) {
                            try {
                                // The field is cleared on any non-null successful response, before
                                // parsing.
                                getProfile = null;
                                JSONObject result = new JSONObject(response);
                                // The profile is copied only when codigo is above 200; otherwise
                                // the response is ignored.
                                if (result.getInt("codigo") > 200) {
                                    JSONObject profileData = result.getJSONObject("profile");
                                    JSONObject userinfo = new JSONObject();
                                    // Each field falls back to a default when Util.isNull flags
                                    // the raw string, for example a flagged id_education stores 0,
                                    // wizard_status -1 and sexo "M". getString throws for a
                                    // missing key, which aborts the whole copy, and "social" has
                                    // no fallback at all.
                                    userinfo.put("name", (Util.isNull(profileData.getString("nombre")) ? "" : profileData.getString("nombre")));
                                    userinfo.put("last_name", (Util.isNull(profileData.getString("apellido_paterno")) ? "" : profileData.getString("apellido_paterno")));
                                    userinfo.put("email", (Util.isNull(profileData.getString("email")) ? "" : profileData.getString("email")));
                                    userinfo.put("phone", (Util.isNull(profileData.getString("phone")) ? "" : profileData.getString("phone")));
                                    userinfo.put("plan", (Util.isNull(profileData.getString("phone_plan")) ? "" : profileData.getString("phone_plan")));
                                    userinfo.put("birthday", (Util.isNull(profileData.getString("fecha_nacimiento")) ? "" : profileData.getString("fecha_nacimiento")));
                                    userinfo.put("age", (Util.isNull(profileData.getString("age")) ? 0 : profileData.getInt("age")));
                                    userinfo.put("status", (Util.isNull(profileData.getString("id_relationship_status")) ? 0 : profileData.getInt("id_relationship_status")));
                                    userinfo.put("education", (Util.isNull(profileData.getString("id_education")) ? 0 : profileData.getInt("id_education")));
                                    userinfo.put("income", (Util.isNull(profileData.getString("id_household_income")) ? 0 : profileData.getInt("id_household_income")));
                                    userinfo.put("genere", (Util.isNull(profileData.getString("sexo")) ? "M" : profileData.getString("sexo")));
                                    userinfo.put("social", profileData.getString("tipo"));
                                    userinfo.put("img_url", (Util.isNull(profileData.getString("photo_link")) ? "" : profileData.getString("photo_link")));
                                    userinfo.put("zip_code", (Util.isNull(profileData.getString("zip_code")) ? "" : profileData.getString("zip_code")));
                                    userinfo.put("gps_adv", (Util.isNull(profileData.getString("gps_adv")) ? 0 : profileData.getInt("gps_adv")));
                                    userinfo.put("ethnicity", (Util.isNull(profileData.getString("id_ethnicity")) ? 0 : profileData.getInt("id_ethnicity")));
                                    userinfo.put("ocupation", (Util.isNull(profileData.getString("id_ocupation")) ? 0 : profileData.getInt("id_ocupation")));
                                    userinfo.put("looking_work", (Util.isNull(profileData.getString("looking_work")) ? 0 : profileData.getInt("looking_work")));
                                    userinfo.put("wizard_status", (Util.isNull(profileData.getString("wizard_status")) ? -1 : profileData.getInt("wizard_status")));
                                    userinfo.put("max_amount", (Util.isNull(profileData.getString("max_amount")) ? 0d : profileData.getDouble("max_amount")));
                                    userinfo.put("profile_progress", (Util.isNull(profileData.getString("profile_progress")) ? 0d : profileData.getDouble("profile_progress")));
                                    userinfo.put("travel_often", (Util.isNull(profileData.getString("id_travel_often")) ? 0 : profileData.getInt("id_travel_often")));
                                    userinfo.put("curr_donate", (Util.isNull(profileData.getString("id_currently_donate")) ? 0 : profileData.getInt("id_currently_donate")));
                                    userinfo.put("have_children", (Util.isNull(profileData.getString("id_children")) ? 0 : profileData.getInt("id_children")));
                                    userinfo.put("have_pets", (Util.isNull(profileData.getString("id_pets")) ? 0 : profileData.getInt("id_pets")));
                                    // All keys are written in one UpdateProfile call, after the
                                    // last field has been read.
                                    UserProfile.UpdateProfile(userinfo);
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }

                    } else {
                        //ERROR
                        e.printStackTrace();
                    }
                }

                // Nothing is shown before the profile request, since it runs in the background
                // without a retry view.
                @Override
                public void initRequest() {

                }
            });
            try {

                JSONObject objectJson = new JSONObject();
                objectJson.put("token", UserProfile.getToken());
                getProfile.setJsonInfo(objectJson.toString());
                getProfile.execute(RESTClient.RequestMethod.POST);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }




    /**
     * Reads four fields from user_data. A missing key or a progress that is not a whole number,
     * such as "45.5", throws and is caught, and this stops the remaining steps; the amount text is
     * set before the parse, so it may update even when the progress does not.
     */
    private void updateHome(JSONObject result){

        try {
            String video_id = result.getJSONObject("user_data").getString("video_id");
            String video_url = result.getJSONObject("user_data").getString("url");
            String profile_progress = result.getJSONObject("user_data").getString("profile_progress");
            String max_amount = result.getJSONObject("user_data").getString("max_amount");

            txtamount.setText(Util.formatDecimal(max_amount));
            int progress_int = Integer.valueOf(profile_progress);

            // Animates from the bar's current value to the new one, for example from 20 to 65.
            textProgressBar.startAnimation(textProgressBar.getProgress(), progress_int);

            textProgressBar.setText(progress_int + "%");
            Log.e("Video", video_id);
            webView.loadUrl("" +video_url);

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * share URL
     */
    private void shareURL() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // A plain-text send intent carrying the share_url string, started directly rather than
        // through a chooser.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_url));
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The title is set on attach, and again in onHiddenChanged each time the tab is shown.
        updateTitle();
    }

    public void updateTitle() {
        Util.setCustomTitle(getActivity(), getResources().getString(R.string.txt_menu_home), true);
    }


    /**
     * The retry view and the content layout are shown one at a time; hideRetryView restores the
     * content.
     */
    private void showRetryView() {
        mRetryView.setVisibility(View.VISIBLE);
        mLinearLayout1.setVisibility(View.GONE);
    }

    private void hideRetryView(){
        mRetryView.setVisibility(View.GONE);
        mLinearLayout1.setVisibility(View.VISIBLE);
    }

    /**
     * This Method show the info User or Error Message
     *
     * @param message    Message to show
     * @param background Color for background message
     */
    private void showMessage(final String message, final int background) {
        if (isAdded()) {
            // The first message creates the ViewNotifications view and adds it to the container;
            // later messages go to the same instance through addMessage.
            if (vNotif == null) {
                vNotif = new ViewNotifications(getActivity(), new ViewNotifications.InfoMessage(message, background));
                FrameLayout frameCont = (FrameLayout) getView().findViewById(R.id.container);
                frameCont.addView(vNotif);
            } else {
                vNotif.addMessage(new ViewNotifications.InfoMessage(message, background));
            }
        }
    }

}
