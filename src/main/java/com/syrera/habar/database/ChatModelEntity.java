/*
 * Defines a chat record that requery can persist and Android can pass between components as a
 * Parcelable. Each column is described by a static attribute that pairs a field accessor with an
 * accessor for that field's PropertyState. $TYPE gathers all thirteen attributes together with a
 * factory and a proxy lookup. Every public getter and setter goes through the per-instance
 * EntityProxy instead of touching fields directly. Equality, hashing, toString and parceling are
 * also handed to the proxy or to an EntityParceler built from $TYPE, so the static metadata must
 * be complete before any instance is used.
 */
package com.syrera.habar.database;

import android.databinding.BaseObservable;
import android.os.Parcel;
import android.os.Parcelable;

import com.syrera.habar.database.converters.IntegerListConverter;

import io.requery.Persistable;
import io.requery.android.EntityParceler;
import io.requery.meta.AttributeBuilder;
import io.requery.meta.AttributeDelegate;
import io.requery.meta.Type;
import io.requery.meta.TypeBuilder;
import io.requery.proxy.EntityProxy;
import io.requery.proxy.IntProperty;
import io.requery.proxy.Property;
import io.requery.proxy.PropertyState;
import io.requery.util.function.Function;
import io.requery.util.function.Supplier;

import java.util.Date;
import java.util.List;

/**
 * Implements ChatModel so callers can depend on the interface. The private fields below are
 * reached only through the attribute accessors and the proxy, never by the public methods
 * themselves.
 */
public class ChatModelEntity extends BaseObservable implements ChatModel, Persistable, Parcelable {
  /**
   * The only attribute marked as key. It is not generated, so its value is whatever setChatId last
   * received. It is also marked nullable, so nothing in this declaration forces a value before a
   * write.
   */
  public static final AttributeDelegate<ChatModelEntity, String> CHAT_ID = new AttributeDelegate<>(new AttributeBuilder("chatId", String.class).setProperty(new Property<ChatModelEntity, String>() {
    @Override
    public String get(ChatModelEntity object) {
      return object.chatId;
    }

    @Override
    public void set(ChatModelEntity object, String value) {
      object.chatId = value;
    }
  }).setPropertyName("getChatId").setPropertyState(new Property<ChatModelEntity, PropertyState>() {
    @Override
    public PropertyState get(ChatModelEntity object) {
      return object.$chatId_state;
    }

    @Override
    public void set(ChatModelEntity object, PropertyState value) {
      object.$chatId_state = value;
    }
  }).setKey(true).setGenerated(false).setReadOnly(false).setLazy(false).setNullable(true).setUnique(false).build());

  /**
   * The only attribute with a converter: IntegerListConverter maps the List<Integer> to a single
   * stored value. Changing that converter changes how existing stored occupant lists are read
   * back. The raw List.class is used because a class literal cannot carry the element type.
   */
  public static final AttributeDelegate<ChatModelEntity, List<Integer>> OCCUPANTS = new AttributeDelegate<>(new AttributeBuilder("occupants", List.class).setProperty(new Property<ChatModelEntity, List<Integer>>() {
    @Override
    public List<Integer> get(ChatModelEntity object) {
      return object.occupants;
    }

    @Override
    public void set(ChatModelEntity object, List<Integer> value) {
      object.occupants = value;
    }
  }).setPropertyName("getOccupants").setPropertyState(new Property<ChatModelEntity, PropertyState>() {
    @Override
    public PropertyState get(ChatModelEntity object) {
      return object.$occupants_state;
    }

    @Override
    public void set(ChatModelEntity object, PropertyState value) {
      object.$occupants_state = value;
    }
  }).setGenerated(false).setReadOnly(false).setLazy(false).setNullable(true).setUnique(false).setConverter(new IntegerListConverter()).build());

