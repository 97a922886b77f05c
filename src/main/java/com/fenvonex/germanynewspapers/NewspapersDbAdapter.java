/*
 * Keeps a local SQLite table of newspapers and serves it two ways: through direct adapter methods
 * on an instance opened with openDatabase, and through ContentProvider callbacks. Each row holds a
 * key, name, URLs, type, usage counter, favorite and deleted flags, and a display order. The
 * nested helper creates the table, seeds it from a built-in list, and on a schema upgrade rebuilds
 * the built-in rows while carrying over their counters, orders and flags. The order column is set
 * to 1..N by the renumber methods, and every later move, insert or removal shifts a range of
 * neighbours by one before or after placing the row. Adapter methods and provider callbacks share
 * the `database` field, and provider changes notify observers of the URI they were called with.
 */
package com.fenvonex.germanynewspapers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

@SuppressLint("ParserError")
public class NewspapersDbAdapter extends ContentProvider {
    /**
     * The authority string here is repeated literally in the static block's addURI calls, so
     * changing one means changing the others.
     */
    public static final Uri AUTHORITY_URI = Uri
            .parse("content://com.fenvonex.germanynewspapers.NewspaperProvider");
    // content URI of the newspapers data
    public static final Uri NEWSPAPERS_URI = Uri.withAppendedPath(
            AUTHORITY_URI, NewspaperDbHelper.DATABASE_NAME);
    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    /**
     * Columns returned by every query* method, in this order, so callers can read the key at index
     * 1. newspaper_addedby and newspaper_is_deleted are not included, so those cursors cannot
     * expose them.
     */
    public static final String[] PROJECTION = new String[]{"_id", "newspaper_key", "newspaper_name", "newspaper_url", "newspaper_web_url", "newspaper_type", "counter", "newspaper_is_favorite", "newspaper_order"};

    static {
        uriMatcher.addURI("com.fenvonex.germanynewspapers.NewspaperProvider",
                NewspaperDbHelper.DATABASE_NAME,
                NewspaperDbHelper.ID);
        uriMatcher.addURI("com.fenvonex.germanynewspapers.NewspaperProvider",
                NewspaperDbHelper.DATABASE_NAME,
                NewspaperDbHelper.FEED_TABLE_SINGLE);
        uriMatcher.addURI("com.fenvonex.germanynewspapers.NewspaperProvider",
                NewspaperDbHelper.DATABASE_NAME, NewspaperDbHelper.UPDATE_COMPLETE);
    }

    /**
     * Only openDatabase reads this. The one-argument constructor sets it, and the no-argument
     * provider constructor leaves it null.
     */
    private Context context;
    /**
     * Set either by openDatabase or by the provider's onCreate. Provider callbacks dereference it
     * on every call.
     */
    private NewspaperDbHelper dbHelper;

    public NewspapersDbAdapter(Context c) {
        context = c;
    }

    /**
     * Shared by every method that runs SQL. Adapter methods need openDatabase to have filled it
     * first, and each provider callback overwrites it with a database from dbHelper.
     */
    private SQLiteDatabase database;

    /**
     * Narrows a long to an int and rejects any value that would change. For example, 70L returns
     * 70, while 2147483648L casts to -2147483648, fails the comparison and throws. Order values
     * pass through here.
     */
    public static int longToInt(long l) {
        int i = (int) l;
        // Widening the cast result back to long and comparing it detects overflow without range
        // constants.
        if ((long) i != l) {
            throw new IllegalArgumentException(l
                    + " cannot be cast to int without changing its value.");
        }
        return i;
    }

    /**
     * Owns the table schema, the built-in seed list and the order-renumbering helpers. Both the
     * adapter and the provider reach the table through an instance of it.
     */
    private static class NewspaperDbHelper extends SQLiteOpenHelper {
        /**
         * Used both as the database file name and as the path segment of NEWSPAPERS_URI, so
         * renaming it also changes the content URI.
         */
        public static final String DATABASE_NAME = "newspapersdata.db";
        public static final String TABLE_NAME = "newspapers";
        public static final String KEY_ID = "_id";
        public static final String KEY_NEWSPAPER_NAME = "newspaper_name",
                KEY_NEWSPAPER_KEY = "newspaper_key",
                KEY_NEWSPAPER_URL = "newspaper_url",
                KEY_NEWSPAPER_WEBURL = "newspaper_web_url",
                KEY_NEWSPAPER_TYPE = "newspaper_type",
                KEY_NEWSPAPER_ADDEDBY = "newspaper_addedby",
                KEY_NEWSPAPER_ORDER = "newspaper_order",
                KEY_NEWSPAPER_ISFAVORITE = "newspaper_is_favorite",
                KEY_NEWSPAPER_ISDELETED = "newspaper_is_deleted",
                KEY_NEWSPAPER_COUNTER = "counter";

        /**
         * Match codes passed to the uriMatcher registrations.
         */
        static final int ID = 1;
        static final int FEED_TABLE_SINGLE = 2;
        static final int UPDATE_COMPLETE = 3;
        /**
         * Raising this makes an existing install run onUpgrade, which rebuilds all built-in rows
         * from seedRows. The thresholds in onUpgrade (7, 8, 9, 19) are compared against the
         * installed version.
         */
        private static final int DATABASE_VERSION = 70;

