/*
 * Shows one lesson's HTML text in a WebView, lets the learner record a reading of it and reports
 * reading speed, plays a drill audio track behind a help dialog, and keeps a free-text note per
 * lesson. onCreate opens the dictionary database and wires the buttons. It then reads the lesson
 * number, zoom and font size from shared preferences into static fields of gl_lb, and only then
 * builds file paths from the lesson number. The lesson HTML goes from lesson.html into a buffer,
 * has its anchor tags stripped, and is written to a temporary file that the WebView loads. Leaving
 * through the menu key, home, next or previous starts the other activity, stops audio, closes the
 * database and saves the note, while onStop persists the preferences.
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
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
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
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class drill_5 extends Activity  {
	
    public static final int tp_text=1;
    public static final int tp_pict=2;
    
	/**
	 * Dictionary file and table; seek_definition matches the trimmed word column and returns the
	 * means column.
	 */
	private static final String DB_NAME = "lbdict_ch.sqlite3";
	private static final String TABLE_NAME= "dict";
	private static final String WORD_ID = "_id";
	private static final String WORD_TEXT = "word";
	private static final String DEFIN_TEXT = "means";
    /**
     * Both this and chinese_word receive the last path segment of any URL the lesson WebView tries
     * to open.
     */
    public static String word_for_translate;
    public static String	chinese_word;
    public static String path_all_lessons;
    public static String note_file;
    public static String path_cur_lesson;
    public static String file_cur_state;
    public static int  cur_pos;
    private SQLiteDatabase database;
    protected ImageButton btn_rec;
    protected ImageButton Btn_play_rec;
    protected ImageButton btn_stop;
    protected ImageButton btn_help;
    protected ImageButton btn_menu;
    protected ImageButton btn_next_drill;
    protected ImageButton btn_prev_drill;
    protected ImageButton btn_font0;
    protected ImageButton btn_font1;
   
    protected CountDownTimer myCountDownTimer;
    protected WebView webView;
	private MediaPlayer mediaPlayerDrill;
	protected EditText Note;
/**
 * Holds the whole lesson HTML between LoadLesson and showPar; LoadLesson empties it before each
 * read.
 */
private StringBuffer sb = new StringBuffer();
static  int cnt_int=10;
static  int max_cnt_int=20;
/**
 * Display modes; showPar sets md_current to md_play, and the picture listener only forces the
 * WebView visible in that mode.
 */
static int md_stop = 0;
static int md_play = 1;
static int md_pause = 2;
static int md_picture = 3;
static int md_record = 4;
static int md_editor = 5;
static int md_current;
 static int pict_duration = 4000;
static boolean md_autorepeat;
/**
 * One recorder for the activity's life; each stop resets it to idle so the next record press can
 * configure it again, and onDestroy releases it.
 */
MediaRecorder mRecorder = new MediaRecorder();
private MediaPlayer mPlayer = new MediaPlayer();
/**
 * Decides whether the record button starts or stops, and blocks replay of the recording while
 * true.
 */
boolean isRecording = false;
private String rec_file;
/**
 * Only carried through the saved-instance bundle and restored from it.
 */
private int mCurrentPhotoIndex=0;
	protected WebView tv_drill;

/**
 * Cuts every opening and closing anchor tag but keeps the text between them, so "<a
 * href=\"x\">word</a>" is written as "word"; a failed write is only logged.
 */
private void writeToFile(String file_text){
	String file = path_cur_lesson + "/lbt_tmp.html";
	File myFile = new File(file);
	try {
		BufferedWriter bf = new BufferedWriter(new FileWriter(myFile));
		file_text = file_text.replaceAll("</?a[^>]*>",""); // cut the links
		bf.write(file_text); 
		 bf.close(); 
	} catch (Exception e) {
		   Log.e("Exception", "File write failed: " + e.toString()); 
	} 
	
}