  /**
   * A plain nullable Date column with no converter. It follows the same accessor and state pattern
   * as the string attributes.
   */
  public static final AttributeDelegate<ChatModelEntity, Date> CREATED_AT = new AttributeDelegate<>(new AttributeBuilder("createdAt", Date.class).setProperty(new Property<ChatModelEntity, Date>() {
    @Override
    public Date get(ChatModelEntity object) {
      return object.createdAt;
    }

    @Override
    public void set(ChatModelEntity object, Date value) {
      object.createdAt = value;
    }
  }).setPropertyName("getCreatedAt").setPropertyState(new Property<ChatModelEntity, PropertyState>() {
    @Override
    public PropertyState get(ChatModelEntity object) {
      return object.$createdAt_state;
    }

    @Override
    public void set(ChatModelEntity object, PropertyState value) {
      object.$createdAt_state = value;
    }
  }).setGenerated(false).setReadOnly(false).setLazy(false).setNullable(true).setUnique(false).build());

  /**
   * A nullable string column that is read and written only through getName and setName via the
   * proxy.
   */
  public static final AttributeDelegate<ChatModelEntity, String> NAME = new AttributeDelegate<>(new AttributeBuilder("name", String.class).setProperty(new Property<ChatModelEntity, String>() {
    @Override
    public String get(ChatModelEntity object) {
      return object.name;
    }

    @Override
    public void set(ChatModelEntity object, String value) {
      object.name = value;
    }
  }).setPropertyName("getName").setPropertyState(new Property<ChatModelEntity, PropertyState>() {
    @Override
    public PropertyState get(ChatModelEntity object) {
      return object.$name_state;
    }

    @Override
    public void set(ChatModelEntity object, PropertyState value) {
      object.$name_state = value;
    }
  }).setGenerated(false).setReadOnly(false).setLazy(false).setNullable(true).setUnique(false).build());

  public static final AttributeDelegate<ChatModelEntity, String> ROOM_JID = new AttributeDelegate<>(new AttributeBuilder("roomJid", String.class).setProperty(new Property<ChatModelEntity, String>() {
    @Override
    public String get(ChatModelEntity object) {
      return object.roomJid;
    }

    @Override
    public void set(ChatModelEntity object, String value) {
      object.roomJid = value;
    }
  }).setPropertyName("getRoomJid").setPropertyState(new Property<ChatModelEntity, PropertyState>() {
    @Override
    public PropertyState get(ChatModelEntity object) {
      return object.$roomJid_state;
    }

    @Override
    public void set(ChatModelEntity object, PropertyState value) {
      object.$roomJid_state = value;
    }
  }).setGenerated(false).setReadOnly(false).setLazy(false).setNullable(true).setUnique(false).build());

  /**
   * Declared with int.class and an IntProperty. The proxy can therefore use getInt and setInt to
   * read and write the primitive field without boxing. Together with TYPE, it is one of only two
   * attributes marked non-nullable, matching a field that cannot hold null.
   */
  public static final AttributeDelegate<ChatModelEntity, Integer> OWNER_ID = new AttributeDelegate<>(new AttributeBuilder("ownerId", int.class).setProperty(new IntProperty<ChatModelEntity>() {
    @Override
    public Integer get(ChatModelEntity object) {
      return object.ownerId;
    }

    @Override
    public void set(ChatModelEntity object, Integer value) {
      object.ownerId = value;
    }

    @Override
    public int getInt(ChatModelEntity object) {
      return object.ownerId;
    }

    @Override
    public void setInt(ChatModelEntity object, int value) {
      object.ownerId = value;
    }
  }).setPropertyName("getOwnerId").setPropertyState(new Property<ChatModelEntity, PropertyState>() {
    @Override
    public PropertyState get(ChatModelEntity object) {
      return object.$ownerId_state;
    }

    @Override
    public void set(ChatModelEntity object, PropertyState value) {
      object.$ownerId_state = value;
    }
  }).setGenerated(false).setReadOnly(false).setLazy(false).setNullable(false).setUnique(false).build());

