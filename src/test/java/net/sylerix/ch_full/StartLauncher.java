package net.sylerix.ch_full;

import android.widget.ListView;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start example (not one of the tests): starts the launcher, sel_drill, on the
 * sample lessons and prints what its screen shows.
 */
public class StartLauncher extends LessonTestBase {
  @Test
  public void start() {
    sel_drill sel = Robolectric.buildActivity(sel_drill.class).setup().get();
    ListView lessons = sel.findViewById(R.id.list_lessons);
    ListView drills = sel.findViewById(R.id.list_drills);
    StringBuilder screen = new StringBuilder("sel_drill, lessons under " + gl_lb.path_sd_les + "\n");
    for (int i = 0; i < lessons.getCount(); i++) {
      screen.append(lessons.isItemChecked(i) ? "  (*) " : "  ( ) ").append(lessons.getItemAtPosition(i))
          .append('\n');
    }
    for (int i = 0; i < drills.getCount(); i++) {
      screen.append("  ").append(drills.getItemAtPosition(i)).append('\n');
    }
    System.out.print(screen);
  }
}
