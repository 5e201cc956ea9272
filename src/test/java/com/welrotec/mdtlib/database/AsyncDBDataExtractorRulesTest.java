package com.welrotec.mdtlib.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsania.s4h.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The request rules of the extractor: one select at a time, each completed, each with its own limit. */
@RunWith(RobolectricTestRunner.class)
public class AsyncDBDataExtractorRulesTest {

    @Test
    public void limitSetOnTheReturnedRequestHoldsAndAFailedSelectStillCompletes() throws Exception {
        // An in-memory database, so every run starts with no tables.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // Passed as the creator: it makes the table the select reads and fills it with rows 1 to
        // 5.
        Runnable fill = () -> {
            db.execSQL("create table numbers (n integer)");
            for (int n = 1; n <= 5; n++) db.execSQL("insert into numbers (n) values (?)", new Object[]{n});
        };
        ExtractList<Integer> numbers = new ExtractList<Integer>() {
            @Override
            protected Integer create(Cursor c) {
                return c.getInt(0);
            }
        };
        AsyncDBDataExtractor<Integer> extractor = new AsyncDBDataExtractor<>("numbers", numbers);
        List<List<Integer>> results = new ArrayList<>();

        // The caller sets the limit a moment after request() returns.
        AsyncDBDataExtractor<Integer>.RequestInfo limited = extractor.request(db, fill, results::add);
        // Lets the request get going before the limit is set; only rows 1 and 2 may still come
        // back.
        Thread.sleep(100);
        limited.limitCount(2);
        assertTrue(TestSupport.waitFor(() -> results.size() == 1, 5));
        assertEquals(Arrays.asList(1, 2), results.get(0));

        // This creator makes no table, so its select fails: its receiver gets no rows, and the
        // request queued behind it still runs.
        extractor.request(db, () -> {}, results::add);
        // fill creates the table again, so the test expects no table to be left from the earlier
        // requests.
        extractor.request(db, fill, results::add);
        assertTrue(TestSupport.waitFor(() -> results.size() == 3, 5));
        // A failed select hands its receiver null, not an empty list.
        assertNull(results.get(1));
        // All five rows: the limit of 2 belonged to the first request only.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), results.get(2));
    }
}
