/*
 * Polls invites and friend links for the Friends page and rebuilds its rows. Each run fetches the
 * unexpired inbox invites and the links through KadrFriends.work and redraws only when the
 * result's signature differs from the one in previous. It posts itself again on the main Handler
 * every 15 seconds, or 30 after a failure, while the page stays attached. Row buttons set the
 * pending invite, accept a request under an updateTime precondition, or delete documents, each
 * followed by a page refresh.
 */
package app.prinero;

import android.os.Handler;
import android.widget.LinearLayout;

import java.util.AbstractMap;
import java.util.ArrayList;

class KadrFriendsPoll implements Runnable {
    /**
     * Player number used as the link and inbox key; me is the session uid that work() compares.
     */
    private final String own;
    private final MainActivity activity;
    private final LinearLayout body;
    private final String[] previous;
    private final LinearLayout rows;
    private final KadrAccountSkin skin;
    private final Handler refresh;
    private final String me;

    KadrFriendsPoll(String own, MainActivity activity, LinearLayout body, String[] previous, LinearLayout rows, KadrAccountSkin skin, Handler refresh, String me) {
        this.own = own;
        this.activity = activity;
        this.body = body;
        this.previous = previous;
        this.rows = rows;
        this.skin = skin;
        this.refresh = refresh;
        this.me = me;
    }

    @Override public void run() {
        // Ends the loop once the activity is gone or the account has changed.
        if (activity.isDestroyed() || !me.equals(KadrCloud.sessionUid(activity))) return;
        KadrFriends.work(activity, me, token -> {
            var friends = new ArrayList<KadrFriends.Invite>();
            // Up to 30 invites from own's inbox subcollection; expired ones are dropped here, and
            // a malformed one fails the whole poll.
            for (var document : KadrFriends.list(token, "/kadrInvites/" + own + ":runQuery", "inbox", 30, null)) {
                var invite = new KadrFriends.Invite(document, own);
                if (invite.expires > System.currentTimeMillis()) friends.add(invite);
            }
            return new AbstractMap.SimpleImmutableEntry<>(friends, KadrFriends.links(token, own));
        }, state -> {
            // A detached page means the screen was rebuilt, so nothing is posted again and this
            // loop ends.
            if (!body.isAttachedToWindow()) return;
            // Rows are rebuilt only when the fetched list differs from the last one shown.
            var signature = new StringBuilder();
            for (var invite : state.getKey()) signature.append(invite.path).append(':')
                    .append(invite.room).append(':').append(invite.expires).append(';');
            for (var link : state.getValue()) signature.append(link.path).append(':')
                    .append(link.rev).append(';');
            var key = "list:" + signature;
            if (key.equals(previous[0])) {
                // An unchanged list still schedules the next poll.
                later(15_000L);
                return;
            }
            previous[0] = key;
            rows.removeAllViews();
            if (state.getKey().isEmpty() && state.getValue().isEmpty()) {
                skin.text(rows, "Пока нет друзей или приглашений.", 14, false);
            }
            for (var invite : state.getKey()) {
                skin.text(rows, "Приглашение · " + KadrFriends.label(invite.from) + " · серия "
                        + invite.id.episode + " · " + KadrFriends.displaySource(invite.id.source), 14,
                        true);
                skin.button(rows, "Открыть тайтл и принять", true, () -> {
                    // Checked again on tap because the row can be a full poll interval old.
                    if (invite.expires <= System.currentTimeMillis()) {
                        KadrFriends.toast(activity, "Приглашение уже истекло.");
                        activity.roomFriendsRefresh();
                        return;
                    }
                    // Stores the invite for joinPending(), tied to this session.
                    KadrFriends.pending = invite;
                    KadrFriends.pendingUid = me;
                    activity.roomOpenInvite(invite.id.titleId, invite.id.episode);
                    KadrFriends.toast(activity, "Когда серия откроется, нажми «Смотреть вместе».");
                });
                skin.button(rows, "Отклонить", false, () -> KadrFriends.work(activity, me, token -> {
                    KadrFriends.remove(token, invite.path);
                    return true;
                }, ignored -> activity.roomFriendsRefresh(), () -> KadrFriends.toast(activity,
                        "Не удалось отклонить приглашение.")));
            }
            for (var link : state.getValue()) {
                var accepted = "accepted".equals(link.status);
                skin.text(rows, KadrFriends.label(link.peer) + (accepted ? "" : link.requester.equals(
                        own) ? " · заявка отправлена" : " · входящая заявка"), 14, true);
                if (!accepted && !link.requester.equals(own)) {
                    skin.button(rows, "Принять заявку", true, () -> KadrFriends.work(activity, me,
                            token -> {
                                // Keeps the peer as requester and sets status accepted; the
                                // updateTime precondition makes the write fail if the link changed
                                // or was deleted since this poll.
                                KadrFriends.write(token, link.path, KadrFriends.relation(link.peer, own, "accepted"),
                                        "updatedAt", KadrFriends.typed("updateTime", link.rev));
                                return true;
                            }, ignored -> activity.roomFriendsRefresh(),
                            () -> KadrFriends.toast(activity, "Не удалось принять заявку.")));
                }
                skin.button(rows, accepted ? "Удалить из друзей" : "Удалить заявку",
                        false, () -> skin.show(accepted ? "Удалить друга?" : "Удалить заявку?",
                        KadrFriends.label(link.peer), (layout, dialog) -> skin.button(layout, "Удалить", true, () -> {
                    dialog.dismiss();
                    KadrFriends.work(activity, me, token -> {
                        KadrFriends.remove(token, link.path);
                        return true;
                    }, ignored -> activity.roomFriendsRefresh(), () -> KadrFriends.toast(activity,
                            "Не удалось удалить."));
                })));
            }
            later(15_000L);
        }, () -> {
            if (!body.isAttachedToWindow()) return;
            // Cleared so the next successful poll redraws even if its data matches the last list
            // shown.
            previous[0] = "";
            rows.removeAllViews();
            skin.text(rows, "Список недоступен. Попробуй обновить.", 13, false);
            later(30_000L);
        });
    }

    /**
     * Posts this same runnable again only while the page is attached.
     */
    private void later(long value) {
        if (body.isAttachedToWindow()) refresh.postDelayed(this, value);
    }
}
