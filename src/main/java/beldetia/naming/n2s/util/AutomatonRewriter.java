/*
 * Rewrites strings by swapping literal substrings for fixed replacements, using one deterministic
 * automaton built from all the input strings when the object is constructed. The constructor fills
 * the replacement map and the automaton together. rewrite walks the matches left to right, copying
 * the gaps and appending each match's replacement. tokenize splits text into matched and unmatched
 * pieces. Subclasses can change the output through the verbatim-append and final-result hooks.
 */
package beldetia.naming.n2s.util;

import dk.brics.automaton.Automaton;
import dk.brics.automaton.AutomatonMatcher;
import dk.brics.automaton.BasicAutomata;
import dk.brics.automaton.RunAutomaton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AutomatonRewriter {

    private RunAutomaton automaton;

    public AutomatonRewriter(String... rules) {
        this(Arrays.asList(rules));
    }

    public AutomatonRewriter(List<String> rules) {
        this.automaton = buildAutomaton(rules);
    }

    /**
     * Although declared after the constructors, this initializer runs before any constructor body,
     * so buildAutomaton can fill the map.
     */
    private HashMap<String,String> replacements = new HashMap<String, String>(); 
    
    protected AutomatonMatcher newMatcher(CharSequence input) {
        return automaton.newMatcher(input);
    }

    protected String replacement(String matched) {
        return replacements.get(matched);
    }
    
    public String rewrite(String input) {
        AutomatonMatcher matcher = automaton.newMatcher(input);
        if (!matcher.find()) {
            return input;
        }
        StringBuilder res = new StringBuilder(input.length());
        int added = 0;
        do {
            appendVerbatim(res, input, added, matcher.start());
            String matched = matcher.group();
            String replaced = replacements.get(matched);
            // Checking the output length first avoids charAt(-1) when the match sits at the very
            // start; the character tested is the last one already written, which may itself come
            // from an earlier replacement.
            if (res.length() > 0 && matched.equals("\u70f7\u57fa")) {
            	char before = res.charAt(res.length() - 1);
				if (before >= 'A' && before <= 'z') {
					// directly preceded by a Latin letter
					replaced = "anyl";
				}
            }
            appendReplaced(res, replaced);
            added = matcher.end();
        } while (matcher.find());
        res.append(input, added, input.length());
        return computeFinalResult(res);
    }

    protected String computeFinalResult(StringBuilder res) {
        return res.toString();
    }

    protected boolean appendVerbatim(StringBuilder destination, String input, int start, int end) {
        destination.append(input, start, end);
        return true;
    }

    private void appendReplaced(StringBuilder destination, String replaced) {
        destination.append(replaced);
    }

    public String[] tokenize(String input) {
        if (input.isEmpty()) {
            return new String[0];
        }
        AutomatonMatcher matcher = automaton.newMatcher(input);
        if (!matcher.find()) {
            return new String[] { input };
        }
        List<String> res = new ArrayList<String>();
        int last = 0; // Don't forget trailing token at the end
        do {
            // Adjacent matches leave no gap, so no empty token is added; e.g. with rule "ab",
            // input "xaby" gives x, ab, y.
            if (matcher.start() > last) {
                res.add(input.substring(last, matcher.start()));
            }
            String matched = matcher.group();
            last = matcher.end();
            res.add(matched);
        } while (matcher.find());
        if (last < input.length()) {
            res.add(input.substring(last));
        }
        return res.toArray(new String[res.size()]);
    }

    // Inefficient, but needed in cases when replacement rules overlap
    public String rewriteOverlapping(String input) {
        // ++i is tested before each pass, so at most nine replacements happen; after that the
        // input is returned even if matches remain.
        for (int i = 0; ++i < 10; ) {
            AutomatonMatcher matcher = automaton.newMatcher(input);
            if (!matcher.find()) {
                return input;
            }
            String replaced = replacements.get(matcher.group());
            // Only the first match is replaced per pass, and the next pass rescans from the start,
            // so text produced by a replacement can be matched again.
            input = input.substring(0, matcher.start()) + replaced + input.substring(matcher.end());
        }
        return input;
    }

    private RunAutomaton buildAutomaton(List<String> rules) {
        // Rules alternate input and output, e.g. "ab","x","cd","y" gives n = 2 and inputs ab, cd;
        // with assertions off an odd trailing element is dropped because n rounds down, and a
        // repeated input keeps its last output.
        assert rules.size() % 2 == 0;
        int n = rules.size() / 2;
        String[] inputs = new String[n];
        for (int i = 0; i < n; i++) {
            String in = rules.get(i * 2);
            String out = rules.get(i * 2 + 1);
            inputs[i] = in;
            replacements.put(in, out);
        }
        Automaton a = BasicAutomata.makeStringUnion(inputs);
        return new RunAutomaton(a);
    }

}
