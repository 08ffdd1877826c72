/*
 * Template filter named length, alias len, that returns a length as a decimal string: characters
 * for text, elements for collections and object arrays.
 */
package com.x5.template.filters;

import com.x5.template.Chunk;

import java.util.Collection;

public class LengthFilter implements ChunkFilter
{
    public String getFilterName()
    {
        return "length";
    }
    
    public String[] getFilterAliases()
    {
        return new String[]{"len"};
    }
    
    public Object applyFilter( Chunk rules, String text, String[] args)
    {
        if (text == null) return "0";
        return Integer.toString(text.length());
    }

    public Object applyFilter(Chunk rules, Object value, String[] args)
    {
        // Null yields "0"; a value that is neither a Collection nor an Object array, such as a
        // Map, falls back to the length of its toString text.
        if (value == null) return "0";

        int length = 0;
        if (value instanceof Collection) {
            Collection<?> collection = (Collection<?>) value;
            length = collection.size();
        } else if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            length = array.length;
        }
        else {
            length = value.toString().length();
        }

        return Integer.toString(length);
    }
}
