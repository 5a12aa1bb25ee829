/*
 * Shows a grid of interests fetched from the server, lets the user toggle them, propose new ones
 * and delete proposals, and posts the selection back. onCreateView wires the views and, on first
 * creation, calls getInterest, whose reply fills InterestAdapter.interestList through
 * showInterestList. That list, with "selected" flags flipped by row taps, is what save and
 * sendInfoPager post. A proposal runs as save followed, on success, by proposeInterest, which then
 * fetches the list again. The fragment works as a standalone screen with a save menu item or, when
 * its arguments carry a "position", as a wizard page that reports to an IPageStatus activity, and
 * failed requests set retryOption so the retry button repeats the right call.
 */
package com.raldedex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedex.R;
import com.raldedex.UserProfile;
import com.raldedex.network.AsyncRequest;
import com.raldedex.network.RESTClient;
import com.raldedex.network.URLHelper;
import com.raldedex.utils.Util;
import com.raldedex.views.ViewNotifications;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * callback, wizardStatusSent, isUnblocked and blockme are used below but not declared here, so
 * they are inherited from FragmentPager.
 */
public class FragmentInterest extends FragmentPager {

    private GridView linterest;
    /**
     * Kept across view recreation: onCreateView only builds a new adapter when this is null, so a
     * retained instance keeps its list.
     */
    private InterestAdapter adapter = null;

    private View view;
    private ViewNotifications vNotif;
    private ImageButton btn_propose;
    private FrameLayout layoutdescrip;
    private ImageView btnclose;
    private ImageView btn;
    private ImageView imageBG;

    /**
     * Text box for a proposed interest; read by the propose button check and again by save's
     * success branch when isProposed is set.
     */
    EditText proposed;

    private View mLoginStatusView;
    private View mRetryView;
    private View mLinearLayout;

    // Asynctask
    private AsyncRequest getinterest = null;
    /**
     * Each request field holds the latest request of its kind. save, sendInfoPager and
     * proposeInterest cancel the held request before replacing it, and a non-null getinterest
     * tells onCreateView that a fetch was already started.
     */
    private AsyncRequest saveinterest = null;
    private AsyncRequest proposeinterest = null;
    private AsyncRequest deleteinterest = null;

    /**
     * Which request the retry button repeats; set in each failure branch just before the retry
     * view is shown.
     */
    private int retryOption;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The instance survives configuration changes, so adapter, its list and the request fields
        // outlive the views rebuilt here.
        setRetainInstance(true);
        // A new layout needs a new notification view of its own.
        vNotif = null;
        // Inflated with no parent; the root is returned as the fragment view and later looked up
        // by getView in onClickAway and showMessage.
        view = inflater.inflate(R.layout.fragment_interests, null);

