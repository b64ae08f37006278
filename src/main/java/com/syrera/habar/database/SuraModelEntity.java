/*
 * Persists a sura row and carries it across Android parcels through requery metadata. Each getter
 * and setter goes through the per-instance $proxy, which reads and writes the plain fields through
 * the Property callbacks in the static attribute delegates. The proxy also keeps each column's
 * load and modify state in the matching $..._state field. The static attributes are collected into
 * $TYPE, which supplies the factory and the proxy lookup, and PARCELER serialises by that same
 * type. Equality, hashing, text form and parceling therefore all follow the proxy rather than the
 * raw fields.
 */
package com.syrera.habar.database;

import android.databinding.BaseObservable;
import android.os.Parcel;
import android.os.Parcelable;

import io.requery.Persistable;
import io.requery.ReferentialAction;
import io.requery.android.EntityParceler;
import io.requery.meta.Attribute;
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

public class SuraModelEntity extends BaseObservable implements SuraModel, Persistable, Parcelable {

    /**
     * Plain storage, read and written by the IntProperty in ID_KORAN_VARIANT; the accessors reach
     * it only through $proxy.
     */
    private int idKoranVariant;

    /**
     * Key column; there is no setter because ID is marked generated and read-only, so its value
     * comes from the store.
     */
    private int id;
    private int index;
    private String name;

	@Override
    public int getIdKoranVariant() {
        // Read through $proxy, which fetches the value with the IntProperty of ID_KORAN_VARIANT
        // instead of touching the field directly.
        return $proxy.get(ID_KORAN_VARIANT);
    }
    public void setIdKoranVariant(int newValue) {
        // Setting through the proxy rather than the field lets requery mark the attribute as
        // modified for the next update.
        $proxy.set(ID_KORAN_VARIANT, newValue);
    }
	@Override
    public int getId() {
        return $proxy.get(ID);
    }
	@Override
    public int getIndex() {
        return $proxy.get(INDEX);
    }

    public void setIndex(int newValue) {
        $proxy.set(INDEX, newValue);
    }
	@Override
    public String getName() {
        return $proxy.get(NAME);
    }

    public void setName(String newValue) {
        $proxy.set(NAME, newValue);
    }

	@Override
	public boolean equals(Object obj) {
		// Equality is delegated to the proxies, so any object that is not a SuraModelEntity,
		// including another SuraModel implementation, is unequal.
		return obj instanceof SuraModelEntity && ((SuraModelEntity)obj).$proxy.equals(this.$proxy);
	}

	@Override
	public int hashCode() {
		// Hashes the same proxy that equals compares, which keeps the two consistent.
		return $proxy.hashCode();
	}

	@Override
	public String toString() {
		return $proxy.toString();
	}

