/*
 * Records app analytics through the shared Amplitude client. Each public method builds a
 * JSONObject of Russian-labelled properties and hands it, with an EventsNames label, to one of the
 * logEvent overloads. The message and attachment events build their properties on the RxJava io
 * scheduler, including any chat lookup, while the other methods run on the caller's thread. The
 * chat type is turned into a personal or group label, either from a dialog id looked up through
 * ChatHelper or from a type code. The state kept between calls is the once-per-process start flag
 * and two saved version preferences that logVersionUpdate compares and overwrites.
 */
package com.syrera.habar.events

import android.util.Log
import com.amplitude.api.Amplitude
import com.amplitude.api.AmplitudeClient
import com.syrera.habar.HabarApp
import com.syrera.habar.chat.adapter.ChatMessageViewModel
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.MessageModel
import com.syrera.habar.database.converters.MessageConverter
import com.syrera.habar.database.repositories.KoranVariantRepository
import com.syrera.habar.rest.models.KoranVariant
import com.pixplicity.easyprefs.library.Prefs
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.chat.model.QBDialogType
import org.json.JSONArray
import org.json.JSONObject
import rx.Completable
import rx.schedulers.Schedulers

/**
 * All behaviour lives in the companion object, so callers use these members through the class name
 * without creating an instance.
 */
class AnalyticsService {

