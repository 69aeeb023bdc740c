/*
 * Builds drill 1 for the current lesson. It restores lesson, drill and zoom from the "lb_state"
 * preferences into gl_lb, loads the lesson folder's lesson.html into the WebView and prepares two
 * players: sound.mp3 for the lesson and drills/drill1.mp3, which plays while the help dialog is
 * open. Tapped lesson links reach MyWebViewClient, which looks the last path segment up in the
 * dictionary table and shows the meaning in a toast. The buttons, the menu key and the exit dialog
 * all stop both players before leaving, and onStop writes the state back.
 */
package net.sylerix.ch_full;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Drill 1 of a lesson: the whole lesson text with its sound. A tapped word shows its definition.
 * From here the user can go to the mosaic, drill 2 or the drill menu.
 */
public final class drill_1 extends Activity {
	protected WebView webView;
	/**
	 * Set in onCreate. path_cur_lesson ends in a slash so file names can be appended to it.
	 */
	public static String path_cur_lesson, path_all_lessons;
	/**
	 * Reused on each load; LoadLesson empties it first.
	 */
	private StringBuffer sb = new StringBuffer();
	protected ImageButton btn_menu, btn_next_drill, btn_prev_drill, btn_help;
	protected ImageButton btn_start_stop;
	protected ImageButton btn_stop;
	/**
	 * mediaPlayer plays the lesson sound; mediaPlayerDrill plays the help sound.
	 */
	private MediaPlayer mediaPlayer, mediaPlayerDrill;
	private static final String DB_NAME = "lbdict_ch.sqlite3";
	private static final String TABLE_NAME = "dict";
	private static final String WORD_TEXT = "word";
	private static final String WORD_ID = "_id";
	private static final String DEFIN_TEXT = "means";
	private SQLiteDatabase database;
	/**
	 * The word from the last tapped link.
	 */
	public static String word_for_translate;
	/**
	 * Preferences file name; it must be set before LoadNumCurLesson or SaveCurLesson reads it.
	 */
	public static String file_cur_state;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.drill_1);

		// The first call copies the dictionary from the assets; later calls open the copy already
		// installed.
		database = new ExternalDbOpenHelper(this, DB_NAME).openDataBase();

		// Must come before LoadSound and LoadLesson, which use btn_stop and webView.
		DeffindBtn();
		file_cur_state = "lb_state";
		LoadNumCurLesson();
		// md_1 overrides whatever lesson was just restored.
		if (gl_lb.md_1)
			gl_lb.cur_lesson = 1;
		TextView les_name = (TextView) findViewById(R.id.cur_les);
		les_name.setText("Lesson " + Integer.toString(gl_lb.cur_lesson)
				+ " Drill 1.");
		path_all_lessons = gl_lb.path_sd_les;
		// For example, path_sd_les "/sdcard/LBT_ch/" and lesson 3 give "/sdcard/LBT_ch/les3/".
		path_cur_lesson = path_all_lessons + "les"
				+ Integer.toString(gl_lb.cur_lesson) + "/";

		LoadSound();
		// If lesson.html cannot be read, the stack trace is printed and the page stays empty.
		try {
			LoadLesson();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// DeffindBtn hid these; they are shown once the lesson is loaded.
		btn_next_drill.setVisibility(View.VISIBLE);
		btn_prev_drill.setVisibility(View.VISIBLE);

		load_soundDrill();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Writes lesson, drill and the zoom reached by pinching, so the next screen can read them.
		SaveCurLesson();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Menu key: stops both players, opens the drill list and ends this screen.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (mediaPlayerDrill != null)
				mediaPlayerDrill.stop();
			if (mediaPlayer != null)
				mediaPlayer.stop();
			Intent intent = new Intent();
			intent.setClass(this, sel_drill.class);
			startActivity(intent);
			this.finish();
		}

		// Back key only asks. Yes saves the state, stops the sounds, closes the dictionary and
		// ends the process; No leaves everything as it was.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder
					.setTitle("Language Bridge")
					.setMessage("Really exit?")
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									SaveCurLesson();
									if (mediaPlayerDrill != null)
										mediaPlayerDrill.stop();
									if (mediaPlayer != null)
										mediaPlayer.stop();
									moveTaskToBack(true);
									database.close();
									finish();
									System.runFinalizersOnExit(true);
									System.exit(0);
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
			alertDialogBuilder.create().show();
		}
		// Every key-up is reported as handled, not only menu and back.
		return true;
	}

	/**
	 * trim and COLLATE NOCASE let the tapped word match a stored word whatever its case and outer
	 * spaces: "  River " matches "river". Only the first matching row is read, and no match gives
	 * "".
	 */
	private String seek_definition(String seek_word_) {
		Cursor cursor = database.query(TABLE_NAME, new String[] { WORD_ID,
				DEFIN_TEXT }, "trim(" + WORD_TEXT + ")=? COLLATE NOCASE",
				new String[] { seek_word_ }, null, null, null);
		cursor.moveToFirst();
		String def_return = cursor.isAfterLast() ? "" : cursor.getString(1);
		cursor.close();
		// Each space becomes a line break for the toast, so "河 hé" shows as "河\nhé".
		return def_return.replace(" ", "\n");
	}

	/**
	 * Prepared once here. The help button rewinds and starts it on each opening.
	 */
	protected void load_soundDrill() {
		try {
			mediaPlayerDrill = new MediaPlayer();
			FileInputStream fis = new FileInputStream(new File(path_cur_lesson + "drills/drill1.mp3"));
			mediaPlayerDrill.setDataSource(fis.getFD());
			mediaPlayerDrill.prepare();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	// The whole lesson, links kept, so a tapped word can be looked up.
	private void LoadLesson() throws IOException {
		FileInputStream fIn = new FileInputStream(path_cur_lesson + "lesson.html");
		BufferedReader buffreader = new BufferedReader(new InputStreamReader(fIn));
		String line;
		// Emptied so that a second load does not append to the first page.
		sb.delete(0, sb.length());
		while ((line = buffreader.readLine()) != null) {
			sb.append(line);
			// readLine drops line endings, so they are put back.
			sb.append("\n");
		}
		WebSettings ws = webView.getSettings();
		ws.setDefaultTextEncodingName("utf-8");
		ws.setBuiltInZoomControls(true);
		// The base URL resolves relative links against the lesson folder. href "word/river"
		// becomes ".../les1/word/river", which MyWebViewClient cuts down to "river".
		webView.loadDataWithBaseURL("file://" + path_cur_lesson, sb.toString(), "text/html", "utf-8", "");
		// web_scale is a percentage: 100 shows the page at its natural size.
		webView.setInitialScale(gl_lb.web_scale);
		webView.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Values are stored as strings, and missing keys give 1, 1 and 100. If any stored value is not
	 * a number, all three go back to these defaults.
	 */
	private void LoadNumCurLesson() {
		SharedPreferences mSettings = getSharedPreferences(file_cur_state, MODE_PRIVATE);
		try {
			gl_lb.cur_lesson = Integer.valueOf(mSettings.getString("cur_lesson", "1"));
			gl_lb.cur_drill = Integer.valueOf(mSettings.getString("cur_drill", "1"));
			gl_lb.web_scale = Integer.valueOf(mSettings.getString("web_scale", "100"));
		} catch (NumberFormatException fe) {
			gl_lb.cur_lesson = 1;
			gl_lb.cur_drill = 1;
			gl_lb.web_scale = 100;
		}
	}

	private void SaveCurLesson() {
		SharedPreferences.Editor mEditor = getSharedPreferences(file_cur_state, MODE_PRIVATE).edit();
		mEditor.putString("cur_lesson", Integer.toString(gl_lb.cur_lesson));
		mEditor.putString("cur_drill", Integer.toString(gl_lb.cur_drill));
		mEditor.putString("web_scale", Integer.toString(gl_lb.web_scale));
		// commit writes synchronously, before the screen goes on.
		mEditor.commit();
	}

	/**
	 * Turns link taps into dictionary lookups and keeps the zoom in step with gl_lb.web_scale.
	 */
	private class MyWebViewClient extends WebViewClient {
		// A link in the lesson text is a word: show its dictionary definition
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String[] par = url.split("\\/");
			word_for_translate = par[par.length - 1];
			Toast.makeText(getApplicationContext(),
					word_for_translate + ":\n" + seek_definition(word_for_translate),
					Toast.LENGTH_LONG).show();
			// true keeps the WebView on the lesson instead of following the link.
			return true;
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			// A pinch to 1.5 becomes 150; onStop saves it and the next page opens at that scale.
			gl_lb.web_scale = (int) (newScale * 100);
		}
	}

	private void DeffindBtn() {
		btn_start_stop = (ImageButton) findViewById(R.id.Btn_play);
		btn_stop = (ImageButton) findViewById(R.id.btn_stop);
		// Enabled by LoadSound only once the lesson sound has been prepared.
		btn_stop.setEnabled(false);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebViewClient(new MyWebViewClient());

		btn_next_drill = (ImageButton) findViewById(R.id.btn_forward);
		// Hidden until onCreate has loaded the lesson.
		btn_next_drill.setVisibility(View.INVISIBLE);
		btn_prev_drill = (ImageButton) findViewById(R.id.btn_back);
		btn_prev_drill.setVisibility(View.INVISIBLE);
		btn_menu = (ImageButton) findViewById(R.id.btn_home);
		// The three buttons stop the sounds, close the dictionary and leave: home goes to the
		// drill list, forward to drill 2, back to the mosaic.
		btn_menu.setOnClickListener(new LeaveTo(sel_drill.class));
		btn_next_drill.setOnClickListener(new LeaveTo(drill_2.class));
		btn_prev_drill.setOnClickListener(new LeaveTo(mosaic.class));

		btn_start_stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// pause keeps the position, so the next tap resumes where the sound stopped. The
				// icon shows what the next tap will do.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					btn_start_stop.setImageResource(R.drawable.play1pressed);
				} else {
					mediaPlayer.start();
					btn_start_stop.setImageResource(R.drawable.button_blue_pause);
				}
				btn_start_stop.invalidate();
			}
		});
		btn_stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mediaPlayer.isPlaying())
					mediaPlayer.pause();
				// Rewinding after the pause makes the next play start from the beginning.
				mediaPlayer.seekTo(0);
				btn_start_stop.setImageResource(R.drawable.play1pressed);
				btn_start_stop.invalidate();
			}
		});

		// Opens drills/drill1.html in a dialog's own WebView and plays the drill sound until the
		// dialog is closed or cancelled.
		btn_help = (ImageButton) findViewById(R.id.btn_help);
		btn_help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(drill_1.this);
				alert.setTitle("To do");
				WebView wv = new WebView(drill_1.this);
				wv.getSettings().setUseWideViewPort(false);
				wv.getSettings().setBuiltInZoomControls(true);
				wv.setInitialScale(gl_lb.web_scale);
				wv.loadUrl("file:///" + path_cur_lesson + "drills/drill1.html");
				wv.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Links in the help page open inside the dialog.
						view.loadUrl(url);
						return true;
					}
				});
				alert.setView(wv);
				alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int b) {
						d.dismiss();
						if (mediaPlayerDrill != null)
							mediaPlayerDrill.pause();
					}
				});
				// Back or a tap outside cancels the dialog without going through Close, so the
				// sound is paused here as well.
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (mediaPlayerDrill != null)
							mediaPlayerDrill.pause();
					}
				});
				// Rewinds so that every opening plays from the start, even after an earlier pause.
				mediaPlayerDrill.seekTo(0);
				mediaPlayerDrill.start();
				alert.show();
			}
		});
	}

	// Stops the sounds, closes the database and moves on to another screen.
	private class LeaveTo implements View.OnClickListener {
		/**
		 * The activity class to start.
		 */
		private final Class<?> next;

		LeaveTo(Class<?> next) {
			this.next = next;
		}

		public void onClick(View v) {
			if (mediaPlayer != null)
				mediaPlayer.stop();
			if (mediaPlayerDrill != null)
				mediaPlayerDrill.stop();
			Intent intent = new Intent();
			intent.setClass(drill_1.this, next);
			startActivity(intent);
			// Closed after the next screen is started; that screen opens its own connection.
			database.close();
			finish();
		}
	}

	/**
	 * Any failure, such as a missing sound.mp3, is ignored and leaves the stop button disabled.
	 */
	private void LoadSound() {
		try {
			mediaPlayer = new MediaPlayer();
			FileInputStream fis = new FileInputStream(new File(path_cur_lesson + "sound.mp3"));
			mediaPlayer.setDataSource(fis.getFD());
			mediaPlayer.prepare();
			// Reached only when prepare succeeded.
			btn_stop.setEnabled(true);
		} catch (Exception ie) {
		}
	}
}
