// Stand-in for the cloud SDK's datapoint class (com.mitenia.aaml.AylaDatapoint): written from the app's calls only.
package com.mitenia.aaml;

import java.math.BigDecimal;

/**
 * One value of a property. The value is kept as text whichever setter wrote it; nValue() reads it
 * as a number (Integer or Long when integral, else Double) or null when it is not one.
 * createdAt is the cloud's UTC text, kept verbatim.
 */
public class AylaDatapoint {
    private String value;
    private String createdAt;

    public AylaDatapoint() {
    }

    public String value() {
        return value;
    }

    public void value(String value) {
        this.value = value;
    }

    public String sValue() {
        return value;
    }

    public void sValue(String value) {
        this.value = value;
    }

    public Number nValue() {
        if (value == null) {
            return null;
        }
        BigDecimal number;
        try {
            number = new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (number.signum() == 0 || number.stripTrailingZeros().scale() <= 0) {
            long whole = number.longValue();
            if (whole >= Integer.MIN_VALUE && whole <= Integer.MAX_VALUE) {
                return (int) whole;
            }
            return whole;
        }
        return number.doubleValue();
    }

    public void nValue(Number number) {
        if (number == null) {
            value = null;
        } else if ((number instanceof Double || number instanceof Float)
                && !Double.isInfinite(number.doubleValue())
                && number.doubleValue() == Math.rint(number.doubleValue())) {
            value = Long.toString(number.longValue());
        } else {
            value = number.toString();
        }
    }

    public String createdAt() {
        return createdAt;
    }

    public void createdAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
