/*
 * Keeps a per-login count of Box API calls in a concurrent map of AtomicInteger. Only logins
 * registered with addUser are counted: increment ignores other logins, get returns "-1" for them,
 * and re-adding a login keeps its count.
 */
package crawler.common.filesystem.helper;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BoxApiCallsCounter {
  private final Map<String, AtomicInteger> counter = Maps.newConcurrentMap();

  public void addUser(String login) {
    counter.putIfAbsent(login, new AtomicInteger(0));
  }

  public void increment(String login) {
    increment(login, 1);
  }

  public void increment(String login, int value) {
    if (counter.containsKey(login)) {
      counter.get(login).updateAndGet(x -> (x + value));
    }
  }

  public String get(String login) {
    return counter.containsKey(login) ? counter.get(login).toString() : "-1";
  }

  public void clear() {
    counter.clear();
  }
}
