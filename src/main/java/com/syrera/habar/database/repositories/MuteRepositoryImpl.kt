/*
 * Keeps per-chat mute settings in the local database and pushes the mute mode to the chat server
 * over HTTP. Local rows are matched by chat id, so a removal deletes every row that shares that
 * id. The remote call sends one request per chat and reports its progress through an Observable.
 */
package com.syrera.habar.database.repositories

import com.syrera.habar.HabarApp
import com.syrera.habar.database.MuteModel
import com.syrera.habar.database.MuteModelEntity
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import rx.Observable
import rx.Single

class MuteRepositoryImpl : MuteRepository {

    override fun getAll(): Observable<List<MuteModel>> {
        return Observable.just(HabarApp.getInstance().data.select(MuteModel::class.java)
                .get().toList())
    }

    /**
     * Null when the chat has no mute row.
     */
    override fun getByChatId(chatId: String) = HabarApp.getInstance().data.select(MuteModel::class.java)
            .where(MuteModelEntity.CHAT_ID.eq(chatId))
            .get()
            .firstOrNull()

    override fun insertOrUpdate(muteModel: MuteModel) = HabarApp.getInstance().data.upsert(muteModel)

    /**
     * The Single yields the number of rows deleted, matched by chat id alone and not by any other
     * field of the model.
     */
    override fun remove(muteModel: MuteModel): Single<Int> = HabarApp.getInstance().data.delete(MuteModel::class.java)
            .where(MuteModelEntity.CHAT_ID.eq(muteModel.chatId))
            .get()
            .toSingle()

    override fun remove(muteModels: List<MuteModel>): Single<Int> {
        val chatIds: MutableList<String> = MutableList(muteModels.size, { muteModels[it].chatId })
        return HabarApp.getInstance().data.delete(MuteModel::class.java)
                .where(MuteModelEntity.CHAT_ID.`in`(chatIds))
                .get()
                .toSingle()
    }

    override fun remoteSetMuteMode(muteModels: List<MuteModel>, sessionToken: String, muteStatus: Int): Observable<MuteModel> {
        return Observable.create<MuteModel> { emitter ->
            try {
                val mediaType = MediaType.parse("JSON")
                val okHttpClient = OkHttpClient()

                // The status is written as a quoted string, so a status of 1 gives
                // {"enabled":"1"}.
                val jsonBody = "{\"enabled\":\"${muteStatus}\"}"
                muteModels.forEach {
                    val ob = RequestBody.create(mediaType, jsonBody)
                    // The base URL comes from the habar.qb.api.url system property, with a
                    // built-in default when it is not set.
                    val url = System.getProperty("habar.qb.api.url", "https://api.messaging-service.example") + "/chat/Dialog/${it.chatId}/notifications.json"

                    val request = Request.Builder()
                            .addHeader("Content-Type", "application/json")
                            .addHeader("QB-Token", sessionToken)
                            .url(url)
                            .put(ob)
                            .build()
                    // execute blocks, so the requests run one after another on the subscribing
                    // thread; each response is closed as soon as its code has been read.
                    val response = okHttpClient.newCall(request).execute()
                    val code = response.code()
                    response.close()
                    if (code == 200) emitter.onNext(it)
                    else {
                        emitter.onError(Exception("Ошибка выполнения запроса"))
                        // forEach is inline, so this returns from the create lambda, and chats
                        // after the first failure get no request; chats already emitted are not
                        // rolled back.
                        return@create
                    }
                }
                emitter.onCompleted()
            } catch (e: Exception) {
                // Network and I/O failures thrown by execute end the stream the same way a non-200
                // status does.
                emitter.onError(e)
            }
        }
    }
}
