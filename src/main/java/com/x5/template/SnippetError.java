/*
 * Holds an error message as literal snippet text; rendering writes it only when rules are null or
 * allow rendering errors.
 */
package com.x5.template;

import java.io.IOException;
import java.io.Writer;

public class SnippetError extends SnippetPart
{
	public SnippetError(String errMsg)
	{
		super(errMsg);
		super.setLiteral(true);
	}

	@Override
	public void render(Writer out, Chunk rules, String origin, int directiveDepth) throws IOException
	{
		if (rules == null || rules.renderErrorsToOutput()) {
			out.append(snippetText);
		}
	}
}
