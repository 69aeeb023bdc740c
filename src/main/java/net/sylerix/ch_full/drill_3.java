/*
 * Plays a lesson as a numbered sequence of entries read from repers.txt. Each entry is either a
 * timed stretch of sound.mp3, with its text cut from lesson.html and shown in a WebView, or a
 * picture shown for a fixed time. onCreate reads saved settings, builds the lesson folder path,
 * then loads the entry table, the audio, the html and the first picture, in that order. Chained
 * CountDownTimers move the static cur_pos through the entries, and the buttons and seek bar pause,
 * restart or jump that chain through the shared md_current mode. Tapping a link in the text looks
 * the word up in a SQLite dictionary and shows it in a toast.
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
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class drill_3 extends Activity {
	/**
	 * Type codes from the first field of a repers.txt line; any other code makes
	 * ShowParagraphByNumber show nothing.
	 */
	static public final int tp_text = 1;
	static public final int tp_pict = 2;
	protected WebView webView, tv_drill;
	protected ImageView myImage;
	public static String path_cur_lesson, path_all_lessons;
	private String lesson_htm;
	/**
	 * Fourth field of each repers.txt line: for a picture entry the image file name inside the
	 * lesson folder, for a text entry the name of its start marker comment. parts_les2 holds the
	 * fifth field, the end marker name. The 40 slots cap the number of entries.
	 */
	public String[] parts_les = new String[40];
	public String[] parts_les2 = new String[40];
	/**
	 * sb holds all of lesson.html; sb2 is scratch space that prepare_html rebuilds from it on
	 * every call.
	 */
	private StringBuffer sb = new StringBuffer();
	private StringBuffer sb2 = new StringBuffer();
	
	/**
	 * Per entry: start and end positions in sound.mp3 in milliseconds, and the type code.
	 */
	static int[] TimeBegin = new int[40];
	static int[] TimeEnd = new int[40];
	static int[] TpPeriod = new int[40];
	static int md_current;
	/**
	 * Index of the entry the next Start plays; the timers advance it.
	 */
	public static int cur_pos;
	/**
	 * Index of the last entry, set by LoadLessonPar to the entry count minus one; 10 until then.
	 */
	static int cnt_int = 10;
	static boolean md_autorepeat;
	static int max_cnt_int = 20;
	static int pict_duration = 4000;
	private SeekBar seekBar;

	static int md_play = 1;
	static int md_pause = 2;
	static int md_picture = 3;
	static int md_record = 4;
	static int md_editor = 5;
	static int md_stop = 0;
	protected ImageButton btn_menu, btn_next_drill, btn_prev_drill, btn_help;
	protected ImageButton btn_start_stop;
	protected ImageButton btn_autorepeat;
	protected ImageButton btn_stop;
	protected CountDownTimer myCountDownTimer;
	private MediaPlayer mediaPlayer, mediaPlayerDict, mediaPlayerDrill;
	private static final String DB_NAME = "lbdict_ch.sqlite3";
	private static final String TABLE_NAME = "dict";
	private static final String WORD_TEXT = "word";
	private static final String WORD_ID = "_id";
	private static final String DEFIN_TEXT = "means";
	private SQLiteDatabase database;
	public static String chinese_word;
	public static String word_for_translate;
	/**
	 * Name of the preferences file; it must be set before LoadNumCurLesson runs.
	 */
	public static String file_cur_state;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, which Android enforces, and
		// DeffindBtn must bind the views before any later step touches seekBar, btn_stop, webView
		// or myImage.
		super.onCreate(savedInstanceState);
// Hide window's title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
// Full screen

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

// Layout
		setContentView(R.layout.drill_2_3);
// end Layout

// Opening database
		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this,
				DB_NAME);
		// The database stays open for word lookups and is closed by the exit, home, next and
		// previous actions.
		database = dbOpenHelper.openDataBase();
