package com.google.gson.b.a;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.t;
import com.google.gson.u;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * For each field that is read or written, binds one or more JSON names to a handler. The map keeps
 * insertion order, so subclass fields come before superclass fields, and objects are written in
 * that order.
 */
public final class i
  implements u
{
  private final com.google.gson.b.c a;
  private final com.google.gson.e b_3;
  private final com.google.gson.b.d c;
  private final d d;
  
  public i(com.google.gson.b.c constructors, com.google.gson.e namingStrategy, com.google.gson.b.d excluder, d annotationAdapters)
  {
    this.a = constructors;
    this.b_3 = namingStrategy;
    this.c = excluder;
    this.d = annotationAdapters;
  }
  
  public boolean a(Field field, boolean serialize)
  {
    return a(field, serialize, this.c);
  }
  
  /**
   * A field is kept for one direction only when neither its declared type nor the field itself is
   * excluded for that direction.
   */
  static boolean a(Field field, boolean serialize, com.google.gson.b.d excluder)
  {
    return (!excluder.a(field.getType(), serialize)) && (!excluder.a(field, serialize));
  }
  
  /**
   * Without the annotation, one name comes from the naming strategy. With it, the primary name
   * comes first and the alternates follow in their given order. For example, name "id" with
   * alternates {"uid","ID"} gives ["id","uid","ID"].
   */
  private List<String> a(Field field)
  {
    com.google.gson.a.c annotation = field.getAnnotation(com.google.gson.a.c.class);
    if (annotation == null) {
      return Collections.singletonList(this.b_3.a(field));
    }
    String name = annotation.a();
    String[] alternates = annotation.b();
    if (alternates.length == 0) {
      return Collections.singletonList(name);
    }
    List<String> names = new ArrayList<String>(alternates.length + 1);
    names.add(name);
    int count = alternates.length;
    int index = 0;
    while (index < count)
    {
      String alternate = alternates[index];
      names.add(alternate);
      index += 1;
    }
    return names;
  }
  
  @Override
  public <T> t<T> a(com.google.gson.f gson, com.google.gson.c.a_2<T> type)
  {
    Class<? super T> rawType = type.a();
    // Primitive raw types are not assignable to Object, so this factory returns null for them.
    if (!Object.class.isAssignableFrom(rawType)) {
      return null;
    }
    com.google.gson.b.h<T> constructor = this.a.a(type);
    return new a_2<T>(constructor, a(gson, type, rawType));
  }
  
  /**
   * Builds the handler for one field under one name. An adapter taken from the field's annotation
   * wins over the one looked up from gson.
   */
  private b a(final com.google.gson.f gson, final Field field, String name, final com.google.gson.c.a_2<?> fieldType, final boolean serialize, boolean deserialize)
  {
    final boolean isPrimitive = com.google.gson.b.i.a((Type) fieldType.a());
    boolean annotated = false;
    com.google.gson.a.b annotation = field.getAnnotation(com.google.gson.a.b.class);
    t mapped;
    if (annotation != null) {
      mapped = this.d.a(this.a, gson, fieldType, annotation);
    } else {
      mapped = null;
    }
    if (mapped != null) {
      annotated = true;
    }
    t adapter = mapped;
    if (mapped == null) {
      adapter = gson.a(fieldType);
    }
    final boolean jsonAdapterPresent = annotated;
    final t typeAdapter = adapter;
    return new b(name, serialize, deserialize)
    {
      @Override
      void a(JsonWriter writer, Object value)
        throws IOException, IllegalAccessException
      {
        Object fieldValue = field.get(value);
        // An annotation adapter writes the value directly. Otherwise the write goes through m with
        // the field's declared Type.
        if (jsonAdapterPresent)
        {
          typeAdapter.a(writer, fieldValue);
          return;
        }
        new m(gson, typeAdapter, fieldType.b()).a(writer, fieldValue);
      }
      
      @Override
      void a(JsonReader reader, Object value)
        throws IOException, IllegalAccessException
      {
        Object fieldValue = typeAdapter.b(reader);
        // primitives keep their default value when the JSON holds null
        if ((fieldValue != null) || (!isPrimitive)) {
          field.set(value, fieldValue);
        }
      }
      
      @Override
      public boolean a(Object value)
        throws IOException, IllegalAccessException
      {
        // Handlers built for alternate names have serialize false, so they are never written.
        if (!serialize) {
          return false;
        }
        // a field referring to its own object is not written
        return field.get(value) != value;
      }
    };
  }
  
  private Map<String, b> a(com.google.gson.f gson, com.google.gson.c.a_2<?> type, Class<?> raw)
  {
    Map<String, b> result = new LinkedHashMap<String, b>();
    // Interfaces get an empty map, so they read and write as an empty object.
    if (raw.isInterface()) {
      return result;
    }
    // This is captured before the loop reassigns type, so the error message names the requested
    // type rather than a superclass.
    Type declaredType = type.b();
    // Walks from raw up the superclass chain and stops before Object. type is advanced at the end
    // of each pass.
    for (Class<?> current = raw; current != Object.class; current = type.a())
    {
      Field[] fields = current.getDeclaredFields();
      int fieldCount = fields.length;
      int fieldIndex = 0;
      while (fieldIndex < fieldCount)
      {
        Field field = fields[fieldIndex];
        boolean serialize = a(field, true);
        boolean deserialize = a(field, false);
        if ((serialize) || (deserialize))
        {
          // This lets get and set reach private fields.
          field.setAccessible(true);
          Type fieldType = com.google.gson.b.b.a(type.b(), current, field.getGenericType());
          List<String> names = a(field);
          int nameCount = names.size();
          b previous = null;
          int nameIndex = 0;
          while (nameIndex < nameCount)
          {
            String name = names.get(nameIndex);
            // only the primary name is used when writing
            if (nameIndex != 0) {
              serialize = false;
            }
            // replaced is the earlier handler for this name, if any. Once a clash is seen,
            // previous keeps it through the remaining names.
            b replaced = result.put(name, a(gson, field, name, com.google.gson.c.a_2.a(fieldType), serialize, deserialize));
            if (previous != null) {
              replaced = previous;
            }
            nameIndex += 1;
            previous = replaced;
          }
          // The clash can come from an earlier field, a superclass field, or a name repeated in
          // the annotation itself.
          if (previous != null) {
            throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named " + previous.h);
          }
        }
        fieldIndex += 1;
      }
      // type becomes the superclass's generic type, passed through com.google.gson.b.b.a with the
      // current type. The next raw class is taken from it.
      type = com.google.gson.c.a_2.a(com.google.gson.b.b.a(type.b(), current, current.getGenericSuperclass()));
    }
    return result;
  }
  
  public static final class a_2<T>
    extends t<T>
  {
    private final com.google.gson.b.h<T> a;
    private final Map<String, i.b> b;
    
    a_2(com.google.gson.b.h<T> constructor, Map<String, i.b> boundFields)
    {
      this.a = constructor;
      this.b = boundFields;
    }
    
    @Override
    public T b(JsonReader reader)
      throws IOException
    {
      // JSON null returns null without creating an instance.
      if (reader.peek() == JsonToken.NULL)
      {
        reader.nextNull();
        return null;
      }
      // The instance is created before any names are read. Unknown names, and names whose handler
      // is not read-enabled, are skipped, so those fields keep their constructed values.
      Object instance = this.a.a();
      try
      {
        reader.beginObject();
        while (reader.hasNext())
        {
          String name = reader.nextName();
          i.b boundField = this.b.get(name);
          if ((boundField != null) && (boundField.j)) {
            boundField.a(reader, instance);
          } else {
            reader.skipValue();
          }
        }
      }
      catch (IllegalStateException e)
      {
        // Reader state errors are reported as JsonSyntaxException.
        throw new JsonSyntaxException(e);
      }
      catch (IllegalAccessException e)
      {
        // Every bound field was made accessible, so this is not expected here.
        throw new AssertionError(e);
      }
      reader.endObject();
      return (T)instance;
    }
    
    @Override
    public void a(JsonWriter writer, T value)
      throws IOException
    {
      if (value == null)
      {
        writer.nullValue();
        return;
      }
      writer.beginObject();
      try
      {
        Iterator<i.b> iterator = this.b.values().iterator();
        while (iterator.hasNext())
        {
          i.b boundField = iterator.next();
          // This excludes alternate names, fields not written, and fields that refer to their own
          // object.
          if (boundField.a(value))
          {
            writer.name(boundField.h);
            boundField.a(writer, value);
          }
        }
        writer.endObject();
        return;
      }
      catch (IllegalAccessException e)
      {
        throw new AssertionError(e);
      }
    }
  }
  
  /**
   * Handler for one field under one JSON name. h is the name, i the write flag and j the read
   * flag.
   */
  static abstract class b
  {
    final String h;
    final boolean i;
    final boolean j;
    
    protected b(String name, boolean serialized, boolean deserialized)
    {
      this.h = name;
      this.i = serialized;
      this.j = deserialized;
    }
    
    abstract void a(JsonReader reader, Object value)
      throws IOException, IllegalAccessException;
    
    abstract void a(JsonWriter writer, Object value)
      throws IOException, IllegalAccessException;
    
    abstract boolean a(Object value)
      throws IOException, IllegalAccessException;
  }
}
