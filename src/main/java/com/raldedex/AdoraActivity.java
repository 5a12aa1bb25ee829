/*
 * Hosts the app's main screen: a side drawer of menu entries over a container whose fragments are
 * tracked by the inner AdoraFragmentManager as a back stack of tags. Drawer clicks arrive through
 * onClickAtPosition and reset that stack to one of five constant fragments. Constant fragments
 * have tags containing the conts_ prefix and are only hidden when left, while other fragments are
 * removed. Back presses pop the stack and, on a lone home entry, ask before closing. The first
 * location fix from GPSProvider starts a timer that posts the position with the user's token every
 * 15 seconds until a response code above 200 stops it, and failures appear in a notification view
 * inside the container.
 */
package com.raldedex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.raldedex.fragments.FragmentCharity;
import com.raldedex.fragments.FragmentHome;
import com.raldedex.fragments.FragmentInterest;
import com.raldedex.fragments.FragmentMenu;
import com.raldedex.fragments.FragmentProfileTabs;
import com.raldedex.fragments.FragmentSavedAds;
import com.raldedex.network.AsyncRequest;
import com.raldedex.network.RESTClient;
import com.raldedex.network.URLHelper;
import com.raldedex.utils.GPSProvider;
import com.raldedex.utils.Util;
import com.raldedex.views.ViewNotifications;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AdoraActivity extends FragmentActivity implements GPSProvider.GPSProviderListener,
		FragmentMenu.OnClickMenuSlideListener {

	/**
	 * Substring that marks a tag as constant: insert keeps such tags unchanged, and the stack
	 * hides these fragments instead of removing them.
	 */
	private static final String TAG_PREFIX_CONST = "conts_";
	public static final String TAG_FRAG_MENU = "conts_TAG_MENU";
	public static final String TAG_FRAG_HOME = "conts_TAG_HOME";
	public static final String TAG_FRAG_CHARITY = "conts_TAG_CHARITY";
	public static final String TAG_FRAG_PROFILE = "conts_TAG_PROFILE";
	public static final String TAG_FRAG_INTERESTS = "conts_TAG_INTERESTS";
	public static final String TAG_FRAG_SAVED = "conts_TAG_SAVED";
	/**
	 * These two tags lack the conts_ prefix, so insert gives them a counter suffix and popping
	 * removes their fragments rather than hiding them.
	 */
	public static final String TAG_FRAG_PROFILE_EDIT = "TAG_FRAG_PROFILE_EDIT";
	public static final String TAG_FRAG_PROFILE_MORE = "TAG_FRAG_PROFILE_MORE";

	private GPSProvider gps;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ViewNotifications vNotif;
	private Timer timer;

	/**
	 * Owns the tag stack for R.id.container; every fragment swap in this activity goes through it
	 * except the menu fragment.
	 */
	private AdoraFragmentManager cManager;
	Fragment acfrg;
	private FragmentMenu fragMenu;
	/**
	 * The home fragment created in onCreate; the drawer close callback and onKeyDown use it
	 * directly, not through the stack.
	 */
	private FragmentHome fragHome;

	/**
	 * Latest location upload; set when each timer tick builds a request and cleared when a
	 * response arrives.
	 */
	private AsyncRequest asyncSendLocation;

	String lastfrag = "profile";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adora);		
		
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

		// The user is loaded before the home fragment is added; the location upload later reads
		// its token through UserProfile.
		UserProfile.loadUser(this);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		Log.d("drawer", "" + mDrawerLayout);
		// Closing the drawer shows the home web view again, undoing the hideWebView call made by
		// onTouchMenu; both callbacks refresh the options menu.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.btn_menu_normal, R.string.app_name,
				R.string.drawer_close) {

			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				invalidateOptionsMenu();
				fragHome.showWebView();
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
		// Home goes in first as the bottom of the stack, giving tags [conts_TAG_HOME] and index 1.
		cManager = new AdoraFragmentManager(getSupportFragmentManager());

		fragHome = new FragmentHome();
		cManager.insert(fragHome,TAG_FRAG_HOME);
		
		fragMenu = new FragmentMenu();
		// The menu lives in its own container outside the tag stack, so back presses never pop it.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.menu, fragMenu).commit();
	}
	
	/**
	 * Hides the home web view when home is in the fragment manager; the drawer's close callback
	 * shows it again.
	 */
	public void onTouchMenu() {
		FragmentHome fragment = (FragmentHome) cManager
				.getConstantFragment(TAG_FRAG_HOME);
		if (fragment != null) {
			fragment.hideWebView();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home gets the first chance at every key; the default handling runs only when it returns
		// false or fragHome is null.
		return (fragHome != null && fragHome.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The tag stack exists only in memory and is not saved in the bundle, so after a restore
		// the activity starts over from SplashActivity and finishes this instance.
		startActivity(new Intent(getApplicationContext(), SplashActivity.class));
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The location uploads belong to this screen and end with it.
		if (timer != null)
			timer.cancel();
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
		FlurryAgent.setLogLevel(Log.VERBOSE);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
		// The provider is fetched once and reconnected on every start, paired with the disconnect
		// in onStop.
		if (gps == null)
			gps = GPSProvider.getInstance(this);
		gps.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		
		if (gps != null)
			gps.disconnect();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer icon with the drawer's restored open or closed state once onCreate has
		// finished.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes home button presses to open or close the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConnectedProvider() {

	}

	/**
	 * Only the first fix starts the timer, because timer is never set back to null; later fixes
	 * only log. The first upload runs 500 ms later and then every 15000 ms.
	 */
	@Override
	public void onLocationChangedProvider(final Location location) {
		Util.logd("location "+location.toString());
		if (timer == null){
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// The local keeps this request even if an earlier one's callback clears the field.
					final AsyncRequest request = asyncSendLocation = new AsyncRequest(URLHelper.baseurl+"setLastGps.php", new AsyncRequest.RESTCallback() {
						@Override
						public void receiveResponse(String response, Exception e) {
							if (e == null){
								if (response != null){
									try {
										// Cleared before parsing, so it is reset even when the
										// body is not valid JSON.
										asyncSendLocation = null;
										JSONObject result = new JSONObject(response);
										// A code above 200, e.g. 201, cancels and purges the timer
										// and clears the provider's listener, ending uploads. Any
										// code up to 200, e.g. 200, shows the server error and the
										// timer keeps running.
										if (result.getInt("codigo") > 200){
											timer.cancel();
											timer.purge();
											gps.setLocationListener(null);
										}else{
											showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));	
										}
									} catch (JSONException e1) {
										e1.printStackTrace();
										showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
									}
								}else{
									showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
								}
							}else{
								// A transport failure shows the internet error rather than the
								// server error.
								e.printStackTrace();
								showMessage(getString(R.string.notif_internet_error),getResources().getColor(R.color.notif_red));
							}
						}
						
						@Override
						public void initRequest() {	}
					});
					try {
						// The body is a JSON object with token, latitude and longitude; a
						// JSONException here skips only this tick.
						request.setJsonInfo(new JSONObject().put("token", UserProfile.getToken()).put("latitude", location.getLatitude())
								.put("longitude", location.getLongitude()).toString());
						request.execute(RESTClient.RequestMethod.POST);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, 500, 15000); // 15 segundos
		}
	}

	@Override
	public void onConnectionFailedProvider() {
	}
	
	/**
	 * The first message creates the notification view and adds it to the container; later messages
	 * are queued on that same view.
	 */
	private void showMessage(String error, int color){
		if (getApplicationContext() != null){
			if (vNotif == null) {
				vNotif = new ViewNotifications(this,
						new ViewNotifications.InfoMessage(error,color));
				FrameLayout frameCont = (FrameLayout) findViewById(R.id.container);
				frameCont.addView(vNotif);
			} else {
				vNotif.addMessage(new ViewNotifications.InfoMessage(error,color));
			}
		}
	}

	@Override
	public void onClickAtPosition(int position) {
		Util.logd("Menu position: " + position);
		mDrawerLayout.closeDrawers();
		// Drawer rows 0 to 4 map to the five constant fragments, each reset with clearFragments
		// true; any other position only closes the drawer.
		switch (position) {
		case 0:	// HOME
			cManager.insertConstantFragment(TAG_FRAG_HOME, true);
			break;
		case 1: // CHARITYS
			cManager.insertConstantFragment(TAG_FRAG_CHARITY, true);
			break;
		case 2: // PROFILE TAB
			cManager.insertConstantFragment(TAG_FRAG_PROFILE, true);
			break;
		case 3: // MY INTERESTS
			cManager.insertConstantFragment(TAG_FRAG_INTERESTS, true);
			break;
		case 4: // SAVED ADS
			cManager.insertConstantFragment(TAG_FRAG_SAVED, true);
			break;
		}
	}

	public void addFragmentToStack(String tag, Object object, Fragment fragmentTarget) {
		// Only the profile tag has an effect: it resets the stack to the profile fragment, as
		// drawer row 2 does.
		if (TAG_FRAG_PROFILE.equals(tag)){
			cManager.insertConstantFragment(TAG_FRAG_PROFILE, true);
		}
	}

	protected void showCloseDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getString(R.string.you_want_exit));
		alert.setCancelable(true);
		// The positive button finishes the activity; the negative one only dismisses, and since
		// the dialog is cancelable the back key dismisses it too.
		alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	@Override
	public void onBackPressed() {	
		// Never calls super, so back never finishes the activity directly; leaving goes through
		// the dialog removeLast shows for a lone home entry.
		cManager.removeLast();
	}

	/**
	 * Keeps the tags of fragments added to R.id.container in order from bottom to top. index is
	 * kept equal to tags.size() and the top tag is tags.get(index - 1); every method reads the
	 * stack through index, so the two must change together.
	 */
	private class AdoraFragmentManager {
		private FragmentManager manager;
		private ArrayList<String> tags;
		private int index;
		/**
		 * Suffix source for non-constant tags; it grows on every insert, constant or not.
		 */
		private int iFragmentCounter;

		public AdoraFragmentManager(FragmentManager fragmentManager) {
			manager = fragmentManager;
			tags = new ArrayList<String>();
			index = 0;
			iFragmentCounter = 0;
		}

		public boolean hasFragment(String tag) {
			Fragment fragment = manager.findFragmentByTag(tag);
			return (fragment != null);
		}

		/**
		 * Shows an existing fragment and pushes its tag; the tag must already be in the manager,
		 * as the result is not checked for null. With clearOthers the stack resets first, so
		 * [home, charity, x_5] with PROFILE becomes [home, profile] and index 2, while HOME gives
		 * [home]. Home is always pushed below any other tag.
		 */
		public void showConstantFragment(String tag, boolean clearOthers) {
			Fragment fragment = manager.findFragmentByTag(tag);
			
			if (clearOthers){
				tags.clear();
				index = 0;
			}
			
			if (!tag.equalsIgnoreCase(TAG_FRAG_HOME)){
				tags.add(TAG_FRAG_HOME);
				index ++;
			}
			
			tags.add(tag);
			index ++;
			
			manager.beginTransaction().show(fragment).commit();
		}
		
		/**
		 * Adds a fragment on top and pushes its tag. Tags containing conts_ are kept as given;
		 * others get the counter, so TAG_FRAG_PROFILE_EDIT inserted when the counter is 2 becomes
		 * TAG_FRAG_PROFILE_EDIT_2.
		 */
		public void insert(Fragment _fragment, String _prefix) {
			String fragmentTag = null; 
			if (_prefix.contains(TAG_PREFIX_CONST)){
				fragmentTag = _prefix;
			}else{
				fragmentTag = _prefix + "_" + iFragmentCounter;
			}
			Util.logi("New fragment tag" + fragmentTag);
			
			
			Fragment lastFragment = null;
			tags.add(fragmentTag);
			if (tags.size() > 1) {
				lastFragment = manager.findFragmentByTag(tags.get(index - 1));
				// The list already holds the new tag here, so reaching 60 entries drops the bottom
				// one (hidden if constant, removed otherwise) and the stack stays at 59; the
				// index-- below offsets the index++ that follows.
				if (tags.size() < 60) {
					manager.beginTransaction().add(R.id.container, _fragment, fragmentTag).commit();
				} else {
					Fragment firstFragment = manager.findFragmentByTag(tags.get(0));
					if (firstFragment.getTag().contains(TAG_PREFIX_CONST)) {
						manager.beginTransaction().hide(firstFragment).commit();
					} else {
						manager.beginTransaction().remove(firstFragment).commit();
					}
					tags.remove(0);
					manager.beginTransaction().add(R.id.container, _fragment, fragmentTag).commit();
					index--;
				}
			} else {
				manager.beginTransaction().add(R.id.container, _fragment, fragmentTag).commit();
			}
			index++;
			iFragmentCounter++;
		}
		
		/**
		 * On an empty stack tags.get(-1) throws IndexOutOfBoundsException.
		 */
		public Fragment getLastFragment(){
			return getSupportFragmentManager().findFragmentByTag(tags.get(tags.size() -1));
		}

		public void removeLast() {
			
			// A lone home entry asks whether to exit instead of popping; with an empty stack
			// nothing happens.
			if (tags.size() == 1 && tags.get(index - 1).equalsIgnoreCase(TAG_FRAG_HOME)){
				showCloseDialog();
			} else if (tags.size() > 0) {
				manager = getSupportFragmentManager();
				Util.logd("AppMayor que 0: Fragment a eliminar: " + tags.get(index - 1));
				Fragment lastFragment = manager.findFragmentByTag(tags.get(index - 1));
				Util.logi("Tags: "+tags.size());
				if (tags.size() > 1) {
					Util.logd("AppMayor que 1: index: " + index);
					// The entry beneath is shown before the top is hidden or removed; the title is
					// picked by class name for home and FragmentResume and is otherwise left
					// unchanged.
					Fragment newLastFragment = manager.findFragmentByTag(tags.get(index - 2));
					manager.beginTransaction().show(newLastFragment).commit();
					String classFragment = newLastFragment.getClass().toString();
					if (classFragment.contains("FragmentHome")) {
						setTitle(getResources().getString(R.string.txt_menu_home));
					}
					if (classFragment.contains("FragmentResume")) {
						setTitle(getResources().getString(R.string.txt_menu_profile));
					}
				}
				// Constant fragments are only hidden so drawer selection can show them again;
				// others are removed from the manager.
				if (lastFragment.getTag().contains(TAG_PREFIX_CONST)) {
					Util.logi("Escondiendo a :" + lastFragment.getTag());
					manager.beginTransaction().hide(lastFragment).commit();
				} else {
					Util.loge("Borrado: " + lastFragment.getTag());
					manager.beginTransaction().remove(lastFragment).commit();
				}
				// Removes by position, the top of the stack, not by value.
				tags.remove(index - 1);
				index--;
				
				// Esto es para que no nos vayamos de largo...
				if (tags.size() == 0 && hasFragment(TAG_FRAG_HOME)) {
					showConstantFragment(TAG_FRAG_HOME, true);
				}
			}
		}

		/**
		 * Resets navigation to one constant fragment. With clearFragments, constant fragments on
		 * the stack are hidden and all others removed and untagged. The target is then shown,
		 * rebuilding the stack as [home, target], or inserted on top of the remaining constant
		 * tags if it does not exist yet. Without clearFragments, only the current top is hidden,
		 * and only when the stack holds more than one entry.
		 */
		public void insertConstantFragment(String fragmentToKeep, boolean clearFragments) {
			Util.loge("LLamando a: removeTemporalFragments: tags size: "+tags.size());
			ArrayList<String> tagsToRemove = new ArrayList<String>();
			Fragment fragmentToRemove;
			if (clearFragments) {				
				// Ocultamos todos los fragments constantes
				for (String tag : tags) {
					if (tag.contains(TAG_PREFIX_CONST)) {
						Fragment fragmentToHide = manager.findFragmentByTag(tag);
						manager.beginTransaction().hide(fragmentToHide).commit();
					}
				}

				// Eliminamos todos los fragments que no sean constantes
				for (String tag : tags) {
					if (!tag.contains(TAG_PREFIX_CONST)) {
						Util.logi("AppFragment " + tag + " eliminado.");
						fragmentToRemove = manager.findFragmentByTag(tag);
						manager.beginTransaction().remove(fragmentToRemove).commit();
						tagsToRemove.add(tag);
					}
				}

				// Borramos de registro a los tags de los fragments eliminados
				for (String tag : tagsToRemove) {
					tags.remove(tag);
					index--;
				}
			} else {
				if (tags.size() > 1) {
					Fragment lastFragment = manager.findFragmentByTag(tags
							.get(index - 1));
					manager.beginTransaction().hide(lastFragment).commit();
				}
			}

			// Insertamos el Fragment Constante. Si ya existe lo muestra.
			if (fragmentToKeep.equals(TAG_FRAG_HOME)) {
				if (!hasFragment(TAG_FRAG_HOME)) {
					Util.logi("Inserting new constant fragment home");
					insert(new FragmentHome(), TAG_FRAG_HOME);
				} else {
					Util.logi("Showing constant fragment home");
					showConstantFragment(TAG_FRAG_HOME, clearFragments);
				}
			} else if (fragmentToKeep.equals(TAG_FRAG_CHARITY)) {
				if (!cManager.hasFragment(TAG_FRAG_CHARITY)) {
					Util.logi("Inserting new constant fragment charitys");
					cManager.insert(new FragmentCharity(), TAG_FRAG_CHARITY);
				} else {
					Util.logi("Showing constant fragment charitys");
					cManager.showConstantFragment(TAG_FRAG_CHARITY, clearFragments);
				}
			} else if (fragmentToKeep.equals(TAG_FRAG_PROFILE)) {
				if (!cManager.hasFragment(TAG_FRAG_PROFILE)) {
					Util.logi("Inserting new constant fragment profile");
					cManager.insert(new FragmentProfileTabs(), TAG_FRAG_PROFILE);
				} else {
					Util.logi("Showing constant fragment profile");
					cManager.showConstantFragment(TAG_FRAG_PROFILE, clearFragments);
				}
			} else if (fragmentToKeep.equals(TAG_FRAG_INTERESTS)) {
				if (!cManager.hasFragment(TAG_FRAG_INTERESTS)) {
					Util.logi("Inserting new constant fragment interests");
					cManager.insert(new FragmentInterest(), TAG_FRAG_INTERESTS);
				} else {
					Util.logi("Showing constant fragment interests");
					cManager.showConstantFragment(TAG_FRAG_INTERESTS, clearFragments);
				}
			} else if (fragmentToKeep.equals(TAG_FRAG_SAVED)) {
				if (!cManager.hasFragment(TAG_FRAG_SAVED)) {
					Util.logi("Inserting new constant fragment Saved");
					cManager.insert(new FragmentSavedAds(), TAG_FRAG_SAVED);
				} else {
					Util.logi("Showing constant fragment Saved");
					cManager.showConstantFragment(TAG_FRAG_SAVED, clearFragments);
				}
			} else {
				// Reached for any tag other than the five constants; by then the stack has already
				// been cleared or its top hidden.
				Util.loge("Error on removeTemporalFragments: Could not get wich constant fragment to add.");
			}
			
			Util.logi("Tags: "+tags.size());
			Util.logi("Index: "+index);

		}
		
		/**
		 * Returns null when no fragment with this tag has been added.
		 */
		public Fragment getConstantFragment(String tag){
			return manager.findFragmentByTag(tag);
		}
	}

	public void changeNameMenu() {
		// The menu is outside the tag stack, so its refresh goes straight through fragMenu.
		fragMenu.updateInfo();
		
	}
}
