package com.x5.template.filters;

import com.x5.template.Chunk;

import java.util.Arrays;
import java.util.List;

/**
 * This abstract class lets the writer implement a single method that transforms a List value.  The resulting object can be of an arbitrarily complex type.
 */
public abstract class ListFilter implements ChunkFilter
{
    public Object applyFilter(Chunk rules, String text, String[] args)
    {
        // Plain text becomes a one-element list, so transformList always receives a List.
        Object[] arrayWrapper = new String[]{text};
        return applyFilter(rules, arrayWrapper, args);
    }

    public Object applyFilter(Chunk rules, Object value, String[] args)
    {
        List<Object> list;
        if (value instanceof List<?>) {
            // The caller's list is passed on as is, not copied.
            list = (List<Object>) value;
        } else if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            // This list is a fixed-size view of the array; adding or removing in transformList
            // throws, and set writes through to the array.
            list = Arrays.asList(array);
        } else {
            // Any other value, null included, becomes a one-element list.
            list = Arrays.asList(value);
        }
        return transformList(rules, list, args);
    }

    public abstract Object transformList(Chunk rules, List items, String[] args);

    public abstract String getFilterName();

    public String[] getFilterAliases()
    {
        return null;
    }
}
