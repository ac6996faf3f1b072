// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package com.ixsadex.connectors.suggester;

import java.util.function.Predicate;
import java.util.regex.Pattern;

public class Suggester {
  /** Tells whether typed input looks like an address a datasource type handles. */
  public enum DataSourceSuggestionChecker implements Predicate<String> {
    BOX("(https?://)?([a-z0-9-]+\\.)*box\\.com(/\\S*)?");

    private final Pattern pattern;

    DataSourceSuggestionChecker(String regex) {
      this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    @Override
    public boolean test(String input) {
      return input != null && pattern.matcher(input.trim()).matches();
    }
  }
}