        // RETRY
        mRetryView = view.findViewById(R.id.retry_view);
        Button retry = (Button) mRetryView.findViewById(R.id.button_retry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.logd("INTEREST retry option " + retryOption);
                // retryOption tells which request failed last: 0 re-runs the list fetch, 1 re-runs
                // the save, 2 the wizard page's send. Any other value does nothing.
                switch (retryOption) {
                    case 0:
                        getInterest();
                        break;

                    case 1:
                        save();
                        break;

                    case 2:
                        sendInfoPager(wizardStatusSent);
                        break;
                }
            }
        });

        mLoginStatusView = view.findViewById(R.id.login_status);
        mLinearLayout = view.findViewById(R.id.linearlayout1);


        linterest = (GridView) view.findViewById(R.id.interest);
        proposed = (EditText) view.findViewById(R.id.input_interest);
        btn_propose = (ImageButton) view.findViewById(R.id.btn_propuse);
        btnclose = (ImageView) view.findViewById(R.id.btnclose);

        // The close icon only hides the description overlay; layoutdescrip is assigned just below,
        // before any click can arrive.
        btnclose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                layoutdescrip.setVisibility(View.GONE);
            }
        });

        layoutdescrip = (FrameLayout) view.findViewById(R.id.layoutdescrip);


        btn_propose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text must be 2 to 24 characters long: "ab" passes, "a" and a 25-character entry
                // fail and only show the length message.
                if ((proposed.getText() != null) && (proposed.getText().length() > 1 && proposed.getText().length() < 25)) {
                    // Set before save so save's success branch goes on to proposeInterest rather
                    // than showing the success message; the keyboard is hidden right after.
                    isProposed = true;
                    save();
                    onClickAway();
                } else {
                    showMessage(getString(R.string.invalidLengthProposed), getResources().getColor(R.color.notif_red));
                }
            }
        });


        // Loaded before any request is built, since every request body reads
        // UserProfile.getToken().
        UserProfile.loadUser(getActivity());

        if (adapter == null) {
            adapter = new InterestAdapter();
        }

        linterest.setAdapter(adapter);
        // A first creation fetches the list; a recreated view over a retained instance keeps the
        // current list and only redraws the rows.
        if (getinterest == null)
            getInterest();
        else
            linterest.invalidateViews();


        // Seeds the scroll tracker so the first onScroll does not count the initial position as
        // movement.
        myLastVisiblePos = linterest.getFirstVisiblePosition();

        // Hide the keyboard whenever the grid scrolls
        linterest.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Any change of the first visible row, up or down, hides the keyboard; equal
                // positions do nothing, so a layout pass without scrolling keeps it open.
                int currentFirstVisPos = view.getFirstVisiblePosition();
                if (currentFirstVisPos > myLastVisiblePos) {
                    Log.e("aqui ocultp", "yes");
                    onClickAway();
                }
                if (currentFirstVisPos < myLastVisiblePos) {
                    Log.e("aqui ocultp", "yes");
                    onClickAway();
                }
                myLastVisiblePos = currentFirstVisPos;
            }
        });
        return view;
    }


    /**
     * Last first-visible grid position seen by the scroll listener.
     */
    int myLastVisiblePos;


    /**
     * Hides the soft keyboard using the fragment root's window token, so it needs the view to
     * exist and the fragment to be attached.
     */
    protected void onClickAway() {
        Log.e("Teclado", "Teclado");
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A standalone screen sets its own title and shows the options menu; a wizard page instead
        // needs the activity as its IPageStatus callback.
        if (!isPager()) updateTitle();

        if (isPager()) {
            try {
                // Fails fast at attach time with a clearer message if the hosting activity does
                // not implement IPageStatus.
                callback = (IPageStatus) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " Debes implementar FragmentPager.IPageStatus");
            }
        } else
            setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.adora, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save item is consumed here; every other item goes to the superclass.
        boolean ret = true;

        switch (item.getItemId()) {
            case R.id.action_save:
                save();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private boolean isPager() {
        // Wizard mode is decided only by the presence of a "position" argument, not by its value.
        return getArguments() != null && getArguments().containsKey("position");
    }

    private void showInterestList(JSONObject response) {
        try {
            // The list is rebuilt from scratch on each successful fetch, so repeated fetches never
            // duplicate rows.
            adapter.interestList.clear();
            JSONArray list = response.getJSONArray("interests");
            int number = list.length();
            for (int i = 0; i < number; i++) {
                JSONObject obj = list.getJSONObject(i);
                adapter.interestList.add(obj);
            }

            JSONArray prop = response.getJSONArray("proposed_interests");
            int numberp = prop.length();
            for (int i = 0; i < numberp; i++) {
                JSONObject obj = prop.getJSONObject(i);
                // Proposed entries are appended after the regular ones and tagged with "isprop";
                // that tag is what getView, save and sendInfoPager use to tell them apart.
                obj.put("isprop", true);
                obj.put("active", true);
                adapter.interestList.add(obj);
            }
            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void save() {
        // Requests need the activity and resources, so nothing is sent once the fragment is
        // detached.
        if (!isAdded()) return;

        JSONObject interest = new JSONObject();
        try {
            interest.put("token", UserProfile.getToken());

            JSONArray array = new JSONArray();
            // Only regular interests, with their current "selected" flags, are posted; proposed
            // entries are filtered out by their "isprop" tag.
            for (JSONObject obj : adapter.interestList) {
                if (!obj.has("isprop"))
                    array.put(obj);
            }

            interest.put("interests", array);

            // Only one save is kept at a time; the previous request object is cancelled and
            // replaced.
            if (saveinterest != null)
                saveinterest.cancel(true);

            saveinterest = new AsyncRequest(URLHelper.baseurl + "setInterests.php", getActivity(), new AsyncRequest.RESTCallback() {
                @Override
                public void receiveResponse( String response,  Exception ex) {
                    if(!isAdded()) {
                        Log.e("FragmentInterest", "RETURN !isAdded() SETINTEREST");
                        return;
                    }

                    Log.i("response", "" + response);
                    // This callback tests the response rather than ex: a null response is treated
                    // as a connection failure and arms retry of save.
                    if (response == null) {
                        retryOption = 1;
                        showRetryView();
                        showMessage("Internet Conection Error", getResources().getColor(R.color.notif_red));
                    } else {
                        try {

                            JSONObject obj = new JSONObject(response);
                            // Only code 202 counts as success; any other code or unparsable reply
                            // shows the retry view with option 1.
                            if (obj.getInt("codigo") == 202) {
                                if (isProposed) {
                                    // The proposal is sent only after the selection is saved,
                                    // reading the text box as it is at reply time.
                                    proposeInterest(new String[]{proposed.getText().toString()});
                                } else {
                                    showMessage(getString(R.string.notif_success), getResources().getColor(R.color.notif_green));
                                }
                            } else {
                                retryOption = 1;
                                showRetryView();
                                showMessage("Server Conection Error", getResources().getColor(R.color.notif_red));
                            }


                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            retryOption = 1;
                            showRetryView();
                            showMessage("Internet Conection Error", getResources().getColor(R.color.notif_red));
                        }
                    }
                }

                @Override
                public void initRequest() {
                    // Each request hides the retry view as it starts, restoring the content
                    // layout.
                    hideRetryView();
                }

            });

            saveinterest.setJsonInfo(interest.toString());
            saveinterest.execute(RESTClient.RequestMethod.POST);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches all interests plus the user's proposals. Unlike the other requests, a fetch already
     * in flight is not cancelled here; the field is simply replaced.
     */
    private void getInterest() {
        if (!isAdded())
            return;

        getinterest = new AsyncRequest(URLHelper.baseurl + "getInterests.php", getActivity(), new AsyncRequest.RESTCallback() {

            @Override
            public void receiveResponse(String response, Exception ex) {

                if(!isAdded()) {
                    Log.e("FragmentInterest", "RETURN !isAdded() GETINTEREST");
                    return;
                }

                // ex set means the request failed, which arms retry option 0; a reply that is not
                // valid JSON does the same.
                if (ex == null) {
                    try {
                        Log.i("response", "" + response);
                        JSONObject obj = new JSONObject(response);
                        int cod = obj.getInt("codigo");

                        // Only 201 fills the grid. 303 and 304 show a message without the retry
                        // view, and any other code shows the server error and, in wizard mode,
                        // reports failure to the activity.
                        if (cod == 201) {
                            showInterestList(obj);
                        } else if (cod == 303) {
                            showMessage("Server Comunication Error", getResources().getColor(R.color.notif_red));
                            Log.e("Code Error", "Hubo un problema con la recuperación de datos");
                        } else if (cod == 304) {
                            showMessage("Server Comunication Error", getResources().getColor(R.color.notif_red));
                            Log.e("Code Error", "No existe el registro con el token: xxxxxx");
                        } else {
                            showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
                            if (callback != null)
                                callback.fail();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        retryOption = 0;
                        showRetryView();
                        showMessage("Server Comunication Error", getResources().getColor(R.color.notif_red));
                    }
                } else {
                    ex.printStackTrace();
                    retryOption = 0;
                    showRetryView();
                    showMessage("Internet Conection Error", getResources().getColor(R.color.notif_red));
                }
            }

            @Override
            public void initRequest() {
                hideRetryView();
            }
        });

        try {
            // Body is the user token plus a "request" flag sent as the string "true".
            getinterest.setJsonInfo(new JSONObject().put("token", UserProfile.getToken()).put("request", "true").toString());
            getinterest.execute(RESTClient.RequestMethod.POST);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }

    private void proposeInterest(String[] interest) {

        // Nothing is sent for a null or empty array, or when detached.
        if (!isAdded() || interest==null || interest.length==0)
            return;

        JSONObject proposedinfo = new JSONObject();
        try {
            proposedinfo.put("token", UserProfile.getToken());
            JSONArray array = new JSONArray();
            // Each string becomes its own object, e.g. {"x"} is sent as "proposed_interests":
            // [{"interest":"x"}].
            for (String s : interest) {
                JSONObject prop = new JSONObject();
                prop.put("interest", s);
                array.put(prop);
            }
            proposedinfo.put("proposed_interests", array);

            if (proposeinterest != null)
                proposeinterest.cancel(true);

            proposeinterest = new AsyncRequest(URLHelper.baseurl + "proposeInterest.php", getActivity(), new AsyncRequest.RESTCallback() {


                @Override
                public void receiveResponse( String response,  Exception ex) {
                    if(!isAdded()) {
                        Log.e("FragmentInterest", "RETURN !isAdded() PROPOSEINTEREST");
                        return;
                    }

                    Log.i("response", "" + response);
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (obj.getInt("codigo") == 202) {
                            // Cleared once the proposal is taken, so a retry after a failed one
                            // sends it again and a later save does not.
                            isProposed = false;
                            //update list
                            proposed.setText("");
                            // On success the box is cleared and the list fetched again, so the new
                            // proposal shows up as a deletable row.
                            getInterest();
                            showMessage(getString(R.string.notif_success), getResources().getColor(R.color.notif_green));
                        } else {
                            retryOption = 1;
                            showRetryView();
                            showMessage("Server Conection Error", getResources().getColor(R.color.notif_red));
                        }
                    } catch (JSONException | NullPointerException e) {
                        // A failed call brings a null response, which lands here too.
                        e.printStackTrace();
                        retryOption = 1;
                        showRetryView();
                        showMessage("Internet Conection Error", getResources().getColor(R.color.notif_red));
                    }

                }

                @Override
                public void initRequest() {
                    hideRetryView();
                }


            });

            proposeinterest.setJsonInfo(proposedinfo.toString());
            proposeinterest.execute(RESTClient.RequestMethod.POST);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set when the propose button is used and cleared when the server takes the proposal.
     */
    private boolean isProposed;
    @Override
    public void sendInfoPager() {
    }

    @Override
    public void sendInfoPager(final int wizardStatus) {

        if (!isAdded()) return;
        // Stored so retry option 2 can resend with the same status.
        wizardStatusSent = wizardStatus;

        JSONObject interest = new JSONObject();
        try {
            // The status is included only in wizard mode; a standalone screen posts the same body
            // as save.
            if (isPager())
                interest.put("wizard_status", wizardStatus);

            interest.put("token", UserProfile.getToken());

            JSONArray array = new JSONArray();
            for (JSONObject obj : adapter.interestList) {
                if (!obj.has("isprop"))
                    array.put(obj);
            }

            interest.put("interests", array);
            if (saveinterest != null)
                saveinterest.cancel(true);

            saveinterest = new AsyncRequest(URLHelper.baseurl + "setInterests.php", getActivity(), new AsyncRequest.RESTCallback() {

                @Override
                public void receiveResponse( String response,  Exception ex) {
                    Log.i("response", "" + response);
                    if(!isAdded()) {
                        Log.e("FragmentInterest", "RETURN !isAdded() SETINTEREST");
                        return;
                    }

                    if (response == null) {
                        retryOption = 2;
                        showRetryView();
                        showMessage("Internet Conection Error", getResources().getColor(R.color.notif_red));
                    } else {

                        try {

                            JSONObject obj = new JSONObject(response);

                            if (obj.getInt("codigo") == 202) {

                                if (callback != null) {
                                    // Marks this page as done for the pager before asking the
                                    // activity to move on.
                                    isUnblocked = true;
                                    int res = callback.completed();
                                    int page = getArguments().getInt("position");

                                    // completed() picks the saved status: with position 3, a
                                    // result of 1 saves 5, a result of 0 saves 3, and any other
                                    // result only shows the page error.
                                    if (res == 1)
                                        UserProfile.saveWizardStatus(page + 2);
                                    else if (res == 0)
                                        UserProfile.saveWizardStatus(page);
                                    else
                                        showMessage(getString(R.string.notif_page_error), getResources().getColor(R.color.notif_red));
                                }
                            } else {
                                // Non-202 codes and bad JSON both arm retry option 2, which calls
                                // sendInfoPager(wizardStatusSent) again.
                                showRetryView();
                                retryOption = 2;
                                showMessage("Server Conection Error", getResources().getColor(R.color.notif_red));
                            }



                        } catch (JSONException e) {
                            e.printStackTrace();
                            showRetryView();
                            retryOption = 2;
                            showMessage("Internet Conection Error", getResources().getColor(R.color.notif_red));
                        }


                    }
                }

                @Override
                public void initRequest() {
                    hideRetryView();
                }

            });

            saveinterest.setJsonInfo(interest.toString());
            saveinterest.execute(RESTClient.RequestMethod.POST);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Becoming visible again always triggers a fresh fetch, and on a standalone screen also resets
     * the activity title.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            if (!isPager()) updateTitle();

            getInterest();
        }
    }

    public void updateTitle() {
        Util.setCustomTitle(getActivity(), getResources().getString(R.string.txt_title_interest), true);
    }

    /**
     * The retry view and the main content are shown in turn, never both.
     */
    private void showRetryView() {
        mRetryView.setVisibility(View.VISIBLE);
        mLinearLayout.setVisibility(View.GONE);
    }

    private void hideRetryView() {
        mRetryView.setVisibility(View.GONE);
        mLinearLayout.setVisibility(View.VISIBLE);
    }


    private class InterestAdapter extends BaseAdapter {

        /**
         * Backing list shared with the fragment: showInterestList fills it, row taps mutate its
         * objects in place, and save and sendInfoPager serialize it.
         */
        public ArrayList<JSONObject> interestList;

        public InterestAdapter() {
            interestList = new ArrayList<JSONObject>();
        }

        @Override
        public int getCount() {
            return interestList.size();
        }

        @Override
        public Object getItem(int index) {
            return interestList.get(index);
        }

        @Override
        public long getItemId(int index) {
            // Falls back to 0 when "id_interest" is absent or not numeric.
            long id = 0;
            try {
                id = interestList.get(index).getInt("id_interest");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return id;
        }

        @Override
        public View getView(int index, View view, ViewGroup rootview) {

            // Recycled rows are reused, so every branch below must reset the visibility, image and
            // listeners it touches.
            if (view == null)
                view = getActivity().getLayoutInflater().inflate(R.layout.row_interest, null);

            try {

                final JSONObject obj = interestList.get(index);
                TextView name = (TextView) view.findViewById(R.id.interest_name);
                ImageView btnDelete = (ImageView) view.findViewById(R.id.btn_delete);
                btn = (ImageView) view.findViewById(R.id.btn_interest_select);
                // The check icon starts hidden and is shown only for a selected regular interest.
                btn.setVisibility(View.INVISIBLE);


                FrameLayout lyout = (FrameLayout) view.findViewById(R.id.frameRowInterest);

                ImageView imageBG = (ImageView) view.findViewById(R.id.imageBG);
                imageBG.setAdjustViewBounds(true);


                // Proposed entries get the delete button, the generic background and their
                // "proposed_interest" text, and tapping the row does nothing.
                if (obj.has("isprop")) {


                    btnDelete.setVisibility(View.VISIBLE);
                    name.setText(obj.getString("proposed_interest"));
                    btn.setVisibility(View.INVISIBLE);
                    imageBG.setImageResource(R.drawable.bg_generico);
                    // Clears any toggle listener a recycled regular row may still carry.
                    lyout.setOnClickListener(null);

                    btnDelete.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Deletion asks for confirmation first; "No" only dismisses the
                            // dialog.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Delete interest?").setMessage("Your proposed interest will be removed");
                            builder.setCancelable(true);
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    JSONObject interest = new JSONObject();
                                    try {
                                        interest.put("token", UserProfile.getToken());
                                        // The id is read from "id_proposed_interest" and sent
                                        // under "id_proposed_interests"; a failure to build the
                                        // body is ignored and the request is still sent.
                                        interest.put("id_proposed_interests", obj.get("id_proposed_interest"));
                                    } catch (Exception e) {
                                    }


                                    // This request is built without the activity, unlike the
                                    // others in this file.
                                    deleteinterest = new AsyncRequest(URLHelper.baseurl + "InactiveproposeInterest.php", new AsyncRequest.RESTCallback() {
                                        @Override
                                        public void receiveResponse(String response, Exception e) {
                                            if(!isAdded()) return;

                                            Log.i("response", "" + response);

                                            if (response == null)
                                                showMessage("Internet Conection Error", getResources().getColor(R.color.notif_red));
                                            else {

                                                try {
                                                    JSONObject result = new JSONObject(response);
                                                    // Only code 302 counts as a successful delete; the
                                                    // row object is removed from the list by reference
                                                    // and the grid refreshed.
                                                    if (result.getInt("codigo") == 302) {
                                                        showMessage(getString(R.string.notif_success), getResources().getColor(R.color.notif_green));

                                                        interestList.remove(obj);
                                                        adapter.notifyDataSetChanged();
                                                    } else {
                                                        showMessage("Server Conection Error", getResources().getColor(R.color.notif_red));
                                                    }

                                                } catch (JSONException e1) {
                                                    e1.printStackTrace();
                                                    showMessage("Internet Conection Error", getResources().getColor(R.color.notif_red));
                                                }
                                            }
                                        }

                                        @Override
                                        public void initRequest() {
                                            hideRetryView();
                                        }
                                    });

                                    deleteinterest.setJsonInfo(interest.toString());
                                    deleteinterest.execute(RESTClient.RequestMethod.POST);
                                }
                            });

                            builder.show();
                        }
                    });

                } else {

                    btnDelete.setVisibility(View.GONE);
                    // A recycled proposed row may still carry a delete listener, so it is removed
                    // along with hiding the button.
                    btnDelete.setOnClickListener(null);


                    btn.setVisibility(View.VISIBLE);
                    // "selected" must be present; if it is missing getBoolean throws, the outer
                    // catch logs it, and the row keeps whatever it showed before.
                    if (obj.getBoolean("selected")) {
                        btn.setImageResource(R.drawable.btn_okint_press);
                    } else {
                        btn.setImageResource(R.drawable.btn_okint_normal);
                        btn.setVisibility(View.INVISIBLE);


                    }

                    // The background is chosen by position, not by content: positions 0 to 11 each
                    // get a fixed image, and later positions get none set here.
                    switch (index){
                        case 0:
                            imageBG.setImageResource(R.drawable.bg_food);
                            break;
                        case 1:
                            imageBG.setImageResource(R.drawable.bg_activities);
                            break;
                        case 2:
                            imageBG.setImageResource(R.drawable.bg_beauty);
                            break;
                        case 3:
                            imageBG.setImageResource(R.drawable.bg_health);
                            break;
                        case 4:
                            imageBG.setImageResource(R.drawable.bg_automotive);
                            break;
                        case 5:
                            imageBG.setImageResource(R.drawable.bg_shoping);
                            break;
                        case 6:
                            imageBG.setImageResource(R.drawable.bg_tench);
                            break;
                        case 7:
                            imageBG.setImageResource(R.drawable.bg_getway);
                            break;
                        case 8:
                            imageBG.setImageResource(R.drawable.bg_home_improvement);
                            break;
                        case 9:
                            imageBG.setImageResource(R.drawable.bg_petlove);
                            break;
                        case 10:
                            imageBG.setImageResource(R.drawable.bg_live_event);
                             break;
                        case 11:
                            imageBG.setImageResource(R.drawable.bg_good_for_kids);
                             break;
                    }
                    name.setText(obj.getString("interest"));



                    // Tapping a regular row flips its "selected" flag in the list object itself,
                    // so the next save or sendInfoPager posts the new value.
                    lyout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            try {
                                    onClickAway();
                                    btn.setVisibility(View.VISIBLE);
                                    // e.g. a row with "selected": false becomes true and shows the
                                    // pressed check after invalidateViews redraws every row.
                                    boolean select = obj.getBoolean("selected");
                                    obj.put("selected", !select);
                                    blockme();
                                    linterest.invalidateViews();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });



                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }


    /**
     * The first message creates the notification view and adds it to the container; later ones are
     * passed to that same view with addMessage. Messages are dropped while the fragment is
     * detached.
     */
    private void showMessage(String message, int background) {
        if (isAdded()) {
            if (vNotif == null) {
                vNotif = new ViewNotifications(getActivity(), new ViewNotifications.InfoMessage(message, background));
                FrameLayout frameCont = (FrameLayout) getView().findViewById(R.id.container);
                frameCont.addView(vNotif);
            } else
                vNotif.addMessage(new ViewNotifications.InfoMessage(message, background));
        }
    }

}
