package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Wraps the adapter of a field's declared type. When writing, a value whose runtime class is more
 * specific than the declared type is written with the runtime class's adapter, unless that one is
 * reflective (ReflectiveTypeAdapterFactory.Adapter) while the declared type's adapter is not.
 */
final class TypeAdapterRuntimeTypeWrapper<T>
  extends TypeAdapter<T>
{
  private final Gson context;
  private final TypeAdapter<T> delegate;
  private final Type type;
  
  TypeAdapterRuntimeTypeWrapper(Gson gson, TypeAdapter<T> delegate, Type type)
  {
    this.context = gson;
    this.delegate = delegate;
    this.type = type;
  }
  
  @Override
  public T read(JsonReader reader)
    throws IOException
  {
    return this.delegate.read(reader);
  }
  
  @Override
  public void write(JsonWriter writer, T value)
    throws IOException
  {
    TypeAdapter adapter = this.delegate;
    Type runtimeType = this.type;
    // Only a plain class (Object included) or a type variable is narrowed to the value's class.
    if ((value != null) && ((this.type instanceof Class) || (this.type instanceof TypeVariable))) {
      runtimeType = value.getClass();
    }
    if (runtimeType != this.type)
    {
      TypeAdapter runtimeAdapter = this.context.getAdapter(TypeToken.get(runtimeType));
      if ((!(runtimeAdapter instanceof ReflectiveTypeAdapterFactory.Adapter)) || (this.delegate instanceof ReflectiveTypeAdapterFactory.Adapter)) {
        adapter = runtimeAdapter;
      }
    }
    adapter.write(writer, value);
  }
}
