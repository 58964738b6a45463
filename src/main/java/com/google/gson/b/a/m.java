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
 * reflective (i.a_2) while the declared type's adapter is not.
 */
final class m<T>
  extends TypeAdapter<T>
{
  private final Gson a;
  private final TypeAdapter<T> b;
  private final Type c;
  
  m(Gson gson, TypeAdapter<T> delegate, Type type)
  {
    this.a = gson;
    this.b = delegate;
    this.c = type;
  }
  
  @Override
  public T read(JsonReader reader)
    throws IOException
  {
    return this.b.read(reader);
  }
  
  @Override
  public void write(JsonWriter writer, T value)
    throws IOException
  {
    TypeAdapter adapter = this.b;
    Type runtimeType = this.c;
    // Only a plain class (Object included) or a type variable is narrowed to the value's class.
    if ((value != null) && ((this.c instanceof Class) || (this.c instanceof TypeVariable))) {
      runtimeType = value.getClass();
    }
    if (runtimeType != this.c)
    {
      TypeAdapter runtimeAdapter = this.a.getAdapter(TypeToken.get(runtimeType));
      if ((!(runtimeAdapter instanceof i.a_2)) || (this.b instanceof i.a_2)) {
        adapter = runtimeAdapter;
      }
    }
    adapter.write(writer, value);
  }
}
