/*
 * Runs a three-page setup wizard in a ViewPager. On start it posts the stored token to the server
 * to fetch the user's profile, saves the result through UserProfile, and only then builds the
 * pager, opening it at the page given by the "status" intent extra. Menu actions and the back key
 * move between pages. When the current page is not yet unblocked, the move waits: the page
 * fragment is asked to send its data, and completed(), from the IPageStatus interface, later
 * carries out the move recorded in mNextClicked or mBackClicked. If the profile fetch fails, the
 * pager is hidden and a retry view is shown.
 */
package com.raldedex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.raldedex.fragments.FragmentCharity;
import com.raldedex.fragments.FragmentInterest;
import com.raldedex.fragments.FragmentPager;
import com.raldedex.fragments.FragmentWizard;
import com.raldedex.network.AsyncRequest;
import com.raldedex.network.RESTClient;
import com.raldedex.network.URLHelper;
import com.raldedex.utils.Util;
import com.raldedex.utils.UtilAnimation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to show the preferences wizards and interest
 *
 */
public class WizardActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, FragmentPager.IPageStatus {

    /**
     * Bundle key under which each wizard fragment receives its zero-based page index.
     */
    public static final String KEY_POSITION="position";

    private ViewPager mPager;
    private ImageView mProgressDots;

    /**
     * Records a back or forward request that is waiting on the current fragment; completed() reads
     * these to decide which way to move, then clears them.
     */
    private boolean mBackClicked;
    private boolean mNextClicked;

    /**
     * Holds the last menu built in onCreateOptionsMenu; it stays null until then, so
     * enableComponents and disableComponents do nothing before the first menu exists.
     */
    private Menu mMenu;
    /**
     * Fragment of the selected page, replaced in onPageSelected and when the pager is first
     * loaded; navigation checks its isUnblocked flag.
     */
    private FragmentPager currentFrag;

    private View mRetryView;
    private View mLoginStatusView;

