/*
 * Shows the comments for one map location in a two-page ViewPager: page 0 holds a thread spinner
 * and a comment list, and page 1 holds one comment's details plus a form for adding a new comment.
 * The location, layer and category come from the launching intent. Background tasks kept in
 * StaticObject (geocoding, thread loading, survey answers) fill the views, while CommentHandler
 * handles the keyboard, email validation, the survey form and submission. Pages change only from
 * code: list clicks and the add button call nextPage, which fills page 1 and moves there, and back
 * or "previous" returns to page 0. On tablets a configuration change rebuilds both pages and
 * copies state from the old views instead of restarting tasks, and destroying the activity cancels
 * the static tasks and clears the static lookups.
 */
package com.tallevia.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.core.geometry.Point;
import com.tallevia.main.internal.CommentHandler;
import com.tallevia.main.internal.ImageDownload;
import com.tallevia.main.task.TaskAnswer;
import com.tallevia.main.task.TaskGeocode;
import com.tallevia.main.task.TaskThread;

import java.util.HashMap;

/**
 * Acts as its own touch listener and page-change listener for the pager; the touch listener is
 * what keeps paging under program control.
 */
@SuppressWarnings("deprecation")
public class CommentActivity extends Activity implements OnTouchListener, OnPageChangeListener {
	
