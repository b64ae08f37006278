/*
 * Defines a user record that the requery library can persist and that Android can pass between
 * components as a Parcel. Each column is described by a static AttributeDelegate whose property
 * accessor reads and writes a raw field and whose state accessor reads and writes a matching
 * PropertyState field. $TYPE gathers these attributes together with a factory and a proxy
 * provider, and PARCELER uses $TYPE to move whole instances in and out of Parcels. The public
 * getters and setters never touch the fields directly. They go through the per-instance
 * EntityProxy, which calls back into the attribute accessors. Static fields initialize in textual
 * order, so the attributes must come before $TYPE, and $TYPE before PARCELER.
 */
package com.syrera.habar.database;

import android.databinding.BaseObservable;
import android.os.Parcel;
import android.os.Parcelable;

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

/**
 * Extends BaseObservable so the record can be used with Android data binding. Implements UserModel
 * for the accessor contract, Persistable for requery, and Parcelable for Android.
 */
public class UserModelEntity extends BaseObservable implements UserModel, Persistable, Parcelable  {

    /**
     * Android looks up a public static field named exactly CREATOR to rebuild Parcelable objects,
     * so this name and its modifiers must not change.
     */
    public static final Creator<UserModelEntity> CREATOR = new Creator<UserModelEntity>() {
        @Override
        public UserModelEntity createFromParcel(Parcel source) {
            // PARCELER is declared further down, but it is read only when a parcel is actually
            // decoded, after class initialization has finished, so it is never null here.
            return PARCELER.readFromParcel(source);
        }

        @Override
        public UserModelEntity[] newArray(int size) {
            // Per the Parcelable contract this returns an array of the requested size with every
            // slot null; callers fill it themselves.
            return new UserModelEntity[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags is ignored. All column values are written by PARCELER from the attribute list in
        // $TYPE rather than field by field.
        PARCELER.writeToParcel(this, dest);
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel carries no file descriptors.
        return 0;
    }

    /**
     * The primary key column. Because it is not marked generated, the database does not supply the
     * value, so whatever setId stored is what gets written. Because it is not nullable and backed
     * by a primitive int, an unset id stays 0.
     */
    public static final AttributeDelegate<UserModelEntity, Integer> ID =
    new AttributeDelegate<>(new AttributeBuilder("id", int.class)
        .setProperty(new IntProperty<UserModelEntity>() {
            @Override
            public Integer get(UserModelEntity object) {
                return object.id;
            }

            @Override
            public void set(UserModelEntity object, Integer value) {
                // Auto-unboxing here means a null Integer passed to the boxed setter throws
                // NullPointerException instead of storing anything.
                object.id = value;
            }

            @Override
            public int getInt(UserModelEntity object) {
                return object.id;
            }

            @Override
            public void setInt(UserModelEntity object, int value) {
                object.id = value;
            }
        })
        .setPropertyName("getId")
        .setPropertyState(new Property<UserModelEntity, PropertyState>() {
            @Override
            public PropertyState get(UserModelEntity object) {
                return object.$id_state;
            }

            @Override
            public void set(UserModelEntity object, PropertyState value) {
                object.$id_state = value;
            }
        })
        .setKey(true)
        .setGenerated(false)
        .setReadOnly(false)
        .setLazy(false)
        .setNullable(false)
        .setUnique(false)
        .build());

    /**
     * Every string column from here on follows the same shape: a nullable, non-unique, non-lazy,
     * writable attribute whose value accessor and state accessor point at one field pair.
     */
    public static final AttributeDelegate<UserModelEntity, String> LOGIN =
    new AttributeDelegate<>(new AttributeBuilder("login", String.class)
        .setProperty(new Property<UserModelEntity, String>() {
            @Override
            public String get(UserModelEntity object) {
                return object.login;
            }

            @Override
            public void set(UserModelEntity object, String value) {
                object.login = value;
            }
        })
        .setPropertyName("getLogin")
        .setPropertyState(new Property<UserModelEntity, PropertyState>() {
            @Override
            public PropertyState get(UserModelEntity object) {
                return object.$login_state;
            }

            @Override
            public void set(UserModelEntity object, PropertyState value) {
                object.$login_state = value;
            }
        })
        .setGenerated(false)
        .setReadOnly(false)
        .setLazy(false)
        .setNullable(true)
        .setUnique(false)
        .build());

    /**
     * Stored like every other string column, as a plain nullable value; nothing here transforms it
     * before persistence.
     */
    public static final AttributeDelegate<UserModelEntity, String> PASSWORD =
    new AttributeDelegate<>(new AttributeBuilder("password", String.class)
        .setProperty(new Property<UserModelEntity, String>() {
            @Override
            public String get(UserModelEntity object) {
                return object.password;
            }

            @Override
            public void set(UserModelEntity object, String value) {
                object.password = value;
            }
        })
        .setPropertyName("getPassword")
        .setPropertyState(new Property<UserModelEntity, PropertyState>() {
            @Override
            public PropertyState get(UserModelEntity object) {
                return object.$password_state;
            }

            @Override
            public void set(UserModelEntity object, PropertyState value) {
                object.$password_state = value;
            }
        })
        .setGenerated(false)
        .setReadOnly(false)
        .setLazy(false)
        .setNullable(true)
        .setUnique(false)
        .build());

    /**
     * The attribute name "fullName" differs from the constant name FULL_NAME; the string passed to
     * AttributeBuilder is the name the library uses.
     */
    public static final AttributeDelegate<UserModelEntity, String> FULL_NAME =
    new AttributeDelegate<>(new AttributeBuilder("fullName", String.class)
        .setProperty(new Property<UserModelEntity, String>() {
            @Override
            public String get(UserModelEntity object) {
                return object.fullName;
            }

            @Override
            public void set(UserModelEntity object, String value) {
                object.fullName = value;
            }
        })
        .setPropertyName("getFullName")
        .setPropertyState(new Property<UserModelEntity, PropertyState>() {
            @Override
            public PropertyState get(UserModelEntity object) {
                return object.$fullName_state;
            }

            @Override
            public void set(UserModelEntity object, PropertyState value) {
                object.$fullName_state = value;
            }
        })
        .setGenerated(false)
        .setReadOnly(false)
        .setLazy(false)
        .setNullable(true)
        .setUnique(false)
        .build());

    /**
     * Nullable, so a row with no tag reads back as null rather than an empty string.
     */
    public static final AttributeDelegate<UserModelEntity, String> TAG =
    new AttributeDelegate<>(new AttributeBuilder("tag", String.class)
        .setProperty(new Property<UserModelEntity, String>() {
            @Override
            public String get(UserModelEntity object) {
                return object.tag;
            }

            @Override
            public void set(UserModelEntity object, String value) {
                object.tag = value;
            }
        })
        .setPropertyName("getTag")
        .setPropertyState(new Property<UserModelEntity, PropertyState>() {
            @Override
            public PropertyState get(UserModelEntity object) {
                return object.$tag_state;
            }

            @Override
            public void set(UserModelEntity object, PropertyState value) {
                object.$tag_state = value;
            }
        })
        .setGenerated(false)
        .setReadOnly(false)
        .setLazy(false)
        .setNullable(true)
        .setUnique(false)
        .build());

    /**
     * Kept as a String, so any format checking has to happen before setPhone is called.
     */
    public static final AttributeDelegate<UserModelEntity, String> PHONE =
    new AttributeDelegate<>(new AttributeBuilder("phone", String.class)
        .setProperty(new Property<UserModelEntity, String>() {
            @Override
            public String get(UserModelEntity object) {
                return object.phone;
            }

            @Override
            public void set(UserModelEntity object, String value) {
                object.phone = value;
            }
        })
        .setPropertyName("getPhone")
        .setPropertyState(new Property<UserModelEntity, PropertyState>() {
            @Override
            public PropertyState get(UserModelEntity object) {
                return object.$phone_state;
            }

            @Override
            public void set(UserModelEntity object, PropertyState value) {
                object.$phone_state = value;
            }
        })
        .setGenerated(false)
        .setReadOnly(false)
        .setLazy(false)
        .setNullable(true)
        .setUnique(false)
        .build());

    /**
     * avatarUrl and thumbnailUrl below are independent columns; setting one does not touch the
     * other.
     */
    public static final AttributeDelegate<UserModelEntity, String> AVATAR_URL =
    new AttributeDelegate<>(new AttributeBuilder("avatarUrl", String.class)
        .setProperty(new Property<UserModelEntity, String>() {
            @Override
            public String get(UserModelEntity object) {
                return object.avatarUrl;
            }

            @Override
            public void set(UserModelEntity object, String value) {
                object.avatarUrl = value;
            }
        })
        .setPropertyName("getAvatarUrl")
        .setPropertyState(new Property<UserModelEntity, PropertyState>() {
            @Override
            public PropertyState get(UserModelEntity object) {
                return object.$avatarUrl_state;
            }

            @Override
            public void set(UserModelEntity object, PropertyState value) {
                object.$avatarUrl_state = value;
            }
        })
        .setGenerated(false)
        .setReadOnly(false)
        .setLazy(false)
        .setNullable(true)
        .setUnique(false)
        .build());

    public static final AttributeDelegate<UserModelEntity, String> THUMBNAIL_URL =
    new AttributeDelegate<>(new AttributeBuilder("thumbnailUrl", String.class)
        .setProperty(new Property<UserModelEntity, String>() {
            @Override
            public String get(UserModelEntity object) {
                return object.thumbnailUrl;
            }

            @Override
            public void set(UserModelEntity object, String value) {
                object.thumbnailUrl = value;
            }
        })
        .setPropertyName("getThumbnailUrl")
        .setPropertyState(new Property<UserModelEntity, PropertyState>() {
            @Override
            public PropertyState get(UserModelEntity object) {
                return object.$thumbnailUrl_state;
            }

            @Override
            public void set(UserModelEntity object, PropertyState value) {
                object.$thumbnailUrl_state = value;
            }
        })
        .setGenerated(false)
        .setReadOnly(false)
        .setLazy(false)
        .setNullable(true)
        .setUnique(false)
        .build());

    /**
     * Held as a String rather than a date type, so the library stores and compares it as text.
     */
    public static final AttributeDelegate<UserModelEntity, String> LAST_USER_UPDATE =
    new AttributeDelegate<>(new AttributeBuilder("lastUserUpdate", String.class)
        .setProperty(new Property<UserModelEntity, String>() {
            @Override
            public String get(UserModelEntity object) {
                return object.lastUserUpdate;
            }

            @Override
            public void set(UserModelEntity object, String value) {
                object.lastUserUpdate = value;
            }
        })
        .setPropertyName("getLastUserUpdate")
        .setPropertyState(new Property<UserModelEntity, PropertyState>() {
            @Override
            public PropertyState get(UserModelEntity object) {
                return object.$lastUserUpdate_state;
            }

            @Override
            public void set(UserModelEntity object, PropertyState value) {
                object.$lastUserUpdate_state = value;
            }
        })
        .setGenerated(false)
        .setReadOnly(false)
        .setLazy(false)
        .setNullable(true)
        .setUnique(false)
        .build());

    /**
     * The entity is registered under the name "UserModel" with UserModel as its base type. Marked
     * cacheable and mutable, so the library may keep instances and update them in place.
     */
    public static final Type<UserModelEntity> $TYPE =
    new TypeBuilder<>(UserModelEntity.class, "UserModel")
        .setBaseType(UserModel.class)
        .setCacheable(true)
        .setImmutable(false)
        .setReadOnly(false)
        .setStateless(false)
        .setView(false)
        .setFactory(new Supplier<UserModelEntity>() {
            // The library calls this factory whenever it needs a fresh instance, for example when
            // reading a row or a parcel. It relies on the implicit no-argument constructor.
            @Override
            public UserModelEntity get() {
                return new UserModelEntity();
            }
        })
        .setProxyProvider(new Function<UserModelEntity, EntityProxy<UserModelEntity>>() {
            // Returns the instance's own proxy so the library reaches the same state object the
            // getters and setters use.
            @Override
            public EntityProxy<UserModelEntity> apply(UserModelEntity entity) {
                return entity.$proxy;
            }
        })
        .addAttribute(THUMBNAIL_URL)
        .addAttribute(PASSWORD)
        .addAttribute(PHONE)
        .addAttribute(FULL_NAME)
        .addAttribute(LOGIN)
        .addAttribute(ID)
        .addAttribute(TAG)
        .addAttribute(AVATAR_URL)
        .addAttribute(LAST_USER_UPDATE)
        .build();

    /**
     * This must stay below $TYPE. If it were moved above, static initialization would pass a null
     * $TYPE to the constructor.
     */
    private static final EntityParceler<UserModelEntity> PARCELER = new EntityParceler<UserModelEntity>($TYPE);

    /**
     * Created once per instance and bound to this object. It is transient, so Java serialization
     * skips it; Parcel transport goes through PARCELER instead.
     */
    private final transient EntityProxy<UserModelEntity> $proxy = new EntityProxy<>(this, $TYPE);
    /**
     * These value fields are reached only through the attribute accessors above, which the proxy
     * calls.
     */
    private int id;
    private String login;
    private String password;
    private String fullName;
    private String tag;
    private String phone;
    private String avatarUrl;
    private String thumbnailUrl;
    private String lastUserUpdate;
    /**
     * Each state field starts null and is set by the proxy through the matching attribute's state
     * accessor.
     */
    private PropertyState $id_state;
    private PropertyState $login_state;
    private PropertyState $password_state;
    private PropertyState $fullName_state;
    private PropertyState $tag_state;
    private PropertyState $phone_state;
    private PropertyState $avatarUrl_state;
    private PropertyState $thumbnailUrl_state;
    private PropertyState $lastUserUpdate_state;

    @Override
    public int getId() {
        // The proxy returns an Integer, which is unboxed to the int return type.
        return $proxy.get(ID);
    }

    public void setId(int id) {
        // Writing through the proxy rather than the field lets it update $id_state alongside the
        // value. Every setter below follows the same rule.
        $proxy.set(ID, id);
    }

    @Override
    public String getLogin() {
        return $proxy.get(LOGIN);
    }

    public void setLogin(String login) {
        $proxy.set(LOGIN, login);
    }

    @Override
    public String getPassword() {
        return $proxy.get(PASSWORD);
    }

    public void setPassword(String password) {
        $proxy.set(PASSWORD, password);
    }

    @Override
    public String getFullName() {
        return $proxy.get(FULL_NAME);
    }

    public void setFullName(String fullName) {
        $proxy.set(FULL_NAME, fullName);
    }

    @Override
    public String getTag() {
        return $proxy.get(TAG);
    }

    public void setTag(String tag) {
        $proxy.set(TAG, tag);
    }

    @Override
    public String getPhone() {
        return $proxy.get(PHONE);
    }

    public void setPhone(String phone) {
        $proxy.set(PHONE, phone);
    }

    @Override
    public String getAvatarUrl() {
        return $proxy.get(AVATAR_URL);
    }

    public void setAvatarUrl(String avatarUrl) {
        $proxy.set(AVATAR_URL, avatarUrl);
    }

    @Override
    public String getThumbnailUrl() {
        return $proxy.get(THUMBNAIL_URL);
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        $proxy.set(THUMBNAIL_URL, thumbnailUrl);
    }

    @Override
    public String getLastUserUpdate() {
        return $proxy.get(LAST_USER_UPDATE);
    }

    public void setLastUserUpdate(String lastUserUpdate) {
        $proxy.set(LAST_USER_UPDATE, lastUserUpdate);
    }

    @Override
    public boolean equals(Object obj) {
        // Two entities are equal only when their proxies compare equal; the raw fields are never
        // compared directly here.
        return obj instanceof UserModelEntity &&
            ((UserModelEntity) obj).$proxy.equals($proxy);
    }

    @Override
    public int hashCode() {
        // Delegates to the same proxy used by equals, so equal entities produce equal hash codes.
        return $proxy.hashCode();
    }

    @Override
    public String toString() {
        // The text comes entirely from the proxy, so it reflects whatever the proxy reports for
        // the attributes.
        return $proxy.toString();
    }
}
