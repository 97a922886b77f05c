/*
 * Tests the newspaper store through two paths that share one database: the content provider
 * reached by URI through the ContentResolver, and a directly opened NewspapersDbAdapter. The tests
 * start from 128 default newspapers, numbered by name. Most checks read keys from cursors and also
 * verify that newspaper_order runs 1 to n without gaps, so each move, delete or insert must
 * renumber the rows. Newspaper.sortMode is static state that the adapter's type queries read, so a
 * test that changes it sets it back before it ends.
 */
package com.fenvonex.germanynewspapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewspapersDbAdapterTest {
    /**
     * The Robolectric application supplies both the resolver and the adapter's context, so a write
     * through one path is seen by the other.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Each call creates and opens a new adapter. Tests may call it after writing through the
     * resolver and still see those writes.
     */
    private NewspapersDbAdapter open() {
        return new NewspapersDbAdapter(app).openDatabase();
    }

    // The keys in the cursor's order; numbered: each row's newspaper_order is its place, 1 to n
    private static List<String> keys(Cursor c, boolean numbered) {
        List<String> keys = new ArrayList<>();
        while (c.moveToNext()) {
            // Column 8 of the projection is newspaper_order and column 1 is the key. For example,
            // the third row read must have order 3.
            if (numbered) assertEquals(c.getPosition() + 1, c.getInt(8));
            keys.add(c.getString(1));
        }
        // The cursor is closed here, so callers must pass a new cursor on every call.
        c.close();
        return keys;
    }

    /**
     * Builds a user-added row with every column the provider's insert takes. The order of 1
     * matches the insert test, where the new row ends up first.
     */
    private static ContentValues userNewspaper(String key) {
        ContentValues v = new ContentValues();
        v.put("newspaper_key", key);
        v.put("newspaper_name", key);
        v.put("newspaper_url", "https://" + key + ".de");
        v.put("newspaper_web_url", "https://" + key + ".de");
        v.put("newspaper_type", "news");
        v.put("newspaper_addedby", "user");
        v.put("newspaper_order", 1);
        v.put("newspaper_is_deleted", 0);
        return v;
    }

    /**
     * The key goes in "_id". As the reorder test traces it, "newspaper_order" is the row's current
     * place and "action" is its new place: move("anachrichten", 2, 1) puts it ahead of 4players.
     */
    private void move(String key, int order, int action) {
        ContentValues v = new ContentValues();
        v.put("action", action);
        v.put("newspaper_order", order);
        v.put("_id", key);
        resolver.update(NewspapersDbAdapter.NEWSPAPERS_URI, v, null, null);
    }

    @Test
    public void firstUseSeedsTheDefaultsNumberedByName() {
        Cursor c = resolver.query(NewspapersDbAdapter.NEWSPAPERS_URI, NewspapersDbAdapter.PROJECTION,
                null, null, "newspaper_name COLLATE NOCASE");
        // 128 seeded rows, and each row's order equals its place in case-insensitive name order.
        assertEquals(128, keys(c, true).size());
    }

    @Test
    public void listsByTypeInTheSortModesOrder() {
        NewspapersDbAdapter db = open();
        // spox now has counter 1 and every other row has 0, which decides the "usage" order below.
        db.incrementCounter("spox");
        for (String key : new String[]{"reviersport", "spox", "transfermarkt"}) db.setFavorite(key, true);
        // Looks up transfermarkt's current place (index plus 1) and moves it to place 1 for the
        // "order" mode.
        assertTrue(db.reorderNewspaper(null, keys(db.queryAllByOrder(), true).indexOf("transfermarkt") + 1, 1));
        // kicker is a default newspaper, so it is only marked deleted; it must still vanish from
        // every list.
        db.deleteNewspaper("kicker");

        Newspaper.sortMode = "az";
        assertEquals("4players", keys(db.queryByType("all"), false).get(0));
        assertEquals(List.of("reviersport", "spox", "transfermarkt"), keys(db.queryByType("favorites"), false));
        // Rows sort by name, not key, which is why sportbild comes before sport1 here.
        assertEquals(List.of("reviersport", "sportbild", "sport1", "spox", "transfermarkt"), keys(db.queryByType("sport"), false));
        Newspaper.sortMode = "usage";
        // Only spox was visited, so it leads. The rows that tie after it keep the same order as in
        // "az".
        assertEquals("spox", keys(db.queryByType("all"), false).get(0));
        assertEquals(List.of("spox", "reviersport", "transfermarkt"), keys(db.queryByType("favorites"), false));
        assertEquals(List.of("spox", "reviersport", "sportbild", "sport1", "transfermarkt"), keys(db.queryByType("sport"), false));
        Newspaper.sortMode = "order";
        // Checking the numbering under "all" proves the deleted kicker left no gap in
        // newspaper_order.
        assertFalse(keys(db.queryByType("all"), true).contains("kicker"));
        // "order" is not "az" or "usage", so the user's order applies, and transfermarkt, moved to
        // place 1, comes first.
        assertEquals(List.of("transfermarkt", "reviersport", "spox"), keys(db.queryByType("favorites"), false));
        assertEquals(List.of("transfermarkt", "reviersport", "sportbild", "sport1", "spox"), keys(db.queryByType("sport"), false));
        // Put the shared static back so later tests keep the default name order.
        Newspaper.sortMode = "az";
    }

    @Test
    public void countsVisits() {
        NewspapersDbAdapter db = open();
        db.incrementCounter("bild");
        db.incrementCounter("bild");
        db.incrementCounter("faz");
        // Counters start at 0 for the defaults, so the total is 2 + 1 = 3 across both rows.
        assertEquals(3, db.getTotalCounter());
    }

    @Test
    public void setsFavorites() {
        NewspapersDbAdapter db = open();
        // No default newspaper starts as a favorite.
        assertFalse(db.hasFavorites());
        db.setFavorite("bild", true);
        assertTrue(db.hasFavorites());
        db.setFavorite("bild", false);
        assertFalse(db.hasFavorites());
    }

    @Test
    public void reordersNewspapers() {
        // Moves through the provider before the adapter is opened. The adapter's reads below must
        // reflect this move.
        move("anachrichten", 2, 1);
        NewspapersDbAdapter db = open();
        List<String> expected = keys(db.queryAllByOrder(), true);
        assertEquals(List.of("anachrichten", "4players"), expected.subList(0, 2));
        move("anachrichten", 1, 2);
        // The expected list copies every move, so whole lists can be compared, not just the moved
        // row.
        expected.add(1, expected.remove(0));
        assertEquals(expected, keys(db.queryAllByOrder(), true));

        // Moving from 5 to 2 moves the item at index 4 to index 1. The rows that were at places 2
        // to 4 each move down one place.
        assertTrue(db.reorderNewspaper(null, 5, 2));
        expected.add(1, expected.remove(4));
        assertEquals(expected, keys(db.queryAllByOrder(), true));
        assertTrue(db.reorderNewspaper(null, 2, 5));
        expected.add(4, expected.remove(1));
        assertEquals(expected, keys(db.queryAllByOrder(), true));
        // Place 1 to 128 sends the first row to the end, testing the upper bound of the list.
        assertTrue(db.reorderNewspaper(null, 1, 128));
        expected.add(expected.remove(0));
        assertEquals(expected, keys(db.queryAllByOrder(), true));
        assertTrue(db.reorderNewspaper(null, 128, 3));
        expected.add(2, expected.remove(127));
        assertEquals(expected, keys(db.queryAllByOrder(), true));
        // Both places are beyond the 128 rows, so the adapter refuses and returns false.
        assertFalse(db.reorderNewspaper(null, 200, 150));

        // moveToOrder takes the key, its current place and its target place, the same pattern as
        // reorderNewspaper.
        db.moveToOrder(expected.get(2), 3, 1);
        expected.add(1, expected.remove(2));
        db.moveToOrder(expected.get(2), 3, 2);
        expected.add(3, expected.remove(2));
        assertEquals(expected, keys(db.queryAllByOrder(), true));
        // One past Integer.MAX_VALUE cannot fit in an int, so the conversion throws.
        assertThrows(IllegalArgumentException.class, () -> NewspapersDbAdapter.longToInt(Integer.MAX_VALUE + 1L));
    }

    @Test
    public void deletesUserNewspapersAndMarksTheAppsOnes() {
        // The key is passed as the selection string. bild comes from the app and is marked
        // deleted, while the user's "mine" is removed outright.
        resolver.delete(NewspapersDbAdapter.NEWSPAPERS_URI, "bild", null);
        resolver.insert(NewspapersDbAdapter.NEWSPAPERS_URI, userNewspaper("mine"));
        resolver.delete(NewspapersDbAdapter.NEWSPAPERS_URI, "mine", null);
        NewspapersDbAdapter db = open();
        assertTrue(db.isMarkedDeleted("bild"));
        assertFalse(db.existsByKey("mine"));

        resolver.insert(NewspapersDbAdapter.NEWSPAPERS_URI, userNewspaper("mine"));
        db.deleteNewspaper("mine");
        db.deleteNewspaper("faz");
        assertTrue(db.isMarkedDeleted("faz"));
        assertFalse(db.existsByKey("mine"));
        // 128 defaults minus bild and faz; both inserts of "mine" were removed again.
        assertEquals(126, keys(db.queryAllByOrder(), true).size());
    }

    @Test
    public void insertPutsTheNewspaperFirst() {
        resolver.insert(NewspapersDbAdapter.NEWSPAPERS_URI, userNewspaper("mine"));
        List<String> keys = keys(open().queryAllByOrder(), true);
        assertEquals(List.of("mine", "4players"), keys.subList(0, 2));
        // 128 defaults plus the one inserted row.
        assertEquals(129, keys.size());

        ContentValues noName = userNewspaper("broken");
        noName.remove("newspaper_name");
        // Without a name, the provider's insert fails with an SQLException.
        assertThrows(SQLException.class, () -> resolver.insert(NewspapersDbAdapter.NEWSPAPERS_URI, noName));
    }

    @Test
    public void importsNewKnownAndDeletedNewspapers() {
        NewspapersDbAdapter db = open();
        db.deleteNewspaper("bild");
        ArrayList<String> lines = new ArrayList<>();
        // Each line holds comma-separated column=value pairs that must include newspaper_key.
        lines.add("newspaper_key=mine,newspaper_name=Mine,newspaper_url=https://mine.de,newspaper_web_url=https://mine.de,newspaper_type=news");
        lines.add("newspaper_key=faz,newspaper_type=sport");
        lines.add("newspaper_key=bild,newspaper_name=Bild");
        Activity activity = Robolectric.buildActivity(Activity.class).get();

        // Lists the names of newspapers added or restored. faz already existed and was not
        // deleted, so it is left out of the result.
        assertEquals("Mine, Bild", db.importNewspaperLines(activity, lines));
        // bild is restored and mine added. bild, imported later, takes place 1, the same as an
        // insert.
        assertEquals(List.of("bild", "mine"), keys(db.queryAllByOrder(), true).subList(0, 2));
        // The new user newspaper becomes a favorite; the restored bild does not.
        assertEquals(List.of("mine"), keys(db.queryByType("favorites"), false));
        // The import changed the existing faz's type to sport.
        assertTrue(keys(db.queryByType("sport"), false).contains("faz"));
    }

    @Test
    public void upgradeFromVersion7KeepsCountersAndUserNewspapers() {
        // Creates the version-7 file at the adapter's database path before any adapter opens it.
        File file = app.getDatabasePath("newspapersdata.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table newspapers (_id integer primary key autoincrement, newspaper_key text not null, "
                + "newspaper_name text not null, newspaper_url text not null, newspaper_type text not null, "
                + "newspaper_addedby text not null, counter INTEGER)");
        String insert = "insert into newspapers (newspaper_key, newspaper_name, newspaper_url, newspaper_type, "
                + "newspaper_addedby, counter) values (?, ?, ?, ?, ?, ?)";
        old.execSQL(insert, new Object[]{"bild", "Bild", "https://m.bild.de", "news", "app", 5});
        old.execSQL(insert, new Object[]{"it's", "It's mine", "https://mine.de", "news", "user", 2});
        // A stored version of 7 makes the next open run the upgrade.
        old.setVersion(7);
        old.close();

        NewspapersDbAdapter db = open();
        // The counters survive the upgrade: 5 + 2 = 7.
        assertEquals(7, db.getTotalCounter());
        // The apostrophe in the user key comes back as a backtick, and the user newspaper is
        // placed ahead of bild.
        assertEquals(List.of("it`s", "bild"), keys(db.queryAllByOrder(), true).subList(0, 2));
        assertEquals(List.of("it`s"), keys(db.queryByType("favorites"), false));
        // 128 defaults plus the one user row, so the old bild merges with its default row and is
        // not duplicated.
        assertEquals(129, keys(db.queryAllByOrder(), true).size());
    }
}
