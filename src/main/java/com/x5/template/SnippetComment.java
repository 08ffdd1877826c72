package com.x5.template;

import java.io.IOException;
import java.io.Writer;

/**
 * Contains part of a template that should not be included in the output,
 * because it is a comment.
 */
public class SnippetComment extends SnippetPart
{
	public SnippetComment(String body)
	{
		super( body );
	}

	/**
	 * Writes nothing at any directive depth, so comment text never reaches the output.
	 */
	@Override
	public void render( Writer out, Chunk rules, String origin, int directiveDepth ) throws IOException
	{
		// comments don't render
	}
}
