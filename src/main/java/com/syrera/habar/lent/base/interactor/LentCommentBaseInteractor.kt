/*
 * Provides the comment operations shared by lent interactors: liking a comment, removing a mark
 * from it, and turning raw comment models into view models. To build the view models, each comment
 * gets its own observable that may fetch its author from QuickBlox on the io scheduler. These
 * observables are zipped so the output list keeps the input order. If any single author fetch
 * fails, the whole result fails. convertChildsToList flattens one level of nesting into a single
 * list.
 */
package com.syrera.habar.lent.base.interactor

import com.syrera.habar.database.UserHelper
import com.syrera.habar.lent.base.model.CommentIdModel
import com.syrera.habar.lent.base.model.CommentLikeIdModel
import com.syrera.habar.lent.base.model.LentCommentModel
import com.syrera.habar.lent.base.viewmodel.LentCommentViewModel
import com.syrera.habar.rest.services.LentService
import com.syrera.habar.utils.DateUtils
import com.quickblox.users.QBUsers
import rx.Completable
import rx.Observable
import rx.Single
import rx.schedulers.Schedulers

abstract class LentCommentBaseInteractor : LentBaseInteractor(), ILentBaseCommentInteractor {

    /**
     * Shared comments API from LentService, used by this class and its subclasses.
     */
    protected val commentsApi = LentService.commentsApi

    /**
     * Wraps only the comment id in a CommentIdModel; no other view model state is sent.
     */
    override fun likeComment(comment: LentCommentViewModel): Single<CommentLikeIdModel> {
        return commentsApi.likeComment(CommentIdModel(comment.id))
    }

    /**
     * The response body is discarded, so callers only learn whether the request succeeded or
     * failed.
     */
    override fun removeMarkComment(comment: LentCommentViewModel): Completable {
        return commentsApi.removeMark(CommentIdModel(comment.id)).toCompletable()
    }

    protected fun toCommentsViewModels(comments: List<LentCommentModel>) : Observable<List<LentCommentViewModel>> {
        // Each comment loads its author on the io scheduler; results are zipped back in order
        val commentsViews = comments.map { comm ->
            Observable.fromCallable {
                // Deleted comments and comments whose userId is zero or negative skip the user
                // lookup, and their author fields are left null.
                if (!comm.deleted && comm.userId > 0) {
                    // perform() runs the request inside the callable, so it executes on the io
                    // thread chosen by subscribeOn below.
                    val qbUser = QBUsers.getUser(comm.userId.toInt()).perform()
                    LentCommentViewModel(
                        id = comm.id,
                        body = comm.body,
                        userId = qbUser.id,
                        userImg = UserHelper.convertToEntry(qbUser).thumbnailUrl ?: null,
                        userName = qbUser.fullName,
                        createdAt = DateUtils.toLentDateFormat(comm.createdAt) ?: "Ошибка форматирования",
                        createdAtIso = comm.createdAt,
                        idParent = comm.parentId,
                        answerId = comm.answerId,
                        answerName = comm.answerName,
                        countChilds = comm.countChilds?.toInt() ?: 0,
                        deleted = comm.deleted,
                        likes = comm.likes,
                        isLiked = comm.isLiked,
                        isMyComment = lentDataManager.myId == comm.userId
                    )
                } else {
                    LentCommentViewModel(
                        id = comm.id,
                        body = comm.body,
                        userId = null,
                        userImg = null,
                        userName = null,
                        createdAt = DateUtils.toLentDateFormat(comm.createdAt) ?: "Ошибка форматирования",
                        createdAtIso = comm.createdAt,
                        idParent = comm.parentId,
                        answerId = comm.answerId,
                        answerName = comm.answerName,
                        countChilds = comm.countChilds?.toInt() ?: 0,
                        deleted = comm.deleted,
                        likes = comm.likes,
                        isLiked = comm.isLiked,
                        isMyComment = lentDataManager.myId == comm.userId
                    )
                }
            }.subscribeOn(Schedulers.io())
        }

        // With an empty input there is nothing to zip, so a single empty list is emitted instead
        // and subscribers still receive a value.
        return if (comments.isNotEmpty())
            // The zipper receives the results as an array in input order, which is cast back to a
            // list of view models.
            Observable.zip(commentsViews) { args -> (args).toList() as List<LentCommentViewModel> }
        else Observable.just(emptyList())
    }

    /**
     * Each comment's children are placed before the comment itself, and the comment is copied with
     * childs cleared. For example, A with children [B, C] followed by D gives [B, C, A, D]. The
     * children's own childs are not flattened.
     */
    protected fun convertChildsToList(comments: List<LentCommentModel>): List<LentCommentModel> {
        val list = mutableListOf<LentCommentModel>()
        comments.forEach { comm ->
            comm.childs?.forEach { child ->
                list.add(child)
            }
            list.add(comm.copy(childs = null))
        }

        return list
    }

    companion object {
        val TAG = "#MY ${LentCommentBaseInteractor::class.java.simpleName}"
    }
}