  /**
   * Uses the same primitive pattern as OWNER_ID: an int field, an IntProperty with boxed and
   * unboxed accessors, and nullable set to false.
   */
  public static final AttributeDelegate<ChatModelEntity, Integer> TYPE = new AttributeDelegate<>(new AttributeBuilder("type", int.class).setProperty(new IntProperty<ChatModelEntity>() {
    @Override
    public Integer get(ChatModelEntity object) {
      return object.type;
    }

    @Override
    public void set(ChatModelEntity object, Integer value) {
      object.type = value;
    }

    @Override
    public int getInt(ChatModelEntity object) {
      return object.type;
    }

    @Override
    public void setInt(ChatModelEntity object, int value) {
      object.type = value;
    }
  }).setPropertyName("getType").setPropertyState(new Property<ChatModelEntity, PropertyState>() {
    @Override
    public PropertyState get(ChatModelEntity object) {
      return object.$type_state;
    }

    @Override
    public void set(ChatModelEntity object, PropertyState value) {
      object.$type_state = value;
    }
  }).setGenerated(false).setReadOnly(false).setLazy(false).setNullable(false).setUnique(false).build());

  /**
   * LAST_MESSAGE_TEXT, LAST_MESSAGE_DATE and LAST_MESSAGE_USER_ID are independent columns. Nothing
   * here keeps them consistent with each other or with MESSAGES; whoever sets one is responsible
   * for the others.
   */
  public static final AttributeDelegate<ChatModelEntity, String> LAST_MESSAGE_TEXT = new AttributeDelegate<>(new AttributeBuilder("lastMessageText", String.class).setProperty(new Property<ChatModelEntity, String>() {
    @Override
    public String get(ChatModelEntity object) {
      return object.lastMessageText;
    }

    @Override
    public void set(ChatModelEntity object, String value) {
      object.lastMessageText = value;
    }
  }).setPropertyName("getLastMessageText").setPropertyState(new Property<ChatModelEntity, PropertyState>() {
    @Override
    public PropertyState get(ChatModelEntity object) {
      return object.$lastMessageText_state;
    }

    @Override
    public void set(ChatModelEntity object, PropertyState value) {
      object.$lastMessageText_state = value;
    }
  }).setGenerated(false).setReadOnly(false).setLazy(false).setNullable(true).setUnique(false).build());

  public static final AttributeDelegate<ChatModelEntity, Date> LAST_MESSAGE_DATE = new AttributeDelegate<>(new AttributeBuilder("lastMessageDate", Date.class).setProperty(new Property<ChatModelEntity, Date>() {
    @Override
    public Date get(ChatModelEntity object) {
      return object.lastMessageDate;
    }

    @Override
    public void set(ChatModelEntity object, Date value) {
      object.lastMessageDate = value;
    }
  }).setPropertyName("getLastMessageDate").setPropertyState(new Property<ChatModelEntity, PropertyState>() {
    @Override
    public PropertyState get(ChatModelEntity object) {
      return object.$lastMessageDate_state;
    }

    @Override
    public void set(ChatModelEntity object, PropertyState value) {
      object.$lastMessageDate_state = value;
    }
  }).setGenerated(false).setReadOnly(false).setLazy(false).setNullable(true).setUnique(false).build());

  /**
   * A nullable string column for the photo value, stored as given.
   */
  public static final AttributeDelegate<ChatModelEntity, String> PHOTO = new AttributeDelegate<>(new AttributeBuilder("photo", String.class).setProperty(new Property<ChatModelEntity, String>() {
    @Override
    public String get(ChatModelEntity object) {
      return object.photo;
    }

    @Override
    public void set(ChatModelEntity object, String value) {
      object.photo = value;
    }
  }).setPropertyName("getPhoto").setPropertyState(new Property<ChatModelEntity, PropertyState>() {
    @Override
    public PropertyState get(ChatModelEntity object) {
      return object.$photo_state;
    }

    @Override
    public void set(ChatModelEntity object, PropertyState value) {
      object.$photo_state = value;
    }
  }).setGenerated(false).setReadOnly(false).setLazy(false).setNullable(true).setUnique(false).build());

