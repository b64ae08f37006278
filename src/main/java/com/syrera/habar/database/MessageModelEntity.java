/*
 * Defines the persistent message record for the requery library. A static block builds one
 * attribute descriptor per column and assembles them into $TYPE. Each descriptor has one Property
 * that reads and writes the backing field and a second Property that stores that column's
 * PropertyState. Each instance owns an EntityProxy over itself and $TYPE, and the public getters
 * and setters go through that proxy rather than touching fields, so the library sees every read
 * and write. Parceling reuses the same $TYPE through one shared EntityParceler, and equality,
 * hashing and toString all delegate to the proxy.
 */
package com.syrera.habar.database;

import android.databinding.BaseObservable;
import android.os.Parcel;
import android.os.Parcelable;

import com.syrera.habar.database.converters.IntegerListConverter;
import com.syrera.habar.database.converters.StringListConverter;

import io.requery.CascadeAction;
import io.requery.Persistable;
import io.requery.android.EntityParceler;
import io.requery.meta.Attribute;
import io.requery.meta.AttributeBuilder;
import io.requery.meta.AttributeDelegate;
import io.requery.meta.Cardinality;
import io.requery.meta.SetAttributeBuilder;
import io.requery.meta.Type;
import io.requery.meta.TypeBuilder;
import io.requery.proxy.EntityProxy;
import io.requery.proxy.Property;
import io.requery.proxy.PropertyState;
import io.requery.util.function.Function;
import io.requery.util.function.Supplier;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * It extends BaseObservable so it can serve as a data-binding source. It implements MessageModel
 * so callers can stay on the interface, and Parcelable so a message can be passed between Android
 * components. All of these roles rely on the attribute metadata built in the static block.
 */
public class MessageModelEntity extends BaseObservable implements MessageModel, Persistable, Parcelable {

    /**
     * It is a plain Attribute rather than an AttributeDelegate because SetAttributeBuilder
     * produces it for the one-to-many relation. It describes a collection of attachment entities
     * whose link is held by the mapped attribute on the attachment side, not a value column of
     * this entity.
     */
    public static final Attribute<MessageModelEntity, Set<AttachmentModel>> ATTACHMENT_MODELS;

    public static final AttributeDelegate<MessageModelEntity, String> ID;

    /**
     * Unlike ATTACHMENT_MODELS, this holds plain strings kept as one converted value per row
     * rather than links to attachment entities.
     */
    public static final AttributeDelegate<MessageModelEntity, List<String>> ATTACHMENTS;

    public static final AttributeDelegate<MessageModelEntity, List<Integer>> READ_IDS;

    public static final AttributeDelegate<MessageModelEntity, List<Integer>> DELIVERED_IDS;

    public static final AttributeDelegate<MessageModelEntity, Date> DATE;

    /**
     * The spelling recepientId is used in the column name, the field, the property name string and
     * the accessor, so a rename has to touch each of them.
     */
    public static final AttributeDelegate<MessageModelEntity, Integer> RECEPIENT_ID;

    public static final AttributeDelegate<MessageModelEntity, Integer> SENDER_ID;

    public static final AttributeDelegate<MessageModelEntity, Integer> STATUS;

    /**
     * This is the message's own type column and has nothing to do with $TYPE, which is the entity
     * metadata.
     */
    public static final AttributeDelegate<MessageModelEntity, Integer> TYPE;

    public static final AttributeDelegate<MessageModelEntity, String> TEXT;

    public static final AttributeDelegate<MessageModelEntity, String> CHAT_ID;

    /**
     * The value is a boxed Boolean: the field starts null on a new instance and the column is
     * declared nullable, so unboxing the result of isDeleted() without a null check can throw.
     */
    public static final AttributeDelegate<MessageModelEntity, Boolean> DELETED;

    public static final AttributeDelegate<MessageModelEntity, String> SYSTEM_INFO;

    public static final AttributeDelegate<MessageModelEntity, String> URL_POST_CARD;

    /**
     * The factory, the proxy provider, PARCELER and every instance proxy all refer to this
     * metadata, so it has to be assigned before any of them is created or used.
     */
    public static final Type<MessageModelEntity> $TYPE;

