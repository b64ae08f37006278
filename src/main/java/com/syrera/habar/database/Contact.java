/*
 * Defines a persistable contact record whose nine attributes are read and written through a
 * requery entity proxy instead of directly on fields. Each public getter and setter passes a
 * static attribute delegate to the instance's proxy, and the delegate's property accessors then
 * read or write the backing field and its companion state field. The static type descriptor
 * gathers all nine delegates, supplies a factory for blank instances and exposes each instance's
 * proxy to the library. Static initializers run in text order, so the delegates must come before
 * the descriptor, and the parceler after it. Android parceling reuses the same descriptor, so
 * writing and reading a parcel follow one attribute list.
 */
package com.syrera.habar.database;

import android.os.Parcel;
import android.os.Parcelable;

import io.requery.Persistable;

/**
 * The backing fields such as phone and qbUserId are reached as object.phone and so on in the
 * delegates below, so they come from AbstractContact. This subclass adds the attribute metadata,
 * the proxy and parceling, and Persistable marks it as an entity a requery store can manage.
 */
public class Contact extends AbstractContact implements Persistable, Parcelable{

    /**
     * Goes through the proxy rather than the field so the proxy can use and update the attribute's
     * state before returning the value. PHONE is the only attribute built with setKey(true), so
     * this value is also the contact's identity in the store.
     */
    public String getPhone() {
        return $proxy.get(PHONE);
    }

    /**
     * Writing through the proxy lets it record the change in $phone_state. Since PHONE is the key
     * attribute, this also changes the value the store uses to identify the contact.
     */
    public void setPhone(String phone) {
        $proxy.set(PHONE, phone);
    }

    /**
     * Reads lName through the proxy with the L_NAME delegate; the value may be null because the
     * attribute is nullable.
     */
    public String getLName() {
        return $proxy.get(L_NAME);
    }

    public void setLName(String lName) {
        $proxy.set(L_NAME, lName);
    }

    /**
     * The proxy hands back the attribute's value as an Integer, which is unboxed to int here.
     * QB_USER_ID is declared non-nullable, so the column is expected to hold a number for every
     * stored contact.
     */
    public int getQbUserId() {
        return $proxy.get(QB_USER_ID);
    }

    /**
     * The int is boxed for this proxy call. The delegate's IntProperty also offers getInt and
     * setInt for callers that need the unboxed form.
     */
    public void setQbUserId(int qbUserId) {
        $proxy.set(QB_USER_ID,qbUserId);
    }

    /**
     * Same proxy path as the other string attributes; EMAIL is nullable and not unique, so two
     * contacts may share one email.
     */
    public String getEmail() {
        return $proxy.get(EMAIL);
    }

    public void setEmail(String email) {
        $proxy.set(EMAIL,email);
    }

    /**
     * Reads fName through the proxy. The setters below follow the same pattern, so a plain field
     * write would skip the state tracking the proxy keeps.
     */
    public String getFName() {
        return $proxy.get(F_NAME);
    }

    public void setFName(String fName) {
        $proxy.set(F_NAME,fName);
    }

    /**
     * THUMBNAIL_URL and AVATAR_URL are separate nullable attributes, so either may be set without
     * the other.
     */
    public String getThumbnailUrl() {
        return $proxy.get(THUMBNAIL_URL);
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        $proxy.set(THUMBNAIL_URL,thumbnailUrl);
    }

    /**
     * TAG is an ordinary nullable string attribute that is not unique.
     */
    public String getTag() {
        return $proxy.get(TAG);
    }

    public void setTag(String tag) {
        $proxy.set(TAG,tag);
    }

    public String getAvatarUrl() {
        return $proxy.get(AVATAR_URL);
    }

    public void setAvatarUrl(String avatarUrl) {
        $proxy.set(AVATAR_URL,avatarUrl);
    }

    /**
     * Unboxes the proxy's Boolean. HABAR_USER is non-nullable, so a stored contact holds true or
     * false here.
     */
    public boolean isHabarUser() {
        return $proxy.get(HABAR_USER);
    }