  /**
   * Declared with the raw List type like OCCUPANTS, but with no converter attached. It is handled
   * by the proxy like any other attribute here.
   */
  public static final AttributeDelegate<ChatModelEntity, List<MessageModel>> MESSAGES = new AttributeDelegate<>(new AttributeBuilder("messages", List.class).setProperty(new Property<ChatModelEntity, List<MessageModel>>() {
    @Override
    public List<MessageModel> get(ChatModelEntity object) {
      return object.messages;
    }

    @Override
    public void set(ChatModelEntity object, List<MessageModel> value) {
      object.messages = value;
    }
  }).setPropertyName("getMessages").setPropertyState(new Property<ChatModelEntity, PropertyState>() {
    @Override
    public PropertyState get(ChatModelEntity object) {
      return object.$messages_state;
    }

    @Override
    public void set(ChatModelEntity object, PropertyState value) {
      object.$messages_state = value;
    }
  }).setGenerated(false).setReadOnly(false).setLazy(false).setNullable(true).setUnique(false).build());

  /**
   * Uses a boxed Integer class and a plain Property, unlike OWNER_ID, so null can be stored and
   * returned. Callers that unbox the getter's result need to handle null.
   */
  public static final AttributeDelegate<ChatModelEntity, Integer> UNREAD_MESSAGE_COUNT = new AttributeDelegate<>(new AttributeBuilder("unreadMessageCount", Integer.class).setProperty(new Property<ChatModelEntity, Integer>() {
    @Override
    public Integer get(ChatModelEntity object) {
      return object.unreadMessageCount;
    }

    @Override
    public void set(ChatModelEntity object, Integer value) {
      object.unreadMessageCount = value;
    }
  }).setPropertyName("getUnreadMessageCount").setPropertyState(new Property<ChatModelEntity, PropertyState>() {
    @Override
    public PropertyState get(ChatModelEntity object) {
      return object.$unreadMessageCount_state;
    }

    @Override
    public void set(ChatModelEntity object, PropertyState value) {
      object.$unreadMessageCount_state = value;
    }
  }).setGenerated(false).setReadOnly(false).setLazy(false).setNullable(true).setUnique(false).build());

  /**
   * Boxed and nullable like UNREAD_MESSAGE_COUNT, so getLastMessageUserId may return null.
   */
  public static final AttributeDelegate<ChatModelEntity, Integer> LAST_MESSAGE_USER_ID = new AttributeDelegate<>(new AttributeBuilder("lastMessageUserId", Integer.class).setProperty(new Property<ChatModelEntity, Integer>() {
    @Override
    public Integer get(ChatModelEntity object) {
      return object.lastMessageUserId;
    }

    @Override
    public void set(ChatModelEntity object, Integer value) {
      object.lastMessageUserId = value;
    }
  }).setPropertyName("getLastMessageUserId").setPropertyState(new Property<ChatModelEntity, PropertyState>() {
    @Override
    public PropertyState get(ChatModelEntity object) {
      return object.$lastMessageUserId_state;
    }

    @Override
    public void set(ChatModelEntity object, PropertyState value) {
      object.$lastMessageUserId_state = value;
    }
  }).setGenerated(false).setReadOnly(false).setLazy(false).setNullable(true).setUnique(false).build());