    static {

        // Every attribute in this block follows the same pattern. The first Property reads and
        // writes the field directly, which lets the proxy load and store values without calling
        // the public accessors (they call the proxy, so using them here would recurse). The
        // property name records the matching accessor, and the second Property gives the proxy a
        // per-instance slot for the column's PropertyState. All fifteen attributes are
        // non-generated, eager, nullable and non-unique, and only ATTACHMENT_MODELS is read-only.
        RECEPIENT_ID = new AttributeDelegate<>(
                new AttributeBuilder<MessageModelEntity, Integer>("recepientId", Integer.class)
                        .setProperty(new Property<MessageModelEntity, Integer>() {
                            @Override
                            public Integer get(MessageModelEntity entity) {
                                return entity.recepientId;
                            }

                            @Override
                            public void set(MessageModelEntity entity, Integer recepientId) {
                                entity.recepientId = recepientId;
                            }
                        })
                        .setPropertyName("getRecepientId")
                        .setPropertyState(new Property<MessageModelEntity, PropertyState>() {
                            @Override
                            public PropertyState get(MessageModelEntity entity) {
                                return entity.$recepientId_state;
                            }

                            @Override
                            public void set(MessageModelEntity entity, PropertyState value) {
                                entity.$recepientId_state = value;
                            }
                        })
                        .setGenerated(false)
                        .setReadOnly(false)
                        .setLazy(false)
                        .setNullable(true)
                        .setUnique(false)
                        .build());

        // The raw List.class is cast to Class because a class literal cannot carry List<Integer>.
        // IntegerListConverter maps the whole list to one storable value, so the list is saved and
        // loaded as a unit rather than per element.
        DELIVERED_IDS = new AttributeDelegate<>(
                new AttributeBuilder<MessageModelEntity, List<Integer>>("deliveredIds", (Class) List.class)
                        .setProperty(new Property<MessageModelEntity, List<Integer>>() {
                            @Override
                            public List<Integer> get(MessageModelEntity entity) {
                                return entity.deliveredIds;
                            }

                            @Override
                            public void set(MessageModelEntity entity, List<Integer> deliveredIds) {
                                entity.deliveredIds = deliveredIds;
                            }
                        })
                        .setPropertyName("getDeliveredIds")
                        .setPropertyState(new Property<MessageModelEntity, PropertyState>() {
                            @Override
                            public PropertyState get(MessageModelEntity entity) {
                                return entity.$deliveredIds_state;
                            }

                            @Override
                            public void set(MessageModelEntity entity, PropertyState value) {
                                entity.$deliveredIds_state = value;
                            }
                        })
                        .setGenerated(false)
                        .setReadOnly(false)
                        .setLazy(false)
                        .setNullable(true)
                        .setUnique(false)
                        .setConverter(new IntegerListConverter())
                        .build());

        // This follows the same pattern as RECEPIENT_ID, with no converter, so the Integer is
        // stored as it is and may be null.
        SENDER_ID = new AttributeDelegate<>(
                new AttributeBuilder<MessageModelEntity, Integer>("senderId", Integer.class)
                        .setProperty(new Property<MessageModelEntity, Integer>() {
                            @Override
                            public Integer get(MessageModelEntity entity) {
                                return entity.senderId;
                            }

                            @Override
                            public void set(MessageModelEntity entity, Integer senderId) {
                                entity.senderId = senderId;
                            }
                        })
                        .setPropertyName("getSenderId")
                        .setPropertyState(new Property<MessageModelEntity, PropertyState>() {
                            @Override
                            public PropertyState get(MessageModelEntity entity) {
                                return entity.$senderId_state;
                            }

                            @Override
                            public void set(MessageModelEntity entity, PropertyState value) {
                                entity.$senderId_state = value;
                            }
                        })
                        .setGenerated(false)
                        .setReadOnly(false)
                        .setLazy(false)
                        .setNullable(true)
                        .setUnique(false)
                        .build());

        // This is a one-to-many relation mapped by AttachmentModelEntity.MESSAGE, so the link
        // between a message and its attachments lives on the attachment side. It is read-only and
        // the class declares no setter for it. The SAVE and DELETE cascade actions mean that
        // saving or deleting a message carries through to its related attachments.
        ATTACHMENT_MODELS =
                new SetAttributeBuilder<MessageModelEntity, Set<AttachmentModel>, AttachmentModel>("attachmentModels", java.util.Set.class, AttachmentModel.class)
                        .setProperty(new Property<MessageModelEntity, java.util.Set<AttachmentModel>>() {
                            @Override
                            public java.util.Set<AttachmentModel> get(MessageModelEntity entity) {
                                return entity.attachmentModels;
                            }

                            @Override
                            public void set(MessageModelEntity entity, java.util.Set<AttachmentModel> attachmentModels) {
                                entity.attachmentModels = attachmentModels;
                            }
                        })
                        .setPropertyName("getAttachmentModels")
                        .setPropertyState(new Property<MessageModelEntity, PropertyState>() {
                            @Override
                            public PropertyState get(MessageModelEntity entity) {
                                return entity.$attachmentModels_state;
                            }

                            @Override
                            public void set(MessageModelEntity entity, PropertyState value) {
                                entity.$attachmentModels_state = value;
                            }
                        })
                        .setGenerated(false)
                        .setReadOnly(true)
                        .setLazy(false)
                        .setNullable(true)
                        .setUnique(false)
                        .setCascadeAction(CascadeAction.SAVE, CascadeAction.DELETE)
                        .setCardinality(Cardinality.ONE_TO_MANY)
                        .setMappedAttribute(new Supplier<Attribute>() {
                            // The Supplier defers reading AttachmentModelEntity.MESSAGE until the
                            // relation is resolved, instead of reading that class's static field
                            // while this static block is still running.
                            @Override
                            public Attribute get() {
                                return AttachmentModelEntity.MESSAGE;
                            }
                        })
                        .build();

        // Declared like the other Integer columns; it is nullable, so getType() can return null
        // for a message whose type was never set.
        TYPE = new AttributeDelegate<>(
                new AttributeBuilder<MessageModelEntity, Integer>("type", Integer.class)
                        .setProperty(new Property<MessageModelEntity, Integer>() {
                            @Override
                            public Integer get(MessageModelEntity entity) {
                                return entity.type;
                            }

                            @Override
                            public void set(MessageModelEntity entity, Integer type) {
                                entity.type = type;
                            }
                        })
                        .setPropertyName("getType")
                        .setPropertyState(new Property<MessageModelEntity, PropertyState>() {
                            @Override
                            public PropertyState get(MessageModelEntity entity) {
                                return entity.$type_state;
                            }

                            @Override
                            public void set(MessageModelEntity entity, PropertyState value) {
                                entity.$type_state = value;
                            }
                        })
                        .setGenerated(false)
                        .setReadOnly(false)
                        .setLazy(false)
                        .setNullable(true)
                        .setUnique(false)
                        .build());

        // This is the primary key, and setGenerated(false) means the library does not expect the
        // store to create it, so setId must be given a value before the entity is inserted. The
        // attribute is still marked nullable, so nothing in this class rejects a null id.
        ID = new AttributeDelegate<>(
                new AttributeBuilder<MessageModelEntity, String>("id", String.class)
                        .setProperty(new Property<MessageModelEntity, String>() {
                            @Override
                            public String get(MessageModelEntity entity) {
                                return entity.id;
                            }

                            @Override
                            public void set(MessageModelEntity entity, String id) {
                                entity.id = id;
                            }
                        })
                        .setPropertyName("getId")
                        .setPropertyState(new Property<MessageModelEntity, PropertyState>() {
                            @Override
                            public PropertyState get(MessageModelEntity entity) {
                                return entity.$id_state;
                            }

                            @Override
                            public void set(MessageModelEntity entity, PropertyState value) {
                                entity.$id_state = value;
                            }
                        })
                        .setKey(true)
                        .setGenerated(false)
                        .setReadOnly(false)
                        .setLazy(false)
                        .setNullable(true)
                        .setUnique(false)
                        .build());

        // This is kept as a single converted value through IntegerListConverter, the same
        // converter DELIVERED_IDS uses. Both lists therefore share one stored form.
        READ_IDS = new AttributeDelegate<>(
                new AttributeBuilder<MessageModelEntity, List<Integer>>("readIds", (Class) List.class)
                        .setProperty(new Property<MessageModelEntity, List<Integer>>() {
                            @Override
                            public List<Integer> get(MessageModelEntity entity) {
                                return entity.readIds;
                            }

                            @Override
                            public void set(MessageModelEntity entity, List<Integer> readIds) {
                                entity.readIds = readIds;
                            }
                        })
                        .setPropertyName("getReadIds")
                        .setPropertyState(new Property<MessageModelEntity, PropertyState>() {
                            @Override
                            public PropertyState get(MessageModelEntity entity) {
                                return entity.$readIds_state;
                            }

                            @Override
                            public void set(MessageModelEntity entity, PropertyState value) {
                                entity.$readIds_state = value;
                            }
                        })
                        .setGenerated(false)
                        .setReadOnly(false)
                        .setLazy(false)
                        .setNullable(true)
                        .setUnique(false)
                        .setConverter(new IntegerListConverter())
                        .build());

        // The strings go through StringListConverter, so the whole list becomes one stored value.
        // Replacing it means calling setAttachments with a new list.
        ATTACHMENTS = new AttributeDelegate<>(
                new AttributeBuilder<MessageModelEntity, List<String>>("attachments", (Class) List.class)
                        .setProperty(new Property<MessageModelEntity, List<String>>() {
                            @Override
                            public List<String> get(MessageModelEntity entity) {
                                return entity.attachments;
                            }

                            @Override
                            public void set(MessageModelEntity entity, List<String> attachments) {
                                entity.attachments = attachments;
                            }
                        })
                        .setPropertyName("getAttachments")
                        .setPropertyState(new Property<MessageModelEntity, PropertyState>() {
                            @Override
                            public PropertyState get(MessageModelEntity entity) {
                                return entity.$attachments_state;
                            }

                            @Override
                            public void set(MessageModelEntity entity, PropertyState value) {
                                entity.$attachments_state = value;
                            }
                        })
                        .setGenerated(false)
                        .setReadOnly(false)
                        .setLazy(false)
                        .setNullable(true)
                        .setUnique(false)
                        .setConverter(new StringListConverter())
                        .build());

        // No converter is set, so the Date is left to the library's own type mapping.
        DATE = new AttributeDelegate<>(
                new AttributeBuilder<MessageModelEntity, Date>("date", Date.class)
                        .setProperty(new Property<MessageModelEntity, Date>() {
                            @Override
                            public Date get(MessageModelEntity entity) {
                                return entity.date;
                            }

                            @Override
                            public void set(MessageModelEntity entity, Date date) {
                                entity.date = date;
                            }
                        })
                        .setPropertyName("getDate")
                        .setPropertyState(new Property<MessageModelEntity, PropertyState>() {
                            @Override
                            public PropertyState get(MessageModelEntity entity) {
                                return entity.$date_state;
                            }

                            @Override
                            public void set(MessageModelEntity entity, PropertyState value) {
                                entity.$date_state = value;
                            }
                        })
                        .setGenerated(false)
                        .setReadOnly(false)
                        .setLazy(false)
                        .setNullable(true)
                        .setUnique(false)
                        .build());

        // This is a nullable Integer with no converter, so getStatus() returns null until a status
        // is set or loaded.
        STATUS = new AttributeDelegate<>(
                new AttributeBuilder<MessageModelEntity, Integer>("status", Integer.class)
                        .setProperty(new Property<MessageModelEntity, Integer>() {
                            @Override
                            public Integer get(MessageModelEntity entity) {
                                return entity.status;
                            }

                            @Override
                            public void set(MessageModelEntity entity, Integer status) {
                                entity.status = status;
                            }
                        })
                        .setPropertyName("getStatus")
                        .setPropertyState(new Property<MessageModelEntity, PropertyState>() {
                            @Override
                            public PropertyState get(MessageModelEntity entity) {
                                return entity.$status_state;
                            }

                            @Override
                            public void set(MessageModelEntity entity, PropertyState value) {
                                entity.$status_state = value;
                            }
                        })
                        .setGenerated(false)
                        .setReadOnly(false)
                        .setLazy(false)
                        .setNullable(true)
                        .setUnique(false)
                        .build());

        // The message body is stored as a plain nullable String.
        TEXT = new AttributeDelegate<>(
                new AttributeBuilder<MessageModelEntity, String>("text", String.class)
                        .setProperty(new Property<MessageModelEntity, String>() {
                            @Override
                            public String get(MessageModelEntity entity) {
                                return entity.text;
                            }

                            @Override
                            public void set(MessageModelEntity entity, String text) {
                                entity.text = text;
                            }
                        })
                        .setPropertyName("getText")
                        .setPropertyState(new Property<MessageModelEntity, PropertyState>() {
                            @Override
                            public PropertyState get(MessageModelEntity entity) {
                                return entity.$text_state;
                            }

                            @Override
                            public void set(MessageModelEntity entity, PropertyState value) {
                                entity.$text_state = value;
                            }
                        })
                        .setGenerated(false)
                        .setReadOnly(false)
                        .setLazy(false)
                        .setNullable(true)
                        .setUnique(false)
                        .build());

        // This is held as a String, unlike the Integer sender and recipient ids.
        CHAT_ID = new AttributeDelegate<>(
                new AttributeBuilder<MessageModelEntity, String>("chatId", String.class)
                        .setProperty(new Property<MessageModelEntity, String>() {
                            @Override
                            public String get(MessageModelEntity entity) {
                                return entity.chatId;
                            }

                            @Override
                            public void set(MessageModelEntity entity, String chatId) {
                                entity.chatId = chatId;
                            }
                        })
                        .setPropertyName("getChatId")
                        .setPropertyState(new Property<MessageModelEntity, PropertyState>() {
                            @Override
                            public PropertyState get(MessageModelEntity entity) {
                                return entity.$chatId_state;
                            }

                            @Override
                            public void set(MessageModelEntity entity, PropertyState value) {
                                entity.$chatId_state = value;
                            }
                        })
                        .setGenerated(false)
                        .setReadOnly(false)
                        .setLazy(false)
                        .setNullable(true)
                        .setUnique(false)
                        .build());

        // Its property name is isDeleted, matching the accessor declared below, while every other
        // column uses a get prefix.
        DELETED = new AttributeDelegate<>(
                new AttributeBuilder<MessageModelEntity, Boolean>("deleted", Boolean.class)
                        .setProperty(new Property<MessageModelEntity, Boolean>() {
                            @Override
                            public Boolean get(MessageModelEntity entity) {
                                return entity.deleted;
                            }

                            @Override
                            public void set(MessageModelEntity entity, Boolean deleted) {
                                entity.deleted = deleted;
                            }
                        })
                        .setPropertyName("isDeleted")
                        .setPropertyState(new Property<MessageModelEntity, PropertyState>() {
                            @Override
                            public PropertyState get(MessageModelEntity entity) {
                                return entity.$deleted_state;
                            }

                            @Override
                            public void set(MessageModelEntity entity, PropertyState value) {
                                entity.$deleted_state = value;
                            }
                        })
                        .setGenerated(false)
                        .setReadOnly(false)
                        .setLazy(false)
                        .setNullable(true)
                        .setUnique(false)
                        .build());

        // Declared the same way as TEXT: a nullable String with no converter.
        SYSTEM_INFO = new AttributeDelegate<>(
                new AttributeBuilder<MessageModelEntity, String>("systemInfo", String.class)
                        .setProperty(new Property<MessageModelEntity, String>() {
                            @Override
                            public String get(MessageModelEntity entity) {
                                return entity.systemInfo;
                            }

                            @Override
                            public void set(MessageModelEntity entity, String systemInfo) {
                                entity.systemInfo = systemInfo;
                            }
                        })
                        .setPropertyName("getSystemInfo")
                        .setPropertyState(new Property<MessageModelEntity, PropertyState>() {
                            @Override
                            public PropertyState get(MessageModelEntity entity) {
                                return entity.$systemInfo_state;
                            }

                            @Override
                            public void set(MessageModelEntity entity, PropertyState value) {
                                entity.$systemInfo_state = value;
                            }
                        })
                        .setGenerated(false)
                        .setReadOnly(false)
                        .setLazy(false)
                        .setNullable(true)
                        .setUnique(false)
                        .build());

        // This is the last attribute built before $TYPE. Like the others, it must exist before the
        // type builder adds it.
        URL_POST_CARD = new AttributeDelegate<>(
                new AttributeBuilder<MessageModelEntity, String>("urlPostCard", String.class)
                        .setProperty(new Property<MessageModelEntity, String>() {
                            @Override
                            public String get(MessageModelEntity entity) {
                                return entity.urlPostCard;
                            }

                            @Override
                            public void set(MessageModelEntity entity, String urlPostCard) {
                                entity.urlPostCard = urlPostCard;
                            }
                        })
                        .setPropertyName("getUrlPostCard")
                        .setPropertyState(new Property<MessageModelEntity, PropertyState>() {
                            @Override
                            public PropertyState get(MessageModelEntity entity) {
                                return entity.$urlPostCard_state;
                            }

                            @Override
                            public void set(MessageModelEntity entity, PropertyState value) {
                                entity.$urlPostCard_state = value;
                            }
                        })
                        .setGenerated(false)
                        .setReadOnly(false)
                        .setLazy(false)
                        .setNullable(true)
                        .setUnique(false)
                        .build());

        // The type is built last so that all attributes exist when they are added
        $TYPE = new TypeBuilder<>(MessageModelEntity.class, "MessageModel")
                .setBaseType(MessageModel.class)
                .setCacheable(true)
                .setImmutable(false)
                .setReadOnly(false)
                .setStateless(false)
                .setView(false)
                .setFactory(new Supplier<MessageModelEntity>() {
                    // The library calls this factory when it needs an empty instance, for example
                    // to fill from a row. Each new instance creates its own proxy in the field
                    // initializer.
                    @Override
                    public MessageModelEntity get() {
                        return new MessageModelEntity();
                    }
                })
                .setProxyProvider(new Function<MessageModelEntity, EntityProxy<MessageModelEntity>>() {
                    // This gives the library the private $proxy of an instance, which is how it
                    // reaches the state and values of any entity of this type.
                    @Override
                    public EntityProxy<MessageModelEntity> apply(MessageModelEntity entity) {
                        return entity.$proxy;
                    }
                })
                .addAttribute(DELIVERED_IDS)
                .addAttribute(SENDER_ID)
                .addAttribute(ATTACHMENT_MODELS)
                .addAttribute(TEXT)
                .addAttribute(READ_IDS)
                .addAttribute(DELETED)
                .addAttribute(SYSTEM_INFO)
                .addAttribute(DATE)
                .addAttribute(STATUS)
                .addAttribute(RECEPIENT_ID)
                .addAttribute(ATTACHMENTS)
                .addAttribute(CHAT_ID)
                .addAttribute(ID)
                .addAttribute(URL_POST_CARD)
                .addAttribute(TYPE)
                .build();
    }

