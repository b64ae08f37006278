/*
 * Maps the ayat-variant model onto a requery entity. Each accessor goes through $proxy, which
 * reads and writes the plain fields via the Property objects inside the static attribute
 * descriptors and keeps per-attribute PropertyState in the $..._state fields. The attribute
 * descriptors are collected into $TYPE, which also provides the factory and proxy lookup. $proxy
 * and PARCELER are both built from $TYPE. Static fields initialise in textual order, so every
 * attribute must stay declared above $TYPE, and PARCELER below it; otherwise $TYPE or PARCELER
 * would be built from null references.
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
import io.requery.meta.SetAttributeBuilder;
import io.requery.meta.Type;
import io.requery.meta.TypeBuilder;
import io.requery.proxy.EntityProxy;
import io.requery.proxy.IntProperty;
import io.requery.proxy.Property;
import io.requery.proxy.PropertyState;
import io.requery.util.function.Function;
import io.requery.util.function.Supplier;

import java.util.Set;

/** An entity representing {@link AyatVariantModel}. */
public class AyatVariantModelEntity extends BaseObservable implements AyatVariantModel, Persistable, Parcelable {

    /**
     * Backing field for the variant foreign key; the accessors below never touch it directly, only
     * the ID_KORAN_VARIANT property does.
     */
    private int idKoranVariant;

    private int idAyat;

    /**
     * Stays null until the proxy assigns it; there is no public setter because the attribute is
     * read-only and filled from the mapped side.
     */
    private Set<AyatHighlightModel> ayatHighlights;

    /**
     * Primary key value; it has no setter because ID is marked generated and read-only, so the
     * store assigns it.
     */
    private int id;

    private String text;

    private String bismallah;

    @Override
    public int getIdKoranVariant() {
        // The proxy returns an Integer, unboxed here; the attribute is declared non-nullable, so a
        // stored row always carries a value.
        return $proxy.get(ID_KORAN_VARIANT).intValue();
    }

    public void setIdKoranVariant(int idKoranVariant) {
        // The int is boxed and handed to the proxy, which writes idKoranVariant through the
        // attribute's property instead of assigning it here, so the proxy can track the change.
        $proxy.set(ID_KORAN_VARIANT, idKoranVariant);
    }

    @Override
    public int getIdAyat() {
        return $proxy.get(ID_AYAT).intValue();
    }

    public void setIdAyat(int idAyat) {
        $proxy.set(ID_AYAT, idAyat);
    }

    /**
     * Returns whatever set the proxy holds for the one-to-many mapping; it can be null, since the
     * attribute is nullable.
     */
    @Override public Set<AyatHighlightModel> getAyatHighlights() {
        return $proxy.get(AYAT_HIGHLIGHTS);
    }

    @Override
    public int getId() {
        // Same unboxing path as getIdKoranVariant, reading the store-assigned key.
        return $proxy.get(ID).intValue();
    }

    @Override
    public String getText() {
        return $proxy.get(TEXT);
    }

    public void setText(String text) {
        $proxy.set(TEXT, text);
    }

    @Override
    public String getBismallah() {
        return $proxy.get(BISMALLAH);
    }

    public void setBismallah(String bismallah) {
        $proxy.set(BISMALLAH, bismallah);
    }

    /* An attribute wrapping the id for KoranVariant. */
    public static final AttributeDelegate<AyatVariantModelEntity, Integer> ID_KORAN_VARIANT =
        new AttributeDelegate<>(new AttributeBuilder("idKoranVariant", int.class)
            .setProperty(new IntProperty<AyatVariantModelEntity>() {
                @Override public Integer get(AyatVariantModelEntity instance) {
                    return instance.idKoranVariant;
                }

                @Override public void set(AyatVariantModelEntity instance, Integer value) {
                    instance.idKoranVariant = value;
                }

                // The int-specialised accessors let the proxy read and write the primitive column
                // without boxing; get and set cover the boxed path and touch the same field.
                @Override public int getInt(AyatVariantModelEntity instance) {
                    return instance.idKoranVariant;
                }

                @Override public void setInt(AyatVariantModelEntity instance, int value) {
                    instance.idKoranVariant = value;
                }
            }).setPropertyName("getIdKoranVariant").setPropertyState(new Property<AyatVariantModelEntity, PropertyState>() {
                // Each attribute keeps its own PropertyState field, which is how the proxy knows
                // per column whether a value has been loaded or changed.
                @Override public PropertyState get(AyatVariantModelEntity instance) {
                    return instance.$idKoranVariant_state;
                }

                @Override public void set(AyatVariantModelEntity instance, PropertyState value) {
                    instance.$idKoranVariant_state = value;
                }
            }).setGenerated(false).setReadOnly(false)
            .setLazy(false).setNullable(false).setUnique(false).setForeignKey(true)
            .setReferencedClass(KoranVariantModelEntity.class)
            .setReferencedAttribute(new Supplier<Attribute>() {
                // The Supplier defers reading KoranVariantModelEntity.ID until get() is called, so
                // this class's static initialiser does not read the other entity's attribute.
                // Deleting or updating the referenced variant row cascades to this row.
                @Override public Attribute get() {
                    return KoranVariantModelEntity.ID;
                }
            }).setDeleteAction(ReferentialAction.CASCADE).setUpdateAction(ReferentialAction.CASCADE)
            .build());