        // Default newspapers: key, name, url, web url, type.
        public final String[][] seedRows = {
                {"4players", "4players", "https://www.4players.de", "https://www.4players.de", "tech"},
                {"afpde", "AFP DE", "https://www.afp.com/de/", "https://www.afp.com/de/", "news"},
                {"anachrichten", "Aachener Nachrichten", "https://www.aachener-nachrichten.de", "https://www.aachener-nachrichten.de", "news"},
                {"azeitung", "Aachener Zeitung", "https://www.aachener-zeitung.de", "https://www.aachener-zeitung.de", "news"},
                {"abendzeitungmuenchen", "Abendzeitung Muenchen", "https://www.abendzeitung-muenchen.de", "https://www.abendzeitung-muenchen.de", "news"},
                {"achgut", "Achgut", "https://www.achgut.com", "https://www.achgut.com", "news"},
                {"allin", "All-in", "https://www.all-in.de", "https://www.all-in.de", "news"},
                {"augsburger", "Augsburger Allgemeine", "https://www.augsburger-allgemeine.de", "https://www.augsburger-allgemeine.de", "news"},
                {"autobild", "Autobild", "https://www.autobild.de", "https://www.autobild.de", "news"},
                {"bzberlin", "B.Z. Berlin", "https://www.bz-berlin.de", "https://www.bz-berlin.de", "news"},
                {"badischezeitung", "Badische Zeitung", "https://www.badische-zeitung.de", "https://www.badische-zeitung.de", "news"},
                {"badischestagblatt", "Badisches Tagblatt", "https://www.badisches-tagblatt.de", "https://www.badisches-tagblatt.de", "news"},
                {"berlinerkurier", "Berliner Kurier", "https://www.berliner-kurier.de", "https://www.berliner-kurier.de", "news"},
                {"morgenpost", "Berliner Morgenpost", "https://www.morgenpost.de", "https://www.morgenpost.de", "news"},
                {"berlinerz", "Berliner Zeitung", "https://www.berliner-zeitung.de", "https://www.berliner-zeitung.de", "news"},
                {"bild", "Bild", "https://m.bild.de", "https://www.bild.de", "news"},
                {"borkenerzeitung", "Borkener Zeitung", "https://www.borkenerzeitung.de", "https://www.borkenerzeitung.de", "news"},
                {"newsclick", "Braunschweiger Zeitung", "https://www.braunschweiger-zeitung.de", "https://www.braunschweiger-zeitung.de", "news"},
                {"bunte", "Bunte", "https://www.bunte.de", "https://www.bunte.de", "news"},
                {"capitalde", "Capital", "https://www.capital.de", "https://www.capital.de", "news"},
                {"chip", "Chip", "https://www.chip.de", "https://www.chip.de", "tech"},
                {"cicero", "Cicero", "https://www.cicero.de", "https://www.cicero.de", "news"},
                {"computerbase", "Computer Base", "https://www.computerbase.de", "https://www.computerbase.de", "tech"},
                {"computerbild", "Computer Bild", "https://www.computerbild.de", "https://www.computerbild.de", "tech"},
                {"derfreitag", "Der Freitag", "https://www.freitag.de", "https://www.freitag.de", "news"},
                {"derpostillon", "Der Postillon", "https://www.der-postillon.com", "https://www.der-postillon.com", "news"},
                {"derspiegel", "Der Spiegel", "https://www.spiegel.de", "https://www.spiegel.de", "news"},
                {"derstern", "Der Stern", "https://www.stern.de", "https://www.stern.de", "news"},
                {"dertagesspiegel", "Der Tagesspiegel", "https://www.tagesspiegel.de", "https://www.tagesspiegel.de", "news"},
                {"derwesten", "DerWesten", "https://www.derwesten.de", "https://www.derwesten.de", "news"},
                {"dwworld", "Deutsche Welle", "https://www.dw.com/de/", "https://www.dw.com/de/", "news"},
                {"dewezet", "Dewezet", "https://www.dewezet.de", "https://www.dewezet.de", "news"},
                {"diewelt", "Die Welt", "https://www.welt.de/", "https://www.welt.de/", "news"},
                {"diezeit", "Die Zeit", "https://www.zeit.de", "https://www.zeit.de", "news"},
                {"dnn", "Dresdner Neueste Nachrichten", "https://www.dnn.de", "https://www.dnn.de", "news"},
                {"epochtimes", "Epoch Times", "https://www.epochtimes.de", "https://www.epochtimes.de", "news"},
                {"express", "Express", "https://www.express.de", "https://www.express.de", "news"},
                {"focus", "Focus", "https://m.focus.de", "https://www.focus.de", "news"},
                {"frankenpost", "Frankenpost", "https://www.frankenpost.de", "https://www.frankenpost.de", "news"},
                {"faz", "Frankfurter Allgemeine", "https://m.faz.net", "https://www.faz.net", "news"},
                {"fnp", "Frankfurter Neue Presse", "https://www.fnp.de", "https://www.fnp.de", "news"},
                {"frankfurterrundschau", "Frankfurter Rundschau", "https://www.fr.de", "https://www.fr.de", "news"},
                {"freiepresse", "Freie Presse", "https://www.freiepresse.de", "https://www.freiepresse.de", "news"},
                {"gala", "GALA", "https://www.gala.de", "https://www.gala.de", "news"},
                {"geode", "GEO DE", "https://www.geo.de", "https://www.geo.de", "news"},
                {"gmx", "GMX", "https://www.gmx.net", "https://www.gmx.net", "news"},
                {"gabonn", "General-Anzeiger", "https://www.general-anzeiger-bonn.de", "https://www.general-anzeiger-bonn.de", "news"},
                {"gigade", "Giga", "https://www.giga.de", "https://www.giga.de", "tech"},
                {"goettingert", "Goettinger Tageblatt", "https://www.goettinger-tageblatt.de", "https://www.goettinger-tageblatt.de", "news"},
                {"golem", "Golem", "https://www.golem.de", "https://www.golem.de", "tech"},
                {"googlede", "Google News", "https://news.google.de", "https://news.google.de", "news"},
                {"haz", "HAZ", "https://www.haz.de", "https://www.haz.de", "news"},
                {"hna", "HNA", "https://www.hna.de", "https://www.hna.de", "news"},
                {"abendblatt", "Hamburger Abendblatt", "https://www.abendblatt.de", "https://www.abendblatt.de", "news"},
                {"mopo", "Hamburger Morgenpost", "https://www.mopo.de", "https://www.mopo.de", "news"},
                {"handelsblatt", "Handelsblatt", "https://www.handelsblatt.com/", "https://www.handelsblatt.com/", "news"},
                {"heise", "Heise", "https://www.heise.de", "https://www.heise.de", "tech"},
                {"heute", "Heute", "https://www.zdf.de/nachrichten", "https://www.zdf.de/nachrichten", "news"},
                {"jungefreiheit", "Junge Freiheit", "https://jungefreiheit.de", "https://jungefreiheit.de", "news"},
                {"jungewelt", "Junge Welt", "https://www.jungewelt.de", "https://www.jungewelt.de", "news"},
                {"kicker", "Kicker", "https://www.kicker.de", "https://www.kicker.de", "sport"},
                {"knonline", "Kieler Nachrichten", "https://www.kn-online.de", "https://www.kn-online.de", "news"},
                {"kreiszeitung", "Kreiszeitung", "https://www.kreiszeitung.de", "https://www.kreiszeitung.de", "news"},
                {"ksta", "K\u00f6lner Stadt-Anzeiger", "https://www.ksta.de", "https://www.ksta.de", "news"},
                {"lvz", "Leipziger Volkszeitung", "https://www.lvz.de", "https://www.lvz.de", "news"},
                {"ln", "Lübecker Nachrichten", "https://www.ln-online.de", "https://www.ln-online.de", "news"},
                {"mainpost", "Main-Post", "https://www.mainpost.de", "https://www.mainpost.de", "news"},
                {"merkur", "Merkur", "https://www.merkur.de", "https://www.merkur.de", "news"},
                {"mt", "Mindener Tageblatt", "https://www.mt.de", "https://www.mt.de", "news"},
                {"mittelbayerische", "Mittelbayerische Zeitung", "https://www.mittelbayerische.de", "https://www.mittelbayerische.de", "news"},
                {"mz", "Mitteldeutsche Zeitung", "https://www.mz.de", "https://www.mz.de", "news"},
                {"m\u00FCnsterschezeitung", "M\u00FCnstersche Zeitung", "https://www.muensterschezeitung.de", "https://www.muensterschezeitung.de", "news"},
                {"ntv", "N-tv", "https://www.n-tv.de", "https://www.n-tv.de", "news"},
                {"noz", "Neue Osnabrücker Zeitung", "https://www.noz.de", "https://www.noz.de", "news"},
                {"neuesdeutschland", "Neues Deutschland", "https://www.neues-deutschland.de", "https://www.neues-deutschland.de", "news"},
                {"nwz", "Nordwest Zeitung", "https://www.nwzonline.de", "https://www.nwzonline.de", "news"},
                {"nordbayern", "N\u00FCrnberger Nachrichten", "https://www.nordbayern.de", "https://www.nordbayern.de", "news"},
                {"ovb", "OVB", "https://www.ovb-online.de", "https://www.ovb-online.de", "news"},
                {"oberhessischepresse", "Oberhessische Presse", "https://www.op-marburg.de", "https://www.op-marburg.de", "news"},
                {"oponline", "Offenbach Post", "https://www.op-online.de", "https://www.op-online.de", "news"},
                {"ostsee-zeitung", "Ostsee-Zeitung", "https://www.ostsee-zeitung.de", "https://www.ostsee-zeitung.de", "news"},
                {"pi-news", "PI-News", "https://www.pi-news.net", "https://www.pi-news.net", "news"},
                {"pnp", "Passauer Neue Presse", "https://www.pnp.de", "https://www.pnp.de", "news"},
                {"pazde", "Preu\u00DFische Allgemeine", "https://paz.de", "https://paz.de", "news"},
                {"promiflash", "Promiflash", "https://www.promiflash.de", "https://www.promiflash.de", "news"},
                {"rtde", "RT Deutsch", "https://deutsch.rt.com", "https://deutsch.rt.com", "news"},
                {"rtl", "RTL", "https://www.rtl.de", "https://www.rtl.de", "news"},
                {"gea", "Reutlinger General-Anzeiger", "https://www.gea.de", "https://www.gea.de", "news"},
                {"reviersport", "Revier Sport", "https://www.reviersport.de", "https://www.reviersport.de", "sport"},
                {"rnz", "Rhein-Neckar-Zeitung", "https://www.rnz.de", "https://www.rnz.de", "news"},
                {"rheinzeitung", "Rhein-Zeitung", "https://www.rhein-zeitung.de", "https://www.rhein-zeitung.de", "news"},
                {"rp", "Rheinische Post", "https://rp-online.de", "https://rp-online.de", "news"},
                {"ruhrnachrichten", "Ruhr Nachrichten", "https://www.ruhrnachrichten.de", "https://www.ruhrnachrichten.de", "news"},
                {"rundschau", "Rundschau", "https://www.rundschau-online.de", "https://www.rundschau-online.de", "news"},
                {"svzde", "SVZ", "https://www.svz.de", "https://www.svz.de", "news"},
                {"saarbruecker", "Saarbruecker Zeitung", "https://www.saarbruecker-zeitung.de", "https://www.saarbruecker-zeitung.de", "news"},
                {"shz", "Schleswig-Holstein", "https://www.shz.de", "https://www.shz.de", "news"},
                {"schw\u00E4bischezeitung", "Schw\u00E4bische Zeitung", "https://www.schwaebische.de", "https://www.schwaebische.de", "news"},
                {"sctagblatt", "Schw\u00E4bisches Tagblatt", "https://www.tagblatt.de", "https://www.tagblatt.de", "news"},
                {"sportbild", "Sport Bild", "https://m.sportbild.bild.de", "https://sportbild.bild.de", "sport"},
                {"sport1", "Sport1", "https://www.sport1.de", "https://www.sport1.de", "sport"},
                {"spox", "Spox", "https://www.spox.com", "https://www.spox.com", "sport"},
                {"stn", "Stuttgarter Nachrichten", "https://www.stuttgarter-nachrichten.de", "https://www.stuttgarter-nachrichten.de", "news"},
                {"stz", "Stuttgarter Zeitung", "https://www.stuttgarter-zeitung.de", "https://www.stuttgarter-zeitung.de", "news"},
                {"sz", "Sächsische Zeitung", "https://www.saechsische.de", "https://www.saechsische.de", "news"},
                {"suddeutsche", "Süddeutsche", "https://www.sueddeutsche.de", "https://www.sueddeutsche.de", "news"},
                {"s\u00fcdkurier", "S\u00fcdkurier", "https://www.suedkurier.de", "https://www.suedkurier.de", "news"},
                {"s\u00fcdwestpresse", "S\u00fcdwest Presse", "https://www.swp.de", "https://www.swp.de", "news"},
                {"tonline", "T-Online", "https://www.t-online.de", "https://www.t-online.de", "tech"},
                {"t3n", "T3n", "https://t3n.de", "https://t3n.de", "tech"},
                {"taz", "TAZ", "https://taz.de", "https://taz.de", "news"},
                {"tz", "TZ", "https://www.tz.de", "https://www.tz.de", "news"},
                {"tag24", "Tag24", "https://www.tag24.de", "https://www.tag24.de", "news"},
                {"tagesschau", "Tagesschau", "https://www.tagesschau.de", "https://www.tagesschau.de", "news"},
                {"telepolis", "Telepolis", "https://www.heise.de/tp/", "https://www.heise.de/tp/", "news"},
                {"teltarif", "Teltarif", "https://www.teltarif.de", "https://www.teltarif.de", "tech"},
                {"thueringen", "Thüringer Allgemeine", "https://www.thueringer-allgemeine.de", "https://www.thueringer-allgemeine.de", "news"},
                {"tichyseinblick", "Tichys Einblick", "https://www.tichyseinblick.de", "https://www.tichyseinblick.de", "news"},
                {"transfermarkt", "Transfermarkt", "https://www.transfermarkt.de", "https://www.transfermarkt.de", "sport"},
                {"volksstimme", "Volksstimme", "https://www.volksstimme.de", "https://www.volksstimme.de", "news"},
                {"weserkurier", "Weser Kurier", "https://www.weser-kurier.de", "https://www.weser-kurier.de", "news"},
                {"wz", "Westdeutsche Zeitung", "https://www.wz.de", "https://www.wz.de", "news"},
                {"westfaelische", "Westf\u00E4lische Nachrichten", "https://www.wn.de", "https://www.wn.de", "news"},
                {"wetterde", "Wetter", "https://www.wetter.com", "https://www.wetter.com", "news"},
                {"wetteronline", "Wetter Online", "https://www.wetteronline.de", "https://www.wetteronline.de", "news"},
                {"winfuture", "WinFuture", "https://winfuture.de", "https://winfuture.de", "tech"},
                {"wiwo", "WirtschaftsWoche", "https://www.wiwo.de", "https://www.wiwo.de", "news"},
                {"waz", "Wolfsburger Allgemeine", "https://www.waz-online.de/", "https://www.waz-online.de", "news"}
        };

        NewspaperDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // newspaper_key is not declared unique and carries no index, yet the rest of the code
            // finds rows by key rather than by _id. The flag and order columns are nullable
            // integers. newspaper_addedby is required and holds "app" for seeded rows or "user".
            String CREATE_NEWSPAPER_TABLE = "create table " + TABLE_NAME
                    + " (" + KEY_ID + " integer primary key autoincrement, "
                    + KEY_NEWSPAPER_KEY + " text not null, " + KEY_NEWSPAPER_NAME
                    + " text not null, " + KEY_NEWSPAPER_URL + " text not null, "
                    + KEY_NEWSPAPER_WEBURL + " text not null, "
                    + KEY_NEWSPAPER_TYPE + " text not null, "
                    + KEY_NEWSPAPER_ISFAVORITE + " integer, "
                    + KEY_NEWSPAPER_ISDELETED + " integer, "
                    + KEY_NEWSPAPER_ORDER + " integer, "
                    + KEY_NEWSPAPER_ADDEDBY + " text not null, "
                    + KEY_NEWSPAPER_COUNTER + " INTEGER);";
            Log.d("NewspapersDbAdapter", "onCreate: " + CREATE_NEWSPAPER_TABLE + ", version:" + db.getVersion());

            db.execSQL(CREATE_NEWSPAPER_TABLE);

            // Null maps make every seeded row start with counter 0, order 9999, not favorite and
            // not deleted.
            seedDefaults(db, null, null, null, null);

            // Replaces the placeholder order 9999 with alphabetical positions. The three names
            // that sort first case-insensitively get orders 1, 2 and 3.
            renumberByName(db);
        }

