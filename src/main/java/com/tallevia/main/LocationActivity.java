/*
 * Runs a two-page report wizard inside a ViewPager. Page 0 picks a category layer, a location
 * source and a thread; page 1 collects a comment, name, email and media, then passes a field map
 * to the CommentHandler to submit or to open a survey form. Every touch on the pager is consumed,
 * so pages change only through the buttons and the back key. The shared locationOption value
 * decides which stored point becomes the report's coordinates. Background tasks kept in
 * StaticObject are cancelled when the activity is destroyed.
 */
package com.tallevia.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.tallevia.main.internal.CommentHandler;
import com.tallevia.main.internal.LocationUtilities;
import com.tallevia.main.task.TaskGeocode;
import com.tallevia.main.task.TaskThread;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Registers itself on the pager as both the touch listener and the page-change listener.
 */
public class LocationActivity extends Activity implements View.OnTouchListener, ViewPager.OnPageChangeListener{

	/**
	 * Log tag, used when category JSON cannot be read.
	 */
	private final String		LOG			=	getClass().getSimpleName();
	private ViewPager 		pager;
	public CommentHandler	handler;
	private TextView		addressInfo;
	private Spinner 		addressOption;
	/**
	 * One candidate point per location source. nextPage and the save handler choose among them by
	 * locationOption, and finalPoint holds the chosen one for XAddr/YAddr.
	 */
	private Point			searchPoint;
	private Point			tapPoint;
	private Point			geoPoint;
	private Point			currentPoint;
	private Point			finalPoint;
	private LocationUtilities utilL;
	private boolean			locationService;
	/**
	 * Slot 0 holds the thread spinner and slot 1 the next-page button. Both are filled when page 0
	 * is built and are handed to each TaskThread.
	 */
	private View[]			views;
	/**
	 * Category layer sent as LayerID; it comes from the intent and changes when the category
	 * spinner changes.
	 */
	private int 		layerID;
	/**
	 * Maps each category title shown in the spinner to its LayerID. If two titles are the same,
	 * the later ID wins.
	 */
	private HashMap<String, Integer>	categoryKey;
	/**
	 * Chooses which string array fills the address spinner, and so what each spinner position
	 * means in onItemSelected.
	 */
	private boolean			tapOnMap;
	/**
	 * True once a geocode lookup has started. It is reset to false when the current location
	 * cannot be obtained, so that onStart can try again.
	 */
	private boolean			locationCheck;
	/**
	 * The NOTHING to CURRENT constants are the values locationOption can take.
	 */
	private final int		NOTHING		=	0;
	private final int		SEARCH		=	1;
	private final int		MAP_TAP		=	2;
	private final int		GEO_PHOTO	=	3;
	private final int		CURRENT		=	4;
	/**
	 * True only while GEO_PHOTO is the option; it is passed to displayPhoto.
	 */
	private boolean			geoTag;
	private int				locationOption;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.cs_page_container);
        getActionBar().setTitle("LOCATION SECTION");
        
        if(getIntent().hasExtra(StaticObject.LOCATION)){	//Check if location service is enabled
        	locationService	=	getIntent().getBooleanExtra(StaticObject.LOCATION, false);
        }
        if(getIntent().hasExtra(StaticObject.CATEGORY)){	//Check current map layer selection
        	layerID		=	getIntent().getIntExtra(StaticObject.CATEGORY, 0);
        	// A category extra of 9999 is stored as 0, so page 0 looks for layer 0 when
        	// preselecting a category.
        	if(layerID	==	9999){
        		layerID	=	0;
        	}
        }
        if(getIntent().hasExtra(StaticObject.TAP)){
        	tapOnMap	=	getIntent().getBooleanExtra(StaticObject.TAP, false);
        }
        // The point is built only when both extras are present. Point takes x before y, so
        // longitude comes first.
        if(getIntent().hasExtra(StaticObject.LATITUDE)	&&	getIntent().hasExtra(StaticObject.LONGITUDE)){
        	tapPoint	=	new Point(getIntent().getDoubleExtra(StaticObject.LONGITUDE, 0),
        			getIntent().getDoubleExtra(StaticObject.LATITUDE, 0));
        }
        
        views	=	new View[2];		//Thread spinner and next button, handed to the thread task
        handler		=	new CommentHandler(this);
        utilL		=	new LocationUtilities();
        categoryKey	=	new HashMap<String, Integer>();
        
        // The adapter reads views, handler and categoryKey while building page 0, so these are
        // created before the adapter is set.
        MyPagerAdapter pagerAdapter	=	new MyPagerAdapter(this);
        pager	=	(ViewPager)findViewById(R.id.panelPage);
        pager.setAdapter(pagerAdapter);
        pager.setOnTouchListener(this);
        pager.setOnPageChangeListener(this);
        
	}
	
	/**
	 * On large screens each configuration change flips ORIENTATION and forces both pages to be
	 * rebuilt, because getItemPosition returns POSITION_NONE. On smaller screens nothing happens
	 * here.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if(isTablet()){
			// Only inverts the flag: two rotations bring it back to its starting value.
			if(StaticObject.ORIENTATION){
				StaticObject.ORIENTATION	=	false;
			}	else	{
				StaticObject.ORIENTATION	=	true;
			}

			handler.hideSoftKeyboard(pager);
			pager.getAdapter().notifyDataSetChanged();
		}
	}
	
	public void onBackPressed(){				//Manage back-button
		// Back on page 1 returns to page 0. On page 0 it finishes with RESULT_CANCELED.
		int	pageNo	=	pager.getCurrentItem();
		if(pageNo	==	0){
			setResult(RESULT_CANCELED, null);
			finish();
		}	else	if(pageNo	==	1){
			pager.setCurrentItem(0);
		}
	}
	
	public void onPageScrollStateChanged(int arg0) {
	}
	
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	
	/**
	 * Hides the keyboard whenever the pager moves to another page.
	 */
	public void onPageSelected(int arg0) {
		handler.hideSoftKeyboard(pager);
	}
	
	/**
	 * When location service is on, page 0 exists, address option 1 or 2 is selected and no lookup
	 * has run yet, this fetches the last location and geocodes it. One case is the user returning
	 * from the settings screen after locationCheck was reset.
	 */
	protected void onStart(){
		super.onStart();
		
		if(StaticObject.finder.isServiceEnabled()){
			// addressInfo stays null until page 0 has been inflated, so this check does nothing
			// before then.
			if(addressInfo	!=	null	&&	(addressOption.getSelectedItemPosition()	==	1	||	addressOption.getSelectedItemPosition()	==	2)	&&	!locationCheck){
				Location location	=	StaticObject.finder.getLastBestLocation(20, 5000);	//Find current location
				if(location	!=	null){
					Toast.makeText(getApplication(), "received" +location.getLatitude()+ location.getLongitude(), Toast.LENGTH_LONG).show();
					locationOption	=	CURRENT;
					// The location is projected into spatial reference 3414 before geocoding, so
					// currentPoint is already in those coordinates when it is sent as XAddr/YAddr.
					currentPoint	=	GeometryEngine.project(location.getLongitude(), location.getLatitude(), SpatialReference.create(3414));
					findLocation(currentPoint);
				}
			}
		}
	}

	public boolean onTouch(View v, MotionEvent event){	//Consume touches so the pager cannot be swiped
		return true;
	}
	
	/**
	 * Every result is passed to the CommentHandler; super is not called.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){		//Manage activity results
		this.handler.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Clears the shared maps first, then cancels every static task and the location finder, so no
	 * task outlives this screen.
	 */
	protected void onDestroy() {
		super.onDestroy();
		
		nullify();
		killTask();
		if(StaticObject.finder	!=	null){
			StaticObject.finder.cancel();
		}
	}
	
	/**
	 * threadKey is static and shared. After it is set to null, the lookup in the thread-spinner
	 * branch of onItemSelected is skipped.
	 */
	private void nullify(){
		if(StaticObject.threadKey	!=	null){	StaticObject.threadKey.clear();		StaticObject.threadKey	=	null;	}
		if(categoryKey				!=	null){	categoryKey.clear();				categoryKey				=	null;	}
	}
	
	/**
	 * Each static task is cancelled with interruption and its reference is cleared, so a later
	 * screen starts without old tasks.
	 */
	private void killTask(){
		if(StaticObject.myThread	!=	null){
			StaticObject.myThread.cancel(true);
			StaticObject.myThread		=	null;
		}
		if(StaticObject.myGeocode	!=	null){
			StaticObject.myGeocode.cancel(true);
			StaticObject.myGeocode		=	null;
		}
		if(StaticObject.mySearch	!=	null){
			StaticObject.mySearch.cancel(true);
			StaticObject.mySearch		=	null;
		}
		if(StaticObject.mySurvey	!=	null){
			StaticObject.mySurvey.cancel(true);
			StaticObject.mySurvey		=	null;
		}
	}
	
	/**
	 * Cancels any running geocode so that only one lookup writes into the address view. Setting
	 * locationCheck stops onStart from starting another.
	 */
	private void findLocation(Point find){			//Start GeoCode task to find address/location
		if(StaticObject.myGeocode	!=	null){
			StaticObject.myGeocode.cancel(true);
			StaticObject.myGeocode		=	null;
		}
		locationCheck	=	true;					//Set location checker to true
		StaticObject.myGeocode	=	(TaskGeocode)new TaskGeocode(find, addressInfo).execute();
	}
	
	/**
	 * Builds both pages and listens to their widgets. When a page is rebuilt, it copies adapters,
	 * selections and text from the old widgets it still holds into the newly inflated ones, then
	 * points its fields at the new widgets.
	 */
	private class MyPagerAdapter extends PagerAdapter implements View.OnClickListener, AdapterView.OnItemSelectedListener {
		private Button		save;
		private Spinner		thread;
		private Spinner		category;
		private Button		addThread;
		private EditText	new_thread;
		private TextView	tv_comment;
		private TextView	tv_name;
		private TextView	tv_email;
		/**
		 * Set from threadKey when the thread spinner changes, and forced to 0 when a new thread
		 * name is typed. It is sent as ThreadID.
		 */
		private int			threadID;
		private Activity	getActivity;
		
		public MyPagerAdapter(Activity activity){
			this.getActivity	=	activity;
		}
		
		public int getCount() {		//Set the number of views to two, one for each page
			return 2;
		}		
	    
		/**
		 * Returning POSITION_NONE makes notifyDataSetChanged destroy and recreate every page;
		 * rotation handling depends on this.
		 */
		public int getItemPosition(Object object){
	    	return POSITION_NONE;	//Set position to none
	    }
		
		@Override
		public Object instantiateItem(View collection, int position) {		//Instantiate the views
			LayoutInflater inflater	=	(LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view				=	null;
			ScrollView scroll		=	new ScrollView(this.getActivity);	//Create a scroll view
			scroll.setFillViewport(true);
			 
			int resId	=	0;
			switch(position){
				case 0:
					resId	=	R.layout.cs_add_location;
					view	=	inflater.inflate(resId, null);
					view.findViewById(R.id.add_location_layout).setOnClickListener(this);
					
					// On a rebuild the old adapter and selection are carried over. On the first
					// build the spinner is filled from categoryResult.
					if(category	!=	null){			//If category is not null
						((Spinner)view.findViewById(R.id.loc_category)).setAdapter(category.getAdapter());
						((Spinner)view.findViewById(R.id.loc_category)).setSelection(category.getSelectedItemPosition());
						
						category	=	(Spinner)view.findViewById(R.id.loc_category);
						category.setOnItemSelectedListener(this);
					}	else	{
						category	=	(Spinner)view.findViewById(R.id.loc_category);
						if(StaticObject.categoryResult	!=	null){	//If StaticObject.categoryResult is not null, populate the categories the user can select
							int				pos		=	-1;
							// If there are three entries with LayerIDs 5, 7 and 9 and layerID is
							// 7, pos becomes 1 and the second title is preselected. If reading the
							// JSON fails partway, the error is logged and the spinner gets no
							// adapter.
							String[] 		key		=	new String[StaticObject.categoryResult.length()];
							ArrayAdapter<String> adapter;
						    try{
								for(int i=0; i<StaticObject.categoryResult.length(); i++){
									int ID			=	StaticObject.categoryResult.getJSONObject(i).getInt("LayerID");
									String title	=	StaticObject.categoryResult.getJSONObject(i).getString(StaticObject.TAGNAME);
									
									key[i]			=	title;
									categoryKey.put(title, ID);
									if(layerID	==	ID){
										pos	=	i;
									}
								}
								adapter	=	new ArrayAdapter<String>(this.getActivity, android.R.layout.simple_spinner_item, key);
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								category.setAdapter(adapter);
								category.setOnItemSelectedListener(this);
								// pos stays -1 when no layer matches, and the spinner keeps its
								// default first item.
								if(pos	!=	-1){
									category.setSelection(pos);
								}
							}	catch(JSONException e){
								Log.e(LOG,e.getMessage());
							}
						}
					}
					if(addressOption	!=	null){		
						((Spinner)view.findViewById(R.id.loc_address_option)).setAdapter(addressOption.getAdapter());
						((Spinner)view.findViewById(R.id.loc_address_option)).setSelection(addressOption.getSelectedItemPosition());
						
						addressOption	=	(Spinner)view.findViewById(R.id.loc_address_option);
						addressOption.setOnItemSelectedListener(this);
					}	else	{
						addressOption	=	(Spinner)view.findViewById(R.id.loc_address_option);
						addressOption.setOnItemSelectedListener(this);
						
						String[] option	=	getResources().getStringArray(R.array.address_option_1);
						String[] option1	=	getResources().getStringArray(R.array.address_option_2);
						ArrayList<String> item	=	new ArrayList<String>();
						// The array picked here fixes the meaning of each position used in
						// onItemSelected.
						if(tapOnMap){
							for (String anOption : option) {
								item.add(anOption);
							}
						}	else	{
							for (String anOption1 : option1) {
								item.add(anOption1);
							}
						}
						ArrayAdapter<String> adapter	=	new ArrayAdapter<String>(this.getActivity, android.R.layout.simple_spinner_item, item);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						addressOption.setAdapter(adapter);
						addressOption.setOnItemSelectedListener(this);
						// Preselects entry 1, which means map tap or current location. That
						// selection starts a lookup when its event arrives, unless ORIENTATION is
						// set.
						addressOption.setSelection(1);
					}
					// The address text is copied from the old view before the field is replaced by
					// the new one.
					if(addressInfo	!=	null){
						((TextView)view.findViewById(R.id.loc_address)).setText(addressInfo.getText());
					}
					addressInfo	=	(TextView)view.findViewById(R.id.loc_address);
					if(thread	!=	null){
						((Spinner)view.findViewById(R.id.loc_spinner_thread)).setAdapter(thread.getAdapter());
						((Spinner)view.findViewById(R.id.loc_spinner_thread)).setSelection(thread.getSelectedItemPosition());
					}
					thread	=	(Spinner)view.findViewById(R.id.loc_spinner_thread);
					// The thread spinner and next button start disabled and are handed to
					// TaskThread through views. After a rotation they are enabled directly below.
					thread.setEnabled(false);
					thread.setOnItemSelectedListener(this);
					views[0]	=	thread;
	
					// With THREAD off, new_thread stays null, so nextPage and save always use the
					// spinner's thread.
					if(!StaticObject.THREAD){
						view.findViewById(R.id.loc_add_thread).setVisibility(View.GONE);
					}	else	{
						// A button text other than the literal "Add Thread" means the new-thread
						// editor was open, so that state is restored on the new page.
						if(addThread	!=	null	&&	!addThread.getText().equals("Add Thread")){
							((Button)view.findViewById(R.id.loc_add_thread)).setText(R.string.loc_cancel_thread);
							thread.setVisibility(View.GONE);
							((EditText)view.findViewById(R.id.loc_new_thread)).setVisibility(View.VISIBLE);
						}
						addThread	=	(Button)view.findViewById(R.id.loc_add_thread);
						addThread.setOnClickListener(this);
						if(new_thread	!=	null){
							((EditText)view.findViewById(R.id.loc_new_thread)).setText(new_thread.getText());
							if(((EditText)view.findViewById(R.id.loc_new_thread)).isShown()){
								((EditText)view.findViewById(R.id.loc_new_thread)).setVisibility(View.VISIBLE);
							}
						}
						new_thread	=	(EditText)view.findViewById(R.id.loc_new_thread);
					}
					
					Button nextPage	=	(Button)view.findViewById(R.id.loc_next_page);
					nextPage.setEnabled(false);
					nextPage.setOnClickListener(this);
					views[1]	=	nextPage;
					
					Button close	=	(Button)view.findViewById(R.id.loc_cancel_page);
					close.setOnClickListener(this);
					
					scroll.addView(view);
					
					if(StaticObject.ORIENTATION){	//If rotated (only toggled on tablets)
						thread.setEnabled(true);
						nextPage.setEnabled(true);
					}
					break;
				// Page 1 holds the media buttons and the comment, name and email fields. Each
				// field gets its old text before its reference is replaced.
				case 1:
					resId	=	R.layout.cs_field;
					view	=	inflater.inflate(resId, null);
					view.findViewById(R.id.field_layout).setOnClickListener(this);

					save	=	(Button)view.findViewById(R.id.field_save_btn);
					save.setOnClickListener(this);
					
					Button back	=	(Button)view.findViewById(R.id.field_previous_btn);
					back.setOnClickListener(this);
					
					Button erase	=	(Button)view.findViewById(R.id.field_discard_btn);
					erase.setOnClickListener(this);
					
					if(tv_comment	!=	null){
						((TextView)view.findViewById(R.id.field_comment)).setText(tv_comment.getText());
					}
					tv_comment	=	(TextView)view.findViewById(R.id.field_comment);
					
					Button photo	=	(Button)view.findViewById(R.id.field_photo_btn);
					photo.setOnClickListener(this);
					
					Button video	=	(Button)view.findViewById(R.id.field_video_btn);
					video.setOnClickListener(this);
					
					if(tv_name	!=	null){
						((TextView)view.findViewById(R.id.field_name)).setText(tv_name.getText());
					}
					tv_name	=	(TextView)view.findViewById(R.id.field_name);
					if(tv_email	!=	null){
						((TextView)view.findViewById(R.id.field_email)).setText(tv_email.getText());
					}
					tv_email	=	(TextView)view.findViewById(R.id.field_email);
					
					scroll.addView(view);
					break;
			}
			((ViewPager) collection).addView(scroll, 0);
			return scroll;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==((View)object);
		}

		/**
		 * Handles clicks from both pages, chosen by view id.
		 */
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.add_location_layout:														//Hide soft keyboard
					handler.hideSoftKeyboard(pager);
					break;
				case R.id.loc_add_thread:															//Add new thread
					// The toggle works only while the loc_add_thread string reads exactly "Add
					// Thread"; any other text is taken as the cancel state.
					if(addThread.getText().equals("Add Thread")){
						addThread.setText(R.string.loc_cancel_thread);
						thread.setVisibility(View.GONE);
						new_thread.setVisibility(View.VISIBLE);
						// The editor is given the width of the spinner it replaces.
						new_thread.setWidth(thread.getWidth());
					}	else	{
						handler.hideSoftKeyboard(pager);
						new_thread.setText("");
						addThread.setText(R.string.loc_add_thread);
						thread.setVisibility(View.VISIBLE);
						new_thread.setVisibility(View.GONE);
					}
					break;
				case R.id.loc_next_page:															//Next page
					nextPage();
					break;
				case R.id.loc_cancel_page:															//Cancel page
					setResult(RESULT_CANCELED, null);
					finish();
					break;

				case R.id.field_photo_btn:															//Populate field
					if(locationOption	==	GEO_PHOTO){
						geoTag	=	true;
					}	else	{
						geoTag	=	false;
					}
					handler.displayPhoto(geoTag);
					break;
				case R.id.field_video_btn:
					handler.displayMedia();
					break;
				case R.id.field_save_btn:
					
					// Checks run in order and stop at the first failure: comment of 10 or more
					// characters, name of 3 or more, an email the handler accepts, and a geo-tag
					// point when GEO_PHOTO is chosen. A 9-character comment shows the first toast
					// and returns.
					String comment	=	tv_comment.getText().toString();					//Check all fields to ensure they are not blank
					String username	=	tv_name.getText().toString();
					String email	=	tv_email.getText().toString();
					// The geo-tag point is read from the handler at save time, after a photo may
					// have been chosen.
					geoPoint	=	handler.geoPoint;
					if(comment.length()	<	10){
						Toast.makeText(getActivity, "Comment requires at least 10 characters", Toast.LENGTH_SHORT).show();
	    				return;
					}	else	if(username.length()	<	3){
						Toast.makeText(getActivity, "Name requires at least 3 characters", Toast.LENGTH_SHORT).show();
						return;
					}	else	if(!handler.validateEmail(email)){
						Toast.makeText(getActivity, "Please enter a valid email address", Toast.LENGTH_SHORT).show();
						return;
					}	else	if(locationOption	==	GEO_PHOTO	&&	geoPoint	==	null){
						Toast.makeText(getActivity, "No Geo-Tag information detected. Please select an alternative option", Toast.LENGTH_SHORT).show();
						return;
					}
					 
					// nextPage moves to page 1 only when the chosen option has a point, and
					// selections are ignored on page 1, so the chosen point is set here.
					finalPoint	=	null;					//geopoint
					if(locationOption	==	SEARCH){
						finalPoint	=	searchPoint;
					}	else	if(locationOption	==	MAP_TAP){
						finalPoint	=	tapPoint;
					}	else	if(locationOption	==	GEO_PHOTO){
						finalPoint	=	geoPoint;
					}	else	if(locationOption	==	CURRENT){
						finalPoint	=	currentPoint;
					}
					String threadName;

					// A visible editor means a new thread, with ID 0. Otherwise the name comes
					// from the selected spinner item.
					if(new_thread	!=	null	&&	new_thread.isShown()){					//Create a new thread when creating a new location report
						threadName	=	new_thread.getText().toString();
						threadID	=	0;
					}	else	{
						threadName	=	thread.getSelectedItem().toString();
					}
					
					// LocationID is sent empty; the other values come from page 1, the chosen
					// point and the thread choice.
					HashMap<String,String> fields	=	new HashMap<String,String>();		//Populate the fields with views from layout
					fields.put("Email",tv_email.getText().toString());
					fields.put("Name",username);
					fields.put("XAddr",Double.toString(finalPoint.getX()));
					fields.put("YAddr",Double.toString(finalPoint.getY()));
					fields.put("LayerID",Integer.toString(layerID));
					fields.put("ThreadName",threadName);
					fields.put("ThreadID",Integer.toString(threadID));
					fields.put("LocationID","");
					fields.put("Comment",comment);
					handler.hideSoftKeyboard(pager);
					
					// Uses the same question test as nextPage, so the button label set there
					// matches the action taken here.
					if(handler.question	!=	null	&&	handler.question.length()	>	0){	//If question is greater than zero
						handler.showForm(fields);
					}	else	{
						handler.submitDetails(fields);
					}
					break;
				case R.id.field_previous_btn:
					pager.setCurrentItem(0);
					break;
				case R.id.field_discard_btn:
					resetField();
					handler.hideSoftKeyboard(pager);
					break;
				case R.id.field_layout:
					handler.hideSoftKeyboard(pager);
					break;
			}
		}
		
		/**
		 * Selections are acted on only on page 0 and only when ORIENTATION is false, so the
		 * setSelection calls made during a rotation rebuild start no lookups.
		 */
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			if(!StaticObject.ORIENTATION	&&	pager.getCurrentItem()	==	0){	//Only when not flagged by a rotation and on the first page
				if(parent.getId()	==	R.id.loc_category){	//If category has changed
					// The selected title is looked up in categoryKey. A known title replaces any
					// running thread task with a new one for that layer.
					if(categoryKey	!=	null	&&	categoryKey.containsKey(parent.getItemAtPosition(pos).toString())){
						layerID	=	categoryKey.get(parent.getItemAtPosition(pos).toString());
						if(StaticObject.myThread != null){
							StaticObject.myThread.cancel(true);
							StaticObject.myThread	=	null;
						}
						StaticObject.myThread	=	(TaskThread)new TaskThread(NOTHING, layerID, -1, -1, views, this.getActivity).execute();
					}
				}	else	if(parent.getId()	==	R.id.loc_address_option){			//If address option has changed
					// With tapOnMap, positions 1, 2 and 3 are map tap, current location and
					// search. Without it they are current location, search and geo-photo. Position
					// 0 is none, and a last position beyond 3 is geo-photo.
					if(pos	==	0){			//None
						locationOption	=	NOTHING;
					}	else	if(pos	==	1){	//Map tap or current location
						if(tapOnMap){		//If user tapped on the map
							// Choosing map tap again does not geocode again.
							if(locationOption	!=	MAP_TAP){
								locationOption	=	MAP_TAP;
								findLocation(tapPoint);	//Place tap
							}
						}	else	{		//Otherwise use current location
							// There are three outcomes: a location is found and geocoded; service
							// is on but there is no fix; or service is off. The last two clear
							// currentPoint and open an alert with a settings link.
							if(StaticObject.finder.isServiceEnabled()){						//Check if location service is enabled
								Location location	=	StaticObject.finder.getLastBestLocation(20,5000);
								if(location != null){
									locationOption	=	CURRENT;
									currentPoint	=	GeometryEngine.project(location.getLongitude(), location.getLatitude(), SpatialReference.create(3414));
									findLocation(currentPoint);
								}	else	{
									// The option is still set to CURRENT with a null point, so
									// nextPage shows the location-service message.
									locationOption	=	CURRENT;
									currentPoint	=	null;
									// Resetting locationCheck lets onStart retry after the user
									// comes back from the settings screen.
									locationCheck	=	false;
									utilL.settingsAlert(this.getActivity,"Location service unavailable", 
											"Ensure that Wi-Fi & mobile network location has been checked.", 
											"Settings", new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)).show();
								}
							}	else	{
								locationOption	=	CURRENT;
								currentPoint	=	null;
								locationCheck	=	false;
								addressInfo.setText(getString(R.string.loc_address_nothing));
								utilL.settingsAlert(this.getActivity,"Location service unavailable", "Please allow location service.", "Settings", new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)).show();
							}
						}
					}	else	if(pos	==	2){	//Current location or search
						if(tapOnMap){		//If user tapped on the map, use current location
							if(StaticObject.finder.isServiceEnabled()){						//Check if location service is enabled
								Location location	=	StaticObject.finder.getLastBestLocation(20, 5000);
								if(location	!=	null){
									locationOption	=	CURRENT;
									currentPoint	=	GeometryEngine.project(location.getLongitude(), location.getLatitude(), SpatialReference.create(3414));
									findLocation(currentPoint);
								}	else	{
									locationOption	=	CURRENT;
									currentPoint	=	null;
									locationCheck	=	false;
									utilL.settingsAlert(this.getActivity,"Location service unavailable", 
											"Ensure that Wi-Fi & mobile network location has been checked.", 
											"Settings", new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)).show();
								}
							}	else	{
								locationOption	=	CURRENT;
								currentPoint	=	null;
								locationCheck	=	false;
								addressInfo.setText(getString(R.string.loc_address_nothing));
								utilL.settingsAlert(this.getActivity,"Location service unavailable", 
										"Please allow location service.", "Settings", new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
										).show();
							}
						}	else	{
							// The search box writes into addressInfo; nextPage later reads the
							// chosen point from utilL.searchPoint.
							locationOption	=	SEARCH;
							utilL.searchBox(addressInfo);
						}
					}	else	if(pos	==	3){	//Search or Photo-GeoTag
						if(tapOnMap){
							locationOption	=	SEARCH;
							utilL.searchBox(addressInfo);
						}	else	{
							// Choosing geo-photo again does not repeat the toast.
							if(locationOption	!=	GEO_PHOTO){
								locationOption	=	GEO_PHOTO;
								addressInfo.setText("Photo-GeoTag");
								Toast.makeText(this.getActivity, "Upload your image on the next page", Toast.LENGTH_SHORT).show();
							}
						}
					}	else	if(pos	==	(parent.getCount()-1)){	
						if(locationOption	!=	GEO_PHOTO){
							locationOption	=	GEO_PHOTO;
							addressInfo.setText("Photo-GeoTag");
							Toast.makeText(this.getActivity, "Upload your image on the next page", Toast.LENGTH_SHORT).show();
						}
					}
				}	else	if(parent.getId()	==	R.id.loc_spinner_thread){
					// threadKey maps thread names to IDs; names it does not contain leave threadID
					// unchanged.
					if(StaticObject.threadKey != null	&&	StaticObject.threadKey.containsKey(parent.getItemAtPosition(pos).toString())){
						threadID	=	StaticObject.threadKey.get(parent.getItemAtPosition(pos).toString());
					}
				}
			}
			// Cleared after every selection event, including skipped ones. The first event after a
			// rebuild therefore only consumes the flag.
			StaticObject.ORIENTATION	=	false;
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
		
		/**
		 * Copies the search point from the search helper, then checks the choices in order. The
		 * first problem shows a toast. If all pass, it labels the save button for survey or submit
		 * and moves to page 1.
		 */
		private void nextPage(){		//Click on next page/button
			searchPoint	=	utilL.searchPoint;
			if(locationOption	==	NOTHING){
				Toast.makeText(getActivity, "Please select a location option", Toast.LENGTH_SHORT).show();
			}	else	if(locationOption	==	SEARCH	&&	searchPoint	==	null){
				Toast.makeText(getActivity, "Please ensure that you have selected a search result", Toast.LENGTH_SHORT).show();
			}	else	if(locationOption	==	MAP_TAP	&&	tapPoint	==	null){
				Toast.makeText(getActivity, "No tap location found. Please select an alternative option", Toast.LENGTH_SHORT).show();
			}	else	if(locationOption	==	CURRENT	&&	currentPoint	==	null){
				Toast.makeText(getActivity, "Unable to determine your current location. Please enable location service", Toast.LENGTH_SHORT).show();
			}	else	if(new_thread	!=	null	&&	new_thread.isShown()	&&	new_thread.getText().length()	<	3){
				Toast.makeText(getActivity, "Thread name should be minimum 3 characters", Toast.LENGTH_SHORT).show();
			}	else	{
				if(handler.question	!=	null	&&	handler.question.length()	>	0){
					save.setText("Survey Form");
					save.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.new_survey, 0, 0);
				}	else	{
					save.setText("Submit");
					save.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.new_save, 0, 0);
				}
				pager.setCurrentItem(1);
			}
		}
		
		/**
		 * Clears the three text fields and both stored photos in the handler; the media labels are
		 * cleared only when the handler has them.
		 */
		private void resetField(){
			if(handler.tv_video	!=	null	||	handler.tv_audio	!=	null){
				handler.tv_video.setText("");
				handler.tv_audio.setText("");
			}
			tv_comment.setText("");
			tv_name.setText("");
			tv_email.setText("");
			handler.photoOne	=	null;
			handler.photoTwo	=	null;
			Toast.makeText(getActivity, "Fields have been reset.", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * True for the large screen size or bigger, such as xlarge, because the masked size values are
	 * compared in order.
	 */
	private boolean isTablet(){		//Check if device layout is set to large
        return ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }
}
