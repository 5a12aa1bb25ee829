/*
 * Lets the signed-in user edit a stored profile: it fills name, last name, email, gender and
 * birthday from UserProfile, validates the edits, posts them to the server, and on success writes
 * them back into UserProfile. The birthday is either a year only or a full date, and the switch
 * decides which text view supplies it. The last loaded or picked birthday parts are kept in a
 * private SharedPreferences file so each picker reopens on that value. The fields are assigned in
 * onCreateView, so save and the pickers depend on it having run first.
 */
package com.raldedex.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.raldedex.R;
import com.raldedex.UserProfile;
import com.raldedex.network.AsyncRequest;
import com.raldedex.network.RESTClient;
import com.raldedex.network.URLHelper;
import com.raldedex.utils.RoundedImageView;
import com.raldedex.utils.Util;
import com.raldedex.views.ViewNotifications;
import com.squareup.picasso.Picasso;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProfileEdit extends Fragment implements View.OnClickListener {

	/**
	 * Name of the preferences file. The three keys below hold the birthday's year, zero-based
	 * month (as Calendar and DatePicker use) and day of month, which seed the pickers.
	 */
	private static final String PREFERENCES_EDIT = "PREFERENCES_EDIT";
	private static final String PREF_BIRTHDAY_YEAR = "PREF_BIRTHDAY_YEAR";
	private static final String PREF_BIRTHDAY_MONTH = "PREF_BIRTHDAY_MONTH";
	private static final String PREF_BIRTHDAY_DAY = "PREF_BIRTHDAY_DAY";
	
	private SharedPreferences sp;

	private NumberPicker agePicker;
	private View mLoginStatusView;
	private View mScrollView;
	private RoundedImageView imgprofile;
	private EditText name;
	private EditText lastName;
	private EditText email;
	private ImageButton btnBoy;
	private ImageButton btnGirl;
	private TextView tvFullBirthday;
	private TextView tvYear;
	private Switch swithBirthday;

	/**
	 * Holds "M" or "F". It is set in setInfoOnScreen from the profile, changed by the gender
	 * buttons, and sent as "sexo" and stored locally as "genere".
	 */
	private String genderSelected;

	/**
	 * Non-null while a save request is pending, so save starts no second request; the response
	 * callback resets it to null.
	 */
	private AsyncRequest saveProfile;


	/**
	 * Created on the first message, then reused, so later messages are queued on the same view.
	 */
	private ViewNotifications vNotif;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_edit,null);
		sp = getActivity().getSharedPreferences(PREFERENCES_EDIT, Context.MODE_PRIVATE);
		mLoginStatusView = view.findViewById(R.id.login_status);
		mScrollView = view.findViewById(R.id.scroll_view);

		// Must run before the UserProfile getters below and in setInfoOnScreen read the stored
		// values.
		UserProfile.loadUser(getActivity());
		imgprofile = (RoundedImageView) view.findViewById(R.id.img_profile_picture);
		name = (EditText) view.findViewById(R.id.input_name);
		lastName = (EditText) view.findViewById(R.id.input_last_name);
		email = (EditText) view.findViewById(R.id.input_email);
		btnBoy = (ImageButton) view.findViewById(R.id.ib_man);
		btnGirl = (ImageButton) view.findViewById(R.id.ib_woman);
		
		String birthday = UserProfile.getBirthday();

		tvYear = (TextView) view.findViewById(R.id.tv_year);
		tvYear.setOnClickListener(this);
		
		tvFullBirthday = (TextView) view.findViewById(R.id.tv_full_birthday);
		tvFullBirthday.setOnClickListener(this);

		// Checked: full date of birth; unchecked: year only
		swithBirthday = (Switch) view.findViewById(R.id.switch_birthday);
		// Enabling one birthday view disables and clears the other, so only one text can feed the
		// date sent by save. setChecked calls below reach this listener only when the state
		// actually changes.
		swithBirthday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Util.hideFocusView(getActivity());
				if(isChecked){
					tvFullBirthday.setEnabled(true);
					tvYear.setEnabled(false);
					tvYear.setText("");
				} else {
					tvFullBirthday.setEnabled(false);
					tvFullBirthday.setText("");
					tvYear.setEnabled(true);
				}
			}
		});
		
		// A four-character value that is valid as "yyyy" selects year-only mode. A longer value
		// valid as "yyyy-MM-dd" selects full-date mode. An empty birthday leaves the stored
		// preferences from earlier runs unchanged.
		if (!birthday.isEmpty()) {
			
			SharedPreferences.Editor editor = sp.edit();
			
			if (Util.isValidDate(birthday, "yyyy") && birthday.length() == 4) {
				tvYear.setText(birthday);
				tvFullBirthday.setEnabled(false);
				swithBirthday.setChecked(false);
				Calendar cal = Util.DateToCalendar(birthday, "yyyy");
				
				// Stores the smaller of the parsed number and the year read back from the
				// Calendar.
				editor.putInt(PREF_BIRTHDAY_YEAR, (Integer.parseInt(birthday) > cal.get(Calendar.YEAR)) ? cal.get(Calendar.YEAR) : Integer.parseInt(birthday));
				
			} else if (Util.isValidDate(birthday, "yyyy-MM-dd") && birthday.length() > 4) {
				tvFullBirthday.setText(birthday);
				swithBirthday.setChecked(true);
				tvYear.setEnabled(false);
				
				Calendar cal = Util.DateToCalendar(birthday, "yyyy-MM-dd");
				
				editor.putInt(PREF_BIRTHDAY_YEAR, cal.get(Calendar.YEAR));
				editor.putInt(PREF_BIRTHDAY_MONTH, cal.get(Calendar.MONTH));
				editor.putInt(PREF_BIRTHDAY_DAY, cal.get(Calendar.DAY_OF_MONTH));
			}
			
			// commit writes synchronously, so the pickers see these values as soon as the view is
			// shown.
			editor.commit();
		}

		// Without this, onCreateOptionsMenu is not called and the save action never appears.
		setHasOptionsMenu(true);
		setInfoOnScreen();
		return view;
	}



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.adora, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The save action runs validation and the request; any other item is left to the
		// superclass.
		case R.id.action_save:
			save();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setInfoOnScreen() {

		// Picasso loads the picture asynchronously, showing bg_foto while loading and if the load
		// fails.
		Picasso.with(getActivity()).load(UserProfile.getUrlImage())
				.placeholder(getResources().getDrawable(R.drawable.bg_foto))
				.error(getResources().getDrawable(R.drawable.bg_foto))
				.into(imgprofile);
		
		
		name.setText(UserProfile.getName());
		lastName.setText(UserProfile.getLastName());
		email.setText(UserProfile.getEmail());

		// Each button shows itself pressed and the other normal, keeping the two images and
		// genderSelected in step.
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

		// Any value other than "M" preselects "F", so genderSelected ends as "M" or "F" here.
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
		// Hides the keyboard before a picker dialog opens.
		Util.hideFocusView(getActivity());
		switch (v.getId()) {
		case R.id.tv_full_birthday:
			showDatePicker(v);
			break;
		case R.id.tv_year:
			showNumberPicker(v);
			break;
		default:
			break;
		}
	}

	/**
	 * Nothing is sent unless isFullFieldsUpdate passes. A tap while a request is pending does
	 * nothing.
	 */
	public void save() {
		if (isFullFieldsUpdate()) {
			if (saveProfile == null) {
				saveProfile = new AsyncRequest(URLHelper.baseurl + "setProfile.php", getActivity().getApplicationContext(), new AsyncRequest.RESTCallback() {

					@Override
					public void receiveResponse(String response, Exception e) {
						// Cleared before the isAdded check, so a later save can still start after
						// a response arrives while detached.
						saveProfile = null;
						if (!isAdded()) {
							Log.e("FragmentProfileEdit", "RETURN !isAdded() SETPROFILE");
							return;
						}

						if (e == null) {
							try {
								if (response != null) {
									JSONObject jon = new JSONObject(response);
									int code = jon.getInt("codigo");
									// Only a "codigo" above 200 counts as success. For example,
									// 201 shows the success notice, while 200 shows the server
									// error.
									if (code > 200) {
										
										// The date is read again from the views when the response
										// arrives, so it reflects their state at that moment, not
										// at send time.
										String date = tvYear.getText().toString();
										if(swithBirthday.isChecked()){
											date = tvFullBirthday.getText().toString();
										}
										
										showMessage(getString(R.string.notif_success), getResources().getColor(R.color.notif_green));
										JSONObject userinfo = new JSONObject();
										userinfo.put("name", name.getText().toString());
										userinfo.put("last_name", lastName.getText().toString());
										userinfo.put("email", email.getText().toString());
										userinfo.put("genere", genderSelected);
										userinfo.put("birthday", date);

										// The local profile changes only after the server reports
										// success, with English keys unlike the request body.
										UserProfile.UpdateProfile(userinfo);
									} else {
										showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
									}
								} else {
									showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
								showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
							}

						} else {
							// A non-null exception means the request itself failed, reported as an
							// internet error rather than a server error.
							e.printStackTrace();
							showMessage(getString(R.string.notif_internet_error), getResources().getColor(R.color.notif_red));
						}
					}

					@Override
					public void initRequest() {
					}
				});

				try {
					
					// The same choice as in isFullFieldsUpdate: full-date text when the switch is
					// on, else the year text.
					String date = tvYear.getText().toString();
					if(swithBirthday.isChecked()){
						date = tvFullBirthday.getText().toString();
					}
					
					JSONObject request = new JSONObject();
					request.put("nombre", name.getText().toString());
					request.put("apellido_paterno", lastName.getText().toString());
					request.put("email", email.getText().toString());
					request.put("sexo", genderSelected);
					request.put("fecha_nacimiento", date);
					request.put("token", UserProfile.getToken());

					// The JSON body must be set before execute starts the POST.
					saveProfile.setJsonInfo(request.toString());
					saveProfile.execute(RESTClient.RequestMethod.POST);

				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}
		}
	}

	/**
	 * Checks run in order and stop at the first failure, showing its message. Name and last name
	 * only need one character. The birthday format checked follows the switch.
	 */
	private boolean isFullFieldsUpdate() {
		if (name.getText().toString().length()< 1) {
			showMessage(getString(R.string.invalidUserName), getResources().getColor(R.color.notif_red));
			return false;
		} else if (lastName.getText().toString().length()< 1) {
			showMessage(getString(R.string.invalidUserLastName), getResources().getColor(R.color.notif_red));
			return false;
		} else if (!Util.isEmailValid(email.getText().toString())) {
			showMessage(getString(R.string.invalidEmail), getResources().getColor(R.color.notif_red));
			return false;
		} else if (genderSelected.length() < 1) {
			showMessage(getString(R.string.invalidGender), getResources().getColor(R.color.notif_red));
			return false;
		} else {
			
			String date = tvYear.getText().toString();
			if(swithBirthday.isChecked()){
				date = tvFullBirthday.getText().toString();
			}
			
			if (!Util.isValidDate(date, (swithBirthday.isChecked()) ? "yyyy-MM-dd" : "yyyy")) {
				showMessage(getString(R.string.invalidBirthday), getResources().getColor(R.color.notif_red));
				return false;
			}
		}
		return true;
	}

	private void showNumberPicker(View v) {
		final TextView tv = (TextView) v;
		Calendar cal = Calendar.getInstance();
		// Starts from the stored year, or the current year when none is stored. A stored year
		// later than the current one is clamped down, so the picker never opens in the future.
		int year = sp.getInt(PREF_BIRTHDAY_YEAR, cal.get(Calendar.YEAR));
		
		DialogFragmentPicker.OnDialogPickerNumber o = new DialogFragmentPicker.OnDialogPickerNumber() {

			@Override
			public void onValueChange(int newVal) {
				// Only the year view accepts the value; it also stores it for the next opening.
				if (tv.getId() == R.id.tv_year) {
					tv.setText(String.valueOf(newVal));

					SharedPreferences.Editor editor = sp.edit();
					editor.putInt(PREF_BIRTHDAY_YEAR, newVal);
					editor.commit();
				}
			}
		};

		if(year > cal.get(Calendar.YEAR))
			year = cal.get(Calendar.YEAR);
		
		DialogFragmentPicker picker = DialogFragmentPicker.newInstance(o, year);
		picker.show(getActivity().getSupportFragmentManager(), "TAG");
	}
	
	private void showDatePicker(View v) {
		final TextView tv = (TextView) v;
		Calendar cal = Calendar.getInstance();
		// Each part falls back to today's value when not stored; the month stays zero-based, as
		// DatePickerDialog expects.
		int year = sp.getInt(PREF_BIRTHDAY_YEAR, cal.get(Calendar.YEAR));
		int month = sp.getInt(PREF_BIRTHDAY_MONTH, cal.get(Calendar.MONTH));
		int day = sp.getInt(PREF_BIRTHDAY_DAY, cal.get(Calendar.DAY_OF_MONTH));
		
		DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
		        @Override
		        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		        	// Starts as the year alone, which is kept only if the view is not the
		        	// full-birthday view.
		        	String date = String.valueOf(year);
		        	if(tv.getId() == R.id.tv_full_birthday){
		        		// The month is shifted to one-based and nothing is zero-padded, so 3 March
		        		// 1990 becomes "1990-3-3".
		        		date = year + "-" + (monthOfYear+1) + "-" + dayOfMonth;
		        	}
		            tv.setText(date);
		            SharedPreferences.Editor editor = sp.edit();
					// Stores the dialog's raw zero-based month, so the next dialog reopens on the
					// same date.
					editor.putInt(PREF_BIRTHDAY_YEAR, year);
					editor.putInt(PREF_BIRTHDAY_MONTH, monthOfYear);
					editor.putInt(PREF_BIRTHDAY_DAY, dayOfMonth);
					editor.commit();
		        }
		}, year, month, day);
		
		dpd.show();
	}

	/**
	 * Does nothing when detached, since getView and the container would be unavailable.
	 */
	private void showMessage(String message, int background) {
		if (isAdded()) {
			if (vNotif == null) {
				vNotif = new ViewNotifications(getActivity(), new ViewNotifications.InfoMessage(message, background));
				FrameLayout frameCont = (FrameLayout) getView().findViewById(R.id.container);
				frameCont.addView(vNotif);
			} else {
				vNotif.addMessage(new ViewNotifications.InfoMessage(message, background));
			}
		}
	}



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The title is set on attach and again each time the fragment is shown after being hidden.
		updateTitle();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			updateTitle();
		}
	}

	public void updateTitle() {
		// Needs an attached activity; getActivity is used directly.
		getActivity().setTitle(getResources().getString(R.string.txt_title_profile_edit));
	}
}
