package net.sylerix.ch_full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MosaicTest extends LessonTestBase {

  private static int shown(RelativeLayout words) {
    int n = 0;
    for (int i = 0; i < words.getChildCount(); i++) {
      if (words.getChildAt(i).getVisibility() == View.VISIBLE) {
        n++;
      }
    }
    return n;
  }

  @Test
  public void eachTickShowsOneMoreLessonWordAndATapMovesOnToDrill1() {
    gl_lb.cur_lesson = 1;
    mosaic m = Robolectric.buildActivity(mosaic.class).setup().get();
    RelativeLayout words = m.findViewById(R.id.RelativeLayout1);
    List<String> dict = Arrays.asList("river", "house", "morning", "bridge", "garden", "flowers");
    assertEquals(6, words.getChildCount());
    for (int i = 0; i < words.getChildCount(); i++) {
      assertTrue(dict.contains(((TextView) words.getChildAt(i)).getText().toString()));
    }
    // Stays short of the last word, after which mosaic ends its process.
    idle();
    assertEquals(1, shown(words));
    idleFor(2000);
    assertEquals(2, shown(words));
    idleFor(2000);
    assertEquals(3, shown(words));

    click(m, R.id.RelativeLayout1);
    assertEquals(".drill_1", started(m));
  }
}
