package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.reflect.TypeToken;

/**
 * Turns a field's JsonAdapter annotation into the adapter it names: a TypeAdapter as is, a
 * TypeAdapterFactory's adapter for the field's type, or a JsonSerializer and/or JsonDeserializer
 * wrapped in TreeTypeAdapter.
 */
public final class JsonAdapterAnnotationReader
{
  /**
   * Returns null when a named factory does not handle the type.
   */
  TypeAdapter<?> getTypeAdapter(ConstructorConstructor constructors, Gson gson, TypeToken<?> type, JsonAdapter annotation)
  {
    Object instance = constructors.get(TypeToken.get(annotation.value())).construct();
    TypeAdapter<?> adapter;
    if (instance instanceof TypeAdapter) {
      adapter = (TypeAdapter<?>)instance;
    } else if (instance instanceof TypeAdapterFactory) {
      adapter = ((TypeAdapterFactory)instance).create(gson, type);
    } else if ((instance instanceof JsonSerializer) || (instance instanceof JsonDeserializer)) {
      JsonSerializer<?> serializer = (instance instanceof JsonSerializer) ? (JsonSerializer<?>)instance : null;
      JsonDeserializer<?> deserializer = (instance instanceof JsonDeserializer) ? (JsonDeserializer<?>)instance : null;
      adapter = new TreeTypeAdapter(serializer, deserializer, gson, type, null);
    } else {
      throw new IllegalArgumentException("@JsonAdapter on a field of type " + type + " names " + instance.getClass().getName()
          + ", which is none of TypeAdapter, TypeAdapterFactory, JsonSerializer, JsonDeserializer");
    }
    if ((adapter != null) && (annotation.nullSafe())) {
      adapter = adapter.nullSafe();
    }
    return adapter;
  }
}
