package com.google.a;

import java.util.Map;
import java.util.Set;

/**
 * An ordered map of named members.
 */
public final class o extends l {
	
  private final com.google.a.b.g<String, l> a =
      new com.google.a.b.g<String, l>();

  /**
   * Adds a member, which is a name-value pair. A null value is stored as {@code n.a}.
   *
   * @param property name of the member.
   * @param value the member object.
   */
  public void a(String property, l value) {
    // A null value is stored as n.a, so the member is still present rather than left out.
    l valueCopy = (value == null)
        ? n.a
        : value;
    a.put(property, valueCopy);
  }

  /**
   * Convenience method to add a string member.
   *
   * @param property name of the member.
   * @param value the string value of the member.
   */
  public void a(String property, String value) {
    a(property, wrap(value));
  }

  private l wrap(Object value) {
    // A null string becomes n.a instead of an r wrapping null.
    return (value == null) ? n.a : new r(value);
  }

  /**
   * Returns the members in the order they were added.
   *
   * @return a set of members of this object.
   */
  public Set<Map.Entry<String, l>> o() {
    return a.entrySet();
  }

  @Override public boolean equals(Object other) {
    // Equality and hashCode depend only on the member map, so they stay consistent with each
    // other.
    return (other == this) || (other instanceof o
        && ((o) other).a.equals(a));
  }

  @Override public int hashCode() {
    return a.hashCode();
  }
}
