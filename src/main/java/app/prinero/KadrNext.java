/*
 * Supports automatic advance to the next episode. next picks the following list item, nativeNext
 * checks whether the origin has episode data, and enabled reads a stored flag. The settings
 * checkbox writes that flag, and action wraps the activity callback with both episodes captured.
 */
package app.prinero;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

final class KadrNext {
    private static final String PREFS = "kadrPlayback", AUTO = "autoNext";

    /**
     * indexOf uses equals and the first occurrence; the last item or an unknown current yields
     * null.
     */
    static Object next(List<?> episodes, Object current) {
        if (episodes == null || current == null) return null;
        int i = episodes.indexOf(current);
        return i < 0 || i + 1 >= episodes.size() ? null : episodes.get(i + 1);
    }

    /**
     * True only when the origin matches one of the two names exactly and that origin's map has
     * entries.
     */
    static boolean nativeNext(String origin, Map<?, ?> libertyMap, Map<?, ?> vostMap) {
        return ("AniLiberty".equals(origin) && libertyMap != null && !libertyMap.isEmpty())
            || ("AnimeVost".equals(origin) && vostMap != null && !vostMap.isEmpty());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The flag defaults to off when it was never saved.
     */
    static boolean enabled(Context context) { return prefs(context).getBoolean(AUTO, false); }

    static Runnable action(MainActivity activity, Object current, Object candidate) {
        // Both episodes are captured now, so the callback run later still carries the pair it was
        // created for.
        return () -> activity.nextIfCurrent(current, candidate);
    }

    /**
     * Reads colors[2] and colors[4], so the array needs at least five entries.
     */
    static void settings(Activity activity, LinearLayout root, int[] colors) {
        CheckBox check = new CheckBox(activity); check.setText("Автопереход к следующей серии");
        check.setTextSize(14); check.setTextColor(colors[2]);
        check.setButtonTintList(ColorStateList.valueOf(colors[4]));
        check.setMinHeight(KadrNav.dp(activity, 48)); check.setChecked(enabled(activity));
        // Each toggle is saved at once with apply, with no separate save step.
        check.setOnCheckedChangeListener((box, checked) -> prefs(activity).edit().putBoolean(AUTO, checked).apply());
        LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(-1, -2);
        checkParams.topMargin = KadrNav.dp(activity, 12); root.addView(check, checkParams);
        new KadrAccountSkin(activity, colors).text(root,
            "После окончания встроенного видео, если следующая серия доступна в том же источнике. "
            + "Иначе переключай серии вручную.", 12, false);
    }

    private KadrNext() {}
}
