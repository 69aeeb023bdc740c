/*
 * Runs drill 8 of a lesson on one full-screen Android page: onCreate reads the saved lesson
 * position from preferences and opens the dictionary database. It then loads the lesson HTML into
 * a buffer, fills the note editor and prepares the drill audio, then asks the system to check
 * text-to-speech data; only that result creates the speech engine. The buttons speak the note from
 * the cursor, record and replay a microphone clip, share it, resize the note font, show a help
 * page with the drill audio, and move to the menu, drill 7 or drill 9. Lesson number, drill, zoom
 * and font live in static gl_lb fields that every exit path saves, with the note text, before
 * closing the database.
 */
package net.sylerix.ch_full;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The speech engine reports back through onInit, so the play button is enabled only after the
 * engine has been created in onActivityResult and has started successfully.
 */
public final class drill_8 extends Activity implements TextToSpeech.OnInitListener {
	public static final int tp_text = 1;
	public static final int tp_pict = 2;

	/**
	 * Request code that lets onActivityResult tell the text-to-speech data check apart from other
	 * results.
	 */
	private static final int REQ_TTS_STATUS_CHECK = 0;

	private static final String DB_NAME = "lbdict_ch.sqlite3";

	/**
	 * Table and columns read by seek_definition: rows are matched on the word column and the means
	 * column is returned.
	 */
	private static final String TABLE_NAME = "dict";
	private static final String WORD_ID = "_id";
	private static final String WORD_TEXT = "word";
	private static final String DEFIN_TEXT = "means";
	private static final String TAG = "TTS";

	/**
	 * Both this and word_for_translate are set to the last path segment of a link tapped in
	 * MyWebViewClient.
	 */
	public static String chinese_word;

	public static String word_for_translate;
	static int cnt_int = 10;
	static int max_cnt_int = 20;
	static int pict_duration = 4000;

	static int md_current;

	private TextToSpeech mTts;

	static boolean md_autorepeat;
	static int md_play = 1;
	static int md_pause = 2;
	static int md_stop = 0;

	static int md_picture = 3;
	static int md_record = 4;
	static int md_editor = 5;
	public static String path_all_lessons;
	/**
	 * Built in onCreate as path_all_lessons + "les" + lesson + "/", so lesson 3 gives ".../les3/";
	 * lesson.html, text7.txt and the drills/drill8 audio and help page are all read from under it.
	 */
	public static String path_cur_lesson;

	static public int cur_pos;

	protected CountDownTimer myCountDownTimer;

	protected WebView tv_drill;
	protected ImageButton Btn_play_rec;
	protected ImageButton btn_rec;
	protected EditText Note;
	protected ImageButton btn_stop;
	protected ImageButton btn_start_stop;
	protected ImageButton btn_next_drill;
	protected ImageButton btn_prev_drill;
	protected ImageButton btn_menu;
	protected ImageButton btn_font0;
	protected ImageButton btn_font1;
	protected ImageButton btn_help;
	protected ImageButton btn_share;

	private StringBuffer sb = new StringBuffer();
	/**
	 * Name of the preferences file; onCreate sets it before LoadNumCurLesson and SaveCurLesson use
	 * it.
	 */
	public static String file_cur_state;

	/**
	 * Either an absolute path into the lesson folder or a private app file name, chosen by
	 * gl_lb.md_drill7_load; LoadTextToNote and SaveTextFromNote branch on the same flag so they
	 * agree on which kind it is.
	 */
	public static String note_file;

	/**
	 * One recorder is reused for every take: reset() after each recording returns it to the idle
	 * state so the setup calls can run again.
	 */
	MediaRecorder mRecorder = new MediaRecorder();
	private MediaPlayer mPlayer = new MediaPlayer();
	private MediaPlayer mediaPlayerDict;
	private MediaPlayer mediaPlayerDrill;
	/**
	 * One recording per lesson in the external cache directory, e.g. lesson 3 gives
	 * "<cache>/3_drill_8.3gp"; each new take overwrites it.
	 */
	private String rec_file;
	private SQLiteDatabase database;
	/**
	 * While true, the record button shows the "on" image and playback of the recording is refused.
	 */
	boolean isRecording = false;
	/**
	 * Kept across recreation under the key "photo_index" by onSaveInstanceState and
	 * onRestoreInstanceState.
	 */
	private int mCurrentPhotoIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The title and fullscreen flags must be requested before setContentView, and the views
		// must exist before DeffindBtn looks them up.
		setContentView(R.layout.drill_8);

