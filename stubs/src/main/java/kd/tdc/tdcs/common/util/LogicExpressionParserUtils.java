// Stand-in for the talent-development common class kd.tdc.tdcs.common.util.LogicExpressionParserUtils: parses a
// logic expression of atoms joined by the AND and OR words, with parentheses, into its disjunctive normal form:
// one list of atoms per alternative, all of whose atoms must hold (AND binds before OR).
package kd.tdc.tdcs.common.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class LogicExpressionParserUtils {

    /** The alternatives of the expression, each the atoms that must all hold; ParseException when malformed. */
    public static List<List<String>> parse(String expression, String and, String or) throws ParseException {
        List<String> tokens = new ArrayList<>();
        for (String word : expression.replace("(", " ( ").replace(")", " ) ").trim().split("\\s+")) {
            if (!word.isEmpty()) {
                tokens.add(word);
            }
        }
        int[] position = {0};
        List<List<String>> result = parseOr(tokens, position, and, or);
        if (position[0] != tokens.size()) {
            throw new ParseException("unexpected '" + tokens.get(position[0]) + "' in: " + expression, position[0]);
        }
        return result;
    }

    private static List<List<String>> parseOr(List<String> tokens, int[] position, String and, String or)
            throws ParseException {
        List<List<String>> alternatives = new ArrayList<>(parseAnd(tokens, position, and, or));
        while (position[0] < tokens.size() && tokens.get(position[0]).equals(or)) {
            position[0]++;
            alternatives.addAll(parseAnd(tokens, position, and, or));
        }
        return alternatives;
    }

    private static List<List<String>> parseAnd(List<String> tokens, int[] position, String and, String or)
            throws ParseException {
        List<List<String>> product = parseFactor(tokens, position, and, or);
        while (position[0] < tokens.size() && tokens.get(position[0]).equals(and)) {
            position[0]++;
            List<List<String>> next = parseFactor(tokens, position, and, or);
            List<List<String>> joined = new ArrayList<>();
            for (List<String> left : product) {
                for (List<String> right : next) {
                    List<String> both = new ArrayList<>(left);
                    both.addAll(right);
                    joined.add(both);
                }
            }
            product = joined;
        }
        return product;
    }

    private static List<List<String>> parseFactor(List<String> tokens, int[] position, String and, String or)
            throws ParseException {
        if (position[0] >= tokens.size()) {
            throw new ParseException("expression ends too early", position[0]);
        }
        String token = tokens.get(position[0]++);
        if (token.equals("(")) {
            List<List<String>> inner = parseOr(tokens, position, and, or);
            if (position[0] >= tokens.size() || !tokens.get(position[0]++).equals(")")) {
                throw new ParseException("missing ')'", position[0]);
            }
            return inner;
        }
        if (token.equals(")") || token.equals(and) || token.equals(or)) {
            throw new ParseException("unexpected '" + token + "'", position[0] - 1);
        }
        List<List<String>> atom = new ArrayList<>();
        List<String> single = new ArrayList<>();
        single.add(token);
        atom.add(single);
        return atom;
    }
}
