/*
 * Builds Gson type adapters that turn an object into a JSON object field by field through
 * reflection, and back. create walks the class and each superclass up to Object and keeps fields
 * the Excluder lets through in at least one direction. Each kept field is wrapped, once per JSON
 * name, in a BoundField stored in an insertion-ordered map keyed by name. Adapter reads by looking
 * up each incoming name in that map and writes by iterating the map in order. A BoundField uses
 * the field's @JsonAdapter adapter when one resolves, otherwise the adapter Gson supplies for the
 * field's resolved type.
 */
package com.google.gson.b.a;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReflectiveTypeAdapterFactory
  implements TypeAdapterFactory
{
  private final com.google.gson.internal.ConstructorConstructor constructorConstructor;
  private final com.google.gson.FieldNamingStrategy fieldNamingStrategy;
  private final com.google.gson.internal.Excluder excluder;
  private final JsonAdapterAnnotationReader jsonAdapterReader;
  
  public ReflectiveTypeAdapterFactory(com.google.gson.internal.ConstructorConstructor constructors, com.google.gson.FieldNamingStrategy namingStrategy, com.google.gson.internal.Excluder excluder, JsonAdapterAnnotationReader annotationAdapters)
  {
    this.constructorConstructor = constructors;
    this.fieldNamingStrategy = namingStrategy;
    this.excluder = excluder;
    this.jsonAdapterReader = annotationAdapters;
  }
  
  /**
   * A field is kept in one direction only if neither its declared type nor the field itself is
   * excluded; serialize picks which direction the Excluder checks.
   */
  public boolean includeField(Field field, boolean serialize)
  {
    return includeField(field, serialize, this.excluder);
  }
  
  static boolean includeField(Field field, boolean serialize, com.google.gson.internal.Excluder excluder)
  {
    return (!excluder.excludeClass(field.getType(), serialize)) && (!excluder.excludeField(field, serialize));
  }
  
  /**
   * Returns the primary JSON name first, then the alternates in declared order; for example value
   * "id" with alternates "ID" and "uid" gives [id, ID, uid]. The list is never empty.
   */
  private List<String> getFieldNames(Field field)
  {
    com.google.gson.annotations.SerializedName annotation = field.getAnnotation(com.google.gson.annotations.SerializedName.class);
    if (annotation == null) {
      return Collections.singletonList(this.fieldNamingStrategy.translateName(field));
    }
    String name = annotation.value();
    String[] alternates = annotation.alternate();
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
  public <T> TypeAdapter<T> create(com.google.gson.Gson gson, com.google.gson.reflect.TypeToken<T> type)
  {
    Class<? super T> rawType = type.getRawType();
    // Primitive classes such as int.class are not assignable to Object, so null is returned and
    // Gson tries its other factories.
    if (!Object.class.isAssignableFrom(rawType)) {
      return null;
    }
    com.google.gson.internal.ObjectConstructor<T> constructor = this.constructorConstructor.get(type);
    // Fields are collected once here, when the adapter is built, not on every read or write.
    return new Adapter<T>(constructor, getBoundFields(gson, type, rawType));
  }
  
  private BoundField createBoundField(final com.google.gson.Gson gson, final Field field, String name, final com.google.gson.reflect.TypeToken<?> fieldType, final boolean serialize, boolean deserialize)
  {
    // Primitives.isPrimitive is true for int.class and the other primitive classes but not for
    // wrappers such as Integer, so an Integer field can still be set to null on read.
    final boolean isPrimitive = com.google.gson.internal.Primitives.isPrimitive((Type) fieldType.getRawType());
    boolean annotated = false;
    com.google.gson.annotations.JsonAdapter annotation = field.getAnnotation(com.google.gson.annotations.JsonAdapter.class);
    TypeAdapter mapped;
    if (annotation != null) {
      // A @JsonAdapter annotation may still resolve to null, in which case the field falls back to
      // Gson's own adapter below.
      mapped = this.jsonAdapterReader.getTypeAdapter(this.constructorConstructor, gson, fieldType, annotation);
    } else {
      mapped = null;
    }
    if (mapped != null) {
      annotated = true;
    }
    TypeAdapter adapter = mapped;
    if (mapped == null) {
      adapter = gson.getAdapter(fieldType);
    }
    final boolean jsonAdapterPresent = annotated;
    final TypeAdapter typeAdapter = adapter;
    return new BoundField(name, serialize, deserialize)
    {
      @Override
      void write(JsonWriter writer, Object value)
        throws IOException, IllegalAccessException
      {
        Object fieldValue = field.get(value);
        // An annotation adapter writes the value directly. Otherwise the write goes through
        // TypeAdapterRuntimeTypeWrapper with the field's declared Type.
        if (jsonAdapterPresent)
        {
          typeAdapter.write(writer, fieldValue);
          return;
        }
        new TypeAdapterRuntimeTypeWrapper(gson, typeAdapter, fieldType.getType()).write(writer, fieldValue);
      }
      
      @Override
      void read(JsonReader reader, Object value)
        throws IOException, IllegalAccessException
      {
        Object fieldValue = typeAdapter.read(reader);
        // primitives keep their default value when the JSON holds null
        if ((fieldValue != null) || (!isPrimitive)) {
          field.set(value, fieldValue);
        }
      }
      
      @Override
      public boolean writeField(Object value)
        throws IOException, IllegalAccessException
      {
        // Fields excluded for serialization, and every alternate name, were built with serialize
        // false and so are never written.
        if (!serialize) {
          return false;
        }
        // a field referring to its own object is not written
        return field.get(value) != value;
      }
    };
  }
  
  private Map<String, BoundField> getBoundFields(com.google.gson.Gson gson, com.google.gson.reflect.TypeToken<?> type, Class<?> raw)
  {
    Map<String, BoundField> result = new LinkedHashMap<String, BoundField>();
    // With an empty map, the adapter reads any JSON object into a fresh instance by skipping every
    // value, and writes {}.
    if (raw.isInterface()) {
      return result;
    }
    Type declaredType = type.getType();
    // Walks from raw up the superclass chain, so subclass fields are inserted first and come first
    // when writing. The loop stops at Object, whose fields are never bound.
    for (Class<?> current = raw; current != Object.class; current = type.getRawType())
    {
      Field[] fields = current.getDeclaredFields();
      int fieldCount = fields.length;
      int fieldIndex = 0;
      while (fieldIndex < fieldCount)
      {
        Field field = fields[fieldIndex];
        // Each field is tested twice; one included direction is enough to bind it, and both flags
        // are carried into every BoundField.
        boolean serialize = includeField(field, true);
        boolean deserialize = includeField(field, false);
        if ((serialize) || (deserialize))
        {
          // Lets private fields be read and set; Adapter turns any IllegalAccessException that
          // still occurs into an AssertionError.
          field.setAccessible(true);
          // Resolves type variables against the current type; for example field T item in Box<T>,
          // seen through Box<String>, resolves to String.
          Type fieldType = com.google.gson.internal.$Gson$Types.resolve(type.getType(), current, field.getGenericType());
          List<String> names = getFieldNames(field);
          int nameCount = names.size();
          BoundField previous = null;
          int nameIndex = 0;
          while (nameIndex < nameCount)
          {
            String name = names.get(nameIndex);
            // only the primary name is used when writing
            if (nameIndex != 0) {
              serialize = false;
            }
            // put returns the BoundField already stored under this name, if any: from another
            // field of this class, from a subclass, or from an earlier name of this same field.
            BoundField replaced = result.put(name, createBoundField(gson, field, name, com.google.gson.reflect.TypeToken.get(fieldType), serialize, deserialize));
            // previous keeps the first displaced BoundField across all names of this field, so a
            // later null from put does not hide an earlier clash.
            if (previous != null) {
              replaced = previous;
            }
            nameIndex += 1;
            previous = replaced;
          }
          // Any clash is fatal: two fields, including a subclass field and an inherited one,
          // cannot share a JSON name or alternate.
          if (previous != null) {
            throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named " + previous.name);
          }
        }
        fieldIndex += 1;
      }
      // type becomes the superclass's generic type, passed through $Gson$Types.resolve with the
      // current type. The next raw class is taken from it.
      type = com.google.gson.reflect.TypeToken.get(com.google.gson.internal.$Gson$Types.resolve(type.getType(), current, current.getGenericSuperclass()));
    }
    return result;
  }
  
  public static final class Adapter<T>
    extends TypeAdapter<T>
  {
    private final com.google.gson.internal.ObjectConstructor<T> constructor;
    private final Map<String, BoundField> boundFields;
    
    Adapter(com.google.gson.internal.ObjectConstructor<T> constructor, Map<String, BoundField> boundFields)
    {
      this.constructor = constructor;
      this.boundFields = boundFields;
    }
    
    @Override
    public T read(JsonReader reader)
      throws IOException
    {
      // A JSON null yields null without calling the constructor.
      if (reader.peek() == JsonToken.NULL)
      {
        reader.nextNull();
        return null;
      }
      // The instance is created before beginObject, so a non-object value such as a string fails
      // afterwards with IllegalStateException, rethrown as JsonSyntaxException.
      Object instance = this.constructor.construct();
      try
      {
        reader.beginObject();
        while (reader.hasNext())
        {
          String name = reader.nextName();
          // Unknown names, and names bound only for writing, are skipped with skipValue. A name
          // repeated in the JSON is read again, and the later value overwrites the earlier one.
          BoundField boundField = this.boundFields.get(name);
          if ((boundField != null) && (boundField.deserialized)) {
            boundField.read(reader, instance);
          } else {
            reader.skipValue();
          }
        }
      }
      catch (IllegalStateException e)
      {
        throw new JsonSyntaxException(e);
      }
      catch (IllegalAccessException e)
      {
        // setAccessible(true) was called on every bound field, so this exception is treated as
        // impossible.
        throw new AssertionError(e);
      }
      reader.endObject();
      return (T)instance;
    }
    
    @Override
    public void write(JsonWriter writer, T value)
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
        // Iteration follows insertion order from getBoundFields, so the output lists subclass
        // fields before inherited ones.
        Iterator<BoundField> iterator = this.boundFields.values().iterator();
        while (iterator.hasNext())
        {
          BoundField boundField = iterator.next();
          // writeField filters out entries not meant for writing before the name is emitted, so no
          // name is written without a value.
          if (boundField.writeField(value))
          {
            writer.name(boundField.name);
            boundField.write(writer, value);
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
   * Handler for one field under one JSON name.
   */
  static abstract class BoundField
  {
    /**
     * JSON key this entry matches on read and emits on write.
     */
    final String name;
    final boolean serialized;
    /**
     * Adapter.read consults this flag; writing relies on writeField instead.
     */
    final boolean deserialized;
    
    protected BoundField(String name, boolean serialized, boolean deserialized)
    {
      this.name = name;
      this.serialized = serialized;
      this.deserialized = deserialized;
    }
    
    /**
     * Reads the next JSON value and stores it into the field of value, the object being filled.
     */
    abstract void read(JsonReader reader, Object value)
      throws IOException, IllegalAccessException;
    
    abstract void write(JsonWriter writer, Object value)
      throws IOException, IllegalAccessException;
    
    /**
     * Decides whether write should be called for value; it must be checked before the name is
     * written.
     */
    abstract boolean writeField(Object value)
      throws IOException, IllegalAccessException;
  }
}
