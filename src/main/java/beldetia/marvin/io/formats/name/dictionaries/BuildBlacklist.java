package beldetia.marvin.io.formats.name.dictionaries;

import beldetia.naming.n2s.Dictionary;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This program uses a wordlist to trim down the traditional dictionary
 * to those words that are most likely to be erroneously matched.
 */
public class BuildBlacklist {
  
  public static void main(String [] args) throws IOException {
    // The word list path is required; running with no arguments throws before anything is read.
    String wordFile = args[0];
    String dictionary;
    if (args.length == 2)
      dictionary = args[1];
    else
      dictionary = "./beldetia/marvin/io/formats/name/dictionaries/traditional-dict.smi";
    
    FileWriter blacklist = new FileWriter("blacklist.txt", true);
    BufferedReader words = new BufferedReader(new FileReader(wordFile));
    String word;
    while ((word = words.readLine()) != null) {
      // Words already seen as common, including bare three-letter acronyms, are skipped. Remaining
      // traditional names are printed to standard output.
      if (Blacklist.isCommonLanguageWord(word))
        continue;
      if (Dictionary.isTraditionalName(word))
        System.out.println(word);
    }
    blacklist.close();
  }
}
