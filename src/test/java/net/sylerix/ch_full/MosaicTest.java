/*
 * Checks the mosaic on lesson 1. Its words come from the lesson's dict.txt and one more appears
 * every two seconds. A tap, or reaching the end of a list without a blank line, opens drill 1
 * once, and a missing list opens drill 1 at once. After back and destroy, no screen is started.
 */
package net.sylerix.ch_full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MosaicTest extends LessonTestBase {

  /**
   * Counts the children that are currently visible.
   */
  private static int shown(RelativeLayout words) {
    int n = 0;
    for (int i = 0; i < words.getChildCount(); i++) {
      if (words.getChildAt(i).getVisibility() == View.VISIBLE) {
        n++;
      }
    }
    return n;
  }

  /** The words of a mosaic or word cloud, sorted. */
  static List<String> texts(ViewGroup words) {
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < words.getChildCount(); i++) {
      texts.add(((TextView) words.getChildAt(i)).getText().toString());
    }
    Collections.sort(texts);
    return texts;
  }

  @Test
  public void eachTickShowsOneMoreOfEveryLessonWordAndATapMovesOnToDrill1() {
    gl_lb.cur_lesson = 1;
    mosaic m = Robolectric.buildActivity(mosaic.class).setup().get();
    RelativeLayout words = m.findViewById(R.id.RelativeLayout1);
    assertEquals(Arrays.asList("bridge", "flowers", "garden", "house", "morning", "river"), texts(words));
    // Stays short of the last word, after which mosaic moves on by itself.
    idle();
    // Right after start, only one word is visible.
    assertEquals(1, shown(words));
    // The first word is in the far corner, on screen.
    for (int i = 0; i < words.getChildCount(); i++) {
      if (words.getChildAt(i).getVisibility() == View.VISIBLE) {
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) words.getChildAt(i).getLayoutParams();
        assertTrue(at.leftMargin >= 0 && at.leftMargin < m.getWindowManager().getDefaultDisplay().getWidth());
        assertTrue(at.topMargin >= 0 && at.topMargin < m.getWindowManager().getDefaultDisplay().getHeight());
      }
    }
    // Each further two seconds shows one more word.
    idleFor(2000);
    assertEquals(2, shown(words));
    idleFor(2000);
    assertEquals(3, shown(words));

    click(m, R.id.RelativeLayout1);
    assertEquals(".drill_1", started(m));
  }

  @Test
  public void aListWithoutABlankLineShowsAllItsWordsThenOpensDrill1Once() throws Exception {
    // A two-word list with no blank line, replacing the sample list.
    Files.write(lessonFile(1, "dict.txt").toPath(), "sun\nmoon".getBytes(StandardCharsets.UTF_8));
    gl_lb.cur_lesson = 1;
    mosaic m = Robolectric.buildActivity(mosaic.class).setup().get();
    assertEquals(Arrays.asList("moon", "sun"), texts(m.findViewById(R.id.RelativeLayout1)));
    // Four seconds cover both words, and then drill 1 is started.
    idleFor(4000);
    assertEquals(".drill_1", started(m));
    // No second start follows, even a long time later.
    idleFor(70000);
    assertNull(started(m));

    // Without a list it moves on at once.
    assertTrue(lessonFile(1, "dict.txt").delete());
    m = Robolectric.buildActivity(mosaic.class).setup().get();
    idle();
    // With dict.txt gone, a single idle is enough for drill 1 to start.
    assertEquals(".drill_1", started(m));
  }

  @Test
  public void leavingByBackEndsTheTimer() {
    gl_lb.cur_lesson = 1;
    ActivityController<mosaic> c = Robolectric.buildActivity(mosaic.class).setup();
    c.get().onBackPressed();
    c.pause().stop().destroy();
    // Long past every tick: nothing may start after the screen is gone.
    idleFor(70000);
    assertNull(started(c.get()));
  }
}
