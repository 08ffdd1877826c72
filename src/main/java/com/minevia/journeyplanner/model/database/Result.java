/*
 * Carries read rows as a JSON array, or an insert's row id with results left null; _id otherwise
 * stays -1.
 */
package com.minevia.journeyplanner.model.database;

import org.json.JSONArray;
import org.json.JSONObject;

public class Result
{
    public JSONArray results;
    public int _id = -1;

    public Result()
    {
        results = new JSONArray();
    }

    public Result(int __id)
    {
        _id = __id;
    }

    public void add(JSONObject result)
    {
        results.put(result);
    }
}
