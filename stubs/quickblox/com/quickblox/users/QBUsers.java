// Stand-in for QuickBlox's QBUsers: sign-up, sign-in, sign-out, look-ups and updates of the accounts kept by the
// in-process chat service (com.quickblox.chat.QBServer). Signing in makes that user the session user; a session
// whose time is too far off the service's clock (the time stand-in's) is refused.
package com.quickblox.users;

import com.quickblox.chat.QBServer;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.GenericQueryRule;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;
import com.syrera.habar.stub.ntp.TimeServer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class QBUsers {
    public static Performer<QBUser> signIn(QBUser user) {
        return new Performer<>(() -> {
            checkTimestamp();
            QBUser known = null;
            for (QBUser u : QBServer.users.values()) {
                if (user.getLogin() != null ? user.getLogin().equals(u.getLogin())
                        : user.getPhone() != null ? user.getPhone().equals(u.getPhone()) : u.getId().equals(user.getId())) known = u;
            }
            if (known == null || !Objects.equals(known.getPassword(), user.getPassword())) {
                throw new QBResponseException("Unauthorized");
            }
            QBServer.token = UUID.randomUUID().toString();
            QBServer.sessionUser = known.getId();
            QBServer.lastActivity.put(known.getId(), System.currentTimeMillis());
            return QBServer.publicCopy(known);
        });
    }

    public static Performer<QBUser> signUpSignInTask(QBUser user) {
        return new Performer<>(() -> {
            checkTimestamp();
            for (QBUser u : QBServer.users.values()) {
                if (u.getLogin() != null && u.getLogin().equals(user.getLogin())) {
                    throw new QBResponseException("login has already been taken");
                }
            }
            QBUser stored = QBServer.copy(user);
            stored.setId(QBServer.users.size() + 1);
            QBServer.users.put(stored.getId(), stored);
            return signIn(user).perform();
        });
    }

    public static Performer<Void> signOut() {
        return new Performer<>(() -> {
            QBServer.token = null;
            QBServer.sessionUser = null;
            return null;
        });
    }

    public static Performer<QBUser> getUser(Integer id) {
        return new Performer<>(() -> QBServer.publicCopy(QBServer.user(id)));
    }

    public static Performer<ArrayList<QBUser>> getUsersByIDs(Collection<Integer> ids, QBPagedRequestBuilder builder) {
        return new Performer<>(() -> {
            List<QBUser> found = new ArrayList<>();
            for (QBUser u : QBServer.users.values()) if (ids.contains(u.getId())) found.add(u);
            return page(found, builder);
        });
    }

    public static Performer<ArrayList<QBUser>> getUsersByPhoneNumbers(Collection<String> phones, QBPagedRequestBuilder builder) {
        return new Performer<>(() -> {
            List<QBUser> found = new ArrayList<>();
            for (QBUser u : QBServer.users.values()) if (phones.contains(u.getPhone())) found.add(u);
            return page(found, builder);
        });
    }

    /** Updates the fields the given user carries; the others keep their stored values. */
    public static Performer<QBUser> updateUser(QBUser user) {
        return new Performer<>(() -> {
            // Any stored id is updated, whoever is signed in, and a new password needs no old one,
            // unlike the QuickBlox API, which lets only the session user update their own account
            // and asks for the old password to change it.
            QBUser stored = QBServer.user(user.getId());
            if (user.getLogin() != null) stored.setLogin(user.getLogin());
            if (user.getPassword() != null) stored.setPassword(user.getPassword());
            if (user.getFullName() != null) stored.setFullName(user.getFullName());
            if (user.getPhone() != null) stored.setPhone(user.getPhone());
            if (user.getCustomData() != null) stored.setCustomData(user.getCustomData());
            if (user.getTags() != null && !user.getTags().isEmpty()) stored.setTags(user.getTags());
            return QBServer.publicCopy(stored);
        });
    }

    /** A new session carries the device's time; the service refuses one more than ten minutes off its own clock. */
    private static void checkTimestamp() throws QBResponseException {
        if (Math.abs(System.currentTimeMillis() - TimeServer.now()) > TimeUnit.MINUTES.toMillis(10)) {
            throw new QBResponseException("base Bad timestamp");
        }
    }

    /** Users come in sign-up order; the rule "order" with a "desc ..." value puts the newest first. */
    private static ArrayList<QBUser> page(List<QBUser> users, QBPagedRequestBuilder builder) {
        ArrayList<QBUser> result = new ArrayList<>();
        if (builder != null) {
            for (GenericQueryRule rule : builder.getRules()) {
                if ("order".equals(rule.getParam()) && rule.getValue().startsWith("desc")) Collections.reverse(users);
            }
            int from = (builder.getPage() - 1) * builder.getPerPage();
            users = users.subList(Math.min(from, users.size()), Math.min(from + builder.getPerPage(), users.size()));
        }
        for (QBUser u : users) result.add(QBServer.publicCopy(u));
        return result;
    }
}