    /**
     * The creator reads through PARCELER, which is declared below it. The reference is only
     * evaluated when createFromParcel runs, and by then class initialization has assigned
     * PARCELER.
     */
    public static final Creator<MessageModelEntity> CREATOR = new Creator<MessageModelEntity>() {
        @Override
        public MessageModelEntity createFromParcel(Parcel source) {
            return MessageModelEntity.PARCELER.readFromParcel(source);
        }

        @Override
        public MessageModelEntity[] newArray(int size) {
            return new MessageModelEntity[size];
        }
    };

    /**
     * This is declared after the static block because Java runs static initializers in textual
     * order. $TYPE is therefore already assigned here, and moving this line above the block would
     * hand the parceler a null type.
     */
    private static final EntityParceler<MessageModelEntity> PARCELER =
            new EntityParceler<MessageModelEntity>($TYPE);

    /**
     * The proxy is transient, so Java serialization leaves it out. It is final and built in the
     * initializer, so it exists, bound to this instance and $TYPE, before any accessor can be
     * called.
     */
    private transient final EntityProxy<MessageModelEntity> $proxy =
            new EntityProxy<>(this, $TYPE);

    /**
     * Only the Property objects in the static block touch these backing fields directly; the
     * accessors below route through the proxy instead.
     */
    private Integer recepientId;

