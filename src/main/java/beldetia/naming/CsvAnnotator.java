/*
 * Annotates a CSV file with name-to-structure results, one line at a time. For each row it takes a
 * chemical name from one 1-based column, or from a fallback column when that is empty, and strips
 * surrounding quotes. It converts the name through MolImporter's "name" format, then inserts a 0/1
 * success flag and the SMILES, or an empty cell, before writing the row out. The constructor opens
 * the output before processing. A RuntimeException on one line is printed, and that row is not
 * written.
 */
package beldetia.naming;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class CsvAnnotator
{

	/**
	 * Column numbers are 1-based, and get and add subtract one. The flag and destination columns
	 * are inserted rather than overwritten, so existing cells shift right.
	 */
	private int inputNameColumn             = 8;
	private int inputNameAlternativeColumn  = 7;
	private int flagConversionSuccessWith01 = 7;
	private int destinationColumn           = 8;
	
	private BufferedWriter out;
	
	public static void main(String[] args)
	{
		new CsvAnnotator(args);
	}
	
	public CsvAnnotator(String[] args)
	{
		if (args.length == 0)
		{
			System.err.println("Missing input file name");
			System.exit(1);
		}
		String inputFileName = args[0];
		
		if (args.length == 1)
		{
			System.err.println("Missing ouput file name");
			System.exit(1);
		}
		String outputFileName = args[1];
		try
		{
			out = new BufferedWriter(new FileWriter(outputFileName));
		}
		catch (IOException e)
		{
			System.err.println("Error opening output file " + outputFileName + ": " + e);
		}
		
		try
		{
			processFile(inputFileName);
		}
		catch (IOException e)
		{
			System.err.println("I/O Error while processing " + inputFileName + ": " + e);
		}
	}
	
	private void processFile(String inputFileName) throws IOException
	{
		BufferedReader r = new BufferedReader(new FileReader(inputFileName));
		String line;
		while ((line = r.readLine()) != null)
		{
			try
			{
				processLine(line);
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
			}
		}
		out.close();
	}

	private void processLine(String line) throws IOException
	{
		ArrayList<String> columns = readCSV(line);
		process(columns);
		out.append(print(columns)).append('\n');
	}

	private void process(ArrayList<String> columns)
	{
		String name = get(columns, inputNameColumn);
		if (name == null || name.equals(""))
		{
			name = get(columns, inputNameAlternativeColumn);
		}
		if (name == null)
		{
			throw new RuntimeException("No name on line: " + columns);
		}
		if (name.startsWith("\"") && name.endsWith("\""))
		{
			name = name.substring(1, name.length() - 1); // Remove quotes
		}
		
		try
		{
			Molecule imported = MolImporter.importMol(name, "name");
			if (imported != null)
			{
				String smiles = imported.exportToFormat("smiles");
				// The flag goes in first at index 6, then the SMILES at index 7 right after it.
				// For example, row a..h with the name in h becomes a,b,c,d,e,f,1,SMILES,g,h.
				add(columns, flagConversionSuccessWith01, "1");
				add(columns, destinationColumn, smiles);
				return;
			}
		}
		catch (MolFormatException e)
		{
		}
		catch (IOException e)
		{
		}
		// Reached when the import returns null or throws. The row still gets a 0 flag and an empty
		// SMILES cell in the same two positions.
		add(columns, flagConversionSuccessWith01, "0");
		add(columns, destinationColumn, "");
	}

	private String get(ArrayList<String> columns, int column)
	{
		// A column past the end returns null, which leads to the fallback column or the "No name"
		// exception. An empty line yields no cells, so both lookups give null.
		if (column > columns.size())
			return null;
		return columns.get(column - 1);
	}

	private void add(ArrayList<String> columns, int column, String value)
	{
		columns.add(column - 1, value);
	}
	
	private String print(ArrayList<String> columns)
	{
		StringBuilder res = new StringBuilder();
		for (String column : columns)
		{
			// Cells are joined as they are, so quoted cells keep the quotes that readCSV left on
			// them.
			if (res.length() > 0)
				res.append(',');
			res.append(column);
		}
		return res.toString();
	}

	private static ArrayList<String> readCSV(String line)
	{
		ArrayList<String> res = new ArrayList<String>();
		if (line.length() == 0)
			return res;
		for (;;)
		{
			if (line.length() == 0)
			{
				res.add("");
				return res;
			}
			
			char start = line.charAt(0);
			// A quoted cell ends at the next quote, with its quotes kept, and any text between it
			// and the following comma is dropped. For example, a,"b,c", parses to a, "b,c" and a
			// trailing empty cell.
			if (start == '"')
			{
				int end = line.indexOf('"', 1);
				if (end == -1)
				{
					throw new RuntimeException("Badly formatted CSV line: " + line);
				}
				res.add(line.substring(0, end+1));
				int comma = line.indexOf(',', end + 1);
				if (comma == -1)
				{
					break;
				}
				line = line.substring(comma + 1);
				continue;
			}
			else
			{
				int comma = line.indexOf(',');
				if (comma == -1)
				{
					res.add(line);
					break;
				}
				res.add(line.substring(0, comma));
				line = line.substring(comma + 1);
				continue;
			}
		}
		
		return res;
	}
}
