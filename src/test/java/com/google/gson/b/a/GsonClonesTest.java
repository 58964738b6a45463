/*
 * Round-trips a small model through a ReflectiveTypeAdapterFactory that is built with this
 * package's JsonAdapterAnnotationReader. gson() registers that factory in front of Gson's built-in
 * adapters, but only for this test's nested classes. roundTripsModel checks alternate names, a
 * per-field serializer and deserializer, and fields of a runtime subclass on both reading and
 * writing. The other two tests expect two model errors to be refused with
 * IllegalArgumentException: two fields sharing one JSON name, and a @JsonAdapter naming a class of
 * the wrong kind.
 */
package com.google.gson.b.a;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.lang.reflect.Type;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** A caller round-trips a model through ReflectiveTypeAdapterFactory and the adapters it uses. */
public class GsonClonesTest
{
  static class Place
  {
    int id;
  }
  
  static class Hall extends Place
  {
    String floor;
  }
  
  static class Ticket
  {
    /**
     * Writing uses "label"; reading also accepts "number", which is what the input in
     * roundTripsModel uses.
     */
    @SerializedName(value = "label", alternate = {"number"})
    String label;
    /**
     * StateCase handles this field in both directions, so the stored value is lower case and the
     * JSON value is upper case.
     */
    @JsonAdapter(StateCase.class)
    String state;
    /**
     * Declared as Place, but roundTripsModel assigns a Hall and expects Hall's floor in the
     * output, so the fields written follow the value's runtime class.
     */
    Place place;
  }
  
  /** Reads the state in lower case and writes it in upper case, both through TreeTypeAdapter's context. */
  static class StateCase
    implements JsonSerializer<String>, JsonDeserializer<String>
  {
    @Override
    public JsonElement serialize(String src, Type type, JsonSerializationContext context)
    {
      // "called" goes out as "CALLED", written through the context as a plain string.
      return context.serialize(src.toUpperCase());
    }
    
    @Override
    public String deserialize(JsonElement json, Type type, JsonDeserializationContext context)
    {
      // The element is read as an ordinary String and then lower-cased, so "CALLED" becomes
      // "called".
      return context.<String>deserialize(json, String.class).toLowerCase();
    }
  }
  
  static class Clash
  {
    /**
     * Both fields map to the JSON name "label", which duplicateJsonNameThrows expects writing to
     * refuse.
     */
    @SerializedName("label")
    String name;
    String label;
  }
  
  static class NotAnAdapter
  {
    /**
     * Place implements none of JsonSerializer, JsonDeserializer, TypeAdapter or
     * TypeAdapterFactory, so jsonAdapterOfWrongKindThrows expects writing to fail.
     */
    @JsonAdapter(Place.class)
    String state;
  }
  
  private static Gson gson()
  {
    // Empty instance creators, Java field names kept as they are by IDENTITY, and Gson's default
    // exclusions.
    final ReflectiveTypeAdapterFactory reflective = new ReflectiveTypeAdapterFactory(new ConstructorConstructor(Collections.<Type, InstanceCreator<?>>emptyMap()),
        FieldNamingPolicy.IDENTITY, Excluder.DEFAULT, new JsonAdapterAnnotationReader());
    // The factory reflects any class it is asked for, so it gets this test's model classes only; Gson's
    // built-in adapters keep String, int and the rest.
    return new GsonBuilder().registerTypeAdapterFactory(new TypeAdapterFactory()
    {
      @Override
      public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
      {
        // Only classes nested in this test pass the check; returning null lets Gson fall through
        // to its next factory, so String and int keep Gson's own adapters.
        return type.getRawType().getEnclosingClass() == GsonClonesTest.class ? reflective.create(gson, type) : null;
      }
    }).create();
  }
  
  @Test
  public void roundTripsModel()
  {
    Gson gson = gson();
    // The input uses the alternate name "number" and an upper-case state, which the assertions
    // below expect as label "A12" and state "called".
    Ticket ticket = gson.fromJson("{\"number\":\"A12\",\"state\":\"CALLED\",\"place\":{\"id\":7}}", Ticket.class);
    assertEquals("A12", ticket.label);
    assertEquals("called", ticket.state);
    assertEquals(7, ticket.place.id);
    
    Hall hall = new Hall();
    hall.id = 8;
    hall.floor = "B2";
    ticket.place = hall;
    String json = gson.toJson(ticket);
    // main name only, state through the serializer, the Hall's own field before the inherited one
    assertEquals("{\"label\":\"A12\",\"state\":\"CALLED\",\"place\":{\"floor\":\"B2\",\"id\":8}}", json);
    
    Ticket back = gson.fromJson(json, Ticket.class);
    assertEquals("A12", back.label);
    assertEquals("called", back.state);
    assertEquals(8, back.place.id);
  }
  
  @Test
  public void duplicateJsonNameThrows()
  {
    // Each test builds its own Gson, so a failure here is raised while the first adapter for Clash
    // is being created.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> gson().toJson(new Clash()));
    assertTrue(e.getMessage(), e.getMessage().contains("multiple JSON fields named label"));
  }
  
  @Test
  public void jsonAdapterOfWrongKindThrows()
  {
    assertThrows(IllegalArgumentException.class, () -> gson().toJson(new NotAnAdapter()));
  }
}
