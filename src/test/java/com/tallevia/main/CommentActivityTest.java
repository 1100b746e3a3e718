/*
 * Robolectric tests of the comments screen. The screen is reached by tapping a drawn location on
 * the map, with the stub service supplying seed data. The tests cover thread and comment lists,
 * comment details and media, form validation, the survey dialog, and the messages shown once the
 * server stops. row reads StaticObject.myThread.threadList and open clicks a list item. Both rely
 * on settle so background tasks finish before anything is asserted.
 */
package com.tallevia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.tallevia.main.internal.ImageDownload;
import com.tallevia.stubs.ServiceServer;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CommentActivityTest extends AppTest {

	/**
	 * Reads whichever TaskThread ran last, so it reflects the most recent load, including a
	 * comment just added.
	 */
	static HashMap<String, String> row(int position) {
		return StaticObject.myThread.threadList.get(position);
	}

	static void open(CommentActivity comments, int position) {
		ListView list = (ListView) comments.findViewById(R.id.com_list);
		// Passes a null view and uses the position as the id too. The settle lets the detail loads
		// finish.
		list.performItemClick(null, position, position);
		settle();
	}

	@Test
	public void tapOnLocationShowsItsThreadsCommentsAndDetails() throws Exception {
		// A 50 ms hold counts as a plain tap, which opens comments for the location drawn at that
		// map point.
		CommentActivity comments = openComments(28500, 38200);
		assertEquals("Park Facilities", text(comments.getWindow().getDecorView(), R.id.com_category));
		assertEquals("211 SERANGOON VALE 550211", text(comments.getWindow().getDecorView(), R.id.com_address));
		Spinner thread = (Spinner) comments.findViewById(R.id.com_thread);
		// The seed data gives this location 3 threads, and its first thread has 3 comments.
		assertEquals(3, thread.getCount());
		assertEquals(3, ((ListView) comments.findViewById(R.id.com_list)).getCount());

		open(comments, 1);
		// Opening a comment turns the pager to its detail page, index 1.
		assertEquals(1, comments.pager.getCurrentItem());
		assertEquals(View.VISIBLE, comments.findViewById(R.id.com_user_imgOne).getVisibility());
		assertEquals(View.VISIBLE, comments.findViewById(R.id.com_user_imgTwo).getVisibility());
		assertEquals(View.GONE, comments.findViewById(R.id.com_user_video).getVisibility());
		comments.findViewById(R.id.com_user_imgOne).performClick();
		assertNotNull(((android.widget.ImageView) dialog().findViewById(R.id.pop_image)).getDrawable());
		comments.onBackPressed();
		open(comments, 1);
		// Matching widths show that the thumbnail is the downloaded image for that row, not a
		// placeholder.
		assertEquals(new ImageDownload(comments).download(row(1).get("UploadedImage1"), null).getWidth(),
				((BitmapDrawable) ((ImageView) comments.findViewById(R.id.com_user_imgOne)).getDrawable()).getBitmap().getWidth());

		comments.onBackPressed();
		open(comments, 0);
		ViewGroup answers = (ViewGroup) comments.findViewById(R.id.com_survey_content_section);
		assertNotNull(withText(answers, "Answer: Playground, Toilets"));
		assertNotNull(withText(answers, "Question has not been answered"));

		comments.onBackPressed();
		// Choosing the second thread reloads the list with a single comment whose video button
		// opens a view intent for its link.
		thread.setSelection(1);
		settle();
		assertEquals(1, ((ListView) comments.findViewById(R.id.com_list)).getCount());
		open(comments, 0);
		View video = comments.findViewById(R.id.com_user_video);
		assertEquals(View.VISIBLE, video.getVisibility());
		video.performClick();
		Intent watch = shadowOf(comments).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, watch.getAction());
		assertEquals("http://www.youtube.com/watch?v=parkfit2013", watch.getDataString());
	}

	@Test
	public void newCommentIsCheckedSurveyedStoredAndShownFirst() throws Exception {
		CommentActivity comments = openComments(28500, 38200);
		comments.findViewById(R.id.com_add).performClick();
		settle();
		View save = comments.findViewById(R.id.field_save_btn);
		assertEquals("Survey Form", ((android.widget.Button) save).getText().toString());

		// Each row gives comment, name, email and the expected toast, and each breaks one rule: a
		// comment under 10 characters, a name under 3, or an email with no dot after the @. The
		// quotes in the last comment are accepted and kept, as checked later.
		String[][] refused = { { "Too short", "Alice", "alice@example.com", "Comment requires at least 10 characters" },
				{ "The swings are broken", "Al", "alice@example.com", "Name requires at least 3 characters" },
				{ "The \"swings\" are broken", "Alice", "alice@example", "Please enter a valid email address" } };
		for (String[] form : refused) {
			type(comments.getWindow().getDecorView(), R.id.field_comment, form[0]);
			type(comments.getWindow().getDecorView(), R.id.field_name, form[1]);
			type(comments.getWindow().getDecorView(), R.id.field_email, form[2]);
			save.performClick();
			assertEquals(form[3], toast());
		}
		// With a valid email, saving opens the survey dialog instead of sending.
		type(comments.getWindow().getDecorView(), R.id.field_email, "alice@example.com");
		save.performClick();
		View survey = dialog();
		ViewGroup facilities = (ViewGroup) survey.findViewById(11);
		facilities.getChildAt(0).performClick();
		facilities.getChildAt(3).performClick();
		type(survey, 13, "Needs new paint");
		View submit = withText(survey, "Submit");
		submit.performClick();
		// Submitting is refused while question 4 is unanswered.
		assertEquals("Please answer question 4", toast());

		survey.findViewById(14).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so month 3 appears as 04 in the stored answer
		// checked below.
		date.updateDate(2013, 3, 12);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		submit.performClick();
		settle();
		assertEquals("Comment added successfully", toast());
		// A successful add returns the pager to page 0 and puts the new comment first in
		// threadList.
		assertEquals(0, comments.pager.getCurrentItem());
		assertEquals("The \"swings\" are broken", row(0).get("Comment"));
		assertEquals("Alice", row(0).get("Username"));

		open(comments, 0);
		ViewGroup answers = (ViewGroup) comments.findViewById(R.id.com_survey_content_section);
		assertNotNull(withText(answers, "Answer: Playground, Toilets"));
		assertNotNull(withText(answers, "Answer: Fair"));
		assertNotNull(withText(answers, "Answer: Needs new paint"));
		assertNotNull(withText(answers, "Answer: 04/12/2013"));
	}

	@Test
	public void mediaLinksAreSentWithTheComment() throws Exception {
		// At this location the save button reads Submit, so saving sends straight away with no
		// survey.
		CommentActivity comments = openComments(22300, 35600);
		comments.findViewById(R.id.com_add).performClick();
		comments.findViewById(R.id.field_video_btn).performClick();
		type(dialog(), R.id.field_video, "www.example.com/video.mp4");
		type(dialog(), R.id.field_audio, "http://www.example.com/sound.mp3");
		ShadowDialog.getLatestDialog().dismiss();
		type(comments.getWindow().getDecorView(), R.id.field_comment, "The crack is getting wider");
		type(comments.getWindow().getDecorView(), R.id.field_name, "Bob");
		type(comments.getWindow().getDecorView(), R.id.field_email, "bob@example.com");
		assertEquals("Submit", ((android.widget.Button) comments.findViewById(R.id.field_save_btn)).getText().toString());
		comments.findViewById(R.id.field_save_btn).performClick();
		settle();
		assertEquals("www.example.com/video.mp4", row(0).get("VideoURL"));
		assertEquals("http://www.example.com/sound.mp3", row(0).get("AudioURL"));

		open(comments, 0);
		comments.findViewById(R.id.com_user_video).performClick();
		assertEquals("http://www.example.com/video.mp4", shadowOf(comments).getNextStartedActivity().getDataString());
		comments.findViewById(R.id.com_user_audio).performClick();
		assertEquals("http://www.example.com/sound.mp3", shadowOf(comments).getNextStartedActivity().getDataString());
	}

	@Test
	public void lostServerGivesLoadAndSubmitMessages() throws Exception {
		CommentActivity comments = openComments(22300, 35600);
		// Stopping the server after the screen has loaded makes the thread reload fail with a
		// toast. Adding a comment then fails too, and the pager stays on the form page.
		ServiceServer.stop();
		((Spinner) comments.findViewById(R.id.com_thread)).setSelection(1);
		settle();
		assertEquals("Unable to obtain comments details", toast());

		comments.findViewById(R.id.com_add).performClick();
		type(comments.getWindow().getDecorView(), R.id.field_comment, "The crack is getting wider");
		type(comments.getWindow().getDecorView(), R.id.field_name, "Bob");
		type(comments.getWindow().getDecorView(), R.id.field_email, "bob@example.com");
		comments.findViewById(R.id.field_save_btn).performClick();
		settle();
		assertEquals("Unable to add comment. Please try again", toast());
		assertEquals(1, comments.pager.getCurrentItem());
	}
}
