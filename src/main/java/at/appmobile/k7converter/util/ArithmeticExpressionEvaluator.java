/*
 * Turns a formula text into tokens first, then evaluates them with a small recursive-descent
 * parser that returns a BigDecimal. The tokenizer normalises every number to plain decimal-point
 * form, so evaluation and the Excel form both work from the same token list. toExcelFormula runs
 * the parser only to reject bad syntax, then joins the tokens, so "2,10 * 2" becomes "2.10*2". A
 * division by zero is only noted during parsing and is thrown after the whole text has been
 * parsed.
 */
package at.appmobile.k7converter.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates quantity formulas from K7 sheets such as "2,10*2 + (14-3)/2": + - * / with the usual
 * precedence, parentheses, unary minus and numbers with ',' or '.' as decimal separator. Anything
 * else is rejected with an IllegalArgumentException.
 */
public class ArithmeticExpressionEvaluator {

    /**
     * Division by zero throws ArithmeticException.
     */
    public BigDecimal evaluate(String expression) {
        Parser parser = new Parser(tokenize(expression));
        BigDecimal result = parser.parseAll();
        // Checked after parseAll, so a syntax error anywhere takes precedence over division by
        // zero. For example, "1/0)" reports the stray ")", not the division.
        if (parser.divisionByZero) {
            throw new ArithmeticException("Division durch 0 in Formel: " + expression);
        }
        return result;
    }

    /**
     * The same expression for POI's setCellFormula: no leading '=', decimal points, no spaces.
     */
    public String toExcelFormula(String expression) {
        List<String> tokens = tokenize(expression);
        // The result is thrown away; the call only validates the syntax. The divisionByZero flag
        // is not looked at here, so "1/0" comes back as "1/0".
        new Parser(tokens).parseAll();
        return String.join("", tokens);
    }

    /**
     * Splits into numbers (already written with a decimal point), operators and parentheses.
     */
    private List<String> tokenize(String expression) {
        if (expression == null || expression.isBlank()) {
            throw new IllegalArgumentException("Leere Formel.");
        }
        List<String> tokens = new ArrayList<>();
        int index = 0;
        while (index < expression.length()) {
            char current = expression.charAt(index);
            // The no-break space is tested separately because Character.isWhitespace returns false
            // for it.
            if (Character.isWhitespace(current) || current == '\u00a0') {
                index++;
            } else if ("+-*/()".indexOf(current) >= 0) {
                tokens.add(String.valueOf(current));
                index++;
            } else if (Character.isDigit(current) || current == ',' || current == '.') {
                int end = index;
                while (end < expression.length()
                        && (Character.isDigit(expression.charAt(end)) || expression.charAt(end) == ',' || expression.charAt(end) == '.')) {
                    end++;
                }
                String raw = expression.substring(index, end);
                // A run with no digit, such as "," or "..", is rejected here. Otherwise
                // NumberUtils applies its separator rule: "1.234,5" becomes 1234.5, "2,10" becomes
                // 2.10 with its scale kept, and "1,2,3" turns into "1.2.3", which fails to parse
                // and is rejected.
                BigDecimal number = raw.matches(".*\\d.*") ? NumberUtils.parseBigDecimal(raw) : null;
                if (number == null) {
                    throw new IllegalArgumentException("Ungueltige Zahl in Formel: " + raw);
                }
                // The token holds the normalised number, which is what both the parser and
                // toExcelFormula read.
                tokens.add(number.toPlainString());
                index = end;
            } else {
                throw new IllegalArgumentException("Ungueltiges Zeichen '" + current + "' in Formel: " + expression);
            }
        }
        return tokens;
    }

    /**
     * Recursive descent: expression = term (('+'|'-') term)*, term = factor (('*'|'/') factor)*,
     * factor = '-' factor | '+' factor | number | '(' expression ')'.
     */
    private static final class Parser {
        private final List<String> tokens;
        /**
         * Index of the next unread token. Every consumed token advances it, and all the recursive
         * methods share it.
         */
        private int position;
        /**
         * Set instead of throwing so parsing can run to the end; evaluate checks it afterwards.
         */
        private boolean divisionByZero;

        private Parser(List<String> tokens) {
            this.tokens = tokens;
        }

        private BigDecimal parseAll() {
            BigDecimal value = expression();
            // Leftover tokens mean the text continues after a complete expression, as in "2 3" or
            // "(1))".
            if (position < tokens.size()) {
                throw new IllegalArgumentException("Unerwartetes Zeichen in Formel: " + tokens.get(position));
            }
            return value;
        }

        private BigDecimal expression() {
            BigDecimal value = term();
            // The loop makes the operators left-associative: "10-3-2" is (10-3)-2 = 5.
            while (peek("+") || peek("-")) {
                String operator = tokens.get(position++);
                BigDecimal right = term();
                value = "+".equals(operator) ? value.add(right) : value.subtract(right);
            }
            return value;
        }

        private BigDecimal term() {
            BigDecimal value = factor();
            while (peek("*") || peek("/")) {
                String operator = tokens.get(position++);
                BigDecimal right = factor();
                if ("*".equals(operator)) {
                    value = value.multiply(right);
                } else if (right.signum() == 0) {
                    // Parsing goes on, so a syntax error later in the text is still reported.
                    divisionByZero = true;
                } else {
                    // DECIMAL64 keeps 16 significant digits, so a non-terminating quotient such as
                    // 1/3 gives 0.3333333333333333 instead of throwing.
                    value = value.divide(right, MathContext.DECIMAL64);
                }
            }
            return value;
        }

        private BigDecimal factor() {
            if (position >= tokens.size()) {
                throw new IllegalArgumentException("Formel endet unvollstaendig.");
            }
            String token = tokens.get(position++);
            // Unary signs recurse, so "--2" gives 2 and "-(1+2)" gives -3.
            if ("-".equals(token)) {
                return factor().negate();
            }
            if ("+".equals(token)) {
                return factor();
            }
            if ("(".equals(token)) {
                BigDecimal value = expression();
                if (!peek(")")) {
                    throw new IllegalArgumentException("Schliessende Klammer fehlt.");
                }
                position++;
                return value;
            }
            // These are a binary operator or a ")" where a value must start, as in "*2" or "()".
            if (")".equals(token) || "*".equals(token) || "/".equals(token)) {
                throw new IllegalArgumentException("Unerwartetes Zeichen in Formel: " + token);
            }
            // Every other token kind has been handled above, so this is a number token from
            // tokenize and is already in plain decimal-point form.
            return new BigDecimal(token);
        }

        private boolean peek(String token) {
            return position < tokens.size() && tokens.get(position).equals(token);
        }
    }
}
