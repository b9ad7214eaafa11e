/*
 * Collects configuration in mutable fields and hands all of it to a new f each time b() is called.
 * a() sets flag n and a(String) stores a date pattern in h; both return this so calls can be
 * chained. b() builds a fresh factory list on every call: a reversed copy of e, then the entries
 * of f, then up to three date adapters, so the builder can be reused after building.
 */
package com.google.a;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class g {
  private String h;
  private com.google.a.b.d_2 a = com.google.a.b.d_2.a;
  private v b = v.DEFAULT;
  private e_2 c = d_2.IDENTITY;
  private final Map<Type, h<?>> d
      = new HashMap<Type, h<?>>();
  private final List<x> e = new ArrayList<x>();
  private final List<x> f = new ArrayList<x>();
  private boolean g = false;
  private int i = DateFormat.DEFAULT;
  private int j = DateFormat.DEFAULT;
  private boolean k = false;
  private boolean l_2 = false;
  private boolean m = true;
  private boolean n = false;
  private boolean o = false;
  private boolean p = false;
  
  public g a() {
    this.n = true;
    return this;
  }

  public g a(String pattern) {
    this.h = pattern;
    return this;
  }

  public f b() {
    List<x> factories = new ArrayList<x>();
    factories.addAll(this.e);
    // Only the copy is reversed, so e keeps its order while the most recently added entry of e is
    // tried first.
    Collections.reverse(factories);
    factories.addAll(this.f);
    // Date adapters go after every other factory, and only when a usable pattern or both styles
    // are set.
    addDateAdapters(h, i, j, factories);
    return new f(a, c, d,
        g, k, o,
        m, n, p, l_2, b, factories);
  }
  
  /**
   * Adds adapters for Date, Timestamp and java.sql.Date when a pattern or both styles are set.
   */
  private void addDateAdapters(String datePattern, int dateStyle, int timeStyle,
      List<x> factories) {
    a_2 dateTypeAdapter;
    // A non-blank pattern wins over the styles; a pattern such as "  " is blank after trimming and
    // counts as unset.
    if (datePattern != null && !"".equals(datePattern.trim())) {
      dateTypeAdapter = new a_2(datePattern);
    } else if (dateStyle != DateFormat.DEFAULT && timeStyle != DateFormat.DEFAULT) {
      dateTypeAdapter = new a_2(dateStyle, timeStyle);
    } else {
      // With no usable pattern and either style still DateFormat.DEFAULT, no date factories are
      // added.
      return;
    }

    // One adapter instance is shared by the Date, Timestamp and java.sql.Date registrations.
    factories.add(com.google.a.b.a.l.a(com.google.a.c.a_2.b(Date.class), dateTypeAdapter));
    factories.add(com.google.a.b.a.l.a(com.google.a.c.a_2.b(Timestamp.class), dateTypeAdapter));
    factories.add(com.google.a.b.a.l.a(com.google.a.c.a_2.b(java.sql.Date.class), dateTypeAdapter));
  }

}
