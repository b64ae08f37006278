/*
 * Defines the requery entity for the KoranVariantModel interface, plus Android Parcelable support
 * for it. Static AttributeDelegate constants describe each column and read or write the matching
 * private field and its PropertyState field. $TYPE gathers those attributes and supplies a factory
 * and a proxy provider. Every public getter and setter goes through the per-instance EntityProxy
 * rather than touching fields directly, so the proxy can track each attribute's load and change
 * state. Parceling reads and writes through an EntityParceler built from $TYPE, so $TYPE must be
 * initialised before PARCELER.
 */
package com.syrera.habar.database;

import android.databinding.BaseObservable;

/**
 * The entity's hashing, equality, text form and parceling all delegate to requery objects keyed on
 * $TYPE.
 */
public class KoranVariantModelEntity extends BaseObservable implements KoranVariantModel, io.requery.Persistable, android.os.Parcelable {
    /**
     * Primary-key attribute bound to the column "id"; marked not generated, so the caller must
     * call setId before inserting or every new row starts at the int default of 0.
     */
    public static final io.requery.meta.AttributeDelegate<KoranVariantModelEntity, Integer> ID =
        new io.requery.meta.AttributeDelegate<>(new io.requery.meta.AttributeBuilder("id", int.class)
            .setProperty(new io.requery.proxy.IntProperty<KoranVariantModelEntity>() {
                @Override
                public Integer get(KoranVariantModelEntity object) {
                    return object.id;
                }

                @Override
                public void set(KoranVariantModelEntity object, Integer value) {
                    object.id = value;
                }

                @Override
                public int getInt(KoranVariantModelEntity object) {
                    return object.id;
                }

                @Override
                public void setInt(KoranVariantModelEntity object, int value) {
                    object.id = value;
                }
            })
            .setPropertyName("getId")
            .setPropertyState(new io.requery.proxy.Property<KoranVariantModelEntity, io.requery.proxy.PropertyState>() {
                @Override
                public io.requery.proxy.PropertyState get(KoranVariantModelEntity object) {
                    return object.$id_state;
                }

                @Override
                public void set(KoranVariantModelEntity object, io.requery.proxy.PropertyState value) {
                    object.$id_state = value;
                }
            })
            .setKey(true)
            .setGenerated(false)
            .setReadOnly(false).setLazy(false).setNullable(false).setUnique(false).build());

