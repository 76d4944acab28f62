/*
 * Helpers over java.util.regex. matchEntire returns null unless the whole input matches, otherwise
 * a MatchResultImpl over the matcher and input. groupRange turns a group's start and end offsets
 * into an IntRange through MathUtils.rangeOf.
 */
package app.text;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import kotlin.ranges.IntRange;
import math.MathUtils;

public abstract class RegexKt {
    public static final MatchResults matchEntire(Matcher matcher, CharSequence input) {
        return matchOrNull(matcher, input);
    }
    public static final IntRange groupRange(MatchResult matchResult, int index) {
        return toRange(matchResult, index);
    }

    private static final MatchResults matchOrNull(Matcher $this$matchOrNull, CharSequence input) {
        // matches() requires the entire region to match, and it updates the matcher's state before
        // the result is wrapped.
        if (!$this$matchOrNull.matches()) {
            return null;
        }

        return new MatchResultImpl($this$matchOrNull, input);
    }

    private static final IntRange toRange(MatchResult $this$toRange, int index) {
        return MathUtils.rangeOf($this$toRange.start(index), $this$toRange.end(index));
    }
}
