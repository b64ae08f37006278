/*
 * Stores app settings and the signed-in chat user in one private preference file, reached through
 * a lazily created singleton. Writes go through save, which picks the typed put from the value's
 * runtime class and commits synchronously, and reads go through get, which casts the stored entry
 * to whatever type the caller expects. The helpers for the phone number, keyboard languages, chat
 * user and last Koran position build on that pair. Login and password from the user model go to
 * the Prefs library instead.
 */
package com.syrera.habar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.syrera.habar.HabarApp;
import com.syrera.habar.events.AnalyticsService;
import com.syrera.habar.keyboard.Keyboards;
import com.syrera.habar.koran.KoranPosition;
import com.syrera.habar.rest.models.HabarUser;
import com.pixplicity.easyprefs.library.Prefs;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class SharedPrefsHelper {
    private static final String SHARED_PREFS_NAME = "habar";

    public static final String USER_EMAIL = "USER_EMAIL";
    public static final String USER_PASSWORD = "USER_PASSWORD";
    public static final String USER_PHONE = "USER_PHONE";

    /**
     * Keyboard languages are kept as one comma-joined string of Keyboards ordinals.
     */
    public static final String KEYBOARDS_SET = "keyboard_set";
    private static final String KEYBOARDS_LAND_SEPARATOR = ",";

    public static final String QB_USER_ID = "qb_user_id";
    public static final String QB_USER_LOGIN = "qb_user_login";
    public static final String QB_USER_PASSWORD = "qb_user_password";
    public static final String QB_USER_FULL_NAME = "qb_user_full_name";
    public static final String QB_USER_TAGS = "qb_user_tags";

    public static final String QB_USER_KEYBOARD = "qb_user_keyboard";
    /**
     * Value returned by getSelectedKeyBoard when no keyboard has been saved.
     */
    public static final int KEYBOARD_SYSTEM = -1;

    public static final String SP_IS_FIRST_TIME_LAUNCH_CALL = "sp_is_first_time_launch_calls";

    public static final String CALL_NOTIFICATION_AUDIO_ENABLED = "call_audio_enabled";
    public static final String MESSAGE_NOTIFICATION_AUDIO_ENABLED = "message_audio_enabled";
    public static final String GROUP_NOTIFICATION_AUDIO_ENABLED = "group_audio_enabled";

    public static final String RINGTONE_CALL = "ringtone_call";
    public static final String RINGTONE_MESSAGE = "ringtone_message";
    public static final String RINGTONE_GROUP = "ringtone_group";

    public static final String CUSTOM_LOCATION_LAT = "custom_location_latitude";
    public static final String CUSTOM_LOCATION_LNG = "custom_location_longitude";
    public static final String CUSTOM_LOCATION_TITLE = "custom_location_title";

    public static final String KEY_LAST_VIEWED_KORAN_POSITION = "KEY_LAST_VIEWED_KORAN_POSITION";

    private SharedPreferences sharedPreferences;

    private static SharedPrefsHelper instance;

    /**
     * Synchronized so concurrent first calls cannot create two instances; HabarApp's instance must
     * already exist, since the constructor opens the file through it.
     */
    public static synchronized SharedPrefsHelper getInstance(){
        if (instance == null){
            instance = new SharedPrefsHelper();
        }
        return instance;
    }

    private SharedPrefsHelper() {
        instance = this;
        sharedPreferences = HabarApp.getInstance().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Removes the key with a synchronous commit, and does nothing when the key is absent.
     */
    public void delete(String key){
        if (sharedPreferences.contains(key)){
            getEditor().remove(key).commit();
        }
    }

    /**
     * True only when both coordinates are stored; the title key is not checked.
     */
    public boolean hasCustomLocation() {
        return sharedPreferences.contains(CUSTOM_LOCATION_LAT) && sharedPreferences.contains(CUSTOM_LOCATION_LNG);
    }

    /**
     * Doubles are narrowed to float, so precision beyond about seven digits is lost. A null value
     * puts nothing, so any earlier entry for the key stays; any other unsupported type throws
     * before the commit.
     */
    public void save(String key, Object value) {
        SharedPreferences.Editor editor = getEditor();
        if (value instanceof Boolean){
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer){
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float){
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Double){
            editor.putFloat(key, ((Double)value).floatValue());
        } else if (value instanceof Long){
            editor.putLong(key, (Long) value);
        } else if (value instanceof String){
            editor.putString(key, (String) value);
        } else if (value instanceof Enum){
            editor.putString(key, value.toString());
        } else if (value != null){
            throw new RuntimeException("Attempting to save non-supported preference");
        }

        editor.commit();
    }

    /**
     * The cast is unchecked, so a type mismatch, such as reading a stored Integer as a String,
     * only fails with ClassCastException where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key){
        return (T) sharedPreferences.getAll().get(key);
    }

    /**
     * Falls back to defValue only when the key has no entry; a value of some other type is still
     * returned with an unchecked cast.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defValue){
        T t =  (T) sharedPreferences.getAll().get(key);

        if (t != null){
            return t;
        } else {
            return defValue;
        }
    }

    public boolean has(String key) {
        return sharedPreferences.contains(key);
    }

    public String getUserPhone() {
        return get(USER_PHONE);
    }

    public void saveUserPhone(String phone) {
        save(USER_PHONE, phone);
    }

    /**
     * Entries with ordinals 2 and 0 are saved as "2,0", so reordering the Keyboards enum changes
     * what saved lists mean.
     */
    public void saveLanguages(List<Keyboards> langs) {
        String[] langsSet = new String[langs.size()];
        for (int i = 0; i < langs.size(); i++) {
            langsSet[i] = langs.get(i).ordinal() + "";
        }
        saveLanguages(langsSet);
    }

    public void saveLanguages(String... langs) {
        save(KEYBOARDS_SET, TextUtils.join(KEYBOARDS_LAND_SEPARATOR, langs));
    }

    /**
     * Uses the stored string, or the Russian and English ordinals if none is stored, then drops
     * duplicates and sorts as text: "3,1,3" gives ["1","3"], and "10" would sort before "2".
     */
    public List<String> getLanguages() {
        Set<String> langsSet = new HashSet<>();
        String defaultLangs = Keyboards.Russian.ordinal() + KEYBOARDS_LAND_SEPARATOR + Keyboards.English.ordinal();
        String langs = get(KEYBOARDS_SET, defaultLangs);
        langsSet.addAll(Arrays.asList(langs.split(KEYBOARDS_LAND_SEPARATOR)));
        ArrayList<String> langStrings = new ArrayList<>(langsSet);
        Collections.sort(langStrings, String::compareTo);
        return langStrings;
    }

    /**
     * Each field goes through save, so a null login, password or name leaves that field's earlier
     * value in place; the id is also passed to analytics.
     */
    public void saveQbUser(QBUser qbUser) {
        save(QB_USER_ID, qbUser.getId());
        save(QB_USER_LOGIN, qbUser.getLogin());
        save(QB_USER_PASSWORD, qbUser.getPassword());
        save(QB_USER_FULL_NAME, qbUser.getFullName());
        save(QB_USER_TAGS, qbUser.getTags().getItemsAsString());
        AnalyticsService.Companion.setUserId(qbUser.getId().toString());
    }

    /**
     * Removes only the chat user's fields; keyboard, language and other settings stay.
     */
    public void removeQbUser(){
        delete(QB_USER_ID);
        delete(QB_USER_LOGIN);
        delete(QB_USER_PASSWORD);
        delete(QB_USER_FULL_NAME);
        delete(QB_USER_TAGS);
    }

    /**
     * Writes to the Prefs library's static store rather than to sharedPreferences; getUserPassword
     * and getUserLogin read it back, each defaulting to an empty string.
     */
    public static void saveUserCredentials(HabarUser user) {
        Prefs.putString(SharedPrefsHelper.USER_EMAIL, user.getLogin());
        Prefs.putString(SharedPrefsHelper.USER_PASSWORD, user.getPassword());
    }

    public static String getUserPassword() {
        return Prefs.getString(SharedPrefsHelper.USER_PASSWORD, "");
    }

    public static String getUserLogin() {
        return Prefs.getString(SharedPrefsHelper.USER_EMAIL, "");
    }

    /**
     * Unboxes the stored Integer, or returns KEYBOARD_SYSTEM when nothing was saved.
     */
    public int getSelectedKeyBoard() {
        return get(QB_USER_KEYBOARD, KEYBOARD_SYSTEM);
    }

    public void saveKeyBoard(int id) {
        save(QB_USER_KEYBOARD, id);
    }

    /**
     * Returns null unless login and password are both stored; tags are rebuilt by splitting the
     * saved string on commas and stay null if none were saved.
     */
    @Nullable
    public QBUser getQbUser() {
        if (hasQbUser()) {
            Integer id = get(QB_USER_ID);
            String login = get(QB_USER_LOGIN);
            String password = get(QB_USER_PASSWORD);
            String fullName = get(QB_USER_FULL_NAME);
            String tagsAsString = get(QB_USER_TAGS);
            StringifyArrayList<String> tags = null;
            if (tagsAsString != null){
                String[] tagsArray = tagsAsString.split(",");
                tags = new StringifyArrayList<>();
                tags.add(tagsArray);
            }
            QBUser qbUser = new QBUser(login, password);
            qbUser.setId(id);
            qbUser.setFullName(fullName);
            qbUser.setTags(tags);
            return qbUser;
        } else {
            return null;
        }
    }

    /**
     * Returns -1 when login or password is missing, or when the id key itself has no entry.
     */
    public int getQbUserId(){
        return hasQbUser() ? get(QB_USER_ID, -1) : -1;
    }

    /**
     * Only login and password decide whether a user counts as stored; the id and the other fields
     * are not checked.
     */
    public boolean hasQbUser(){
        return has(QB_USER_LOGIN) && has(QB_USER_PASSWORD);
    }

    /**
     * Wipes every key in this preference file, not only the chat user.
     */
    public void clear() {
        getEditor().clear().commit();
    }

    /**
     * Written with apply, which is asynchronous, unlike the commit used by save.
     */
    public void saveLastViewedKoranPosition(KoranPosition position) {
        sharedPreferences.edit().putString(KEY_LAST_VIEWED_KORAN_POSITION, new Gson().toJson(position)).apply();
    }

    /**
     * Returns null when nothing was saved, or otherwise parses the JSON written by
     * saveLastViewedKoranPosition.
     */
    public @Nullable KoranPosition getLastViewedKoranPosition() {
        String positionJson = sharedPreferences.getString(KEY_LAST_VIEWED_KORAN_POSITION, null);
        if (positionJson != null) {
            return new Gson().fromJson(positionJson, KoranPosition.class);
        } else {
            return null;
        }
    }

    private SharedPreferences.Editor getEditor() {
        return sharedPreferences.edit();
    }


}
