package com.x5.template.filters;

import com.x5.template.Chunk;
import com.x5.template.ContentSource;
import com.x5.template.Snippet;

/** 
 * Takes a template snippet name as an argument, and returns the text of 
 * the named snippet with <code>x</code> set to the filtered text.
 */
public class ExecFilter extends BasicFilter
{
    public String getFilterName()
    {
        return "filter";
    }

    /**
     * Renders the snippet named by args[0] in a new Chunk with x bound to text.
     */
    public String transformText(Chunk rules, String text, String[] args)
    {
        // Stays null when args are empty, rules or its template set is null, or the snippet is not
        // found.
        String result = null;
        if (args != null && args.length > 0) {
            String template = args[0];
            if (rules != null) {
                ContentSource source = rules.getTemplateSet();
                if (source != null) {
                    Snippet snippet = source.getSnippet(template);
                    if (snippet != null) {
                        Chunk interpolator = new Chunk();
                        interpolator.append(snippet);
                        interpolator.setOrDelete("x",text);
                        result = interpolator.toString();
                    }
                }
            }
        }
        return result;
    }
}
