/*
 * Translates an English name into a target language that is read once from a dotfile, by querying
 * a remote translation service. translate first triggers the one-time language lookup and caches
 * only its latest successful result. If no language is set or any step fails, it returns the name
 * unchanged. Both methods lock on the class, which guards the shared language value and cache.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.naming.n2s.Standardize;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

class NameTranslator {
    
    static final Logger log =
            Logger.getLogger("beldetia.marvin.io.formats.name.nameexport.NameTranslator");

    /**
     * Single-entry cache: a successful translation of a different name overwrites the previous
     * pair.
     */
    static String cachedInput;
    static String cachedOutput;
    
    
    static synchronized String translate(String name) {
        computeTargetLanguage();
        if (targetLanguage == null) {
            return name;
        }
        // cachedInput starts null, so equals is false and nothing is served from the cache before
        // the first success.
        if (name.equals(cachedInput)) {
            return cachedOutput;
        }
        try {
            log.finer("Translating '" + name + "'...");
            String googleResponse = UtilLegacy.readURL(
                    "https://ajax.googleapis.com/ajax/services/language/translate?v=1.0&q="
                            + URLEncoder.encode(name, "UTF-8") + "&langpair=en%7C" + targetLanguage,
                    "http://vendor.example");
            // Only a reply ending with status 200 is accepted; any other reply keeps the original
            // name.
            if (!googleResponse.endsWith("\"responseStatus\": 200}\n")) {
                log.finer("Translation failed: " + googleResponse);
                return name;
            }
            log.finest("Google response: " + googleResponse);
            // Keeps the text between the quotes after translatedText; escaped ampersands and HTML
            // entities are decoded next.
            String translatedName = googleResponse.replaceFirst("^.*translatedText\":\"([^\"]*)\".*$", "$1");
            translatedName = translatedName.trim();
            translatedName = translatedName.replace("\\u0026", "&");
            translatedName = Standardize.decodeHTML(translatedName);
            cachedInput = name;
            cachedOutput = translatedName;
            log.finer("Translated name: " + translatedName);
            return translatedName;
        } catch (IOException e) {
            log.log(Level.WARNING, "Translation failed", e);
            return name;
        }
    }

    
    // "?" marks that the target language has not been looked up yet; null means no translation
    private static String targetLanguage = "?";
    private static synchronized void computeTargetLanguage() {
        if (targetLanguage != "?") {
            return;
        }
        // Set to null before reading, so a missing file, an I/O failure or an empty file (readLine
        // gives null) all mean no translation, and the lookup never runs again.
        targetLanguage = null;
        log.finest("Searching for desired s2n language");
        try {
            File langFile = DotfileUtil.getDotFileWithEnsuredPath("naming/s2n-language.txt");
            if (!langFile.exists()) {
                if (log.isLoggable(Level.FINER))
                    log.finer("No s2n language file: " + langFile + ". No translation will be performed.");
                return;
            }
            String lang = new BufferedReader(new FileReader(langFile)).readLine();
            targetLanguage = lang;
            log.fine("s2n language: " + targetLanguage);
        } catch (IOException e) {
            log.log(Level.WARNING, "Getting s2n language failed", e);
        }
    }
}
