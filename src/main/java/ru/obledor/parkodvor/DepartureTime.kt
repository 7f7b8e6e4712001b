/*
 * Computes today's or tomorrow's occurrence of a clock time relative to now.
 */
package ru.obledor.parkodvor

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

fun nextDeparture(hour: Int, minute: Int, now: ZonedDateTime): ZonedDateTime {
    require(hour in 0..23 && minute in 0..59)
    var target = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
    // The comparison uses minute precision, so at 10:30:45 a target of 10:30 stays today and 10:29
    // moves to tomorrow.
    if (target.isBefore(now.truncatedTo(ChronoUnit.MINUTES))) target = target.plusDays(1)
    return target
}