    private List<Integer> deliveredIds;

    private Integer senderId;

    private Set<AttachmentModel> attachmentModels;

    private String id;

    private List<String> attachments;

    private List<Integer> readIds;

    private Date date;

    private Integer status;

    private Integer type;

    private String text;

    private String chatId;

    private Boolean deleted;

    private String systemInfo;

    private String urlPostCard;
    /**
     * There is one PropertyState per attribute, reached by the proxy through the setPropertyState
     * callbacks. These fields start null on a new instance and are updated by the proxy as values
     * are loaded or set.
     */
    private PropertyState $recepientId_state;
    private PropertyState $deliveredIds_state;
    private PropertyState $senderId_state;
    private PropertyState $attachmentModels_state;
    private PropertyState $attachments_state;
    private PropertyState $readIds_state;
    private PropertyState $date_state;
    private PropertyState $status_state;
    private PropertyState $type_state;
    private PropertyState $id_state;
    private PropertyState $text_state;
    private PropertyState $chatId_state;
    private PropertyState $deleted_state;
    private PropertyState $systemInfo_state;
    private PropertyState $urlPostCard_state;

    /**
     * This returns what the proxy holds for the relation. There is no matching setter because the
     * attribute is read-only.
     */
    @Override
    public Set<AttachmentModel> getAttachmentModels() {
        return $proxy.get(ATTACHMENT_MODELS);
    }

