/*
 * Prints each newspaper as key, name, projection column 5 and order number.
 */
package com.fenvonex.germanynewspapers;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start: plays the app's part, reading the newspapers through the provider that
// Robolectric starts from AndroidManifest.xml. Run: mvn -B -q test -Dtest=NewspapersExample
@RunWith(RobolectricTestRunner.class)
public class NewspapersExample {
    @Test
    public void listNewspapers() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                NewspapersDbAdapter.NEWSPAPERS_URI, NewspapersDbAdapter.PROJECTION, null, null, "newspaper_order");
        while (c.moveToNext()) {
            System.out.println(c.getString(1) + " | " + c.getString(2) + " | " + c.getString(5) + " | " + c.getInt(8));
        }
        // Closing the cursor releases it.
        c.close();
    }
}