    /**
     * Nullable text column "type"; the other String attributes below follow the same pattern with
     * their own field and state field.
     */
    public static final io.requery.meta.AttributeDelegate<KoranVariantModelEntity, String> TYPE =
        new io.requery.meta.AttributeDelegate<>(new io.requery.meta.AttributeBuilder("type", String.class)
            .setProperty(new io.requery.proxy.Property<KoranVariantModelEntity, String>() {
                @Override
                public String get(KoranVariantModelEntity object) {
                    return object.type;
                }

                @Override
                public void set(KoranVariantModelEntity object, String value) {
                    object.type = value;
                }
            })
            .setPropertyName("getType")
            .setPropertyState(new io.requery.proxy.Property<KoranVariantModelEntity, io.requery.proxy.PropertyState>() {
                @Override
                public io.requery.proxy.PropertyState get(KoranVariantModelEntity object) {
                    return object.$type_state;
                }

                @Override
                public void set(KoranVariantModelEntity object, io.requery.proxy.PropertyState value) {
                    object.$type_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false).setLazy(false).setNullable(true).setUnique(false).build());

    public static final io.requery.meta.AttributeDelegate<KoranVariantModelEntity, String> NAME =
        new io.requery.meta.AttributeDelegate<>(new io.requery.meta.AttributeBuilder("name", String.class)
            .setProperty(new io.requery.proxy.Property<KoranVariantModelEntity, String>() {
                @Override
                public String get(KoranVariantModelEntity object) {
                    return object.name;
                }

                @Override
                public void set(KoranVariantModelEntity object, String value) {
                    object.name = value;
                }
            })
            .setPropertyName("getName")
            .setPropertyState(new io.requery.proxy.Property<KoranVariantModelEntity, io.requery.proxy.PropertyState>() {
                @Override
                public io.requery.proxy.PropertyState get(KoranVariantModelEntity object) {
                    return object.$name_state;
                }

                @Override
                public void set(KoranVariantModelEntity object, io.requery.proxy.PropertyState value) {
                    object.$name_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false).setLazy(false).setNullable(true).setUnique(false).build());

    public static final io.requery.meta.AttributeDelegate<KoranVariantModelEntity, String> SUBNAME =
        new io.requery.meta.AttributeDelegate<>(new io.requery.meta.AttributeBuilder("subname", String.class)
            .setProperty(new io.requery.proxy.Property<KoranVariantModelEntity, String>() {
                @Override
                public String get(KoranVariantModelEntity object) {
                    return object.subname;
                }

                @Override
                public void set(KoranVariantModelEntity object, String value) {
                    object.subname = value;
                }
            })
            .setPropertyName("getSubname")
            .setPropertyState(new io.requery.proxy.Property<KoranVariantModelEntity, io.requery.proxy.PropertyState>() {
                @Override
                public io.requery.proxy.PropertyState get(KoranVariantModelEntity object) {
                    return object.$subname_state;
                }

                @Override
                public void set(KoranVariantModelEntity object, io.requery.proxy.PropertyState value) {
                    object.$subname_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false).setLazy(false).setNullable(true).setUnique(false).build());

    public static final io.requery.meta.AttributeDelegate<KoranVariantModelEntity, String> HREF =
        new io.requery.meta.AttributeDelegate<>(new io.requery.meta.AttributeBuilder("href", String.class)
            .setProperty(new io.requery.proxy.Property<KoranVariantModelEntity, String>() {
                @Override
                public String get(KoranVariantModelEntity object) {
                    return object.href;
                }

                @Override
                public void set(KoranVariantModelEntity object, String value) {
                    object.href = value;
                }
            })
            .setPropertyName("getHref")
            .setPropertyState(new io.requery.proxy.Property<KoranVariantModelEntity, io.requery.proxy.PropertyState>() {
                @Override
                public io.requery.proxy.PropertyState get(KoranVariantModelEntity object) {
                    return object.$href_state;
                }

                @Override
                public void set(KoranVariantModelEntity object, io.requery.proxy.PropertyState value) {
                    object.$href_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false).setLazy(false).setNullable(true).setUnique(false).build());

    public static final io.requery.meta.AttributeDelegate<KoranVariantModelEntity, String> IMAGE =
        new io.requery.meta.AttributeDelegate<>(new io.requery.meta.AttributeBuilder("image", String.class)
            .setProperty(new io.requery.proxy.Property<KoranVariantModelEntity, String>() {
                @Override
                public String get(KoranVariantModelEntity object) {
                    return object.image;
                }

                @Override
                public void set(KoranVariantModelEntity object, String value) {
                    object.image = value;
                }
            })
            .setPropertyName("getImage")
            .setPropertyState(new io.requery.proxy.Property<KoranVariantModelEntity, io.requery.proxy.PropertyState>() {
                @Override
                public io.requery.proxy.PropertyState get(KoranVariantModelEntity object) {
                    return object.$image_state;
                }

                @Override
                public void set(KoranVariantModelEntity object, io.requery.proxy.PropertyState value) {
                    object.$image_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false).setLazy(false).setNullable(true).setUnique(false).build());

    /**
     * Boolean column named "getDefault", built on the primitive boolean.class and not nullable, so
     * a stored row always holds true or false.
     */
    public static final io.requery.meta.AttributeDelegate<KoranVariantModelEntity, Boolean> GET_DEFAULT =
        new io.requery.meta.AttributeDelegate<>(new io.requery.meta.AttributeBuilder("getDefault", boolean.class)
            .setProperty(new io.requery.proxy.BooleanProperty<KoranVariantModelEntity>() {
                @Override
                public Boolean get(KoranVariantModelEntity object) {
                    return object.getDefault;
                }

                @Override
                public void set(KoranVariantModelEntity object, Boolean value) {
                    object.getDefault = value;
                }

                @Override
                public boolean getBoolean(KoranVariantModelEntity object) {
                    return object.getDefault;
                }

                @Override
                public void setBoolean(KoranVariantModelEntity object, boolean value) {
                    object.getDefault = value;
                }
            })
            .setPropertyName("getDefault")
            .setPropertyState(new io.requery.proxy.Property<KoranVariantModelEntity, io.requery.proxy.PropertyState>() {
                @Override
                public io.requery.proxy.PropertyState get(KoranVariantModelEntity object) {
                    return object.$getDefault_state;
                }

                @Override
                public void set(KoranVariantModelEntity object, io.requery.proxy.PropertyState value) {
                    object.$getDefault_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false).setLazy(false).setNullable(false).setUnique(false).build());

    /**
     * Non-null int column "size"; like ID it reads 0 until set.
     */
    public static final io.requery.meta.AttributeDelegate<KoranVariantModelEntity, Integer> SIZE =
        new io.requery.meta.AttributeDelegate<>(new io.requery.meta.AttributeBuilder("size", int.class)
            .setProperty(new io.requery.proxy.IntProperty<KoranVariantModelEntity>() {
                @Override
                public Integer get(KoranVariantModelEntity object) {
                    return object.size;
                }

                @Override
                public void set(KoranVariantModelEntity object, Integer value) {
                    object.size = value;
                }

                @Override
                public int getInt(KoranVariantModelEntity object) {
                    return object.size;
                }

                @Override
                public void setInt(KoranVariantModelEntity object, int value) {
                    object.size = value;
                }
            })
            .setPropertyName("getSize")
            .setPropertyState(new io.requery.proxy.Property<KoranVariantModelEntity, io.requery.proxy.PropertyState>() {
                @Override
                public io.requery.proxy.PropertyState get(KoranVariantModelEntity object) {
                    return object.$size_state;
                }

                @Override
                public void set(KoranVariantModelEntity object, io.requery.proxy.PropertyState value) {
                    object.$size_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false).setLazy(false).setNullable(false).setUnique(false).build());

    /**
     * Built on Boolean.class and nullable, unlike GET_DEFAULT, so the column and getIsLoaded can
     * yield null as a third state besides true and false.
     */
    public static final io.requery.meta.AttributeDelegate<KoranVariantModelEntity, Boolean> IS_LOADED =
        new io.requery.meta.AttributeDelegate<>(new io.requery.meta.AttributeBuilder("isLoaded", Boolean.class)
            .setProperty(new io.requery.proxy.Property<KoranVariantModelEntity, Boolean>() {
                @Override
                public Boolean get(KoranVariantModelEntity object) {
                    return object.isLoaded;
                }

                @Override
                public void set(KoranVariantModelEntity object, Boolean value) {
                    object.isLoaded = value;
                }
            })
            .setPropertyName("getIsLoaded")
            .setPropertyState(new io.requery.proxy.Property<KoranVariantModelEntity, io.requery.proxy.PropertyState>() {
                @Override
                public io.requery.proxy.PropertyState get(KoranVariantModelEntity object) {
                    return object.$isLoaded_state;
                }

                @Override
                public void set(KoranVariantModelEntity object, io.requery.proxy.PropertyState value) {
                    object.$isLoaded_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false).setLazy(false).setNullable(true).setUnique(false).build());

    /**
     * Type metadata named "KoranVariantModel" with KoranVariantModel as base type; cacheable and
     * mutable, so requery may reuse loaded instances and write changes back.
     */
    public static final io.requery.meta.Type<KoranVariantModelEntity> $TYPE =
        new io.requery.meta.TypeBuilder<>(KoranVariantModelEntity.class, "KoranVariantModel")
            .setBaseType(KoranVariantModel.class)
            .setCacheable(true)
            .setImmutable(false)
            .setReadOnly(false)
            .setStateless(false)
            .setView(false)
            .setFactory(new io.requery.util.function.Supplier<KoranVariantModelEntity>() {
                // Factory requery calls to build an empty instance before filling it from a row or
                // a parcel.
                @Override
                public KoranVariantModelEntity get() {
                    return new KoranVariantModelEntity();
                }
            })

            .setProxyProvider(new io.requery.util.function.Function<KoranVariantModelEntity, io.requery.proxy.EntityProxy<KoranVariantModelEntity>>() {
                // Proxy provider hands requery the instance's own $proxy, so the same proxy that
                // the getters use also holds state set by queries.
                @Override
                public io.requery.proxy.EntityProxy<KoranVariantModelEntity> apply(KoranVariantModelEntity koranVariantModelModel) {
                    return koranVariantModelModel.$proxy;
                }
            })

            .addAttribute(IMAGE)
            .addAttribute(GET_DEFAULT)
            .addAttribute(SIZE)
            .addAttribute(IS_LOADED)
            .addAttribute(HREF)
            .addAttribute(ID)
            .addAttribute(SUBNAME)
            .addAttribute(TYPE)
            .addAttribute(NAME).build();

    /**
     * Parcelable creator; unparcelling rebuilds the entity through PARCELER, which reads values by
     * the attributes registered on $TYPE.
     */
    public static final android.os.Parcelable.Creator<KoranVariantModelEntity> CREATOR =
        new android.os.Parcelable.Creator<KoranVariantModelEntity>() {
            @Override
            public KoranVariantModelEntity createFromParcel(android.os.Parcel source) {
                // The cast is needed because the parceler returns the entity type generically; it
                // holds because PARCELER was built from $TYPE, whose factory yields this class.
                return (KoranVariantModelEntity) PARCELER.readFromParcel(source);
            }

            @Override
            public KoranVariantModelEntity[] newArray(int size) {
                // Plain array of the requested length with null slots, as Parcel expects for typed
                // arrays.
                return new KoranVariantModelEntity[size];
            }
        };

    /**
     * Declared after CREATOR but only dereferenced when a parcel is read or written, by which time
     * static initialisation has finished.
     */
    private static final io.requery.android.EntityParceler<KoranVariantModelEntity> PARCELER =
        new io.requery.android.EntityParceler<>($TYPE);

    /**
     * Backing fields below hold raw values; code outside the proxy should not write them directly,
     * or the matching state field would not record the change.
     */
    private int id;

    private String type;

    private String name;

    private String subname;

    private String href;

    private String image;

    /**
     * Primitive boolean, so an unset entity reads false rather than null.
     */
    private boolean getDefault;

    private int size;

    /**
     * Boxed Boolean, so it starts as null until set or loaded.
     */
    private Boolean isLoaded;

    /**
     * Transient so Java serialisation skips it; it is created per instance from $TYPE, which is
     * ready because static fields finish initialising before any instance exists.
     */
    private transient final io.requery.proxy.EntityProxy<KoranVariantModelEntity> $proxy = new io.requery.proxy.EntityProxy<>(this, $TYPE);

    /**
     * One PropertyState per attribute, read and written only through the state accessors
     * registered in the attribute builders above.
     */
    private io.requery.proxy.PropertyState $id_state;

    private io.requery.proxy.PropertyState $type_state;

    private io.requery.proxy.PropertyState $name_state;

    private io.requery.proxy.PropertyState $subname_state;

    private io.requery.proxy.PropertyState $href_state;

    private io.requery.proxy.PropertyState $image_state;

    private io.requery.proxy.PropertyState $getDefault_state;

    private io.requery.proxy.PropertyState $size_state;

    private io.requery.proxy.PropertyState $isLoaded_state;

    /**
     * Reads through the proxy so the attribute's state is respected; intValue is safe because the
     * backing field is a primitive int and is never null.
     */
    @Override
    public int getId() {
        return $proxy.get(ID).intValue();
    }

    /**
     * Boxes the value for the proxy, which writes the field and updates the id state.
     */
    public void setId(int id) {
        $proxy.set(ID, Integer.valueOf(id));
    }

    @Override
    public String getType() {
        // Returns null when the column holds no value, since TYPE is nullable.
        return $proxy.get(TYPE);
    }

    public void setType(String type) {
        $proxy.set(TYPE, type);
    }

    @Override
    public String getName() {
        return $proxy.get(NAME);
    }

    public void setName(String name) {
        $proxy.set(NAME, name);
    }

    @Override
    public String getSubname() {
        return $proxy.get(SUBNAME);
    }

    public void setSubname(String subname) {
        $proxy.set(SUBNAME, subname);
    }

    @Override
    public String getHref() {
        return $proxy.get(HREF);
    }

    public void setHref(String href) {
        $proxy.set(HREF, href);
    }

    @Override
    public String getImage() {
        return $proxy.get(IMAGE);
    }

    public void setImage(String image) {
        $proxy.set(IMAGE, image);
    }

    /**
     * Unboxes the proxy value; the non-null primitive field means this cannot fail on null.
     */
    @Override
    public boolean getDefault() {
        return $proxy.get(GET_DEFAULT).booleanValue();
    }

    /**
     * The parameter keeps the attribute's field name, so it shadows nothing here but reads oddly
     * next to the setter name.
     */
    public void setDefault(boolean getDefault) {
        $proxy.set(GET_DEFAULT, Boolean.valueOf(getDefault));
    }

    @Override
    public int getSize() {
        return $proxy.get(SIZE).intValue();
    }

    public void setSize(int size) {
        $proxy.set(SIZE, Integer.valueOf(size));
    }

    /**
     * Returns the boxed value, so callers must handle null before unboxing.
     */
    @Override
    public Boolean getIsLoaded() {
        return $proxy.get(IS_LOADED);
    }

    public void setIsLoaded(Boolean isLoaded) {
        $proxy.set(IS_LOADED, isLoaded);
    }

    /**
     * Equality is defined by the two proxies, so both sides must be of this class; a
     * KoranVariantModel of another class is never equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof KoranVariantModelEntity && ((KoranVariantModelEntity) o).$proxy.equals(this.$proxy);
    }

    /**
     * Hash comes from the same proxy used by equals, which keeps the two consistent.
     */
    @Override
    public int hashCode() {
        return $proxy.hashCode();
    }

    /**
     * Text form comes from the proxy's own description of the entity.
     */
    @Override
    public String toString() {
        return $proxy.toString();
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Ignores flags and writes every attribute through the parceler, which CREATOR reads back in
     * the same form.
     */
    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        PARCELER.writeToParcel(this, dest);
    }
}
