/*
 * Runs one lesson's drill screen. On creation it restores the saved lesson number, zoom and font
 * values from shared preferences, reads the lesson HTML into a buffer, restores a per-lesson notes
 * file into an editable field and prepares the drill MP3 from the lesson folder. The user can
 * record their own reading to a cache file, play it back and get a words-per-minute figure from
 * the lesson word count and the recording length. The help button shows the drill's HTML page in a
 * dialog and plays the drill sound while it is open. The home, next, previous and menu-key exits
 * stop the players, close the database and write the notes back before finishing; lesson state is
 * saved in onStop and on a confirmed back exit.
 */
package net.sylerix.ch_full;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class drill_6 extends Activity{
	protected WebView tv_drill;
	/**
	 * Holds the whole lesson HTML after LoadLesson, which clears it first so a second load does
	 * not append to the first.
	 */
	private StringBuffer sb = new StringBuffer();
    // возможные режимы
    static int md_stop= 0,md_play=1,md_pause=2,md_picture=3,md_record=4,md_editor=5,md_current=0;
    static boolean md_autorepeat=false;
    static int cnt_int=10;
    static int max_cnt_int=20;
    static int pict_duration=4000;
    /**
     * Name of the column in the dict table that seek_definition returns as the definition.
     */
    private static final String DEFIN_TEXT = "means";

    // Реализация проигрывателя MediaPlayer
    private MediaPlayer mediaPlayerDrill;
    /**
     * Set to the last path segment of a link clicked in MyWebViewClient and looked up in the
     * dictionary.
     */
    public static String word_for_translate;
    public static String chinese_word;		// слово, на котором был клик
	/**
	 * Built in onCreate as note<lesson>.txt and kept in the app's private storage through
	 * openFileInput and openFileOutput.
	 */
	public static String note_file;
	protected EditText Note;

    private static final String WORD_TEXT = "word";
    public final static int tp_text = 1,tp_pict=2;
    
    /**
     * Opened through ExternalDbOpenHelper in onCreate; seek_definition queries its dict table by
     * the word column.
     */
    private static final String DB_NAME = "lbdict_ch.sqlite3";
    private static final String TABLE_NAME = "dict";
    private static final String WORD_ID = "_id";

    /**
     * Every exit path closes it before finish, so nothing may query it after those handlers run.
     */
    private SQLiteDatabase database; 	// указатель на БД

    protected ImageButton btn_help, btn_stop, btn_next_drill, btn_prev_drill, btn_rec, Btn_play_rec,btn_menu,btn_font0,btn_font1;
    protected CountDownTimer myCountDownTimer;

	/**
	 * Set in onCreate; for lesson 3 path_cur_lesson is path_all_lessons + "les3/", and the lesson
	 * HTML, drill MP3 and help page are all read below it.
	 */
	public static String path_all_lessons,path_cur_lesson, file_cur_state;
	public static int cur_pos;


	/**
	 * Kept for the life of the screen: reset after each recording returns it to the idle state so
	 * the next start can configure it again, and onDestroy releases it.
	 */
	MediaRecorder mRecorder = new MediaRecorder();
	private MediaPlayer mPlayer = new MediaPlayer();
	/**
	 * For lesson 3 this is <external cache dir>/3_drill_6.3gp; each new recording overwrites the
	 * previous one.
	 */
	private String rec_file;
	/**
	 * Toggled by the record button and cleared by the stop button; it decides whether a record
	 * click starts a recording or ends it.
	 */
	boolean isRecording = false;

	@Override 
   public void onCreate(Bundle savedInstanceState) { 
      super.onCreate(savedInstanceState);
      // Window features must be requested before setContentView, so this order is required.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);      
      setContentView(R.layout.drill_6);
      database = new ExternalDbOpenHelper(this, DB_NAME).openDataBase();
      // Looks up the views and attaches every listener; next and previous are hidden there until
      // loading below completes.
      DeffindBtn();	  	// определяем кнопки
      // Must be set before LoadNumCurLesson, which opens the preferences under this name.
      file_cur_state="lb_state"; // текущее положение
	  cur_pos=0;

	  // Fills gl_lb.cur_lesson, which the title, recording path, lesson path and note file name
	  // below all depend on.
	  LoadNumCurLesson();
	  
	  TextView titleTV = (TextView)findViewById (R.id.cur_les);
      titleTV.setText("Lesson " + Integer.toString(gl_lb.cur_lesson)+" Drill 6.");

      rec_file = getExternalCacheDir().getAbsolutePath()+"/"+Integer.toString(gl_lb.cur_lesson)+"_drill_6.3gp";

	  // Путь для доступа к папкам и файлам выбранного урока
	  path_all_lessons=gl_lb.path_sd_les;
	  path_cur_lesson=path_all_lessons+"les"+Integer.toString(gl_lb.cur_lesson)+"/";

	  // Загрузить урок
      try {
		  // If lesson.html cannot be read the exception is only printed and the screen continues
		  // without the lesson text.
		  LoadLesson();
	  } catch (IOException e) {
		e.printStackTrace();
	  }
	// Имя файла для записи текста из ноутбука
	note_file="note"+Integer.toString(gl_lb.cur_lesson)+".txt";
    /* восстанавливаем текст заметок из файла */
    LoadTextToNote();

	// Shown only after the lesson and notes have loaded.
	btn_next_drill.setVisibility(View.VISIBLE);
	btn_prev_drill.setVisibility(View.VISIBLE);
	  
	// Prepares drill6.mp3 so the help dialog can play it.
	load_soundDrill();
	  
   } 

	@Override
	protected void onStop() {
		// SaveCurLesson reads Note's text size, so LoadTextToNote must already have set Note.
		super.onStop(); SaveCurLesson();	// сохранить данные по текущему уроку
	} 

	@Override
	protected void onDestroy() {
		// The recorder and the players are freed with the screen.
		mRecorder.release();
		if (mPlayer != null)
			mPlayer.release();
		if (mediaPlayerDrill != null)
			mediaPlayerDrill.release();
		super.onDestroy();
	}

	/**
	 * Serves both the record button and the playback button, choosing the action by the clicked
	 * view's id.
	 */
	public void onClick_rec_play(View target) {

		// Stopping first means a click on either button ends any playback of the recording still
		// running.
		mPlayer.stop();
		switch(target.getId()) {
			case R.id.btn_rec:
				if (isRecording) {
					isRecording = false;
					//switch to Record
					btn_rec.setImageResource(R.drawable.media_record);
					btn_rec.invalidate();
					// Returns the recorder to its idle state so the next record click can set
					// source, format and output again.
					mRecorder.reset();

					// вычисление количества слов во всегом уроке
					int count1=gl_lb.word_number_of_les[gl_lb.cur_lesson];
					// Вывести информацию об уровне чтения
					try {
						// The fresh recording is prepared but not started, only to read its
						// duration for the fluency figure.
						mPlayer.reset();
						mPlayer.setDataSource(rec_file);
						mPlayer.prepare();

						// Example: 120 words in a 90000 ms recording gives 120 / 90.0 * 60 = 80
						// words per minute, cast down to an int.
						int speed=(int)(count1/(mPlayer.getDuration()/1000.0f)*60.0f); // количество слов в минуту.
						// Seconds here use integer division, so 90500 ms is shown as 90.
						String message ="You read text containing "+Integer.toString(count1)+" words for "+Integer.toString(mPlayer.getDuration()/1000)+" seconds.\n";
						message+="Your reading fluency is "+Integer.toString(speed)+" words per minute.\n";
						message+="This result is accurate if you read the whole text and stopped recording at the end of the text.\nThe results of testing reading fluency are shown in the following form:\n\n";
						message+="more than 90: Excellent\n70 -90: Good\n60 - 70: Fair\nless than 50: Read the text faster\n";

						AlertDialog alertDialog = new AlertDialog.Builder(this).create();
						// Not cancelable, so only OK closes the result.
						alertDialog.setCancelable(false);
						alertDialog.setMessage(message);
						alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}});
						alertDialog.show();
					}
					catch (Exception e) {
						// Any failure while loading the recording shows this toast instead of the
						// result dialog.
						Toast.makeText(this, "Error playing back audio.", Toast.LENGTH_SHORT).show();
					}

				}
				else{
					//start recording
					try {
						// MediaRecorder needs this order: source, output format, encoder, output
						// file, prepare, then start.
						mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
						mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						mRecorder.setOutputFile(rec_file);
						mRecorder.prepare();
						mRecorder.start();
						//switch to Stop
						btn_rec.setImageResource(R.drawable.media_record_on);
						btn_rec.invalidate();
						// Set only after start succeeded, so a failed start leaves the button in
						// its record state.
						isRecording = true;
					}
					catch (Exception e) {
						Toast.makeText(this, "Error starting recorder.", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.Btn_play_rec:

				// Playback is refused while a recording is in progress.
				if(!isRecording && !mPlayer.isPlaying()){
					//start playing
					try {
						// Reset clears any earlier source so setDataSource is accepted on a reused
						// player.
						mPlayer.reset();
						mPlayer.setDataSource(rec_file);
						mPlayer.prepare();
						mPlayer.start();
					}
					catch (Exception e) {
						Toast.makeText(this, "Error playing back audio.", Toast.LENGTH_SHORT).show();
					}
				}
				break;
		}
	}

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
       // The menu key leaves for the drill selection screen in the same way as the home button.
       if(keyCode==KeyEvent.KEYCODE_MENU) {
           if(mediaPlayerDrill!=null)
               mediaPlayerDrill.stop();
		   if(mPlayer!=null)
			   mPlayer.stop();
		   database.close();
		   SaveTextFromNote();

		   Intent intent = new Intent();
		   intent.setClass(drill_6.this, sel_drill.class);
		   startActivity(intent);
		   this.finish();
       }
       // Back asks for confirmation; Yes saves state and notes, finishes and ends the process,
       // while No only closes the dialog.
       if (keyCode == KeyEvent.KEYCODE_BACK) {
           AlertDialog.Builder builder = new AlertDialog.Builder(this);
           builder.setTitle("Language Bridge")
                   .setMessage("Really exit?")
                   .setCancelable(false)
                   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
						   // сохранить данные по текущему уроку
						   SaveCurLesson();
						   if(mediaPlayerDrill!=null)
							   mediaPlayerDrill.stop();
						   if(mPlayer!=null)
							   mPlayer.stop();
                           //stop sounds and finish application
                           moveTaskToBack(true);
                           // Closed and notes saved before finish, matching the other exit paths.
                           database.close();
                           SaveTextFromNote();
                           finish();
                           System.runFinalizersOnExit(true);
                           System.exit(0);
                       }
                   })
                   .setNegativeButton("No", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {


                       }
                   });
           builder.create().show();
       }

       // Returning true reports every key release as handled.
       return true;
   }

   /**
    * Finds the first dict row whose trimmed word matches s1 ignoring case and returns its means
    * value with each space turned into a newline, so "a b" becomes "a\nb"; an empty string means
    * no row matched.
    */
   private String seek_definition(String s1)
   {
       Cursor cursor = database.query(TABLE_NAME, new String[] { //Выбираемые поля:
                       WORD_ID,
                       DEFIN_TEXT
               },
               ///Далее - условие выборки, и подставляемые в части WHERE вместо ? параметры из следующего массива.
               "trim(word)=? COLLATE NOCASE", new String[] {
               s1
       },
       null, null, null);
       cursor.moveToFirst();
       String result = "";
       // On an empty result moveToFirst leaves the cursor after the last row, so result stays
       // empty.
       if (!cursor.isAfterLast()) {
           result = cursor.getString(1);
       }
       cursor.close();

       return result.replace(" ","\n");
   }



   @Override
   protected void onSaveInstanceState(Bundle outState) {

       // mCurrentPhotoIndex is saved under "photo_index" and read back in onRestoreInstanceState.
       outState.putInt("photo_index", mCurrentPhotoIndex);
       super.onSaveInstanceState(outState);
   }

   @Override
   protected void onRestoreInstanceState(Bundle outState) {

       mCurrentPhotoIndex = outState.getInt("photo_index");
       super.onRestoreInstanceState(outState);
   }

   private int mCurrentPhotoIndex = 0;


   class ViewUpdater implements Runnable {

       @Override
       public void run() {
       }
   }

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {


			// The clicked word is the last path segment: a link ending in "/hello" gives "hello".
			String[] url_parts = url.split("\\/");
			word_for_translate=url_parts[url_parts.length-1];
			/* запомнить слово для китайского режима. */
			chinese_word=url_parts[url_parts.length-1];

			Toast.makeText(getApplicationContext(), word_for_translate + ":\n"+seek_definition(word_for_translate), Toast.LENGTH_LONG).show();

			// Returning true keeps the WebView from loading the link; only the definition toast is
			// shown.
			return true;
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			// Stored as a percentage, so a scale of 1.5 becomes 150; SaveCurLesson saves it and
			// the help dialog passes it to setInitialScale.
			gl_lb.web_scale=(int)(newScale*100);

		}

		@Override
		public void onPageFinished(WebView view, String url) {

		}

	}

   /**
    * Prepares drills/drill6.mp3 of the current lesson and starts a countdown timer as long as the
    * sound.
    */
   protected void load_soundDrill()
   {
	   String media_snd=path_cur_lesson+"drills/drill6.mp3";

       try {

		   File drillFile = new File(media_snd);
           mediaPlayerDrill = new MediaPlayer();

		   FileInputStream drillInputStream = new FileInputStream(drillFile);
           // The player takes the file descriptor; once prepare has run the stream can be closed,
           // as done below.
           mediaPlayerDrill.setDataSource(drillInputStream.getFD());
           mediaPlayerDrill.prepare();
           drillInputStream.close();

       } catch (IOException e) {
           e.printStackTrace();
       }

       // Counts down the drill duration with one-second ticks; both callbacks are empty.
       myCountDownTimer = new CountDownTimer(mediaPlayerDrill.getDuration(), 1000) {
           public void onTick(long millisUntilFinished) {
           }
           @Override
           public void onFinish() {
       }
   };

   myCountDownTimer.start();
}

	/**
	 * Reads lesson.html line by line into sb, appending a newline to each line.
	 */
	private  void LoadLesson() throws IOException{
		String line;

		FileInputStream txtInputStream = new FileInputStream(path_cur_lesson+"lesson.html");
		InputStreamReader inputreader = new InputStreamReader(txtInputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);

        /* Прочитать весь текст из файла в sb */
        sb.delete(0, sb.length());
        while (( line = buffreader.readLine()) != null) {
            sb.append(line+"\n");
        }
        buffreader.close();

        /* Удалить повторяющиеся переводы строк <br><br><br> из буфера */
        for(int l=0;l<20;l++){
            // Each pass removes one 12-character "<br><br><br>", up to 20 in all, and only at
            // positions after 0; "x<br><br><br><br>" becomes "x<br>".
            int i = sb.indexOf("<br><br><br>");
            if(i>0)
                sb.replace(i,i+12,"");
        }

	}

   // Máme SDCard?
   public static boolean isExternalAvailable() {
       // True only when external storage reports the MEDIA_MOUNTED state.
       return Environment.getExternalStorageState().equals(
               Environment.MEDIA_MOUNTED);
   }
	  
   // Загрузка данных по текущему уроку
   private  void LoadNumCurLesson() 
   {
	  // Values are stored as strings, so each is parsed; lesson 1, zoom 100 and font 0 are the
	  // defaults when a key is absent.
	  SharedPreferences prefs = getSharedPreferences(file_cur_state, MODE_PRIVATE);
	  try {
	  gl_lb.cur_lesson=Integer.valueOf(prefs.getString("cur_lesson","1"));	// по умолчанию урок 1 
	  gl_lb.cur_drill=Integer.valueOf(prefs.getString("cur_drill","1"));
	  gl_lb.web_scale=Integer.valueOf(prefs.getString("web_scale","100"));
	  gl_lb.text_font=Float.valueOf(prefs.getString("text_font","0"));
	  }
	  
	  catch (NumberFormatException e) {
			  // Any unparsable value resets all four; cur_drill falls back to 2 here, not the "1"
			  // default used above.
			  gl_lb.cur_lesson=1;
			  gl_lb.cur_drill=2;
			  gl_lb.web_scale=100;
			  gl_lb.text_font=0;
	   }
   }

   // Сохранение данных по текущему уроку
   private void SaveCurLesson() {
	   // The font value saved is Note's current size in pixels; LoadTextToNote applies it back in
	   // pixel units.
	   float fntsize1=Note.getTextSize();
	   SharedPreferences mSettings = getSharedPreferences(file_cur_state, MODE_PRIVATE);
	   SharedPreferences.Editor editor = mSettings.edit();

	   editor.putString("cur_lesson", Integer.toString(gl_lb.cur_lesson));
	   editor.putString("cur_drill", Integer.toString(gl_lb.cur_drill));
	   editor.putString("web_scale", Integer.toString(gl_lb.web_scale));
	   editor.putString("text_font", Float.toString(fntsize1));
	   // commit writes synchronously before returning.
	   editor.commit();

   }

   /**
    * Binds Note and fills it from the lesson's notes file; on a first visit the file does not
    * exist, the IOException is ignored and Note keeps its layout text.
    */
   protected  void LoadTextToNote() {
	   Note = (EditText) findViewById(R.id.note1);
	   try
	   {
		   InputStream instream = openFileInput(note_file);
		   InputStream in = new BufferedInputStream(instream);

		   // читаем в массив buffer[]
		   byte[] buffer = new byte[in.available()];
		   in.read(buffer);
		   in.close();

		   // преобразуем в String
		   String result = new String(buffer);
		   Note.setText(result);
	   }
	   catch(IOException e)
	   {
	   }
	   // The default of 0 keeps the layout's own text size.
	   if(gl_lb.text_font>0)
		   Note.setTextSize(TypedValue.COMPLEX_UNIT_PX,gl_lb.text_font);
   }

   /**
    * Overwrites the notes file with Note's whole text in the platform default charset; a write
    * failure is only printed.
    */
   private  void SaveTextFromNote() {

	   String result=Note.getText().toString();
	   try
	   {
		   FileOutputStream osw = openFileOutput(note_file, MODE_PRIVATE);
		   osw.write(result.getBytes());
		   osw.close();
	   }
	   catch(IOException e1)
	   {
		   e1.printStackTrace();
	   }
   }


   private void DeffindBtn()
   {
	   getWindowManager().getDefaultDisplay();

	   btn_font0 = (ImageButton) findViewById(R.id.btn_font0);
	   btn_font1=(ImageButton) findViewById(R.id.btn_font1);
	   btn_rec = (ImageButton) findViewById(R.id.btn_rec);
	   Btn_play_rec = (ImageButton) findViewById(R.id.Btn_play_rec);
	   btn_next_drill = (ImageButton) findViewById(R.id.btn_forward);
		// Hidden until onCreate has finished loading the lesson and notes.
		btn_next_drill.setVisibility(View.INVISIBLE);
		btn_prev_drill = (ImageButton) findViewById(R.id.btn_back);
		btn_prev_drill.setVisibility(View.INVISIBLE);
	   btn_menu = (ImageButton) findViewById(R.id.btn_home);

		btn_menu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			   Intent intent = new Intent();
			   intent.setClass(drill_6.this, sel_drill.class);
			   startActivity(intent); // переход на экран выбора упражнений
			   if(mPlayer!=null)
				   mPlayer.stop();
				   if(mediaPlayerDrill!=null) mediaPlayerDrill.stop(); // Stop drill sound
			   database.close();
			   SaveTextFromNote();
			   finish();
		   }});
	   btn_stop= (ImageButton) findViewById(R.id.btn_stop);
	   btn_stop.setEnabled(true);
	   btn_stop.setOnClickListener(new OnClickListener() {
		   public void onClick(View v) {		   
			   // Ends a recording without showing the fluency dialog, then stops any playback.
			   if(isRecording){
				   isRecording = false;
				   //switch to Record
				   btn_rec.setImageResource(R.drawable.media_record);
				   btn_rec.invalidate();
				   mRecorder.reset();
			   }
			   // stop playing and recording
			   if(mPlayer!=null) mPlayer.stop();
			}});
		btn_rec.setOnClickListener(new OnClickListener() {
			   public void onClick(View v) {
			    onClick_rec_play(v);	// запись/останов запись, проигрывание записи  и текста
			}});

		Btn_play_rec.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onClick_rec_play(v);	// запись/останов запись, проигрывание записи  и текста
			}});

	 btn_font0.setOnClickListener(new OnClickListener() {
		 public void onClick(View v) {
			 // Each tap changes Note's size by one pixel; the new size is saved by SaveCurLesson.
			 Note.setTextSize(TypedValue.COMPLEX_UNIT_PX,Note.getTextSize()-1);
		 }});
	 btn_font1.setOnClickListener(new OnClickListener() {
		 public void onClick(View v) {
			 Note.setTextSize(TypedValue.COMPLEX_UNIT_PX,Note.getTextSize()+1);
		 }});

	   btn_next_drill.setOnClickListener(new OnClickListener() {
		   public void onClick(View v) {
			   if(mPlayer!=null) mPlayer.stop();
			   if(mediaPlayerDrill!=null) mediaPlayerDrill.stop();
			   // Removing the listener makes a second tap do nothing while the next screen loads.
			   btn_next_drill.setOnClickListener(null); // Блокировать кнопку, пока идет загрузка следующего экрана
			   Intent intent = new Intent();
			   intent.setClass(drill_6.this, drill_7.class);
			   startActivity(intent); // переход на экран с упражнением drill_7.class
			   database.close();
			   SaveTextFromNote();
			   finish();
		   }});

	   btn_prev_drill.setOnClickListener(new OnClickListener() {
		   public void onClick(View v) {
 
			   Intent intent = new Intent();
			   intent.setClass(drill_6.this, drill_5.class);
			   startActivity(intent); // переход на экран с упражнением drill_5.class  
				   if(mPlayer!=null) mPlayer.stop();
				   if(mediaPlayerDrill!=null) mediaPlayerDrill.stop();
			     database.close();
				   SaveTextFromNote();
			      finish();
		   }});

	   btn_stop.setOnLongClickListener(new OnLongClickListener() { 
          @Override 
          public boolean onLongClick(View v) { 
           Toast.makeText(v.getContext(), "Stop", Toast.LENGTH_SHORT).show(); 
       // Returning false leaves the long press unconsumed after the hint toast.
       return false; } 
      }); 
      
	   btn_rec.setOnLongClickListener(new OnLongClickListener() { 
          @Override 
          public boolean onLongClick(View v) { 
           Toast.makeText(v.getContext(), "Record Start/Record Stop", Toast.LENGTH_SHORT).show(); 
       return false; } 
      }); 
      
	   Btn_play_rec.setOnLongClickListener(new OnLongClickListener() { 
          @Override 
          public boolean onLongClick(View v) { 
	           Toast.makeText(v.getContext(), "To listen the record", Toast.LENGTH_SHORT).show(); 
       return false; } 
      }); 

      btn_help = (ImageButton) findViewById(R.id.btn_help);
      btn_help.setOnClickListener(new OnClickListener() {
    	   public void onClick(View v) {
	
			   AlertDialog.Builder dialog = new AlertDialog.Builder(drill_6.this);

			   dialog.setTitle("To do");		
			   // This local WebView is separate from the tv_drill field.
			   WebView tv_drill = new WebView(drill_6.this);
			   tv_drill.getSettings().setUseWideViewPort(false);
			   tv_drill.getSettings().setBuiltInZoomControls(true);
			   // web_scale is a percentage, as stored by onScaleChanged or restored from
			   // preferences.
			   tv_drill.setInitialScale(gl_lb.web_scale);
			  	      
			   tv_drill.loadUrl("file:///"+path_cur_lesson+"drills/drill6.html");
			   // ссылки открываются в том же окне
			   tv_drill.setWebViewClient(new WebViewClient() {
				   @Override
				   public boolean shouldOverrideUrlLoading(WebView view, String url) {
					   view.loadUrl(url);
					   return true;
				   }
			   });
			     
			   dialog.setView(tv_drill);
		   
				dialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
						if(mediaPlayerDrill!=null)
						  mediaPlayerDrill.pause();
					}
				});

				// Dismissing the dialog with back or by touching outside also pauses the drill
				// sound.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if(mediaPlayerDrill!=null)
						  mediaPlayerDrill.pause();
						}
				});

		   // The drill sound plays while the help dialog is open; Close and cancel pause it.
		   mediaPlayerDrill.seekTo(0);
		   // Rewound just before, so each opening of help plays the sound from its start.
		   mediaPlayerDrill.start();

		   dialog.show();
		   
    	} });

   }

}
