/*
 * Shows the user's saved ads in a grid, read from the JSON string held by UserProfile rather than
 * fetched here. getSavedAds parses that string, showSavedAdsList copies each object of its
 * "sponsor" array into SavedAdapter's list, and SavedAdapter draws one row per object, loading its
 * image and flipping its "selected" flag on tap. The adapter's list and its JSON objects are
 * shared state: row clicks change the objects in place and then redraw the grid. The fragment runs
 * inside a pager when its arguments hold "position"; otherwise it sets the activity title and
 * options menu itself.
 */
package com.raldedex.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedex.R;
import com.raldedex.UserProfile;
import com.raldedex.network.AsyncRequest;
import com.raldedex.views.ViewNotifications;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSavedAds extends FragmentPager {
	private View view;
	private ImageView imageBG;
	private GridView saved_ads;
	private ImageView btn;
	private View mLoginStatusView;
	/**
	 * Content layout that showRetryView hides and hideRetryView shows, always the opposite of
	 * mRetryView.
	 */
	private View mLinearLayout;
	private View mRetryView;
	

	/**
	 * Created once and kept by the retained instance, so rows loaded earlier survive view
	 * recreation until the next reload.
	 */
	private SavedAdapter adapter = null;

	/**
	 * When null, onCreateView rebuilds the list from the profile; otherwise it only redraws the
	 * grid.
	 */
	private AsyncRequest getsavedads = null;

	private ImageView btnclose;
	private FrameLayout layoutdescrip;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The retained instance keeps adapter and getsavedads across configuration changes, so a
		// recreated view reuses the same list.
		setRetainInstance(true);
		// A new layout needs a new notification view of its own.
		vNotif = null;

		view = inflater.inflate(R.layout.fragment_saved_ads, null);
		mRetryView = view.findViewById(R.id.retry_view);
		
		Button retry = (Button) mRetryView.findViewById(R.id.button_retry);
		retry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rebuilds the list from the profile string; no network call is made here.
				getSavedAds();

			}
		});

		mLoginStatusView = view.findViewById(R.id.login_status);
		mLinearLayout = view.findViewById(R.id.linearlayout1);

		saved_ads = (GridView) view.findViewById(R.id.interest);
        btnclose = (ImageView) view.findViewById(R.id.btnclose);
        btnclose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				layoutdescrip.setVisibility(View.GONE);
			}
		});
        layoutdescrip = (FrameLayout) view.findViewById(R.id.layoutdescrip);
       
		// Loads the stored profile first, because getSavedAds reads UserProfile.getAdvs().
		UserProfile.loadUser(getActivity());
		if (adapter == null) {
			adapter = new SavedAdapter();
		}

		saved_ads.setAdapter(adapter);

		if (getsavedads == null) {
			getSavedAds();
		} else {
			saved_ads.invalidateViews();
			
		}
		
		// Seeds the comparison so the first onScroll callback, still at the same position, does
		// not hide the keyboard.
		myLastVisiblePos=saved_ads.getFirstVisiblePosition();
		
		// Hide the soft keyboard whenever the grid is scrolled
		saved_ads.setOnScrollListener(new AbsListView.OnScrollListener() {
		    
		    @Override
		    public void onScrollStateChanged(AbsListView arg0, int arg1) { }
		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		        final int currentFirstVisPos = view.getFirstVisiblePosition();
		        // Any change of the first visible row, up or down, hides the keyboard; for example
		        // a move from row 3 to row 4 or to row 2 both call onClickAway.
		        if(currentFirstVisPos>myLastVisiblePos)
		        {
		        	Log.e("aqui ocultp", "yes");
		        	onClickAway();
		        }
		        if(currentFirstVisPos<myLastVisiblePos)
		        {
		        	Log.e("aqui ocultp", "yes");
		        	onClickAway();
		        }
		        myLastVisiblePos = currentFirstVisPos;
		    }
		});



		return view;
	}
	/**
	 * First visible grid position from the last onScroll callback.
	 */
	int myLastVisiblePos;
	/**
	 * Maps the shared list of ad JSON objects to grid rows; row views are recycled, so getView
	 * resets every view it touches.
	 */
	private class SavedAdapter extends BaseAdapter {

		public ArrayList<JSONObject> savedAdsList = new ArrayList<JSONObject>();

		public SavedAdapter() {

		}

		@Override
		public int getCount() {
			return savedAdsList.size();
		}

		@Override
		public Object getItem(int index) {
			return savedAdsList.get(index);
		}

		@Override
		public long getItemId(int index) {
			// Falls back to 0 when the object has no integer "id_interest", so all such rows
			// report the same id.
			long id = 0;

			try {
				id = savedAdsList.get(index).getInt("id_interest");
			} catch (Exception e) {
				e.printStackTrace();
			}

			return id;
		}

		@Override
		public View getView(int index, View view, ViewGroup rootview) {

			// Inflates a new row only when no recycled one is passed in.
			if (view == null) {
				LayoutInflater vi = getActivity().getLayoutInflater();
				view = vi.inflate(R.layout.row_saved_ads, null);
			}

			try {
				final JSONObject obj = savedAdsList.get(index);
				TextView name = (TextView) view
						.findViewById(R.id.interest_name);
				
				// Each row keeps its own button, for its click listener below.
				final ImageView btn = (ImageView) view
						.findViewById(R.id.btn_interest_select);
				btn.setVisibility(View.INVISIBLE);

				FrameLayout lyout = (FrameLayout) view
						.findViewById(R.id.frameRowInterest);
				final ImageView imageBG=(ImageView) view
						.findViewById(R.id.imageBG);
				imageBG.setAdjustViewBounds(true);
				name.setText(obj.getString("fecha_conclusion"));
				name.setBackgroundColor(Color.argb(150, 0, 0, 0));
				imageBG.setImageResource(R.drawable.img_publicidad1);
				// Picasso loads "url_image" into the same view, with the logo as placeholder until
				// the image arrives.
				Picasso.with(getActivity()).
				load(obj.getString("url_image")).
				placeholder(getResources().getDrawable(R.drawable.icon_logo2)).
				into(imageBG);
				 
				 // Download the image on a background thread and show it on the UI thread
				    // The row view may be reused for another entry before the download ends;
				    // the tag tells whose image it shows now.
				    imageBG.setTag(obj);
				 new Thread(new Runnable() {
				    	Bitmap bmp;
				    	
				        @Override
				        public void run() {
				            try {
				                URL url = new URL(obj.getString("url_image"));
				                 InputStream in = url.openConnection().getInputStream();
				                 bmp = BitmapFactory.decodeStream(in);
				                 in.close();
				                // Skips the UI update when the fragment was detached during the
				                // download, since getActivity then returns null.
				                if (getActivity()!=null) {
				                getActivity().runOnUiThread(new Runnable() {

				                    @Override
				                    public void run() {
				                    	
				                        if (imageBG.getTag() == obj)
				                        imageBG.setImageBitmap(bmp);
				                    }
				                });
				                } 

				            } catch (Exception e) {
				                e.printStackTrace();
				            }
				        }
				    }).start();
              

				btn.setVisibility(View.VISIBLE);

				// The "selected" flag picks the button state: pressed image when true, hidden when
				// false.
				if (obj.getBoolean("selected")) {
					btn.setImageResource(R.drawable.btn_okint_press);
				} else {
					btn.setImageResource(R.drawable.btn_okint_normal);
					btn.setVisibility(View.INVISIBLE);

				}
				// Positions 0 to 11 get a fixed background drawable set right away; later
				// positions keep whatever the image loads above put there.
				switch (index) {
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
			

				// The visible text ends as the "interest" value, replacing the "fecha_conclusion"
				// text set earlier.
				name.setText(obj.getString("interest"));
				
				
				// A tap flips "selected" in the shared JSON object itself, calls blockme and
				// redraws every visible row so getView shows the new state; a selected row becomes
				// unselected and its button hides.
				lyout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							
							onClickAway();
							btn.setVisibility(View.VISIBLE);
							boolean select = obj.getBoolean("selected");
							obj.put("selected", !select);
							blockme();
							saved_ads.invalidateViews();
							
								
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}

	}


	/**
	 * Needs both getActivity and getView to be non-null; the scroll listener and row clicks call
	 * it only while the view exists.
	 */
	protected void onClickAway() {
		Log.e("Teclado", "Teclado");
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public void sendInfoPager() {

	}

	@Override
	public void sendInfoPager(int wizardStatus) {
		
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!isPager()) {
			updateTitle();
		}
		
		// Inside a pager the activity must implement IPageStatus; a failed cast is rethrown with
		// the activity's name in the message.
		if (isPager()) {
			try {
				callback = (IPageStatus) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " Debes implementar FragmentPager.IPageStatus");
			}
		} else {
			setHasOptionsMenu(true);
		}
	}

	/**
	 * True only when arguments exist and contain a "position" key.
	 */
	private boolean isPager() {
		return getArguments() != null
				&& getArguments().containsKey("position");
	}

	/**
	 * Replaces the list contents: clears first, then appends each "sponsor" object in order, so a
	 * response with three entries leaves three rows. A missing or malformed array is only logged.
	 */
	private void showSavedAdsList(JSONObject response) {
		try {

			adapter.savedAdsList.clear();
			JSONArray list = response.getJSONArray("sponsor");

			int number = list.length();
			for (int i = 0; i < number; i++) {
				JSONObject obj = list.getJSONObject(i);
				adapter.savedAdsList.add(obj);
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getSavedAds() {
		
		// Does nothing when the profile holds no ads string; a parse failure is only logged and
		// leaves the grid as it was.
		if (UserProfile.getAdvs() != null) {
			{try {
				final JSONObject obj = new JSONObject(UserProfile.getAdvs());
				showSavedAdsList(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}}
	

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		// Each time the fragment is shown again, the title is refreshed outside a pager and the
		// list is rebuilt from the profile.
		if (!hidden) {
			if (!isPager()) {
				updateTitle();
			}
			
		getSavedAds();
		}
	}

	public void updateTitle() {
		getActivity().setTitle(
				getResources().getString(R.string.txt_title_saved));

	}
	
	/**
	 * Swaps the content for the retry view; hideRetryView reverses it.
	 */
	private void showRetryView() {
		mRetryView.setVisibility(View.VISIBLE);
		mLinearLayout.setVisibility(View.GONE);

	}
	
	private void hideRetryView() {
		
		mRetryView.setVisibility(View.GONE);
		mLinearLayout.setVisibility(View.VISIBLE);
		

	}
		
	private ViewNotifications vNotif;

	/**
	 * The first message creates the notification view and adds it to the container; later ones are
	 * queued onto that view. Nothing is shown once the fragment is detached.
	 */
	private void showMessage(String message, int background) {

		if (isAdded()) {
			if (vNotif == null) {
				vNotif = new ViewNotifications(getActivity(),
						new ViewNotifications.InfoMessage(message, background));
				FrameLayout frameCont = (FrameLayout) getView().findViewById(
						R.id.container);
				frameCont.addView(vNotif);
			} else {
				vNotif.addMessage(new ViewNotifications.InfoMessage(message, background));
			}
		}
	}

	
}
