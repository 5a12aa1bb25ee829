/*
 * Shows and edits the signed-in user's profile in a retained support fragment. onCreateView
 * inflates the form and loads the stored user through UserProfile. If a user exists it fills the
 * fields directly; otherwise it first fetches the profile with a token-only POST, stores the
 * result, then fills the fields. save checks the form with isFullFieldsUpdate, posts the edited
 * values and, on a success code, writes the same values back to UserProfile. Request callbacks and
 * validation report through showMessage, and genderSelected is shared state written by the gender
 * buttons and read by validation and saving.
 */
package com.raldedex.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldedex.R;
import com.raldedex.UserProfile;
import com.raldedex.network.AsyncRequest;
import com.raldedex.network.RESTClient;
import com.raldedex.network.URLHelper;
import com.raldedex.utils.RoundedImageView;
import com.raldedex.utils.Util;
import com.raldedex.views.ViewNotifications;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProfile extends Fragment{

	private EditText name;
	private EditText email;
	private EditText phone;
	private TextView age;
	private ImageButton btn_men;
	private ImageButton btn_fem;
	private Spinner plan;
	private Spinner mstatus;
	private Spinner education;
	private Spinner income;
	private RoundedImageView imgprofile;
	/**
	 * Cached plan adapter, reused when setInfoOnScreen runs again on the same layout, for example
	 * after getProfile refills the fields.
	 */
	ArrayAdapter<String> adaptplan = null;
	/**
	 * Holds the running profile fetch and is cleared once a non-null response arrives.
	 */
	private AsyncRequest get_profile;
	/**
	 * Non-null while a save is in flight, so save starts no second request until the callback
	 * clears it.
	 */
	private AsyncRequest save_profile;
	
	private View view;

	/**
	 * Holds "M" or "F" once setInfoOnScreen or a gender button has run; while it is still empty,
	 * isFullFieldsUpdate rejects the form.
	 */
	private String genderSelected = "";
	/**
	 * Created lazily by the first showMessage call on the current layout.
	 */
	private ViewNotifications vNotif;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The retained instance keeps the pending requests across configuration changes, while the
		// views are inflated again here.
		setRetainInstance(true);
		// The adapter and the notification view belong to the views of this layout, so a new
		// layout gets new ones.
		adaptplan = null;
		vNotif = null;
		
		view = inflater.inflate(R.layout.fragment_profile, null);
		name = (EditText)view.findViewById(R.id.input_name);
		email = (EditText)view.findViewById(R.id.input_email);
		phone = (EditText)view.findViewById(R.id.input_number);
		age = (TextView)view.findViewById(R.id.input_age);
		plan = (Spinner)view.findViewById(R.id.input_plan);
		mstatus = (Spinner)view.findViewById(R.id.input_relation_status);
		education = (Spinner)view.findViewById(R.id.input_education);
		income = (Spinner)view.findViewById(R.id.input_income);
		imgprofile = (RoundedImageView)view.findViewById(R.id.img_profile_picture);
		
		// The stored user decides the path: local data is shown at once, and only a missing user
		// triggers a network fetch.
		UserProfile.loadUser(getActivity());
		if(UserProfile.existsUser()){
			setInfoOnScreen();
		}else{
			getProfile();
		}
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The title is set on attach, so it is in place before the views exist.
		updateTitle();
	}
    
	public void updateTitle(){
    	Util.setCustomTitle(getActivity(), getResources().getString(R.string.txt_menu_profile),true);
    }
	
	/**
	 * Requests the profile from the server and, on success, stores it in UserProfile before
	 * showing it, so later screens read the fetched values.
	 */
	private void getProfile(){
		get_profile=new AsyncRequest(URLHelper.baseurl+"getProfile.php", 
			new AsyncRequest.RESTCallback(){
				@Override
				public void receiveResponse(String response, Exception ex) {
					// The response can arrive after the fragment was detached; getString and
					// getResources need an attached activity, so the callback stops here.
					if(!isAdded()) {
						Log.e("FragmentProfile","RETURN !isAdded() GETPROFILE");
						return;
					}
					
					if(ex==null){
						try {
							if(response!=null){
								get_profile=null;
								JSONObject result = new JSONObject(response);
								// Only a codigo above 200 counts as success; any other value shows
								// the server error message.
								if(result.getInt("codigo")>200){
									JSONObject profileData = result.getJSONObject("profile");

									JSONObject userinfo = new JSONObject();
									// Each field falls back when Util.isNull reports the raw
									// string as null: text fields get an empty string, numeric ids
									// and age get 0, and gender gets "M". A missing key makes
									// getString throw JSONException, which ends in the server
									// error message.
									userinfo.put("name",(!Util.isNull(profileData.getString("nombre"))?profileData.getString("nombre"):""));
									userinfo.put("email",(!Util.isNull(profileData.getString("email"))?profileData.getString("email"):""));
									userinfo.put("phone",(!Util.isNull(profileData.getString("phone"))?profileData.getString("phone"):""));
									userinfo.put("plan",(!Util.isNull(profileData.getString("phone_plan"))?profileData.getString("phone_plan"):""));
									userinfo.put("birthday",(!Util.isNull(profileData.getString("fecha_nacimiento"))?profileData.getString("fecha_nacimiento"):""));
									userinfo.put("age",(!Util.isNull(profileData.getString("age"))?profileData.getInt("age"):0));
									userinfo.put("status",(!Util.isNull(profileData.getString("id_relationship_status"))?profileData.getInt("id_relationship_status"):0));
									userinfo.put("education",(!Util.isNull(profileData.getString("id_education"))?profileData.getInt("id_education"):0));
									userinfo.put("income",(!Util.isNull(profileData.getString("id_household_income"))?profileData.getInt("id_household_income"):0));
									userinfo.put("genere",(!Util.isNull(profileData.getString("sexo"))?profileData.getString("sexo"):"M"));
									// tipo is copied without a null fallback.
									userinfo.put("social",profileData.getString("tipo"));
									userinfo.put("zip_code",(!Util.isNull(profileData.getString("zip_code"))?profileData.getString("zip_code"):""));
									userinfo.put("img_url",(!Util.isNull(profileData.getString("photo_link"))?profileData.getString("photo_link"):""));
									userinfo.put("gps_adv",(!Util.isNull(profileData.getString("gps_adv"))?profileData.getInt("gps_adv"):0));
									
									// The profile is stored first because setInfoOnScreen reads
									// every value back from UserProfile, not from the JSON.
									UserProfile.UpdateProfile(userinfo);
									setInfoOnScreen();
								}else{
									showMessage(getString(R.string.notif_server_error),getResources().getColor(R.color.notif_red));
								}
								
							}else{
								showMessage(getString(R.string.notif_server_error),getResources().getColor(R.color.notif_red));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showMessage(getString(R.string.notif_server_error),getResources().getColor(R.color.notif_red));
						}
						
					}else{
						ex.printStackTrace();
						showMessage(getString(R.string.notif_internet_error),getResources().getColor(R.color.notif_red));
					}
					
				}

				@Override
				public void initRequest() {}

			});
		try {
			// The body carries only the token; if building it throws, the error is printed and no
			// request is sent.
			get_profile.setJsonInfo((new JSONObject()).put("token",UserProfile.getToken()).toString());
			get_profile.execute(RESTClient.RequestMethod.POST);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies UserProfile into the widgets, binds the four spinners, wires the date and gender
	 * listeners, and starts the photo download.
	 */
	private void setInfoOnScreen(){

		name.setText(UserProfile.getName());
		email.setText(UserProfile.getEmail());
		phone.setText(UserProfile.getPhone());
		age.setText(UserProfile.getBirthday());
		
		//spinner plan
		if(adaptplan==null && getActivity()!=null)
		{
			// The count omits the last string of the array. The index equal to getCount marks
			// "nothing chosen": setInfoOnScreen selects it for unknown values, and
			// isFullFieldsUpdate rejects it.
			adaptplan = new ArrayAdapter<String>(getActivity(),R.layout.spinner_item){

				@Override
				public int getCount() {
			        return(super.getCount()-1);
			    }
			};
			adaptplan.addAll(getActivity().getResources().getStringArray(R.array.plan));
		} 
		// Runs even for a cached adapter, so the drop-down layout is always set before binding.
		adaptplan.setDropDownViewResource(R.layout.spinner_drop_item);
		plan.setAdapter(adaptplan);
		// "L" selects 0 and "U" selects 1. Any other value, such as the empty default from
		// getProfile, selects position 2.
		int planselected = 2;
		if(UserProfile.getPlan().equalsIgnoreCase("L")){
			planselected = 0;
		}else if(UserProfile.getPlan().equalsIgnoreCase("U")){
			planselected = 1;
		}
		plan.setSelection((planselected>=0?planselected:adaptplan.getCount()));
		
		ArrayAdapter<String> mstatusadap = new ArrayAdapter<String>(getActivity(),R.layout.spinner_item){

			@Override
			public int getCount() {
		        return(super.getCount()-1);
		    }
		};
		mstatusadap.addAll(getActivity().getResources().getStringArray(R.array.relation));
		mstatusadap.setDropDownViewResource(R.layout.spinner_drop_item);
		mstatus.setAdapter(mstatusadap);
		// Stored ids are 1-based, while spinner positions are 0-based. For example, status 3
		// selects position 2, and the default 0 gives -1, which falls to the getCount index.
		int statusselected = UserProfile.getStatus()-1;
		mstatus.setSelection((statusselected>=0?statusselected:mstatusadap.getCount()));
	
		ArrayAdapter<String> eduadap = new ArrayAdapter<String>(getActivity(),R.layout.spinner_item){
			@Override
			public int getCount() {
		        return(super.getCount()-1);
		    }
		};
		eduadap.addAll(getActivity().getResources().getStringArray(R.array.education));
		eduadap.setDropDownViewResource(R.layout.spinner_drop_item);
		education.setAdapter(eduadap);
		int eduselected = UserProfile.getEducation()-1;
		education.setSelection((eduselected>=0?eduselected:eduadap.getCount()));
	
		ArrayAdapter<String> incomeadap = new ArrayAdapter<String>(getActivity(),R.layout.spinner_item){
			@Override
			public int getCount() {
		        return(super.getCount()-1);
		    }
		};
		incomeadap.addAll(getActivity().getResources().getStringArray(R.array.income));
		incomeadap.setDropDownViewResource(R.layout.spinner_drop_item);
		income.setAdapter(incomeadap);
		int incomeselected = UserProfile.getIncome()-1;
		income.setSelection((incomeselected>=0?incomeselected:incomeadap.getCount()));
		
		/**************age********************/
		age.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// The picker opens on today's date, not on the stored birthday.
				final Calendar c = Calendar.getInstance();
				int mYear = c.get(Calendar.YEAR);
				int mMonth = c.get(Calendar.MONTH);
				int mDay = c.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog dpd = new DatePickerDialog(getActivity(),
				        new DatePickerDialog.OnDateSetListener() {

				            @Override
				            public void onDateSet(DatePicker view, int year,
				                    int monthOfYear, int dayOfMonth) {
				                // DatePicker months start at 0, hence the +1. There is no zero
				                // padding, so March 7 1990 is written as 1990-3-7.
				                age.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
				            }
				        }, mYear, mMonth, mDay);
				dpd.show();
			}
		});
		
		//btn_gender
		btn_men = (ImageButton)view.findViewById(R.id.btn_men);
		btn_fem =(ImageButton)view.findViewById(R.id.btn_fem);
		btn_men.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_men.setImageResource(R.drawable.btn_men_press);
				btn_fem.setImageResource(R.drawable.btn_fem_normal);
				genderSelected="M";
			}
		});
		btn_fem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_men.setImageResource(R.drawable.btn_men_normal);
				btn_fem.setImageResource(R.drawable.btn_fem_press);
				genderSelected="F";
			}
		});
		
		// Any stored value other than "M", including an empty one, shows female as selected.
		if(UserProfile.getGenere().equals("M")){
			btn_men.setImageResource(R.drawable.btn_men_press);
			btn_fem.setImageResource(R.drawable.btn_fem_normal);
			genderSelected="M";
		}else{
			btn_men.setImageResource(R.drawable.btn_men_normal);
			btn_fem.setImageResource(R.drawable.btn_fem_press);
			genderSelected="F";
		}
		
		/***********set image url values************/
		new Thread(new Runnable(){
			Bitmap bmp;
			public void run() {
				try{
					URL url = new URL(UserProfile.getUrlImage());
					InputStream in = url.openConnection().getInputStream();
					bmp = BitmapFactory.decodeStream(in);
					in.close();
					// The fragment may have been detached while the download ran, in which case
					// the bitmap is dropped.
					if(getActivity()!=null)
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							imgprofile.setImageBitmap(bmp);
						}
					});
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
		}).start();
			
	}
	
	//set information
	public void save(){
		if(isFullFieldsUpdate()){
			if(save_profile==null){
				save_profile = new AsyncRequest(URLHelper.baseurl+"setProfile.php", 
						new AsyncRequest.RESTCallback(){
							@Override
							public void receiveResponse(String response, Exception ex) {
								
								// Cleared before the isAdded check, so a response that arrives
								// while detached still allows a later save.
								save_profile=null;
								if(!isAdded()) {
									Log.e("FragmentProfile","RETURN !isAdded() SETPROFILE");
									return;
								}
								
								if(ex==null){
									try {
										if(response!=null){
											JSONObject result = new JSONObject(response);
											if(result.getInt("codigo")>200){
												showMessage(getString(R.string.notif_success),getResources().getColor(R.color.notif_green));
												
												// The stored copy is rebuilt from the widgets as
												// they are when the response arrives, using the same
												// 1-based conversion as the request body.
												JSONObject userinfo = new JSONObject();
												userinfo.put("name", name.getText().toString());
												userinfo.put("email", email.getText().toString());
												userinfo.put("phone", phone.getText().toString());
												// Position 0 maps to "L", and every other position
												// maps to "U".
												userinfo.put("plan",(plan.getSelectedItemPosition()==0?"L":"U"));
												userinfo.put("birthday", age.getText().toString());
												userinfo.put("status", mstatus.getSelectedItemPosition()+1);
												userinfo.put("education", education.getSelectedItemPosition()+1);
												userinfo.put("income", income.getSelectedItemPosition()+1);
												userinfo.put("genere", genderSelected);
												userinfo.put("img_url",UserProfile.getUrlImage());
												
												UserProfile.UpdateProfile(userinfo);
											}else{
												showMessage(getString(R.string.notif_server_error),getResources().getColor(R.color.notif_red));	
											}
											
										}else{
											showMessage(getString(R.string.notif_server_error),getResources().getColor(R.color.notif_red));
										}
										
									} catch (JSONException e) {
										e.printStackTrace();
										showMessage(getString(R.string.notif_server_error),getResources().getColor(R.color.notif_red));
									}
									
								}else{
									ex.printStackTrace();
									showMessage(getString(R.string.notif_internet_error),getResources().getColor(R.color.notif_red));
								}
								
							}

							@Override
							public void initRequest() {}

						});
				try {
					// Keys follow the server's names; the three id fields are sent without the id_
					// prefix that the getProfile response uses.
					JSONObject request = new JSONObject();
				    request.put("nombre", name.getText().toString());
					request.put("email", email.getText().toString());
					request.put("sexo", genderSelected);
					request.put("phone", phone.getText().toString());
					request.put("phone_plan", (plan.getSelectedItemPosition()==0?"L":"U"));
					request.put("fecha_nacimiento",  age.getText().toString());
					// Positions are turned back into 1-based ids, for example position 0 is sent
					// as 1.
					request.put("relationship_status", mstatus.getSelectedItemPosition()+1);
					request.put("education",  education.getSelectedItemPosition()+1);
					request.put("household_income", income.getSelectedItemPosition()+1);
					request.put("photo_link",  UserProfile.getUrlImage());
					request.put("token",UserProfile.getToken());
					save_profile.setJsonInfo(request.toString());
					save_profile.execute(RESTClient.RequestMethod.POST);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Checks fields in a fixed order and stops at the first failure, so each call shows at most
	 * one message and returns false. It returns true only when every check passes.
	 */
	private boolean isFullFieldsUpdate(){
		boolean valid = false;
		
		if(name.getText().toString().length()<1){
			showMessage(getString(R.string.invalidUserName),getResources().getColor(R.color.notif_red));
		}else if(!Util.isEmailValid(email.getText().toString())){
			showMessage(getString(R.string.invalidEmail),getResources().getColor(R.color.notif_red));
		}else if(genderSelected.length()<1){
			showMessage(getString(R.string.invalidGender),getResources().getColor(R.color.notif_red));
		}else if(!Util.isNumeric(phone.getText().toString())){
			showMessage(getString(R.string.invalidPhoneDigits),getResources().getColor(R.color.notif_red));
		}else if(phone.getText().toString().length()<8||phone.getText().toString().length()>12){
			showMessage(getString(R.string.invalidPhone),getResources().getColor(R.color.notif_red));
		}else if(plan.getSelectedItemPosition()>=plan.getCount()){
			showMessage(getString(R.string.invalidPhonePlan),getResources().getColor(R.color.notif_red));
		}else if(!Util.isValidDate(age.getText().toString())){
			showMessage(getString(R.string.invalidBirthday),getResources().getColor(R.color.notif_red));
		}else if(mstatus.getSelectedItemPosition()>=mstatus.getCount()){
			showMessage(getString(R.string.invalidRelationship),getResources().getColor(R.color.notif_red));
		}else if(education.getSelectedItemPosition()>=education.getCount()){
			showMessage(getString(R.string.invalidEducation),getResources().getColor(R.color.notif_red));
		}else if(income.getSelectedItemPosition()>=income.getCount()){
			showMessage(getString(R.string.invalidHousehold),getResources().getColor(R.color.notif_red));
		}else{
			valid = true;
		}
		return valid;
	}
	
	/**
	 * Only shows messages while attached. The first call creates the notification view inside the
	 * layout's container frame, and later calls queue their message into that same view.
	 */
	private void showMessage(String message,int background){
		if(isAdded()){
			if(vNotif==null){
				vNotif = new ViewNotifications(getActivity(), new ViewNotifications.InfoMessage(message,background));
				FrameLayout frameCont = (FrameLayout)getView().findViewById(R.id.container);
				frameCont.addView(vNotif);
			}else{
				vNotif.addMessage(new ViewNotifications.InfoMessage(message,background));
			}
		}
	}

}
