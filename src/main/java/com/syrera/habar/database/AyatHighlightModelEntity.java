/*
 * Maps one text highlight onto requery metadata so a store can query, save and load it: a start
 * and end selection position plus a many-to-one link to an ayat variant. Static attribute
 * delegates describe each column and give the library direct get and set access to the private
 * fields. $TYPE gathers those attributes with a factory and a proxy lookup. Every public accessor
 * goes through the per-instance EntityProxy, which reads and writes fields via those delegates and
 * keeps each field's PropertyState. The same $TYPE drives Parcelable support through a shared
 * EntityParceler, and equality, hashing and toString are also handed to the proxy.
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
import io.requery.meta.QueryExpression;
import io.requery.meta.Type;
import io.requery.meta.TypeBuilder;
import io.requery.proxy.EntityProxy;
import io.requery.proxy.IntProperty;
import io.requery.proxy.Property;
import io.requery.proxy.PropertyState;
import io.requery.util.function.Function;
import io.requery.util.function.Supplier;

/**
 * Plays three roles at once: a requery Persistable entity, a data-binding BaseObservable, and a
 * Parcelable whose parcel form comes from the same attribute metadata as its table mapping. There
 * is no setId because the key is generated and read-only.
 */
public class AyatHighlightModelEntity extends BaseObservable implements AyatHighlightModel, Persistable, Parcelable {

    /** The ayat variant this highlight belongs to. */
    private AyatVariantModel ayatVariant;

    /** The load state of {@link #getAyatVariant}. */
    private PropertyState $ayatVariant_state;

    /** The load state of {@link #getId}. */
    private PropertyState $id_state;

    /** The generated id of the entity. */
    private int id;

    /** The load state of {@link #getStartSelectionPosition}. */
    private PropertyState $startSelectionPosition_state;

    /**
     * The start position of the selected text which is highlighted. */
    private int startSelectionPosition;

    /** The load state of {@link #getEndSelectionPosition}. */
    private PropertyState $endSelectionPosition_state;

    /**
     * The end position of the selected text which is highlighted. */
    private int endSelectionPosition;

    /**
     * The foreign key column referencing the ayat variant of this highlight.
     */
    public static final QueryExpression<Integer> AYAT_VARIANT_ID = new AttributeBuilder("ayatVariant", int.class)
        .setGenerated(false)
        .setReadOnly(false)
        .setLazy(false)
        .setNullable(true)
        .setUnique(false)
        .setForeignKey(true)
        .setReferencedClass(AyatVariantModelEntity.class)
        .setReferencedAttribute(new Supplier<Attribute>() {
            // The Supplier defers reading AyatVariantModelEntity.ID until requery asks for it, so
            // the reference still resolves if the two entity classes initialize each other.
            @Override public Attribute get() {
                return AyatVariantModelEntity.ID;
            }
        })
        .setDeleteAction(ReferentialAction.CASCADE)
        .setUpdateAction(ReferentialAction.CASCADE)
        .setCascadeAction(CascadeAction.SAVE)
        .setMappedAttribute(new Supplier<Attribute>() {
            // Names the collection on the variant side that holds this highlight, making
            // AYAT_HIGHLIGHTS the inverse of this foreign key.
            @Override public Attribute get() {
                return AyatVariantModelEntity.AYAT_HIGHLIGHTS;
            }
        })
        .build();

