/*
 * Player control helpers. A shield view, while the player is locked, briefly reveals the lock
 * button on tap, and the shared state lives in a LockReveal stored as the shield's tag so the
 * static helpers can reach it. Quality helpers filter and sort the height-to-URL map, keep the
 * button label in step with it, and build the picker dialog.
 */
package app.prinero;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class KadrPlayerUi {
    static final class LockModel {
        private boolean locked; private boolean visible;
        /**
         * Any lock change hides the button, so each lock starts with it concealed until tapped.
         */
        void change(boolean value) { locked = value; visible = false; }
        /**
         * Returns false while unlocked, so shield taps then do nothing.
         */
        boolean reveal() {
            if (!locked) return false;
            visible = true; return true;
        }
        void hide() { visible = false; }
        boolean shown() { return locked && visible; }
    }

    static final class LockReveal {
        final View shield;
        final ImageButton lock;
        final LockModel model = new LockModel();
        final Runnable timeout;

        LockReveal(View nextShield, ImageButton nextLock) {
            shield = nextShield; lock = nextLock;
            // The timeout hides the button again HIDE_LOCK_MS after the last tap.
            timeout = () -> { model.hide(); sync(); };
            shield.setOnClickListener(v -> {
                if (!model.reveal()) return;
                // Removing the pending timeout before reposting restarts the 2.5 s window on each
                // tap instead of stacking callbacks.
                sync(); shield.removeCallbacks(timeout);
                shield.postDelayed(timeout, HIDE_LOCK_MS);
                lock.announceForAccessibility("Нажмите на замочек, чтобы разблокировать плеер");
            });
            shield.setContentDescription("Показать замочек");
            shield.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            shield.setFocusable(true);
            shield.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) {}
                // A detached shield drops its pending timeout, so it never runs later against the
                // removed view.
                @Override public void onViewDetachedFromWindow(View v) {
                    shield.removeCallbacks(timeout);
                }
            });
        }
        /**
         * Only locking refreshes the button here; after unlocking, its visibility changes on the
         * next sync.
         */
        void change(boolean value) {
            shield.removeCallbacks(timeout); model.change(value);
            if (value) sync();
        }
        void sync() { lock.setVisibility(model.shown() ? View.VISIBLE : View.GONE); }
    }

    private static final long HIDE_LOCK_MS = 2_500L;

    /**
     * Must run before lockChanged or lockSync; until then they find no LockReveal tag and do
     * nothing.
     */
    static void lockWire(View shield, ImageButton lock) {
        shield.setTag(new LockReveal(shield, lock));
    }
    static void lockChanged(View shield, boolean value) {
        if (shield != null && shield.getTag() instanceof LockReveal)
            ((LockReveal) shield.getTag()).change(value);
    }
    static void lockSync(View shield) {
        if (shield != null && shield.getTag() instanceof LockReveal)
            ((LockReveal) shield.getTag()).sync();
    }

    /**
     * Drops invalid heights and blank URLs and sorts highest first. For example, {720:u, 1080:u,
     * 0:u, 480:""} gives [1080, 720].
     */
    static List<Integer> qualities(Map<Integer, String> options) {
        List<Integer> out = new ArrayList<>();
        if (options != null) for (Map.Entry<Integer, String> e : options.entrySet()) {
            Integer q = e.getKey(); String url = e.getValue();
            if (q != null && q > 0 && q <= 4320 && url != null && !url.trim().isEmpty()) out.add(q);
        }
        out.sort(Collections.reverseOrder());
        return out;
    }

    static TextView qualityButton(MainActivity activity, LinearLayout row, int[] colors) {
        TextView button = new TextView(activity); button.setText("Качество");
        button.setContentDescription("Выбрать качество видео");
        button.setGravity(Gravity.CENTER); button.setTextColor(colors[2]); button.setTextSize(12f);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); button.setSingleLine(true);
        button.setMinWidth(KadrNav.dp(activity, 46)); button.setFocusable(true);
        button.setPadding(KadrNav.dp(activity, 7), 0, KadrNav.dp(activity, 7), 0);
        button.setBackground(new RippleDrawable(
            ColorStateList.valueOf(KadrNav.alpha(colors[4], 50)),
            KadrNav.round(KadrNav.alpha(colors[1], 230),
                 KadrNav.alpha(colors[0], 227), KadrNav.dp(activity, 14), KadrNav.dp(activity, 1),
                 KadrNav.alpha(colors[4], 90)), null));
        button.setOnClickListener(v -> activity.qualityClick());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, KadrNav.dp(activity, 40));
        lp.gravity = Gravity.CENTER_VERTICAL; lp.setMarginStart(KadrNav.dp(activity, 4));
        row.addView(button, lp); button.setVisibility(View.GONE); return button;
    }

    static void qualitySync(TextView button, Map<Integer, String> options,
                            int current, boolean kodik) {
        if (button == null) return;
        List<Integer> values = qualities(options);
        // The button hides only when there are no valid heights and the last flag is false.
        if (values.isEmpty() && !kodik) { button.setVisibility(View.GONE); return; }
        // Shows "720p" when the current height is listed; otherwise a fallback label.
        String label = values.contains(current) ? current + "p"
            : kodik ? "Kodik" : "Качество";
        button.setText(label);
        button.setContentDescription(values.contains(current)
            ? "Качество " + current + "p. Выбрать другое" : "Выбрать качество видео");
        button.setVisibility(View.VISIBLE);
    }

    static void qualityDialog(MainActivity activity, Map<Integer, String> options,
                              int current, int[] colors, boolean kodik) {
        List<Integer> values = qualities(options);
        KadrAccountSkin skin = new KadrAccountSkin(activity, colors);
        // The hint depends on how many heights are available: none, one, or several.
        String hint = values.isEmpty()
            ? kodik ? "Kodik передал «Кадру» поток без списка разрешений. Открой Kodik, чтобы выбрать качество там."
                    : "Этот источник не передаёт «Кадру» список разрешений."
            : values.size() == 1 ? "У этой серии доступно одно качество."
            : "Показаны только разрешения, которые отдаёт источник. Anime4K настраивается отдельно.";
        skin.show("Качество видео", hint, (layout, dialog) -> {
            // The current height gets a check mark and the selected style. Each button closes the
            // dialog before applying its choice.
            for (int q : values) skin.button(layout, (q == current ? "✓  " + q : q + "") + "p",
                q == current, () -> { dialog.dismiss(); activity.qualityApply(q, options); });
            // The external picker button is highlighted only when no heights are listed.
            if (kodik) skin.button(layout, "Выбрать качество в Kodik", values.isEmpty(),
                () -> { dialog.dismiss(); activity.openKodikQuality(); });
            skin.button(layout, "Закрыть", false, dialog::dismiss);
        });
    }
}