@Override
public void onCreate(Bundle icicle) {
	super.onCreate(icicle);
	// Window features must be requested before setContentView, so these two calls come first.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
	setContentView(R.layout.drill_5);
	
	  database = new ExternalDbOpenHelper(this, DB_NAME).openDataBase();	
	  // Assigns webView, Note-independent buttons and all listeners; showPar and the visibility
	  // calls further down need these fields set.
	  DeffindBtn();
	  // The preferences file name must be set before LoadNumCurLesson reads from it.
	  file_cur_state="lb_state";
	  cur_pos = 0;
	  // Fills gl_lb.cur_lesson, which the title, recording path, lesson path and note name below
	  // are all built from.
	  LoadNumCurLesson(); 
	  TextView tv_title1 = (TextView)findViewById(R.id.cur_les);  
	  tv_title1.setText("Lesson " + Integer.toString(gl_lb.cur_lesson) + " Drill 5.");

      // One recording per lesson, replaced by each new take; lesson 3 gives "3_drill_5.3gp" in the
      // external cache directory.
      rec_file = this.getExternalCacheDir().getAbsolutePath() + "/" + Integer.toString(gl_lb.cur_lesson)  + "_drill_5.3gp"; // записываем в приватную область SD-карты
 	  path_all_lessons = gl_lb.path_sd_les;
	  // For lesson 3 this is path_sd_les followed by "les3/", with a trailing slash that later
	  // file names rely on.
	  path_cur_lesson = path_all_lessons + "les" +  Integer.toString(gl_lb.cur_lesson) + "/";
	  
 	  // If lesson.html can't be read the buffer keeps its previous content, empty on a fresh
 	  // activity, and showPar writes that out.
 	  try {
		LoadLesson();
	} catch (IOException e1) {
		e1.printStackTrace();
	}
 	  showPar();
 	  webView.getSettings().setBuiltInZoomControls(true);
 	
      // Stored in app-private storage, e.g. note3.txt for lesson 3.
      note_file =  "note" + Integer.toString(gl_lb.cur_lesson) + ".txt"; 
      LoadTextToNote();
 	 // DeffindBtn hides these two; they appear only once the lesson, note and paths are ready.
 	 btn_next_drill.setVisibility(View.VISIBLE);
   	 btn_prev_drill.setVisibility(View.VISIBLE);
   	 load_soundDrill();
 }	
	
