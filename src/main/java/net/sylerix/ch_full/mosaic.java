/*
 * Shows a lesson's dictionary words one at a time as a randomly scattered, coloured and tilted
 * word cloud, then moves on to drill_1. onCreate builds the lesson folder path from gl_lb and
 * loads dict.txt into hidden TextViews in shuffled order. A CountDownTimer then reveals one word
 * per tick and plays a random asset clip as each word animates. The screen switches to drill_1
 * when the words run out, when the timer finishes or when the background is tapped, and each exit
 * path stops the timer so that drill_1 is opened only once.
 */
package net.sylerix.ch_full;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

public class mosaic extends Activity {
	RelativeLayout layout;
	int cnt_im=1999;//max number of words in dictionary adjutable
	private TextView[] words=new TextView[2000];
	int cur_ind=-1;
	int [] order=new int[2000];
	public static int row_h;//дна строка мозайки
	public static int col_w;// ширина одного столбца
	public static String path_all_lessons;
	public static String path_cur_lesson;
	int font_max=32;
	static int max_im;//актуальное кол-во слов
	boolean first_time=true;
	int dw, dh;
	protected CountDownTimer myCountDownTimer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);   //for hide title
	    getWindow().setFlags(
	        WindowManager.LayoutParams.FLAG_FULLSCREEN,
	        WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.mosaic);
		layout = (RelativeLayout)findViewById(R.id.RelativeLayout1);
		Drawable icon = getResources().getDrawable(R.drawable.cloud);
		layout.setBackgroundDrawable(icon);
		layout.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				// The timer is cancelled first so that a pending tick cannot start drill_1 a
				// second time after this screen has already left.
				if(myCountDownTimer!=null) myCountDownTimer.cancel();
				Intent intent= new Intent();
				 intent.setClass(mosaic.this, drill_1.class);
				startActivity(intent);finish();					
			}
		});
		Display display = getWindowManager().getDefaultDisplay();
		dh = display.getHeight(); dw = display.getWidth(); 
		// With font_max at 32, the row height is 32 and the column width is 160.
		row_h=font_max;//высота одной строки
		col_w=row_h*5;// условная ширина одного столбца
		path_all_lessons=gl_lb.path_sd_les;
		// For example, if cur_lesson is 3, the path becomes path_sd_les followed by "les3/", and
		// dict.txt is read from that folder.
		path_cur_lesson=path_all_lessons+"les"+Integer.toString(gl_lb.cur_lesson)+"/";
		load_words_from_file();  
// Ticks come every 2 s within a 70 s limit, so at most about 35 words appear before onFinish
// fires.
myCountDownTimer = new CountDownTimer(70000, 2000) {
	public void onTick(long millisUntilFinished)  {
		final Animation myAnim = AnimationUtils.loadAnimation(mosaic.this, R.anim.myscale);
		myAnim.setAnimationListener(new AnimationListener(){
	        public void onAnimationEnd(Animation anim) { 
	        	Animation a = AnimationUtils.loadAnimation(mosaic.this, R.anim.myalpha);
	           a.setFillAfter(false); 
	        }
			@Override
			public void onAnimationRepeat(Animation anim) {	}
			@Override
			public void onAnimationStart(Animation anim) {
	            Random rand = new Random();
				int n = rand.nextInt(32);
				// The value n runs from 0 to 31, which picks one of 32 clips in the startsrceen
				// asset folder.
				String fn = "startsrceen/"+String.valueOf(n)+".mp3";
				AssetFileDescriptor descriptor=null;
				 try {
					 descriptor=getAssets().openFd(fn);
				       MediaPlayer mp = new MediaPlayer();
			            mp.setDataSource(descriptor.getFileDescriptor(),descriptor.getStartOffset(),descriptor.getLength());
			            descriptor.close();
			            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			            	// Each player releases itself when its clip ends, so clips started by
			            	// earlier ticks clean up on their own.
			            	public void onCompletion(MediaPlayer done) { done.release(); }});
			            mp.prepare();
			            mp.start();       
				} catch (IOException e) {
					e.printStackTrace();
				}
			}});
