/*
 * Counts query results: a list adds its size, a single non-null result adds one, and
 * getResultsProcessed reads the running total.
 */
package com.talnolio.xrebel.couchbase.sdk.tracker;

import java.util.List;

public class XrResultTracker
{
    private int counter = 0;

    public void trackResultList(List list)
    {
        if (list != null)
        {
            counter += list.size();
        }
    }

    /**
     * Static so it can be called with a null tracker, which is then ignored, as is null data.
     */
    public static void trackSingleResult(XrResultTracker result, Object data)
    {
        if (result != null && data != null)
        {
            result.counter++;
        }
    }

    public int getResultsProcessed()
    {
        return counter;
    }
}
