/*
 * Exposes the captured group values of a regex match as a raw list.
 */
package app.text;

import java.util.List;

public interface MatchResults {
  List getGroupValues();
}