    /**
     * Holds the profile request while it runs; the response callback sets it back to null.
     */
    private AsyncRequest getProfile;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);

        Util.setCustomTitle(this, R.string.title_activity_wizard, true);
        // Loads the stored user before getProfile() runs, because the request body needs
        // UserProfile.getToken().
        UserProfile.loadUser(getApplicationContext());

        mBackClicked = false;
        mNextClicked = false;

        mProgressDots=(ImageView) findViewById(R.id.iv_progress_dots);

        mLoginStatusView=findViewById(R.id.login_status);
        mRetryView=findViewById(R.id.retry_view);
        Button retry=(Button) mRetryView.findViewById(R.id.button_retry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getProfile();
            }
        });

        mPager = (ViewPager)findViewById(R.id.pager);
        // The pager gets no adapter here; loadPager() attaches one only after the profile has
        // loaded.
        getProfile();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wizard, menu);

        // Back is hidden on the first page. Continue and final swap places, so only final shows on
        // the last page. Both checks count as false while mPager is null.
        if (isFirstItem()) {
            MenuItem action_back=menu.findItem(R.id.action_back);
            action_back.setEnabled(false);
            action_back.setVisible(false);
        }
        else {
            MenuItem action_back=menu.findItem(R.id.action_back);
            action_back.setEnabled(true);
            action_back.setVisible(true);
        }
        if (isLastItem()) {
            menu.findItem(R.id.action_final).setVisible(true);
            menu.findItem(R.id.action_continue).setVisible(false);
        }
        else {
            menu.findItem(R.id.action_final).setVisible(false);
            menu.findItem(R.id.action_continue).setVisible(true);
        }

        mMenu=menu;
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A restored instance is never resumed: the wizard restarts from SplashActivity and this
        // activity closes.
        startActivity(new Intent(getApplicationContext(), SplashActivity.class));
        finish();
    }

    private boolean isLastItem() {
        // The last page is where the current index equals the number of child views the pager
        // holds minus one, not the adapter's count.
        return mPager!=null && mPager.getCurrentItem()==(mPager.getChildCount()-1);
    }

    private boolean isFirstItem() {
        return mPager!=null && mPager.getCurrentItem()==0;
    }

    private void nextPage() {
        mPager.setCurrentItem(mPager.getCurrentItem()+1);
    }

    private void backPage() {
        mPager.setCurrentItem(mPager.getCurrentItem()-1);
    }

    private void enableComponents() {
        if (mMenu!=null) {
            mMenu.findItem(R.id.action_back).setEnabled(true);
            mMenu.findItem(R.id.action_continue).setEnabled(true);
            mMenu.findItem(R.id.action_final).setEnabled(true);
        }
    }

    private void disableComponents() {
        if (mMenu!=null) {
            mMenu.findItem(R.id.action_back).setEnabled(false);
            mMenu.findItem(R.id.action_continue).setEnabled(false);
            mMenu.findItem(R.id.action_final).setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Asks for the menu to be rebuilt, so onCreateOptionsMenu can reset item visibility for
        // whatever page is current after this action.
        supportInvalidateOptionsMenu();
        int id = item.getItemId();

        // Items stay disabled until completed() or fail() calls enableComponents(), or the page
        // changes directly.
        if (id == R.id.action_continue || id == R.id.action_final) {
            disableComponents();
            Util.hideFocusView(this);

            mNextClicked=true;
            if (currentFrag!=null) {
                // An unblocked page moves on at once and clears the flag. A blocked page keeps
                // mNextClicked set and sends its data. It passes 0 on the last page, or else the
                // one-based number of the page after it; from index 0 that is 0+2 = 2.
                if (currentFrag.isUnblocked) {
                    if (!isLastItem()) {
                        nextPage();
                        mNextClicked=false;
                    }
                }
                else if (isLastItem()) {
                    currentFrag.sendInfoPager(0);
                }
                else {
                    currentFrag.sendInfoPager(mPager.getCurrentItem()+2);
                }
            }

            return true;
        }
        else if (id == R.id.action_back) {
            disableComponents();
            Util.hideFocusView(this);

            mBackClicked=true;
            if (currentFrag!=null) {
                // For a blocked page the argument is the current index, which is the one-based
                // number of the page before it; from index 2 it sends 2. Nothing is sent on the
                // first page.
                if (currentFrag.isUnblocked) {
                    if (!isFirstItem()) {
                        backPage();
                        mBackClicked=false;
                    }
                }
                else if (!isFirstItem()) {
                    currentFrag.sendInfoPager(mPager.getCurrentItem());
                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateProgressDots() {
        // Maps the one-based page number to its progress image, so index 1 shows icon_barra22.
        // Only pages 1 to 3 set an image; any other number leaves idImage at 0.
        int idImage=0;

        switch (mPager.getCurrentItem()+1) {
            case 1:
                idImage=R.drawable.icon_barra11;
                break;
            case 2:
                idImage=R.drawable.icon_barra22;
                break;
            case 3:
                idImage=R.drawable.icon_barra33;
                break;
        }

        mProgressDots.setImageDrawable(getResources().getDrawable(idImage));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Rebuilds the menu so back, continue and final suit the new page.
        supportInvalidateOptionsMenu();

        // For a page already added, FragmentPagerAdapter.instantiateItem returns the existing
        // fragment, so currentFrag tracks the live page rather than a new copy.
        currentFrag=((FragmentPager)mPager.getAdapter().instantiateItem(mPager, position));
        updateProgressDots();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onBackPressed() {
        // The hardware back key steps back through the wizard and only leaves the activity from
        // the first page. Unlike the menu action, it does not check isUnblocked.
        if (!isFirstItem()) {
            backPage();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public int completed() {
        showProgress(false);
        enableComponents();

        if (mNextClicked) {
            // On the last page a pending forward move finishes the wizard: it saves a wizard
            // status of 0, opens AdoraActivity and closes this activity.
            if (!isLastItem()) {
                nextPage();
                mNextClicked=false;
                return 1;
            }
            else {
                mNextClicked=false;
                UserProfile.saveWizardStatus(0);

                Intent intent=new Intent(this, AdoraActivity.class);
                startActivity(intent);
                finish();
            }
        }
        else if (mBackClicked && !isFirstItem()) {
            backPage();
            mBackClicked=false;
            return 0;
        }

        return -1;
    }

    @Override
    public void fail() {
        showProgress(false);
        enableComponents();
    }

    private void showProgress(final boolean show) {

        UtilAnimation.showProgressAnimation(getApplicationContext(), mLoginStatusView, mPager, show);
    }

    @Override
    public void initRequest() {
        showProgress(true);
    }

    private void getProfile() {
        // The response callback runs the steps in order: it clears the request, hides progress,
        // then parses. Only a "codigo" above 200 counts as success. A null result, a code of 200
        // or less, a JSONException or a transport exception each lead to the retry view.
        getProfile=new AsyncRequest(URLHelper.baseurl + "getProfile.php", new AsyncRequest.RESTCallback() {
            @Override
            public void receiveResponse(String result, Exception e) {
                getProfile=null;
                showProgress(false);

                if (e==null) {
                    try {
                        if (result!=null) {
                            JSONObject myresult=new JSONObject(result);
                            int myresultcode = myresult.getInt("codigo");

                            if (myresultcode>200) {
                                enableComponents();

                                // Copies server fields under the local names UserProfile expects.
                                // A value that Util.isNull flags becomes a default: "" for text, 0
                                // for numbers, "M" for "sexo" and -1 for "wizard_status". Under
                                // org.json a missing key makes getString throw JSONException,
                                // which ends in the retry view.
                                JSONObject myprofile=myresult.getJSONObject("profile");

                                JSONObject userinfo=new JSONObject();
                                userinfo.put("last_name", !Util.isNull(myprofile.getString("apellido_paterno"))?myprofile.getString("apellido_paterno"):"");
                                userinfo.put("email", !Util.isNull(myprofile.getString("email"))?myprofile.getString("email"):"");
                                userinfo.put("phone", !Util.isNull(myprofile.getString("phone"))?myprofile.getString("phone"):"");
                                userinfo.put("plan", !Util.isNull(myprofile.getString("phone_plan"))?myprofile.getString("phone_plan"):"");
                                userinfo.put("birthday", !Util.isNull(myprofile.getString("fecha_nacimiento"))?myprofile.getString("fecha_nacimiento"):"");
                                userinfo.put("age", !Util.isNull(myprofile.getString("age"))?myprofile.getInt("age"):0);
                                userinfo.put("status", !Util.isNull(myprofile.getString("id_relationship_status"))?myprofile.getInt("id_relationship_status"):0);
                                userinfo.put("education", !Util.isNull(myprofile.getString("id_education"))?myprofile.getInt("id_education"):0);
                                userinfo.put("income", !Util.isNull(myprofile.getString("id_household_income"))?myprofile.getInt("id_household_income"):0);
                                userinfo.put("genere", !Util.isNull(myprofile.getString("sexo"))?myprofile.getString("sexo"):"M");
                                // "tipo" is copied as-is, with no default.
                                userinfo.put("social", myprofile.getString("tipo"));
                                userinfo.put("img_url", !Util.isNull(myprofile.getString("photo_link"))?myprofile.getString("photo_link"):"");
                                userinfo.put("zip_code", !Util.isNull(myprofile.getString("zip_code"))?myprofile.getString("zip_code"):"");
                                userinfo.put("gps_adv", !Util.isNull(myprofile.getString("gps_adv"))?myprofile.getInt("gps_adv"):0);
                                userinfo.put("ethnicity", !Util.isNull(myprofile.getString("id_ethnicity"))?myprofile.getInt("id_ethnicity"):0);
                                userinfo.put("ocupation", !Util.isNull(myprofile.getString("id_ocupation"))?myprofile.getInt("id_ocupation"):0);
                                userinfo.put("looking_work", !Util.isNull(myprofile.getString("looking_work"))?myprofile.getInt("looking_work"):0);
                                userinfo.put("wizard_status", !Util.isNull(myprofile.getString("wizard_status"))?myprofile.getInt("wizard_status"):-1);
                                userinfo.put("max_amount", !Util.isNull(myprofile.getString("max_amount"))?myprofile.getDouble("max_amount"):0);

                                userinfo.put("profile_progress", !Util.isNull(myprofile.getString("profile_progress"))?myprofile.getDouble("profile_progress"):0);
                                userinfo.put("travel_often", !Util.isNull(myprofile.getString("id_travel_often"))?myprofile.getInt("id_travel_often"):0);
                                userinfo.put("curr_donate", !Util.isNull(myprofile.getString("id_currently_donate"))?myprofile.getInt("id_currently_donate"):0);
                                userinfo.put("have_children", !Util.isNull(myprofile.getString("id_children"))?myprofile.getInt("id_children"):0);
                                userinfo.put("have_pets", !Util.isNull(myprofile.getString("id_pets"))?myprofile.getInt("id_pets"):0);

                                UserProfile.UpdateProfile(userinfo);
                                // Builds the pager only after the profile is stored, so the wizard
                                // fragments see the updated user.
                                loadPager();
                            }
                            else {
                                showRetryView();
                            }
                        }
                        else {
                            showRetryView();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();

                        showRetryView();
                    }
                }
                else {
                    e.printStackTrace();

                    showRetryView();
                }
            }

            @Override
            public void initRequest() {
                // Runs when the request starts: it hides the retry view, locks the menu and shows
                // progress, so a retry press starts from a clean screen.
                hideRetryView();
                disableComponents();
                showProgress(true);
            }
        });

        try {
            JSONObject params=new JSONObject();
            // The token travels in a JSON body sent by POST. If building that JSON fails, the
            // request is never executed and the screen stays as it was.
            params.put("token", UserProfile.getToken());

            getProfile.setJsonInfo(params.toString());
            getProfile.execute(RESTClient.RequestMethod.POST);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadPager() {
        final Bundle extras=getIntent().getExtras();
        // "status" is the one-based page to open on. For example, 3 opens index 2.
        final int pageExtras=extras.getInt("status");

        FragmentViewPager pagerAdapter = new FragmentViewPager(this);
        Bundle bundle=new Bundle();
        bundle.putInt(KEY_POSITION, 0);
        // Each tab gets a fresh Bundle carrying its own zero-based position, so the fragments
        // never share one arguments object.
        pagerAdapter.addTab(FragmentWizard.class, bundle);

        bundle=new Bundle();
        bundle.putInt(KEY_POSITION, 1);
        pagerAdapter.addTab(FragmentInterest.class, bundle);

        bundle=new Bundle();
        bundle.putInt(KEY_POSITION, 2);
        pagerAdapter.addTab(FragmentCharity.class, bundle);

        mPager.setAdapter(pagerAdapter);
        // A limit of 3 keeps all three pages alive, so instantiateItem in the posted runnable
        // finds fragments already created and the isUnblocked flags set there are kept.
        mPager.setOffscreenPageLimit(3);
        mPager.setOnPageChangeListener(this);

        // Posted to the pager's queue so the adapter has attached its pages before the starting
        // fragment is looked up and selected.
        mPager.post(new Runnable() {
            @Override
            public void run() {
                currentFrag=((FragmentPager)mPager.getAdapter().instantiateItem(mPager, pageExtras-1));
                mPager.setCurrentItem(pageExtras-1);

                // Opening past the first page marks every earlier page unblocked; status 3
                // unblocks indexes 0 and 1. The progress image is then updated directly.
                if (pageExtras>1) {
                    // Pages before the starting one are already completed
                    for (int i=0; i<pageExtras-1; i++) {
                        FragmentPager fragTmp=((FragmentPager)mPager.getAdapter().instantiateItem(mPager, i));
                        fragTmp.isUnblocked=true;
                    }

                    updateProgressDots();
                }
            }
        });
    }

    /**
     * Creates the wizard's fragments from a list of class and argument pairs, in the order addTab
     * was called.
     */
    private class FragmentViewPager extends FragmentPagerAdapter {
        private final Context mContext;
        private final ArrayList<TabInfo> mTabs = new ArrayList<>();

        final class TabInfo {
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(Class<?> _class, Bundle _args) {
                clss = _class;
                args = _args;
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        public FragmentViewPager(FragmentActivity activity) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
        }

        /**
         * For use inside a fragment: it builds through that fragment's child fragment manager and
         * takes its context from the host activity.
         */
        public FragmentViewPager(Fragment fragment) {
            super(fragment.getChildFragmentManager());
            mContext = fragment.getActivity();
        }

        public void addTab(Class<?> clss, Bundle args) {
            TabInfo info = new TabInfo(clss, args);
            mTabs.add(info);
            // Tells the pager the page count has changed, which is required when a tab is added
            // after the adapter is attached.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            // Each call makes a new fragment from the stored class name and arguments.
            // FragmentPagerAdapter calls this only when no fragment for that position exists yet.
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }

    private void showRetryView() {
        // Shows only the retry view, hiding both the progress view and the pager.
        mRetryView.setVisibility(View.VISIBLE);
        mLoginStatusView.setVisibility(View.GONE);
        mPager.setVisibility(View.GONE);
    }

    private void hideRetryView() {
        // Restores the pager and hides the retry and progress views; the request's initRequest
        // calls this before showing progress.
        mRetryView.setVisibility(View.GONE);
        mLoginStatusView.setVisibility(View.GONE);
        mPager.setVisibility(View.VISIBLE);
    }
}