    @Override
    public String getId() {
        // Like every accessor here, this reads through the proxy rather than the field, so the
        // library's state handling applies.
        return $proxy.get(ID);
    }

    public void setId(String id) {
        // Setting through the proxy records a modified state in $id_state. Because this is the
        // key, changing it on an entity that is already stored changes which row the entity
        // identifies.
        $proxy.set(ID, id);
    }

    @Override
    public List<String> getAttachments() {
        return $proxy.get(ATTACHMENTS);
    }

    public void setAttachments(List<String> attachments) {
        // This replaces the whole list. The converter turns it into one stored value, so there is
        // no per-element update.
        $proxy.set(ATTACHMENTS, attachments);
    }

    @Override
    public List<Integer> getReadIds() {
        return $proxy.get(READ_IDS);
    }

    public void setReadIds(List<Integer> readIds) {
        // To record a new reader, pass a new list here; changing the returned list in place never
        // calls this setter.
        $proxy.set(READ_IDS, readIds);
    }

    @Override
    public List<Integer> getDeliveredIds() {
        return $proxy.get(DELIVERED_IDS);
    }

    public void setDeliveredIds(List<Integer> deliveredIds) {
        // The same rule applies as for setReadIds: the list is stored as a unit through
        // IntegerListConverter.
        $proxy.set(DELIVERED_IDS, deliveredIds);
    }

