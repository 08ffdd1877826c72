package com.minevia.journeyplanner.model.database;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    public void shippedDatabaseTakesStatementsInsertsAndTypedSelects() throws Exception {
        Database db = new Database(RuntimeEnvironment.getApplication());
        ArrayList<String> none = new ArrayList<>();

        db.query("CREATE TABLE journeys (id INTEGER PRIMARY KEY, name TEXT, distance DOUBLE)", none, none);
        assertEquals(1, db.query("INSERT INTO journeys (name, distance) VALUES ('home', 2.5)", none, none)._id);
        assertEquals(2, db.query("INSERT INTO journeys (name, distance) VALUES ('work', 12.25)", none, none)._id);
        assertEquals(-1, db.query("UPDATE journeys SET distance = 3 WHERE id = 1", none, none)._id);

        Result r = db.query("SELECT id, name, distance FROM journeys ORDER BY id",
                list("id", "name", "distance"), list("integer", "text", "double"));
        assertEquals(2, r.results.length());
        JSONObject first = r.results.getJSONObject(0);
        assertEquals(1, first.get("id"));
        assertEquals("home", first.get("name"));
        assertEquals(3.0, first.get("distance"));
        assertEquals(12.25, r.results.getJSONObject(1).getDouble("distance"), 0);

        db.query("DELETE FROM journeys WHERE id = 1", none, none);
        assertEquals(1, db.query("SELECT id FROM journeys", list("id"), list("integer")).results.length());
    }
}
