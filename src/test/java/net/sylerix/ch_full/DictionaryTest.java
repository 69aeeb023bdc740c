/*
 * Checks the dictionary lookup behind a tapped lesson word, driven through drill 3's WebView
 * client, and checks that the bundled dictionary is copied only once.
 */
package net.sylerix.ch_full;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DictionaryTest extends LessonTestBase {

  /**
   * Simulates a tap on a link whose last path segment is the word and returns the toast it raised.
   */
  private static String lookUp(drill_3 d3, String word) {
    WebView page = d3.findViewById(R.id.webView1);
    shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///les1/word/" + word);
    return ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void aTappedWordShowsItsMeaningWhateverTheCaseAndSpacesStored() {
    drill_3 d3 = open(drill_3.class, 1, 3);
    // Stored as "  River " with the meaning "河 hé".
    assertEquals("river:\n河\nhé", lookUp(d3, "river"));
    // An unknown word gives an empty meaning, so the toast holds only the word, a colon and a line
    // break.
    assertEquals("nowhere:\n", lookUp(d3, "nowhere"));
  }

  @Test
  public void theBundledDictionaryIsInstalledOnce() {
    // A row written after the first open is found after reopening, so the second openDataBase did
    // not copy the asset over the installed file.
    ExternalDbOpenHelper helper =
        new ExternalDbOpenHelper(RuntimeEnvironment.getApplication(), "lbdict_ch.sqlite3");
    SQLiteDatabase db = helper.openDataBase();
    ContentValues row = new ContentValues();
    row.put("word", "kite");
    row.put("means", "风筝");
    db.insert("dict", null, row);
    db.close();

    db = helper.openDataBase();
    try (Cursor c = db.rawQuery("select means from dict where word = ?", new String[] {"kite"})) {
      c.moveToFirst();
      assertEquals("风筝", c.getString(0));
    }
    db.close();
  }
}
