/*
 * Adapts a JsonSerializer and/or JsonDeserializer to Gson's streaming TypeAdapter by going through
 * a JsonElement tree: reading parses the whole value and hands it to the deserializer, and writing
 * writes the serializer's tree. A missing half falls back to a delegate adapter that Gson looks up
 * lazily past the skipPast factory. GsonContext sends nested calls back into the same Gson
 * instance. SingleTypeFactory decides which types get such an adapter, either by exact or raw type
 * or by class hierarchy.
 */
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

public final class TreeTypeAdapter<T>
  extends TypeAdapter<T>
{
  private final JsonSerializer<T> serializer;
  private final JsonDeserializer<T> deserializer;
  private final Gson gson;
  private final com.google.gson.reflect.TypeToken<T> typeToken;
  /**
   * Given to getDelegateAdapter so the lookup returns the adapter Gson would choose after this
   * factory, not this adapter again.
   */
  private final TypeAdapterFactory skipPast;
  private final TreeTypeAdapter<T>.GsonContext context = new GsonContext();
  /**
   * Null until delegate() first runs; filled only when one of the serializer or deserializer is
   * missing and that direction is used.
   */
  private TypeAdapter<T> delegate;
  
  public TreeTypeAdapter(JsonSerializer<T> serializer, JsonDeserializer<T> deserializer, Gson gson, com.google.gson.reflect.TypeToken<T> type, TypeAdapterFactory factory)
  {
    this.serializer = serializer;
    this.deserializer = deserializer;
    this.gson = gson;
    this.typeToken = type;
    this.skipPast = factory;
  }
  
  /**
   * Looked up from gson with factory skipPast and type typeToken, then kept in delegate for later
   * calls.
   */
  private TypeAdapter<T> delegate()
  {
    TypeAdapter delegate = this.delegate;
    if (delegate == null)
    {
      delegate = this.gson.getDelegateAdapter(this.skipPast, this.typeToken);
      this.delegate = delegate;
    }
    return delegate;
  }
  
  /**
   * matchRawType false and hierarchyType null, so the factory answers only a type equal to the
   * given token.
   */
  public static TypeAdapterFactory newFactory(com.google.gson.reflect.TypeToken<?> type, Object typeAdapter)
  {
    return new SingleTypeFactory(typeAdapter, type, false, null);
  }
  
  @Override
  public T read(JsonReader reader)
    throws IOException
  {
    // With no deserializer, for example a serializer-only registration, reading goes to the
    // delegate unchanged.
    if (this.deserializer == null) {
      return (T)delegate().read(reader);
    }
    // When a deserializer is present, the whole value is read first. If element.isJsonNull() is true, null
    // is returned without calling the deserializer.
    JsonElement element = com.google.gson.internal.Streams.parse(reader);
    if (element.isJsonNull()) {
      return null;
    }
    // The deserializer receives the declared Type from typeToken, and context lets it deserialize
    // nested values through Gson.
    return (T)this.deserializer.deserialize(element, this.typeToken.getType(), this.context);
  }
  
  @Override
  public void write(JsonWriter writer, T value)
    throws IOException
  {
    if (this.serializer == null)
    {
      // The delegate also handles a null value here.
      delegate().write(writer, value);
      return;
    }
    // A null is written as JSON null without calling the serializer, which matches read returning
    // null for JSON null.
    if (value == null)
    {
      writer.nullValue();
      return;
    }
    com.google.gson.internal.Streams.write(this.serializer.serialize(value, this.typeToken.getType(), this.context), writer);
  }
  
  /**
   * Each call goes to the whole Gson instance, so nested values use whatever adapters that Gson
   * has registered.
   */
  private final class GsonContext
    implements JsonSerializationContext, JsonDeserializationContext
  {
    @Override
    public JsonElement serialize(Object src)
    {
      return TreeTypeAdapter.this.gson.toJsonTree(src);
    }
    
    @Override
    public JsonElement serialize(Object src, Type typeOfSrc)
    {
      return TreeTypeAdapter.this.gson.toJsonTree(src, typeOfSrc);
    }
    
    @Override
    public <R> R deserialize(JsonElement json, Type typeOfT)
    {
      return (R)TreeTypeAdapter.this.gson.fromJson(json, typeOfT);
    }
  }
  
  private static final class SingleTypeFactory
    implements TypeAdapterFactory
  {
    private final com.google.gson.reflect.TypeToken<?> exactType;
    private final boolean matchRawType;
    private final Class<?> hierarchyType;
    private final JsonSerializer<?> serializer;
    private final JsonDeserializer<?> deserializer;
    
    SingleTypeFactory(Object typeAdapter, com.google.gson.reflect.TypeToken<?> exactType, boolean matchRawType, Class<?> hierarchyType)
    {
      JsonSerializer<?> serializer;
      if ((typeAdapter instanceof JsonSerializer)) {
        serializer = (JsonSerializer<?>)typeAdapter;
      } else {
        serializer = null;
      }
      this.serializer = serializer;
      JsonDeserializer<?> deserializer;
      if ((typeAdapter instanceof JsonDeserializer)) {
        deserializer = (JsonDeserializer<?>)typeAdapter;
      } else {
        deserializer = null;
      }
      this.deserializer = deserializer;
      // Throws IllegalArgumentException when typeAdapter implements neither interface.
      com.google.gson.internal.$Gson$Preconditions.checkArgument((this.serializer != null) || (this.deserializer != null));
      this.exactType = exactType;
      this.matchRawType = matchRawType;
      this.hierarchyType = hierarchyType;
    }
    
    @Override
    public <T> TypeAdapter<T> create(Gson gson, com.google.gson.reflect.TypeToken<T> type)
    {
      boolean matches;
      if (this.exactType != null)
      {
        matches = this.exactType.equals(type);
        // For a token not equal to exactType, a raw match is accepted only when matchRawType is
        // true and exactType is a bare Class. For example, exactType Foo.class and a request for
        // Foo<Bar> match because the raw type is Foo.class.
        if ((!matches) && ((!this.matchRawType) || (this.exactType.getType() != type.getRawType()))) {
          return null;
        }
      }
      else
      {
        // Without exactType, hierarchyType decides. For example, hierarchy Number and a request
        // for Integer match because Integer is assignable to Number.
        if (!this.hierarchyType.isAssignableFrom(type.getRawType())) {
          return null;
        }
      }
      // Passing this as skipPast means the new adapter's delegate is the next adapter after this
      // factory.
      return new TreeTypeAdapter(this.serializer, this.deserializer, gson, type, this);
    }
  }
}
