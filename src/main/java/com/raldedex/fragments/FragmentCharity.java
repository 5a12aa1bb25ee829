/*
 * Lets the user pick one sub-category from a two-level list loaded from the server, save that
 * pick, and propose a new category by name. getcategory posts the user token to getCategory.php,
 * and on code 201 showCategoryList rebuilds the adapter's groups from the "categorias" array. Each
 * child is a raw JSONObject whose "selected" key marks the pick. save and sendInfoPager both post
 * the selected id to setCategory.php. save can chain into proposeCharity when the propose button
 * started it, while sendInfoPager reports to the page callback when the fragment is hosted as a
 * pager page. Failures of the load and save requests set retryOption before showing the retry
 * view, so the retry button repeats the request that failed.
 */
package com.raldedex.fragments;

import android.app.Activity;
import android.content.Context;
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
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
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

public class FragmentCharity extends FragmentPager{

	// UI References
	private View view;

	private ImageView btnclose;
	private FrameLayout layoutdescrip;
	private View mLoginStatusView;
	private View mLinearLayout;
	private View mRetryView;
	/**
	 * Kept when the view is recreated, because onCreateView builds it only while it is null, so
	 * loaded groups and marks outlive the old layout.
	 */
	CharityListAdapter adapter;
	ExpandableListView list;
	EditText inputCharity;
	ImageButton proposecharity;
	/**
	 * First visible list position seen at the previous scroll callback; comparing against it shows
	 * the list has moved.
	 */
	int myLastVisiblePos;
	// AsyncRequests
	private AsyncRequest propusecharity;
	/**
	 * Non-null once a load has started; onCreateView loads categories only while it is still null.
	 */
	private AsyncRequest getcharity;
	private AsyncRequest setcharity;
	private ViewNotifications vNotif;
	/**
	 * Chooses what the retry button repeats: 0 reloads the categories, 1 resends the selection,
	 * 2 resends the wizard page. Other values do nothing.
	 */
	private int retryOption;
	
	/**
	 * Set by the propose button so the next successful save goes on to send the proposal; any 202
	 * reply to save clears it.
	 */
	private boolean isProposed;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A new layout needs a new notification view of its own.
		vNotif = null;
		view = inflater.inflate(R.layout.fragment_charity, null);
		
