/*
 * Declares a chat entity for requery: the String chat id is the key, and the getters define the
 * persisted chat columns plus its messages.
 */
package com.syrera.habar.database;

import android.databinding.Observable;
import android.os.Parcelable;

import com.syrera.habar.database.converters.IntegerListConverter;

import io.requery.Convert;
import io.requery.Entity;
import io.requery.Key;
import io.requery.Persistable;

import java.util.Date;
import java.util.List;

@Entity public interface ChatModel extends Observable, Parcelable, Persistable {

    @Key public String getChatId();
    public int getType();
    public Integer getLastMessageUserId();
    public Date getLastMessageDate();
    public String getLastMessageText();
    public int getOwnerId();
    public String getRoomJid();
    public String getName();

    /**
     * IntegerListConverter translates the occupant id list to and from its stored form, so the
     * list is kept inside the chat entity.
     */
    @Convert(IntegerListConverter.class)
    public List<Integer> getOccupants();

    public String getPhoto();
    public Date getCreatedAt();
    public Integer getUnreadMessageCount();

    List<MessageModel> getMessages();
}