    /* An attribute wrapping the id for Ayat. */
    public static final AttributeDelegate<AyatVariantModelEntity, Integer> ID_AYAT =
        new AttributeDelegate<>(new AttributeBuilder("idAyat", int.class)
            .setProperty(new IntProperty<AyatVariantModelEntity>() {
                @Override public Integer get(AyatVariantModelEntity instance) {
                    return instance.idAyat;
                }

                @Override public void set(AyatVariantModelEntity instance, Integer value) {
                    instance.idAyat = value;
                }

                @Override public int getInt(AyatVariantModelEntity instance) {
                    return instance.idAyat;
                }

                @Override public void setInt(AyatVariantModelEntity instance, int value) {
                    instance.idAyat = value;
                }
            }).setPropertyName("getIdAyat").setPropertyState(new Property<AyatVariantModelEntity, PropertyState>() {
                @Override public PropertyState get(AyatVariantModelEntity instance) {
                    // Same state-field pattern as idKoranVariant, kept separately so each column's
                    // state is tracked on its own.
                    return instance.$idAyat_state;
                }

                @Override public void set(AyatVariantModelEntity instance, PropertyState value) {
                    instance.$idAyat_state = value;
                }
            }).setGenerated(false).setReadOnly(false)
            .setLazy(false).setNullable(false).setUnique(false).setForeignKey(true)
            .setReferencedClass(AyatModelEntity.class)
            .setReferencedAttribute(new Supplier<Attribute>() {
                // Deferred reference to AyatModelEntity.ID, with the same cascade on delete and
                // update as the variant key.
                @Override public Attribute get() {
                    return AyatModelEntity.ID;
                }
            }).setDeleteAction(ReferentialAction.CASCADE).setUpdateAction(ReferentialAction.CASCADE)
            .build());