@Override
protected void onStop() {
	super.onStop();
  	// Persists lesson, drill, zoom and the note's current text size whenever the screen stops.
  	SaveCurLesson();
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
  * Shared handler for the record and replay buttons, chosen by view id; any replay is stopped
  * first so recording and replay never overlap.
  */
 public void onClick_rec_play(View v){
	 mPlayer.stop();
     switch (v.getId()) {
  
  		case R.id.btn_rec:
  		      // Second press: stop recording, then open the just-written file only to read its
  		      // length for the fluency report.
  		      if(isRecording) {
  		    		isRecording = false;
	  	            btn_rec.setImageResource(R.drawable.media_record);
	  	            btn_rec.invalidate();
  		    	  	mRecorder.reset();
                    // Word count for the current lesson, indexed directly by lesson number.
                    int words_number_in_text = gl_lb.word_number_of_les[gl_lb.cur_lesson];
                  try {
                	    mPlayer.reset();
					    mPlayer.setDataSource(rec_file);
                        mPlayer.prepare();
        			    // Integer seconds, so 90500 ms shows as 90.
        			    int read_duration = mPlayer.getDuration()/1000; // в секундах
      			        // Words per minute from float seconds: 120 words over 90000 ms gives 120 /
      			        // 90 * 60 = 80.
      			        int read_speed = (int)(words_number_in_text /(mPlayer.getDuration()/1000f)*60f);

      			        String fl_info = "You read text containing " + Integer.toString(words_number_in_text) + " words for " + Integer.toString(read_duration) + " seconds.\n" + "Your reading fluency is " +  Integer.toString(read_speed) + " words per minute.\n"
      			        + "This result is accurate if you read the whole text and stopped recording at the end of the text.\n"
     	                + "The results of testing reading fluency are shown in the following form:"
      			        + "\n\n" + "more than 90: Excellent" + "\n70 -90: Good" +"\n60 - 70: Fair" +"\nless than 50: Read the text faster\n";

      			        AlertDialog dlg_fl_info = new AlertDialog.Builder(this).create();
						// Not cancelable, so only OK closes the report.
						dlg_fl_info.setCancelable(false);
       			        dlg_fl_info.setMessage(fl_info);
       				    dlg_fl_info.setButton("OK", new DialogInterface.OnClickListener(){
       				    	public void onClick(DialogInterface dialog, int id){
       				    		dialog.dismiss();
       				    		}
       				    	}); 
       				    dlg_fl_info.show();
        			   	    
					} catch (Exception e) { Toast.makeText(this,"Error playing back audio.", Toast.LENGTH_SHORT).show(); } 
                  
     		      }
   		      else {
    			       try {
                        // MediaRecorder requires this order: source, format, encoder, output file,
                        // prepare, start; any failure shows a toast and leaves isRecording false.
                        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    				    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        mRecorder.setOutputFile(rec_file);
                        mRecorder.prepare();
                        mRecorder.start();
        	            btn_rec.setImageResource(R.drawable.media_record_on);
        	            btn_rec.invalidate();
                        isRecording = true;
                        } catch (Exception e) { Toast.makeText(this,"Error starting recorder.", Toast.LENGTH_SHORT).show(); }
    		          }
   				break;  
   				 
   		case R.id.Btn_play_rec:

              // Replays only when not recording and not already playing; the player is reset and
              // prepared again from the file each time.
              if (!isRecording && !mPlayer.isPlaying()){
              try {
                  	    mPlayer.reset();
					    mPlayer.setDataSource(rec_file);
                        mPlayer.prepare();
        				mPlayer.start(); 
     				} catch (Exception e) { Toast.makeText(this,"Error playing back audio.", Toast.LENGTH_SHORT).show(); }  
  		        }
  		      break;  
            }
     }

/**
 * The menu key acts like the home button, and Back asks for confirmation; returning true consumes
 * every key-up, including other keys.
 */
@Override
public boolean onKeyUp(int keyCode, KeyEvent msg) {

	if(keyCode==KeyEvent.KEYCODE_MENU) { 
		if (mediaPlayerDrill != null) mediaPlayerDrill.stop();
 		if (mPlayer != null) mPlayer.stop();
         Intent intent = new Intent();  
 		intent.setClass(this, sel_drill.class);  
 		startActivity(intent);  
 		database.close();
 		SaveTextFromNote();
 		this.finish();

	}
	if(keyCode==KeyEvent.KEYCODE_BACK) { 

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Language Bridge")
    	.setMessage("Really exit?")
    	.setCancelable(false)
    	.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog,int id){
    			// Yes saves preferences and the note, stops audio and closes the database before
    			// the process exits.
    			SaveCurLesson();
    			if (mediaPlayerDrill != null) mediaPlayerDrill.stop();
    			if (mPlayer != null) mPlayer.stop();
    			moveTaskToBack(true);
    			database.close();
    			SaveTextFromNote();
    			finish();
    			System.runFinalizersOnExit(true);
    			System.exit(0);

    		}
    	})
    	.setNegativeButton("No", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int id) {
    		return;
    	}
    	});
    	AlertDialog dialog = builder.create();
    	dialog.show();

    }
	return true;
	}	
	 
/**
 * Matches the word case-insensitively against the trimmed column and takes the first row only; no
 * match returns an empty string.
 */
