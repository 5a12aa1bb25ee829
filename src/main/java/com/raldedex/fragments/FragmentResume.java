/*
 * Shows the signed-in user's profile summary, with name, photo, maximum amount and a progress bar,
 * and offers buttons that open profile edit screens or share a link through social apps.
 * getProfile posts the stored token to the server, copies the returned fields into UserProfile,
 * then fills the views from it; any failure swaps the content for a retry view and queues a red
 * notification. A transparent overlay blocks further taps for one second after each handled click.
 * The profile is fetched again whenever the fragment is un-hidden.
 */
package com.raldedex.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raldedex.AdoraActivity;
import com.raldedex.R;
import com.raldedex.UserProfile;
import com.raldedex.network.AsyncRequest;
import com.raldedex.network.RESTClient;
import com.raldedex.network.URLHelper;
import com.raldedex.utils.RoundedImageView;
import com.raldedex.utils.Util;
import com.raldedex.views.ViewNotifications;
import com.google.android.gms.plus.PlusShare;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the overlay and for every edit and share button itself; only the retry button
 * has its own listener.
 */
public class FragmentResume extends Fragment implements View.OnClickListener{

	private TextView tvName;
	private TextView txtamount;
	private TextView txtprogress_label;
	private ProgressBar pb;
	private RoundedImageView imgprofile;

	//Popup error messages
	private ViewNotifications vNotif;

	/**
	 * Found in the layout but not changed anywhere here; mScrollView and mRetryView are the views
	 * that showRetryView and hideRetryView toggle.
	 */
	private View mLoginStatusView;
	private View mScrollView;

	//Async request
	private AsyncRequest getProfile;

	/**
	 * Stays visible instead of the content until a new request starts, because hideRetryView runs
	 * from the request's initRequest callback.
	 */
	private View mRetryView;
	/**
	 * Touch blocker: while it is VISIBLE, onClick ignores every button. It also has this fragment
	 * as its listener, so taps on it are consumed.
	 */
	private View viewTouches;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// The view is inflated without a parent, so it is not attached to the container here.
		View v = inflater.inflate(R.layout.fragment_resume,null);