    /**
     * Object-level view of the same ayatVariant column. Its Property writes the field directly,
     * bypassing the proxy, which is how requery fills loaded entities. MANY_TO_ONE lets many
     * highlights point at one variant. Deleting or re-keying the variant cascades to these rows,
     * and saving a highlight also saves its variant. The column is nullable, so a highlight may
     * have no variant.
     */
    public static final AttributeDelegate<AyatHighlightModelEntity, AyatVariantModel> AYAT_VARIANT =
        new AttributeDelegate<>(new AttributeBuilder("ayatVariant", AyatVariantModel.class)
            .setProperty(new Property<AyatHighlightModelEntity, AyatVariantModel>() {
                @Override public AyatVariantModel get(AyatHighlightModelEntity instance) {
                    return instance.ayatVariant;
                }
                @Override public void set(AyatHighlightModelEntity instance, AyatVariantModel value) {
                    instance.ayatVariant = value;
                }
            })
            .setPropertyName("getAyatVariant")
            .setPropertyState(new Property<AyatHighlightModelEntity, PropertyState>() {
                // This state accessor lets the proxy record whether the field is loaded, modified
                // or still to be fetched, without exposing the field publicly.
                @Override public PropertyState get(AyatHighlightModelEntity instance) {
                    return instance.$ayatVariant_state;
                }
                @Override public void set(AyatHighlightModelEntity instance, PropertyState value) {
                    instance.$ayatVariant_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .setForeignKey(true)
            .setReferencedClass(AyatVariantModelEntity.class)
            .setReferencedAttribute(new Supplier<Attribute>() {
                @Override public Attribute get() {
                    return AyatVariantModelEntity.ID;
                }
            })
            .setDeleteAction(ReferentialAction.CASCADE)
            .setUpdateAction(ReferentialAction.CASCADE)
            .setCascadeAction(CascadeAction.SAVE)
            .setCardinality(Cardinality.MANY_TO_ONE)
            .setMappedAttribute(new Supplier<Attribute>() {
                @Override public Attribute get() {
                    return AyatVariantModelEntity.AYAT_HIGHLIGHTS;
                }
            })
            .build());

    /**
     * Primary key: setGenerated(true) leaves the value to the database on insert, and
     * setReadOnly(true) keeps it out of updates. The backing int field starts at 0 until the store
     * assigns a key.
     */
    public static final AttributeDelegate<AyatHighlightModelEntity, Integer> ID =
        new AttributeDelegate<>(new AttributeBuilder("id", int.class)
            .setProperty(new IntProperty<AyatHighlightModelEntity>() {
                // IntProperty adds getInt and setInt beside the boxed get and set, so callers that
                // know the type can skip boxing. Both pairs touch the same field.
                @Override public Integer get(AyatHighlightModelEntity instance) {
                    return instance.id;
                }
                @Override public void set(AyatHighlightModelEntity instance, Integer value) {
                    instance.id = value;
                }
                @Override public int getInt(AyatHighlightModelEntity instance) {
                    return instance.id;
                }
                @Override public void setInt(AyatHighlightModelEntity instance, int value) {
                    instance.id = value;
                }
            })
            .setPropertyName("getId")
            .setPropertyState(new Property<AyatHighlightModelEntity, PropertyState>() {
                @Override public PropertyState get(AyatHighlightModelEntity instance) {
                    return instance.$id_state;
                }
                @Override public void set(AyatHighlightModelEntity instance, PropertyState value) {
                    instance.$id_state = value;
                }
            })
            .setKey(true)
            .setGenerated(true)
            .setReadOnly(true)
            .setLazy(false)
            .setNullable(false)
            .setUnique(false)
            .build());

    /**
     * Start offset of the highlighted text, stored as a non-null, non-unique int column and
     * written as given.
     */
    public static final AttributeDelegate<AyatHighlightModelEntity, Integer> START_SELECTION_POSITION =
        new AttributeDelegate<>(new AttributeBuilder("startSelectionPosition", int.class)
            .setProperty(new IntProperty<AyatHighlightModelEntity>() {
                @Override public Integer get(AyatHighlightModelEntity instance) {
                    return instance.startSelectionPosition;
                }
                @Override public void set(AyatHighlightModelEntity instance, Integer value) {
                    instance.startSelectionPosition = value;
                }
                @Override public int getInt(AyatHighlightModelEntity instance) {
                    return instance.startSelectionPosition;
                }
                @Override public void setInt(AyatHighlightModelEntity instance, int value) {
                    instance.startSelectionPosition = value;
                }
            })
            .setPropertyName("getStartSelectionPosition")
            .setPropertyState(new Property<AyatHighlightModelEntity, PropertyState>() {
                @Override public PropertyState get(AyatHighlightModelEntity instance) {
                    return instance.$startSelectionPosition_state;
                }
                @Override public void set(AyatHighlightModelEntity instance, PropertyState value) {
                    instance.$startSelectionPosition_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false)
            .setLazy(false)
            .setNullable(false)
            .setUnique(false)
            .build());

    /**
     * End offset of the highlighted text, configured exactly like START_SELECTION_POSITION and
     * stored in its own non-null int column.
     */
    public static final AttributeDelegate<AyatHighlightModelEntity, Integer> END_SELECTION_POSITION =
        new AttributeDelegate<>(new AttributeBuilder("endSelectionPosition", int.class)
            .setProperty(new IntProperty<AyatHighlightModelEntity>() {
                @Override public Integer get(AyatHighlightModelEntity instance) {
                    return instance.endSelectionPosition;
                }
                @Override public void set(AyatHighlightModelEntity instance, Integer value) {
                    instance.endSelectionPosition = value;
                }
                @Override public int getInt(AyatHighlightModelEntity instance) {
                    return instance.endSelectionPosition;
                }
                @Override public void setInt(AyatHighlightModelEntity instance, int value) {
                    instance.endSelectionPosition = value;
                }
            })
            .setPropertyName("getEndSelectionPosition")
            .setPropertyState(new Property<AyatHighlightModelEntity, PropertyState>() {
                @Override public PropertyState get(AyatHighlightModelEntity instance) {
                    return instance.$endSelectionPosition_state;
                }
                @Override public void set(AyatHighlightModelEntity instance, PropertyState value) {
                    instance.$endSelectionPosition_state = value;
                }
            })
            .setGenerated(false)
            .setReadOnly(false)
            .setLazy(false)
            .setNullable(false)
            .setUnique(false)
            .build());

    /**
     * Type metadata for the whole entity. It must stay declared after the four attribute
     * constants, because static fields initialize in textual order and moving it above them would
     * pass nulls to addAttribute. Cacheable lets the store keep loaded instances. Not immutable
     * and not stateless, so the proxy tracks per-field state.
     */
    public static final Type<AyatHighlightModelEntity> $TYPE =
        new TypeBuilder<>(AyatHighlightModelEntity.class, "AyatHighlightModel")
            .setBaseType(AyatHighlightModel.class)
            .setCacheable(true)
            .setImmutable(false)
            .setReadOnly(false)
            .setStateless(false)
            .setView(false)
            .setFactory(new Supplier<AyatHighlightModelEntity>() {
                // requery calls this factory to create empty instances when it materializes rows.
                // Each instance builds its own $proxy on construction.
                @Override public AyatHighlightModelEntity get() {
                    return new AyatHighlightModelEntity();
                }
            })
            .setProxyProvider(new Function<AyatHighlightModelEntity, EntityProxy<AyatHighlightModelEntity>>() {
                // Lets the library reach the private $proxy of any instance it holds.
                @Override public EntityProxy<AyatHighlightModelEntity> apply(AyatHighlightModelEntity entity) {
                    return entity.$proxy;
                }
            })
            .addAttribute(START_SELECTION_POSITION)
            .addAttribute(END_SELECTION_POSITION)
            .addAttribute(ID)
            .addAttribute(AYAT_VARIANT)
            .addExpression(AYAT_VARIANT_ID)
            .build();

    /** The {@code Parcelable.Creator} for this type. */
    public static final Parcelable.Creator<AyatHighlightModelEntity> CREATOR
        = new Parcelable.Creator<AyatHighlightModelEntity>() {
        // Rebuilds an entity through the shared PARCELER. PARCELER is declared below CREATOR, but
        // it is only read when this method runs, after class initialization has completed.
        @Override public AyatHighlightModelEntity createFromParcel(Parcel in) {
            return PARCELER.readFromParcel(in);
        }
        @Override public AyatHighlightModelEntity[] newArray(int size) {
            return new AyatHighlightModelEntity[size];
        }
    };

    /**
     * transient keeps the proxy out of Java serialization. It is created per instance, after $TYPE
     * is already built, because static initialization finishes before any constructor runs.
     */
    private final transient EntityProxy<AyatHighlightModelEntity> $proxy =
        new EntityProxy<>(this, $TYPE);
    /**
     * One parceler serves the class and walks the attributes listed in $TYPE, so adding an
     * attribute there also changes the parcel layout.
     */
    private static final EntityParceler<AyatHighlightModelEntity> PARCELER =
        new EntityParceler<>($TYPE);

    /**
     * Reads through the proxy rather than the field, so requery can load the value according to
     * its PropertyState first.
     */
    @Override
    public AyatVariantModel getAyatVariant() {
        return $proxy.get(AYAT_VARIANT);
    }

    /**
     * Writing through the proxy marks the attribute modified, so the next save includes it.
     */
    @Override
    public void setAyatVariant(AyatVariantModel value) {
        $proxy.set(AYAT_VARIANT, value);
    }

    /**
     * Only a getter exists; the key comes from the database and is read-only in the metadata.
     */
    @Override
    public int getId() {
        return $proxy.get(ID);
    }

    @Override
    public int getStartSelectionPosition() {
        return $proxy.get(START_SELECTION_POSITION);
    }

    /**
     * Not part of the AyatHighlightModel interface; callers need the entity type to change the
     * start position.
     */
    public void setStartSelectionPosition(int value) {
        $proxy.set(START_SELECTION_POSITION, value);
    }

    @Override
    public int getEndSelectionPosition() {
        return $proxy.get(END_SELECTION_POSITION);
    }

    /**
     * Like setStartSelectionPosition, this setter exists only on the entity class and records a
     * modification through the proxy.
     */
    public void setEndSelectionPosition(int value) {
        $proxy.set(END_SELECTION_POSITION, value);
    }

    /**
     * Two entities are equal when their proxies compare equal; any other type, including null,
     * yields false.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof AyatHighlightModelEntity &&
            ((AyatHighlightModelEntity) other).$proxy.equals(this.$proxy);
    }

    @Override
    public int hashCode() {
        return $proxy.hashCode();
    }

    @Override
    public String toString() {
        // The text comes from the proxy, which describes the entity through its attributes.
        return $proxy.toString();
    }

    /**
     * Zero signals that the parcel holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags argument is not passed on. What is written is whatever PARCELER produces from
        // the $TYPE attributes, and createFromParcel reads it back the same way.
        PARCELER.writeToParcel(this, dest);
    }
}
