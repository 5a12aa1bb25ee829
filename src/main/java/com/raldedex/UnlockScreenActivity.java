/*
 * Shows a full-screen sponsor ad over the keyguard and lets the user act on it by dragging images.
 * onCreate starts the sponsor request before inflating the layout, and the response handler fills
 * IdSponsor, fechaConclusion and urlImagen, loads the ad image and enables the like, share,
 * see-later and dislike targets. drop then acts on the dropped view's tag: it reports like or
 * dislike to the server, shares the image URL, saves the ad to the user's stored list, or sends an
 * analytics event and closes. Back, volume, camera, power and home keys are consumed, so the
 * screen stays up until an action closes it.
 */
package com.raldedex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.raldedex.network.AsyncRequest;
import com.raldedex.network.RESTClient;
import com.raldedex.network.URLHelper;
import com.raldedex.utils.Util;
import com.raldedex.views.DraggableImage;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnlockScreenActivity extends Activity implements DraggableImage.OnDragEvents {
    private DraggableImage ivAdora;
    private DraggableImage ivLike;
    private DraggableImage ivShare;
    private DraggableImage ivUnlock;
    private DraggableImage ivSeeLater;
    private DraggableImage ivDislike;
    /**
     * Holds the pending sponsor request, and both response handlers set it back to null.
     */
    private AsyncRequest getSponsor;

    /**
     * Each tag is set on its DraggableImage in onCreate and compared in drop to tell which image
     * was dropped.
     */
    private static final String TAG_ADORA = "adora";
    private static final String TAG_LIKE = "like";
    private static final String TAG_SHARE = "share";
    private static final String TAG_UNLOCK = "unlock";
    private static final String TAG_SEE_LATER = "see_later";
    private static final String TAG_DISLIKE = "dislike";

    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
    /**
     * Filled only from a successful sponsor response and null until then; sendSponsorUser sends
     * nothing while it is null.
     */
    private String IdSponsor;
    private String fechaConclusion;
    private String urlImagen;

    public static final String ADV_SHARED_PREF = "adv_shared_pref";

    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */
    public enum TrackerName {
        APP_TRACKER // Tracker used only in this app.
    }

    /**
     * Cache for getTracker, so each TrackerName builds its tracker at most once per activity
     * instance.
     */
    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    private AsyncRequest setSponsor;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getActionBar().hide();
        // SHOW_WHEN_LOCKED lets the window appear above the keyguard.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Preferences must be loaded before getSponsor, because the request body reads
        // UserProfile.getToken().
        UserProfile.loadUser(getApplicationContext());
        // The request is created before setContentView, and its handler looks up imageBG, which
        // exists only once the layout below is set.
        getSponsor();
        setContentView(R.layout.activity_unlock_screen);

        ivAdora = (DraggableImage) findViewById(R.id.iv_adora);
        ivAdora.setTag(TAG_ADORA);

        ivLike = (DraggableImage) findViewById(R.id.iv_like);
        ivLike.setTag(TAG_LIKE);

        ivShare = (DraggableImage) findViewById(R.id.iv_share);
        ivShare.setTag(TAG_SHARE);

        ivUnlock = (DraggableImage) findViewById(R.id.iv_unlock);
        ivUnlock.setTag(TAG_UNLOCK);

        ivSeeLater = (DraggableImage) findViewById(R.id.iv_see_later);
        ivSeeLater.setTag(TAG_SEE_LATER);

        ivDislike = (DraggableImage) findViewById(R.id.iv_dislike);
        ivDislike.setTag(TAG_DISLIKE);

        // Only four targets start disabled; adora and unlock stay enabled, so the user can still
        // unlock when no sponsor arrives.
        changeDraggsStatus(false);

    }


    /**
     * Toggles the targets that need sponsor data; the success path in getSponsor is the only
     * caller that passes true.
     */
    private void changeDraggsStatus(boolean status){
        ivLike.setEnabled(status);
        ivShare.setEnabled(status);
        ivSeeLater.setEnabled(status);
        ivDislike.setEnabled(status);
    }

    @Override
    public void drop(DraggableImage iv) {
        Util.logd(iv.getTag() + "");
        // Views without a tag are ignored, and dropping adora does nothing.
        if(iv.getTag() != null) {
            String tagDropped = (String) iv.getTag();
            if(!tagDropped.equals(TAG_ADORA)) {
                if (tagDropped.equals(TAG_LIKE)) {
                    sendSponsorUser("like");
                } else if (tagDropped.equals(TAG_SHARE)) {
                    // Shares the ad image URL as plain text; urlImagen is null before a sponsor
                    // loads, but the share target stays disabled until then.
                    startActivity(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, urlImagen).setType("text/plain"));
                } else if (tagDropped.equals(TAG_UNLOCK)) {
                    sendUnlockEventGA();
                    // The event is sent before finish, while the activity is still alive to supply
                    // the GoogleAnalytics context.
                    finish();
                } else if (tagDropped.equals(TAG_SEE_LATER)) {
                    // Unlike unlock, see-later leaves the screen open after saving.
                    saveAdvId();

                } else if (tagDropped.equals(TAG_DISLIKE)) {
                    sendSponsorUser("unlike");

                }

            }
        }
    }

    /**
     * Posts the token, the sponsor id and the action ("like" or "unlike") to setSponsorUsuario.
     * The screen closes only when the response's "codigo" is above 200; for example 201 closes it,
     * while 200, an error or an unparsable body leaves it open.
     */
    private void sendSponsorUser(String action) {
        // With no sponsor loaded there is nothing to rate, so the request is skipped without
        // notice.
        if(IdSponsor != null) {
            setSponsor = new AsyncRequest(URLHelper.baseurl + "setSponsorUsuario",
                    new AsyncRequest.RESTCallback() {
                        @Override
                        public void receiveResponse(String result, Exception e) {
                            getSponsor = null;
                            if (e == null && result != null) {
                                try {
                                    JSONObject json = new JSONObject(result);
                                    int code_response = json.getInt("codigo");
                                    if (code_response > 200) {
                                       finish();
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void initRequest() {

                        }
                    });

            try {
                setSponsor.setJsonInfo(new JSONObject()
                        .put("token", UserProfile.getToken())
                        .put("id_sponsor", IdSponsor)
                        .put("status", action)
                        .toString());
                setSponsor.execute(RESTClient.RequestMethod.POST);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the user token to getsponsor.php. When "codigo" is above 200, the id, end date and
     * image URL of the "sponsor" object are kept, the image is loaded into imageBG and the sponsor
     * targets are enabled; any other outcome only prints the error.
     */
    private void getSponsor() {
        getSponsor = new AsyncRequest(URLHelper.baseurl + "getsponsor.php",
                new AsyncRequest.RESTCallback() {
                    @Override
                    public void receiveResponse(String result, Exception e) {
                        getSponsor = null;
                        if (e == null) {
                            if(result != null) {
                                try {
                                    JSONObject json = new JSONObject(result);
                                    int code_response = json.getInt("codigo");
                                    // Only codes above 200 count as success; for example 201 loads
                                    // the ad, while 200 leaves the layout's own image in place
                                    // with the targets disabled.
                                    if(code_response > 200){
                                        JSONObject sponsorData = json.getJSONObject("sponsor");
                                        JSONObject sponsorinfo = new JSONObject();
                                        // JSONObject.getString throws JSONException when a key is
                                        // missing, so a missing sponsor field ends the handler in
                                        // the catch below before IdSponsor is set and the targets
                                        // are enabled.
                                        sponsorinfo.put("id_sponsor", !Util.isNull(sponsorData.getString("id_sponsor")) ? sponsorData.getString("id_sponsor") : "");
                                        sponsorinfo.put("id_sub_category", !Util.isNull(sponsorData.getString("id_sub_category")) ? sponsorData.getString("id_sub_category") : "");
                                        sponsorinfo.put("fecha_registro", !Util.isNull(sponsorData.getString("fecha_registro")) ? sponsorData.getString("fecha_registro") : "");
                                        sponsorinfo.put("fecha_conclusion", !Util.isNull(sponsorData.getString("fecha_conclusion")) ? sponsorData.getString("fecha_conclusion") : "");
                                        sponsorinfo.put("url_image", !Util.isNull(sponsorData.getString("url_image")) ? sponsorData.getString("url_image") : "");
                                        sponsorinfo.put("activo", !Util.isNull(sponsorData.getString("activo")) ? sponsorData.getString("activo") : "");

                                        ImageView imageBG = (ImageView) findViewById(R.id.imageBG);
                                        IdSponsor = sponsorData.getString("id_sponsor");
                                        fechaConclusion = sponsorData.getString("fecha_conclusion");
                                        urlImagen = sponsorData.getString("url_image");
                                        // Picasso shows comercial_unlock while the image downloads
                                        // and then draws the result into imageBG.
                                        Picasso.with(getApplicationContext())
                                                .load(sponsorData.getString("url_image"))
                                                .placeholder(getResources().getDrawable(R.drawable.comercial_unlock))
                                                .into(imageBG);
                                        // Called last, so the targets only work once IdSponsor,
                                        // fechaConclusion and urlImagen are all set.
                                        changeDraggsStatus(true);
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }else e.printStackTrace();
                    }

                    @Override
                    public void initRequest() {

                    }
                });

        try {
            getSponsor.setJsonInfo(new JSONObject()
                    .put("token", UserProfile.getToken())
                    .toString());
            getSponsor.execute(RESTClient.RequestMethod.POST);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Left empty so Back cannot dismiss the screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes these keys; every other key returns false without calling super.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_CAMERA
                || keyCode == KeyEvent.KEYCODE_POWER
                || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes HOME before normal dispatch; all other events take the default path.
        if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Appends the current ad to the list stored under advs_saved as {"sponsor": [...]}, unless an
     * entry with the same id_sponsor is already there.
     */
    private void saveAdvId(){

        UserProfile.loadUser(getApplicationContext());
        String advsString = UserProfile.getAdvs();
        JSONArray arrayAdvs = new JSONArray();
        JSONObject advsObj = new JSONObject();
        // getAdvs returns null when nothing has been saved yet, and the list then starts empty.
        if(advsString != null){

            try {
                // saved ads are stored as {"sponsor": [...]}
                arrayAdvs = new JSONObject(advsString).getJSONArray("sponsor");
            } catch (JSONException e) {
                // If the stored text fails to parse, arrayAdvs stays empty and the save below
                // replaces the stored list with one holding only this ad.
                e.printStackTrace();
            }

        }
        for(int i = 0; i < arrayAdvs.length(); i++ ){
            try {
                // A matching id returns without writing, so saving the same ad twice keeps a
                // single entry.
                if(arrayAdvs.getJSONObject(i).getString("id_sponsor").equals(IdSponsor)) return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject advsAdd = new JSONObject();
        try {
            advsAdd.put("id_sponsor", IdSponsor);
            advsAdd.put("fecha_conclusion", fechaConclusion);
            advsAdd.put("url_image", urlImagen);
            arrayAdvs.put(advsAdd);
            advsObj.put("sponsor", arrayAdvs);
            UserProfile.saveAdvs(advsObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendUnlockEventGA(){
        Tracker t = getTracker(TrackerName.APP_TRACKER);
        if(t != null) {
            t.setScreenName("Unlock_Screen");
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Unlock")
                    .setAction("Unlock")
                    .setLabel("unlock")
                    .setValue(1)
                    .build());
        }
    }

    /**
     * Lazily creates and caches one tracker per TrackerName; synchronized so that concurrent first
     * calls do not each create one.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = null;
            if(trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(PROPERTY_ID);
            }

            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }
}
