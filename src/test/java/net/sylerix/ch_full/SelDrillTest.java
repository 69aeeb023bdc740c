/*
 * Tests the lesson-and-drill chooser: its two lists, what choosing a lesson and then a drill
 * starts and saves, how a lesson saved earlier comes back checked, and how a new lesson folder is
 * counted. Lesson and drill numbers are 1-based while list positions are 0-based, and the choice
 * is kept in the lb_state preferences as strings and in gl_lb statics.
 */
package net.sylerix.ch_full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;

public class SelDrillTest extends LessonTestBase {

  private static String item(ListView list, int pos) {
    return (String) list.getAdapter().getItem(pos);
  }

  /**
   * A private overload for list clicks; the two-int choose calls in this class still go to the
   * base class.
   */
  private static void choose(ListView list, int pos) {
    // The item click is followed by idle so the work it posts runs before the asserts.
    shadowOf(list).performItemClick(pos);
    idle();
  }

  @Test
  public void listsLessonsAndDrillsAndOpensTheChosenDrill() {
    sel_drill sel = Robolectric.buildActivity(sel_drill.class).setup().get();
    ListView lessons = sel.findViewById(R.id.list_lessons);
    ListView drills = sel.findViewById(R.id.list_drills);
    assertEquals(2, lessons.getAdapter().getCount());
    assertEquals("Lesson 1", item(lessons, 0));
    assertEquals("Lesson 2", item(lessons, 1));
    assertEquals(11, drills.getAdapter().getCount());
    assertEquals("Drill 1", item(drills, 0));
    assertEquals("Drill 11", item(drills, 10));

    choose(lessons, 1);
    // Position 1 is Lesson 2 and position 4 is Drill 5, so drill_5 is started and the chooser
    // finishes.
    choose(drills, 4);
    assertEquals(".drill_5", started(sel));
    assertTrue(sel.isFinishing());
    SharedPreferences state = sel.getSharedPreferences("lb_state", 0);
    // Both numbers are saved as strings, 1-based.
    assertEquals("2", state.getString("cur_lesson", null));
    assertEquals("5", state.getString("cur_drill", null));

    drill_5 d5 = Robolectric.buildActivity(drill_5.class).setup().get();
    // A fresh drill_5 reads the saved choice and labels itself with lesson 2, drill 5.
    assertEquals("Lesson 2 Drill 5.", ((TextView) d5.findViewById(R.id.cur_les)).getText().toString());
    // 118 words (the title left out) read in 59 s: 120 words per minute.
    durations.put(DataSource.toDataSource(d5.getExternalCacheDir() + "/2_drill_5.3gp"), 59000);
    click(d5, R.id.btn_rec);
    // 118 × 60 / 59 = 120, so the dialog must report 120 words per minute.
    click(d5, R.id.btn_rec);
    String message = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    assertTrue(message, message.startsWith("You read text containing 118 words for 59 seconds.\n"
        + "Your reading fluency is 120 words per minute."));
  }

  @Test
  public void drillOneGoesThroughTheMosaicAndTheSavedLessonIsChosen() {
    // Saves lesson 2, drill 3 before the chooser opens, so lesson position 1 comes up checked.
    choose(2, 3);
    sel_drill sel = Robolectric.buildActivity(sel_drill.class).setup().get();
    ListView lessons = sel.findViewById(R.id.list_lessons);
    assertEquals(1, lessons.getCheckedItemPosition());
    choose((ListView) sel.findViewById(R.id.list_drills), 0);
    // Drill 1 goes through the mosaic screen, and the choice is set in the gl_lb statics as lesson
    // 2, drill 1.
    assertEquals(".mosaic", started(sel));
    assertEquals(2, gl_lb.cur_lesson);
    assertEquals(1, gl_lb.cur_drill);
  }

  @Test
  public void aNewLessonIsListedWithItsWordCountTitleAndTagsLeftOut() throws Exception {
    Files.createDirectories(lessonFile(5, "").toPath());
    Files.write(lessonFile(5, "lesson.html").toPath(),
        ("<html><head><title>Lesson Five</title></head><body>"
            + "<p><a href=\"w/one\">one</a> two,&nbsp;<b>three</b> .</p><!--p1--></body></html>").getBytes());
    sel_drill sel = Robolectric.buildActivity(sel_drill.class).setup().get();
    ListView lessons = sel.findViewById(R.id.list_lessons);
    assertEquals(3, lessons.getAdapter().getCount());
    assertEquals("Lesson 5", item(lessons, 2));
    // The count array is indexed by lesson number, so lesson 5 makes it six long, with gaps for
    // lessons without a folder.
    assertEquals(6, gl_lb.word_number_of_les.length);
    assertEquals(20, gl_lb.word_number_of_les[1]);
    assertEquals(3, gl_lb.word_number_of_les[5]);
  }
}