// end Opening Database

		DeffindBtn();
		file_cur_state = "lb_state";
		cur_pos = 0;
		LoadNumCurLesson();

		// When gl_lb.md_1 is set, the saved lesson number is overridden with lesson 1.
		if (gl_lb.md_1)
			gl_lb.cur_lesson = 1;
		TextView les_name = (TextView) findViewById(R.id.cur_les);
		les_name.setText("Lesson " + Integer.toString(gl_lb.cur_lesson)
				+ " Drill 3.");
		// Every loader below reads from path_cur_lesson, so the path has to be built first.
		path_all_lessons = gl_lb.path_sd_les;
		path_cur_lesson = path_all_lessons + "les"
				+ Integer.toString(gl_lb.cur_lesson) + "/";
		LoadLessonPar();
		// The bar spans 0 to cnt_int+1. For 12 entries cnt_int is 11 and the maximum is 12, a
		// position ShowParagraphByNumber ignores.
		seekBar.setMax(cnt_int + 1);

// Load sound
		LoadSound();
// end Load sound

		try {
			// If lesson.html cannot be read, sb stays empty and text entries show only the closing
			// tags that prepare_html appends.
			LoadLesson();
		} catch (IOException e) {
			e.printStackTrace();
		}
		webView.getSettings().setBuiltInZoomControls(true);
		

		// Shows entry 0's picture and leaves cur_pos at 1 in pause mode, so the first Start plays
		// entry 1.
		showPict_start(0);

		// These buttons stay hidden from DeffindBtn until all loading is done.
		btn_next_drill.setVisibility(View.VISIBLE);
		btn_prev_drill.setVisibility(View.VISIBLE);

		load_soundDrill();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Lesson, drill and zoom are saved each time the screen leaves view.
		SaveCurLesson();
	}

	@Override
	protected void onDestroy() {
		// Nothing may play or fire once the screen is gone; the players are freed.
		if (myCountDownTimer != null)
			myCountDownTimer.cancel();
		if (mediaPlayer != null)
			mediaPlayer.release();
		if (mediaPlayerDrill != null)
			mediaPlayerDrill.release();
		super.onDestroy();
	}

	/**
	 * Returns true for every key, so each key-up is consumed here.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {

			if (mediaPlayerDrill != null)
				mediaPlayerDrill.stop();

			if (mediaPlayer != null)
				mediaPlayer.stop();
			if (myCountDownTimer != null)
				myCountDownTimer.cancel();

			Intent intent = new Intent();
			intent.setClass(this, sel_drill.class);
			startActivity(intent);
			this.finish();
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			alertDialogBuilder
					.setTitle("Language Bridge")
					.setMessage("Really exit?")
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									SaveCurLesson();

									if (mediaPlayerDrill != null)
										mediaPlayerDrill.stop();

									if (mediaPlayer != null)
										mediaPlayer.stop();

									// After saving and stopping audio, the whole process is ended
									// with System.exit(0), not just this screen.
									moveTaskToBack(true);
									database.close();
									finish();
									System.runFinalizersOnExit(true);
									System.exit(0);
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		return true;
	}

	/**
	 * Matches the trimmed word column against the given word, ignoring case under SQLite NOCASE,
	 * which folds only ASCII letters. It takes the means column of the first row, or "" when
	 * nothing matches. Spaces become newlines, so "to go" is shown as two lines.
	 */
	private String seek_definition(String seek_word_) {
		String def_return = "";

		Cursor cursor = database.query(TABLE_NAME, new String[] { WORD_ID,
				DEFIN_TEXT }, "trim(" + WORD_TEXT + ")=? COLLATE NOCASE",
				new String[] { seek_word_ }, null, null, null);

		cursor.moveToFirst();
		if (cursor.isAfterLast())
			def_return = "";
		else
			def_return = cursor.getString(1);
		cursor.close();
		return def_return.replace(" ", "\n");
	}

	/**
	 * Kept across activity recreation under the key "photo_index".
	 */
	private int mCurrentPhotoIndex = 0;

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

	/**
	 * Prepares drills/drill3.mp3 from the lesson folder for the help dialog; a read failure only
	 * prints a stack trace.
	 */
	protected void load_soundDrill() {
		File fl;
		try {
			String path_drill_mp3;
			path_drill_mp3 = path_cur_lesson+"drills/"+"drill3.mp3";
			
			fl = new  File(path_drill_mp3);
			mediaPlayerDrill= new MediaPlayer();
			FileInputStream fis;
			fis = new FileInputStream(fl);
			mediaPlayerDrill.setDataSource(fis.getFD());
			mediaPlayerDrill.prepare();
			fis.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Clears sb first, so a reload replaces the text; readLine strips line ends, so "\n" is added
	 * back.
	 */
	private void LoadLesson() throws IOException {

		FileInputStream fIn;

		fIn = new FileInputStream(path_cur_lesson+"lesson.html");
		InputStreamReader isr = new InputStreamReader(fIn);
		BufferedReader buffreader = new BufferedReader(isr);

		String line = "";
		sb.delete(0, sb.length());
		while ((line = buffreader.readLine()) != null) {
			sb.append(line);
			sb.append("\n");
		}
		buffreader.close();
	}

	/**
	 * Shows a text entry. When f_play is set, it plays the entry's audio stretch and then chains
	 * to the next entry.
	 */
	private void showPar(int par_num_, boolean f_play) {

		myImage.setVisibility(View.INVISIBLE);
		webView.setVisibility(View.VISIBLE);
		myImage.invalidate();
		md_current = md_play;
		WebSettings ws = webView.getSettings();
		ws.setDefaultTextEncodingName("utf-8");
		ws.setJavaScriptEnabled(true);
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);

		String str_tmp = prepare_html(par_num_);
		webView.clearView();
		webView.loadDataWithBaseURL("", str_tmp, "text/html", "utf-8", "");

		// web_scale is a percentage, as stored by onScaleChanged.
		webView.setInitialScale(gl_lb.web_scale);
		// A transparent background lets the layout behind show through.
		webView.setBackgroundColor(Color.TRANSPARENT);

		if (!f_play)
			return;

		// Start play audio and show text
		mediaPlayer.seekTo(TimeBegin[par_num_]);
		mediaPlayer.start();
		// sound.mp3 loops and is never stopped by position, so this timer ends the stretch. With
		// TimeBegin 12000 and TimeEnd 17500, the audio plays for 5500 ms. Only onFinish acts.
		myCountDownTimer = new CountDownTimer((TimeEnd[par_num_] - TimeBegin[par_num_]), 1000) {
			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {

				if (mediaPlayer.isPlaying())
					mediaPlayer.pause();
				md_current = md_play; // the gap below still counts as playing, so Start pauses it

				cur_pos++;

				// With autorepeat on, passing the last entry (cnt_int) wraps to 0. Without
				// autorepeat, cur_pos keeps rising until ShowParagraphByNumber ignores it past
				// cnt_int.
				if (md_autorepeat & (cur_pos >= (cnt_int + 1)))
					cur_pos = 0;

				// This gives a two-second gap before the next entry. It is timed, so the UI
				// thread stays free meanwhile.
				myCountDownTimer = new CountDownTimer(2000, 2000) {
					public void onTick(long millisUntilFinished) {
					}

					public void onFinish() {
						ShowParagraphByNumber(cur_pos, true);
					}
				}.start();
			}
		}.start();
	}

	/**
	 * Shows a picture entry. When f_play is set, it fades the picture in and starts a
	 * pict_duration (4000 ms) timer, then the same two-second gap before the next entry as
	 * showPar.
	 */
	private void showPict(int par_num_, boolean f_play) {

		webView.setVisibility(View.INVISIBLE);
		myImage.setVisibility(View.VISIBLE);

		myImage.invalidate();
		try {
			FileInputStream picture = new FileInputStream(path_cur_lesson + parts_les[par_num_]);
			Drawable d = Drawable.createFromStream(picture, path_cur_lesson
					+ parts_les[par_num_]);
			picture.close();
			myImage.setImageDrawable(d);
			// md_picture is neither stop nor pause, so a Start/Stop tap while the picture shows
			// pauses the chain.
			md_current = md_picture;
			if (!f_play)
				return;
			Animation anim = AnimationUtils.loadAnimation(this,
					R.anim.your_fade_in_anim);
			myImage.startAnimation(anim);
		} catch (IOException e) {
			Log.e(this.toString(), "Ошибка открытия файла: " + e.getMessage());
		}

		// Show the picture for a fixed time, then go on
		myCountDownTimer = new CountDownTimer(pict_duration, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				if (mediaPlayer.isPlaying())
					mediaPlayer.pause();
				md_current = md_play;
				cur_pos++;
				// Same wrap rule as in showPar: with autorepeat on, going past cnt_int restarts at
				// 0.
				if (md_autorepeat & (cur_pos >= (cnt_int + 1)))
					cur_pos = 0;
				myCountDownTimer = new CountDownTimer(2000, 2000) {
					public void onTick(long millisUntilFinished) {
					}

					public void onFinish() {
						ShowParagraphByNumber(cur_pos, true);
					}
				}.start();
			}
		}.start();
	}

	/**
	 * Initial and reset display: shows the picture with a fade-in but starts no timer. Callers set
	 * cur_pos to 0 first, so the increment leaves it at 1.
	 */
	private void showPict_start(int par_num_) {

		webView.setVisibility(View.INVISIBLE);
		myImage.setVisibility(View.VISIBLE);

		try {
			FileInputStream picture = new FileInputStream(path_cur_lesson + parts_les[par_num_]);
			Drawable d = Drawable.createFromStream(picture, path_cur_lesson
					+ parts_les[par_num_]);
			picture.close();
			myImage.setImageDrawable(d);
			Animation anim = AnimationUtils.loadAnimation(this,
					R.anim.your_fade_in_anim);

			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}
			});
			myImage.startAnimation(anim);

		} catch (IOException e) {
			Log.e(this.toString(), "Ошибка открытия файла: " + e.getMessage());
		}

		cur_pos++;
		md_current = md_pause;
	}

	/**
	 * All three values are stored as strings. Missing keys default to 1, 1 and 100; any
	 * non-numeric value resets them to lesson 1, drill 2 and scale 100.
	 */
	private void LoadNumCurLesson() {

		SharedPreferences mSettings = getSharedPreferences(file_cur_state,
				MODE_PRIVATE);

		try {
			gl_lb.cur_lesson = Integer.valueOf(mSettings.getString("cur_lesson",
					"1"));

			gl_lb.cur_drill = Integer.valueOf(mSettings.getString("cur_drill",
					"1"));

			gl_lb.web_scale = Integer.valueOf(mSettings.getString("web_scale",
					"100"));
		} catch (NumberFormatException fe) {
			gl_lb.cur_lesson = 1;
			gl_lb.cur_drill = 2;
			gl_lb.web_scale = 100;
		}
	}

	/**
	 * Writes strings to match the getString reads in LoadNumCurLesson. commit writes
	 * synchronously.
	 */
	private void SaveCurLesson() { 
		SharedPreferences mSettings = getSharedPreferences(file_cur_state,
				MODE_PRIVATE);

		SharedPreferences.Editor mEditor = mSettings.edit();
		mEditor.putString("cur_lesson", Integer.toString(gl_lb.cur_lesson));

		mEditor.putString("cur_drill", Integer.toString(gl_lb.cur_drill));
		
		mEditor.putString("web_scale", Integer.toString(gl_lb.web_scale));
		
		mEditor.commit();

	}

	/**
	 * Indexes above cnt_int are ignored, and that ends playback when autorepeat is off. With
	 * cnt_int 11, the chain reaches 12 and stops here. If repers.txt gave no entries, cnt_int is
	 * -1 and even index 0 is ignored.
	 */
	private void ShowParagraphByNumber(int current_num, boolean f_play) {
		if (current_num > cnt_int)
			return;
		seekBar.setProgress(current_num);
		if (TpPeriod[current_num] == tp_pict) {
			showPict(current_num, f_play);
			return;
		}

		if (TpPeriod[current_num] == tp_text)
			showPar(current_num, f_play);

	}

	/**
	 * The argument is not read; cur_pos decides. Pausing during a stretch leaves cur_pos on that
	 * entry, so the next Start replays it from TimeBegin. Pausing during the two-second gap
	 * resumes with the following entry.
	 */
	private void StartStopParagraphByNumber(int par_num) {
		boolean f_start;

		f_start = (md_current == md_stop) | (md_current == md_pause);

		if (f_start) {
			ShowParagraphByNumber(cur_pos, true);
			// Overrides the md_picture set by showPict, so the next tap always pauses.
			md_current = md_play;
			btn_start_stop.setImageResource(R.drawable.button_blue_pause);
		} else { // STOP
			if (mediaPlayer.isPlaying())
				mediaPlayer.pause();
			// Every stage of the chain reassigns myCountDownTimer, so cancelling the field stops
			// whichever timer is pending.
			if (myCountDownTimer != null)
				myCountDownTimer.cancel();
			md_current = md_pause;
			btn_start_stop.setImageResource(R.drawable.play1pressed);
		}
		btn_start_stop.invalidate();
	}

	private class MyWebViewClient extends WebViewClient {

		// A link in the lesson text is a word: show its dictionary definition
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String[] par = url.split("\\/");

			word_for_translate = par[par.length - 1];

			chinese_word = par[par.length - 1];

			Toast.makeText(getApplicationContext(),
					word_for_translate + ":\n" + seek_definition(word_for_translate),
					Toast.LENGTH_LONG).show();
			return true;
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
				// Stored as a percentage, e.g. 1.5 becomes 150, and reused as the initial scale.
				gl_lb.web_scale = (int) (newScale*100);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}

	}

	// end WEB

	class ViewUpdater implements Runnable {
		public void run() {
		}
	}

	/**
	 * Each line reads type:begin:end:marker1:marker2. For example, "1:12000:17500:p3:p4" is a text
	 * entry from 12000 to 17500 ms, cut between <!--p3--> and <!--p4-->. Reading stops at a blank
	 * line, end of file or 40 entries.
	 */
	private void LoadLessonPar() {
		InputStream fIn = null;
		try {
			fIn = new FileInputStream(path_cur_lesson + "repers.txt");

			InputStreamReader isr = new InputStreamReader(fIn);
			BufferedReader buffreader = new BufferedReader(isr);
			int cnt_par = 0;
			boolean flc1 = true;
			while (flc1) {
				String str_tmp = buffreader.readLine();
				// Turning null into "" makes end of file end the loop like a blank line.
				str_tmp = (str_tmp == null) ? "" : str_tmp.trim();

				if (((str_tmp.length() == 0) | (cnt_par >= TpPeriod.length)))
					flc1 = false;
				// Load paragraphs
				if (flc1) {
					String[] par = str_tmp.split("\\:");

					TpPeriod[cnt_par] = Integer.valueOf(par[0].trim());

					TimeBegin[cnt_par] = Integer.valueOf(par[1].trim());
					TimeEnd[cnt_par] = Integer.valueOf(par[2].trim());
					parts_les[cnt_par] = par[3].trim();

					parts_les2[cnt_par] = par[4].trim();

					cnt_par++;
				}

			} // end while
			// Set only when reading finishes normally: 12 lines give 11. Any exception, such as a
			// missing file, a bad number or fewer than five fields, is swallowed. cnt_int then
			// keeps its earlier value, and the entries read so far stay in the arrays.
			cnt_int = cnt_par - 1;
		} catch (Exception e) {
		} finally {
			try {
				if (fIn != null)
					fIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void DeffindBtn() {
		getWindowManager().getDefaultDisplay();
		btn_start_stop = (ImageButton) findViewById(R.id.Btn_play);
		btn_autorepeat = (ImageButton) findViewById(R.id.btn_auto);

		btn_next_drill = (ImageButton) findViewById(R.id.btn_forward);
		btn_next_drill.setVisibility(View.INVISIBLE);

		btn_prev_drill = (ImageButton) findViewById(R.id.btn_back);
		btn_prev_drill.setVisibility(View.INVISIBLE);

		btn_menu = (ImageButton) findViewById(R.id.btn_home);
		btn_menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(drill_3.this, sel_drill.class);
				startActivity(intent);
				if (mediaPlayer != null)
					mediaPlayer.stop();
				if (myCountDownTimer != null)
					myCountDownTimer.cancel();
				if (mediaPlayerDrill != null)
					mediaPlayerDrill.stop();
				database.close();
				finish();
			}
		});

		btn_stop = (ImageButton) findViewById(R.id.btn_stop);
		webView = (WebView) findViewById(R.id.webView1);

		myImage = (ImageView) findViewById(R.id.image_view);
		// Enabled only by LoadSound once sound.mp3 is prepared.
		btn_stop.setEnabled(false);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);

		seekBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Runs on every touch event, down, each move and up, so the shown entry follows
				// the thumb. Returning false lets the SeekBar still handle the touch.
				seekChange(v);

				return false;
			}
		});

		webView.setWebViewClient(new MyWebViewClient());
		// Keep scrolling the text while it is being played
		webView.setPictureListener(new WebView.PictureListener() {

			@Override
			public void onNewPicture(WebView view, Picture picture) {
				// Each redraw pages the text down while in play mode, bringing its end into view.
				if (md_current == md_play)
					webView.pageDown(true);
			}
		});

		btn_stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Rewinds to the opening picture; showPict_start then leaves cur_pos at 1.
				cur_pos = 0;
				if (mediaPlayer.isPlaying())
					mediaPlayer.pause();
				if (myCountDownTimer != null)
					myCountDownTimer.cancel();
				md_current = md_pause;
				showPict_start(0);
				seekBar.setProgress(0);
			}
		});
		btn_start_stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StartStopParagraphByNumber(cur_pos);
			}// onClick(View v)
		});

		btn_autorepeat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// md_autorepeat is static, so the setting lasts across instances of this screen
				// within the process.
				if (md_autorepeat) {
					md_autorepeat = false;
					btn_autorepeat.setImageResource(R.drawable.undo_dis);
				} else {
					md_autorepeat = true;
					btn_autorepeat.setImageResource(R.drawable.undo);
				}

				btn_autorepeat.invalidate();
			}// onClick(View v)
		});

		btn_next_drill.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (mediaPlayer != null)
					mediaPlayer.stop();
				if (myCountDownTimer != null)
					myCountDownTimer.cancel();
				if (mediaPlayerDrill != null)
					mediaPlayerDrill.stop();


				// With the listener removed, a second tap while this screen finishes cannot start
				// drill_4 again.
				btn_next_drill.setOnClickListener(null);

				Intent intent = new Intent();
				intent.setClass(drill_3.this, drill_4.class);
				startActivity(intent);
				database.close();
				finish();

			}
		});
		// End Next
		// back
		btn_prev_drill.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(drill_3.this, drill_2.class);
				startActivity(intent);
				if (mediaPlayer != null)
					mediaPlayer.stop();
				if (myCountDownTimer != null)
					myCountDownTimer.cancel();
				if(mediaPlayerDrill!=null)
					mediaPlayerDrill.stop();
				database.close();
				finish();
			}
		});