    /**
     * Boxed for the proxy. The BooleanProperty in HABAR_USER writes the primitive field, so the
     * value is stored as a plain boolean.
     */
    public void setHabarUser(boolean habarUser) {
        $proxy.set(HABAR_USER,habarUser);
    }

    /** The attribute for the phone
     * @see Contact#getPhone
     * @see Contact#setPhone
     */
    public static final io.requery.meta.AttributeDelegate<Contact,String> PHONE =
            new io.requery.meta.AttributeDelegate<>(
            new io.requery.meta.AttributeBuilder<Contact,String>("phone", String.class)
                    .setProperty(new io.requery.proxy.Property<Contact,String>() {
                        // Field-level accessor the proxy calls to move the phone value in and out
                        // of the object. It must touch the field and not getPhone, since getPhone
                        // itself calls the proxy and the two would call each other without end.
                        @Override
                        public String get(Contact object) {
                            return object.phone;
                        }
                        @Override
                        public void set(Contact object, String value) {
                            object.phone = value;
                        }
                    })
                    .setPropertyName("phone")
                    .setPropertyState(new io.requery.proxy.Property<Contact,io.requery.proxy.PropertyState>() {
                        // Keeps phone's PropertyState in $phone_state. Each attribute has its own
                        // state field and accessor pair like this, so the proxy tracks every
                        // attribute's state on its own.
                        @Override
                        public io.requery.proxy.PropertyState get(Contact object) {
                            return object.$phone_state;
                        }
                        @Override
                        public void set(Contact object, io.requery.proxy.PropertyState value) {
                            object.$phone_state = value;
                        }
                    })
                    .setKey(true)
                    .setGenerated(false)
                    .setReadOnly(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .build());

    /** The attribute for the lName
     * @see Contact#getLName
     * @see Contact#setLName
     */
    public static final io.requery.meta.AttributeDelegate<Contact,String> L_NAME =
            new io.requery.meta.AttributeDelegate<>(
            new io.requery.meta.AttributeBuilder<Contact,String>("lName", String.class)
                    .setProperty(new io.requery.proxy.Property<Contact,String>() {
                        // Same direct field access as PHONE, applied to lName. This builder has no
                        // setKey call, so lName is an ordinary column.
                        @Override
                        public String get(Contact object) {
                            return object.lName;
                        }
                        @Override
                        public void set(Contact object, String value) {
                            object.lName = value;
                        }
                    })
                    .setPropertyName("lName")
                    .setPropertyState(new io.requery.proxy.Property<Contact,io.requery.proxy.PropertyState>() {
                        // Stores lName's state in $lName_state, separate from every other
                        // attribute's state.
                        @Override
                        public io.requery.proxy.PropertyState get(Contact object) {
                            return object.$lName_state;
                        }
                        @Override
                        public void set(Contact object, io.requery.proxy.PropertyState value) {
                            object.$lName_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setReadOnly(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .build());

    /** The attribute for the qbUserId
     * @see Contact#getQbUserId
     * @see Contact#setQbUserId
     */
    public static final io.requery.meta.AttributeDelegate<Contact,Integer> QB_USER_ID =
            new io.requery.meta.AttributeDelegate<>(
            new io.requery.meta.AttributeBuilder<Contact,Integer>("qbUserId", int.class)
                    .setProperty(new io.requery.proxy.IntProperty<Contact>() {
                        // IntProperty adds getInt and setInt so the int field can be read or
                        // written without boxing. get and set below box and unbox the same field
                        // for generic callers.
                        @Override
                        public Integer get(Contact object) {
                            return object.qbUserId;
                        }
                        @Override
                        public void set(Contact object, Integer value) {
                            // Unboxes value into the int field, in line with setNullable(false) on
                            // this attribute.
                            object.qbUserId = value;
                        }
                        @Override
                        public int getInt(Contact object) {
                            return object.qbUserId;
                        }
                        @Override
                        public void setInt(Contact object, int value) {
                            object.qbUserId = value;
                        }
                    })
                    .setPropertyName("qbUserId")
                    .setPropertyState(new io.requery.proxy.Property<Contact,io.requery.proxy.PropertyState>() {
                        // qbUserId's state lives in $qbUserId_state, read and written only through
                        // this accessor pair.
                        @Override
                        public io.requery.proxy.PropertyState get(Contact object) {
                            return object.$qbUserId_state;
                        }
                        @Override
                        public void set(Contact object, io.requery.proxy.PropertyState value) {
                            object.$qbUserId_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setReadOnly(false)
                    .setLazy(false)
                    .setNullable(false)
                    .setUnique(false)
                    .build());

    /** The attribute for the email
     * @see Contact#getEmail
     * @see Contact#setEmail
     */
    public static final io.requery.meta.AttributeDelegate<Contact,String> EMAIL =
            new io.requery.meta.AttributeDelegate<>(
            new io.requery.meta.AttributeBuilder<Contact,String>("email", String.class)
                    .setProperty(new io.requery.proxy.Property<Contact,String>() {
                        // Direct field access for email, so the proxy can bypass getEmail and
                        // setEmail, which call back into it.
                        @Override
                        public String get(Contact object) {
                            return object.email;
                        }
                        @Override
                        public void set(Contact object, String value) {
                            object.email = value;
                        }
                    })
                    .setPropertyName("email")
                    .setPropertyState(new io.requery.proxy.Property<Contact,io.requery.proxy.PropertyState>() {
                        @Override
                        public io.requery.proxy.PropertyState get(Contact object) {
                            return object.$email_state;
                        }
                        @Override
                        public void set(Contact object, io.requery.proxy.PropertyState value) {
                            object.$email_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setReadOnly(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .build());

    /** The attribute for the fName
     * @see Contact#getFName
     * @see Contact#setFName
     */
    public static final io.requery.meta.AttributeDelegate<Contact,String> F_NAME =
            new io.requery.meta.AttributeDelegate<>(
            new io.requery.meta.AttributeBuilder<Contact,String>("fName", String.class)
                    .setProperty(new io.requery.proxy.Property<Contact,String>() {
                        // Same pattern for fName. Each string delegate repeats this shape and
                        // differs only in the field and state slot it touches.
                        @Override
                        public String get(Contact object) {
                            return object.fName;
                        }
                        @Override
                        public void set(Contact object, String value) {
                            object.fName = value;
                        }
                    })
                    .setPropertyName("fName")
                    .setPropertyState(new io.requery.proxy.Property<Contact,io.requery.proxy.PropertyState>() {
                        @Override
                        public io.requery.proxy.PropertyState get(Contact object) {
                            return object.$fName_state;
                        }
                        @Override
                        public void set(Contact object, io.requery.proxy.PropertyState value) {
                            object.$fName_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setReadOnly(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .build());

    /** The attribute for the thumbnailUrl
     * @see Contact#getThumbnailUrl
     * @see Contact#setThumbnailUrl
     */
    public static final io.requery.meta.AttributeDelegate<Contact,String> THUMBNAIL_URL =
            new io.requery.meta.AttributeDelegate<>(
            new io.requery.meta.AttributeBuilder<Contact,String>("thumbnailUrl", String.class)
                    .setProperty(new io.requery.proxy.Property<Contact,String>() {
                        // Direct access to thumbnailUrl for the proxy; nullable and not unique,
                        // like the other URL attribute.
                        @Override
                        public String get(Contact object) {
                            return object.thumbnailUrl;
                        }
                        @Override
                        public void set(Contact object, String value) {
                            object.thumbnailUrl = value;
                        }
                    })
                    .setPropertyName("thumbnailUrl")
                    .setPropertyState(new io.requery.proxy.Property<Contact,io.requery.proxy.PropertyState>() {
                        @Override
                        public io.requery.proxy.PropertyState get(Contact object) {
                            return object.$thumbnailUrl_state;
                        }
                        @Override
                        public void set(Contact object, io.requery.proxy.PropertyState value) {
                            object.$thumbnailUrl_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setReadOnly(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .build());

    /** The attribute for the tag
     * @see Contact#getTag
     * @see Contact#setTag
     */
    public static final io.requery.meta.AttributeDelegate<Contact,String> TAG =
            new io.requery.meta.AttributeDelegate<>(
            new io.requery.meta.AttributeBuilder<Contact,String>("tag", String.class)
                    .setProperty(new io.requery.proxy.Property<Contact,String>() {
                        // Direct access to the tag field for the proxy.
                        @Override
                        public String get(Contact object) {
                            return object.tag;
                        }
                        @Override
                        public void set(Contact object, String value) {
                            object.tag = value;
                        }
                    })
                    .setPropertyName("tag")
                    .setPropertyState(new io.requery.proxy.Property<Contact,io.requery.proxy.PropertyState>() {
                        @Override
                        public io.requery.proxy.PropertyState get(Contact object) {
                            return object.$tag_state;
                        }
                        @Override
                        public void set(Contact object, io.requery.proxy.PropertyState value) {
                            object.$tag_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setReadOnly(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .build());

    /** The attribute for the avatarUrl
     * @see Contact#getAvatarUrl
     * @see Contact#setAvatarUrl
     */
    public static final io.requery.meta.AttributeDelegate<Contact,String> AVATAR_URL =
            new io.requery.meta.AttributeDelegate<>(
            new io.requery.meta.AttributeBuilder<Contact,String>("avatarUrl", String.class)
                    .setProperty(new io.requery.proxy.Property<Contact,String>() {
                        // Direct access to avatarUrl for the proxy.
                        @Override
                        public String get(Contact object) {
                            return object.avatarUrl;
                        }
                        @Override
                        public void set(Contact object, String value) {
                            object.avatarUrl = value;
                        }
                    })
                    .setPropertyName("avatarUrl")
                    .setPropertyState(new io.requery.proxy.Property<Contact,io.requery.proxy.PropertyState>() {
                        @Override
                        public io.requery.proxy.PropertyState get(Contact object) {
                            return object.$avatarUrl_state;
                        }
                        @Override
                        public void set(Contact object, io.requery.proxy.PropertyState value) {
                            object.$avatarUrl_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setReadOnly(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .build());

    /** The attribute for the habarUser
     * @see Contact#isHabarUser
     * @see Contact#setHabarUser
     */
    public static final io.requery.meta.AttributeDelegate<Contact,Boolean> HABAR_USER =
            new io.requery.meta.AttributeDelegate<>(
            new io.requery.meta.AttributeBuilder<Contact,Boolean>("habarUser", boolean.class)
                    .setProperty(new io.requery.proxy.BooleanProperty<Contact>() {
                        // BooleanProperty works like the IntProperty on QB_USER_ID: get and set
                        // box and unbox, while getBoolean and setBoolean use the primitive field
                        // directly.
                        @Override
                        public Boolean get(Contact object) {
                            return object.habarUser;
                        }
                        @Override
                        public void set(Contact object, Boolean value) {
                            // Unboxes value into the boolean field, matching the non-nullable
                            // setting on HABAR_USER.
                            object.habarUser = value;
                        }
                        @Override
                        public boolean getBoolean(Contact object) {
                            return object.habarUser;
                        }
                        @Override
                        public void setBoolean(Contact object, boolean value) {
                            object.habarUser = value;
                        }
                    })
                    .setPropertyName("habarUser")
                    .setPropertyState(new io.requery.proxy.Property<Contact,io.requery.proxy.PropertyState>() {
                        // Keeps habarUser's state in $habarUser_state.
                        @Override
                        public io.requery.proxy.PropertyState get(Contact object) {
                            return object.$habarUser_state;
                        }
                        @Override
                        public void set(Contact object, io.requery.proxy.PropertyState value) {
                            object.$habarUser_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setReadOnly(false)
                    .setLazy(false)
                    .setNullable(false)
                    .setUnique(false)
                    .build());


    /** The backing type descriptor for this entity */
    public static final io.requery.meta.Type<Contact> $TYPE =
            new io.requery.meta.TypeBuilder<>(Contact.class, "Contact")
                    .setBaseType(AbstractContact.class).setCacheable(true).setImmutable(false).setReadOnly(false)
                    .setStateless(false).setView(false)
                    .setFactory(new io.requery.util.function.Supplier<Contact>() {
                        // Factory requery calls when it needs a blank Contact, for example to fill
                        // one from a row or a parcel. Each instance gets its own proxy from the
                        // $proxy field initializer, so the new object can take attribute values at
                        // once.
                        @Override
                        public Contact get() {
                            return new Contact();
                        }
                    })
                    .setProxyProvider(new io.requery.util.function.Function<Contact,io.requery.proxy.EntityProxy<Contact>>() {
                        // Gives the library access to the private $proxy of any Contact, which is
                        // how the store and the parceler reach attribute values from outside the
                        // class.
                        @Override
                        public io.requery.proxy.EntityProxy<Contact> apply(Contact entity) {
                            return entity.$proxy;
                        }
                    })
                    .addAttribute(L_NAME)
                    .addAttribute(THUMBNAIL_URL)
                    .addAttribute(F_NAME)
                    .addAttribute(PHONE)
                    .addAttribute(QB_USER_ID)
                    .addAttribute(HABAR_USER)
                    .addAttribute(TAG)
                    .addAttribute(EMAIL)
                    .addAttribute(AVATAR_URL)
                    .build();

    /**
     * Android finds this public static CREATOR by name when it rebuilds a Contact from a parcel.
     */
    public static final Parcelable.Creator<Contact> CREATOR =
            new Parcelable.Creator<Contact>() {
                @Override
                public Contact createFromParcel(Parcel source) {
                    // Delegates to PARCELER, which is built from $TYPE. Reading and writing both
                    // use that descriptor, so fields come back in the same order writeToParcel
                    // wrote them.
                    return Contact.PARCELER.readFromParcel(source);
                }
                @Override
                public Contact[] newArray(int size) {
                    // Only allocates the array; every slot starts null, as the Creator contract
                    // allows.
                    return new Contact[size];
                }
            };

    /**
     * Declared after $TYPE so the descriptor already exists when this initializer runs. CREATOR
     * appears earlier but uses PARCELER only when a parcel is read, so its position does not
     * matter.
     */
    private static final io.requery.android.EntityParceler<Contact>
            PARCELER = new io.requery.android.EntityParceler<>($TYPE);

    /**
     * Per-attribute state slots, reached only through the setPropertyState accessors in the
     * delegates above. Each starts null until the proxy assigns a state.
     */
    private io.requery.proxy.PropertyState $avatarUrl_state;
    private io.requery.proxy.PropertyState $email_state;
    private io.requery.proxy.PropertyState $fName_state;
    private io.requery.proxy.PropertyState $habarUser_state;
    private io.requery.proxy.PropertyState $lName_state;
    private io.requery.proxy.PropertyState $phone_state;
    private io.requery.proxy.PropertyState $qbUserId_state;
    private io.requery.proxy.PropertyState $tag_state;
    private io.requery.proxy.PropertyState $thumbnailUrl_state;
    /**
     * One proxy per instance, bound to this object and $TYPE. This initializer runs after class
     * initialization has built $TYPE. transient keeps the proxy out of Java serialization;
     * parceling goes through PARCELER instead.
     */
    private final transient io.requery.proxy.EntityProxy<Contact> $proxy =
            new io.requery.proxy.EntityProxy<>(this, $TYPE);

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes this entity's attributes through the parceler built on $TYPE, the counterpart of
        // createFromParcel.
        PARCELER.writeToParcel(this, dest);
    }

    @Override
    public int describeContents() {
        // Zero tells Android the parcel holds no file descriptors or other special objects.
        return 0;
    }
}