		viewTouches = v.findViewById(R.id.view_touches);
		viewTouches.setOnClickListener(this);
		mRetryView = v.findViewById(R.id.retry_view);
		Button retry = (Button) mRetryView.findViewById(R.id.button_retry);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs a new request with the same callbacks as the first load.
				getProfile();
			}
		});

		Typeface tf = Typeface.create("Quicksand-Bold", Typeface.BOLD);
		Typeface tf_regular = Typeface.create("Quicksand-Regular", Typeface.NORMAL);
		Typeface tf_ligth = Typeface.create("Quicksand-Ligth", Typeface.NORMAL);

		// Loads the stored user before getProfile reads UserProfile.getToken for the request body.
		UserProfile.loadUser(getActivity());

		mLoginStatusView = v.findViewById(R.id.login_status);
		mScrollView = v.findViewById(R.id.scroll_view);

		tvName = (TextView)v.findViewById(R.id.tv_name);
		pb = (ProgressBar)v.findViewById(R.id.pb);
		txtamount = (TextView)v.findViewById(R.id.txtAmount);
		txtamount.setTypeface(tf_ligth);
		txtamount.setTextColor(Color.WHITE);

		txtprogress_label = (TextView)v.findViewById(R.id.txtlabelprogress);
		txtprogress_label.setTypeface(tf_regular);
		txtprogress_label.setTextColor(Color.WHITE);
		txtprogress_label.setTextSize(20f);
		imgprofile = (RoundedImageView)v.findViewById(R.id.img_profile_picture);

		v.findViewById(R.id.btn_edit_profile).setOnClickListener(this);
		v.findViewById(R.id.btn_edit_more).setOnClickListener(this);

		//Botones de redes sociales
		v.findViewById(R.id.btn_facebook).setOnClickListener(this);
		v.findViewById(R.id.btn_twitter).setOnClickListener(this);
		v.findViewById(R.id.btn_instagram).setOnClickListener(this);
		v.findViewById(R.id.btn_pinterest).setOnClickListener(this);
		v.findViewById(R.id.btn_in).setOnClickListener(this);
		v.findViewById(R.id.btn_google_plus).setOnClickListener(this);

		// Every view field is assigned above this call, so the response callback can use them.
		getProfile();

		return v;
	}

	/**
	 * Empty, so calling it in the success path changes nothing on screen.
	 */
	private void setInfoOnScreen(){

	}

	@Override
	public void onClick(View v) {
		// Ignore clicks while the touch blocker is shown
		if(viewTouches.getVisibility() != View.VISIBLE && v.getId() != viewTouches.getId()){
			// Shows the blocker before dispatching, so a fast second tap on any button within one
			// second is dropped.
			waitTouch();
			switch (v.getId()){
				case R.id.btn_edit_profile:
					((AdoraActivity)getActivity()).addFragmentToStack("TAG_FRAG_PROFILE_EDIT",null,this);
					break;
				case R.id.btn_edit_more:
					((AdoraActivity)getActivity()).addFragmentToStack("TAG_FRAG_PROFILE_MORE",null,this);
					break;
				case R.id.btn_facebook:
					shareIntent("facebook");
					break;
				case R.id.btn_twitter:
					shareIntent("twitter");
					break;
				case R.id.btn_instagram:
					shareIntent("instagram");
					break;
				case R.id.btn_pinterest:
					shareIntent("pinterest");
					break;
				case R.id.btn_in:
					shareIntent("linkedin");
					break;
				case R.id.btn_google_plus:
					googlePlusIntent();
					break;
			}
		}
	}

	/**
	 * The hide is posted to a Handler created on the calling thread, which is the UI thread when
	 * called from onClick. Each call posts its own hide, so overlapping calls each clear the
	 * overlay after their own 1000 ms.
	 */
	private void waitTouch(){
		viewTouches.setVisibility(View.VISIBLE);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				viewTouches.setVisibility(View.GONE);
			}
		},1000);
	}

	/**
	 * Replaces the getProfile field with a new AsyncRequest each time, then sends the token as a
	 * JSON body by POST.
	 */
	private void getProfile(){
		getProfile = new AsyncRequest(URLHelper.baseurl+"getProfile.php", getActivity(), new AsyncRequest.RESTCallback() {
			@Override
			public void receiveResponse(String response, Exception error) {
				// Once detached, getString and getResources can no longer be used, so the response is
				// dropped.
				if(!isAdded())
					return;
				if(error == null){
					if(response != null){
						try {
							// Drops the finished request from the field before parsing, so a parse
							// error still leaves it null.
							getProfile = null;
							JSONObject result = new JSONObject(response);
							int code = result.getInt("codigo");
							// Only a codigo above 200 counts as success. For example, 201 fills
							// the screen, while 200 or lower shows the server error and the retry
							// view.
							if(code > 200){
								JSONObject profileData = result.getJSONObject("profile");

								// Builds the object passed to UserProfile.UpdateProfile, renaming
								// the server keys. Each field is read with getString first, so a
								// missing key throws JSONException and lands in the catch below.
								JSONObject userinfo = new JSONObject();
								userinfo.put("name", !Util.isNull(profileData.getString("nombre"))? profileData.getString("nombre"):"");
								userinfo.put("last_name", !Util.isNull(profileData.getString("apellido_paterno"))? profileData.getString("apellido_paterno"):"");
								userinfo.put("email", !Util.isNull(profileData.getString("email"))? profileData.getString("email"):"");
								userinfo.put("phone", !Util.isNull(profileData.getString("phone"))? profileData.getString("phone"):"");
								userinfo.put("plan", !Util.isNull(profileData.getString("phone_plan"))? profileData.getString("phone_plan"):"");
								userinfo.put("birthday", !Util.isNull(profileData.getString("fecha_nacimiento"))? profileData.getString("fecha_nacimiento"):"");
								// Numeric ids that Util.isNull rejects default to 0. If the string
								// passes that check but is not an integer, getInt throws
								// JSONException.
								userinfo.put("status", !Util.isNull(profileData.getString("id_relationship_status"))? profileData.getInt("id_relationship_status"):0);
								userinfo.put("education", !Util.isNull(profileData.getString("id_education"))? profileData.getInt("id_education"):0);
								userinfo.put("income", !Util.isNull(profileData.getString("id_household_income"))? profileData.getInt("id_household_income"):0);
								// A gender judged null by Util.isNull defaults to "M" rather than
								// an empty string.
								userinfo.put("genere", !Util.isNull(profileData.getString("sexo"))? profileData.getString("sexo"):"M");
								// The only field with no default, so the raw string is stored as
								// given.
								userinfo.put("social",profileData.getString("tipo"));
								userinfo.put("img_url",!Util.isNull(profileData.getString("photo_link")) ? profileData.getString("photo_link") : "");
								userinfo.put("zip_code",!Util.isNull(profileData.getString("zip_code"))? profileData.getString("zip_code"):"");
								userinfo.put("gps_adv", !Util.isNull(profileData.getString("gps_adv"))? profileData.getInt("gps_adv"):0);
								userinfo.put("ethnicity", !Util.isNull(profileData.getString("id_ethnicity"))? profileData.getInt("id_ethnicity"):0);
								userinfo.put("ocupation", !Util.isNull(profileData.getString("id_ocupation"))? profileData.getInt("id_ocupation"):0);
								userinfo.put("looking_work", !Util.isNull(profileData.getString("looking_work"))? profileData.getInt("looking_work"):0);
								// The wizard status defaults to -1, unlike the other ids, which
								// default to 0.
								userinfo.put("wizard_status", !Util.isNull(profileData.getString("wizard_status"))? profileData.getInt("wizard_status"):-1);

								// The name and image URL shown below are read back from
								// UserProfile after this update, not from profileData.
								UserProfile.UpdateProfile(userinfo);
								setInfoOnScreen();

								tvName.setText(UserProfile.getName());
								String profile_progress = profileData.getString("profile_progress");
								String max_amount = profileData.getString("max_amount");

								Picasso.with(getActivity()).load(UserProfile.getUrlImage()).
										placeholder(getResources().getDrawable(R.drawable.bg_foto)).into(imgprofile);
								// max_amount "12.5" shows as "$ 12.50". String.format uses the
								// default locale, so the decimal separator follows device
								// settings. A non-numeric value throws NumberFormatException,
								// which is caught below.
								txtamount.setText(String.format("$ %.2f",Double.valueOf(max_amount)));
								// A profile_progress of "75" or "75.5" sets the bar to 75.
								int progress_int = Double.valueOf(profile_progress).intValue();
								pb.setProgress(progress_int);
							} else {
								// Reached when the reply parses but codigo is 200 or less.
								showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
								showRetryView();
							}
						} catch (JSONException | NumberFormatException e) {
							// Covers malformed JSON, missing keys and non-numeric amount or
							// progress strings. Views already set before the failure keep their
							// new values.
							e.printStackTrace();
							showRetryView();
							showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
						}
					} else {
						// A null response with no error is treated as a server error, not a
						// network one.
						showRetryView();
						showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
					}
				} else {
					// Only a transport error gets the internet-error text. Every other failure
					// path shows the server-error text.
					error.printStackTrace();
					showRetryView();
					showMessage(getString(R.string.notif_internet_error),getResources().getColor(R.color.notif_red));
				}
			}

			@Override
			public void initRequest() {
				hideRetryView();
			}
		});

		// If building the body fails, nothing is sent and no error is shown.
		try {
			JSONObject testarray = new JSONObject();
			testarray.put("token",UserProfile.getToken());

			getProfile.setJsonInfo(testarray.toString());
			getProfile.execute(RESTClient.RequestMethod.POST);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing once the fragment is detached. The first message creates the notification view
	 * and adds it to the container frame; later messages are queued on that same view, so only one
	 * is ever added.
	 */
	private void showMessage(String message, int background){
		if(isAdded()) {
			if (vNotif == null) {
				vNotif = new ViewNotifications(getActivity(), new ViewNotifications.InfoMessage(message, background));
				FrameLayout frameCont = (FrameLayout) getView().findViewById(R.id.container);
				frameCont.addView(vNotif);
			} else {
				vNotif.addMessage(new ViewNotifications.InfoMessage(message, background));
			}
		}
	}
	/**
	 * Método para compartir el link agregando imagen
	 * @param app
	 */
	private void shareIntent(String app){
		String textToShare = getResources().getString(R.string.share_url);
		// Stays empty for an unknown app name, and startsWith("") then matches the first resolved
		// activity.
		String Package = "";

		if (app.equals("facebook")) {
			Package = "com.facebook.katana";
		} else if (app.equals("twitter")) {
			Package = "com.twitter.android";
		} else if (app.equals("linkedin")) {
			Package = "com.linkedin.android";
		} else if (app.equals("instagram")) {
			Package = "com.instagram.android";
		} else if (app.equals("pinterest")) {
			Package = "com.pinterest";
		} 

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_SUBJECT, textToShare);
		intent.putExtra(Intent.EXTRA_TEXT, textToShare);
		intent.putExtra(Intent.EXTRA_TEXT, textToShare);

		// Only these three apps get the logo as an attached stream. The logo is written to
		// MediaStore each time, and a NullPointerException while doing so leaves the stream extra
		// null.
		if (app.equals("instagram") || app.equals("facebook") || app.equals("pinterest")) {
			Uri imageUri = null;
			try {
				imageUri = Uri.parse(MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), BitmapFactory.decodeResource(getResources(), R.drawable.icon_logo2), null, null));
			} catch (NullPointerException e) {}
			intent.putExtra(Intent.EXTRA_STREAM, imageUri);
		}

		boolean AppFound = false;
		// Picks the first resolved activity whose lowercased package name starts with the expected
		// package, then pins the intent to it.
		List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo info : matches) {
			if (info.activityInfo.packageName.toLowerCase().startsWith(Package)) {
				intent.setPackage(info.activityInfo.packageName);
				AppFound = true;
				break;
			}
		}
		// The toast does not stop the send: startActivity still runs with an unpinned intent.
		if (!AppFound) {
			Toast.makeText(getActivity(), "Please install the " + app + " app to share", Toast.LENGTH_LONG).show();
		}
		// Launched whether or not a match was found, so when no app is pinned, the system decides
		// which app handles it.
		startActivity(intent);
	}

	/**
	 * Método para compartir el link en plus de google
	 */
	private void googlePlusIntent(){
		// Only ActivityNotFoundException is caught here, and it becomes the not-installed toast.
		try {
			Uri imageUri = null;
			try {
				// Writes the logo to MediaStore again on every share. A NullPointerException
				// leaves imageUri null, which is then passed to addStream.
				imageUri = Uri.parse(MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), BitmapFactory.decodeResource(getResources(), R.drawable.icon_logo2), null, null));
			} catch (NullPointerException e) {}
			String text = getString(R.string.share_url);
			// Builds the Google+ share intent with the same share_url text used for the other
			// apps.
			Intent shareIntent = new PlusShare.Builder(getActivity())
					.setType("image/*")
					.setText(text)
					.addStream(imageUri)
					.getIntent();
			startActivity(shareIntent);

		}catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), getActivity().getString(R.string.share_google_plus_not_installed), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Runs after super.onAttach, so getActivity is no longer null when the title is set.
		updateTitle();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Showing the fragment again refreshes the data from the server and restores the title,
		// which another fragment may have changed.
		if (!hidden){
			getProfile();
			updateTitle();
		}
	}

	public void updateTitle(){
		// Needs an attached activity, because it calls getActivity and getResources.
		getActivity().setTitle(getResources().getString(R.string.txt_menu_profile));
	}
	/**
	 * Reintentar la conexion
	 */
	private void showRetryView(){
		// Hides the profile content entirely, so the retry button is the only control left on
		// screen.
		mRetryView.setVisibility(View.VISIBLE);
		mScrollView.setVisibility(View.GONE);
	}
	/**
	 * Se oculta el RetryView
	 */
	private void hideRetryView(){
		// Restores the content area that showRetryView hid.
		mRetryView.setVisibility(View.GONE);
		mScrollView.setVisibility(View.VISIBLE);
	}
}
