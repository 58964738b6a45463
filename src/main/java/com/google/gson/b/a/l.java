package com.google.gson.b.a;

import com.google.gson.f;
import com.google.gson.k;
import com.google.gson.q;
import com.google.gson.r;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.t;
import com.google.gson.u;

import java.io.IOException;

/**
 * Uses the given serializer or deserializer where present. Each missing direction falls back to a
 * delegate fetched on first use.
 */
public final class l<T>
  extends t<T>
{
  private final r<T> a;
  private final k<T> b;
  private final f c;
  private final com.google.gson.c.a_2<T> d;
  private final u e;
  private final l<T>.a_2 f = new a_2();
  private t<T> g;
  
  public l(r<T> serializer, k<T> deserializer, f gson, com.google.gson.c.a_2<T> type, u factory)
  {
    this.a = serializer;
    this.b = deserializer;
    this.c = gson;
    this.d = type;
    this.e = factory;
  }
  
  /**
   * Looked up from gson with factory e and type d, then kept in g for later calls.
   */
  private t<T> b()
  {
    t current = this.g;
    t delegate = current;
    if (current == null)
    {
      delegate = this.c.a(this.e, this.d);
      this.g = delegate;
    }
    return delegate;
  }
  
  /**
   * The factory matches only the exact given type, not its raw class or subclasses.
   */
  public static u a(com.google.gson.c.a_2<?> type, Object typeAdapter)
  {
    return new b(typeAdapter, type, false, null);
  }
  
  @Override
  public T b(JsonReader reader)
    throws IOException
  {
    if (this.b == null) {
      return (T)b().b(reader);
    }
    // When a deserializer is present, the whole value is read first. If element.j() is true, null
    // is returned without calling the deserializer.
    com.google.gson.l element = com.google.gson.b.j.a(reader);
    if (element.j()) {
      return null;
    }
    return (T)this.b.b(element, this.d.b(), this.f);
  }
  
  @Override
  public void a(JsonWriter writer, T value)
    throws IOException
  {
    if (this.a == null)
    {
      b().a(writer, value);
      return;
    }
    // A null value is written as JSON null without calling the serializer.
    if (value == null)
    {
      writer.nullValue();
      return;
    }
    com.google.gson.b.j.a(this.a.a(value, this.d.b(), this.f), writer);
  }
  
  private final class a_2
    implements com.google.gson.j, q
  {}
  
  private static final class b
    implements u
  {
    private final com.google.gson.c.a_2<?> a;
    private final boolean b;
    private final Class<?> c;
    private final r<?> d;
    private final k<?> e;
    
    b(Object typeAdapter, com.google.gson.c.a_2<?> exactType, boolean matchRawType, Class<?> hierarchyType)
    {
      r<?> serializer;
      if ((typeAdapter instanceof r)) {
        serializer = (r<?>)typeAdapter;
      } else {
        serializer = null;
      }
      this.d = serializer;
      k<?> deserializer;
      if ((typeAdapter instanceof k)) {
        deserializer = (k<?>)typeAdapter;
      } else {
        deserializer = null;
      }
      this.e = deserializer;
      com.google.gson.b.a_2.a((this.d != null) || (this.e != null));
      this.a = exactType;
      this.b = matchRawType;
      this.c = hierarchyType;
    }
    
    @Override
    public <T> t<T> a(f gson, com.google.gson.c.a_2<T> type)
    {
      boolean matches;
      // With an exact type, the requested type must equal it. With matchRawType set, the exact
      // type may instead equal the requested raw class. Without an exact type, hierarchyType must
      // be given and must be assignable from the requested raw class.
      if (this.a != null)
      {
        matches = this.a.equals(type);
        if ((!matches) && ((!this.b) || (this.a.b() != type.a()))) {
          return null;
        }
      }
      else
      {
        if (!this.c.isAssignableFrom(type.a())) {
          return null;
        }
      }
      return new l(this.d, this.e, gson, type, this);
    }
  }
}
