package com.evvavo.importer.parsers;

import com.evvavo.importer.InputFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Base for input readers. Each returned array holds one row's cell texts, in input order.
 */
public abstract class Parser
{

	/**
	 * Parses a resource into a list of rows
	 * 
	 * @param in Input resource
	 * @param encoding Encoding of the input
	 * @return List containing rows of the input
	 * @throws InputFormatException Invalid input format
	 */
	public abstract List<String[]> parseReader(InputStream in, String encoding)
			throws IOException, InputFormatException;

}