private String seek_definition(String key) {
	
	Cursor c =
		database.query(TABLE_NAME,
				new String[]{"_id",DEFIN_TEXT},
				"trim("+WORD_TEXT+")=? "+"COLLATE NOCASE",
				new String[]{key}, null, null, null);
String r="";
   c.moveToFirst();
   if(!c.isAfterLast()) r=c.getString(1);

    c.close();
    // Puts each space-separated piece of the definition on its own toast line, e.g. "to eat"
    // becomes two lines.
    r = r.replace(" ", "\n");

    return r;
    }
  @Override
protected void onSaveInstanceState(Bundle outState) {
//вызывается из системы
//нам нужно сохранить все state-переменные в outState
outState.putInt("photo_index", mCurrentPhotoIndex);

super.onSaveInstanceState(outState);
//родитель тоже может что-то там сохранить в outState
}

protected void onRestoreInstanceState(Bundle savedInstanceState) {
// вызывается из системы
//нам нужно восстановить все state-переменные из savedInstanceState
mCurrentPhotoIndex = savedInstanceState.getInt("photo_index");
super.onRestoreInstanceState(savedInstanceState);
//пусть остальные восстановят недостающие
}

  /**
   * Prepares drill5.mp3 from the lesson's drills folder; the help button later plays it from the
   * start.
   */
  protected void load_soundDrill(){

		
		try {
			File fi =new File(path_cur_lesson + "drills/" + "drill5.mp3");
			// The player is assigned before the file is opened, so it is non-null even when the
			// file is missing.
			mediaPlayerDrill = new MediaPlayer();
			FileInputStream fis = new FileInputStream(fi);
		    mediaPlayerDrill.setDataSource(fis.getFD());
		    mediaPlayerDrill.prepare();
		    // The stream can be closed once prepare has returned on its descriptor.
		    fis.close();
		} catch (IOException e) {e.printStackTrace();}

		// Runs for the track's duration in one-second ticks; both callbacks are empty.
		myCountDownTimer = new CountDownTimer(mediaPlayerDrill.getDuration(), 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}
			@Override
			public void onFinish() {
			}
		};
		myCountDownTimer.start();
	}  
  
   class ViewUpdater implements Runnable {
	  public void run() {

		}
	} 
   /**
    * Intercepts every navigation in the lesson WebView and turns it into a dictionary lookup.
    */
   private class MyWebViewClient extends WebViewClient {   // for processing dictionary transaction
	   @Override
	   public boolean shouldOverrideUrlLoading(WebView view, String url) {
		String[] nd = url.split("\\/");
		word_for_translate = nd[nd.length-1];
		chinese_word = nd[nd.length-1];
		Toast.makeText(getApplicationContext(), word_for_translate + ":\n" + seek_definition(word_for_translate),Toast.LENGTH_LONG).show();
		// Returning true keeps the WebView on the lesson page.
		return true;
	   }
	   @Override
	   public void onPageFinished(WebView view, String url) {
		   
	   }
	   @Override
	  public void onScaleChanged (WebView view, float oldScale,  float newScale) {  // save current changed scale for webview
		// Stores zoom as a percentage, e.g. 1.5 becomes 150, the unit setInitialScale uses and
		// SaveCurLesson persists.
		gl_lb.web_scale = (int)(newScale*100f);
	  }
	}

	  
	 private void LoadLesson() throws IOException {
		    
		    FileInputStream is = new FileInputStream(path_cur_lesson +"lesson.html");
		    InputStreamReader isr = new InputStreamReader(is);
		    BufferedReader br = new BufferedReader(isr);
		    String read;
		    sb.delete(0,sb.length());
		    // readLine drops line endings, so a newline is appended back after each line.
		    while((read=br.readLine()) != null) {
		    	sb.append(read);
		    	sb.append("\n"); 
		    }
		    br.close();
		    // Each pass removes only the first run found after index 0, so at most 20 runs go;
		    // five breaks in a row lose three and keep two.
		    for (int i=0; i<20; i++) {   // remove up to 20 runs of three line breaks
		    	int pos7=sb.indexOf("<br><br><br>");
		    	if (pos7 > 0) sb.replace(pos7, pos7+12, ""); 
		    	}
	  }
	 
  	  /**
  	   * Shows the lesson text: writes the buffer to lbt_tmp.html and loads that file into the
  	   * WebView.
  	   */
  	  private void showPar() {
  		  
 		  webView.setVisibility(View.VISIBLE);webView.bringToFront();webView.invalidate();
 		  // Lets the picture listener keep the WebView visible while new content is drawn.
 		  md_current = md_play;
 		  webView.getSettings().setDefaultTextEncodingName("utf-8");
 		  webView.getSettings().setJavaScriptEnabled(true);
 		  webView.getSettings().setUseWideViewPort(true); 
 		  webView.getSettings().setLoadWithOverviewMode(true);
 		  webView.clearView();
		  writeToFile(sb.toString());
		  webView.loadUrl("file:///" + path_cur_lesson + "lbt_tmp.html");
 		  // Applies the saved zoom percentage, 100 by default.
 		  webView.setInitialScale(gl_lb.web_scale); 
 		  webView.setBackgroundColor(Color.TRANSPARENT);
 		 
 	  }
 	  
  	//выбираем, какой урок будем проходить
    private void LoadNumCurLesson() {
          // All four values are parsed in one try, so a single unparsable value replaces all four
          // with the fallbacks below.
          SharedPreferences sPref = getSharedPreferences(file_cur_state, MODE_PRIVATE);
          try {  
        	  // Values are stored as strings and parsed back. Missing keys give 1, 1, 100 and 0.
        	  gl_lb.cur_lesson =  Integer.valueOf(sPref.getString("cur_lesson", "1"));
        	  gl_lb.cur_drill =  Integer.valueOf(sPref.getString("cur_drill", "1"));
        	  gl_lb.web_scale =  Integer.valueOf(sPref.getString("web_scale", "100"));
        	  gl_lb.text_font = Float.valueOf(sPref.getString("text_font", "0"));
           }  catch (NumberFormatException e) { 
        	      gl_lb.cur_lesson = 1;
        	      gl_lb.cur_drill = 2;
        	      gl_lb.web_scale = 100;
        	      gl_lb.text_font = 0;
           	  }

    }
	/**
	 * Values are written as strings to match the parsing in LoadNumCurLesson; commit writes
	 * synchronously.
	 */
	private void SaveCurLesson() {
	     // Saves the note's current size in pixels, including changes from the font buttons.
	     float text_font=Note.getTextSize();
         SharedPreferences sPref = getSharedPreferences(file_cur_state, MODE_PRIVATE);
         SharedPreferences.Editor ed = sPref.edit();
         ed.putString("cur_lesson", Integer.toString(gl_lb.cur_lesson));
         ed.putString("cur_drill", Integer.toString(gl_lb.cur_drill));
         ed.putString("web_scale", Integer.toString(gl_lb.web_scale));
         ed.putString("text_font", Float.toString(text_font));
         ed.commit();
	  }
	
   /**
    * Also assigns Note, which SaveCurLesson and the font buttons depend on.
    */
   protected void LoadTextToNote(){
		 Note = (EditText) findViewById(R.id.note1);  // find note in report view
    	String text;
    	try{
    	    // The first visit to a lesson has no note file; the exception is swallowed and the
    	    // layout's text stays.
    	    FileInputStream fin = openFileInput(note_file);
    	    InputStream is = new BufferedInputStream(fin);
    		// Sizes the buffer from available() and reads once; bytes are decoded with the
    		// platform charset, the same one SaveTextFromNote encodes with.
    		byte[] buffer =new byte[is.available()];
    	    is.read(buffer);
    	    is.close();
    	    text = new String (buffer);
    	    Note.setText(text);
    	   }catch (IOException e) {
    		   }

    	   // The default of 0 keeps the layout's text size; only a saved positive size is applied.
    	   if (gl_lb.text_font > 0.0F) Note.setTextSize(TypedValue.COMPLEX_UNIT_PX,gl_lb.text_font);
    }
	 
   /**
    * Overwrites the lesson's note file with the whole current text.
    */
   private void SaveTextFromNote() {
    	String text = Note.getText().toString();      
    	try {
    	    FileOutputStream fos = openFileOutput(note_file, MODE_PRIVATE);
    	    fos.write(text.getBytes());
    	    fos.close();
    	  }
    	  catch (IOException e) {e.printStackTrace(); 	  }
   }   
	
	 private void DeffindBtn(){
		 getWindowManager().getDefaultDisplay();

	 	  btn_font0 = (ImageButton) findViewById(R.id.btn_font0);
	 	  btn_font1 = (ImageButton) findViewById(R.id.btn_font1);

	 	  btn_rec = (ImageButton) findViewById(R.id.btn_rec);
	 	  Btn_play_rec = (ImageButton) findViewById(R.id.Btn_play_rec);
	 	  btn_next_drill = (ImageButton) findViewById(R.id.btn_forward);
	 	  btn_next_drill.setVisibility(View.INVISIBLE);
      	  btn_prev_drill = (ImageButton) findViewById(R.id.btn_back);
      	  btn_prev_drill.setVisibility(View.INVISIBLE);
      	  btn_menu = (ImageButton) findViewById(R.id.btn_home);
      	  // Home: open the drill selector, stop both players, close the database, save the note,
      	  // then finish.
      	  btn_menu.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View v) {
  		          Intent intent = new Intent();  
  				  intent.setClass(drill_5.this, sel_drill.class);  
  				  startActivity(intent);
  				  
 				  if (mPlayer != null) mPlayer.stop();
 		    	  if (mediaPlayerDrill != null) mediaPlayerDrill.stop();
 		    	  database.close();
 		    	  SaveTextFromNote();
  		    	  finish();
  	          	}
      	  }); 
		  
	 	  btn_stop = (ImageButton) findViewById(R.id.btn_stop);
	 	  webView = (WebView) findViewById(R.id.webView1);
	 	  btn_stop.setEnabled(true); 

	 	  // Ends a recording like the record button does but shows no fluency report, then stops
	 	  // replay.
	 	  btn_stop.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		    	  if(isRecording) {
		    		      isRecording = false;
		    		      btn_rec.setImageResource(R.drawable.media_record);
		    		      btn_rec.invalidate();
		    		      mRecorder.reset();
		    	  }	  
		    	  if (mPlayer != null) mPlayer.stop();
			  }
	 	   });

		 webView.setWebViewClient(new MyWebViewClient());
		 webView.setPictureListener(new WebView.PictureListener() {
			  @Override
			  public void onNewPicture(WebView view, Picture picture) {
				 // Keeps the lesson view visible after each redraw while in play mode.
				 if (md_current == md_play)  webView.setVisibility(View.VISIBLE);
			   }
		 });
		  btn_rec.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		    	  onClick_rec_play(v);
			    }
		 }); 
		  Btn_play_rec.setOnClickListener(new View.OnClickListener() {
				      public void onClick(View v) {
				    	  onClick_rec_play(v);
					    }
				 }); 
		  
	  	 btn_font0.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		  // Each press changes the note size by one pixel; the result is persisted by
	        		  // SaveCurLesson.
	        		  Note.setTextSize(TypedValue.COMPLEX_UNIT_PX, Note.getTextSize() - 1f);
         	  }
	 
	       });
		   btn_font1.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
			    	Note.setTextSize(TypedValue.COMPLEX_UNIT_PX, Note.getTextSize() + 1f);
	           	 }
	 
	       });
		  
		     btn_next_drill.setOnClickListener(new View.OnClickListener() {
	     	public void onClick(View v) {
	        	    if (mPlayer != null) mPlayer.stop();	
			    	if (mediaPlayerDrill != null) mediaPlayerDrill.stop();
			    	// Removes its own listener so a second tap before finish can't start a second
			    	// drill_6.
			    	btn_next_drill.setOnClickListener(null);
			        Intent intent = new Intent();  
		            intent.setClass(drill_5.this, drill_6.class);  
			        startActivity(intent);
			    	database.close();
		            SaveTextFromNote();
			        finish();	
		     }
		 });
		     
		     btn_prev_drill.setOnClickListener(new View.OnClickListener() {
			     	public void onClick(View v) {
				          Intent intent = new Intent();  
				  		  intent.setClass(drill_5.this, drill_4.class);
					      startActivity(intent);
					      if (mPlayer != null) mPlayer.stop();
					      if (mediaPlayerDrill != null) mediaPlayerDrill.stop();
						  database.close();
 					      SaveTextFromNote();
					      finish();	
				     }
			 });
		     
		  // Long presses show a tip; returning false leaves the press unconsumed, so the button's
		  // click action also runs on release.
		  btn_stop.setOnLongClickListener(new View.OnLongClickListener() {
              public boolean onLongClick(View v){
            	  Toast.makeText(v.getContext(), "Stop", Toast.LENGTH_SHORT).show();
            	  return false;
	         }
	      });  
		  
		  btn_rec.setOnLongClickListener(new View.OnLongClickListener() {
              public boolean onLongClick(View v){
            	  Toast.makeText(v.getContext(), "Record Start/Record Stop", Toast.LENGTH_SHORT).show();
            	  return false;
	         }
	      });  
		  
		  Btn_play_rec.setOnLongClickListener(new View.OnLongClickListener() {
              public boolean onLongClick(View v){
            	  Toast.makeText(v.getContext(), "To listen the record", Toast.LENGTH_SHORT).show();
            	  return false;
	         }
	      });  
	  	    	    	
		  // Help opens drills/drill5.html in a dialog WebView at the saved zoom and restarts the
		  // drill audio from the beginning.
		  btn_help = (ImageButton) findViewById(R.id.btn_help);
		  btn_help.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View vi) {
		        	WebView md_help;
		        	AlertDialog.Builder adb = new AlertDialog.Builder(drill_5.this);
		       	    adb.setTitle("To do");
		       	    md_help = new WebView(drill_5.this);
		       	    md_help.getSettings().setUseWideViewPort(false);
		       	    md_help.getSettings().setBuiltInZoomControls(true);
		       	    md_help.setInitialScale(gl_lb.web_scale); 
		       	    md_help.loadUrl("file:///" + path_cur_lesson + "drills/drill5.html");
		       	    
		       	 	md_help.setWebViewClient(new WebViewClient() {
					   @Override
					   public boolean shouldOverrideUrlLoading(WebView view, String url) {
					     // Links inside the help page load in the same dialog WebView instead of
					     // leaving the app.
					     view.loadUrl(url);
					       return true;
					   }
		            });
		       	 	 	 	
		       	    adb.setView(md_help);
		            adb.setNegativeButton("Close", new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int which) {
		            		dialog.dismiss();
		            		if (mediaPlayerDrill != null) mediaPlayerDrill.pause();
		            	}	
		            });  
		            adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            	public void onCancel(DialogInterface dialog) {
		            		if (mediaPlayerDrill != null) mediaPlayerDrill.pause();
		            	}
		            });            
                    // The drill sound plays while the help dialog is open; Close and cancel pause
                    // it.
                    mediaPlayerDrill.seekTo(0);
                    mediaPlayerDrill.start();
		            adb.show();
		        }
		    });

	  }
	
	 /**
	  * True only for a read-write mount; a read-only mount reports a different state and gives
	  * false.
	  */
	 public static boolean isExternalAvailable(){  
		  return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);  
		}
	
}
