/*
 * Shows the user's profile header (name, max amount, progress bar and photo) above a ViewPager of
 * four tab fragments, and loads and saves that profile through two POST requests. On creation the
 * header is first filled from the cached UserProfile, then getProfile() sends the token to
 * getProfile.php. A successful reply is copied into UserProfile, refreshes the header and builds
 * the pager. The save menu item asks each tab whether its fields are complete and jumps to the
 * first incomplete one. Otherwise it merges every tab's request map plus the token into one JSON
 * body for setProfile.php, then has the tabs write the model and reloads the user.
 */
package com.raldedex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raldedex.AdoraActivity;
import com.raldedex.R;
import com.raldedex.UserProfile;
import com.raldedex.network.AsyncRequest;
import com.raldedex.network.RESTClient;
import com.raldedex.network.URLHelper;
import com.raldedex.utils.RoundedImageView;
import com.raldedex.utils.Util;
import com.raldedex.views.ProgressBarAnim;
import com.raldedex.views.ViewNotifications;
import com.astuetz.PagerSlidingTabStrip;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the pager's page listener so currentFrag follows the selected tab; only
 * onPageSelected does any work.
 */
public class FragmentProfileTabs extends Fragment implements ViewPager.OnPageChangeListener{
    private View mRetryView, mRelativeLayout;
    private FrameLayout mContainer;
    private ViewPager mPager;
    private PagerSlidingTabStrip tabs;
    /**
     * Stays null until loadPager's posted runnable sets it, and the save menu item does nothing
     * while it is null, so no save can start before the profile has loaded.
     */
    private FragmenTabPager currentFrag;//Current Fragmenttab
    /**
     * Created by the first showMessage call and reused afterwards, so later messages are added to
     * the same view rather than adding new views.
     */
    private ViewNotifications vNotif ;//To show messages between Tabs and MainContainer
    private ProgressBarAnim pb;//ProgressBar Tittle
    /**
     * Each field is non-null only while its request is in flight, because each callback clears it
     * first. save() uses saveProfile being null to allow one save at a time; getProfile() replaces
     * its field on every call.
     */
    private AsyncRequest getProfile, saveProfile;//Calls to services
    private RoundedImageView imgprofile;//ImageProfile in Tittle
    private TextView mFullName,mTvMaxAmount,mTvPorcent;//Max amount and percent of the user, name

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_prof_tabs, null);
        mFullName = (TextView)view.findViewById(R.id.tv_name);
        mTvMaxAmount = (TextView)view.findViewById(R.id.tv_max_amount);
        mTvPorcent = (TextView)view.findViewById(R.id.tv_porcent);
        mContainer = (FrameLayout)view.findViewById(R.id.container);
        mPager = (ViewPager)view.findViewById(R.id.pager_profile);
        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        pb = (ProgressBarAnim)view.findViewById(R.id.pb);
        // Animates from the bar's current value to the cached progress, so the header shows the
        // stored figure before the network reply; updateProfile animates again from there.
        pb.setProgressAnim(pb.getProgress(), UserProfile.getProfileProgress());
        imgprofile = (RoundedImageView) view.findViewById(R.id.img_profile_picture);
        mRetryView=view.findViewById(R.id.retry_view);
        Button retry = (Button)mRetryView.findViewById(R.id.button_retry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reissues the profile load; its initRequest restores the content layout over the
                // retry view.
                getProfile();
            }
        });
        mRelativeLayout=view.findViewById(R.id.relative_layout);
        // All view fields must be assigned before these calls, since setInfoScreen writes to them
        // directly and the getProfile callbacks use mRetryView and mRelativeLayout.
        enableTouchListenerKeyboard();
        setInfoScreen();
        getProfile();
        //Enabling the options menu
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Reads only the cached UserProfile values; the max amount goes through "%.2f", so a value of
     * 1234.5 shows as "$ 1234.50".
     */
    private void setInfoScreen(){
        mFullName.setText(UserProfile.getName() + " " + UserProfile.getLastName());
        mTvMaxAmount.setText(String.format("$ %.2f", UserProfile.getMaxAmount()));
        mTvPorcent.setText(UserProfile.getProfileProgress() + "%");
    }

    //Fix when click and up finger in behind items hide keyboard
    private void enableTouchListenerKeyboard(){
        // Each of the three views gets its own listener from the helper, bound to the current
        // activity.
        mContainer.setOnTouchListener(Util.listenerHideKeyboard(getActivity()));
        mPager.setOnTouchListener(Util.listenerHideKeyboard(getActivity()));
        tabs.setOnTouchListener(Util.listenerHideKeyboard(getActivity()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //Render the menu
        inflater.inflate(R.menu.adora, menu);
        // The adora menu must contain action_save for the save path below to be reachable.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Util.hideFocusView(getActivity());
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_save:
                // The item is still reported as handled when no tab is selected yet, so the event
                // is not passed to other handlers.
                if(currentFrag != null){
                    save();
                }
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Extracting information for each fields in every ViewTab and return like JObject
     * @return JSONObject
     */
    private JSONObject getRequestChilds(){
        // Later tabs overwrite earlier ones on equal keys because JSONObject.put replaces a
        // mapping, and the token is put last so it wins over any tab key "token". For example, tab
        // 0 giving {"name":"A"} and tab 1 giving {"zip":"1"} yield
        // {"name":"A","zip":"1","token":...}.
        JSONObject jsonReturn = new JSONObject();
        int count = mPager.getAdapter().getCount();
        //Getting information from childFragmentTabs
        for(int i=0;i<count; i++){
            // instantiateItem returns the fragment already registered for that position, or
            // creates it through getItem. With the offscreen limit of four, all tabs stay alive,
            // so this reads the live tab holding the user's edits.
            FragmenTabPager fragTmp = (FragmenTabPager)mPager.getAdapter().instantiateItem(mPager, i);
            HashMap<String,String> hashTmp = fragTmp.getRequest();
            //Combining a complete request
            for(String key:hashTmp.keySet()){
                String value = hashTmp.get(key);
                try {
                    // A pair that fails is only logged; the rest of the request is still built.
                    jsonReturn.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        //Adding Token
        try {
            jsonReturn.put("token", UserProfile.getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonReturn;
    }
    /**
     * Ask to all tabs for all information correct
     * @return int position for diferent tha -1 for false and -1 for everyting ok
     */
    private int isFullFieldsUpdate(){
        // Stays -1 when every tab passes; otherwise it is the index of the first failing tab, and
        // later tabs are not asked. If tabs 0 and 2 fail, the result is 0.
        int response = -1;
        int count = mPager.getAdapter().getCount();
        for(int i=0;i<count; i++){
            FragmenTabPager fragTmp = (FragmenTabPager)mPager.getAdapter().instantiateItem(mPager, i);
            if(!fragTmp.isFullFieldsUpdate()) {
                response = i;
                break;
            }
        }
        return response;
    }

    /**
     * Go to number tag in the ViewPager
     * @param index int pager
     */
    private void goPage(int index){
        // Out-of-range indexes are ignored; save only passes an index from isFullFieldsUpdate,
        // which lies within the tab count.
        if(index< mPager.getAdapter().getCount())
            mPager.setCurrentItem(index);
    }

    /**
     * Save information of all fields; saveProfile in webservice
     */
    public void save(){
        // When the fragment is detached, nothing happens, because the code below needs getActivity
        // and the pager.
        if(isAdded()) {
            //Calculation if all the data is filled correctly
            int resultFields = isFullFieldsUpdate();
            if (resultFields != -1) {
                // The same failing tab supplies its own message; when it has none, only the page
                // switch happens.
                FragmenTabPager fragTmp = (FragmenTabPager) mPager.getAdapter().instantiateItem(mPager, resultFields);
                ViewNotifications.InfoMessage infoMessage = fragTmp.getErrorMessage();
                if (infoMessage != null)
                    showMessage(infoMessage);
                goPage(resultFields);
            } else {
                //Controlling model get one call at time to the services
                if (saveProfile == null) {
                    //Services profile with getRequestChilds
                    saveProfile = new AsyncRequest(URLHelper.baseurl + "setProfile.php", getActivity(), new AsyncRequest.RESTCallback() {
                        @Override
                        public void receiveResponse(String response, Exception error) {
                            // Cleared before anything else, so a new save can start after any
                            // outcome, including when the fragment has been detached.
                            saveProfile = null;
                            // The reply is dropped after detach, since getString, getResources and
                            // getActivity need an attached fragment.
                            if (!isAdded())
                                Log.e("FragmentProfileTabs", "RETURN !isAdded() SETPROFILE");
                            else if (error == null) {
                                try {
                                    if (response != null) {
                                        // A parse failure or a missing codigo or user_data key
                                        // lands in the catch below and shows the server error.
                                        JSONObject result = new JSONObject(response);
                                        // Here a codigo greater than 200 counts as success; a
                                        // reply with codigo 200 takes the error branch and changes
                                        // nothing in the model.
                                        if (result.getInt("codigo") > 200) {
                                            // The header amount and progress come from user_data
                                            // before the tabs write their values.
                                            updateProfile(result.getJSONObject("user_data"));
                                            //Telling the user that save was successful
                                            showMessage(getString(R.string.notif_success), getResources().getColor(R.color.notif_green));
                                            // Order matters: the tabs write the model, then
                                            // UserProfile reloads with the activity, and only then
                                            // are the header name and the menu name refreshed from
                                            // the reloaded values.
                                            writeInfoModel();//Saving in the model new fields
                                            UserProfile.loadUser(getActivity());
                                            //Updating principal information
                                            mFullName.setText(UserProfile.getName() + " " + UserProfile.getLastName());
                                            ((AdoraActivity) getActivity()).changeNameMenu();
                                        } else {
                                            showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
                                        }
                                    } else {
                                        showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
                                }
                            } else {
                                // A transport error shows the internet message instead of the
                                // server one.
                                error.printStackTrace();
                                showMessage(getString(R.string.notif_internet_error), getResources().getColor(R.color.notif_red));
                            }
                        }
                        @Override
                        public void initRequest() {

                        }
                    });
                    //The token is left out of the log
                    JSONObject logRequest = getRequestChilds();
                    // The token is removed only from this logging copy.
                    logRequest.remove("token");
                    Util.logd("INDEX TAB: " + mPager.getCurrentItem() + "\n REQUEST TAB " + logRequest);
                    // A second getRequestChilds call builds the body, so the posted JSON still
                    // carries the token; this walks every tab again.
                    saveProfile.setJsonInfo(getRequestChilds().toString());
                    saveProfile.execute(RESTClient.RequestMethod.POST);
                }
            }
        }
    }

    private void updateProfile(JSONObject result){
        try {
            // Any exception, such as a missing key or an unparsable number, is caught. Fields set
            // before the failure keep their new values, so the amount can update while the bar
            // does not. A progress of "62.5" animates the bar to 62.5 and shows "62%" because of
            // the int cast.
            String profile_progress = result.getString("profile_progress");
            String max_amount = result.getString("max_amount");
            mTvMaxAmount.setText(Util.formatDecimal(max_amount));
            float progress_int = Float.valueOf(profile_progress);
            //Setting new bar progress with animation
            pb.setProgressAnim(pb.getProgress(), progress_int);
            //Setting new numbre
            mTvPorcent.setText((int) progress_int + "%");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    //Writing in the model the new fields
    private void writeInfoModel(){
        // Runs only after a successful save, letting each tab copy its own fields into the model.
        for(int i=0; i< mPager.getAdapter().getCount(); i++){
            FragmenTabPager fragTmp = (FragmenTabPager)mPager.getAdapter().instantiateItem(mPager, i);
            fragTmp.writeInfoModel();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Also reached through the tab strip, which gets this fragment as its listener in
        // loadPager.
        currentFrag = (FragmenTabPager)mPager.getAdapter().instantiateItem(mPager, position);
    }

    private void getProfile(){
        // When detached, no request is made and the retry view is not touched.
        if(isAdded()){
            getProfile = new AsyncRequest(URLHelper.baseurl + "getProfile.php", getActivity(), new AsyncRequest.RESTCallback() {
                @Override
                public void receiveResponse(String response, Exception error) {
                    getProfile = null;
                    if (!isAdded())
                        Log.e("FragmentProfileTabs", "RETURN !isAdded() GETPROFILE");
                    else if (error == null) {
                        try {
                            if (response != null) {
                                getProfile = null;
                                JSONObject result = new JSONObject(response);
                                // The same codigo rule as saving applies: above 200 counts as
                                // success.
                                if (result.getInt("codigo") > 200) {
                                    JSONObject profileData = result.getJSONObject("profile");
                                    JSONObject userinfo = new JSONObject();
                                    // Each field is tested with Util.isNull on its string form
                                    // before being read. Text fields default to "", numeric ids to
                                    // 0, wizard_status to -1 and sexo to "M", while tipo is copied
                                    // without a default. getString throws on a missing key and
                                    // getInt on a non-numeric value, so either ends the whole load
                                    // in the catch and shows the retry view.
                                    userinfo.put("name", !Util.isNull(profileData.getString("nombre")) ? profileData.getString("nombre") : "");
                                    userinfo.put("last_name", !Util.isNull(profileData.getString("apellido_paterno")) ? profileData.getString("apellido_paterno") : "");
                                    userinfo.put("email", !Util.isNull(profileData.getString("email")) ? profileData.getString("email") : "");
                                    userinfo.put("phone", !Util.isNull(profileData.getString("phone")) ? profileData.getString("phone") : "");
                                    userinfo.put("plan", !Util.isNull(profileData.getString("phone_plan")) ? profileData.getString("phone_plan") : "");
                                    userinfo.put("birthday", !Util.isNull(profileData.getString("fecha_nacimiento")) ? profileData.getString("fecha_nacimiento") : "");
                                    userinfo.put("age", !Util.isNull(profileData.getString("age")) ? profileData.getInt("age") : 0);
                                    userinfo.put("status", !Util.isNull(profileData.getString("id_relationship_status")) ? profileData.getInt("id_relationship_status") : 0);
                                    userinfo.put("education", !Util.isNull(profileData.getString("id_education")) ? profileData.getInt("id_education") : 0);
                                    userinfo.put("income", !Util.isNull(profileData.getString("id_household_income")) ? profileData.getInt("id_household_income") : 0);
                                    userinfo.put("genere", !Util.isNull(profileData.getString("sexo")) ? profileData.getString("sexo") : "M");
                                    userinfo.put("social", profileData.getString("tipo"));
                                    userinfo.put("img_url", !Util.isNull(profileData.getString("photo_link")) ? profileData.getString("photo_link") : "");
                                    userinfo.put("zip_code", !Util.isNull(profileData.getString("zip_code")) ? profileData.getString("zip_code") : "");
                                    userinfo.put("gps_adv", !Util.isNull(profileData.getString("gps_adv")) ? profileData.getInt("gps_adv") : 0);
                                    userinfo.put("ethnicity", !Util.isNull(profileData.getString("id_ethnicity")) ? profileData.getInt("id_ethnicity") : 0);
                                    userinfo.put("ocupation", !Util.isNull(profileData.getString("id_ocupation")) ? profileData.getInt("id_ocupation") : 0);
                                    userinfo.put("looking_work", !Util.isNull(profileData.getString("looking_work")) ? profileData.getInt("looking_work") : 0);
                                    userinfo.put("wizard_status", !Util.isNull(profileData.getString("wizard_status")) ? profileData.getInt("wizard_status") : -1);
                                    userinfo.put("max_amount", !Util.isNull(profileData.getString("max_amount")) ? profileData.getDouble("max_amount") : 0.00);
                                    userinfo.put("profile_progress", !Util.isNull(profileData.getString("profile_progress")) ? profileData.getDouble("profile_progress") : 0.0);
                                    userinfo.put("travel_often", !Util.isNull(profileData.getString("id_travel_often")) ? profileData.getInt("id_travel_often") : 0);
                                    userinfo.put("curr_donate", !Util.isNull(profileData.getString("id_currently_donate")) ? profileData.getInt("id_currently_donate") : 0);
                                    userinfo.put("have_children", !Util.isNull(profileData.getString("id_children")) ? profileData.getInt("id_children") : 0);
                                    userinfo.put("have_pets", !Util.isNull(profileData.getString("id_pets")) ? profileData.getInt("id_pets") : 0);
                                    // The rebuilt object uses the app's own key names, such as
                                    // last_name for apellido_paterno.
                                    UserProfile.UpdateProfile(userinfo);

                                    // The raw strings, not the defaulted values above, go to
                                    // updateProfile, which parses them itself.
                                    JSONObject jsonProgress = new JSONObject();
                                    jsonProgress.put("profile_progress",profileData.getString("profile_progress"));
                                    jsonProgress.put("max_amount", profileData.getString("max_amount"));
                                    updateProfile(jsonProgress);

                                    // Loads the URL now held by UserProfile, showing bg_foto until
                                    // the image arrives.
                                    Picasso.with(getActivity()).load(UserProfile.getUrlImage()).placeholder(getResources().getDrawable(R.drawable.bg_foto)).into(imgprofile);
                                    // The pager is built only after a successful load; each later
                                    // successful load, for example on being shown again, installs
                                    // a new adapter.
                                    loadPager();
                                } else {
                                    showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
                                    showRetryView();
                                }
                            } else {
                                showRetryView();
                                showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showRetryView();
                            showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
                        }
                    } else {
                        error.printStackTrace();
                        showRetryView();
                        showMessage(getString(R.string.notif_internet_error), getResources().getColor(R.color.notif_red));
                    }
                }
                @Override
                public void initRequest() {
                    // Restores the content layout, so a retry clears the previous error screen.
                    hideRetryView();
                }
            });
            try {
                JSONObject jsonOut = new JSONObject();
                // The body holds only the token; if building it fails, the request is never sent.
                jsonOut.put("token", UserProfile.getToken());
                getProfile.setJsonInfo(jsonOut.toString());
                getProfile.execute(RESTClient.RequestMethod.POST);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //Adding pages for FragmenTabs with FragmentViewPager
    private void loadPager(){
        // The four tabs are added in a fixed order, and these positions are the indexes that save,
        // goPage and getPageTitle use. R.array.tabs therefore needs at least four entries.
        FragmentViewPager adapter = new FragmentViewPager(this);
        //Basics
        adapter.addTab(FragmentBasics.class, null);
        //Personal
        adapter.addTab(FragmentPersonal.class, null);
        //Financial
        adapter.addTab(FragmentFinancial.class, null);
        //Lifestyle
        adapter.addTab(FragmentLifestyle.class, null);

        mPager.setAdapter(adapter);
        // setViewPager on the tab strip installs the strip's own pager listener and forwards
        // events to the delegate set two lines below. That forwarding is what keeps onPageSelected
        // reaching this fragment.
        mPager.setOnPageChangeListener(this);
        tabs.setViewPager(mPager);
        tabs.setOnPageChangeListener(this);
        // A limit of four with four tabs keeps every tab fragment alive, so fields survive swiping
        // and the save path reads live instances.
        mPager.setOffscreenPageLimit(4);//Offscreen for save fields when swipe tagsViews
        // Posted so tab 0 is read after the pager has taken the new adapter. Without it,
        // currentFrag would stay null until the user changes page, and save would be ignored.
        mPager.post(new Runnable() {
            @Override
            public void run() {
                currentFrag = (FragmenTabPager)mPager.getAdapter().instantiateItem(mPager, 0);
            }
        });
    }

    /**
     * The notification view goes into R.id.container, the same FrameLayout held in mContainer.
     */
    private void showMessage(ViewNotifications.InfoMessage infoMessage){
        if (isAdded()) {
            if (vNotif == null) {
                vNotif = new ViewNotifications(getActivity(), infoMessage);
                FrameLayout frameCont = (FrameLayout) getView().findViewById(R.id.container);
                frameCont.addView(vNotif);
            } else
                vNotif.addMessage(infoMessage);
        }
    }

    /**
     * Same lazy creation as the overload above, wrapping the text and colour in an InfoMessage.
     */
    private void showMessage(String message, int background){
        if (isAdded()) {
            if (vNotif == null) {
                vNotif = new ViewNotifications(getActivity(), new ViewNotifications.InfoMessage(message, background));
                FrameLayout frameCont = (FrameLayout) getView().findViewById(R.id.container);
                frameCont.addView(vNotif);
            } else
                vNotif.addMessage(new ViewNotifications.InfoMessage(message, background));
        }
    }

    /**
     * GONE takes the content out of layout entirely while the retry view is shown.
     */
    private void showRetryView(){
        mRetryView.setVisibility(View.VISIBLE);
        mRelativeLayout.setVisibility(View.GONE);
    }

    private void hideRetryView(){
        mRetryView.setVisibility(View.GONE);
        mRelativeLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Sets the title as soon as the fragment is attached, when getResources already works.
        updateTitle();
    }

    //When shown again reload the profile and update tittle
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment again reloads the profile, and a successful reply rebuilds the tabs
        // through loadPager.
        if(!hidden){
            getProfile();
            updateTitle();
        }
    }

    public void updateTitle(){
        Util.setCustomTitle(getActivity(), getResources().getString(R.string.txt_menu_profile), true);
    }

    /**
     * As an inner class, it reads the titles from the enclosing fragment's activity when
     * constructed, so it must be created while attached; loadPager only runs from a callback that
     * checks isAdded.
     */
    private class FragmentViewPager extends FragmentPagerAdapter {
        private final Context mContext;

        /**
         * The position-indexed titles are read once, when the adapter is created.
         */
        final private String[] arrayTitles = getActivity().getResources().getStringArray(R.array.tabs);

        //Tabs with Classes and bundle arguments
        final class TabInfo{
            /**
             * Only the class name and arguments are kept; the fragment itself is created on demand
             * in getItem.
             */
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(Class<?>
                            tabClass, Bundle tabArgs) {
                clss = tabClass;
                args = tabArgs;
            }
        }

        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        public FragmentViewPager(Fragment fragment){
            // Uses the child fragment manager, so the tab fragments belong to this fragment rather
            // than to the activity.
            super(fragment.getChildFragmentManager());
            mContext = fragment.getActivity();
        }

        public FragmentViewPager(FragmentActivity activity){
            super(activity.getSupportFragmentManager());
            mContext = activity;
        }

        public void addTab(Class<?> clss, Bundle args){
            TabInfo info = new TabInfo(clss, args);
            mTabs.add(info);
            // Notifies after each tab; in loadPager all tabs are added before the adapter reaches
            // the pager.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position){
            TabInfo info = mTabs.get(position);
            // Fragment.instantiate creates the tab by class name through reflection, so every tab
            // class needs a public no-argument constructor; args is null for all four tabs here.
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Throws ArrayIndexOutOfBoundsException if the titles array is shorter than the tab
            // count.
            return arrayTitles[position];
        }
    }
}
