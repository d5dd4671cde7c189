/*
 * Buffers every character read from the source so that many lexer states can read the same text at
 * their own positions. Each source character passes through CharacterExpander and may become
 * several buffered characters. positions records, for each buffered character, how many source
 * characters had been read when it was added.
 */
package beldetia.naming.n2s.lexer;

import beldetia.common.util.IntVector;

import java.io.IOException;
import java.io.Reader;

public class SavingReader {
	public SavingReader(Reader r) {
		source = r;
	}
	Reader source;
	public String readText() {
		return read.toString();
	}
	public String trailingText(int pos) {
		if(pos >= read.length())
			return "";
		return read.substring(pos);
	}
	StringBuilder read = new StringBuilder();
	public String substring(int start) {
		return substring(start, read.length());
	}
	public String substring(int start, int end) {
		return read.substring(start, end);
	}
	
	private int position = 0;
	private IntVector positions = new IntVector();
	/**
	 * pos counts buffered characters and must be at least 1. For example, if the first source
	 * character expands to two, both positions 1 and 2 map to 1.
	 */
	public int getSourcePosition(int pos) {
		return positions.get(pos - 1);
	}
	public int read(int pos) throws IOException {
		if(pos < read.length()) {
			return read.charAt(pos);
		}
		// Only the next unbuffered index is expected, because states advance one character at a
		// time.
		int res = source.read();
		if(res == -1)
			return -1;
		position++;
		String expanded = CharacterExpander.expand((char) res);
		if(expanded == null) {
			read.append((char) res);
			positions.add(position);
			return res;
		} else {
			read.append(expanded);
			for (int i = expanded.length(); --i >= 0;)
				positions.add(position);
			// The remaining expanded characters are returned by later calls from the buffer.
			return expanded.charAt(0);
		}
	}
}