	private final String LOG = getClass().getSimpleName();	
	/**
	 * These stay 0 when the matching extra is absent; threadID stays 0 until a thread is chosen,
	 * and commentID holds the comment whose survey answers were last requested.
	 */
	private int layerID, locationID, threadID, listPosition, commentID;
	private String tagName;
	/**
	 * Three slots passed to every TaskThread: [0] the add button, [1] the thread spinner, [2] the
	 * comment list; instantiateItem refills them whenever page 0 is rebuilt.
	 */
	private View[] views;
	private Point commentPoint;
	private ImageDownload image;
	/**
	 * Gates onItemSelected so that a selection event raised by the spinner itself (when it first
	 * gets an adapter or is rebuilt) does not trigger a reload.
	 */
	private boolean checkThread;
	/**
	 * Public so other code can mark a completed submission; nextPage clears it, and onPageSelected
	 * uses it to reload the thread when returning to page 0.
	 */
	public boolean submitStatus;
	public CommentHandler handler;
	public ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.cs_page_container);
		this.getActionBar().setTitle("COMMENT SECTION");
		
		if ( getIntent().hasExtra(StaticObject.TAGNAME)){
			tagName = getIntent().getStringExtra(StaticObject.TAGNAME);
		}	
		
		// Longitude becomes X and latitude Y; the point is built only when both extras exist, and
		// the save path reads its coordinates, so both must be supplied.
		if ( getIntent().hasExtra(StaticObject.LATITUDE) && getIntent().hasExtra(StaticObject.LONGITUDE)){
			commentPoint = new Point(getIntent().getDoubleExtra(StaticObject.LONGITUDE,33531.2258753089), 
					getIntent().getDoubleExtra(StaticObject.LATITUDE,28982.6277459678));		
		}
		
		if ( getIntent().hasExtra("LayerID")){
			layerID = getIntent().getIntExtra("LayerID", -1);
		}
		
		if ( getIntent().hasExtra("LocationID")){
			locationID = getIntent().getIntExtra("LocationID", -1);
		}		
		
		// The handler and image loader are created before the adapter, because instantiateItem
		// runs during setAdapter and uses them.
		views = new View[3];		
		image = new ImageDownload(this);
		handler = new CommentHandler(this);		
		MyPagerAdapter pagerAdapter = new MyPagerAdapter(this);
		pager = (ViewPager) findViewById( R.id.panelPage);
		pager.setAdapter(pagerAdapter);
		// The listener returns true, so the pager's own drag handling never sees the touch; only
		// setCurrentItem calls change pages.
		pager.setOnTouchListener(this);
		pager.setOnPageChangeListener(this);
		// Starts false so the first selection the spinner reports after loading is taken as the
		// initial state, not as a user choice.
		checkThread = false;		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);		
		// Only large and extra-large screens rebuild here; setting ORIENTATION makes
		// instantiateItem reuse carried-over state rather than start new tasks.
		if (isTablet()){
			StaticObject.ORIENTATION = true;	
			// A rebuilt spinner receives the old adapter and selection and then reports a
			// selection; flipping a true flag to false lets that event pass without a reload, and
			// onItemSelected sets it back to true.
			if (checkThread){
				checkThread = false;
			}else {
				checkThread = true;
			}
			handler.hideSoftKeyboard(pager);
			// Because getItemPosition returns POSITION_NONE, this destroys and re-instantiates
			// both pages for the new layout.
			pager.getAdapter().notifyDataSetChanged();
		}		
	}
	
	@Override
	public void onBackPressed(){
		// With only two pages, back leaves the activity from the list page and returns to the list
		// from the detail page.
		int pageNo = pager.getCurrentItem();
		if (pageNo == 0){
			finish();		
		}else if (pageNo == 1){
			pager.setCurrentItem(0);	
		}		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	
	@Override
	public void onPageSelected(int page) {
		handler.hideSoftKeyboard(pager);
		// Returning to the list after a submission restarts the thread task in mode 1, cancelling
		// any running one so only one TaskThread writes into views.
		if ((page == 0) && (submitStatus)) {				
			if (StaticObject.myThread != null) {
				StaticObject.myThread.cancel(true);
				StaticObject.myThread = null;
			}
			StaticObject.myThread = (TaskThread) new TaskThread(1,
				layerID, locationID, threadID, views, CommentActivity.this)
				.execute();			
		}		
	}
	
	/**
	 * Builds both pages and handles every click and selection on them. Its view fields point at
	 * the most recent page instances; each rebuild first copies text, adapters and tags from the
	 * old views into the new ones and only then overwrites the field.
	 */
	private class MyPagerAdapter extends PagerAdapter implements
	OnClickListener, OnItemSelectedListener, OnItemClickListener {	
		
		private LinearLayout add_comments, survey_content;
		private TextView address, user_name, user_comment, survey_text;
		private EditText tv_comment, tv_name, tv_email;
		private ImageView user_image, image_one, image_two, audio, video;
		private Button save;
		private Spinner thread;		
		private ListView list;
		private ScrollView survey_scroll;
		private Activity getActivity;		

        public MyPagerAdapter (Activity getActivity) {
            this.getActivity = getActivity;
        }

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public int getItemPosition(Object object) {
			// Forces every page to be recreated on notifyDataSetChanged, which the tablet
			// configuration path relies on.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem( View collection, int position){
			LayoutInflater inflater = (LayoutInflater) collection
					.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			View view = null;
			int resId;

			switch (position) {
			case 0:
				resId = R.layout.cs_comment_show;
				view = inflater.inflate(resId, null);
				view.findViewById(R.id.show_comment_layout).setOnClickListener(this);				
				Button add =(Button) view.findViewById(R.id.com_add);
				// Add and the spinner start disabled; on the rebuild path they are enabled
				// directly, and otherwise views[] is handed to TaskThread along with them.
				add.setEnabled(false);
				add.setOnClickListener(this);				
				views[0] = add;
				Button close =(Button) view.findViewById(R.id.com_close);
				close.setOnClickListener(this);
				TextView category = (TextView) view.findViewById(R.id.com_category);
				category.setText(tagName);				
				
				// On the first build address is null, so the field just captures the new TextView
				// that TaskGeocode will write into; on a rebuild the old geocoded text is copied
				// over.
				if (address != null){
					((TextView) view.findViewById(R.id.com_address)).setText(address.getText());
				}
				else{
					address = (TextView) view.findViewById(R.id.com_address);
				}
				
				if (thread != null){
					((Spinner) view.findViewById(R.id.com_thread)).setAdapter(thread.getAdapter());
					((Spinner) view.findViewById(R.id.com_thread)).setSelection(thread.getSelectedItemPosition());
				}
				
				thread = (Spinner) view.findViewById(R.id.com_thread);
				thread.setEnabled(false);
				thread.setOnItemSelectedListener(this);
				views[1] = thread;
				
				if (list != null){
					((ListView) view.findViewById(R.id.com_list)).setAdapter(list.getAdapter());
				}
				
				list = (ListView) view.findViewById(R.id.com_list);
				list.setOnItemClickListener(this);
				views[2] = list;
					
				// First build: any leftover static tasks are cancelled, then geocoding and thread
				// loading (mode 0) start. After a tablet rebuild the copied adapters already hold
				// data, so the controls are enabled at once.
				if (! StaticObject.ORIENTATION){
					killTask();
					StaticObject.myGeocode = (TaskGeocode) new TaskGeocode(commentPoint, address)
					.execute();			
					
					StaticObject.myThread = (TaskThread) new TaskThread(0,
							layerID, locationID, threadID, views, getActivity)
							.execute();
				}
				else{
					add.setEnabled(true);
					thread.setEnabled(true);					
				}
				
				break;
				
			case 1:
				resId = R.layout.cs_comment_add;
				view = inflater.inflate(resId, null);
				view.findViewById(R.id.add_comment_layout).setOnClickListener(this);
				
				save = (Button) view.findViewById(R.id.field_save_btn);
				save.setOnClickListener(this);				
				
				Button back = (Button) view.findViewById(R.id.field_previous_btn);
				back.setOnClickListener(this);
				
				Button erase = (Button) view.findViewById(R.id.field_discard_btn);
				erase.setOnClickListener(this);	
				
				Button photoBtn = (Button) view.findViewById(R.id.field_photo_btn);
				photoBtn.setOnClickListener(this);
				
				Button videoBtn = (Button) view.findViewById(R.id.field_video_btn);
				videoBtn.setOnClickListener(this);	
				
				add_comments =  (LinearLayout) view.findViewById(R.id.com_comment_detail_section);		
				user_name = (TextView) view.findViewById(R.id.com_username);
				user_comment = (TextView) view.findViewById(R.id.com_usercomment);
				user_image = (ImageView) view.findViewById(R.id.com_userimage);
				
				image_one = (ImageView) view.findViewById(R.id.com_user_imgOne);
				image_one.setOnClickListener(this);
				image_two = (ImageView) view.findViewById(R.id.com_user_imgTwo);
				image_two.setOnClickListener(this);
				audio = (ImageView) view.findViewById(R.id.com_user_audio);
				audio.setOnClickListener(this);
				video = (ImageView) view.findViewById(R.id.com_user_video);
				video.setOnClickListener(this);
				
				survey_content = (LinearLayout) view.findViewById(R.id.com_survey_content_section);
				survey_scroll = (ScrollView) view.findViewById(R.id.com_survey_content_scroll);
				survey_scroll.setVisibility(View.GONE);
				
				// Restores the survey section's open or closed state from the previous page's tag,
				// so a rebuild keeps the arrow icon and scroll visibility as they were.
				if (survey_text != null){
					if(survey_text.getTag().toString().equalsIgnoreCase("Close")){						
						((TextView) view.findViewById(R.id.com_survey_form_section))
	            		.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_form, 0, R.drawable.ic_up, 0);
						((TextView) view.findViewById(R.id.com_survey_form_section)).setTag("Close");
						survey_scroll.setVisibility(View.GONE);
					}else{
						((TextView) view.findViewById(R.id.com_survey_form_section))
						.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_form, 0, R.drawable.ic_down, 0);
						((TextView) view.findViewById(R.id.com_survey_form_section)).setTag("Open");
						survey_scroll.setVisibility(View.VISIBLE);
					}
				}
				
				survey_text = (TextView) view.findViewById(R.id.com_survey_form_section);				
            	
            	// A freshly inflated section has no tag, so it starts closed, matching the GONE
            	// visibility set above.
            	if (survey_text.getTag() == null){
            		survey_text.setTag("Close");
            	}
            	survey_text.setOnClickListener(this);				
				
				if (tv_comment != null){
					((EditText) view.findViewById(R.id.field_comment)).setText(tv_comment.getText());
				}				
				tv_comment = (EditText) view.findViewById(R.id.field_comment);
				
				if (tv_name != null){
					((EditText) view.findViewById(R.id.field_name)).setText(tv_name.getText());
				}				
				tv_name = (EditText) view.findViewById(R.id.field_name);
				
				if (tv_email != null){
					((TextView) view.findViewById(R.id.field_email)).setText(tv_email.getText());
				}				
				tv_email = (EditText) view.findViewById(R.id.field_email);
				
				// Page 1 is wrapped in a fill-viewport ScrollView so the whole form scrolls while
				// the nested survey scroll keeps its own scrolling.
				ScrollView scrollTwo = new ScrollView (getActivity);
				scrollTwo.setFillViewport(true);
				scrollTwo.addView(view);
				// The outer scroll view takes touches back; the inner survey scroll claims them for itself
				scrollTwo.setOnTouchListener(new OnTouchListener() {					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						survey_scroll.getParent().requestDisallowInterceptTouchEvent(false);
						return false;
					}
				});
				survey_scroll.setOnTouchListener(new OnTouchListener() {					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						v.getParent().requestDisallowInterceptTouchEvent(true);
						return false;
					}
				});				
				
				view = scrollTwo;				
				
				// If the rebuild happens while the detail page is showing, the same comment is
				// shown again; with no loaded thread entries, -1 hides the detail section instead.
				if (pager.getCurrentItem() == 1){
					if (StaticObject.myThread.threadList == null || StaticObject.myThread.threadList.size() == 0){
						listPosition = -1;
					}	
					nextPage(listPosition);
				}
				
				break;
			}
			((ViewPager) collection).addView(view, 0);
			
			return view;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			
			case R.id.show_comment_layout:
				handler.hideSoftKeyboard(pager);
				break;
				
			case R.id.add_comment_layout:
				handler.hideSoftKeyboard(pager);	
				break;
				
			case R.id.com_close:
				finish();
				break;
				
			case R.id.com_add:
				// Opens the form showing the first comment when entries are loaded; otherwise -1
				// hides the detail section and the toast explains why.
				if (StaticObject.myThread.threadList != null && StaticObject.myThread.threadList.size() > 0){
					nextPage(0);					
				}else {
					nextPage(-1);
					Toast.makeText(getActivity, "No comment has been loaded", Toast.LENGTH_SHORT ).show();
				}				
				break;
				
			case R.id.com_user_audio:
				String audio_url = audio.getTag().toString();
				
				if (!audio_url.isEmpty() && !(audio_url.startsWith("https://") || audio_url.startsWith("http://")))
					audio_url = "http://" + audio_url;
				
				startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(audio_url)));
				break;
				
			case R.id.com_user_video:
				String video_url = video.getTag().toString();
				
				if (!video_url.isEmpty() && !(video_url.startsWith("https://") || video_url.startsWith("http://"))){
					video_url = "http://" + video_url;
				}
				
				startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(video_url)));
				break;
				
			case R.id.com_user_imgOne:
				// A failed download leaves the image empty and puts the cross as background, so
				// the popup shows whichever of the two is set.
				if (image_one.getDrawable() == null){
					showPopup(image_one.getBackground());
				}else{
					showPopup(image_one.getDrawable());				
				}				
				break;
				
			case R.id.com_user_imgTwo:
				if (image_two.getDrawable() == null){
					showPopup(image_two.getBackground());
				}else{
					showPopup(image_two.getDrawable());
				}				
				break;
				
			case R.id.com_survey_form_section:
				// Toggles the survey section: Close shows the scroll with a down arrow, Open hides
				// it with an up arrow, and the tag records the new state.
				if (survey_text.getTag().toString().equalsIgnoreCase("Close")){	            		
					survey_text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_form, 0, R.drawable.ic_down, 0);
					survey_text.setTag("Open");
					survey_scroll.setVisibility(View.VISIBLE);
	            }else {	            		
					survey_text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_form, 0, R.drawable.ic_up, 0);
					survey_text.setTag("Close");
					survey_scroll.setVisibility(View.GONE);	            		
	            }
				break;
				
			case R.id.field_discard_btn:
				resetField();
				handler.hideSoftKeyboard(pager);
				break;
			
			case R.id.field_save_btn:
				// With no thread selected yet, the first spinner entry's key from
				// StaticObject.threadKey is used as the thread ID.
				if (threadID == 0) {
					threadID = StaticObject.threadKey.get(thread.getItemAtPosition(0).toString());
				}
				String comment = tv_comment.getText().toString();
				String name = tv_name.getText().toString();
				String email = tv_email.getText().toString();
				
				// Checks run in order and stop at the first failure: a 9-character comment is
				// rejected even if name and email are valid.
				if (comment.length() < 10){
					Toast.makeText(getActivity, "Comment requires at least 10 characters", Toast.LENGTH_LONG).show();
				}else if (name.length() < 3){
					Toast.makeText(getActivity, "Name requires at least 3 characters", Toast.LENGTH_SHORT).show();
				}else if (!handler.validateEmail(email)){
					Toast.makeText(getActivity, "Please enter a valid email address", Toast.LENGTH_SHORT).show();
				}else{
					HashMap<String, String> fields = new HashMap<String, String>();
                    fields.put("Email", tv_email.getText().toString());
                    fields.put("Name", name);                    
                    fields.put("XAddr", Double.toString(commentPoint.getX()));
                    fields.put("YAddr", Double.toString(commentPoint.getY()));
                    fields.put("LayerID",Integer.toString(layerID));                    
                    fields.put("ThreadName", thread.getSelectedItem().toString()); 
                    fields.put("ThreadID", Integer.toString(threadID));
                    fields.put("LocationID", Integer.toString(locationID));                      
                    fields.put("Comment", comment);    
                    
                    handler.hideSoftKeyboard(pager);
					
					// A non-empty survey question sends the fields through the survey form first;
					// otherwise they are submitted directly.
					if (handler.question != null && handler.question.length() > 0) {
						handler.showForm(fields);
					} else{
						handler.submitDetails(fields);
					}									
				}
				break;
				
			case R.id.field_previous_btn:
				pager.setCurrentItem(0);
				break;
				
			case R.id.field_photo_btn:
				handler.displayPhoto(false);
				break;
				
			case R.id.field_video_btn:
				handler.displayMedia();
				break;
			}
			
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
			// Only spinner names found in threadKey count; a reload in mode 1 for the chosen
			// thread happens only after the first selection has set checkThread.
			if (parent.getId() == R.id.com_thread && StaticObject.threadKey != null){
				if (StaticObject.threadKey.containsKey(parent.getItemAtPosition(pos).toString())){
					if (checkThread){						
						threadID = StaticObject.threadKey.get(parent.getItemAtPosition(pos).toString());
						if (StaticObject.myThread != null) {
							StaticObject.myThread.cancel(true);
							StaticObject.myThread = null;
						}
						StaticObject.myThread = (TaskThread) new TaskThread(1,
								layerID, locationID, threadID, views, getActivity)
								.execute();
					}
					checkThread = true;				
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			if (parent.getId() == R.id.com_list){
				// Recording the position lets a tablet rebuild of page 1 show the same comment
				// again.
				listPosition = pos;
				nextPage(pos);
			}
		}
		
		/**
		 * Fills page 1 for the comment at pos in myThread.threadList, or hides the detail section
		 * when pos is negative, then moves to page 1 if the list page is showing. Form fields from
		 * a completed submission are cleared first.
		 */
		private void nextPage(int pos){
			if (submitStatus){
				resetField();
			}
			
			submitStatus = false;			
			
			if (pos < 0){
				add_comments.setVisibility(View.GONE);
			} else {
				add_comments.setVisibility(View.VISIBLE);					
				// Precondition: pos must be a valid index into threadList, and CommentID must
				// parse as an int or parseInt throws NumberFormatException.
				HashMap<String, String> map = StaticObject.myThread.threadList.get(pos);
				// Survey answers are fetched only when the comment changes; for the same comment
				// the handler's cached answer is redrawn, and any older TaskAnswer is cancelled so
				// only one fills survey_content.
				if (commentID != Integer.parseInt(map.get("CommentID"))){
					commentID = Integer.parseInt(map.get("CommentID"));
					
					survey_text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_form, 0, R.drawable.ic_up, 0);
					survey_text.setTag("Close");
					survey_scroll.setVisibility(View.GONE);
					
					if (StaticObject.myAnswer != null){
						StaticObject.myAnswer.cancel(true);
						StaticObject.myAnswer = null;
					}
					StaticObject.myAnswer = (TaskAnswer) new TaskAnswer(getActivity, layerID, Integer.parseInt(map.get("CommentID")), survey_content).execute(); 
				}else{
					handler.setAnswer(handler.answer,survey_content);
				}
					
				user_name.setText(map.get("Username"));
				user_comment.setText(map.get("Comment"));
				
				// A null bitmap from the downloader falls back to the default user picture as
				// background.
				Bitmap bitmap = image.download(map.get("ProfileImage"), user_image);
				if (bitmap != null){					
					user_image.setBackgroundDrawable(null);
					user_image.setImageBitmap(bitmap);
				} else {
					user_image.setBackgroundResource(R.drawable.user);
				}
				
				String imageOne = map.get("UploadedImage1");
				
				// An empty URL hides the image; any other value, including a missing one, shows
				// the view and tries the download, using the cross as background on failure.
				if (imageOne != null && imageOne.isEmpty()){
					image_one.setVisibility(View.GONE);
				}else{
					image_one.setVisibility(View.VISIBLE);
					Bitmap bitOne = image.download(imageOne, image_one);			
					
					if (bitOne != null){			
						image_one.setBackgroundDrawable(null);						
						// A bitmap is halved when either side is over 2048. For example, 4000x3000
						// is shown as 2000x1500.
						if (bitOne.getHeight() > 2048 || bitOne.getWidth() > 2048) bitOne = reduce(bitOne);					
						image_one.setImageBitmap(bitOne);
					}else{
						image_one.setBackgroundResource(R.drawable.cross);
					}
				}
				
				String imageTwo = map.get("UploadedImage2");
				
				if (imageTwo != null && imageTwo.isEmpty()){
					image_two.setVisibility(View.GONE);
				}else{
					image_two.setVisibility(View.VISIBLE);
					Bitmap bitTwo = image.download(imageTwo, image_two);					
					
					if (bitTwo != null){
						image_two.setBackgroundDrawable(null);
						if (bitTwo.getHeight() > 2048 || bitTwo.getWidth() > 2048) bitTwo = reduce(bitTwo);
						image_two.setImageBitmap(bitTwo);						
					}else{
						image_two.setBackgroundResource(R.drawable.cross);
					}					
				}
				
				// The URL goes into the view's tag, which onClick reads when the icon is tapped;
				// an empty URL hides the icon.
				String audioURL = map.get("AudioURL");
				if ( audioURL.isEmpty()){
					audio.setVisibility(View.GONE);					
				}else{
					audio.setVisibility(View.VISIBLE);
					audio.setTag(audioURL);						
				}
				
				String videoURL = map.get("VideoURL");
				if (videoURL.isEmpty()){
					video.setVisibility(View.GONE);					
				}else{
					video.setVisibility(View.VISIBLE);
					video.setTag(videoURL);
				}
								
			}
			
			// Only when called from the list page does this relabel save (survey form or plain
			// submit) and move to page 1; the rebuild path is already on page 1.
			if (pager.getCurrentItem()==0){
				if (handler.question != null && handler.question.length() > 0){
					save.setText("Survey Form");
					save.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.new_survey, 0, 0);
				}else{
					save.setText("Submit");
					save.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.new_save, 0, 0);
				}
				pager.setCurrentItem(1);
			}
		}
		
		/**
		 * Clears both media labels, the three text fields and both held photos, then confirms with
		 * a toast.
		 */
		private void resetField(){				
			if(handler.tv_video != null || handler.tv_audio != null){
				handler.tv_video.setText("");
				handler.tv_audio.setText("");				
			}
			
			tv_comment.setText("");
			tv_name.setText("");
			tv_email.setText("");
			handler.photoOne = null;
			handler.photoTwo = null;
			
			Toast.makeText(getActivity, "Fields have been reset", Toast.LENGTH_SHORT ).show();
		}
		
		/**
		 * Shows the drawable in a dialog; null becomes the cross image, and any other drawable
		 * must be a BitmapDrawable for the size check to work.
		 */
		private void showPopup(Drawable draw) {
			AlertDialog.Builder imageDialog = new AlertDialog.Builder(getActivity);
		    LayoutInflater inflater = (LayoutInflater) CommentActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    
		    View layout = inflater.inflate(R.layout.popup_image, (ViewGroup) CommentActivity.this
		    		.findViewById(R.id.pop_image_layout));
		    
		    ImageView view = (ImageView) layout.findViewById(R.id.pop_image);
		    if (draw == null){
		    	draw = getResources().getDrawable(R.drawable.cross);
		    }else{
		    	// Images under 250 pixels on either side are enlarged five times, e.g. 200x400
		    	// becomes 1000x2000.
		    	if (((BitmapDrawable)draw).getBitmap().getHeight() < 250 || ((BitmapDrawable)draw).getBitmap().getWidth() < 250){
			    	draw = resize(draw);
		        }
		    }
	        
	        view.setImageDrawable(draw);
	        imageDialog.setView(layout);
		    imageDialog.create();
		    imageDialog.show();
		}
	}
	
	/**
	 * Scales both sides by 5 with filtering; the result is a new bitmap wrapped in a new drawable.
	 */
	private Drawable resize(Drawable image) {
		Bitmap d = ((BitmapDrawable)image).getBitmap();
	    d = Bitmap.createScaledBitmap(d, d.getWidth()*5, d.getHeight()*5, true);
	    return new BitmapDrawable(d);
	}
	
	/**
	 * Uses integer halving and is applied once, e.g. 4097x3001 becomes 2048x1500 and 5000x1000
	 * becomes 2500x500.
	 */
	private Bitmap reduce (Bitmap image){
		return Bitmap.createScaledBitmap(image, image.getWidth() / 2, image.getHeight() / 2, true);
	}
    
    /**
     * All results go to the handler, which owns the photo and media state the form uses.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        handler.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Resetting ORIENTATION makes the next launch take the first-build path and start its
    	// tasks again.
    	StaticObject.ORIENTATION = false;
    	// nullify must run before killTask, because it reads myThread.threadList and killTask sets
    	// myThread to null.
    	nullify();
    	killTask();
    }
    
    /**
     * Empties and drops the static thread list and thread-name lookup so a later launch starts
     * without stale entries.
     */
    private void nullify(){
    	if (StaticObject.myThread != null && StaticObject.myThread.threadList != null){
			StaticObject.myThread.threadList.clear();
			StaticObject.myThread.threadList = null;
		}		
		
		if (StaticObject.threadKey != null){
			StaticObject.threadKey.clear();
			StaticObject.threadKey = null;
		}
    }
    
    /**
     * Cancels each static task that exists and clears its reference, so each task type has at most
     * one running instance.
     */
    private void killTask(){
    	if (StaticObject.myGeocode != null){
    		StaticObject.myGeocode.cancel(true);
    		StaticObject.myGeocode = null;
    	}
    	if (StaticObject.myThread != null){
    		StaticObject.myThread.cancel(true);
    		StaticObject.myThread = null;
    	}
    	if (StaticObject.myAnswer != null){
    		StaticObject.myAnswer.cancel(true);
    		StaticObject.myAnswer = null;
    	}  
    }
    
    /**
     * Masks the size bits of screenLayout, so both large and extra-large screens count as tablets.
     */
    private boolean isTablet() {
    	return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;    	
    }    
}
