/*
 * Holds an amount of time as whole seconds a_2 plus nanoseconds b_2. The factories keep the nanos
 * in 0 to 999,999,999 and put the sign in the seconds, so -0.5 s is stored as -1 s and 500,000,000
 * ns. J, L and ofMillis normalize their input and then pass it to D, which returns the shared zero
 * c. Comparison, the conversions and the ISO-8601 text all rely on this layout.
 */
package j$.time;

import j$.time.temporal.ChronoField;
import j$.time.temporal.ChronoUnit;
import j$.time.temporal.Temporal;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigInteger;

public final class Duration implements j$.time.temporal.o, Comparable, Serializable {
    private static final long serialVersionUID = 3078945930695997490L;
    public static final Duration c = new Duration(0, 0);
    public final long a_2;
    public final int b_2;

    static {
        BigInteger.valueOf(1000000000L);
    }

    public Duration(long seconds, int nanos) {
        this.a_2 = seconds;
        this.b_2 = nanos;
    }

    public static Duration D(long seconds, int nanos) {
        if ((seconds | nanos) == 0) {
            return c;
        }
        return new Duration(seconds, nanos);
    }

    public static Duration J(long totalNanos) {
        long seconds = totalNanos / 1000000000;
        int nanos = (int) (totalNanos % 1000000000);
        // Division truncates toward zero, so -1 ns first gives 0 s and -1 ns, which is corrected
        // to -1 s and 999,999,999 ns.
        if (nanos < 0) {
            nanos = (int) (nanos + 1000000000);
            seconds--;
        }
        return D(seconds, nanos);
    }

    public static Duration L(long seconds, long nanoAdjustment) {
        // floorDiv and floorMod normalize directly, so L(5, -1) gives 4 s and 999,999,999 ns, and
        // addExact throws ArithmeticException on overflow.
        return D(Math.addExact(seconds, Math.floorDiv(nanoAdjustment, 1000000000L)), (int) Math.floorMod(nanoAdjustment, 1000000000L));
    }

    public static Duration between(Temporal temporal, Temporal temporal2) {
        long nanoDiff;
        try {
            return J(temporal.o(temporal2, ChronoUnit.NANOS));
        } catch (c | ArithmeticException unused) {
            // When the NANOS count throws, a SECONDS count is combined with the NANO_OF_SECOND
            // difference. For example, secondsDiff 2 with nanoDiff -300,000,000 becomes 3, and L
            // then yields 2 s and 700,000,000 ns.
            long secondsDiff = temporal.o(temporal2, ChronoUnit.SECONDS);
            try {
                ChronoField nanoField = ChronoField.NANO_OF_SECOND;
                nanoDiff = temporal2.k(nanoField) - temporal.k(nanoField);
                if (secondsDiff > 0 && nanoDiff < 0) {
                    secondsDiff++;
                } else if (secondsDiff < 0 && nanoDiff > 0) {
                    secondsDiff--;
                }
            } catch (c unused2) {
                nanoDiff = 0;
            }
            return L(secondsDiff, nanoDiff);
        }
    }

    public static Duration ofMillis(long millis) {
        long seconds = millis / 1000;
        int remainder = (int) (millis % 1000);
        if (remainder < 0) {
            remainder += 1000;
            seconds--;
        }
        return D(seconds, remainder * 1000000);
    }

    private void readObject(ObjectInputStream objectInputStream) throws InvalidObjectException {
        throw new InvalidObjectException("Deserialization via serialization delegate");
    }

    private Object writeReplace() {
        // Java serialization writes the r built with type byte 1 in place of this object, and
        // readObject rejects any stream holding Duration's own fields.
        return new r((byte) 1, this);
    }

    @Override // java.lang.Comparable
    public final int compareTo(Object obj) {
        Duration duration = (Duration) obj;
        int compare = Long.compare(this.a_2, duration.a_2);
        // With nanos kept in 0 to 999,999,999, this int subtraction cannot overflow.
        return compare != 0 ? compare : this.b_2 - duration.b_2;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Duration)) {
            return false;
        }
        Duration duration = (Duration) obj;
        return this.a_2 == duration.a_2 && this.b_2 == duration.b_2;
    }

    public long getSeconds() {
        return this.a_2;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        long seconds = this.a_2;
        return (this.b_2 * 51) + ((int) (seconds ^ (seconds >>> 32)));
    }

    public long toMillis() {
        long seconds = this.a_2;
        long nanos = this.b_2;
        // Moving one second into the nano part makes the division truncate toward zero. For
        // example, -1 s plus 1 ns becomes 0 s and -999,999,999 ns, giving -999 ms rather than
        // -1000.
        if (seconds < 0) {
            seconds += 1;
            nanos -= 1000000000;
        }
        return Math.addExact(Math.multiplyExact(seconds, 1000L), nanos / 1000000);
    }

    public long toMinutes() {
        return this.a_2 / 60;
    }

    @Override // java.lang.Object
    public final String toString() {
        if (this == c) {
            return "PT0S";
        }
        long totalSeconds = this.a_2;
        // Negative seconds with a fraction are shown as the next whole second toward zero plus
        // that fraction, so -1 s with 500,000,000 ns prints as PT-0.5S.
        if (totalSeconds < 0 && this.b_2 > 0) {
            totalSeconds++;
        }
        long hours = totalSeconds / 3600;
        int minutes = (int) ((totalSeconds % 3600) / 60);
        int secs = (int) (totalSeconds % 60);
        StringBuilder sb = new StringBuilder(24);
        sb.append("PT");
        if (hours != 0) {
            sb.append(hours);
            sb.append('H');
        }
        if (minutes != 0) {
            sb.append(minutes);
            sb.append('M');
        }
        // Whole hours or minutes stop here, so 3600 s gives PT1H, while a zero that is not c still
        // reaches the seconds digit and prints PT0S.
        if (secs == 0 && this.b_2 == 0 && sb.length() > 2) {
            return sb.toString();
        }
        if (this.a_2 >= 0 || this.b_2 <= 0) {
            sb.append(secs);
        } else if (secs == 0) {
            sb.append("-0");
        } else {
            sb.append(secs);
        }
        if (this.b_2 > 0) {
            int length = sb.length();
            long seconds = this.a_2;
            int nanos = this.b_2;
            if (seconds < 0) {
                // The leading 1 of the added 1,000,000,000 (or 2,000,000,000 minus the nanos when
                // negative) keeps the nanos' leading zeros. After the trailing zeros are stripped,
                // that 1 becomes the dot, so 1 s with 250,000,000 ns prints as PT1.25S.
                sb.append(2000000000 - nanos);
            } else {
                sb.append(nanos + 1000000000);
            }
            while (sb.charAt(sb.length() - 1) == '0') {
                sb.setLength(sb.length() - 1);
            }
            sb.setCharAt(length, '.');
        }
        sb.append('S');
        return sb.toString();
    }

    @Override // j$.time.temporal.o
    public final Temporal u(Temporal temporal) {
        long seconds = this.a_2;
        // Passes the seconds to temporal.b with SECONDS and the nanos with NANOS, skipping any
        // part that is zero.
        if (seconds != 0) {
            temporal = temporal.b(seconds, ChronoUnit.SECONDS);
        }
        int nanos = this.b_2;
        return nanos != 0 ? temporal.b(nanos, ChronoUnit.NANOS) : temporal;
    }
}
