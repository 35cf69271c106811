package ca.lanrazo.cam.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class UnitsTest {

    @Test
    void machineNumbersHaveAtMostThreeDecimalsNoTrailingZerosAndNoNegativeZero() {
        Locale previous = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("1.5", Units.format(1.5));
            assertEquals("2", Units.format(2.0));
            assertEquals("12.346", Units.format(12.34567));
            assertEquals("-3", Units.format(-3.0));
            assertEquals("0", Units.format(-0.0001));
            assertEquals("1200", Units.format(1200));
        } finally {
            Locale.setDefault(previous);
        }
    }
}
