/*
 * Adds a button showing the stored watch status for one anime id and lets the user change it
 * through a dialog of status choices. The last mounted button, its id and its colour array are
 * kept in static fields so refresh can redraw it from KadrStatuses after a change elsewhere.
 */
package app.prinero;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/** Adds a watch-status button to an existing screen. */
final class KadrWatched {
    /**
     * Weak, and only the most recent mount is tracked.
     */
    private static WeakReference<Button> current = new WeakReference<>(null);
    private static int currentId;
    private static int[] currentStyle;

    static void refresh() {
        Button target = current.get();
        // Skips buttons that are collected or no longer attached to a window.
        if (target != null && target.isAttachedToWindow()) render(target, currentStyle, KadrStatuses.get(target.getContext(), currentId));
    }

    static void mount(Context root, LinearLayout host, int animeId, int[] style) {
        // Id 0 means no button is added.
        if (animeId == 0) return;
        Button button = new Button(root); current = new WeakReference<>(button);
        currentId = animeId; currentStyle = style; button.setAllCaps(false);
        button.setTextSize(14); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setMinHeight(KadrNav.dp(root, 48f));
        button.setPadding(KadrNav.dp(root, 14f), KadrNav.dp(root, 6f), KadrNav.dp(root, 14f), KadrNav.dp(root, 6f));
        button.setGravity(Gravity.CENTER); render(button, style, KadrStatuses.get(root, animeId));
        // root must be an Activity because of this cast.
        KadrAccountSkin skin = new KadrAccountSkin((Activity) root, style);
        button.setOnClickListener(c -> skin.show("Статус просмотра", null, (box, dialog) -> {
            // Read when the dialog opens, so it reflects the latest stored status.
            String selected = KadrStatuses.get(root, animeId);
            for (int i = 0; i < KadrStatuses.STATES.length; i++) {
                String state = KadrStatuses.STATES[i]; boolean active = state.equals(selected);
                skin.button(box, KadrStatuses.LABELS[i], active, () -> { dialog.dismiss();
                    // The button is redrawn only when KadrStatuses.set reports success.
                    if (KadrStatuses.set(root, animeId, state)) render(button, style, state); });
            }
            skin.button(box, "Отмена", false, dialog::dismiss);
        }));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = KadrNav.dp(root, 8f); host.addView(button, lp);
    }

    private static void render(Button button, int[] colors, String state) {
        // "none" means unset; a state missing from STATES falls back to the prompt text. Indices
        // 1, 2, 4 and 5 of colors are used, so the style needs at least six entries.
        boolean set = !"none".equals(state); int index = Arrays.asList(KadrStatuses.STATES).indexOf(state);
        button.setText(set && index >= 0 ? "Статус: " + KadrStatuses.LABELS[index] : "Отметить статус просмотра");
        button.setSelected(set); button.setTextColor(set ? colors[4] : colors[2]);
        // Blends colors[1] toward colors[4] by 23% when a status is set and by 10% otherwise.
        int surface = KadrNav.mix(colors[1], colors[4], set ? .23f : .10f);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(KadrNav.alpha(colors[4], 65)),
            KadrNav.round(surface, colors[1], colors[5], KadrNav.dp(button.getContext(), 1f),
                KadrNav.alpha(colors[4], set ? 145 : 65)), null));
    }
}
