/*
 * Goes from the mosaic into drill 1 on lesson 1, then checks the lesson page, the play, pause and
 * stop buttons against the sound player, and a word lookup.
 */
package net.sylerix.ch_full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class Drill1Test extends LessonTestBase {

  /**
   * The resource id the button's drawable was created from, which tells which icon is shown.
   */
  static int image(ImageButton b) {
    return shadowOf(b.getDrawable()).getCreatedFromResId();
  }

  @Test
  public void mosaicTapOpensTheWholeLessonWithSoundAndMeanings() {
    // Stores lesson 1 for drill_1 to read at start.
    choose(1, 1);
    gl_lb.cur_lesson = 1;
    mosaic m = Robolectric.buildActivity(mosaic.class).setup().get();
    click(m, R.id.RelativeLayout1);
    assertEquals(".drill_1", started(m));

    drill_1 d1 = Robolectric.buildActivity(drill_1.class).setup().get();
    assertEquals("Lesson 1 Drill 1.", ((TextView) d1.findViewById(R.id.cur_les)).getText().toString());
    WebView page = d1.findViewById(R.id.webView1);
    String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
    assertTrue(html.contains("The <a href=\"word/river\">river</a> runs past the old"));
    assertTrue(html.contains("full of <a href=\"word/flowers\">flowers</a>."));

    // The private lesson player, read by reflection.
    MediaPlayer sound = field(d1, "mediaPlayer");
    ImageButton play = d1.findViewById(R.id.Btn_play);
    click(d1, R.id.Btn_play);
    assertTrue(sound.isPlaying());
    assertEquals(R.drawable.button_blue_pause, image(play));
    // Advancing the main looper's clock also moves the shadow player's position.
    idleFor(1500);
    click(d1, R.id.Btn_play);
    assertFalse(sound.isPlaying());
    assertEquals(R.drawable.play1pressed, image(play));
    int paused_at = sound.getCurrentPosition();
    assertTrue(paused_at >= 1500);

    // Playing again resumes; it does not rewind.
    click(d1, R.id.Btn_play);
    assertTrue(sound.getCurrentPosition() >= paused_at);
    click(d1, R.id.btn_stop);
    assertFalse(sound.isPlaying());
    // Stop rewinds to 0 and resets the icon to play.
    assertEquals(0, sound.getCurrentPosition());
    assertEquals(R.drawable.play1pressed, image(play));

    shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///les1/word/bridge");
    assertEquals("bridge:\n桥\nqiáo", ShadowToast.getTextOfLatestToast());
  }
}
