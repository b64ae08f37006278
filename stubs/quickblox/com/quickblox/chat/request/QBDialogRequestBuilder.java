// Stand-in for QuickBlox's QBDialogRequestBuilder: the occupants a dialog update adds (push_all) and removes (pull_all).
package com.quickblox.chat.request;

import com.quickblox.users.model.QBUser;
import java.util.ArrayList;
import java.util.List;

public class QBDialogRequestBuilder {
    private final List<Integer> push = new ArrayList<>();
    private final List<Integer> pull = new ArrayList<>();

    public void addUsers(QBUser... users) {
        for (QBUser user : users) push.add(user.getId());
    }

    public void removeUsers(QBUser... users) {
        for (QBUser user : users) pull.add(user.getId());
    }

    public void removeUsers(Integer... ids) {
        for (Integer id : ids) pull.add(id);
    }

    /** Only the rules push_all and pull_all on occupants_ids change anything. */
    public void addRule(String field, String operator, Object value) {
        if (!"occupants_ids".equals(field)) return;
        if ("push_all".equals(operator)) push.add((Integer) value);
        if ("pull_all".equals(operator)) pull.add((Integer) value);
    }

    /** Applies the changes to a dialog's occupant ids (used by the stand-in server). */
    public void updateOccupants(List<Integer> occupants) {
        for (Integer id : push) if (!occupants.contains(id)) occupants.add(id);
        occupants.removeAll(pull);
    }
}