		final ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(
				this, DB_NAME);
        database = dbOpenHelper.openDataBase();
        DeffindBtn();

        file_cur_state = "lb_state";
		cur_pos = 0;
        // The saved lesson number read here feeds the label, rec_file and path_cur_lesson below,
        // so this call has to come first.
        LoadNumCurLesson();

		((TextView) findViewById(R.id.cur_les)).setText("Lesson "
				+ Integer.toString(gl_lb.cur_lesson) + " Drill 8.");

		rec_file = getExternalCacheDir().getAbsolutePath() + "/"
				+ Integer.toString(gl_lb.cur_lesson) + "_drill_8.3gp";

		path_all_lessons = gl_lb.path_sd_les;
		path_cur_lesson = path_all_lessons + "les"
				+ Integer.toString(gl_lb.cur_lesson) + "/";

		// A missing or unreadable lesson.html is only logged and the screen still opens.
		try {
			LoadLesson();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// With the flag set, the note comes from text7.txt in the lesson folder and is never
		// written back; otherwise it is the private file "note" + lesson + "7.txt", e.g.
		// "note37.txt" for lesson 3.
		if (gl_lb.md_drill7_load)
            note_file = path_cur_lesson + "text7.txt";
		else
            note_file = "note" + Integer.toString(gl_lb.cur_lesson) + "7.txt";
		LoadTextToNote();
        // DeffindBtn hid these; they appear only once the lesson and note are loaded.
        btn_next_drill.setVisibility(View.VISIBLE);
        btn_prev_drill.setVisibility(View.VISIBLE);
        load_soundDrill();
		// The answer comes to onActivityResult under REQ_TTS_STATUS_CHECK; until then mTts stays
		// null and the play handler returns without speaking.
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkIntent, REQ_TTS_STATUS_CHECK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Тут проверяется статус
		if (requestCode == REQ_TTS_STATUS_CHECK) {
			// A pass creates the engine, which calls onInit later; bad or missing data opens the
			// system installer and leaves mTts null; any other code is only logged.
			switch (resultCode) {
			case TextToSpeech.Engine.CHECK_VOICE_DATA_PASS:
				// Данные определены, инициализируем механизм
				mTts = new TextToSpeech(this, this);
				break;
			case TextToSpeech.Engine.CHECK_VOICE_DATA_BAD_DATA:
			case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA:
			case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_VOLUME:
				// Чтобы использовать преобразователь, нужно установить голосовые
				// данные.
				// Мы попросим пользователя сделать это, запустив соответствующее
				// намерение.
				Intent installIntent = new Intent();
				installIntent
						.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
				break;
			default:
				Log.e(TAG, "Got a failure.");
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
        // Runs whenever the screen leaves the foreground, so the lesson position and the note's
        // current text size are stored even when no exit button was used.
        SaveCurLesson();
	}

	@Override
	protected void onDestroy() {
		// The speech engine, the recorder and the players are freed with the screen.
		if (mTts != null)
			mTts.shutdown();
		mRecorder.release();
		if (mPlayer != null)
			mPlayer.release();
		if (mediaPlayerDrill != null)
			mediaPlayerDrill.release();
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		// Any other status leaves the play button in whatever state the layout gave it.
		if (status == TextToSpeech.SUCCESS)
			btn_start_stop.setEnabled(true);

	}

	/**
	 * Shared by the record and play-recording buttons and dispatched on the view id; the player is
	 * stopped first so a new take or replay never overlaps the old one.
	 */
	public void onClick_rec_play(View v) {
		mPlayer.stop();
		int id = v.getId();
		if (id == R.id.btn_rec) {
			// Second press: reset() ends the take, then the player is loaded with the new file
			// without starting it.
			if (isRecording) {
				isRecording = false;
				btn_rec.setImageResource(R.drawable.media_record);
				btn_rec.invalidate();
				mRecorder.reset();
				int chp_number = gl_lb.word_number_of_les[gl_lb.cur_lesson];
				try {
					mPlayer.reset();
					mPlayer.setDataSource(rec_file);
					mPlayer.prepare();
				} catch (Exception ex) {
					Toast.makeText(this, "Error playing back audio.",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				try {
					// MediaRecorder needs source, format, encoder and output file set in this
					// order before prepare() and start(); if any step throws, isRecording stays
					// false and only a toast is shown.
					mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mRecorder
							.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					mRecorder.setOutputFile(rec_file);
					mRecorder.prepare();
					mRecorder.start();
					btn_rec.setImageResource(R.drawable.media_record_on);
					btn_rec.invalidate();
					isRecording = true;
				} catch (Exception ex) {
					Toast.makeText(this, "Error starting recorder.",
							Toast.LENGTH_SHORT).show();
				}
			}
		} else if (id == R.id.Btn_play_rec) {
			// Each replay resets and reloads rec_file, so the latest take is always heard; presses
			// while recording or already playing do nothing.
			if (!isRecording && !mPlayer.isPlaying())
				try {
					mPlayer.reset();
					mPlayer.setDataSource(rec_file);
					mPlayer.prepare();
					mPlayer.start();
				} catch (Exception ex) {
					Toast.makeText(this, "Error playing back audio.",
							Toast.LENGTH_SHORT).show();
				}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Menu key: stops audio, closes the database and saves the note before going to sel_drill;
		// the lesson state is saved by onStop.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (mediaPlayerDrill != null)
				mediaPlayerDrill.stop();
			if (mPlayer != null)
				mPlayer.stop();
			database.close();
			SaveTextFromNote();
			Intent intent = new Intent();
	  		intent.setClass(this, sel_drill.class);
	  		startActivity(intent);
	        finish();
	    }
		
		// Back key asks for confirmation; setCancelable(false) means only Yes or No can close the
		// dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setTitle("Language Bridge");
			dlgAlert.setMessage("Really exit?");
			dlgAlert.setCancelable(false);
			dlgAlert.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// Yes saves the lesson state and the note, stops audio and closes the
							// database before the process ends with System.exit(0).
							SaveCurLesson();
							if (mediaPlayerDrill != null)
							mediaPlayerDrill.stop();
							if (mPlayer != null)
							mPlayer.stop();

							moveTaskToBack(true);
							database.close();
							SaveTextFromNote();
							finish();
							finalizeAll();

						}

						private void finalizeAll() {
							System.runFinalizersOnExit(true);
							System.exit(0);
						}
					});

			dlgAlert.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
						}
					});

			dlgAlert.create().show();
		}
		// Returns true for every key, so all key-up events are consumed here, not just menu and
		// back.
		return true;
	}

	/**
	 * Matches the trimmed word column case-insensitively and returns column 1 (means) of the first
	 * row, or "" when nothing matches; every space then becomes a newline, so "a b" is shown as
	 * two lines in the toast.
	 */
	private String seek_definition(String row) {
		Cursor cursor = database.query(
				TABLE_NAME, // The table to query
				new String[] { WORD_ID, DEFIN_TEXT }, // The columns to return
				"trim(" + WORD_TEXT + ")=? COLLATE NOCASE", // The columns for
															// the WHERE clause
				new String[] { row }, // The values for the WHERE clause
				null, // don't group the rows
				null, // don't filter by row groups
				null); // The sort order

		String definition = "";
		// On an empty result moveToFirst fails and isAfterLast is true, which leaves definition as
		// "".
		cursor.moveToFirst();
		if (!cursor.isAfterLast())
			definition = cursor.getString(1);
		// closing
		cursor.close();

		definition = definition.replace(" ", "\n");
		return definition;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("photo_index", mCurrentPhotoIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mCurrentPhotoIndex = savedInstanceState.getInt("photo_index");
		super.onRestoreInstanceState(savedInstanceState);
	}

	class ViewUpdater implements Runnable {

		@Override
		public void run() {

		}
	}

	/**
	 * The player is created before the file is opened, so mediaPlayerDrill is set even when
	 * drill8.mp3 cannot be read; the stream may be closed after prepare() because the player does
	 * not rely on the caller's descriptor staying open.
	 */
	protected void load_soundDrill() {
		FileInputStream fi ;
		try {
			File drill_sound = new File(path_cur_lesson + "drills/drill8.mp3");
			mediaPlayerDrill = new MediaPlayer();
			fi  = new FileInputStream(drill_sound);
			mediaPlayerDrill.setDataSource(fi.getFD());
			mediaPlayerDrill.prepare();
			fi.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The timer runs for the drill audio's duration in milliseconds, ticking once a second.
		myCountDownTimer = new CountDownTimer(mediaPlayerDrill.getDuration(),
				1000) {

			@Override
			public void onTick(long ms_until_finished) {
			}

			@Override
			public void onFinish() {

			}

		}.start(); // calling start function -> mandatory
	}

	/**
	 * Reads lesson.html line by line into sb, which is cleared first so a reload replaces rather
	 * than appends, and rejoins lines with '\n'.
	 */
	private void LoadLesson() throws IOException {
		FileInputStream stream  = new FileInputStream(path_cur_lesson + "lesson.html");
		//Get the text file 
		InputStreamReader isr = new InputStreamReader(stream);
		BufferedReader br = new BufferedReader(isr);
		 String line;
		 sb.delete(0, sb.length());
		 while ((line = br.readLine()) != null) {
			 sb.append(line);
		     sb.append('\n');
		}
		br.close();
		String spNewLine = "<br><br><br>";
		int ind;
	    // Each pass removes the first "<br><br><br>" found, so at most 20 are removed: a page with
	    // 25 keeps 5. indexOf gives -1 when none remain, which skips the replace.
	    for (int i=0; i<20; i++) {
		 ind = sb.indexOf(spNewLine);
		 if (ind>0) sb.replace(ind ,ind+spNewLine.length(), "");
	    }
	}

	/**
	 * Values are stored as strings and parsed here; missing keys give lesson 1, drill 1, zoom 100
	 * and font 0.
	 */
	private void LoadNumCurLesson()  {
		SharedPreferences settings = getSharedPreferences(
                file_cur_state, MODE_PRIVATE);
			try {
			gl_lb.cur_lesson = Integer.valueOf(settings.getString("cur_lesson",
						"1"));
			gl_lb.cur_drill = Integer.valueOf(settings.getString("cur_drill",
						"1"));
			gl_lb.web_scale = Integer.valueOf(settings.getString("web_scale",
						"100"));
			gl_lb.text_font = Float.valueOf(settings.getString("text_font",
						"0"));
			} catch (NumberFormatException e) {
			// Any malformed value resets all four fields, and in this path the drill becomes 2,
			// not the default 1.
			gl_lb.cur_lesson = 1;
			gl_lb.cur_drill = 2;
			gl_lb.web_scale = 100;
			gl_lb.text_font = 0;
			}
	}

	/**
	 * Needs Note, which LoadTextToNote binds during onCreate; the font saved is the editor's
	 * current pixel size, so changes from the font buttons persist.
	 */
	private void SaveCurLesson() {
		float text_size = Note.getTextSize();
		SharedPreferences settings = getSharedPreferences(
                file_cur_state, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("cur_lesson", Integer.toString(gl_lb.cur_lesson));
		editor.putString("cur_drill", Integer.toString(gl_lb.cur_drill));
		editor.putString("web_scale", Integer.toString(gl_lb.web_scale));
		// Stored as text to match the parsing in LoadNumCurLesson; commit() writes synchronously
		// before returning.
		editor.putString("text_font",Float.toString(text_size));
		// Commit the edits!
		editor.commit();
	}
	
	protected void LoadTextToNote() {
		// Note is bound here rather than in DeffindBtn, so every later use of Note depends on this
		// call in onCreate.
		Note = (EditText) findViewById(R.id.note1);
		Note.setBackgroundColor(Color.LTGRAY);
		InputStream is;
		byte[] note_b;
		try {
			if (gl_lb.md_drill7_load) {
				File myFile = new File(note_file);
				is = new FileInputStream(myFile);
			} else {
				FileInputStream fStream = openFileInput(note_file);
				is = new BufferedInputStream(fStream);
			}
			// The buffer is sized by available() and filled by one read, then decoded with the
			// platform default charset.
			note_b = new byte[is.available()];
			is.read(note_b);
			is.close();
			String TextContents = new String(note_b);
			Note.setText(TextContents);
		} catch (IOException e) {
		}
		// A saved size of 0 means keep the layout's size; e.g. a saved "24.0" sets the editor to
		// 24 pixels.
		if (gl_lb.text_font > 0)
			Note.setTextSize(TypedValue.COMPLEX_UNIT_PX, gl_lb.text_font);
	}
	
	private void SaveTextFromNote() {
		// Only the private note file is written back; text7.txt in the lesson folder is never
		// overwritten.
		if (!gl_lb.md_drill7_load) {
			FileOutputStream os;
			try {
				os = openFileOutput(note_file, Context.MODE_PRIVATE);
				os.write(Note.getText().toString().getBytes());
				os.close();

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			String[] tmp_str;
			tmp_str = url.split("\\/");
			word_for_translate = tmp_str[tmp_str.length - 1];
			chinese_word = tmp_str[tmp_str.length - 1];

			Toast.makeText(
					getApplicationContext(),
					word_for_translate
                            + ":\n" + seek_definition(word_for_translate),
					Toast.LENGTH_LONG).show();
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			// Zoom is kept as a percentage, e.g. scale 1.5 gives 150, which SaveCurLesson stores
			// and the help view uses as its initial scale.
			gl_lb.web_scale = (int) (newScale * 100);
		}
	}

	/**
	 * Looks up the buttons and wires their listeners; the drill navigation buttons start hidden
	 * until onCreate reveals them.
	 */
	private void DeffindBtn() {
		getWindowManager().getDefaultDisplay();
		btn_font0 = (ImageButton) findViewById(R.id.btn_font0);
		btn_font1 = (ImageButton) findViewById(R.id.btn_font1);
		btn_start_stop = (ImageButton) findViewById(R.id.Btn_play);
		btn_rec = (ImageButton) findViewById(R.id.btn_rec);
		Btn_play_rec = (ImageButton) findViewById(R.id.Btn_play_rec);
		btn_next_drill = (ImageButton) findViewById(R.id.btn_forward);
		btn_next_drill.setVisibility(View.INVISIBLE);
		btn_prev_drill = (ImageButton) findViewById(R.id.btn_back);
		btn_prev_drill.setVisibility(View.INVISIBLE);
		btn_menu = (ImageButton) findViewById(R.id.btn_home);
		// Home button: starts sel_drill, then stops audio, closes the database and saves the note
		// and lesson state before finishing.
		btn_menu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(drill_8.this, sel_drill.class);
				startActivity(intent);
				if (mPlayer != null)
					mPlayer.stop();
				if (mediaPlayerDrill != null) mediaPlayerDrill.stop();
				database.close();
				SaveTextFromNote();
				SaveCurLesson();
				finish();
			}
		});

		btn_stop = (ImageButton) findViewById(R.id.btn_stop);
		btn_start_stop.setOnClickListener(new OnClickListener() { // Play
					@Override
					public void onClick(View v) {
						// TTS is not ready until the data check has created it
						if (mTts == null)
							return;
						// Speaks from the cursor to the end, e.g. a cursor at 5 in a 12-character
						// note speaks characters 5 to 11; QUEUE_FLUSH drops any speech still
						// playing.
						int selStart = Note.getSelectionStart();
						CharSequence note_text = Note.getText().toString();
						CharSequence text_to_speak = note_text.subSequence(
								selStart, note_text.length());
						mTts.setSpeechRate(gl_lb.speechRate);
						mTts.speak(text_to_speak.toString(),TextToSpeech.QUEUE_FLUSH, null);
					}
				});
		// Returning false leaves the long press unconsumed, so the click still fires when the
		// finger lifts after the hint appears.
		btn_start_stop.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(v.getContext(), "Text to speech",
						Toast.LENGTH_SHORT).show();
				return false;
			}
		});
		btn_stop.setEnabled(true);
		// Stops speech, ends a take in progress and halts playback of the recording; the drill
		// audio is not touched.
		btn_stop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTts != null)
					mTts.stop();
				if (isRecording) {
					isRecording = false;
					btn_rec.setImageResource(R.drawable.media_record);
					btn_rec.invalidate();
					mRecorder.reset();
				}
				if (mPlayer != null) {
					mPlayer.stop();
				}

			}
		});

		btn_rec.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClick_rec_play(v);
			}
		});

		Btn_play_rec.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClick_rec_play(v);
			}
		});

		btn_font0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press changes the note size by one pixel.
				Note.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						Note.getTextSize() - 1);
			}
		});

		btn_font1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Note.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						Note.getTextSize() + 1);
			}
		});

		// Stops all audio and removes its own listener so a second tap before finish() cannot
		// start drill_9 twice, then saves and closes as the home button does.
		btn_next_drill.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTts != null)
					mTts.stop();
				if (mPlayer != null) {
					mPlayer.stop();
				}
				if (mediaPlayerDrill != null) mediaPlayerDrill.stop();
				btn_next_drill.setOnClickListener(null);

				Intent intent = new Intent();
				intent.setClass(drill_8.this, drill_9.class);
				startActivity(intent);
				database.close();
				SaveTextFromNote();
				SaveCurLesson();
				finish();
			}
		});

		// Same shutdown as the next button, but it opens drill_7.
		btn_prev_drill.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mTts != null)
					mTts.stop();

				Intent intent = new Intent();
				intent.setClass(drill_8.this, drill_7.class);
				startActivity(intent);

				if (mPlayer != null) {
					mPlayer.stop();
				}
				if (mediaPlayerDrill != null) mediaPlayerDrill.stop();
				database.close();
				SaveTextFromNote();
				SaveCurLesson();
				finish();
			}
		});

		btn_stop.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(v.getContext(), "Stop", Toast.LENGTH_SHORT)
						.show();
				return false;
			}
		});
		btn_rec.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(v.getContext(),
						"Record Start/Record Stop", Toast.LENGTH_SHORT).show();
				return false;
			}
		});
		Btn_play_rec.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(v.getContext(), "To listen the record",
						Toast.LENGTH_SHORT).show();
				return false;
			}
		});

		btn_share = (ImageButton) findViewById(R.id.btn_share);
		btn_share.setVisibility(View.VISIBLE);
		// Sends rec_file as a content URI from FileProvider with a read grant, so the receiving
		// app can open the recording without file access of its own.
		btn_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("audio/3gp");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,"LBT Technology");
				shareIntent.putExtra(Intent.EXTRA_TEXT,"My success in learning English");
				File soundFile = new File(rec_file);
				shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(drill_8.this, "com.codepath.fileprovider", soundFile));
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(shareIntent, "Share via"));
			}
		});


		btn_help = (ImageButton) findViewById(R.id.btn_help);
		// The help dialog shows drills/drill8.html at the saved zoom and keeps link navigation
		// inside its own WebView.
		btn_help.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(drill_8.this);
				dlgAlert.setTitle("To do");

				WebView webview = new WebView(drill_8.this);

				WebSettings webSettings = webview.getSettings();
				webSettings.setUseWideViewPort(false);
				webSettings.setBuiltInZoomControls(true);
				webview.setInitialScale(gl_lb.web_scale);
				webview.loadUrl("file:///" + path_cur_lesson + "drills/drill8.html");
				webview.setWebViewClient(new WebViewClient() {

					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						view.loadUrl(url);
						return true;
					}
				});

				dlgAlert.setView(webview);

				dlgAlert.setNegativeButton("Close",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.dismiss();
								// Closing or cancelling the dialog pauses the drill audio started
								// when it opened.
								if (mediaPlayerDrill != null) {
									mediaPlayerDrill.pause();
								}

							}
						});

				// Back or tapping outside cancels rather than pressing Close, so the drill audio
				// is paused here as well.
				dlgAlert.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (mediaPlayerDrill != null) {
							mediaPlayerDrill.pause();
						}

					}

				});

				// The drill audio restarts from the beginning each time help opens.
				mediaPlayerDrill.seekTo(0);
				mediaPlayerDrill.start();
				dlgAlert.show();
			}
		});

	}

	/**
	 * True only for the MEDIA_MOUNTED state, so read-only or missing storage gives false.
	 */
	public static boolean isExternalAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

}