    companion object {

        val TAG = "#HABAR " + AnalyticsService::class.java.simpleName

        /**
         * These preference keys persist across launches, which is how logVersionUpdate tells a
         * changed version from a repeat launch.
         */
        private val KEY_LAST_VERSION_CODE = "KEY_LAST_VERSION_CODE"
        private val KEY_LAST_VERSION_NAME = "KEY_LAST_VERSION_NAME"

        /**
         * This flag lives only as long as the process, so logLaunchApp emits APP_START at most
         * once per process.
         */
        private var isStartAppEventLogged = false

        /**
         * Each access calls Amplitude.getInstance(), so every method here works on the library's
         * default client, the one that init configures.
         */
        val instance: AmplitudeClient
            get() = Amplitude.getInstance()

        /**
         * This binds the shared client to the application context and turns on foreground tracking
         * for it.
         */
        fun init() {
            instance.initialize(HabarApp.getInstance(),
                    "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(HabarApp.getInstance())
        }

        /**
         * The id is set before logLaunchApp runs, so the start event is logged after the user id
         * is known. Later calls still change the id but do not emit APP_START again.
         */
        fun setUserId(userId: String) {
            instance.setUserId(userId)
            logLaunchApp()
        }

        fun logLaunchApp() {
            // The flag is set before the event is sent, so any later call, from setUserId or
            // elsewhere, returns here.
            if (isStartAppEventLogged) {
                return
            } else {
                isStartAppEventLogged = true
            }

            logEvent(EventsNames.APP_START.eventName)
        }

        /**
         * This logs only messages whose sender is the current user, comparing id strings. For
         * example, with userId "42", senderId 42 is logged and 43 is skipped. When userId is null,
         * nothing is ever logged.
         */
        fun asyncLogSentMessageEvent(message: MessageModel) {
            val userId = instance.userId
            if (userId != message.senderId.toInt().toString()) {
                return
            }

            // The callable runs on the io scheduler, so the ChatHelper lookup inside getChatType
            // stays off the caller's thread. subscribe() has no callbacks, so the outcome never
            // reaches the caller.
            Completable.fromCallable {
                val jsonObject = JSONObject()
                jsonObject.put("Тип чата", getChatType(message.chatId))
                jsonObject.put("Тип сообщения",
                        ChatMessageViewModel.getAnalyticsNameByType(message.type))
                logEvent(EventsNames.MESSAGE_SENT.eventName, jsonObject)

            }.subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe()
        }

        /**
         * This is the mirror of the sent check: a message is skipped only when the current user
         * sent it. With a null userId, every message is logged.
         */
        fun asyncLogReceiveMessageEvent(qbMessage: QBChatMessage) {
            val userId = instance.userId
            if (userId == qbMessage.senderId.toInt().toString()) {
                return
            }

            Completable.fromCallable {
                // The message is converted only to read its chatId and type for the two
                // properties.
                val message = MessageConverter.fromQbChatMessageToMessageModel(qbMessage)
                val jsonObject = JSONObject()
                jsonObject.put("Тип чата", getChatType(message.chatId))
                jsonObject.put("Тип сообщения",
                        ChatMessageViewModel.getAnalyticsNameByType(message.type))
                logEvent(EventsNames.MESSAGE_RECEIVED.eventName, jsonObject)

            }.subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe()
        }

        /**
         * This takes a chat type code, not a dialog id, so the private Int overload of getChatType
         * resolves it. The message type is always the fixed postcard label.
         */
        fun logSentPostCardMessageEvent(chatType: Int) {
            val jsonObject = JSONObject()
            jsonObject.put("Тип чата", getChatType(chatType))
            jsonObject.put("Тип сообщения", "Открытка")
            logEvent(EventsNames.MESSAGE_SENT.eventName, jsonObject)
        }

        fun logKoranVariantLoaded(koranVariant: KoranVariant) {
            val jsonObject = JSONObject()
            jsonObject.put("Вариант", koranVariant.name)

            // Only the arabic-text and translation variant types produce an event. A variant of
            // any other type sends nothing.
            if (koranVariant.type == KoranVariantRepository.Companion.Types.ARABIC.type) {
                logEvent(EventsNames.KORAN_LOAD_TEXT.eventName, jsonObject)

            } else if (koranVariant.type == KoranVariantRepository.Companion.Types.TRANSLATION.type) {
                logEvent(EventsNames.KORAN_LOAD_TRANSLATION.eventName, jsonObject)
            }
        }

        /**
         * The size is passed in as a string and logged unchanged. The download mode is turned into
         * an automatic or manual label.
         */
        fun asyncLogDownloadAttachmentEvent(attachmentSize: String, isAutoDownloading: Boolean,
                                            chatType: Int, messageType: String) {

            // This debug line is written at once on the caller's thread, before the event is
            // scheduled on io.
            Log.d(TAG, "downloading attachment size = " + attachmentSize)
            Completable.fromCallable {
                val jsonObject = JSONObject()
                jsonObject.put("Размер вложения", attachmentSize)
                jsonObject.put("Тип скачивания",
                        if (isAutoDownloading) "Автоматическое" else "Ручное")
                jsonObject.put("Тип чата", getChatType(chatType))
                jsonObject.put("Тип сообщения", messageType)
                logEvent(EventsNames.ATTACHMENT_DOWNLOAD.eventName, jsonObject)

            }.subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe()
        }

        /**
         * This compares the saved code and name against the hard-coded 212 and "1.1.5". The two
         * checks run independently, and each one writes the new value before anything returns. An
         * event is sent only when something changed and a code had been saved before.
         */
        fun logVersionUpdate() {
            val savedVersionCode = Prefs.getInt(KEY_LAST_VERSION_CODE, 0)
            val savedSavedVersionName = Prefs.getString(KEY_LAST_VERSION_NAME, "")

            var isNeedLog = false

            if (savedVersionCode != 212) {
                isNeedLog = true
                Prefs.putInt(KEY_LAST_VERSION_CODE, 212)
            }

            if (savedSavedVersionName != "1.1.5") {
                isNeedLog = true
                Prefs.putString(KEY_LAST_VERSION_NAME, "1.1.5")
            }

            // Первый запуск приложения, потому что сейчас нет null, а 0 версия
            if (isNeedLog && savedVersionCode == 0) {
                return
            }

            if (isNeedLog) {
                val jsonObject = JSONObject()
                jsonObject.put("Номер версии", "1.1.5")
                jsonObject.put("Номер сборки", 212)
                logEvent(EventsNames.VERSION_UPDATE.eventName, jsonObject)
            }
        }

        /**
         * This sends one CHAT_CLEARING event per chat, and an empty list sends none. Each event
         * lists every occupant except the current user, compared as strings. For example,
         * occupants [5, 7] with userId "5" give [7]. With a null userId, all occupants are listed.
         */
        fun logClearingChats(chatModels: List<ChatModel>) {
            for (chatModel in chatModels) {
                val jsonObject = JSONObject()
                val jsonArray = JSONArray()

                val userId = instance.userId
                for (chatOccupant in chatModel.occupants) {
                    if (chatOccupant.toString() != userId) {
                        jsonArray.put(chatOccupant)
                    }
                }
                jsonObject.put("ID абонентов", jsonArray)
                logEvent(EventsNames.CHAT_CLEARING.eventName, jsonObject)
            }
        }

        /**
         * This uses the same occupant filtering as logClearingChats, one event per chat, and adds
         * a state label: true gives "Вкл." and false gives "Выкл.".
         */
        fun logMuteChats(chatModels: List<ChatModel>, state: Boolean) {
            val muteValue = if (state) "Вкл." else "Выкл."

            for (chatModel in chatModels) {
                val jsonObject = JSONObject()
                val jsonArray = JSONArray()

                val userId = instance.userId
                for (chatOccupant in chatModel.occupants) {
                    if (chatOccupant.toString() != userId) {
                        jsonArray.put(chatOccupant)
                    }
                }
                jsonObject.put("ID абонентов", jsonArray)
                jsonObject.put("Состояние", muteValue)
                logEvent(EventsNames.NOT_DISTURB_MODE.eventName, jsonObject)
            }
        }

        /**
         * This is the entry point that sends a bare event with no properties; logLaunchApp uses
         * it.
         */
        fun logEvent(name: String) {
            instance.logEvent(name)
        }

        fun logEvent(name: String, properties: JSONObject) {
            instance.logEvent(name, properties)
        }

        /**
         * This wraps a single key and value in a fresh JSONObject, for callers that need only one
         * property.
         */
        fun logEvent(name: String, key: String, value: String) {
            val jsonObject = JSONObject()
            jsonObject.put(key, value)
            instance.logEvent(name, jsonObject)
        }

        /**
         * A null dialogId is looked up as the empty string. When no chat is found, the null type
         * resolves to the personal label.
         */
        fun getChatType(dialogId: String?): String {
            val chatModel = ChatHelper.getChatById(dialogId ?: "")
            return getChatType(chatModel?.type)
        }

        /**
         * Only the GROUP dialog code yields the group label. Null and every other code fall to
         * personal.
         */
        private fun getChatType(type: Int?): String {
            if (type == null || type != QBDialogType.GROUP.code) {
                return "Персональный"
            } else {
                return "Групповой"
            }
        }

        /**
         * eventName is the exact string sent to Amplitude. Callers read it, for example
         * EventsNames.MESSAGE_SENT.eventName, and the private constructor keeps the set limited to
         * these constants.
         */
        enum class EventsNames private constructor(val eventName: String) {
            REGISTRATION("Регистрация в системе"),
            LOGIN("Вход в систему"),
            LOGOUT("Выход из аккаунта"),
            APP_START("Запуск приложения"),
            APP_HIDE("Свернуть приложение"),
            APP_SHOW("Развернуть приложение"),
            CALL_INITED("Инициировать звонок"),
            CALL_INCOMING("Входящий вызов"),
            CALL_STARTED("Начало звонка"),
            CALL_ENDED("Завершение звонка"),
            MESSAGE_SENT("Отправка сообщения"),
            MESSAGE_RECEIVED("Принятие сообщения"),
            ATTACHMENT_DOWNLOAD("Скачивание вложения"),
            CHAT_CLEARING("Очистка чата"),
            NOT_DISTURB_MODE("Режим «Не беспокоить»"),
            CREATE_GROUP_CHAT("Создание группового чата"),
            CREATE_CONTACT("Создание контакта"),
            INVITE_FRIENDS("Пригласить друзей"),
            SHARE_WITH_OTHER_APPS("Поделиться сообщением в другие приложения"),
            PAY_MODE("Вход в режим платежей"),
            SCREEN_OPEN_CALENDAR("Просмотр экранной формы «Календарь»"),
            SCREEN_OPEN_PLACES("Просмотр экранной формы «Халяль места»"),
            PLACES_OPEN_MAP("Переход на карту из экранной формы «Халяль места»"),
            SCREEN_OPEN_MECKS("Просмотр экранной формы «Мечети»"),
            MECKS_OPEN_MAP("Переход на карту из экранной формы «Мечети»"),
            SCREEN_OPEN_SCHEDULE("Просмотр экранной формы «Расписание»"),
            SCREEN_OPEN_KIBLA("Просмотр экранной формы «Кибла»"),
            KORAN_LOAD_TEXT("Загрузка текста корана"),
            KORAN_LOAD_TRANSLATION("Загрузка перевода корана"),
            KORAN_LOAD_AUDIO("Загрузка аудиозаписи чтения корана"),
            KORAN_WRITTEN_NOTE("Написание примечаний к корану"),
            KORAN_AUDIO_PLAY("Воспроизведение звукозаписи чтения корана"),
            KORAN_AUDIO_PAUSE("Остановка воспроизведения звукозаписи чтения корана"),
            KORAN_SEARCH("Поиск в коране"),
            SETTINGS_MAX_FILE_SIZE("Настройка параметра «Максимальный размер файла»"),
            SETTINGS_NAMAZ_TIMES("Настройка параметров расчета времени намазов"),
            KEYBOARD_ADDING("Добавление клавиатуры"),
            KEYBOARD_REMOVED("Удаление клавиатуры"),
            VERSION_UPDATE("Обновление версии")
        }
    }
}
