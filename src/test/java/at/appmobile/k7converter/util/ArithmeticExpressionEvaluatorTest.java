/*
 * Checks that the evaluator computes results with the usual operator precedence, left-to-right
 * subtraction, parentheses, unary minus and decimal commas. It checks that malformed or
 * non-arithmetic text makes both evaluation and formula conversion throw IllegalArgumentException.
 * It also checks that formula conversion drops spaces and turns decimal commas into points.
 */
package at.appmobile.k7converter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class ArithmeticExpressionEvaluatorTest {

    private final ArithmeticExpressionEvaluator evaluator = new ArithmeticExpressionEvaluator();

    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
            "2 + 3 * 4; 14",
            "10 - 4 - 3; 3",
            "(2 + 3) * 4; 20",
            "-(2 + 3) * -2; 10",
            "2,10*2 + 14; 18.2",
            "1/20; 0.05",
            "115 + 2,10*2*14,00 + 115 + 14,00*2*4,00; 400.8"
    })
    void evaluatesWithPrecedenceParenthesesAndDecimalComma(String expression, String expected) {
        // compareTo is used instead of equals so that a different scale, such as 18.20 against
        // 18.2, still counts as equal.
        assertEquals(0, new BigDecimal(expected).compareTo(evaluator.evaluate(expression)), expression);
    }

    @ParameterizedTest
    @ValueSource(strings = {"", "  ", "2 + x", "ZU 115 + 2", "2 +", "(2 + 3", "2 + 3)", "* 2", "1,2,3 + 1"})
    void rejectsWhatIsNoArithmetic(String expression) {
        assertThrows(IllegalArgumentException.class, () -> evaluator.evaluate(expression));
        assertThrows(IllegalArgumentException.class, () -> evaluator.toExcelFormula(expression));
    }

    @Test
    void divisionByZeroThrowsArithmeticException() {
        // The zero divisor appears only after the parenthesised subtraction is evaluated, so the
        // failure is ArithmeticException rather than a parse error.
        assertThrows(ArithmeticException.class, () -> evaluator.evaluate("5 / (2 - 2)"));
    }

    @Test
    void writesExcelFormula() {
        assertEquals("2.10*2+14", evaluator.toExcelFormula("2,10*2 + 14"));
        assertEquals("-(1.5+2)/3", evaluator.toExcelFormula(" -( 1,5 + 2 ) / 3"));
    }
}