		mRetryView = view.findViewById(R.id.retry_view);
		Button retry = (Button)mRetryView.findViewById(R.id.button_retry);
		retry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.logd("INTEREST retry option "+retryOption);
				switch (retryOption) {
				case 0:
					getcategory();
					break;
				case 1:
					save();
					break;
				case 2:
					// wizardStatusSent is stored by sendInfoPager, so the retry resends the same
					// status.
					sendInfoPager(wizardStatusSent);
					break;

				default:
					break;
				}
			}
		});


		btnclose = (ImageView)view.findViewById(R.id.btnclose);
		btnclose.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The close icon only hides the description panel; nothing shows it again in this
				// class.
				layoutdescrip.setVisibility(View.GONE);
			}
		});


		layoutdescrip = (FrameLayout)view.findViewById(R.id.layoutdescrip);

		mLoginStatusView = view.findViewById(R.id.login_status);
		mLinearLayout = view.findViewById(R.id.LinearLayout1);
		
		// Tapping the background hides the soft keyboard.
		mLinearLayout.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				onClickAway();
			}
		});	

		list = (ExpandableListView)view.findViewById(R.id.list_charity);

		inputCharity = (EditText)view.findViewById(R.id.input_charity);
		proposecharity = (ImageButton)view.findViewById(R.id.btn_propuse);

		proposecharity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Accepts 2 to 24 characters: "ab" passes, while a single letter or a 25-character
				// name shows the length message.
				if(inputCharity.getText() != null && inputCharity.getText().length()>1 && inputCharity.getText().length() < 25)
				{
					// The flag must be set before save, because the proposal is sent only from
					// save's 202 reply, after the current pick (or 0 when nothing is picked) has
					// been stored.
					isProposed = true;
					save();
					onClickAway();		
				}
				else
				{
					showMessage(getString(R.string.invalidLengthProposed), getResources().getColor(R.color.notif_red));

				}



			}
		});
		if(adapter == null)
		{
			adapter = new CharityListAdapter();
		}



		// The adapter's data is the single source for the list, the selection loops and the save
		// requests.
		list.setAdapter(adapter);
		// Recreating the view does not reload; onHiddenChanged reloads when the fragment is shown
		// again.
		if(getcharity == null){
			getcategory();
		}	

		myLastVisiblePos = list.getFirstVisiblePosition();
		// Any change of the first visible row, or any change of scroll state, hides the keyboard.
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				final int currentFirstVisPos = view.getFirstVisiblePosition();
				if(currentFirstVisPos > myLastVisiblePos) {
					Log.e("aqui ocultp","yes");
					onClickAway();	
				}
				if(currentFirstVisPos < myLastVisiblePos) {
					Log.e("aqui ocultp","yes");
					onClickAway();	
				}

				myLastVisiblePos = currentFirstVisPos;


			}

			@Override
			public void onScrollStateChanged(AbsListView listView, int scrollState) {
				onClickAway();	
			}
		});

		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Single choice: every mark is cleared, then the tapped child is marked. The
				// adapter holds these same JSONObjects, so invalidateViews redraws the checkboxes
				// from the changed data.
				unselectAll();
				CharityCat cc = adapter.charitycat.get(groupPosition);
				JSONObject  object = cc.subcharity.get(childPosition);
				try 
				{
					object.put("selected", true);
					
					blockme();
					list.invalidateViews();
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// Returning true tells the list the click was handled.
				return true;
			}
		});





		
		return view;
	}
	
	/**
	 * Needs a created view, because the window token comes from getView().
	 */
	protected void onClickAway() {
		Log.e("Teclado","Teclado");
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow ( getView().getWindowToken(), 0);
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// A "position" argument makes this a pager page. Standalone use sets the title and adds
		// the save menu; pager use requires the activity to implement IPageStatus and fails with a
		// ClassCastException otherwise.
		if(!isPager())
		{
			updateTitle();
		}
		
		if(isPager())
		{
			try 
			{
				callback = (IPageStatus) activity;
			}
			catch (ClassCastException e) 
			{
				throw new ClassCastException(activity.toString() + " Debes implementar FragmentPager.IPageStatus");
			}
		}
		else
		{
			setHasOptionsMenu(true);
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu's action_save item runs save.
		inflater.inflate(R.menu.adora, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch(item.getItemId())
		{
		case R.id.action_save:
			save();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	private boolean isPager()
	{
		// The same "position" key is read in sendInfoPager as the page number to store.
		return (getArguments() != null) && (getArguments().containsKey("position"));
	}

	private void unselectAll()
	{
		if(adapter != null)
		{

			try
			{
				// A failing put stops the loop at that child, leaving later marks as they were.
				for (CharityCat interest : adapter.charitycat)
				{
					for(int j = 0; j< interest.subcharity.size(); j++)
					{
						interest.subcharity.get(j).put("selected", false);
					}
				}

			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	private void getcategory()
	{
		// Does nothing while detached, and getcharity stays as it was.
		if(!isAdded())
		{

		}
		else
		{
			getcharity = new AsyncRequest(URLHelper.baseurl+"getCategory.php", getActivity(), new AsyncRequest.RESTCallback() {

			@Override
			public void receiveResponse(String response, Exception ex) {

				// A reply that arrives after the fragment was detached is only logged.
				if(!isAdded())
				{
					Log.e("FragmentCHARITY", "RETURN !isAdded() GETCATEGORY");
				}
				else
				{
					if(ex == null)
					{
						try 
						{
							Log.i("response", ""+response);
							JSONObject jsonResponse = new JSONObject(response);

							int requestCode = jsonResponse.getInt("codigo");

							// 201 fills the list. Codes 300 and 304, any other code, a body that
							// is not JSON and a failed call all show the retry view with
							// retryOption 0; only the other-code branch also calls
							// callback.fail().
							if(requestCode == 201)
							{
								showCategoryList(response);
							}
							else if(requestCode==300)
							{
								retryOption = 0;
								showRetryView();
								showMessage("Server Conection Error", getResources().getColor(R.color.notif_red));
								Log.e("Code Error","Datos insuficientes");
							}
							else  if(requestCode==304)
							{
								retryOption = 0;
								showRetryView();
								showMessage("Server Conection Error", getResources().getColor(R.color.notif_red));
								Log.e("Code Error","No existe el registro con el token: xxxxxx");
							}
							else 
							{
								retryOption = 0;
								showRetryView();
								showMessage(getString(R.string.notif_server_error), getResources().getColor(R.color.notif_red));
								if(callback != null)
									callback.fail();
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
							retryOption = 0;
							showRetryView();
							showMessage("Server Conection Error", getResources().getColor(R.color.notif_red));
						}

					}
					else
					{
						ex.printStackTrace();
						retryOption = 0;
						showRetryView();
						showMessage("Internet Conection Error", getResources().getColor(R.color.notif_red));
					}

				}
				
			}

			@Override
			public void initRequest() {
				// Hides the retry view and shows the list again.
				hideRetryView();
				
			}
		});
		
		try 
		{
			// Body sent: {"token": user token}.
			JSONObject userInfo = new JSONObject();
			userInfo.put("token", UserProfile.getToken());
			getcharity.setJsonInfo(userInfo.toString());
			getcharity.execute(RESTClient.RequestMethod.POST);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		}
		
	}

	public void save()
	{
		if(!isAdded())
		{

		}
		else
		{
			JSONObject charityinfo = new JSONObject();

			try 
			{
				charityinfo.put("token", UserProfile.getToken());

				// Stays 0 when no child is marked. Example: a child with "id_sub_category" 7 is
				// marked, so 7 is sent.
				int id_selected = 0;
				for(CharityCat chat: adapter.charitycat)
				{
					for(JSONObject obj : chat.subcharity)
					{
						// A child without a "selected" key, before the first click or after a
						// reload, counts as not selected.
						if(obj.optBoolean("selected"))
						{
							 id_selected = obj.getInt("id_sub_category") ;
						}
					}
				}
		
				
				charityinfo.put("id_selected", id_selected);

				// save and sendInfoPager share this field, so either one cancels a pending save
				// from the other.
				if(setcharity != null)
					setcharity.cancel(true);

				setcharity = new AsyncRequest(URLHelper.baseurl+"setCategory.php", getActivity(), new AsyncRequest.RESTCallback() {

					@Override
					public void receiveResponse(String response, Exception ex) {

						if(!isAdded())
						{
							Log.e("FragmentCHARITY", "RETURN !isAdded() SETCATEGORY");
						}
						else
						{
							// This callback tests the response for null, not the exception, to
							// choose the connection-error path.
							if(response == null)
							{
								retryOption = 1;
								showRetryView();
								showMessage("Internet Conection Error", getResources().getColor(R.color.notif_red));
							}
							else
							{
								try 
								{
									JSONObject jsonResponse = new JSONObject(response);

									int requestCode = jsonResponse.getInt("codigo");

									// 202 is the success code for setCategory.php.
									if(requestCode == 202)
									{

										if(isProposed)
										{

											// The proposal text is read when the reply arrives, so
											// edits made meanwhile are the ones sent.
											proposeCharity(new String[]{inputCharity.getText().toString()});
										}
										else
										{
											showMessage(getString(R.string.notif_success), getResources().getColor(R.color.notif_green));
										}
									
										 isProposed = false;

									}
									else
									{
										retryOption = 1;
										showRetryView();
										showMessage("Server Conection Error", getResources().getColor(R.color.notif_red));							
									}
								}
								catch (JSONException e) 
								{
									e.printStackTrace();
									retryOption = 1;
									showRetryView();
									showMessage("Internet Conection Error", getResources().getColor(R.color.notif_red));
								}
							}

						}
						
					}

					@Override
					public void initRequest() {
						hideRetryView();
						
					}
				});
				setcharity.setJsonInfo(charityinfo.toString());
				setcharity.execute(RESTClient.RequestMethod.POST);		

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}			
		}
		

	}

	private void showCategoryList(String info)
	{
		if(info != null)
		{
			try
			{
				JSONObject object = new JSONObject(info);
				JSONArray catlist = object.getJSONArray("categorias");
				// Old groups are cleared only when the new array has entries; an empty
				// "categorias" leaves the current groups showing. A reload replaces the child
				// objects, so earlier marks are gone.
				if(catlist.length()>0 && adapter != null && adapter.charitycat != null && adapter.charitycat.size() >0)
				{
					adapter.charitycat.clear();
				}
				for(int i = 0; i<catlist.length(); i++)
				{
					JSONObject cat = catlist.getJSONObject(i);
					JSONArray subcat = cat.getJSONArray("list");
					// A group without "name" or "list" throws, ending the loop with the groups
					// added so far and skipping notifyDataSetChanged.
					CharityCat cc = new CharityCat(cat.getString("name"), subcat);
					adapter.charitycat.add(cc);
				}
				
				adapter.notifyDataSetChanged();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

		}
	}

	private void proposeCharity(String [] charitys)
	{
		// Does nothing while detached or for a null or empty array.
		if(!isAdded() || charitys == null || charitys.length ==0)
		{

		}
		else
		{
			JSONObject proposedinfo = new JSONObject();

			try 
			{
				proposedinfo.put("token", UserProfile.getToken());

				JSONArray array = new JSONArray();

				// Example: {"Water"} is sent as {"token": ..., "proposed_categories":
				// [{"category": "Water"}]}.
				for(String s: charitys)	
				{	
					JSONObject prop = new JSONObject();
					prop.put("category", s);
					array.put(prop);
				}

				proposedinfo.put("proposed_categories", array);

				if(propusecharity != null)
					propusecharity.cancel(true);

				propusecharity = new AsyncRequest(URLHelper.baseurl+"proposeCategory.php", getActivity(), new AsyncRequest.RESTCallback() {

					@Override
					public void receiveResponse(String response, Exception ex) {

						if(!isAdded())
						{
							Log.e("FragmentCHARITY", "RETURN !isAdded() PROPOSECATEGORY");
						}
						else
						{
							Log.i("response", ""+response);
							// Only code 202 takes the proposal: then the input is cleared, the
							// list reloaded and success shown. A failed call, another code or a
							// body that is not JSON keeps the text to send again.
							int requestCode = 0;
							try
							{
								requestCode = new JSONObject(response).getInt("codigo");
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							if(requestCode == 202)
							{
								inputCharity.setText("");
								// The reload rebuilds the list from the server, which clears every
								// mark.
								getcategory();
								showMessage(getString(R.string.notif_success), getResources().getColor(R.color.notif_green));
							}
							else
							{
								showMessage("Server Conection Error", getResources().getColor(R.color.notif_red));
							}
						}
						
					}

					@Override
					public void initRequest() {
						hideRetryView();

					}
				});
				propusecharity.setJsonInfo(proposedinfo.toString());
				propusecharity.execute(RESTClient.RequestMethod.POST);	
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}	
		}
	}


	/**
	 * The variant without a status does nothing.
	 */
	@Override
	public void sendInfoPager() {

	}

	@Override
	public void sendInfoPager(int wizardStatus) {
		
		if(!isAdded())
		{
		
		}
		else
		{
			// Kept so retry option 2 resends this status.
			wizardStatusSent = wizardStatus;
			JSONObject charityinfo = new JSONObject();

			try 
			{
				// wizard_status is sent only in pager mode; the rest of the body matches save.
				if(isPager())
				{
					charityinfo.put("wizard_status", wizardStatus);
				}
			
				charityinfo.put("token", UserProfile.getToken());
				
				
				// Same rule as save: 0 when nothing is marked, else the marked child's id.
				int id_selected = 0;
				for(CharityCat chat: adapter.charitycat)
				{
					for(JSONObject obj : chat.subcharity)
					{
						if(obj.optBoolean("selected"))
						{
							 id_selected = obj.getInt("id_sub_category") ;
						}
					}
				}
		
				
				charityinfo.put("id_selected", id_selected);

				if(setcharity != null)
					setcharity.cancel(true);

				setcharity = new AsyncRequest(URLHelper.baseurl+"setCategory.php", getActivity(), new AsyncRequest.RESTCallback() {

					@Override
					public void receiveResponse(String response, Exception ex) {

						if(!isAdded())
						{
							Log.e("FragmentCHARITY", "RETURN !isAdded() SETCATEGORY");
						}
						else
						{
							if(response == null)
							{
								retryOption = 2;
								showRetryView();
								showMessage("Internet Conection Error", getResources().getColor(R.color.notif_red));
							}
							else
							{
								try
								{
									JSONObject jsonResponse = new JSONObject(response);

									int requestCode = jsonResponse.getInt("codigo");

									if(requestCode == 202)
									{

										// Without a callback, a 202 reply changes nothing on
										// screen.
										if(callback != null)
										{
											
											isUnblocked = true;
											// Result 1 stores wizard status 0, result 0 stores the
											// page position, and any other value only shows the
											// page error.
											int res = callback.completed();
											// 0 saves this page's "position" argument, not the
											// status that was sent.
											int page = getArguments().getInt("position");
											if(res == 1)
											{
												UserProfile.saveWizardStatus(0);
												
											}
											else if(res == 0)
											{
												UserProfile.saveWizardStatus(page);
											}
											else
											{
												showMessage(getString(R.string.notif_page_error), getResources().getColor(R.color.notif_red));
											}	
										}
									}
									else
									{
										// Unlike save, no chaining happens here; any non-202 code
										// shows the retry view with retryOption 2.
										showRetryView();
										retryOption = 2;
										showMessage("Server Conection Error", getResources().getColor(R.color.notif_red));									}
								}
								catch (JSONException e) 
								{
									e.printStackTrace();
									showRetryView();
									retryOption = 2;
									showMessage("Internet Conection Error", getResources().getColor(R.color.notif_red));
								}
							}

						}
					
							
					}

					@Override
					public void initRequest() {
						hideRetryView();
						
					}
				});
				setcharity.setJsonInfo(charityinfo.toString());
				setcharity.execute(RESTClient.RequestMethod.POST);		

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}			
		}
		
	}


	public String getTitle() {	
		// Used by the pager for the page title; updateTitle sets the same string on the activity.
		return getResources().getString(R.string.txt_title_charity);
	}

	public void updateTitle() {
		Util.setCustomTitle(getActivity(), getResources().getString(R.string.txt_title_charity), true);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Each time the fragment is shown again it reloads the categories, and standalone use also
		// resets the title.
		if(!hidden)
		{
			if(!isPager())
			{
				updateTitle();
			}

			getcategory();

		}
		super.onHiddenChanged(hidden);
	}


	/**
	 * One group: its name and its children copied from a JSON array. A bad element stops the copy
	 * there, keeping the children before it.
	 */
	private class CharityCat
	{
		public String name;
		public ArrayList<JSONObject> subcharity;

		public CharityCat(String nname , JSONArray array )
		{
			name = nname;
			subcharity = new ArrayList<JSONObject>();
			try
			{
				for(int i=0; i<array.length();i++)
				{
					subcharity.add(array.getJSONObject(i));

				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}

	}





	/**
	 * Groups live in the public charitycat list, which the fragment changes directly, so each
	 * change must be followed by notifyDataSetChanged or invalidateViews.
	 */
	private class CharityListAdapter extends BaseExpandableListAdapter
	{
		public ArrayList<CharityCat> charitycat = new ArrayList<CharityCat>();


		public CharityListAdapter()
		{

		}

		@Override
		public Object getChild(int indexGroup, int indexChild) {
			CharityCat obj = charitycat.get(indexGroup);
			JSONObject child = obj.subcharity.get(indexChild);

			return child;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {

			long id = 0;

			try 
			{
				CharityCat obj = charitycat.get(groupPosition);
				JSONObject child = obj.subcharity.get(childPosition);

				// Child ids come from "id_sub_category", or 0 when it is missing.
				id = child.getInt("id_sub_category");
			}
			catch(Exception e)
			{
				
			}

			return id;
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			return charitycat.get(groupPosition).subcharity.size();
		
		}

		@Override
		public Object getGroup(int groupPosition) {
		
			return charitycat.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
	
			return charitycat.size();
		}

		@Override
		public long getGroupId(int indexGroup) {
			// Group ids are plain positions, and hasStableIds is false, so ids change when the
			// list is rebuilt.
			return indexGroup;
		}

		@Override
		public boolean hasStableIds() {
		
			return false;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			// A recycled row is reused; a new one is inflated only when none is offered.
			if(convertView==null)
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.row_charity_cat_child, null);
			}

			final CharityCat cc = adapter.charitycat.get(groupPosition);
			JSONObject obj = cc.subcharity.get(childPosition);

			TextView txt_name = (TextView) convertView.findViewById(R.id.subcharity);
			ImageView select = (ImageView) convertView.findViewById(R.id.btn_selected);

			try 
			{
				txt_name.setText(obj.getString("sub_category"));
				// A child without a "selected" key shows the unchecked box.
				select.setImageResource(obj.optBoolean("selected")? R.drawable.btn_checkboxmenu_select:R.drawable.btn_checkboxmenu_normal);
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}


			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if(convertView==null)
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.row_charity_cat, null);
			}

			final CharityCat cc = adapter.charitycat.get(groupPosition);

			TextView txtname = (TextView) convertView.findViewById(R.id.charity);
			ImageView btn = (ImageView) convertView.findViewById(R.id.btn_charity_expand);
			// The arrow image follows the group's expanded state.
			btn.setImageResource(isExpanded? R.drawable.btn_menu_charity_select : R.drawable.btn_menu_charity_normal);
			txtname.setText(cc.name);

			return convertView;
		}
		
	}



	private void showRetryView()
	{
		// The retry view and the content swap visibility, so only one of them shows at a time.
		mRetryView.setVisibility(View.VISIBLE);
		mLinearLayout.setVisibility(View.GONE);
	}
	
	private void hideRetryView()
	{
		mRetryView.setVisibility(View.GONE);
		mLinearLayout.setVisibility(View.VISIBLE);
	}
	
	private void showMessage(String message, int background){
		
		if(!isAdded())
		{
			
		}
		else
		{
			// The first message creates the notification view and adds it to the container; later
			// ones are queued on it. onCreateView resets vNotif, because the old one belongs to
			// the old layout.
			if(vNotif == null)
			{
				vNotif = new ViewNotifications(getActivity(), new ViewNotifications.InfoMessage(message, background));
				FrameLayout frameCont = (FrameLayout)getView().findViewById(R.id.container);
				frameCont.addView(vNotif);
			}
			else
			{
				vNotif.addMessage(new ViewNotifications.InfoMessage(message, background));
			}
		}
	}

}