        /**
         * Static so it can run inside helper callbacks without an instance. It returns the new row
         * id, or -1 when SQLiteDatabase.insert fails. No shown caller checks the result.
         */
        public static long insertRow(SQLiteDatabase db, String key, String name, String url, String web, String type, String addedBy, int counter, int order, int isFavorite, int isDeleted) {
            key = escapeKey(key);
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_NEWSPAPER_KEY, key);
            initialValues.put(KEY_NEWSPAPER_NAME, name);
            initialValues.put(KEY_NEWSPAPER_URL, url);
            initialValues.put(KEY_NEWSPAPER_WEBURL, web);
            initialValues.put(KEY_NEWSPAPER_TYPE, type);
            initialValues.put(KEY_NEWSPAPER_ADDEDBY, addedBy);
            initialValues.put(KEY_NEWSPAPER_COUNTER, counter);
            initialValues.put(KEY_NEWSPAPER_ORDER, order);
            initialValues.put(KEY_NEWSPAPER_ISFAVORITE, isFavorite);
            initialValues.put(KEY_NEWSPAPER_ISDELETED, isDeleted);
            return db.insert(TABLE_NAME, null, initialValues);
        }

        /**
         * Reads the order of the row with this key. DatabaseUtils.longForQuery throws when no row
         * matches, so the key must exist.
         */
        private int queryOrder(SQLiteDatabase db, String key) {
            String sql = "SELECT " + KEY_NEWSPAPER_ORDER + " FROM " + TABLE_NAME + " WHERE " + KEY_NEWSPAPER_KEY + " = ?";
            long result = DatabaseUtils.longForQuery(db, sql, new String[]{key});
            return longToInt(result);
        }

        public static String escapeKey(String key) {
            return key.replace("'", "'");
        }

        /**
         * The maps are keyed by newspaper key. When oldCounters holds a key, the other three maps
         * must hold it too, because their values are unboxed into ints. A missing entry throws
         * NullPointerException, which the catch below swallows, and the remaining rows are then
         * not seeded.
         */
        public void seedDefaults(SQLiteDatabase db, Map<String, Integer> oldCounters, Map<String, Integer> oldOrders, Map<String, Integer> oldIsDeleted, Map<String, Integer> oldIsFavorite) {
            try {
                // These starting values are always overwritten in the loop, since both branches
                // assign all four.
                int counter = 0, order = 9999, isFavorite = 0, isDeleted = 0;
                for (int i = 0; i < seedRows.length; i++)
                {
                    String[] row = seedRows[i];
                    String key = row[0];
                    String name = row[1];
                    String url = row[2];
                    String web = row[3];
                    String type = row[4];

                    // Only oldCounters is checked for null and for the key. onUpgrade fills all
                    // four maps together from the same cursor rows, which keeps them in step.
                    if (oldCounters != null && oldCounters.get(key) != null) {
                        counter = oldCounters.get(key);
                        order = oldOrders.get(key);
                        isFavorite = oldIsFavorite.get(key);
                        isDeleted = oldIsDeleted.get(key);
                    } else {
                        // Defaults for rows with no saved state. Order 9999 sorts them after every
                        // renumbered row, so in onUpgrade renumberByOrder appends them. With
                        // existing orders 1..50, a new row gets 51.
                        counter = 0;
                        order = 9999;
                        isFavorite = 0;
                        isDeleted = 0;
                    }

                    Log.d("NewspapersDbAdapter", "bulkInsert: " + key + "|" + name + "|" + url + "|" + web + "|" + type + "|" + "app" + "|" + counter + "|" + isFavorite + "|" + isDeleted);
                    // A row is skipped only when the device release string is exactly "4.2.1" and
                    // the key is "sondakika". Every other combination inserts.
                    if (!Build.VERSION.RELEASE.equals("4.2.1") || !key.equals("sondakika"))
                        insertRow(db, key, name, url, web, type, "app", counter, order, isFavorite, isDeleted);
                }
            } catch (Exception e) {
                // Any exception ends the loop. Rows inserted before the failure stay in the table.
                e.printStackTrace();
            }
        }

        /**
         * Walks all rows sorted case-insensitively by name and writes 1, 2, 3… into their order.
         * For example, "bild", "Abend", "Cicero" become Abend=1, bild=2, Cicero=3. Each row gets
         * its own UPDATE matched by key, so rows sharing a key all end up with the last index
         * written for that key.
         */
        public void renumberByName(SQLiteDatabase db) {
            Cursor allNewspapers = db.query(TABLE_NAME, new String[]{KEY_ID, KEY_NEWSPAPER_KEY, KEY_NEWSPAPER_ORDER}, null, null, null, null, KEY_NEWSPAPER_NAME + " COLLATE NOCASE");
            if (allNewspapers.moveToFirst()) {
                int index = 1;
                do {
                    // The index is concatenated as a number, and the key is bound as an argument
                    // so quotes in keys cannot break the statement.
                    db.execSQL("UPDATE " + TABLE_NAME + " SET " + KEY_NEWSPAPER_ORDER + "=" + index + " WHERE " + KEY_NEWSPAPER_KEY + "=? ", new Object[]{allNewspapers.getString(1)});
                    index++;
                } while (allNewspapers.moveToNext());
            }
            allNewspapers.close();
        }

        /**
         * Closes gaps and breaks ties while keeping the current relative order. Rows are sorted by
         * order, then case-insensitively by name. For example, orders 1, 3, 3, 9999 become 1, 2,
         * 3, 4, with the two rows at 3 ordered by name. Rows with a NULL order sort first in
         * SQLite, so they take the lowest positions.
         */
        public void renumberByOrder(SQLiteDatabase db) {
            Cursor allNewspapers = db.query(TABLE_NAME, new String[]{KEY_ID, KEY_NEWSPAPER_KEY, KEY_NEWSPAPER_ORDER}, null, null, null, null, KEY_NEWSPAPER_ORDER + ", " + KEY_NEWSPAPER_NAME + " COLLATE NOCASE");
            if (allNewspapers.moveToFirst()) {
                int index = 1;
                do {
                    db.execSQL("UPDATE " + TABLE_NAME + " SET " + KEY_NEWSPAPER_ORDER + "=" + index + " WHERE " + KEY_NEWSPAPER_KEY + "=? ", new Object[]{allNewspapers.getString(1)});
                    index++;
                } while (allNewspapers.moveToNext());
            }
            allNewspapers.close();
        }

        /**
         * Adds one to every order greater than atPosition. With 0, as insert and the restore path
         * pass, every row with a positive order moves down by one and position 1 is left free.
         * Rows with a NULL or non-positive order do not move.
         */
        public void shiftOrderUp(SQLiteDatabase db, int atPosition) {
            String shiftorderSQL = "UPDATE " + TABLE_NAME + " SET " + KEY_NEWSPAPER_ORDER + "=" + KEY_NEWSPAPER_ORDER + "+1" + " WHERE " + KEY_NEWSPAPER_ORDER + ">" + atPosition;
            db.execSQL(shiftorderSQL);
        }

        /**
         * Closes the gap a row is about to leave by lowering every order above the key's current
         * order by one. The key must still exist, because queryOrder reads it, so callers run this
         * before deleting or flagging the row. The row's own order value is left unchanged.
         */
        public void shiftOrderDown(SQLiteDatabase db, String key) {
            String orderall = "UPDATE " + TABLE_NAME + " SET " + KEY_NEWSPAPER_ORDER + "=" + KEY_NEWSPAPER_ORDER + "-1" + " WHERE " + KEY_NEWSPAPER_ORDER + ">" + queryOrder(db, key);
            db.execSQL(orderall);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }

        /**
         * Migrates the schema step by step, using cumulative thresholds so an old install runs
         * every later step as well. It then rebuilds the built-in rows from seedRows and restores
         * their saved state. Rows added by users are never deleted here and keep their values.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("NewspapersDbAdapter", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Installs at version 7 or below lack these three columns. The web URL starts as a
            // copy of the URL, and user-added rows become favorites that are not deleted.
            if (oldVersion <= 7) {
                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD " + KEY_NEWSPAPER_ISFAVORITE + " integer");
                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD " + KEY_NEWSPAPER_WEBURL + " text");
                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD " + KEY_NEWSPAPER_ISDELETED + " integer");
                db.execSQL("UPDATE " + TABLE_NAME + " SET " + KEY_NEWSPAPER_WEBURL + " = " + KEY_NEWSPAPER_URL);
                db.execSQL("UPDATE " + TABLE_NAME + " SET " + KEY_NEWSPAPER_ISFAVORITE + "=1" + ", " + KEY_NEWSPAPER_ISDELETED + "=0" + " WHERE " + KEY_NEWSPAPER_ADDEDBY + "= 'user' ");
            }
            // The new order column starts NULL for every row. renumberByOrder at the end turns
            // those NULLs into positions, ordered by name because they tie.
            if (oldVersion <= 8) {
                db.execSQL("ALTER TABLE " + TABLE_NAME
                        + " ADD " + KEY_NEWSPAPER_ORDER + " integer");
            }
            // Replaces apostrophes with backticks in stored keys and names of installs at version
            // 9 or below.
            if (oldVersion <= 9) {
                db.execSQL("UPDATE " + TABLE_NAME + " SET " + KEY_NEWSPAPER_KEY + " = REPLACE(" + KEY_NEWSPAPER_KEY + ",\"'\",'`')");
                db.execSQL("UPDATE " + TABLE_NAME + " SET " + KEY_NEWSPAPER_NAME + " = REPLACE(" + KEY_NEWSPAPER_NAME + ",\"'\",'`')");
            }
            // These maps carry each built-in row's state across the delete and re-insert below,
            // keyed by newspaper key.
            Map<String, Integer> oldCounters = new HashMap<>();
            Map<String, Integer> oldOrders = new HashMap<>();
            Map<String, Integer> oldIsDeleted = new HashMap<>();
            Map<String, Integer> oldIsFavorite = new HashMap<>();

            // Only rows with addedby 'app' are read. The getInt and getString indexes below refer
            // to this projection: 1 is key, 5 favorite, 7 counter, 8 deleted, 9 order.
            Cursor cursor = db.query(TABLE_NAME, new String[]{KEY_ID, KEY_NEWSPAPER_KEY, KEY_NEWSPAPER_NAME, KEY_NEWSPAPER_URL, KEY_NEWSPAPER_TYPE, KEY_NEWSPAPER_ISFAVORITE, KEY_NEWSPAPER_ADDEDBY, KEY_NEWSPAPER_COUNTER, KEY_NEWSPAPER_ISDELETED, KEY_NEWSPAPER_ORDER}, KEY_NEWSPAPER_ADDEDBY + "='app'", null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    String key = cursor.getString(1);
                    int counter = cursor.getInt(7);
                    int order = cursor.getInt(9);
                    int isDeleted = cursor.getInt(8);
                    int isFavorite = cursor.getInt(5);
                    // Favorites of built-in rows are reset for installs at version 19 or below, so
                    // the stored flag is ignored.
                    if (oldVersion <= 19) isFavorite = 0;
                    oldCounters.put(key, counter);
                    oldOrders.put(key, order);
                    oldIsDeleted.put(key, isDeleted);
                    oldIsFavorite.put(key, isFavorite);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // Built-in rows are rebuilt from the current seedRows. Keys no longer in that list
            // disappear, new keys get defaults, and a key renamed in the list loses its saved
            // counter, order and flags.
            db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + KEY_NEWSPAPER_ADDEDBY + "='app'");
            // Re-insert the app's newspapers, keeping the saved counters, orders and flags
            seedDefaults(db, oldCounters, oldOrders, oldIsDeleted, oldIsFavorite);
            // Merges user rows, restored built-in rows and new rows at 9999 into one 1..N
            // sequence.
            renumberByOrder(db);
        }
    }

    /**
     * Highest order over all rows, including rows flagged deleted, because no filter is applied.
     * It requires `database` to be open.
     */
    private int getMaxOrder() {
        String sql = "SELECT max(" + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + ") FROM " + NewspaperDbHelper.TABLE_NAME;
        return longToInt(database.compileStatement(sql).simpleQueryForLong());
    }

    /**
     * Swaps the keyed row with its neighbour. dir 1 moves it one place toward 1 and dir 2 moves it
     * one place toward maxOrder. position must be the row's current order, which the code does not
     * check. For example, with dir 1 and position 5, the row at 4 becomes 5 and then the keyed row
     * becomes 4. At the edges (position 1 for dir 1, maxOrder for dir 2), and for any other dir,
     * nothing changes.
     */
    public void moveToOrder(String id, int position, int dir) {
        int maxOrder = getMaxOrder();
        id = escapeQuotes(id);
        if (dir == 1 && position > 1) {
            // The neighbour must move first, matched by its order. If the keyed row were set to
            // position-1 first, this statement would match both rows and move both.
            database.execSQL("UPDATE " + NewspaperDbHelper.TABLE_NAME + " SET " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "=" + position + " WHERE " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "=" + (position - 1) + " ");
            database.execSQL("UPDATE " + NewspaperDbHelper.TABLE_NAME + " SET " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "=" + (position - 1) + " WHERE " + NewspaperDbHelper.KEY_NEWSPAPER_KEY + "=? ", new Object[]{id});
        } else if (dir == 2 && position < maxOrder) {
            // Same two-step swap in the other direction. With position 3, the row at 4 becomes 3,
            // then the keyed row becomes 4.
            database.execSQL("UPDATE " + NewspaperDbHelper.TABLE_NAME + " SET " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "=" + position + " WHERE " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "=" + (position + 1) + " ");
            database.execSQL("UPDATE " + NewspaperDbHelper.TABLE_NAME + " SET " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "=" + (position + 1) + " WHERE " + NewspaperDbHelper.KEY_NEWSPAPER_KEY + "=? ", new Object[]{id});
        }
    }

    /**
     * Moves the row at oldPosition to position by shifting ranges of orders. It returns false as
     * soon as a step changes no rows, and the steps already run stay applied. maxOrder is read
     * before any shift. On success it notifies NEWSPAPERS_URI observers when a context is given.
     */
    public boolean reorderNewspaper(Context context, int oldPosition, int position) {
        int maxOrder = getMaxOrder();
        if (oldPosition > position) {
            // Moving toward 1, for example from 5 to 2: orders at or above 2 gain one, so the
            // moving row goes from 5 to 6 and rows 2..4 become 3..5.
            String shiftorderSQL = "UPDATE " + NewspaperDbHelper.TABLE_NAME + " SET " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "=(" + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "+1) WHERE " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + ">=" + position;
            if (database.compileStatement(shiftorderSQL).executeUpdateDelete() < 1) return false;

            // The moving row now sits at oldPosition+1 (6 in the example) and is placed at 2.
            String neworder = "UPDATE " + NewspaperDbHelper.TABLE_NAME + " SET " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "=" + position + " WHERE " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "=" + (oldPosition + 1) + " ";
            if (database.compileStatement(neworder).executeUpdateDelete() < 1) return false;

            // Orders at or above oldPosition+1 lose one, which closes the gap at 6. Rows
            // originally above 5 return to their old numbers. No row matches when oldPosition was
            // the maximum, and that case alone is accepted.
            String orderall = "UPDATE " + NewspaperDbHelper.TABLE_NAME + " SET " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "=" + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "-1" + " WHERE " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + ">=" + (1 + oldPosition);
            if (database.compileStatement(orderall).executeUpdateDelete() < 1 && oldPosition < maxOrder) return false;
        } else {
            if (maxOrder == position) {
                // Moving to the last place, for example from 2 to max 5: the moving row goes past
                // the end to 6.
                String neworder = "UPDATE " + NewspaperDbHelper.TABLE_NAME + " SET " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "=" + (position + 1) + " WHERE " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "=" + oldPosition;
                if (database.compileStatement(neworder).executeUpdateDelete() < 1) return false;

                // Everything at or above oldPosition then drops by one. Rows 3..5 become 2..4 and
                // the moved row goes from 6 to 5.
                String orderall = "UPDATE " + NewspaperDbHelper.TABLE_NAME + " SET " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "=" + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "-1" + " WHERE " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + ">=" + oldPosition + " ";
                if (database.compileStatement(orderall).executeUpdateDelete() < 1) return false;
            } else {
                // Moving toward the end but not to it, for example from 2 to 4 with max 6: orders
                // above 4 gain one, so 5 and 6 become 6 and 7, leaving 5 free.
                String orderall = "UPDATE " + NewspaperDbHelper.TABLE_NAME + " SET " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "=" + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "+1" + " WHERE " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + ">" + position;
                if (database.compileStatement(orderall).executeUpdateDelete() < 1) return false;

                // The moving row goes from 2 to position+1, which is 5 in the example.
                String neworder = "UPDATE " + NewspaperDbHelper.TABLE_NAME + " SET " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "=" + (1 + position) + " WHERE " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "=" + oldPosition + " ";
                if (database.compileStatement(neworder).executeUpdateDelete() < 1) return false;

                // Closing the gap at oldPosition shifts rows 3..7 down to 2..6, so the moved row
                // ends at 4 as requested.
                String orderall2 = "UPDATE " + NewspaperDbHelper.TABLE_NAME + " SET " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "=" + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "-1" + " WHERE " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + ">=" + oldPosition;
                if (database.compileStatement(orderall2).executeUpdateDelete() < 1) return false;
            }
        }
        if (context != null)
            context.getContentResolver().notifyChange(NEWSPAPERS_URI, null);
        return true;
    }

    /**
     * Sums the usage counters of all rows, including rows flagged deleted. The long result is
     * truncated to int by the cast.
     */
    public int getTotalCounter() {
        String sql = "select sum(counter) from " + NewspaperDbHelper.TABLE_NAME;
        return (int) database.compileStatement(sql).simpleQueryForLong();
    }

    /**
     * User-added rows are removed and built-in rows are only flagged deleted, so onUpgrade and
     * importNewspaperLines can find them again. In both branches the row still exists when
     * compactOrderAfter reads its order, which is why the call comes before the delete. A flagged
     * row keeps its own order value.
     */
    public void deleteNewspaper(String id) {
        id = escapeQuotes(id);
        String where = NewspaperDbHelper.KEY_NEWSPAPER_KEY + "=?";
        if (isUserAdded(id)) {
            compactOrderAfter(id);
            database.delete(NewspaperDbHelper.TABLE_NAME, where + " ", new String[]{id});
        } else {
            database.execSQL("UPDATE " + NewspaperDbHelper.TABLE_NAME + " SET " + NewspaperDbHelper.KEY_NEWSPAPER_ISDELETED + "=1" + " WHERE " + where + " ", new Object[]{id});
            compactOrderAfter(id);
        }
    }

    /**
     * Favorites that are not flagged deleted, sorted case-insensitively by name. In SQL, a NULL
     * is_deleted makes the != test NULL, so such rows are left out.
     */
    public Cursor queryFavoritesByName() {
        return database.query(NewspaperDbHelper.TABLE_NAME, PROJECTION, NewspaperDbHelper.KEY_NEWSPAPER_ISFAVORITE + "=?" + " AND " + NewspaperDbHelper.KEY_NEWSPAPER_ISDELETED + "!=" + "?", new String[]{"1", "1"}, null, null, NewspaperDbHelper.KEY_NEWSPAPER_NAME + " COLLATE NOCASE");
    }

    /**
     * Most-opened favorites first. Ties fall back to name, compared case-sensitively here.
     */
    public Cursor queryFavoritesByUsage() {
        return database.query(NewspaperDbHelper.TABLE_NAME, PROJECTION, NewspaperDbHelper.KEY_NEWSPAPER_ISFAVORITE + "=?" + " AND " + NewspaperDbHelper.KEY_NEWSPAPER_ISDELETED + "!=" + "?", new String[]{"1", "1"}, null, null, NewspaperDbHelper.KEY_NEWSPAPER_COUNTER + " DESC, " + NewspaperDbHelper.KEY_NEWSPAPER_NAME);
    }

    /**
     * Favorites in their stored display order.
     */
    public Cursor queryFavoritesByOrder() {
        return database.query(NewspaperDbHelper.TABLE_NAME, PROJECTION, NewspaperDbHelper.KEY_NEWSPAPER_ISFAVORITE + "=?" + " AND " + NewspaperDbHelper.KEY_NEWSPAPER_ISDELETED + "!=" + "?", new String[]{"1", "1"}, null, null, NewspaperDbHelper.KEY_NEWSPAPER_ORDER + " COLLATE NOCASE");
    }

    /**
     * Every row not flagged deleted, whether favorite or not, sorted case-insensitively by name.
     */
    public Cursor queryAllByName() {
        return database.query(NewspaperDbHelper.TABLE_NAME, PROJECTION, NewspaperDbHelper.KEY_NEWSPAPER_ISDELETED + "!=" + "?", new String[]{"1"}, null, null, NewspaperDbHelper.KEY_NEWSPAPER_NAME + " COLLATE NOCASE");
    }

    /**
     * All rows not flagged deleted, with the highest counter first and ties broken by name.
     */
    public Cursor queryAllByUsage() {
        return database.query(NewspaperDbHelper.TABLE_NAME, PROJECTION, NewspaperDbHelper.KEY_NEWSPAPER_ISDELETED + "!=" + "?", new String[]{"1"}, null, null, NewspaperDbHelper.KEY_NEWSPAPER_COUNTER + " DESC, " + NewspaperDbHelper.KEY_NEWSPAPER_NAME);
    }

    /**
     * All rows not flagged deleted, in their stored display order.
     */
    public Cursor queryAllByOrder() {
        return database.query(NewspaperDbHelper.TABLE_NAME, PROJECTION, NewspaperDbHelper.KEY_NEWSPAPER_ISDELETED + "!=" + "?", new String[]{"1"}, null, null, NewspaperDbHelper.KEY_NEWSPAPER_ORDER + " COLLATE NOCASE");
    }

    /**
     * Picks a query from the requested type and the static Newspaper.sortMode. "az" sorts by name,
     * "usage" by counter, and any other value by stored order. A null type throws on equals.
     */
    public Cursor queryByType(String newspaperType) {
        Log.d("GAZETELER_DEBUG", "fetchAllNewspapersWithType: " + newspaperType);
        // "all" and "favorites" are pseudo-types handled by the dedicated query methods. Any other
        // value is matched against the newspaper_type column.
        if (newspaperType.equals("all")) {
            if (Newspaper.sortMode.equals("az")) {
                return queryAllByName();
            } else if (Newspaper.sortMode.equals("usage"))
                return queryAllByUsage();
            else
                return queryAllByOrder();
        } else if (newspaperType.equals("favorites")) {
            if (Newspaper.sortMode.equals("az")) {
                return queryFavoritesByName();
            } else if (Newspaper.sortMode.equals("usage"))
                return queryFavoritesByUsage();
            else
                return queryFavoritesByOrder();
        } else {
            // This default is always replaced by one of the branches below.
            String sortString = NewspaperDbHelper.KEY_NEWSPAPER_NAME + " COLLATE NOCASE";
            if (Newspaper.sortMode.equals("az")) {
                sortString = NewspaperDbHelper.KEY_NEWSPAPER_NAME + " COLLATE NOCASE";
            } else if (Newspaper.sortMode.equals("usage"))
                sortString = NewspaperDbHelper.KEY_NEWSPAPER_COUNTER + " DESC, " + NewspaperDbHelper.KEY_NEWSPAPER_NAME + " COLLATE NOCASE";
            else
                sortString = NewspaperDbHelper.KEY_NEWSPAPER_ORDER + ", " + NewspaperDbHelper.KEY_NEWSPAPER_NAME + " COLLATE NOCASE";
            // Filters by exact type, for example "tech", and always excludes rows flagged deleted.
            return database.query(NewspaperDbHelper.TABLE_NAME, PROJECTION, NewspaperDbHelper.KEY_NEWSPAPER_ISDELETED + "!=" + "?" + " AND " + NewspaperDbHelper.KEY_NEWSPAPER_TYPE + "=?", new String[]{"1", newspaperType}, null, null, sortString);
        }
    }

    /**
     * Adds one to the key's usage counter, which drives the "usage" sorts and getTotalCounter. An
     * unknown key changes nothing.
     */
    public final void incrementCounter(String key) {
        key = escapeQuotes(key);
        database.execSQL("UPDATE " + NewspaperDbHelper.TABLE_NAME + " SET " + NewspaperDbHelper.KEY_NEWSPAPER_COUNTER + "=" + NewspaperDbHelper.KEY_NEWSPAPER_COUNTER + "+1" + " WHERE " + NewspaperDbHelper.KEY_NEWSPAPER_KEY + "=? ", new Object[]{key});
    }


    /**
     * Reports whether newspaper_addedby is "user". The cursor's first row is read without checking
     * it, so the key must exist.
     */
    public boolean isUserAdded(String newspaperKey) {
        Cursor checkUserAdded = database.query(NewspaperDbHelper.TABLE_NAME, new String[]{NewspaperDbHelper.KEY_NEWSPAPER_KEY, NewspaperDbHelper.KEY_NEWSPAPER_ADDEDBY}, NewspaperDbHelper.KEY_NEWSPAPER_KEY + "=?", new String[]{newspaperKey}, null, null, null);
        checkUserAdded.moveToFirst();
        String addedBy = checkUserAdded.getString(checkUserAdded.getColumnIndex(NewspaperDbHelper.KEY_NEWSPAPER_ADDEDBY));
        checkUserAdded.close();
        if (addedBy.equals("user")) return true;
        else return false;
    }

    /**
     * Counts favorites regardless of the deleted flag, unlike the favorite query methods, so a
     * favorite that was deleted still makes this true.
     */
    public boolean hasFavorites() {
        Cursor cursor = database.query(NewspaperDbHelper.TABLE_NAME, new String[]{NewspaperDbHelper.KEY_NEWSPAPER_KEY}, NewspaperDbHelper.KEY_NEWSPAPER_ISFAVORITE + " = 1", null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        if (count >= 1) return true;
        else return false;
    }

    /**
     * True only when a row with this key has is_deleted exactly 1.
     */
    public boolean isMarkedDeleted(String newspaperKey) {
        Cursor cursor = database.query(NewspaperDbHelper.TABLE_NAME, new String[]{NewspaperDbHelper.KEY_NEWSPAPER_KEY, NewspaperDbHelper.KEY_NEWSPAPER_NAME}, NewspaperDbHelper.KEY_NEWSPAPER_KEY + "=? AND " + NewspaperDbHelper.KEY_NEWSPAPER_ISDELETED + "=?", new String[]{newspaperKey, "1"}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return (count > 0);
    }

    /**
     * True for any row with the key, including one flagged deleted. importNewspaperLines combines
     * this with isMarkedDeleted to pick update, restore or insert.
     */
    public boolean existsByKey(String newspaperKey) {
        Cursor cursor = database.query(NewspaperDbHelper.TABLE_NAME, new String[]{NewspaperDbHelper.KEY_NEWSPAPER_KEY, NewspaperDbHelper.KEY_NEWSPAPER_NAME}, NewspaperDbHelper.KEY_NEWSPAPER_KEY + "=?", new String[]{newspaperKey}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return (count > 0);
    }

    /**
     * Must run before any adapter method that uses `database`. getWritableDatabase may create or
     * upgrade the file, which runs the helper's onCreate or onUpgrade. It returns this so calls
     * can be chained.
     */
    public NewspapersDbAdapter openDatabase() {
        dbHelper = new NewspaperDbHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public String escapeQuotes(String key) {
        return key.replace("'", "'");
    }

    /**
     * Stores 1 or 0 in the favorite flag of the row with this key.
     */
    public final void setFavorite(String key, boolean active) {
        key = escapeQuotes(key);
        database.execSQL("UPDATE " + NewspaperDbHelper.TABLE_NAME + " SET " + NewspaperDbHelper.KEY_NEWSPAPER_ISFAVORITE + "=" + (active ? 1 : 0) + " WHERE " + NewspaperDbHelper.KEY_NEWSPAPER_KEY + "=? ", new Object[]{key});
    }

    /**
     * Lowers by one the order of every row above the key's order. For example, with max 10 and
     * order 4, rows 5..10 become 4..9. When the row already holds the maximum, nothing lies above
     * it and the update is skipped. The key must exist, because longForQuery throws otherwise.
     */
    public void compactOrderAfter(String key) {
        int maxOrder = getMaxOrder();
        String sql = "SELECT " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + " FROM " + NewspaperDbHelper.TABLE_NAME + " WHERE " + NewspaperDbHelper.KEY_NEWSPAPER_KEY + "=?";
        long order = DatabaseUtils.longForQuery(database, sql, new String[]{key});
        if (order < maxOrder) {
            database.execSQL("UPDATE " + NewspaperDbHelper.TABLE_NAME + " SET " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "=" + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + "-1" + " WHERE " + NewspaperDbHelper.KEY_NEWSPAPER_ORDER + ">" + order + " ");
        }
    }

    /**
     * Imports lines of comma separated "column=value" pairs: existing newspapers are updated,
     * deleted ones restored and unknown ones inserted. Returns the names of the inserted and
     * restored newspapers.
     */
    public final String importNewspaperLines(Activity activity, ArrayList lines) {
        // Collects inserted and restored names as "A, B, " and is trimmed at the end.
        String names = "";
        boolean deleted = false;
        boolean exists = false;
        // Tells update() what to do: 3 updates a live row and 4 restores a flagged row. New rows
        // bypass update.
        int action = 0;
        String where = "";
        String[] whereArgs = null;
        for (int i = 0; i < lines.size(); i++) {
            ContentValues initialValues = new ContentValues();
            String s = (String) lines.get(i);
            // Pairs are split on commas, so no value can contain one. Each input line reads like
            // "newspaper_key=abc,newspaper_name=Abc,newspaper_url=…".
            StringTokenizer st = new StringTokenizer(s, ",");
            String updateQuery = "UPDATE " + NewspaperDbHelper.TABLE_NAME + " SET ";
            String insertProperty = "";
            String insertValues = "";
            deleted = false;
            exists = false;
            action = 0;
            while (st.hasMoreTokens()) {
                // The limit of 2 keeps any further '=' inside the value. A token without '=' gives
                // a one-element array, and reading token[1] then throws.
                String[] token = st.nextToken().split("=", 2);
                // The column names come straight from the input, and every value is stored as a
                // string.
                initialValues.put(token[0], token[1]);
                // exists and deleted change only when the key pair is read, so pairs before it on
                // the line are handled as for a new row. Names are collected only after the key is
                // known, which means the key pair should come first.
                if (token[0].equals(NewspaperDbHelper.KEY_NEWSPAPER_KEY)) {
                    exists = existsByKey(token[1]);
                    deleted = isMarkedDeleted(token[1]);
                    where = token[0] + "=?";
                    whereArgs = new String[]{token[1]};
                }
                if (exists && !deleted) {
                    updateQuery += token[0] + "=" + "'" + token[1] + "'" + ",";
                } else {
                    insertProperty += token[0] + ",";
                    insertValues += "'" + token[1] + "'" + ",";
                    // Adds the name of each row that will be inserted or restored.
                    if (token[0].equals(NewspaperDbHelper.KEY_NEWSPAPER_NAME))
                        names += token[1] + ", ";
                }
            }
            if (exists && !deleted) {
                // A live existing row is updated in place, and is_deleted is forced to 0.
                action = 3;
                initialValues.put(NewspaperDbHelper.KEY_NEWSPAPER_ISDELETED, 0);
            } else if (exists && deleted) {
                // A restored row is cleared of the deleted flag and placed at order 1. In update,
                // action 4 first shifts every positive order up so it lands on top.
                initialValues.put(NewspaperDbHelper.KEY_NEWSPAPER_ISDELETED, 0);
                initialValues.put(NewspaperDbHelper.KEY_NEWSPAPER_ORDER, 1);
                action = 4;
            } else {
                // The whole new-row branch is labelled "app", so onUpgrade later deletes and
                // re-seeds these rows like built-in ones. An imported key missing from seedRows is
                // then dropped.
                insertProperty += NewspaperDbHelper.KEY_NEWSPAPER_ADDEDBY + ",";
                insertProperty += NewspaperDbHelper.KEY_NEWSPAPER_ISFAVORITE + ",";
                insertProperty += NewspaperDbHelper.KEY_NEWSPAPER_ISDELETED;

                insertValues += "'app'" + ",";
                insertValues += "1" + ",";
                insertValues += "0";

                initialValues.put(NewspaperDbHelper.KEY_NEWSPAPER_ADDEDBY, "app");
                initialValues.put(NewspaperDbHelper.KEY_NEWSPAPER_COUNTER, 0);
                initialValues.put(NewspaperDbHelper.KEY_NEWSPAPER_ISFAVORITE, 1);
                initialValues.put(NewspaperDbHelper.KEY_NEWSPAPER_ISDELETED, 0);
                initialValues.put(NewspaperDbHelper.KEY_NEWSPAPER_ORDER, 1);
                // The provider insert shifts every positive order up by one first, so the new row
                // at order 1 lands on top. It throws SQLException when the row cannot be inserted,
                // which ends the import.
                activity.getContentResolver().insert(NEWSPAPERS_URI, initialValues);
                // Skips the update call, which only handles existing rows.
                continue;
            }

            // update() reads and then removes this key, so it is never written as a column.
            initialValues.put("action", action);
            activity.getContentResolver().update(NEWSPAPERS_URI, initialValues, where, whereArgs);
        }
        // "A, B, " trims to "A, B," and dropping the last character gives "A, B".
        names = names.trim();
        if (names.length() > 0)
            names = names.substring(0, names.length() - 1);
        return names;
    }

    /**
     * Used when the platform instantiates the provider. context stays null, and dbHelper is set
     * later in onCreate.
     */
    public NewspapersDbAdapter() {
    }

    /**
     * The selection is taken as the newspaper key itself, not as an SQL clause. The order gap is
     * closed first, because shiftOrderDown reads the row's order and needs the row to exist. User
     * rows are removed and built-in rows are flagged. The method always returns 1, whether or not
     * a row matched.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        database = dbHelper.getWritableDatabase();
        // the selection carries the newspaper key
        String id = escapeQuotes(selection);
        String where = NewspaperDbHelper.KEY_NEWSPAPER_KEY + "=?";

        dbHelper.shiftOrderDown(database, id);
        if (isUserAdded(id)) {
            database.delete(NewspaperDbHelper.TABLE_NAME, where, new String[]{id});
        } else {
            database.execSQL("UPDATE " + NewspaperDbHelper.TABLE_NAME + " SET " + NewspaperDbHelper.KEY_NEWSPAPER_ISDELETED + "=1" + " WHERE " + where, new Object[]{id});
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Every positive order is moved up by one before the insert, so values carrying order 1, as
     * importNewspaperLines sends, put the new row on top. The same URI is returned rather than one
     * with the row id appended.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        database = dbHelper.getWritableDatabase();

        dbHelper.shiftOrderUp(database, 0);

        long id = database.insert(NewspaperDbHelper.TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure. The earlier shift is not undone before the
        // throw.
        if (id > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Only builds the helper. The database is opened lazily inside each callback.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new NewspaperDbHelper(getContext());
        return true;
    }

    /**
     * Passes projection, selection, arguments and sort order straight to the table.
     * setNotificationUri lets cursors observing this URI requery when a change is notified on it.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query(NewspaperDbHelper.TABLE_NAME, projection, selection,
                selectionArgs, null, null, sortOrder);

        cursor.setNotificationUri(getContext().getContentResolver(),
                uri);

        return cursor;
    }

    /**
     * values must hold an Integer under "action", because the cast unboxes it and a missing key
     * throws. Actions 1 and 2 ignore the selection. They read an Integer order and a String stored
     * under _id, and moveToOrder matches that string against newspaper_key. Any other action
     * changes nothing but still notifies and returns 1.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int action = (int) values.get("action");
        database = dbHelper.getWritableDatabase();
        int order;
        String id;
        // Action 1 swaps the row one place toward 1 and action 2 swaps it one place toward the
        // end.
        if (action == 1) {
            order = (int) values.get(NewspaperDbHelper.KEY_NEWSPAPER_ORDER);
            id = (String) values.get(NewspaperDbHelper.KEY_ID);
            moveToOrder(id, order, 1);
        } else if (action == 2) {
            order = (int) values.get(NewspaperDbHelper.KEY_NEWSPAPER_ORDER);
            id = (String) values.get(NewspaperDbHelper.KEY_ID);
            moveToOrder(id, order, 2);
        } else if (action == 3) {
            database = dbHelper.getReadableDatabase();
            // Removed because "action" is not a table column.
            values.remove("action");
            database.update(NewspaperDbHelper.TABLE_NAME, values, selection,
                    selectionArgs);
        } else if (action == 4) {
            database = dbHelper.getReadableDatabase();
            values.remove("action");
            // The shift runs before the update, so a restored row carrying order 1 moves into the
            // freed first place without a tie.
            dbHelper.shiftOrderUp(database, 0);
            database.update(NewspaperDbHelper.TABLE_NAME, values, selection,
                    selectionArgs);
        }
        // Notifies on the URI the caller passed, which importNewspaperLines gives as
        // NEWSPAPERS_URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }
}