  /**
   * Registers the entity under the name "ChatModel" with ChatModel as its base type. It is marked
   * cacheable and mutable. The factory gives the library fresh empty instances to fill, for
   * example when reading rows. The attributes are added in a different order from their
   * declarations.
   */
  public static final Type<ChatModelEntity> $TYPE = new TypeBuilder<>(ChatModelEntity.class, "ChatModel").setBaseType(ChatModel.class).setCacheable(true).setImmutable(false).setReadOnly(false).setStateless(false).setView(false).setFactory(new Supplier<ChatModelEntity>() {
    @Override
    public ChatModelEntity get() {
      return new ChatModelEntity();
    }
  }).setProxyProvider(new Function<ChatModelEntity, EntityProxy<ChatModelEntity>>() {
    @Override
    public EntityProxy<ChatModelEntity> apply(ChatModelEntity entity) {
      // Returns the instance's own proxy, which lets the library reach the same state that the
      // getters and setters use.
      return entity.$proxy;
    }
  }).addAttribute(CREATED_AT).addAttribute(ROOM_JID).addAttribute(LAST_MESSAGE_USER_ID).addAttribute(NAME).addAttribute(OWNER_ID).addAttribute(LAST_MESSAGE_TEXT).addAttribute(OCCUPANTS).addAttribute(MESSAGES).addAttribute(CHAT_ID).addAttribute(PHOTO).addAttribute(UNREAD_MESSAGE_COUNT).addAttribute(TYPE).addAttribute(LAST_MESSAGE_DATE).build();

  /**
   * Android looks up a public static CREATOR to rebuild instances from a Parcel. createFromParcel
   * refers to PARCELER, which is declared below. That is fine because it is only dereferenced at
   * call time, after static initialization has finished.
   */
  public static final Parcelable.Creator<ChatModelEntity> CREATOR = new Parcelable.Creator<ChatModelEntity>() {
    @Override
    public ChatModelEntity createFromParcel(Parcel in) {
      return PARCELER.readFromParcel(in);
    }

    @Override
    public ChatModelEntity[] newArray(int size) {
      return new ChatModelEntity[size];
    }
  };
  /**
   * Static fields initialize top to bottom, so this must stay below $TYPE. If it were moved above,
   * it would be built with a null type. It shares its type description with writeToParcel, so
   * reading and writing stay symmetric.
   */
  private static final EntityParceler<ChatModelEntity> PARCELER = new EntityParceler<>(ChatModelEntity.$TYPE);
  /**
   * One proxy per instance, bound to this object and to the shared $TYPE. Being a field
   * initializer, it exists before any constructor body or factory caller touches the entity.
   * Marking it transient keeps it out of Java serialization.
   */
  private transient final EntityProxy<ChatModelEntity> $proxy = new EntityProxy<>(this, $TYPE);
  /**
   * Backing fields are written by the attribute accessors whenever the proxy sets or loads a
   * value. Direct assignment elsewhere would bypass the state tracking.
   */
  private String chatId;
  private List<Integer> occupants;
  private Date createdAt;
  private String name;
  private String roomJid;
  private int ownerId;
  private int type;
  private String lastMessageText;
  private Date lastMessageDate;
  private String photo;
  private List<MessageModel> messages;
  private Integer unreadMessageCount;
  private Integer lastMessageUserId;
  /**
   * One state field per attribute. Each starts as null and is updated through the state accessors
   * registered in the attributes above.
   */
  private PropertyState $chatId_state;
  private PropertyState $occupants_state;
  private PropertyState $createdAt_state;
  private PropertyState $name_state;
  private PropertyState $roomJid_state;
  private PropertyState $ownerId_state;
  private PropertyState $type_state;
  private PropertyState $lastMessageText_state;
  private PropertyState $lastMessageDate_state;
  private PropertyState $photo_state;
  private PropertyState $messages_state;
  private PropertyState $unreadMessageCount_state;
  private PropertyState $lastMessageUserId_state;

  @Override
  public String getChatId() {
    // Reads through the proxy rather than returning chatId directly, so any state handling the
    // proxy performs happens on every read. The other getters follow the same route.
    return $proxy.get(CHAT_ID);
  }

  public void setChatId(String chatId) {
    // Writing through the proxy lets it store the value via CHAT_ID's accessor and update
    // $chatId_state. Assigning the field directly would leave that state untouched.
    $proxy.set(CHAT_ID, chatId);
  }

  @Override
  public List<Integer> getOccupants() {
    return $proxy.get(OCCUPANTS);
  }

  public void setOccupants(List<Integer> occupants) {
    // The list reference is handed to the proxy as is; IntegerListConverter is applied only when
    // the value is persisted.
    $proxy.set(OCCUPANTS, occupants);
  }

