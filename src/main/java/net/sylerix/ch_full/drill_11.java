/*
 * Shows one drill screen of a lesson. It reads the lesson's poem HTML, strips its anchor tags,
 * writes the result to a temporary file and shows it in a WebView, while a MediaPlayer plays the
 * poem audio and a seek bar follows it. The user can record their own voice into a cache file,
 * play it back and share it, or open a help dialog that plays the drill's own audio. The current
 * lesson, drill and zoom scale live in static fields of gl_lb, which are read from and written to
 * private SharedPreferences. onCreate must run DeffindBtn before LoadSound and LoadLesson, because
 * they use the views it looks up, and path_cur_lesson must be set before any lesson file is read.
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
import android.graphics.Picture;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public final class drill_11 extends Activity {
	/**
	 * Root folder of all lessons, copied from gl_lb.path_sd_les; each lesson is a subfolder named
	 * "les" plus its number.
	 */
	public static String path_all_lessons;
	protected WebView tv_drill, webView;
	/**
	 * Last path segment of the most recently clicked link, set by MyWebViewClient before the
	 * dictionary lookup.
	 */
	public static String word_for_translate;
	/**
	 * Name of the SharedPreferences file; onCreate sets it before LoadNumCurLesson reads it.
	 */
	public static String file_cur_state;
	protected ImageButton btn_next_drill, btn_help,
			btn_prev_drill, btn_menu, btn_share;
	protected ImageButton btn_rec, Btn_play_rec, btn_autorepeat,
			btn_start_stop, btn_stop;
	/**
	 * One recorder reused for every take: reset ends a take and returns it to the idle state, so
	 * it can be configured again; onDestroy releases it.
	 */
	MediaRecorder mRecorder = new MediaRecorder();
	/**
	 * mediaPlayer plays the poem and is assigned in LoadSound; mPlayer plays back the user's
	 * recording from rec_file.
	 */
	private MediaPlayer mediaPlayer, mPlayer = new MediaPlayer();
	private SeekBar seekBar;
	/**
	 * Runs the progress updater on the main thread; onDestroy removes all its pending callbacks.
	 */
	private final Handler handler = new Handler();
	private SQLiteDatabase database;
	/**
	 * Dictionary lookups match the trimmed "word" column of table "dict" and return the "means"
	 * column.
	 */
	private static final String DB_NAME = "lbdict_ch.sqlite3";
	private static final String WORD_ID = "_id";
	private static final String WORD_TEXT = "word";
	private static final String TABLE_NAME = "dict";
	private static final String DEFIN_TEXT = "means";
	/**
	 * One recording per lesson in the external cache, e.g. lesson 3 gives ".../3_drill_11.3gp"; a
	 * new take overwrites the old one.
	 */
	private String rec_file;
	private String lesson_htm;
	/**
	 * sb holds the raw poem HTML from LoadLesson2; sb2 is a scratch copy, so prepare_html never
	 * alters sb.
	 */
	private StringBuffer sb = new StringBuffer();
	private StringBuffer sb2 = new StringBuffer();
	// current state can be play, pause, stop or editor
	static int md_current, md_stop = 0, md_play = 1, md_pause = 2,
			md_picture = 3, md_record = 4, md_editor = 5;
	/**
	 * Static, so the choice outlives this activity instance; the completion listener reads it each
	 * time the poem ends.
	 */
	static boolean md_autorepeat;
	boolean isRecording = false;
	private int mCurrentPhotoIndex = 0;
	protected CountDownTimer myCountDownTimer;
	private MediaPlayer mediaPlayerDict, mediaPlayerDrill;
	/**
	 * Gets the same value as word_for_translate on every link click.
	 */
	public static String chinese_word;
	public static String path_cur_lesson;

	/**
	 * Overwrites lbt_tmp2.html in the current lesson folder; a write failure is only logged, and
	 * LoadLesson still loads that path afterwards.
	 */
	private void writeToFile(String data) 
	{
		File myFile = new File(path_cur_lesson + "lbt_tmp2.html");
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(myFile));
			out.write(data);
			out.close();
		} catch (Exception e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}    
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.drill_11);
		// The database opened here is closed by the navigation handlers and by the confirmed exit.
		database = new ExternalDbOpenHelper(this, DB_NAME).openDataBase();
		DeffindBtn();
		file_cur_state = "lb_state";
		 LoadNumCurLesson();
		 // When gl_lb.md_1 is set, lesson 1 replaces the stored lesson before the title and paths
		 // are built from it.
		 if (gl_lb.md_1) { gl_lb.cur_lesson = 1;}
		TextView cur_les = (TextView) findViewById(R.id.cur_les);
		cur_les.setText("Lesson " + Integer.toString(gl_lb.cur_lesson)
        		+ " Drill 11.");	
		path_all_lessons = gl_lb.path_sd_les;
		// For example, a root of "/x/" and lesson 2 give "/x/les2/".
		path_cur_lesson = path_all_lessons + "les"
				+ Integer.toString(gl_lb.cur_lesson) + "/";
		LoadSound();
		// The seek bar range equals the poem length in milliseconds, so its progress and the
		// player position share units.
		seekBar.setMax(mediaPlayer.getDuration());
		// get file path from Activity Environment
		rec_file = getExternalCacheDir().getAbsolutePath() + "/" + Integer.toString(gl_lb.cur_lesson) + "_drill_11.3gp";
		
		// If poem.html cannot be read, the stack trace is printed and the screen stays open
		// without lesson text.
		try {LoadLesson();	} catch (IOException e){e.printStackTrace();}
		webView.getSettings().setBuiltInZoomControls(true);
		// DeffindBtn hides these buttons; they become visible only once the lesson has been
		// loaded.
		btn_next_drill.setVisibility(View.VISIBLE);
		btn_prev_drill.setVisibility(View.VISIBLE);
		// Besides preparing the drill audio, this attaches the autorepeat listener to the poem
		// player, so it must run after LoadSound.
		load_soundDrill();
	}

	/**
	 * Copies the player position to the seek bar and, while the poem plays, re-posts itself every
	 * 1000 ms, so the bar moves once a second; once playback has ended, nothing is rescheduled and
	 * the loop stops.
	 */
	public void startPlayProgressUpdater() {
		seekBar.setProgress(mediaPlayer.getCurrentPosition());
		if (mediaPlayer.isPlaying()) {
			Runnable updater = new Runnable() {
				public void run() {
					startPlayProgressUpdater();
				}
			};
			handler.postDelayed(updater, 1000);
		} else {
			mediaPlayer.pause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving on every stop keeps the lesson, drill and zoom scale even if the process is later
		// killed.
		SaveCurLesson();
	}

	@Override
	protected void onDestroy() {
		// The seek bar stops following the poem, and the recorder and players are freed.
		handler.removeCallbacksAndMessages(null);
		mRecorder.release();
		if (mPlayer != null)
			mPlayer.release();
		if (mediaPlayer != null)
			mediaPlayer.release();
		if (mediaPlayerDrill != null)
			mediaPlayerDrill.release();
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (mediaPlayerDrill != null) {
				mediaPlayerDrill.stop();
			}
			if (mediaPlayer != null) {
				mediaPlayer.stop();
			}
			Intent intent1 = new Intent();
			intent1.setClass(drill_11.this, sel_drill.class);
			startActivity(intent1);
			finish();
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Language Bridge").setMessage("Really exit?")
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							SaveCurLesson();
							if (mediaPlayerDrill != null) {
								mediaPlayerDrill.stop();
							}
							if (mediaPlayer != null) {
								mediaPlayer.stop();
							}
							// On "Yes" the state is saved, audio stops, the database closes and
							// System.exit(0) ends the whole process rather than just this screen.
							moveTaskToBack(true);
							database.close();
							finish();
							System.runFinalizersOnExit(true);
							System.exit(0);
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
		return true;
	}

	/**
	 * Takes the first row whose trimmed word equals the argument, ignoring case, or returns ""
	 * when none matches. Spaces become line breaks for the toast, e.g. "to go" becomes "to\ngo".
	 */
	private String seek_definition(String word) {
		Cursor c = database.query(TABLE_NAME, new String[] { WORD_ID,
				DEFIN_TEXT }, "trim(" + WORD_TEXT
				+ ")=? COLLATE NOCASE", new String[] { word }, null, null,
				null);
		c.moveToFirst();
		String word_def = "";
		if (!c.isAfterLast()) {
			word_def = c.getString(1);
		}
		c.close();
		word_def = word_def.replace(" ", "\n");
		return word_def;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only this index is kept across recreation; the players and recording state are rebuilt
		// in onCreate.
		outState.putInt("photo_index", mCurrentPhotoIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mCurrentPhotoIndex = savedInstanceState.getInt("photo_index");
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Prepares drills/drill11.mp3 for the help dialog; a missing file only prints a stack trace.
	 * The countdown timer lasts as long as that audio and has empty callbacks; the stop button
	 * cancels it.
	 */
	protected void load_soundDrill() {
		try {
			File file = new File(path_cur_lesson + "drills/drill11.mp3");
			mediaPlayerDrill = new MediaPlayer();
			FileInputStream is = new FileInputStream(file);
			mediaPlayerDrill.setDataSource(is.getFD());
			mediaPlayerDrill.prepare();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Attached to the poem player, not the drill player; md_autorepeat is read when playback
		// completes, so toggling it mid-play takes effect on the next ending.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if (md_autorepeat) {
					mediaPlayer.seekTo(0);
					mediaPlayer.start();
				}
			}
		});
		myCountDownTimer = new CountDownTimer(
				mediaPlayerDrill.getDuration(), 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
			}
		};
		myCountDownTimer.start();
	}

	/**
	 * Intercepts link navigation in the lesson page: the text after the last "/" is the word, e.g.
	 * ".../les1/ni" gives "ni", and its definition is shown in a toast. Returning true keeps the
	 * page from changing. A zoom change is stored as a percentage, e.g. 1.5 becomes 150, which
	 * SaveCurLesson persists and setInitialScale reuses.
	 */
	private class MyWebViewClient extends WebViewClient 
	{
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			String[] words = url.split("\\/");
			word_for_translate = words[words.length - 1];
			chinese_word = words[words.length - 1];
			String word_def = seek_definition(word_for_translate);
			Toast.makeText(getApplicationContext(),word_for_translate + ":\n" + word_def, Toast.LENGTH_LONG).show();
			return true;
		}
		public void onPageFinished(WebView view, String url) {
		}
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
        	gl_lb.web_scale = (int) (newScale*100);
        }
	}

	/**
	 * Configures the WebView, reads poem.html into sb, strips the anchors, writes the temporary
	 * file and loads it by file URL at the saved zoom scale.
	 */
	private void LoadLesson() throws IOException {
		webView.setVisibility(View.VISIBLE);
		webView.bringToFront();
		webView.invalidate();
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		LoadLesson2();
		String lesson_text = prepare_html();
		writeToFile(lesson_text);
		webView.clearView();
		webView.loadUrl("file:///" + path_cur_lesson + "lbt_tmp2.html");
		webView.setInitialScale(gl_lb.web_scale);
		webView.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Values are stored as strings; missing keys default to 1, 1 and 100. If any value fails to
	 * parse, all three are set to 1, 2 and 100, overwriting any values already parsed.
	 */
	private void LoadNumCurLesson() {
		SharedPreferences settings_state = getSharedPreferences(file_cur_state, MODE_PRIVATE);
		try {
			gl_lb.cur_lesson = Integer.valueOf(settings_state.getString("cur_lesson", "1"));
			gl_lb.cur_drill = Integer.valueOf(settings_state.getString("cur_drill", "1"));
			gl_lb.web_scale = Integer.valueOf(settings_state.getString("web_scale", "100"));
		} catch (NumberFormatException ex) {
			gl_lb.cur_lesson = 1;
			gl_lb.cur_drill =  2;
			gl_lb.web_scale =  100;
		}
	}

	/**
	 * commit writes synchronously, so the values are on disk before the confirmed exit calls
	 * System.exit.
	 */
	private void SaveCurLesson() {
		SharedPreferences settings_state = getSharedPreferences(file_cur_state, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings_state.edit();
		editor.putString("cur_lesson", Integer.toString(gl_lb.cur_lesson));
		editor.putString("cur_drill", Integer.toString(gl_lb.cur_drill));
		editor.putString("web_scale", Integer.toString(gl_lb.web_scale));
		editor.commit();
	}

	/**
	 * Shared handler for the record and play-recording buttons, dispatched by view id. The record
	 * button toggles: the first press configures microphone input, 3GPP output and AMR-NB encoding
	 * into rec_file, and sets isRecording only after start succeeds, so a failure leaves the state
	 * as not recording. The second press resets the recorder and prepares mPlayer on the new file.
	 */
	public void onClick_rec_play(View v) {
		// This runs for both buttons, so starting a recording also halts playback of the previous
		// take.
		mPlayer.stop();
		switch (v.getId()) {
		// This is an onClick event handler for the playback button
		case R.id.Btn_play_rec:
			if (!isRecording && !mPlayer.isPlaying()) {
				try {
					mPlayer.reset();
					mPlayer.setDataSource(rec_file);
					mPlayer.prepare();
					mPlayer.start();
				} catch (Exception e) {
					Toast.makeText(this, "Error playing back audio.",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;

		// This is the onClick event handler for the record button
		case R.id.btn_rec:
			// Are we currently recording audio?
			if (isRecording) {
				isRecording = false;
				// change button image
				btn_rec.setImageResource(R.drawable.media_record);
				btn_rec.invalidate();
				// reset recording
				mRecorder.reset();
				try {
					mPlayer.reset();
					mPlayer.setDataSource(rec_file);
					mPlayer.prepare();
				} catch (Exception ex) {
					Toast.makeText(this, "Error playing back audio.",
							Toast.LENGTH_SHORT).show();
				}

			}
			// not recording audio, so start recording
			else {
				try {
					mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mRecorder
							.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					mRecorder
							.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					mRecorder.setOutputFile(rec_file);
					mRecorder.prepare();
					mRecorder.start();
					// change button show image
					btn_rec.setImageResource(R.drawable.media_record_on);
					btn_rec.invalidate();
					isRecording = true; // set state of recording boolean to
										// true
				} catch (Exception er) {
					Toast.makeText(this, "Error starting recorder.",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}

	/**
	 * Looks up the views and attaches every handler; later setup in onCreate depends on these
	 * fields being set.
	 */
	private void DeffindBtn() {
		getWindowManager().getDefaultDisplay();
		btn_start_stop = (ImageButton) findViewById(R.id.Btn_play);
		btn_autorepeat = (ImageButton) findViewById(R.id.btn_auto);
		btn_rec = (ImageButton) findViewById(R.id.btn_rec);
		Btn_play_rec = (ImageButton) findViewById(R.id.Btn_play_rec);
		btn_next_drill = (ImageButton) findViewById(R.id.btn_forward);
		btn_next_drill.setVisibility(View.INVISIBLE);
		btn_prev_drill = (ImageButton) findViewById(R.id.btn_back);
		btn_prev_drill.setVisibility(View.INVISIBLE);
		btn_menu = (ImageButton) findViewById(R.id.btn_home);
		btn_menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent1 = new Intent();
				intent1.setClass(drill_11.this, sel_drill.class);
				startActivity(intent1);
				if (mediaPlayer != null) {mediaPlayer.stop();}
				if (mediaPlayerDrill != null) {mediaPlayerDrill.stop();}
				database.close();
				finish();
			}
		});
		btn_stop = (ImageButton) findViewById(R.id.btn_stop);
		webView = (WebView) findViewById(R.id.webView1);
		// Stays disabled unless LoadSound prepares the poem audio and enables it.
		btn_stop.setEnabled(false);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		// Each touch event seeks the player; returning false lets the seek bar still handle the
		// drag itself.
		seekBar.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				seekChange(v);
				return false;
			}
		});
		btn_rec.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClick_rec_play(v);
			}
		});
		Btn_play_rec.setOnClickListener(new View.OnClickListener() {
			// This is an onClick event handler for the playback button
			public void onClick(View v) {
				onClick_rec_play(v);
			}
		});
		webView.setWebViewClient(new MyWebViewClient());
		// Makes the WebView visible again whenever it draws a new picture.
		webView.setPictureListener(new WebView.PictureListener() {
			public void onNewPicture(WebView view, Picture picture) {
				webView.setVisibility(View.VISIBLE);
			}
		});
		btn_stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stop pauses the poem, cancels the drill timer, rewinds the bar to 0, ends any
				// recording and pauses playback of the take.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}

				if (myCountDownTimer != null) {
					myCountDownTimer.cancel();
				}
				md_current = md_pause;
				btn_start_stop.setImageResource(R.drawable.play1pressed_g);
				btn_start_stop.invalidate();
				seekBar.setProgress(0);
				if (isRecording) {
					isRecording = false; // set state back to not recording
					// change button show image
					btn_rec.setImageResource(R.drawable.media_record);
					btn_rec.invalidate();
					// reset recording
					mRecorder.reset();
				}
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
				}
			}
		});
		btn_start_stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles the poem; starting it also restarts the once-a-second progress loop,
				// which ends by itself on pause.
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						btn_start_stop.setImageResource(R.drawable.play1pressed_g);
					} else {
						mediaPlayer.start();
						startPlayProgressUpdater();
						btn_start_stop.setImageResource(R.drawable.button_green_pause);
					}
					btn_start_stop.invalidate();
				}
			}
		});
		btn_autorepeat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (md_autorepeat) {
					md_autorepeat = false;
					btn_autorepeat.setImageResource(R.drawable.undo_dis);
				} else {
					md_autorepeat = true;
					btn_autorepeat.setImageResource(R.drawable.undo);
				}
				btn_autorepeat.invalidate();
			}
		});
		btn_next_drill.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mediaPlayer != null) {mediaPlayer.stop();}
				if (mediaPlayerDrill != null) {mediaPlayerDrill.stop();}
				// Clearing the listener keeps a second tap from starting another activity before
				// this one finishes.
				btn_next_drill.setOnClickListener(null);
				Intent intent1 = new Intent();
				intent1.setClass(drill_11.this, sel_drill.class);
				startActivity(intent1);
				database.close();
				finish();
			}
		});
		btn_prev_drill.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent1 = new Intent();
				intent1.setClass(drill_11.this, drill_10.class);
				startActivity(intent1);
				if (mediaPlayer != null) {mediaPlayer.stop();}
				if (mediaPlayerDrill != null) {mediaPlayerDrill.stop();}
				database.close();
				finish();
			}
		});
		btn_start_stop.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Toast.makeText(v.getContext(), "Start/Stop", Toast.LENGTH_SHORT)
						.show();
				return false;
			}
		});
		btn_stop.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Toast.makeText(v.getContext(), "Stop", Toast.LENGTH_SHORT)
						.show();
				return false;
			}
		});
		btn_autorepeat.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Toast.makeText(v.getContext(), "Autorepeat ON/OFF",
						Toast.LENGTH_SHORT).show();
				return false;
			}
		});
		btn_share = (ImageButton) findViewById(R.id.btn_share);
        btn_share.setVisibility(View.VISIBLE);
        btn_share.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        	    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        	    sharingIntent.setType("audio/3gp");
        	    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "LBT Technology");
        	    sharingIntent.putExtra(Intent.EXTRA_TEXT, "My success in learning English");
        	    File file = new File(rec_file);
        		// The file is shared through a FileProvider content URI plus a read grant, so the
        		// receiving app can read the cache file; the authority must match the provider
        		// declared in the manifest.
        		sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(drill_11.this, "com.codepath.fileprovider", file));
        		sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        		startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });
		btn_help = (ImageButton) findViewById(R.id.btn_help);
		btn_help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						drill_11.this);
				alert.setTitle("To do");
				// The help page loads drills/drill11.html, and links inside it open in the same
				// dialog view.
				WebView wv = new WebView(drill_11.this);
				wv.getSettings().setUseWideViewPort(false);
				wv.getSettings().setBuiltInZoomControls(true);
				wv.setInitialScale(gl_lb.web_scale);
				wv.loadUrl("file:///" + path_cur_lesson + "drills/drill11.html");
				wv.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						view.loadUrl(url);
						return true;
					}
				});
				alert.setView(wv);
				alert.setNegativeButton("Close",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
								dlg.dismiss();
								if (mediaPlayerDrill != null) {
									mediaPlayerDrill.pause();
								}
							}
						});
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (mediaPlayerDrill != null) {
							mediaPlayerDrill.pause();
						}
					}
				});
				// Drill audio plays while the help dialog is open. Close and cancel both pause it.
				mediaPlayerDrill.seekTo(0);
				mediaPlayerDrill.start();
				alert.show();
			}
		});

	}

	class ViewUpdater implements Runnable {
		public void run() {
		}
	}

	/**
	 * Returns true only for the MEDIA_MOUNTED state, so storage mounted read-only counts as
	 * unavailable.
	 */
	public static boolean isExternalAvailable() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Prepares poem.mp3 without looping, since repeats come from the completion listener. Any
	 * exception is swallowed, which leaves the stop button disabled.
	 */
	private void LoadSound() {
		try {
			String audio_file = path_cur_lesson + "poem.mp3";
			File file = new File(audio_file);
			mediaPlayer = new MediaPlayer();
			FileInputStream is = new FileInputStream(file);
			mediaPlayer.setDataSource(is.getFD());
			mediaPlayer.prepare();
			is.close();
			mediaPlayer.setLooping(false);
			btn_stop.setEnabled(true);
		} catch (Exception e) { }
	}

	/**
	 * Seeks only while the poem plays; touches on a paused poem move the bar but not the player.
	 */
	private void seekChange(View v) {
		if (mediaPlayer.isPlaying()) {
			SeekBar sb = (SeekBar) v;
			mediaPlayer.seekTo(sb.getProgress());
		}
	}
	
	/**
	 * The regex removes opening and closing a tags but keeps their text, e.g. <a href="x">ni</a>
	 * becomes ni; closing div, body and html tags are then appended.
	 */
	private String prepare_html()
	{
		sb2.setLength(0);
		sb2.append(sb);
		return sb2.toString().replaceAll("</?a[^>]*>", "") + "</div></body></html>";
	}

	/**
	 * Clears sb, then appends each line of poem.html followed by "\n". The reader uses the
	 * platform default charset, which is UTF-8 on Android.
	 */
	private void LoadLesson2() throws IOException {
		FileInputStream fIn = new FileInputStream(path_cur_lesson + "poem.html");
		InputStreamReader isr = new InputStreamReader(fIn);
		BufferedReader buffreader = new BufferedReader(isr);
		String readString;
		sb.delete(0, sb.length());
		while ((readString = buffreader.readLine()) != null) {
			sb.append(readString);
			sb.append("\n");
		}
		buffreader.close();
	}//LoadLesson2

}