    @Override
    public Date getDate() {
        return $proxy.get(DATE);
    }

    public void setDate(Date date) {
        // A null date is accepted because the column is nullable.
        $proxy.set(DATE, date);
    }

    @Override
    public Integer getRecepientId() {
        return $proxy.get(RECEPIENT_ID);
    }

    public void setRecepientId(Integer recepientId) {
        // This keeps the recepientId spelling used by the attribute and the interface getter.
        $proxy.set(RECEPIENT_ID, recepientId);
    }

    @Override
    public Integer getSenderId() {
        return $proxy.get(SENDER_ID);
    }

    public void setSenderId(Integer senderId) {
        $proxy.set(SENDER_ID, senderId);
    }

    @Override
    public Integer getStatus() {
        return $proxy.get(STATUS);
    }

    public void setStatus(Integer status) {
        $proxy.set(STATUS, status);
    }

    @Override
    public Integer getType() {
        return $proxy.get(TYPE);
    }

    public void setType(Integer type) {
        $proxy.set(TYPE, type);
    }

    @Override
    public String getText() {
        return $proxy.get(TEXT);
    }

    public void setText(String text) {
        $proxy.set(TEXT, text);
    }

    @Override
    public String getChatId() {
        return $proxy.get(CHAT_ID);
    }

