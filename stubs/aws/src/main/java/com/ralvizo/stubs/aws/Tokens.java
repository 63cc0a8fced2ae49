/*
 * STAND-IN for Amazon DynamoDB, S3 and STS, for local runs and tests: not a real AWS service.
 * This file splits PartiQL statements and DynamoDB update/condition expressions into tokens.
 */
package com.ralvizo.stubs.aws;

import java.util.ArrayList;
import java.util.List;

/**
 * Tokens of a PartiQL statement or of a DynamoDB expression: words (identifiers, numbers, #names and, in
 * expressions, :values), 'single' or "double" quoted text kept with its quotes, and punctuation.
 */
final class Tokens {

    private static final List<String> PAIRS = List.of("<>", "<=", ">=", "<<", ">>");

    private final List<String> list = new ArrayList<>();
    private int pos;

    /**
     * @param text       the statement or expression
     * @param expression true for DynamoDB expressions, where ":name" is one token (a value placeholder)
     */
    Tokens(String text, boolean expression) {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '\'' || c == '"') {
                while (true) {
                    if (j >= text.length()) {
                        throw new IllegalArgumentException("unterminated quoted text at " + i);
                    }
                    if (text.charAt(j++) == c) {
                        if (j < text.length() && text.charAt(j) == c) {
                            j++;
                        } else {
                            break;
                        }
                    }
                }
            } else if (isWord(c) || c == '#' || (expression && c == ':')) {
                while (j < text.length() && isWord(text.charAt(j))) {
                    j++;
                }
            } else if (j < text.length() && PAIRS.contains(text.substring(i, j + 1))) {
                j++;
            }
            list.add(text.substring(i, j));
            i = j;
        }
    }

    private static boolean isWord(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }

    boolean atEnd() {
        return pos >= list.size();
    }

    String peek() {
        return atEnd() ? "" : list.get(pos);
    }

    String next() {
        if (atEnd()) {
            throw new IllegalArgumentException("unexpected end");
        }
        return list.get(pos++);
    }

    /** Consumes the next token if it is the given keyword or symbol, ignoring case. */
    boolean accept(String token) {
        if (!atEnd() && list.get(pos).equalsIgnoreCase(token)) {
            pos++;
            return true;
        }
        return false;
    }

    void expect(String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException("expected " + token + " but found '" + peek() + "'");
        }
    }

    /** The number of tokens equal to the given one (the ? placeholders of a statement). */
    int count(String token) {
        return (int) list.stream().filter(token::equals).count();
    }

    static boolean isQuoted(String token, char quote) {
        return token.length() >= 2 && token.charAt(0) == quote && token.charAt(token.length() - 1) == quote;
    }

    static String unquote(String token) {
        String q = token.substring(0, 1);
        return token.substring(1, token.length() - 1).replace(q + q, q);
    }
}