    /**
     * One-to-many relation with no column of its own: the link is held by
     * AyatHighlightModelEntity.AYAT_VARIANT. Saves and deletes of this entity cascade to its
     * highlights. It is built directly from SetAttributeBuilder rather than wrapped in an
     * AttributeDelegate.
     */
    public static final Attribute<AyatVariantModelEntity, Set<AyatHighlightModel>> AYAT_HIGHLIGHTS = new SetAttributeBuilder<AyatVariantModelEntity, Set<AyatHighlightModel>, AyatHighlightModel>(
        "ayatHighlights", Set.class, AyatHighlightModel.class)
        .setProperty(new Property<AyatVariantModelEntity, Set<AyatHighlightModel>>() {
            @Override
            public Set<AyatHighlightModel> get(AyatVariantModelEntity instance) {
                return instance.ayatHighlights;
            }

            @Override
            public void set(AyatVariantModelEntity instance, Set<AyatHighlightModel> value) {
                instance.ayatHighlights = value;
            }
        })
        .setPropertyName("getAyatHighlights")
        .setPropertyState(new Property<AyatVariantModelEntity, PropertyState>() {
            @Override
            public PropertyState get(AyatVariantModelEntity instance) {
                return instance.$ayatHighlights_state;
            }

            @Override
            public void set(AyatVariantModelEntity instance, PropertyState value) {
                instance.$ayatHighlights_state = value;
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
            // Names the owning attribute on the highlight side, so the highlights are found by
            // their AYAT_VARIANT reference to this entity.
            @Override
            public Attribute get() {
                return AyatHighlightModelEntity.AYAT_VARIANT;
            }
        }).build();


    /* An attribute wrapping the id. */
    public static final AttributeDelegate<AyatVariantModelEntity, Integer> ID =
        new AttributeDelegate<>(new AttributeBuilder("id", int.class)
            .setProperty(new IntProperty<AyatVariantModelEntity>() {
                // ID is the key attribute, marked generated and read-only; getId is its only
                // public accessor.
                @Override public Integer get(AyatVariantModelEntity instance) {
                    return instance.id;
                }

                @Override public void set(AyatVariantModelEntity instance, Integer value) {
                    instance.id = value;
                }

                @Override public int getInt(AyatVariantModelEntity instance) {
                    return instance.id;
                }

                @Override public void setInt(AyatVariantModelEntity instance, int value) {
                    instance.id = value;
                }
            }).setPropertyName("getId").setPropertyState(new Property<AyatVariantModelEntity, PropertyState>() {
                @Override public PropertyState get(AyatVariantModelEntity instance) {
                    return instance.$id_state;
                }

                @Override public void set(AyatVariantModelEntity instance, PropertyState value) {
                    instance.$id_state = value;
                }
            }).setGenerated(true).setReadOnly(true)
            .setKey(true).setLazy(false).setNullable(false).setUnique(false).build());


    /* An attribute wrapping the text. */
    public static final AttributeDelegate<AyatVariantModelEntity, String> TEXT =
        new AttributeDelegate<>(new AttributeBuilder("text", String.class)
            .setProperty(new Property<AyatVariantModelEntity, String>() {
                // The text column is nullable and declared with a length of 511; bismallah below
                // sets no length.
                @Override public String get(AyatVariantModelEntity instance) {
                    return instance.text;
                }

                @Override public void set(AyatVariantModelEntity instance, String value) {
                    instance.text = value;
                }
            }).setPropertyName("getText").setPropertyState(new Property<AyatVariantModelEntity, PropertyState>() {
                @Override public PropertyState get(AyatVariantModelEntity instance) {
                    return instance.$text_state;
                }

                @Override public void set(AyatVariantModelEntity instance, PropertyState value) {
                    instance.$text_state = value;
                }
            }).setGenerated(false).setReadOnly(false)
            .setLazy(false).setNullable(true).setUnique(false).setLength(511).build());


    /* An attribute wrapping the bismallah. */
    public static final AttributeDelegate<AyatVariantModelEntity, String> BISMALLAH =
        new AttributeDelegate<>(new AttributeBuilder("bismallah", String.class)
            .setProperty(new Property<AyatVariantModelEntity, String>() {
                // Nullable plain string column with no foreign key.
                @Override public String get(AyatVariantModelEntity instance) {
                    return instance.bismallah;
                }

                @Override public void set(AyatVariantModelEntity instance, String value) {
                    instance.bismallah = value;
                }
            }).setPropertyName("getBismallah").setPropertyState(new Property<AyatVariantModelEntity, PropertyState>() {
                @Override public PropertyState get(AyatVariantModelEntity instance) {
                    return instance.$bismallah_state;
                }

                @Override public void set(AyatVariantModelEntity instance, PropertyState value) {
                    instance.$bismallah_state = value;
                }
            }).setGenerated(false).setReadOnly(false)
            .setLazy(false).setNullable(true).setUnique(false).build());

    /* The type describing this entity and its attributes. */
    public static final io.requery.meta.Type<AyatVariantModelEntity> $TYPE = new TypeBuilder<>(AyatVariantModelEntity.class, "AyatVariantModel")
        .setBaseType(AyatVariantModel.class).setCacheable(true).setImmutable(false).setReadOnly(false).setStateless(false).setView(false).setFactory(new Supplier<AyatVariantModelEntity>() {
            // Factory used to obtain a fresh instance, for example when a row is materialised;
            // every new instance builds its own $proxy from $TYPE.
            @Override
            public AyatVariantModelEntity get() {
                return new AyatVariantModelEntity();
            }
        }).setProxyProvider(new Function<AyatVariantModelEntity, EntityProxy<AyatVariantModelEntity>>() {
            @Override
            public EntityProxy<AyatVariantModelEntity> apply(AyatVariantModelEntity instance) {
                // Hands back the instance's own proxy, so the store and the accessors share one
                // state per entity.
                return instance.$proxy;
            }
        }).addAttribute(ID_KORAN_VARIANT)
        .addAttribute(ID_AYAT)
        .addAttribute(AYAT_HIGHLIGHTS)
        .addAttribute(TEXT)
        .addAttribute(ID)
        .addAttribute(BISMALLAH)
        .build();

    /* Entity state */
    private final transient EntityProxy<AyatVariantModelEntity> $proxy = new EntityProxy<>(this, $TYPE);
    /**
     * One state field per attribute listed in $TYPE, six in all, each reached only through the
     * matching setPropertyState property.
     */
    private PropertyState $idKoranVariant_state;
    private PropertyState $idAyat_state;
    private PropertyState $ayatHighlights_state;
    private PropertyState $id_state;
    private PropertyState $text_state;
    private PropertyState $bismallah_state;

    @Override
    public boolean equals(Object obj) {
        // Equality is decided by the two proxies, not by field comparison here; hashCode below
        // uses the same proxy so the two stay consistent.
        return obj instanceof AyatVariantModelEntity && ((AyatVariantModelEntity)obj).$proxy.equals(this.$proxy);
    }

    @Override
    public int hashCode() {
        return $proxy.hashCode();
    }

    @Override
    public String toString() {
        // Text form also comes from the proxy.
        return $proxy.toString();
    }

    public static final Creator<AyatVariantModelEntity> CREATOR = new Creator<AyatVariantModelEntity>() {
        @Override public AyatVariantModelEntity createFromParcel(Parcel in) {
            // Reading goes entirely through PARCELER, which rebuilds the entity from $TYPE's
            // attributes; PARCELER is only read inside the method body, at call time, so it is
            // initialised by then.
            return PARCELER.readFromParcel(in);
        }
        @Override public AyatVariantModelEntity[] newArray(int size) {
            return new AyatVariantModelEntity[size];
        }
    };
    @Override public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        // The flags argument is ignored; PARCELER decides what is written from $TYPE's attributes.
        PARCELER.writeToParcel(this, dest);
    }

    /**
     * Must stay below $TYPE so $TYPE is already set when this parceler is constructed.
     */
    private static final EntityParceler<AyatVariantModelEntity> PARCELER = new EntityParceler<AyatVariantModelEntity>($TYPE);
}
