package app.text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * The groups of a successful match; a group that took no part gives "".
 */
final class MatchResultImpl implements MatchResults {
  private final List<String> groupValues = new ArrayList<>();

  MatchResultImpl(Matcher matcher, CharSequence input) {
    for (int i = 0; i <= matcher.groupCount(); i++) {
      String group = matcher.group(i);
      groupValues.add(group != null ? group : "");
    }
  }

  @Override
  public List getGroupValues() {
    return groupValues;
  }
}
