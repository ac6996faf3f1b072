// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package crawler.common.util;

import java.util.AbstractSet;
import java.util.Iterator;

/** A set that drops its eldest element once it holds more than max elements. */
public class LRUSet<E> extends AbstractSet<E> {
  private final LRUCache<E, Boolean> map;

  public LRUSet(int max) {
    map = new LRUCache<>(max);
  }

  @Override
  public boolean add(E e) {
    return map.put(e, Boolean.TRUE) == null;
  }

  @Override
  public boolean contains(Object o) {
    return map.containsKey(o);
  }

  @Override
  public boolean remove(Object o) {
    return map.remove(o) != null;
  }

  @Override
  public Iterator<E> iterator() {
    return map.keySet().iterator();
  }

  @Override
  public int size() {
    return map.size();
  }
}
