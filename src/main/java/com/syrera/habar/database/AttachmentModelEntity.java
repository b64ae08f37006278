/*
 * Maps an attachment row to requery. Each static AttributeDelegate describes one column, with one
 * Property pair that reads and writes the backing field directly and a second pair that holds that
 * attribute's PropertyState. $TYPE gathers all twelve attributes, a factory and the proxy provider
 * into the entity type, and PARCELER uses it to write and read the entity as a Parcel. At run time
 * each instance owns an EntityProxy bound to $TYPE. The public getters and setters call that proxy
 * with the matching delegate, and the proxy reaches the fields through the Property pairs.
 */
package com.syrera.habar.database;

import android.databinding.BaseObservable;
import android.os.Parcel;
import android.os.Parcelable;

import io.requery.CascadeAction;
import io.requery.Persistable;
import io.requery.ReferentialAction;
import io.requery.android.EntityParceler;
import io.requery.meta.Attribute;
import io.requery.meta.AttributeBuilder;
import io.requery.meta.AttributeDelegate;
import io.requery.meta.Cardinality;
import io.requery.meta.Type;
import io.requery.meta.TypeBuilder;
import io.requery.proxy.EntityProxy;
import io.requery.proxy.IntProperty;
import io.requery.proxy.Property;
import io.requery.proxy.PropertyState;
import io.requery.util.function.Function;
import io.requery.util.function.Supplier;

/**
 * A file attached to a message (image, video, sound, document, location preview). Every accessor
 * goes through $proxy rather than the fields, so requery can track load state and changes for
 * each attribute.
 */
public class AttachmentModelEntity extends BaseObservable implements AttachmentModel, Persistable, Parcelable {

