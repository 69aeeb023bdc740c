/*
 * Runs one listening drill screen. A lesson's entry list is read from a colon-separated file into
 * parallel arrays. Each entry either shows a picture for a fixed time, or reveals lesson HTML up
 * to a marker while a slice of one looping MP3 plays. Playback is a chain of CountDownTimers: each
 * entry's timer pauses the audio, advances the shared static cur_pos and starts a gap timer that
 * shows the next entry, until ShowParagraphByNumber gets an index past cnt_int. Start, Stop and
 * the seek bar cancel whichever timer myCountDownTimer holds and steer the same cur_pos and
 * md_current state. Tapping a link looks up its last path segment in an SQLite dictionary and
 * toasts the meaning, and lesson, drill and zoom are kept in shared preferences.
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

public final class drill_9 extends Activity {

	/**
	 * Opened in onCreate. The Home, next, previous and exit paths close it, and seek_definition
	 * reads from it whenever a lesson link is tapped.
	 */
	private SQLiteDatabase database;
	private static final String DB_NAME = "lbdict_ch.sqlite3";
	private static final String TABLE_NAME = "dict"; // название таблицы в бд
	private static final String WORD_ID = "_id"; // идентификатор слова
	private static final String WORD_TEXT = "word"; // слово
	private static final String DEFIN_TEXT = "means"; // значение слова

	/**
	 * Codes for the first field of each entry line: 1 shows a text segment with audio and 2 shows
	 * a picture; any other value makes ShowParagraphByNumber do nothing.
	 */
	public static final int tp_text = 1;
	public static final int tp_pict = 2;

	private SeekBar seekBar;

	/**
	 * Both are set to the same value, the text after the last '/' of a tapped link URL.
	 */
	public static String word_for_translate;
	public static String chinese_word;

	private MediaPlayer mediaPlayer;
	private MediaPlayer mediaPlayerDict;
	private MediaPlayer mediaPlayerDrill;
	private int mCurrentPhotoIndex = 0; // Index of which image we are on
	protected ImageButton btn_start_stop;
	protected ImageButton btn_stop;
	protected ImageButton btn_autorepeat;
	protected ImageButton btn_next_drill;
	protected ImageButton btn_prev_drill;
	protected ImageButton btn_menu;
	protected ImageButton btn_help;
	protected WebView tv_drill;
	protected ImageView myImage;
	protected WebView webView;
	/**
	 * Holds only the most recently created timer, so cancelling it stops whichever step of the
	 * chain is pending: an entry timer, a gap timer, or the one from load_soundDrill.
	 */
	protected CountDownTimer myCountDownTimer;

	static boolean md_autorepeat = false;
	
	/**
	 * Index of the entry shown or to show next; static, so it is shared across instances and reset
	 * to 0 in onCreate.
	 */
	public static int cur_pos = 0;
	/**
	 * Index of the last loaded entry, not the count: LoadLessonPar sets it to entries minus one,
	 * so 11 lines give 10.
	 */
	static int cnt_int = 10;
	static int max_cnt_int = 20;
	/**
	 * Start and end of each entry's audio slice in milliseconds, the unit MediaPlayer.seekTo and
	 * CountDownTimer take; at most 25 entries fit, and LoadLessonPar stops reading at that size.
	 */
	static int[] TimeBegin = new int[25];
	static int[] TimeEnd = new int[25];
	static int[] TpPeriod = new int[25];
	/**
	 * For a text entry these are the begin and end marker names used by prepare_html; for a
	 * picture entry parts_les is the image path relative to the lesson folder.
	 */
	public String[] parts_les = new String[25];
	public String[] parts_les2 = new String[25];
	public static String path_cur_lesson;
	public static String path_all_lessons;
	public static String file_cur_state;
	private String lesson_htm;
	/**
	 * Current mode, one of the md_ values below. The picture listener scrolls only in md_play, and
	 * StartStopParagraphByNumber starts playback only from md_stop or md_pause.
	 */
	static int md_current = 0;
	// 0-stop,1-play,2-pause,3-picture,4-record,5-editor
	static int md_stop = 0;
	static int md_play = 1;
	static int md_pause = 2;
	static int md_picture = 3;
	static int md_editor = 5;
	static int md_record = 4;
	/**
	 * How long a picture entry stays before its 2000 ms gap, in milliseconds.
	 */
	static int pict_duration = 4000;

	/**
	 * sb keeps the whole lesson HTML once LoadLesson has run; sb2 is rebuilt from it on each
	 * prepare_html call.
	 */
	private StringBuffer sb = new StringBuffer();
	private StringBuffer sb2 = new StringBuffer();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// убираем заголовок и меню
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// установим основной layout
		setContentView(R.layout.drill_2_3);

		// The dictionary must be open before any lesson link can be tapped.
		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this,
				DB_NAME);
		database = dbOpenHelper.openDataBase();

		// Binds the controls first: LoadSound enables btn_stop, and seekBar.setMax needs the bar
		// found here.
		DeffindBtn();
		// номер стартового упражнения
		cur_pos = 0;
		file_cur_state = "lb_state";
		// Loads gl_lb.cur_lesson from preferences before the title and path_cur_lesson use it.
		LoadNumCurLesson();
		// Установим номер урока и упражнения
		((TextView) findViewById(R.id.cur_les)).setText("Lesson "
				+ Integer.toString(gl_lb.cur_lesson) + " Drill 9.");
		// путь к урокам
		path_all_lessons = gl_lb.path_sd_les;
		// Lesson folder, e.g. gl_lb.path_sd_les followed by les3/ for lesson 3; every lesson file
		// below is read relative to it.
		path_cur_lesson = path_all_lessons + "les"
				+ Integer.toString(gl_lb.cur_lesson) + "/";

		LoadLessonPar();
		// Must follow LoadLessonPar so cnt_int is the loaded last index; cnt_int 10 gives a bar
		// range of 0 to 11.
		seekBar.setMax(cnt_int + 1);
		LoadSound();
		try {
			LoadLesson();
		} catch (IOException e) {
			e.printStackTrace();
		}

		WebSettings s = webView.getSettings();
		s.setBuiltInZoomControls(true);

		// Shows entry 0 as a still picture and leaves the screen paused with cur_pos at 1, so the
		// first Start plays entry 1.
		showPict_start(0);
		btn_next_drill.setVisibility(View.VISIBLE);
		btn_prev_drill.setVisibility(View.VISIBLE);
		// Prepares the help dialog's audio.
		load_soundDrill();

	}

	/**
	 * Preferences are written each time the screen leaves view, so a later LoadNumCurLesson sees
	 * the zoom chosen here.
	 */
	protected void onStop() {
		super.onStop();
		// сохранили состояние - номер текущего урока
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
	 * Returns true for every key, so keys released here are always consumed. Menu stops both
	 * players and the timer and opens sel_drill. Back only asks, and Yes saves state, stops
	 * playback, closes the database and ends the process.
	 */
	@Override
	// выход из программы по нажатию Back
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
			finish();
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Language Bridge")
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
									moveTaskToBack(true);
									database.close();

									finish();
									System.runFinalizersOnExit(true);
									System.exit(0);
								}
							}).setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();

		}
		return true;
	}

	// по заданному слову найти его значение в словаре
	private String seek_definition(String word) {
		// Matches the trimmed word column against the argument as given, ignoring case for ASCII
		// letters under SQLite's NOCASE. Only the first matching row is read, and no match leaves
		// the result empty.
		Cursor c = database.query(TABLE_NAME, new String[] { WORD_ID,
				DEFIN_TEXT }, "trim(word)=?" + " COLLATE NOCASE",
				new String[] { word }, null, // don't group the rows
				null, // don't filter by row groups
				null); // The sort order
		c.moveToFirst();
		String param_mean = "";
		if (!c.isAfterLast()) {
			// тут получаем значение слова
			param_mean = c.getString(1);
		}
		c.close();
		// Spaces become line breaks so each part shows on its own toast line, e.g. "a b" shows as
		// "a" and "b" on two lines.
		return param_mean.replace(" ", "\n");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved under photo_index and read back in onRestoreInstanceState.
		outState.putInt("photo_index", mCurrentPhotoIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mCurrentPhotoIndex = savedInstanceState.getInt("photo_index"); // Get
																		// last
																		// viewed
																		// index
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Prepares drill9.mp3 from the lesson's drills folder for the help dialog, which starts it
	 * from position 0.
	 */
	protected void load_soundDrill() {
		FileInputStream fileInputStream;
		try {
			File file = new File(path_cur_lesson + "drills/drill9.mp3");
			mediaPlayerDrill = new MediaPlayer();
			fileInputStream = new FileInputStream(file);
			mediaPlayerDrill.setDataSource(fileInputStream.getFD());
			mediaPlayerDrill.prepare();
			fileInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Runs for the audio's length in milliseconds with empty callbacks; it stays in
		// myCountDownTimer until a playback step replaces it.
		myCountDownTimer = new CountDownTimer(mediaPlayerDrill.getDuration(),
				1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
			}
		};
		myCountDownTimer.start();
	}

	// загрузка текста урока
	private void LoadLesson() throws IOException {
		// Reads phrase7.html line by line into sb, adding a newline after each line. sb is cleared
		// first, so a repeated call never appends a second copy. Open or read failures propagate
		// to onCreate, which prints them.
		FileInputStream fileInputStream;
		fileInputStream = new FileInputStream(path_cur_lesson + "phrase7.html");
		InputStreamReader inputStreamReader = new InputStreamReader(
				fileInputStream);
		BufferedReader reader = new BufferedReader(inputStreamReader);
		String line;

		sb.delete(0, sb.length());

		while ((line = reader.readLine()) != null) {
			sb.append(line);
			sb.append("\n");
		}
		reader.close();

	}

	/**
	 * Shows a text entry: the WebView replaces the picture and prepare_html(pos) supplies the
	 * page. With autoplay, the audio slice for pos plays and the chain continues; without it only
	 * the text changes, as after a seek.
	 */
	private void showPar(int pos, boolean autoplay) {
		myImage.setVisibility(View.INVISIBLE);
		webView.setVisibility(View.VISIBLE);
		webView.bringToFront();
		webView.invalidate();
		myImage.invalidate();

		// Set before loading so the picture listener scrolls the new page to its end.
		md_current = md_play;

		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		final String mimeType = "text/html";
		final String encoding = "utf-8";

		final String htmlText = prepare_html(pos);

		webView.clearView();
		webView.loadDataWithBaseURL("", htmlText, mimeType, encoding, "");
		// Applies the zoom last recorded by onScaleChanged, in percent.
		webView.setInitialScale(gl_lb.web_scale);

		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setVerticalScrollBarEnabled(true);

		if (!autoplay)
			return;
		mediaPlayer.seekTo(TimeBegin[pos]);
		mediaPlayer.start();

		// The timer length is the slice length: TimeBegin 12000 and TimeEnd 15500 give 3500 ms.
		// Its onFinish pauses the looping player, so audio past TimeEnd is cut off.
		myCountDownTimer = new CountDownTimer(TimeEnd[pos] - TimeBegin[pos],
				1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}
				md_current = md_play; // the gap below still counts as playing, so Start pauses it
				cur_pos++;
				// Only the assignment depends on autorepeat; the gap timer below always starts.
				// The chain therefore keeps advancing until ShowParagraphByNumber rejects a pos
				// above cnt_int. With autorepeat on, passing cnt_int wraps to 0.
				if (md_autorepeat & cur_pos >= cnt_int + 1)
					cur_pos = 0;
				// The gap before the next entry is timed, so the screen answers meanwhile.
				myCountDownTimer = new CountDownTimer(gl_lb.DelayDrill8, gl_lb.DelayDrill8) {
					public void onTick(long millisUntilFinished) {
					}

					public void onFinish() {
						ShowParagraphByNumber(cur_pos, true);
					}
				}.start();

			}
		};
		myCountDownTimer.start();
	}

	/**
	 * Shows a picture entry from parts_les[pos] and plays no audio. Without autoplay it returns
	 * right after setting the image. With autoplay the picture fades in, stays for pict_duration,
	 * then after a 2000 ms gap the next entry is shown.
	 */
	private void showPict(int pos, boolean autoplay) {
		webView.setVisibility(View.INVISIBLE);
		myImage.setVisibility(View.VISIBLE);
		webView.invalidate();
		myImage.invalidate();

		try {
			// Drawable.createFromStream decodes the stream during the call, so the file can be
			// closed right after.
			FileInputStream picture = new FileInputStream(path_cur_lesson + parts_les[pos]);
			Drawable drawable = Drawable.createFromStream(picture, path_cur_lesson
					+ parts_les[pos]);
			picture.close();
			myImage.setImageDrawable(drawable);
			md_current = md_picture;
			if (!autoplay)
				return;
			Animation animFadein = AnimationUtils.loadAnimation(this,
					R.anim.your_fade_in_anim);

			myImage.startAnimation(animFadein);
		} catch (IOException e) {
			Log.e(this.toString(), "Ошибка открытия файла: " + e.getMessage());
		}

		myCountDownTimer = new CountDownTimer(pict_duration, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				// No audio is started for a picture, so this only pauses audio still running from
				// an earlier step.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}
				md_current = md_play;
				cur_pos++;
				// Same wrap rule as in showPar: with autorepeat on, stepping past cnt_int returns
				// to entry 0.
				if (md_autorepeat & cur_pos >= cnt_int + 1)
					cur_pos = 0;
				myCountDownTimer = new CountDownTimer(2000, 2000) {
					public void onTick(long millisUntilFinished) {
					}

					public void onFinish() {
						ShowParagraphByNumber(cur_pos, true);
					}
				}.start();
			}
		};
		myCountDownTimer.start();
	}

	/**
	 * Shows entry pos as a picture with a fade-in but starts no timer and no audio. Afterwards
	 * cur_pos is one past the shown entry and the mode is md_pause, so Start plays the following
	 * entry; both callers pass 0.
	 */
	private void showPict_start(int pos) {
		webView.setVisibility(View.INVISIBLE);
		myImage.setVisibility(View.VISIBLE);
		try {
			FileInputStream picture = new FileInputStream(path_cur_lesson + parts_les[pos]);
			Drawable drawable = Drawable.createFromStream(picture, path_cur_lesson
					+ parts_les[pos]);
			picture.close();

			myImage.setImageDrawable(drawable);

			Animation animFadein = AnimationUtils.loadAnimation(this,
					R.anim.your_fade_in_anim);

			// Animation listener
			animFadein.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

			});
			// Start animation
			myImage.startAnimation(animFadein);
		} catch (IOException e) {
			Log.e(this.toString(), "Ошибка открытия файла: " + e.getMessage());
		}
		cur_pos++;
		md_current = md_pause;

	}

	// загрузка данных о тек уроке
	private void LoadNumCurLesson() {
		// обработчик для чтения и записи файлов настроек
		SharedPreferences mSettings = getSharedPreferences(file_cur_state,
				MODE_PRIVATE);
		// Values are stored as strings and parsed here; missing keys give lesson 1, drill 1 and
		// zoom 100.
		try {
			// присваиваем значения из настроек или значения по
			// умолчанию, если настроек нет
			gl_lb.cur_lesson = Integer.valueOf(mSettings.getString(
					"cur_lesson",
					"1"));

			gl_lb.cur_drill = Integer.valueOf(mSettings.getString("cur_drill",
					"1"));
			
			gl_lb.web_scale = Integer.valueOf(mSettings.getString("web_scale",
					"100"));

		} catch (NumberFormatException e) {
			// A stored value that fails to parse resets all three, with cur_drill set to 2 rather
			// than the default 1.
			gl_lb.cur_lesson = 1;
			gl_lb.cur_drill = 2;
			gl_lb.web_scale = 100;
		}
	}

	// сохранили состояние - номер текущего урока
	private void SaveCurLesson() {
		// commit writes synchronously, so the values are stored before the exit handler calls
		// System.exit.
		SharedPreferences.Editor ed = getSharedPreferences(file_cur_state,
				MODE_PRIVATE).edit();
		// записываем значения в настройки
		ed.putString("cur_lesson", Integer.toString(gl_lb.cur_lesson));
		ed.putString("cur_drill", Integer.toString(gl_lb.cur_drill));
		ed.putString("web_scale", Integer.toString(gl_lb.web_scale));
		ed.commit();
	}

	/**
	 * Moves the seek bar to pos, then dispatches by entry type. An index above cnt_int shows
	 * nothing and starts no timer, which is what ends the playback chain.
	 */
	private void ShowParagraphByNumber(int pos, boolean autoplay) {

		if (pos > cnt_int)
			return;

		seekBar.setProgress(pos);

		if (TpPeriod[pos] == tp_pict) {
			showPict(pos, autoplay);
			return;
		}
		if (TpPeriod[pos] == tp_text) {
			showPar(pos, autoplay);
			return;
		}
	}

	// / нажали кнопку запуска/переброса пар-фа
	// если зашедший пп. он НЕ играется, то запускаем с начала
	// если он находится в паузе, то возобновляем его
	private void StartStopParagraphByNumber(int pos) {

		// Works from cur_pos. From stop or pause it plays that entry from the start of its slice,
		// so a paused entry is replayed from TimeBegin, because cur_pos only advances when an
		// entry's timer finishes.
		if (md_current == md_stop | md_current == md_pause) {

			ShowParagraphByNumber(cur_pos, true);
			// Set after the show call, so the mode reads md_play even when the entry was a
			// picture.
			md_current = md_play;
			btn_start_stop.setImageResource(R.drawable.button_blue_pause);

		} else {

			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			// Cancels whichever timer is pending, entry or gap, so the chain halts and cur_pos
			// stays where it is.
			myCountDownTimer.cancel();
			md_current = md_pause;
			btn_start_stop.setImageResource(R.drawable.play1pressed);

		}
		btn_start_stop.invalidate();
	}

	// загрузка даннных о параграфах
	private void LoadLessonPar() {
		// Reads repers7.txt with one entry per line as type:begin:end:part1:part2, spaces allowed
		// around fields. For example "1: 12000 : 15500 : p3 : p4" fills slot i with a text entry
		// playing 12000 to 15500 ms between markers p3 and p4.
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(path_cur_lesson + "repers7.txt");
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
			BufferedReader reader = new BufferedReader(inputStreamReader);
			String line;

			int i = 0;
			boolean f = true;
			String[] TmpDat = null;
			while (f) {
				line = reader.readLine();
				// конец файла завершает список так же, как пустая строка
				if (line == null)
					line = "";
				line = line.trim();
				// Reading also stops once all 25 slots are full, so a longer file is cut to its
				// first 25 entries.
				if ((line.length() == 0) | (i >= TpPeriod.length)) {
					f = false;
					continue;
				}

				if (f) {

					TmpDat = line.split("\\:");

					TpPeriod[i] = Integer.valueOf(TmpDat[0].trim());
					TimeBegin[i] = Integer.valueOf(TmpDat[1].trim());
					TimeEnd[i] = Integer.valueOf(TmpDat[2].trim());
					parts_les[i] = TmpDat[3].trim();
					parts_les2[i] = TmpDat[4].trim();
					i++;

				}
			}

			cnt_int = i - 1;

		}

		catch (Exception e) {

		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Finds every control and wires its handler. btn_stop starts disabled until LoadSound has
	 * prepared the audio.
	 */
	private void DeffindBtn() {
		getWindowManager().getDefaultDisplay();
		// последовательно связываем переменные с c контролами на форме
		btn_start_stop = (ImageButton) findViewById(R.id.Btn_play);
		btn_autorepeat = (ImageButton) findViewById(R.id.btn_auto);
		btn_next_drill = (ImageButton) findViewById(R.id.btn_forward);
		btn_prev_drill = (ImageButton) findViewById(R.id.btn_back);
		btn_menu = (ImageButton) findViewById(R.id.btn_home);
		// Home opens sel_drill after stopping both players and the pending timer and closing the
		// database.
		btn_menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(drill_9.this, sel_drill.class);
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

		btn_stop.setEnabled(false);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		// Returning false lets the SeekBar still handle the touch. Each touch event pauses
		// playback and shows the entry at the current progress without audio.
		seekBar.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				seekChange(v);
				return false;
			}
		});

		webView.setWebViewClient(new MyWebViewClient());
		
		// Each time the page redraws in md_play it jumps to the bottom, where the newest revealed
		// text ends.
		webView.setPictureListener(
				new WebView.PictureListener(){
					@Override
					public void onNewPicture(WebView web, Picture pic) {
						if (md_current==md_play){
							webView.pageDown(true);
							webView.setVisibility(View.VISIBLE);
						}
					}
			});

		// Stop rewinds to entry 0 and pauses; showPict_start then leaves cur_pos at 1.
		btn_stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cur_pos = 0;
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}

				if (myCountDownTimer != null)
					myCountDownTimer.cancel();
				md_current = md_pause;

				btn_start_stop.setImageResource(R.drawable.play1pressed);
				btn_start_stop.invalidate();

				showPict_start(0);

				seekBar.setProgress(0);

			}
		});

		btn_start_stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StartStopParagraphByNumber(cur_pos);
			}
		});

		// Toggles the static flag read by the entry timers' wrap check, and swaps the icon to show
		// the state.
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

		// Same exit steps as Home, but opening drill_10.
		btn_next_drill.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(drill_9.this, drill_10.class);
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

		// Same exit steps as Home, but opening drill_8.
		btn_prev_drill.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(drill_9.this, drill_8.class);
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

		// Returning false leaves the long press unconsumed, so the normal click can still follow
		// the toast.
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

		btn_help = (ImageButton) findViewById(R.id.btn_help);
		// Shows drills/drill9.html from the lesson folder in a dialog at the saved zoom, while
		// drill9.mp3 plays from its start.
		btn_help.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				AlertDialog.Builder alert = new AlertDialog.Builder(drill_9.this);

				alert.setTitle("To do");

				WebView webvw = new WebView(drill_9.this);
				// настраиваем webview
				WebSettings s = webvw.getSettings();
				s.setUseWideViewPort(false);
				s.setBuiltInZoomControls(true);
				webvw.setInitialScale(gl_lb.web_scale);
				webvw.loadUrl("file:///" + path_cur_lesson + "drills/drill9.html");

				// Links inside the help page are loaded into the same dialog view.
				webvw.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						view.loadUrl(url);
						return true;
					}
				});

				alert.setView(webvw);

				alert.setNegativeButton("Close",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								dialog.dismiss();

								if (mediaPlayerDrill != null)
									mediaPlayerDrill.pause();
							}
						});

				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						if (mediaPlayerDrill != null)
							mediaPlayerDrill.pause();

					}
				});
				// The drill audio plays while the help dialog is open; both Close and cancel pause
				// it.
				mediaPlayerDrill.seekTo(0);
				mediaPlayerDrill.start();
				alert.show();

			}
		});
	}

	/**
	 * True only for MEDIA_MOUNTED, the read-write state; a read-only mount or a missing card gives
	 * false.
	 */
	public static boolean isExternalAvailable() {
		// Проверка на доступность SDCard

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return true;

		else
			return false;

	}

	/**
	 * Turns each link tap in the lesson text into a dictionary lookup, and records zoom changes.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A link ending in "/abc" sets both fields to abc and toasts abc, a colon and its
			// meaning. Returning true keeps the WebView on the lesson page.
			String[] arr = url.split("\\/");
			word_for_translate = arr[arr.length - 1];
			chinese_word = arr[arr.length - 1];

			CharSequence text = word_for_translate + ":\n"
					+ seek_definition(word_for_translate);
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(getApplicationContext(), text,
					duration);
			toast.show();
			return true;
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale,
				float newScale) {
			// Stored as a percent, e.g. a new scale of 1.5 gives 150, which setInitialScale and
			// the preferences use.
			gl_lb.web_scale = (int) (newScale * 100);

		}

		@Override
		public void onPageFinished(WebView view, String url) {

		}
	}

	class ViewUpdater implements Runnable {
		public void run() {
		}
	}

	/**
	 * Prepares phrase7.mp3, the audio that every text entry takes its slice from. Looping keeps
	 * the player from stopping at the end of the file, and btn_stop is enabled only after
	 * preparation succeeds.
	 */
	private void LoadSound() {
		FileInputStream fileInputStream;
		try {
			File file = new File(path_cur_lesson + "phrase7.mp3");
			mediaPlayer = new MediaPlayer();
			fileInputStream = new FileInputStream(file);
			mediaPlayer.setDataSource(fileInputStream.getFD());
			mediaPlayer.prepare();
			fileInputStream.close();
			mediaPlayer.setLooping(true);
			btn_stop.setEnabled(true);

		} catch (Exception e) {

		}

	}

	/**
	 * Leaves md_pause, so Start plays the chosen entry. A progress of cnt_int + 1, the bar's end,
	 * shows nothing.
	 */
	private void seekChange(View v) {
		SeekBar sb = (SeekBar) v;
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		if (myCountDownTimer != null)
			myCountDownTimer.cancel();
		md_current = md_pause;
		btn_start_stop.setImageResource(R.drawable.play1pressed);
		btn_start_stop.invalidate();
		cur_pos = sb.getProgress();
		ShowParagraphByNumber(cur_pos, false);

	}

	/**
	 * Builds the page for a text entry from sb. Text past the end marker is dropped and the begin
	 * marker becomes an opening div, so earlier entries' text stays above the new one. Markers are
	 * HTML comments wrapping the names in parts_les and parts_les2.
	 */
	private String prepare_html(int pos) {

		String p_begin = "<!--" + parts_les[pos] + "-->";
		String p_end = "<!--" + parts_les2[pos] + "-->";

		sb2.setLength(0);
		sb2.append(sb);

		int pp = sb2.indexOf(p_begin);
		// indexOf gives -1 when a marker is absent, so only a marker found past the first 51
		// characters is used; otherwise the text is left as is.
		if (pp > 50)
			sb2.replace(pp, pp + p_begin.length(), "<div>");
		pp = sb2.indexOf(p_end);
		if (pp > 50)
			sb2.delete(pp, sb2.length());

		// The closing tags are appended whether or not a cut was made.
		return sb2.toString() + "</div></body></html>";

	}

}
