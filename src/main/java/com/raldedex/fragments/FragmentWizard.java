/*
 * Drives one page of a profile setup wizard inside a pager, collecting gender, age and zip code on
 * page 0. onAttach binds the IPageStatus callback, onCreateView picks the layout from the
 * "position" argument and fills it from UserProfile, and every edit or gender tap calls blockme.
 * When the pager calls sendInfoPager, the page's views are validated and read into a JSON POST to
 * setProfile.php together with the token and wizard status. The response then drives
 * callback.completed or callback.fail, a stored wizard status and red notifications, so the view
 * must exist before sendInfoPager runs.
 */
package com.raldedex.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.raldedex.R;
import com.raldedex.UserProfile;
import com.raldedex.network.AsyncRequest;
import com.raldedex.network.RESTClient;
import com.raldedex.network.URLHelper;
import com.raldedex.utils.Util;
import com.raldedex.views.ViewNotifications;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentWizard extends FragmentPager implements View.OnClickListener {

	/**
	 * Keys for the birthday parts; the month is stored zero-based, as Calendar and
	 * DatePickerDialog use it.
	 */
	private static final String PREF_BIRTHDAY_YEAR = "PREF_BIRTHDAY_YEAR";
	private static final String PREF_BIRTHDAY_MONTH = "PREF_BIRTHDAY_MONTH";
	private static final String PREF_BIRTHDAY_DAY = "PREF_BIRTHDAY_DAY";

	private static final String PREFERENCES_WIZARD = "PREFERENCES_WIZARD";
	/**
	 * Set in onCreateView; loadArgsPageTwo and showDatePicker read it, so they depend on the view
	 * having been created.
	 */
	private SharedPreferences sp;

	private int minAge = 0;
	private int maxAge = 125;

	private String gender;

	/**
	 * Page index from the "position" argument; it selects the layout in onCreateView and the
	 * branch taken in onClick and sendInfoPager.
	 */
	private int mPagePosition;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The pager activity must implement IPageStatus; a failed cast is rethrown with the
			// activity's name in the message.
			callback = (IPageStatus) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " Debes implementar FragmentPager.IPageStatus");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = null;
		// A new layout needs a new notification view of its own.
		vNotif = null;

		sp = getActivity().getSharedPreferences(PREFERENCES_WIZARD, Context.MODE_PRIVATE);

		// Without arguments, or for any position but 0, no layout is inflated and null is
		// returned.
		Bundle args = getArguments();
		if (args != null) {

			UserProfile.loadUser(getActivity());
			mPagePosition = args.getInt("position");
			switch (mPagePosition) {
			case 0:
				v = inflater.inflate(R.layout.fragment_wiz_zero, null);
				loadArgsPageZero(v);

				break;

			}

		}
		return v;
	}

	/**
	 * Any scroll of the age picker calls blockme, as textWatcherListener does for any typing in a
	 * zip field.
	 */
	private NumberPicker.OnScrollListener onScrollListener() {
		return new NumberPicker.OnScrollListener() {

			@Override
			public void onScrollStateChange(NumberPicker view, int scrollState) {
				blockme();
			}
		};
	}

	private TextWatcher textWatcherListener() {
		return new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				blockme();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
	}

	private void loadArgsPageZero(View v) {
		ImageButton ibMan = (ImageButton) v.findViewById(R.id.ib_man0);
		ibMan.setOnClickListener(this);

		ImageButton ibWoman = (ImageButton) v.findViewById(R.id.ib_woman0);
		ibWoman.setOnClickListener(this);

		// Gender "M", in any case, shows the man button pressed; any other value shows the woman
		// button pressed.
		gender = UserProfile.getGenere();
		if (gender.equalsIgnoreCase("M")) {
			ibMan.setImageResource(R.drawable.btn_boy_press);
			ibWoman.setImageResource(R.drawable.btn_girl_normal);
		} else {
			ibMan.setImageResource(R.drawable.btn_boy);
			ibWoman.setImageResource(R.drawable.btn_girl_press);
		}

		// Age
		NumberPicker np = (NumberPicker) v.findViewById(R.id.numberPickerAge);
		np.setMinValue(Util.MIN_AGE);
		np.setMaxValue(Util.MAX_AGE);
		np.setWrapSelectorWheel(false);
		np.setOnScrollListener(onScrollListener());
		Util.setNumberPickerTextColor(np, Color.WHITE);

		int age = UserProfile.getAge();
		// A stored age outside Util.MIN_AGE to Util.MAX_AGE is replaced by minAge, which starts at
		// 0.
		if (Util.MIN_AGE <= age && age <= Util.MAX_AGE) {
			np.setValue(age);
		} else {
			np.setValue(minAge);
		}

		// Full Zip code
		String zipCode = UserProfile.getZipCode();
		EditText etZipCode = (EditText) v.findViewById(R.id.et_zipcode0);
		etZipCode.addTextChangedListener(textWatcherListener());

		// Only a five-character numeric zip is prefilled: "02139" is shown, while "2139" leaves
		// the field empty.
		if (Util.isNumeric(zipCode) && zipCode.length() == 5) {
			etZipCode.setText(zipCode);
		}

	}

	/**
	 * Same gender display as page zero, but on the ib_man and ib_woman buttons.
	 */
	private void loadArgsPageOne(View v) {
		ImageButton ibMan = (ImageButton) v.findViewById(R.id.ib_man);
		ibMan.setOnClickListener(this);

		ImageButton ibWoman = (ImageButton) v.findViewById(R.id.ib_woman);
		ibWoman.setOnClickListener(this);

		gender = UserProfile.getGenere();
		if (gender.equalsIgnoreCase("M")) {
			ibMan.setImageResource(R.drawable.btn_boy_press);
			ibWoman.setImageResource(R.drawable.btn_girl_normal);
		} else {
			ibMan.setImageResource(R.drawable.btn_boy);
			ibWoman.setImageResource(R.drawable.btn_girl_press);
		}
	}

	private void loadArgsPageTwo(View v) {
		String birthday = UserProfile.getBirthday();

		TextView tvFullBirthday = (TextView) v
				.findViewById(R.id.tv_full_birthday);
		tvFullBirthday.setOnClickListener(this);

		// An empty birthday leaves the stored parts untouched; a valid "yyyy-MM-dd" date is shown
		// and split into year, zero-based month and day for the picker, while an invalid one
		// commits an empty edit.
		if (!birthday.isEmpty()) {
			SharedPreferences.Editor editor = sp.edit();
			if (Util.isValidDate(birthday, "yyyy-MM-dd")
					&& birthday.length() > 4) {
				tvFullBirthday.setText(birthday);
				Calendar cal = Util.DateToCalendar(birthday, "yyyy-MM-dd");
				editor.putInt(PREF_BIRTHDAY_YEAR, cal.get(Calendar.YEAR));
				editor.putInt(PREF_BIRTHDAY_MONTH, cal.get(Calendar.MONTH));
				editor.putInt(PREF_BIRTHDAY_DAY, cal.get(Calendar.DAY_OF_MONTH));
			}
			editor.commit();
		}
	}

	private void loadArgsPageThree(View v) {
		String zipCode = UserProfile.getZipCode();
		int isGPSAdv = UserProfile.getGPSAdv();

		EditText etZipCode = (EditText) v.findViewById(R.id.et_zip_code);
		etZipCode.addTextChangedListener(textWatcherListener());

		if (Util.isNumeric(zipCode) && zipCode.length() == 5) {
			etZipCode.setText(zipCode);
		}

		// Any nonzero GPS setting turns the location switch on; zero leaves it as the layout sets
		// it.
		if (isGPSAdv != 0) {
			((Switch) v.findViewById(R.id.switch_location)).setChecked(true);
		}
	}

	/**
	 * Redraws the page-zero gender buttons from gender; it needs the fragment's view to exist.
	 */
	private void changeGenereRsrc() {
		ImageButton ibMan = (ImageButton) getView().findViewById(R.id.ib_man0);
		ImageButton ibWoman = (ImageButton) getView().findViewById(
				R.id.ib_woman0);

		if (gender.equalsIgnoreCase("M")) {
			ibMan.setImageResource(R.drawable.btn_boy_press);
			ibWoman.setImageResource(R.drawable.btn_girl_normal);
		} else {
			ibMan.setImageResource(R.drawable.btn_boy);
			ibWoman.setImageResource(R.drawable.btn_girl_press);
		}
	}

	@Override
	public void onClick(View v) {
		switch (mPagePosition) {
		case 0:
			blockme();
			// Any clicked view other than ib_man0 counts as "F", so a tap on ib_woman0 gives "F".
			gender = "F";
			if (v.getId() == R.id.ib_man0) {
				gender = "M";
			}
			changeGenereRsrc();
			break;
		}
	}

	private void showDatePicker(View v) {

		final TextView tv = (TextView) v;
		final Calendar cal = Calendar.getInstance();

		// Opens at the stored birthday, or at today when nothing is stored.
		int year = sp.getInt(PREF_BIRTHDAY_YEAR, cal.get(Calendar.YEAR));
		int month = sp.getInt(PREF_BIRTHDAY_MONTH, cal.get(Calendar.MONTH));
		int day = sp.getInt(PREF_BIRTHDAY_DAY, cal.get(Calendar.DAY_OF_MONTH));

		DatePickerDialog dpd = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						if (tv.getId() == R.id.tv_full_birthday) {
							blockme();
							// Month is shifted to one-based and not padded: 7 March 1990 arrives
							// as monthOfYear 2 and is shown as "1990-3-7", while the prefs keep 2.
							String date = year + "-" + (monthOfYear + 1) + "-"
									+ dayOfMonth;
							tv.setText(date);

						}

						// Update Prefs
						SharedPreferences.Editor editor = sp.edit();
						editor.putInt(PREF_BIRTHDAY_YEAR, year);
						editor.putInt(PREF_BIRTHDAY_MONTH, monthOfYear);
						editor.putInt(PREF_BIRTHDAY_DAY, dayOfMonth);
						editor.commit();
					}
				}, year, month, day);

		dpd.show();
	}

	@Override
	public void sendInfoPager() {
	}

	@Override
	public void sendInfoPager(final int wizardStatus) {

		Util.logd("isAdded " + isAdded());

		// Returns early when detached, since the request reads views and resources.
		if (!isAdded())
			return;

		// Only one request at a time: while asyncRequest is set, further calls do nothing until
		// the response arrives or resetRequest clears it.
		if (asyncRequest == null) {

			asyncRequest = new AsyncRequest(URLHelper.baseurl + "setProfile.php",
					new AsyncRequest.RESTCallback() {

						@Override
						public void receiveResponse(String response,
								Exception error) {

							// Cleared before the detached check, so a later sendInfoPager can send
							// again.
							asyncRequest = null;
							if (!isAdded()) {
								Log.e("FragmentWizard",
										"RETURN !isAdded() SETPROFILE");
								return;
							}

							// Every failure path calls callback.fail and shows a red notification:
							// server error for a low code, null body or bad JSON, internet error
							// when the request itself failed.
							if (error == null) {
								try {
									if (response != null) {
										JSONObject obj = new JSONObject(
												response);

										// A "codigo" above 200 counts as success;
										// callback.completed then sets the stored wizard status: 1
										// stores position plus 2 (page 0 gives 2), 0 stores the
										// position, and any other result shows a page error.
										if (obj.getInt("codigo") > 200) {

											isUnblocked = true;
											int res = callback.completed();

											if (res == 1) {
												UserProfile.saveWizardStatus(mPagePosition + 2);
											} else if (res == 0) {
												UserProfile.saveWizardStatus(mPagePosition);
											} else {
												showMessage(
														getString(R.string.notif_page_error),
														getResources()
																.getColor(
																		R.color.notif_red));
											}									
										} else {
											showMessage(
													getString(R.string.notif_server_error),
													getResources().getColor(
															R.color.notif_red));
											callback.fail();
										}
									} else {
										callback.fail();
										showMessage(
												getString(R.string.notif_server_error),
												getResources().getColor(
														R.color.notif_red));
									}
								} catch (JSONException e) {
									e.printStackTrace();
									callback.fail();
									showMessage(
											getString(R.string.notif_server_error),
											getResources().getColor(
													R.color.notif_red));
								}
							} else {
								error.printStackTrace();
								callback.fail();
								showMessage(
										getString(R.string.notif_internet_error),
										getResources().getColor(
												R.color.notif_red));
							}
						}

						@Override
						public void initRequest() {
							// Lets the pager know the request has started.
							callback.initRequest();
						}
					});
			try {
				JSONObject request = new JSONObject();
				// Stays 0 on any page but 0, so other pages send only the token and status 0.
				int updateWizStatus = 0;
				switch (mPagePosition) {
				case 0:
					if (gender != null && !gender.isEmpty()) {

						request.put("sexo", gender);

						NumberPicker np = (NumberPicker) getView()
								.findViewById(R.id.numberPickerAge);
						request.put("age", np.getValue());

						EditText etZipCode0 = (EditText) getView()
								.findViewById(R.id.et_zipcode0);
						String zipCode0 = etZipCode0.getText().toString();

						// An empty zip is allowed and sent empty; a non-empty one must be five
						// numeric characters, so "1234" or "12a45" stops the send.
						if (zipCode0.length() > 0
								&& (!Util.isNumeric(zipCode0) || zipCode0
										.length() != 5)) {
							showMessage(getString(R.string.invalidZipCode),
									getResources().getColor(R.color.notif_red));
							// Drops the request object already built and calls callback.fail, so
							// the next sendInfoPager creates a fresh one.
							resetRequest();
							return;
						}

						request.put("zip_code", zipCode0);

						updateWizStatus = wizardStatus;

					} else {
						showMessage(getString(R.string.invalidGender),
								getResources().getColor(R.color.notif_red));
						resetRequest();
						return;
					}
					break;
				}

				// Token and wizard status are added for every page.
				request.put("token", UserProfile.getToken());
				request.put("wizard_status", updateWizStatus);

				asyncRequest.setJsonInfo(request.toString());
				asyncRequest.execute(RESTClient.RequestMethod.POST);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Ends a send that failed validation: clears the single-request guard and tells the pager the
	 * step failed.
	 */
	private void resetRequest() {
		asyncRequest = null;
		callback.fail();
	}

	private ViewNotifications vNotif;

	/**
	 * The first message creates the notification view inside the RelativeLayout container; later
	 * ones are queued onto it. Nothing is shown once the fragment is detached.
	 */
	private void showMessage(String message, int background) {

		if (isAdded()) {
			if (vNotif == null) {
				vNotif = new ViewNotifications(getActivity(),
						new ViewNotifications.InfoMessage(message, background));
				RelativeLayout frameCont = (RelativeLayout) getView()
						.findViewById(R.id.container);
				frameCont.addView(vNotif);
			} else {
				vNotif.addMessage(new ViewNotifications.InfoMessage(message, background));
			}
		}
	}

}