// End back
// Long press hints
		btn_start_stop
				.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						Toast.makeText(v.getContext(), "Start/Stop",
								Toast.LENGTH_SHORT).show();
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
		btn_autorepeat
				.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						Toast.makeText(v.getContext(), "Autorepeat ON/OFF",
								Toast.LENGTH_SHORT).show();
						return false;
					}
				});
		// Help
		btn_help = (ImageButton) findViewById(R.id.btn_help);
		btn_help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Starts the drill audio together with the help dialog. Close and cancel both pause
				// it.

		    	AlertDialog.Builder alert = new AlertDialog.Builder(drill_3.this);
				alert.setTitle("To do");
		    	
		    	WebView wv = new WebView(drill_3.this);
		        wv.getSettings().setUseWideViewPort(false);
		        wv.getSettings().setBuiltInZoomControls(true);
		        wv.setInitialScale(gl_lb.web_scale);
		        
		        // The help page is drills/drill3.html in the lesson folder; links inside it open
		        // in the same WebView.
		        wv.loadUrl("file:///"+path_cur_lesson+"drills/drill3.html");
		        wv.setWebViewClient(new WebViewClient()
		        {
		        	@Override
		        	public boolean shouldOverrideUrlLoading(WebView view, String url)
		        	{
		        		view.loadUrl(url);
		                return true;
		        	}
		        });
		    alert.setView(wv);
		    alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface d , int b) {
		            d.dismiss();
					if (mediaPlayerDrill != null)
						mediaPlayerDrill.pause();
		        }
		    });
		    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        @Override
		        public void onCancel(DialogInterface dialog) {
					if (mediaPlayerDrill != null)
						mediaPlayerDrill.pause();
		        }
		    });
		    // The drill audio restarts from the beginning each time help opens.
		    mediaPlayerDrill.seekTo(0);
		    mediaPlayerDrill.start();

		    alert.show();

			}
		});
	}

	public static boolean isExternalAvailable() {
		// True only for MEDIA_MOUNTED, so read-only storage also counts as unavailable.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	private void LoadSound() {
		File fl;
		try {
			fl = new File(path_cur_lesson + "sound.mp3");
			mediaPlayer = new MediaPlayer();
			FileInputStream fis;
			fis = new FileInputStream(fl);
			mediaPlayer.setDataSource(fis.getFD());
			mediaPlayer.prepare();
			fis.close();
			// Looping makes playback wrap to the start instead of stopping if a timer outlasts the
			// file. Any failure is swallowed and leaves btn_stop disabled.
			mediaPlayer.setLooping(true);
			btn_stop.setEnabled(true);
		} catch (Exception ie) {
		}
	}

	private void seekChange(View v) {

		if (mediaPlayer.isPlaying())
			mediaPlayer.pause();
		if (myCountDownTimer != null)
			myCountDownTimer.cancel();
		md_current = md_pause;
		// Progress runs from 0 to cnt_int+1; the top value shows nothing.
		cur_pos = ((SeekBar) v).getProgress();
		ShowParagraphByNumber(cur_pos, false); // false - don't play audio
	}

	// Cut the lesson html to the part between this paragraph's start and end markers
	private String prepare_html(int par_num) {
		int i, ih;
		String str_tmp = "<!--" + parts_les[par_num] + "-->";
		String str_tmp2 = "<!--" + parts_les2[par_num] + "-->";

		// Copied fresh from sb on every call, so sb stays unchanged.
		sb2.setLength(0);
		sb2.append(sb);

		i = sb2.indexOf(str_tmp);
		// A marker counts only when found past index 50. The start marker becomes "<div>", but
		// everything before it stays, so the page holds all of lesson.html from its top down to
		// this entry's end marker.
		if (i > 50) {
			sb2.replace(i, i + str_tmp.length(), "<div>");
		}
		ih = sb2.indexOf(str_tmp2);
		if (ih > 50) {
			// Everything from the end marker on is dropped, including the document's own closing
			// tags. If that marker is missing, nothing is cut.
			sb2.delete(ih, sb2.length());
		}
		// The appended tags close the div and replace the closing tags cut away with the tail.
		return sb2.toString() + "</div></body></html>";
	}

}