cur_ind++;
// This is reached once every loaded word has been shown. If the dictionary could not be read,
// max_im is 0 and the very first tick leaves.
if(cur_ind>=max_im){ //exit
	Intent intent= new Intent();
	 intent.setClass(mosaic.this, drill_1.class);
	startActivity(intent);finish();
	cancel();return;
}
////// and rotate
        int i1=0,j1=0;
        Random rand = new Random();
        int color = Color.rgb(rand.nextInt(256), rand.nextInt(256), rand.nextInt(256));
        // Font sizes range from 12 to 43 dip.
        int size=12+rand.nextInt(font_max);
     
        // This is a rough pixel width of the word, found as characters times font size. For
        // example, a 4-letter word at size 20 gives 80, so the left margin is drawn from 0 to
        // dw-80.
        int len=(words[cur_ind].length()*size);
      	i1=(int) (Math.random()*(dw-len));
     	j1=(int) (Math.random()*(dh-50));
		// The first word goes to the far corner, within the bounds the other words use.
		if(first_time){first_time=false;i1=dw-len;j1=dh-50;}
        words[cur_ind].setTextColor(color);
        words[cur_ind].setTypeface(null, Typeface.BOLD);
        words[cur_ind].setVisibility(View.VISIBLE);
        words[cur_ind].setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lParams.setMargins(i1, j1, 0, 0);
        words[cur_ind].setLayoutParams(lParams);
        AnimationSet animset_3 = new AnimationSet( true );
        // The tilt runs from -20 to 19 degrees. With no pivot given, the word turns about its
        // top-left corner.
        RotateAnimation myAnim_rot = new RotateAnimation(0,-20+rand.nextInt(40) );
		myAnim_rot.setDuration( 1000 );
      	animset_3.addAnimation( myAnim );
 	   	animset_3.addAnimation( myAnim_rot );
        // Keeping the final frame leaves each shown word scaled and tilted, so the mosaic builds
        // up as more words appear.
        animset_3.setFillAfter( true );
  	  	words[cur_ind].startAnimation(animset_3);
	}

	@Override
	public void onFinish(){
		final Intent intent= new Intent();
		 intent.setClass(mosaic.this, drill_1.class);
		startActivity(intent);finish();
	}
	}.start();


	}

	@Override
	protected void onDestroy() {
		// Back leaves the screen too; no later tick may open drill_1 then.
		myCountDownTimer.cancel();
		super.onDestroy();
	}

	/**
	 * Shuffles only the first max_im entries with a Fisher–Yates pass, so max_im must be set
	 * before the call. With max_im at 3, index 2 swaps with a random slot from 0 to 2, and then
	 * index 1 swaps with slot 0 or 1.
	 */
	static void shuffleArray(int[] ar)
	  {
	    Random rnd = new Random();
	    for (int i = max_im - 1; i > 0; i--)
	    {
	      int index = rnd.nextInt(i + 1);
	      // Simple swap
	      int a = ar[index];
	      ar[index] = ar[i];
	      ar[i] = a;
	    }
	  }
	private void load_words_from_file() {
		InputStream inputStream=null;
		String[]sr=new String[2000];
		max_im=0; // no words until the file is read
		try {
			inputStream = new FileInputStream(mosaic.path_cur_lesson+"dict.txt");
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader reader = new BufferedReader(inputStreamReader);
		String line = "";boolean f=true,f_p=true;
		int i=0;
		// words are read up to the first empty line, the end of the file or the word limit
		while (f&f_p) {f_p=true; 
			line = reader.readLine();
			line = (line == null) ? "" : line.trim(); // the end of the file ends the list too
			// The limit check stops after 2000 stored lines, which matches the sizes of sr, words
			// and order.
			if((line.length()==0)|(i>cnt_im)) {f=false; f_p=false;
				max_im=i;
				// Filling order with 0..max_im-1 and then shuffling it makes words[j] show
				// sr[order[j]]. The ticks reveal slots in sequence, so the words appear in random
				// order.
				for(int k=0; k< max_im;k++){order[k]=k;}
				shuffleArray(order);
				reader.close();
		        for(int j=0;j<i;j++){
		        	words[j]=new TextView(getApplicationContext());
		        	words[j].setText(sr[order[j]]);
		        	words[j].setVisibility(View.INVISIBLE);
		        	words[j].setGravity(Gravity.LEFT);
		        	layout.addView(words[j]);
		        }
			}
			// The line that ends the list clears f_p, so it is never stored as a word.
			if(f_p){sr[i]=line;i++;}
		}
		} catch (Exception e) {} 
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) { Log.e("tag", e.getMessage()); }
			}
		}
	}
}
