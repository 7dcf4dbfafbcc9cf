/*
 * Lists the seven days with numeric values 1 to 7 and answers the temporal-accessor calls itself
 * only for the DAY_OF_WEEK field. Every other field or query goes to the interface defaults or to
 * the field object's own methods.
 */
package j$.time;

import j$.time.format.DateTimeFormatterBuilder;
import j$.time.format.ResolverStyle;
import j$.time.format.TextStyle;
import j$.time.temporal.ChronoField;
import j$.time.temporal.ChronoUnit;
import j$.time.temporal.Temporal;
import j$.time.temporal.TemporalAccessor;

import java.util.Locale;

public enum DayOfWeek implements TemporalAccessor, j$.time.temporal.m {
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY;

    /**
     * values() returns a new array on each call, so this cached copy lets u index without
     * allocating: u(1) is MONDAY and u(7) is SUNDAY.
     */
    public static final DayOfWeek[] a_2 = values();

    public static DayOfWeek u(int i) {
        if (i < 1 || i > 7) {
            h.b("Invalid value for DayOfWeek: ", i);
            // Input outside 1 to 7 never reaches the array; once h.b returns, the result is null.
            return null;
        }
        return a_2[i - 1];
    }

    @Override
    public final Object d(e query) {
        if (query == j$.time.temporal.q.c) {
            return ChronoUnit.DAYS;
        }
        return TemporalAccessor.super.d(query);
    }

    @Override
    public final Temporal e(Temporal temporal) {
        // Hands this day's number, 1 to 7, together with DAY_OF_WEEK to temporal.a and returns
        // whatever it gives back.
        return temporal.a(getValue(), ChronoField.DAY_OF_WEEK);
    }

    @Override
    public final int g(j$.time.temporal.p field) {
        if (field == ChronoField.DAY_OF_WEEK) {
            return getValue();
        }
        return TemporalAccessor.super.g(field);
    }

    public String getDisplayName(TextStyle textStyle, Locale locale) {
        DateTimeFormatterBuilder dateTimeFormatterBuilder = new DateTimeFormatterBuilder();
        dateTimeFormatterBuilder.j(ChronoField.DAY_OF_WEEK, textStyle);
        return dateTimeFormatterBuilder.r(locale, ResolverStyle.SMART, null).format(this);
    }

    public int getValue() {
        // The number comes from the declaration order, so the constants must stay listed from
        // MONDAY to SUNDAY.
        return ordinal() + 1;
    }

    @Override
    public final boolean i(j$.time.temporal.p field) {
        if (field instanceof ChronoField) {
            return field == ChronoField.DAY_OF_WEEK;
        }
        // A null field is never supported, and a field that is not a ChronoField decides for
        // itself through u.
        return field != null && field.u(this);
    }

    @Override
    public final long k(j$.time.temporal.p field) {
        if (field == ChronoField.DAY_OF_WEEK) {
            return getValue();
        }
        if (field instanceof ChronoField) {
            throw new j$.time.temporal.s(d.a("Unsupported field: ", field));
        }
        return field.T(this);
    }

    @Override
    public final j$.time.temporal.t m(j$.time.temporal.p field) {
        if (field == ChronoField.DAY_OF_WEEK) {
            return field.L();
        }
        return TemporalAccessor.super.m(field);
    }
}
