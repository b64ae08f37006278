/*
 * Declares the requery entity for a chat message, keyed by a string id. MessageModelEntity
 * supplies the attribute constants that MessageHelper queries against.
 */
package com.syrera.habar.database;

import android.databinding.Observable;
import android.os.Parcelable;

import com.syrera.habar.database.converters.IntegerListConverter;
import com.syrera.habar.database.converters.StringListConverter;

import io.requery.CascadeAction;
import io.requery.Convert;
import io.requery.Entity;
import io.requery.Key;
import io.requery.OneToMany;
import io.requery.Persistable;

import java.util.Date;
import java.util.List;
import java.util.Set;

@Entity
public interface MessageModel extends Observable, Parcelable, Persistable {

    @Key
    String getId();

    String getText();

    Integer getType();

    Integer getSenderId();

    Integer getRecepientId();

    String getChatId();

    Integer getStatus();

    Date getDate();

    /**
     * Cascade means saving or deleting a message also saves or deletes its attachment models.
     */
    @OneToMany(cascade = {CascadeAction.DELETE, CascadeAction.SAVE})
    Set<AttachmentModel> getAttachmentModels();

    /**
     * The converter stores each list of integer ids in one column rather than a separate table.
     */
    @Convert(IntegerListConverter.class)
    List<Integer> getDeliveredIds();

    @Convert(IntegerListConverter.class)
    List<Integer> getReadIds();

    Boolean isDeleted();

    /**
     * Stored through StringListConverter in a single column, separate from getAttachmentModels.
     */
    @Convert(StringListConverter.class)
    List<String> getAttachments();

    String getUrlPostCard();

    String getSystemInfo();
}