  @Override
  public Date getCreatedAt() {
    return $proxy.get(CREATED_AT);
  }

  public void setCreatedAt(Date createdAt) {
    $proxy.set(CREATED_AT, createdAt);
  }

  @Override
  public String getName() {
    return $proxy.get(NAME);
  }

  public void setName(String name) {
    $proxy.set(NAME, name);
  }

  @Override
  public String getRoomJid() {
    return $proxy.get(ROOM_JID);
  }

  public void setRoomJid(String roomJid) {
    $proxy.set(ROOM_JID, roomJid);
  }

  @Override
  public int getOwnerId() {
    // The proxy returns a boxed Integer that is unboxed here into the int return type. This
    // matches OWNER_ID being declared non-nullable.
    return $proxy.get(OWNER_ID);
  }

  public void setOwnerId(int ownerId) {
    $proxy.set(OWNER_ID, ownerId);
  }

  @Override
  public int getType() {
    // Unboxed the same way as getOwnerId, relying on TYPE being non-nullable.
    return $proxy.get(TYPE);
  }

  public void setType(int type) {
    $proxy.set(TYPE, type);
  }

  @Override
  public String getLastMessageText() {
    return $proxy.get(LAST_MESSAGE_TEXT);
  }

  public void setLastMessageText(String lastMessageText) {
    $proxy.set(LAST_MESSAGE_TEXT, lastMessageText);
  }

  @Override
  public Date getLastMessageDate() {
    return $proxy.get(LAST_MESSAGE_DATE);
  }

  public void setLastMessageDate(Date lastMessageDate) {
    $proxy.set(LAST_MESSAGE_DATE, lastMessageDate);
  }

  @Override
  public String getPhoto() {
    return $proxy.get(PHOTO);
  }

  public void setPhoto(String photo) {
    $proxy.set(PHOTO, photo);
  }

  @Override
  public List<MessageModel> getMessages() {
    return $proxy.get(MESSAGES);
  }

  public void setMessages(List<? extends MessageModel> messages) {
    // The wildcard parameter lets callers pass a list of any MessageModel subtype. The cast is
    // unchecked and changes only the static type, so the same list object reaches the proxy.
    $proxy.set(MESSAGES, (List<MessageModel>)messages);
  }

  @Override
  public Integer getUnreadMessageCount() {
    return $proxy.get(UNREAD_MESSAGE_COUNT);
  }

  public void setUnreadMessageCount(Integer unreadMessageCount) {
    // Accepts null because UNREAD_MESSAGE_COUNT is nullable; the value is not range-checked here.
    $proxy.set(UNREAD_MESSAGE_COUNT, unreadMessageCount);
  }

  @Override
  public Integer getLastMessageUserId() {
    return $proxy.get(LAST_MESSAGE_USER_ID);
  }

  public void setLastMessageUserId(Integer lastMessageUserId) {
    $proxy.set(LAST_MESSAGE_USER_ID, lastMessageUserId);
  }

  @Override
  public boolean equals(Object o) {
    // Any object that is not a ChatModelEntity, including null, is unequal. Otherwise the two
    // proxies decide, so the result follows the proxy's comparison rather than object identity.
    if (o instanceof ChatModelEntity) {
      return ((ChatModelEntity) o).$proxy.equals(this.$proxy);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Hashing also delegates to the proxy, which keeps it consistent with equals: two entities the
    // proxies call equal get the same hash.
    return $proxy.hashCode();
  }

  @Override
  public String toString() {
    // The text representation comes from the proxy, so it reflects whatever the proxy chooses to
    // print about the attributes.
    return $proxy.toString();
  }

  @Override
  public int describeContents() {
    // Returning 0 tells Android that the parcel contains no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The flags argument is ignored. PARCELER writes the attribute values as described by $TYPE,
    // and CREATOR reads them back with the same parceler, so the two directions stay matched.
    PARCELER.writeToParcel(this, dest);
  }
}
