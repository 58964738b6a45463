package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Uses the given serializer or deserializer where present. Each missing direction falls back to a
 * delegate fetched on first use.
 */
public final class l<T>
  extends TypeAdapter<T>
{
  private final JsonSerializer<T> a;
  private final JsonDeserializer<T> b;
  private final Gson c;
  private final com.google.gson.reflect.TypeToken<T> d;
  private final TypeAdapterFactory e;
  private final l<T>.a_2 f = new a_2();
  private TypeAdapter<T> g;
  
  public l(JsonSerializer<T> serializer, JsonDeserializer<T> deserializer, Gson gson, com.google.gson.reflect.TypeToken<T> type, TypeAdapterFactory factory)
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
  private TypeAdapter<T> b()
  {
    TypeAdapter current = this.g;
    TypeAdapter delegate = current;
    if (current == null)
    {
      delegate = this.c.getDelegateAdapter(this.e, this.d);
      this.g = delegate;
    }
    return delegate;
  }
  
  /**
   * The factory matches only the exact given type, not its raw class or subclasses.
   */
  public static TypeAdapterFactory a(com.google.gson.reflect.TypeToken<?> type, Object typeAdapter)
  {
    return new b(typeAdapter, type, false, null);
  }
  
  @Override
  public T read(JsonReader reader)
    throws IOException
  {
    if (this.b == null) {
      return (T)b().read(reader);
    }
    // When a deserializer is present, the whole value is read first. If element.isJsonNull() is true, null
    // is returned without calling the deserializer.
    JsonElement element = com.google.gson.internal.Streams.parse(reader);
    if (element.isJsonNull()) {
      return null;
    }
    return (T)this.b.deserialize(element, this.d.getType(), this.f);
  }
  
  @Override
  public void write(JsonWriter writer, T value)
    throws IOException
  {
    if (this.a == null)
    {
      b().write(writer, value);
      return;
    }
    // A null value is written as JSON null without calling the serializer.
    if (value == null)
    {
      writer.nullValue();
      return;
    }
    com.google.gson.internal.Streams.write(this.a.serialize(value, this.d.getType(), this.f), writer);
  }
  
  private final class a_2
    implements JsonSerializationContext, JsonDeserializationContext
  {
    @Override
    public JsonElement serialize(Object src)
    {
      return l.this.c.toJsonTree(src);
    }
    
    @Override
    public JsonElement serialize(Object src, Type typeOfSrc)
    {
      return l.this.c.toJsonTree(src, typeOfSrc);
    }
    
    @Override
    public <R> R deserialize(JsonElement json, Type typeOfT)
    {
      return (R)l.this.c.fromJson(json, typeOfT);
    }
  }
  
  private static final class b
    implements TypeAdapterFactory
  {
    private final com.google.gson.reflect.TypeToken<?> a;
    private final boolean b;
    private final Class<?> c;
    private final JsonSerializer<?> d;
    private final JsonDeserializer<?> e;
    
    b(Object typeAdapter, com.google.gson.reflect.TypeToken<?> exactType, boolean matchRawType, Class<?> hierarchyType)
    {
      JsonSerializer<?> serializer;
      if ((typeAdapter instanceof JsonSerializer)) {
        serializer = (JsonSerializer<?>)typeAdapter;
      } else {
        serializer = null;
      }
      this.d = serializer;
      JsonDeserializer<?> deserializer;
      if ((typeAdapter instanceof JsonDeserializer)) {
        deserializer = (JsonDeserializer<?>)typeAdapter;
      } else {
        deserializer = null;
      }
      this.e = deserializer;
      com.google.gson.internal.$Gson$Preconditions.checkArgument((this.d != null) || (this.e != null));
      this.a = exactType;
      this.b = matchRawType;
      this.c = hierarchyType;
    }
    
    @Override
    public <T> TypeAdapter<T> create(Gson gson, com.google.gson.reflect.TypeToken<T> type)
    {
      boolean matches;
      // With an exact type, the requested type must equal it. With matchRawType set, the exact
      // type may instead equal the requested raw class. Without an exact type, hierarchyType must
      // be given and must be assignable from the requested raw class.
      if (this.a != null)
      {
        matches = this.a.equals(type);
        if ((!matches) && ((!this.b) || (this.a.getType() != type.getRawType()))) {
          return null;
        }
      }
      else
      {
        if (!this.c.isAssignableFrom(type.getRawType())) {
          return null;
        }
      }
      return new l(this.d, this.e, gson, type, this);
    }
  }
}