	/**
	 * Android uses this to rebuild instances; reading goes through PARCELER, so it expects the
	 * layout that writeToParcel produced from $TYPE.
	 */
	public static final Parcelable.Creator<SuraModelEntity> CREATOR = new Parcelable.Creator<SuraModelEntity>() {
		@Override
		public SuraModelEntity createFromParcel(Parcel source) {
			return (SuraModelEntity) PARCELER.readFromParcel(source);
		}
		@Override
		public SuraModelEntity[] newArray(int size) {
			return new SuraModelEntity[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the attributes described by $TYPE; it must stay in step with CREATOR, which reads
		// with the same parceler.
		PARCELER.writeToParcel(this, dest);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	/**
	 * Load and modify state for idKoranVariant, reached by the proxy through the setPropertyState
	 * callback of ID_KORAN_VARIANT.
	 */
	private PropertyState $idKoranVariant_state;

	private PropertyState $id_state;

	private PropertyState $index_state;

	private PropertyState $name_state;

	/**
	 * Per-instance proxy built against $TYPE and marked transient, so it is left out of Java
	 * serialisation. It can use $TYPE here because static fields are initialised before any
	 * instance is constructed.
	 */
	private final transient EntityProxy<SuraModelEntity> $proxy = new EntityProxy<>(this, $TYPE);

	/**
	 * Required foreign key to KoranVariantModelEntity.ID. Deleting or updating the referenced
	 * variant cascades to the rows that point at it.
	 */
	public static final AttributeDelegate<SuraModelEntity,Integer> ID_KORAN_VARIANT = new AttributeDelegate<>(new AttributeBuilder("idKoranVariant", int.class)
		.setProperty(new IntProperty<SuraModelEntity>() {
			@Override
			public Integer get(SuraModelEntity $this) {
				return $this.idKoranVariant;
			}
			@Override
			public void set(SuraModelEntity $this, Integer value) {
				$this.idKoranVariant = value;
			}
			@Override
			public int getInt(SuraModelEntity $this) {
				return $this.idKoranVariant;
			}
			@Override
			public void setInt(SuraModelEntity $this, int value) {
				$this.idKoranVariant = value;
			}
		})
		.setPropertyName("getIdKoranVariant")
		.setPropertyState(new Property<SuraModelEntity, PropertyState>() {
			@Override
			public PropertyState get(SuraModelEntity $this) {
				return $this.$idKoranVariant_state;
			}
			@Override
			public void set(SuraModelEntity $this, PropertyState value) {
				$this.$idKoranVariant_state = value;
			}
		})
		.setGenerated(false)
		.setReadOnly(false)
		.setLazy(false)
		.setNullable(false)
		.setUnique(false)
		.setForeignKey(true)
		.setReferencedClass(KoranVariantModelEntity.class)
		.setReferencedAttribute(new Supplier<Attribute>() {
			@Override
			public Attribute get() {
				return KoranVariantModelEntity.ID;
			}
		})
		.setDeleteAction(ReferentialAction.CASCADE)
		.setUpdateAction(ReferentialAction.CASCADE)
		.build());

	/**
	 * Primary key, assigned by the database on insert and read-only afterwards, which is why getId
	 * has no setter.
	 */
	public static final AttributeDelegate<SuraModelEntity,Integer> ID = new AttributeDelegate<>(new AttributeBuilder("id", int.class)
		.setProperty(new IntProperty<SuraModelEntity>() {
			@Override
			public Integer get(SuraModelEntity $this) {
				return $this.id;
			}
			@Override
			public void set(SuraModelEntity $this, Integer value) {
				$this.id = value;
			}
			@Override
			public int getInt(SuraModelEntity $this) {
				return $this.id;
			}
			@Override
			public void setInt(SuraModelEntity $this, int value) {
				$this.id = value;
			}
		})
		.setPropertyName("getId")
		.setPropertyState(new Property<SuraModelEntity, PropertyState>() {
			@Override
			public PropertyState get(SuraModelEntity $this) {
				return $this.$id_state;
			}
			@Override
			public void set(SuraModelEntity $this, PropertyState value) {
				$this.$id_state = value;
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
	 * Non-nullable, non-unique int column, so two rows may hold the same value.
	 */
	public static final AttributeDelegate<SuraModelEntity,Integer> INDEX = new AttributeDelegate<>(new AttributeBuilder("index", int.class)
		.setProperty(new IntProperty<SuraModelEntity>() {
			@Override
			public Integer get(SuraModelEntity $this) {
				return $this.index;
			}
			@Override
			public void set(SuraModelEntity $this, Integer value) {
				$this.index = value;
			}
			@Override
			public int getInt(SuraModelEntity $this) {
				return $this.index;
			}
			@Override
			public void setInt(SuraModelEntity $this, int value) {
				$this.index = value;
			}
		})
		.setPropertyName("getIndex")
		.setPropertyState(new Property<SuraModelEntity, PropertyState>() {
			@Override
			public PropertyState get(SuraModelEntity $this) {
				return $this.$index_state;
			}
			@Override
			public void set(SuraModelEntity $this, PropertyState value) {
				$this.$index_state = value;
			}
		})
		.setGenerated(false)
		.setReadOnly(false)
		.setLazy(false)
		.setNullable(false)
		.setUnique(false)
		.build());

	/**
	 * The only nullable attribute; it uses a plain Property rather than IntProperty because its
	 * value is an object that may be null.
	 */
	public static final AttributeDelegate<SuraModelEntity,String> NAME = new AttributeDelegate<>(new AttributeBuilder("name", String.class)
		.setProperty(new Property<SuraModelEntity, String>() {
			@Override
			public String get(SuraModelEntity $this) {
				return $this.name;
			}
			@Override
			public void set(SuraModelEntity $this, String value) {
				$this.name = value;
			}
		})
		.setPropertyName("getName")
		.setPropertyState(new Property<SuraModelEntity, PropertyState>() {
			@Override
			public PropertyState get(SuraModelEntity $this) {
				return $this.$name_state;
			}
			@Override
			public void set(SuraModelEntity $this, PropertyState value) {
				$this.$name_state = value;
			}
		})
		.setGenerated(false)
		.setReadOnly(false)
		.setLazy(false)
		.setNullable(true)
		.setUnique(false)
		.build());

	/**
	 * Registers the table under the name SuraModel with base type SuraModel and the four
	 * attributes. The factory gives the store a blank instance to fill, and the proxy provider
	 * hands back that instance's $proxy.
	 */
	public static final Type<SuraModelEntity> $TYPE = new TypeBuilder<>(SuraModelEntity.class, "SuraModel")
		.setBaseType(SuraModel.class)
		.setCacheable(true)
		.setImmutable(false)
		.setReadOnly(false)
		.setStateless(false)
		.setView(false)
		.setFactory(new Supplier<SuraModelEntity>() {
			@Override
			public SuraModelEntity get() {
				return new SuraModelEntity();
			}
		})
		.setProxyProvider(new Function<SuraModelEntity, EntityProxy<SuraModelEntity>>() {
			@Override
			public EntityProxy<SuraModelEntity> apply(SuraModelEntity model) {
				return model.$proxy;
			}
		})
		.addAttribute(ID_KORAN_VARIANT)
		.addAttribute(ID)
		.addAttribute(INDEX)
		.addAttribute(NAME)
		.build();

	/**
	 * Must stay below $TYPE: static initialisers run in text order, so declaring it above would
	 * pass a null type.
	 */
	private static final EntityParceler<SuraModelEntity> PARCELER = new EntityParceler<>($TYPE);
}