    public void setChatId(String chatId) {
        $proxy.set(CHAT_ID, chatId);
    }

    @Override
    public Boolean isDeleted() {
        // This can return null as well as true or false, because the stored value is a nullable
        // Boolean.
        return $proxy.get(DELETED);
    }

    public void setDeleted(Boolean deleted) {
        // It accepts null, which clears the flag to an unknown state rather than to false.
        $proxy.set(DELETED, deleted);
    }

    @Override
    public String getSystemInfo() {
        return $proxy.get(SYSTEM_INFO);
    }

    public void setSystemInfo(String systemInfo) {
        $proxy.set(SYSTEM_INFO, systemInfo);
    }

    @Override
    public String getUrlPostCard() {
        return $proxy.get(URL_POST_CARD);
    }

    public void setUrlPostCard(String urlPostCard) {
        $proxy.set(URL_POST_CARD, urlPostCard);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is delegated to the two proxies, so instances compare by whatever
        // EntityProxy.equals checks, not by identity, and only another MessageModelEntity can be
        // equal.
        return obj instanceof MessageModelEntity && ((MessageModelEntity) obj).$proxy.equals($proxy);
    }

    @Override
    public int hashCode() {
        // The hash is taken from the same proxy that equals uses, which keeps the two consistent.
        return $proxy.hashCode();
    }

    @Override
    public String toString() {
        // The proxy builds the text, so the output follows the library's format rather than a
        // field list written here.
        return $proxy.toString();
    }

    @Override
    public int describeContents() {
        // This returns zero because the parcel holds only values written by the parceler and no
        // file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This writes through the shared PARCELER, which is built on the same $TYPE that
        // createFromParcel reads back with, so the write and read sides stay matched. The flags
        // argument is not used.
        PARCELER.writeToParcel(this, dest);
    }
}
