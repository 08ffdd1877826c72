/*
 * Copies a bundled SQLite database from the app's assets into its files directory on first use,
 * opens it, and runs raw SQL against it, returning Result objects. The first word of a statement
 * decides its handling. Inserts, deletes and updates are executed, and an insert also reports the
 * new row id. Other statements are read row by row into JSON objects, using column names and types
 * supplied by the caller. query relies on the handle that the constructor opens.
 */
package com.minevia.journeyplanner.model.database;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.minevia.journeyplanner.model.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class Database
{
    /**
     * Set only if the constructor opens the file; if any step there throws, it stays unset.
     */
    private SQLiteDatabase db;
    private Application app;

    public Database(Application _app)
    {
        app = _app;
        try
        {
            String saveLocation = app.getFilesDir().getAbsolutePath() + "/Database";

            File db_folder = new File(saveLocation);

            if(!db_folder.exists())
            {
                db_folder.mkdir();
            }

            String saveFilePath = saveLocation + "/" + Constants.DB_NAME;

            File db_file = new File(saveFilePath);

            // The asset is copied only when no file exists yet, so changes written by earlier runs
            // are kept across launches.
            if(!db_file.exists())
            {
                //Extract the internal database
                try (InputStream m = app.getAssets().open(Constants.DB_NAME);
                     OutputStream myOutput = new FileOutputStream(saveFilePath))
                {
                    //transfer bytes from the inputfile to the outputfile
                    byte[] buffer = new byte[1024];
                    int length;

                    // read returns -1 at end of stream, so the loop stops once the asset is fully
                    // copied.
                    while ((length = m.read(buffer)) > 0)
                    {
                        myOutput.write(buffer, 0, length);
                    }

                    //The streams are closed on leaving the try
                    myOutput.flush();
                }

                db_file = new File(saveFilePath);
            }

            // With no read-only flag the file opens read-write. NO_LOCALIZED_COLLATORS skips the
            // locale setup Android would otherwise do on open.
            db = SQLiteDatabase.openDatabase(saveFilePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public Result query(String sql, ArrayList<String> result_names, ArrayList<String> result_types)
    {
        Result result;

        // The lowercased copy is only used to pick the branch. A statement with leading spaces or
        // a comment falls into the read branch.
        String lower_sql = sql.toLowerCase();

        if(lower_sql.startsWith("insert") || lower_sql.startsWith("delete") || lower_sql.startsWith("update"))
        {
            Cursor c = db.rawQuery(sql, null);
            // rawQuery only prepares the statement; stepping the cursor is what actually runs the
            // write.
            c.moveToFirst();
            c.close();

            if(lower_sql.startsWith("insert"))
            {
                // last_insert_rowid is per connection, so it returns the row just inserted through
                // this same handle.
                Cursor last_id_cursor = db.rawQuery("SELECT last_insert_rowid() AS id;", null);
                last_id_cursor.moveToFirst();
                int _id = last_id_cursor.getInt(0);

                result = new Result(_id);

                last_id_cursor.close();
            }
            else
            {
                result = new Result();
            }
        }
        else
        {
            result = new Result();

            try
            {
                Cursor c = db.rawQuery(sql, null);

                if(c.moveToFirst())
                {
                    do
                    {
                        JSONObject result_object = new JSONObject();

                        // result_names and result_types are parallel lists, and index i also
                        // selects the cursor column by position, so the SELECT column order must
                        // match them. Types other than text, integer and double are skipped.
                        // Example: names ["id","name"] with types ["integer","text"] on a row
                        // (3,'Home') gives {"id":3,"name":"Home"}.
                        for(int i = 0; i < result_names.size(); i++)
                        {
                            String result_name = result_names.get(i);
                            String result_type = result_types.get(i);

                            if(result_type.equals("text"))
                            {
                                result_object.put(result_name, c.getString(i));
                            }

                            if(result_type.equals("integer"))
                            {
                                result_object.put(result_name, c.getInt(i));
                            }

                            if(result_type.equals("double"))
                            {
                                result_object.put(result_name, c.getDouble(i));
                            }
                        }

                        result.add(result_object);
                    }
                    while(c.moveToNext());
                }
                c.close();
            }
            catch(Exception e)
            {
                // A read error is logged, and the rows gathered so far are still returned; errors
                // in the write branch are not caught here.
                Log.v("MineVia", "Error extracting database result: " + e);
            }
        }

        return  result;
    }

}