    /** Primary key, not generated: every attachment gets its id (an upload id or a UUID) before it is saved. */
    public static final AttributeDelegate<AttachmentModelEntity, String> ID =
        new AttributeDelegate<>(new AttributeBuilder<AttachmentModelEntity, String>("id", String.class)
            .setProperty(new Property<AttachmentModelEntity, String>() {
                // Reads the field itself, never getId: getId goes through $proxy.get(ID), which
                // calls this method, so using the getter here would recurse without end.
                @Override public String get(AttachmentModelEntity instance) {
                    return instance.id;
                }
                // Writes the field only; the attribute's state is kept apart, in $id_state,
                // through the pair below.
                @Override public void set(AttachmentModelEntity instance, String value) {
                    instance.id = value;
                }
            })
            .setPropertyName("getId")
            .setPropertyState(new Property<AttachmentModelEntity, PropertyState>() {
                // The state pair lets requery keep each attribute's load and change state inside
                // the entity, in one PropertyState field per attribute.
                @Override public PropertyState get(AttachmentModelEntity instance) {
                    // Returned as is; the field stays null until requery first sets it.
                    return instance.$id_state;
                }
                @Override public void set(AttachmentModelEntity instance, PropertyState value) {
                    instance.$id_state = value;
                }
            })
            .setKey(true)
            .setGenerated(false)
            .setReadOnly(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build());

    /**
     * A plain nullable String column with the same two Property pairs as ID, but without setKey,
     * so it is not part of the key.
     */
    public static final AttributeDelegate<AttachmentModelEntity, String> LOCAL_PATH =
        new AttributeDelegate<>(new AttributeBuilder<AttachmentModelEntity, String>("localPath", String.class)
            .setProperty(new Property<AttachmentModelEntity, String>() {
                @Override public String get(AttachmentModelEntity instance) {
                    return instance.localPath;
                }
                @Override public void set(AttachmentModelEntity instance, String value) {
                    instance.localPath = value;
                }
            })
            .setPropertyName("getLocalPath")
            .setPropertyState(new Property<AttachmentModelEntity, PropertyState>() {
                // LOCAL_PATH's own state field; each attribute has its own, so the state of one
                // column never touches another.
                @Override public PropertyState get(AttachmentModelEntity instance) {
                    return instance.$localPath_state;
                }
                @Override public void set(AttachmentModelEntity instance, PropertyState value) {
                    instance.$localPath_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build());

    /**
     * Built exactly like LOCAL_PATH; only the column name, the field and its state field differ.
     */
    public static final AttributeDelegate<AttachmentModelEntity, String> LOCAL_PREVIEW_PATH =
        new AttributeDelegate<>(new AttributeBuilder<AttachmentModelEntity, String>("localPreviewPath", String.class)
            .setProperty(new Property<AttachmentModelEntity, String>() {
                @Override public String get(AttachmentModelEntity instance) {
                    return instance.localPreviewPath;
                }
                @Override public void set(AttachmentModelEntity instance, String value) {
                    instance.localPreviewPath = value;
                }
            })
            .setPropertyName("getLocalPreviewPath")
            .setPropertyState(new Property<AttachmentModelEntity, PropertyState>() {
                @Override public PropertyState get(AttachmentModelEntity instance) {
                    return instance.$localPreviewPath_state;
                }
                @Override public void set(AttachmentModelEntity instance, PropertyState value) {
                    instance.$localPreviewPath_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build());

    /**
     * setPropertyName names the getter that belongs to the column, getName here, which the entity
     * overrides from AttachmentModel.
     */
    public static final AttributeDelegate<AttachmentModelEntity, String> NAME =
        new AttributeDelegate<>(new AttributeBuilder<AttachmentModelEntity, String>("name", String.class)
            .setProperty(new Property<AttachmentModelEntity, String>() {
                @Override public String get(AttachmentModelEntity instance) {
                    return instance.name;
                }
                @Override public void set(AttachmentModelEntity instance, String value) {
                    instance.name = value;
                }
            })
            .setPropertyName("getName")
            .setPropertyState(new Property<AttachmentModelEntity, PropertyState>() {
                @Override public PropertyState get(AttachmentModelEntity instance) {
                    return instance.$name_state;
                }
                @Override public void set(AttachmentModelEntity instance, PropertyState value) {
                    instance.$name_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build());

    /**
     * Another nullable String column; a row written without a value stores null, since
     * setNullable(true).
     */
    public static final AttributeDelegate<AttachmentModelEntity, String> PREVIEW =
        new AttributeDelegate<>(new AttributeBuilder<AttachmentModelEntity, String>("preview", String.class)
            .setProperty(new Property<AttachmentModelEntity, String>() {
                @Override public String get(AttachmentModelEntity instance) {
                    return instance.preview;
                }
                @Override public void set(AttachmentModelEntity instance, String value) {
                    instance.preview = value;
                }
            })
            .setPropertyName("getPreview")
            .setPropertyState(new Property<AttachmentModelEntity, PropertyState>() {
                @Override public PropertyState get(AttachmentModelEntity instance) {
                    return instance.$preview_state;
                }
                @Override public void set(AttachmentModelEntity instance, PropertyState value) {
                    instance.$preview_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build());

    /**
     * A String column like the others; nothing in this class limits which values it takes.
     */
    public static final AttributeDelegate<AttachmentModelEntity, String> TYPE =
        new AttributeDelegate<>(new AttributeBuilder<AttachmentModelEntity, String>("type", String.class)
            .setProperty(new Property<AttachmentModelEntity, String>() {
                @Override public String get(AttachmentModelEntity instance) {
                    return instance.type;
                }
                @Override public void set(AttachmentModelEntity instance, String value) {
                    instance.type = value;
                }
            })
            .setPropertyName("getType")
            .setPropertyState(new Property<AttachmentModelEntity, PropertyState>() {
                @Override public PropertyState get(AttachmentModelEntity instance) {
                    return instance.$type_state;
                }
                @Override public void set(AttachmentModelEntity instance, PropertyState value) {
                    instance.$type_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build());

    /**
     * URI and URL below are separate columns with separate fields and states, so setting one
     * leaves the other unchanged.
     */
    public static final AttributeDelegate<AttachmentModelEntity, String> URI =
        new AttributeDelegate<>(new AttributeBuilder<AttachmentModelEntity, String>("uri", String.class)
            .setProperty(new Property<AttachmentModelEntity, String>() {
                @Override public String get(AttachmentModelEntity instance) {
                    return instance.uri;
                }
                @Override public void set(AttachmentModelEntity instance, String value) {
                    instance.uri = value;
                }
            })
            .setPropertyName("getUri")
            .setPropertyState(new Property<AttachmentModelEntity, PropertyState>() {
                @Override public PropertyState get(AttachmentModelEntity instance) {
                    return instance.$uri_state;
                }
                @Override public void set(AttachmentModelEntity instance, PropertyState value) {
                    instance.$uri_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build());

    /** The user the attachment was sent to or by; UserHelper looks attachments up by it. */
    public static final AttributeDelegate<AttachmentModelEntity, Integer> USER_ID =
        new AttributeDelegate<>(new AttributeBuilder<AttachmentModelEntity, Integer>("userId", int.class)
            .setProperty(new IntProperty<AttachmentModelEntity>() {
                // Declared with int.class and an IntProperty, so requery can use getInt and setInt
                // below and skip boxing; these Integer versions serve the generic path.
                @Override public Integer get(AttachmentModelEntity instance) {
                    return instance.userId;
                }
                // A null value here would throw NullPointerException when unboxed into the int
                // field, which matches setNullable(false) below.
                @Override public void set(AttachmentModelEntity instance, Integer value) {
                    instance.userId = value;
                }
                // Primitive read: a userId that was never set returns 0, the int default.
                @Override public int getInt(AttachmentModelEntity instance) {
                    return instance.userId;
                }
                // Primitive write used on requery's int path; it cannot receive null.
                @Override public void setInt(AttachmentModelEntity instance, int value) {
                    instance.userId = value;
                }
            })
            .setPropertyName("getUserId")
            .setPropertyState(new Property<AttachmentModelEntity, PropertyState>() {
                // USER_ID's state is kept like every other attribute's, even though its value
                // can't be null.
                @Override public PropertyState get(AttachmentModelEntity instance) {
                    return instance.$userId_state;
                }
                @Override public void set(AttachmentModelEntity instance, PropertyState value) {
                    instance.$userId_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false)
            .setLazy(false)
            .setNullable(false)
            .setUnique(false)
            .build());

    /**
     * A nullable String column, built the same way as URI.
     */
    public static final AttributeDelegate<AttachmentModelEntity, String> URL =
        new AttributeDelegate<>(new AttributeBuilder<AttachmentModelEntity, String>("url", String.class)
            .setProperty(new Property<AttachmentModelEntity, String>() {
                @Override public String get(AttachmentModelEntity instance) {
                    return instance.url;
                }
                @Override public void set(AttachmentModelEntity instance, String value) {
                    instance.url = value;
                }
            })
            .setPropertyName("getUrl")
            .setPropertyState(new Property<AttachmentModelEntity, PropertyState>() {
                @Override public PropertyState get(AttachmentModelEntity instance) {
                    return instance.$url_state;
                }
                @Override public void set(AttachmentModelEntity instance, PropertyState value) {
                    instance.$url_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build());

    /** One of the MessageStatus codes while the attachment uploads. */
    public static final AttributeDelegate<AttachmentModelEntity, Integer> STATUS =
        new AttributeDelegate<>(new AttributeBuilder<AttachmentModelEntity, Integer>("status", Integer.class)
            .setProperty(new Property<AttachmentModelEntity, Integer>() {
                // STATUS uses Integer.class and a plain Property rather than int, so an attachment
                // without a status keeps null, unlike USER_ID.
                @Override public Integer get(AttachmentModelEntity instance) {
                    return instance.status;
                }
                // Accepts null and stores it as is, since the field is an Integer.
                @Override public void set(AttachmentModelEntity instance, Integer value) {
                    instance.status = value;
                }
            })
            .setPropertyName("getStatus")
            .setPropertyState(new Property<AttachmentModelEntity, PropertyState>() {
                @Override public PropertyState get(AttachmentModelEntity instance) {
                    return instance.$status_state;
                }
                @Override public void set(AttachmentModelEntity instance, PropertyState value) {
                    instance.$status_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build());

    /**
     * The last plain column; TAGS is stored as a single String, and this class does no splitting.
     */
    public static final AttributeDelegate<AttachmentModelEntity, String> TAGS =
        new AttributeDelegate<>(new AttributeBuilder<AttachmentModelEntity, String>("tags", String.class)
            .setProperty(new Property<AttachmentModelEntity, String>() {
                @Override public String get(AttachmentModelEntity instance) {
                    return instance.tags;
                }
                @Override public void set(AttachmentModelEntity instance, String value) {
                    instance.tags = value;
                }
            })
            .setPropertyName("getTags")
            .setPropertyState(new Property<AttachmentModelEntity, PropertyState>() {
                @Override public PropertyState get(AttachmentModelEntity instance) {
                    return instance.$tags_state;
                }
                @Override public void set(AttachmentModelEntity instance, PropertyState value) {
                    instance.$tags_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build());

    /**
     * Owning side of the one-to-many link from MessageModelEntity.ATTACHMENT_MODELS: the "message"
     * column holds the message id. The Suppliers read the other class's fields only when requery
     * resolves the link, not while the two entity classes initialise each other.
     */
    public static final AttributeDelegate<AttachmentModelEntity, MessageModel> MESSAGE =
        new AttributeDelegate<>(new AttributeBuilder<AttachmentModelEntity, MessageModel>("message", MessageModel.class)
            .setProperty(new Property<AttachmentModelEntity, MessageModel>() {
                // The field holds the whole message object, while the message column stores only
                // the id read through the referenced attribute.
                @Override public MessageModel get(AttachmentModelEntity instance) {
                    return instance.message;
                }
                // Sets the field without checking that the message is stored; saving the
                // attachment then saves the message too, through CascadeAction.SAVE.
                @Override public void set(AttachmentModelEntity instance, MessageModel value) {
                    instance.message = value;
                }
            })
            .setPropertyName("getMessage")
            .setPropertyState(new Property<AttachmentModelEntity, PropertyState>() {
                @Override public PropertyState get(AttachmentModelEntity instance) {
                    return instance.$message_state;
                }
                @Override public void set(AttachmentModelEntity instance, PropertyState value) {
                    instance.$message_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .setForeignKey(true)
            .setReferencedClass(MessageModelEntity.class)
            .setReferencedAttribute(new Supplier<Attribute>() {
                // The CASCADE actions below mean that deleting a stored message deletes its
                // attachments, and a changed message id is copied into their message column.
                // CascadeAction.SAVE makes saving an attachment save its message as well.
                @Override public Attribute get() {
                    // The column on the message side that this attachment's message column refers
                    // to.
                    return MessageModelEntity.ID;
                }
            })
            .setDeleteAction(ReferentialAction.CASCADE)
            .setUpdateAction(ReferentialAction.CASCADE)
            .setCascadeAction(CascadeAction.SAVE)
            .setCardinality(Cardinality.MANY_TO_ONE)
            .setMappedAttribute(new Supplier<Attribute>() {
                // Names the collection on the message side, so requery treats both attributes as
                // one link: many attachments, one message.
                @Override public Attribute get() {
                    return MessageModelEntity.ATTACHMENT_MODELS;
                }
            })
            .build());

    /**
     * Type metadata, registered under the name "AttachmentModel". The attribute delegates above
     * must be initialised first, so they stay declared above this field.
     */
    public static final Type<AttachmentModelEntity> $TYPE =
        new TypeBuilder<>(AttachmentModelEntity.class, "AttachmentModel")
            .setBaseType(AttachmentModel.class)
            .setCacheable(true)
            .setImmutable(false)
            .setReadOnly(false)
            .setStateless(false)
            .setView(false)
            .setFactory(new Supplier<AttachmentModelEntity>() {
                // Used when requery reads a row: it needs a blank instance to fill through the
                // Property setters, and the implicit no-argument constructor provides one.
                @Override public AttachmentModelEntity get() {
                    // Every instance built here gets its own proxy through the $proxy initialiser.
                    return new AttachmentModelEntity();
                }
            })
            .setProxyProvider(new Function<AttachmentModelEntity, EntityProxy<AttachmentModelEntity>>() {
                // Hands requery the instance's own proxy, so the framework and the getters work on
                // the same state.
                @Override public EntityProxy<AttachmentModelEntity> apply(AttachmentModelEntity entity) {
                    return entity.$proxy;
                }
            })
            .addAttribute(ID)
            .addAttribute(LOCAL_PATH)
            .addAttribute(LOCAL_PREVIEW_PATH)
            .addAttribute(NAME)
            .addAttribute(PREVIEW)
            .addAttribute(TYPE)
            .addAttribute(URI)
            .addAttribute(USER_ID)
            .addAttribute(URL)
            .addAttribute(STATUS)
            .addAttribute(TAGS)
            .addAttribute(MESSAGE)
            .build();

    /**
     * This is the Parcelable entry point. createFromParcel uses PARCELER only when called, after
     * class initialisation, so declaring CREATOR above PARCELER does no harm.
     */
    public static final Creator<AttachmentModelEntity> CREATOR = new Creator<AttachmentModelEntity>() {
        // Rebuilds an entity from the data that PARCELER.writeToParcel wrote.
        @Override public AttachmentModelEntity createFromParcel(Parcel in) {
            return PARCELER.readFromParcel(in);
        }
        // Part of the Parcelable contract; the array holds nulls until it is filled.
        @Override public AttachmentModelEntity[] newArray(int size) {
            return new AttachmentModelEntity[size];
        }
    };

    /** Declared after $TYPE: static fields initialise in source order. */
    private static final EntityParceler<AttachmentModelEntity> PARCELER = new EntityParceler<>($TYPE);

    /**
     * Transient, so Java serialisation skips it; parcelling goes through PARCELER instead.
     * Instance fields initialise after all static ones, so $TYPE is ready when each proxy is
     * built.
     */
    private final transient EntityProxy<AttachmentModelEntity> $proxy = new EntityProxy<>(this, $TYPE);
    /**
     * Raw values. In this class only the Property objects above touch them, and the getters and
     * setters reach them through the proxy.
     */
    private String id;
    private String localPath;
    private String localPreviewPath;
    private String name;
    private String preview;
    private String type;
    private String uri;
    /**
     * Primitive, so it starts at 0 rather than null.
     */
    private int userId;
    private String url;
    /**
     * Boxed, so null means no status has been set.
     */
    private Integer status;
    private String tags;
    private MessageModel message;
    /**
     * Each starts null and is filled in by requery through the state pair of the matching
     * attribute.
     */
    private PropertyState $id_state;
    private PropertyState $localPath_state;
    private PropertyState $localPreviewPath_state;
    private PropertyState $name_state;
    private PropertyState $preview_state;
    private PropertyState $type_state;
    private PropertyState $uri_state;
    private PropertyState $userId_state;
    private PropertyState $url_state;
    private PropertyState $status_state;
    private PropertyState $tags_state;
    private PropertyState $message_state;

    @Override
    public String getId() {
        // Each getter passes its delegate to the proxy, which reaches the field through that
        // delegate's Property and its state pair, never directly.
        return $proxy.get(ID);
    }

    public void setId(String id) {
        // Each setter also goes through the proxy, so the change is recorded in the attribute's
        // state. Writing the field directly would leave requery unaware of the change.
        $proxy.set(ID, id);
    }

    @Override
    public String getLocalPath() {
        return $proxy.get(LOCAL_PATH);
    }

    public void setLocalPath(String localPath) {
        $proxy.set(LOCAL_PATH, localPath);
    }

    @Override
    public String getLocalPreviewPath() {
        return $proxy.get(LOCAL_PREVIEW_PATH);
    }

    public void setLocalPreviewPath(String localPreviewPath) {
        $proxy.set(LOCAL_PREVIEW_PATH, localPreviewPath);
    }

    @Override
    public String getName() {
        return $proxy.get(NAME);
    }

    public void setName(String name) {
        $proxy.set(NAME, name);
    }

    @Override
    public String getPreview() {
        // Reads the preview column; a row saved without one gives null here.
        return $proxy.get(PREVIEW);
    }

    public void setPreview(String preview) {
        $proxy.set(PREVIEW, preview);
    }

    @Override
    public String getType() {
        return $proxy.get(TYPE);
    }

    public void setType(String type) {
        $proxy.set(TYPE, type);
    }

    @Override
    public String getUri() {
        return $proxy.get(URI);
    }

    public void setUri(String uri) {
        $proxy.set(URI, uri);
    }

    @Override
    public int getUserId() {
        // The proxy returns an Integer, which is unboxed into the int result here.
        return $proxy.get(USER_ID);
    }

    public void setUserId(int userId) {
        // The int is boxed to an Integer for the generic set call.
        $proxy.set(USER_ID, userId);
    }

    @Override
    public String getUrl() {
        return $proxy.get(URL);
    }

    public void setUrl(String url) {
        $proxy.set(URL, url);
    }

    @Override
    public Integer getStatus() {
        // Can return null, unlike getUserId.
        return $proxy.get(STATUS);
    }

    public void setStatus(Integer status) {
        // Passing null clears the status, which the nullable STATUS column stores.
        $proxy.set(STATUS, status);
    }

    @Override
    public String getTags() {
        return $proxy.get(TAGS);
    }

    public void setTags(String tags) {
        $proxy.set(TAGS, tags);
    }

    @Override
    public MessageModel getMessage() {
        // Returns the linked message object held in the message field, or null when no message is
        // set.
        return $proxy.get(MESSAGE);
    }

    public void setMessage(MessageModel message) {
        // Changing the message here changes which row the message column points to once the
        // attachment is saved.
        $proxy.set(MESSAGE, message);
    }

    /** Equality and hash come from the proxy, so only another AttachmentModelEntity can be equal. */
    @Override
    public boolean equals(Object other) {
        // The comparison is delegated to the two proxies, so EntityProxy.equals decides what
        // counts as equal.
        return other instanceof AttachmentModelEntity &&
            ((AttachmentModelEntity) other).$proxy.equals(this.$proxy);
    }

    @Override
    public int hashCode() {
        // Taken from the same proxy as equals, so hashCode follows the same rule.
        return $proxy.hashCode();
    }

    @Override
    public String toString() {
        // The text also comes from the proxy, not from the fields.
        return $proxy.toString();
    }

    /**
     * 0 means the parcelled form holds no file descriptors.
     */
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // PARCELER writes the attribute values described by $TYPE; flags is not used.
        PARCELER.writeToParcel(this, dest);
    }
}
