/*
 * Builds a bottom tab bar that floats over a page area: a rounded dock holds a row of equal-width
 * tabs, with a pill drawn beneath them that slides to the active tab. mount either reuses the
 * KadrNav at index 0 of a LinearLayout or creates one, moves the scrolling content into its page,
 * and selects a tab; prepare decides beforehand whether that parent is cleared. select drives the
 * fractional position, which paintTabs turns into icon and caption tints and the pill's placement.
 */
package app.prinero;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class KadrNav extends FrameLayout {
    private final FrameLayout page;
    private final LinearLayout tabRow;
    private final ImageView[] icons;
    private final TextView[] captions;
    private final View pill;
    private final int ink;
    private final int accent;
    private int active = -1;
    private float position;
    private ValueAnimator travel;

    /**
     * Precondition: iconIds and actions hold at least labels.length entries, since each is read at
     * index i. mount passes new skin, labels, icons and actions only when it builds a new bar, so
     * a reused bar keeps the ones it was built with.
     */
    private KadrNav(Context context, int[] skin, String[] labels, int[] iconIds, View.OnClickListener[] actions) {
        super(context);
        page = new FrameLayout(context);
        addView(page, new LayoutParams(-1, -1));
        ink = skin[2];
        accent = skin[4];
        FrameLayout dock = new FrameLayout(context);
        // skin[6] sets the dock's opacity: 0 gives alpha 250 at both ends, 2 gives 128 at the top
        // and 144 at the bottom, and any other value gives 234 and 232; the border is alpha 45 for
        // 0 and 72 otherwise.
        int topColor = skin[6] == 0 ? alpha(skin[1], 250) : skin[6] == 2 ? alpha(skin[1], 128) : alpha(skin[1], 234);
        int bottomColor = skin[6] == 0 ? alpha(skin[0], 250) : skin[6] == 2 ? alpha(skin[0], 144) : alpha(skin[0], 232);
        dock.setBackground(round(topColor, bottomColor, skin[5], dp(context, 1), alpha(accent, skin[6] == 0 ? 45 : 72)));
        LayoutParams dockParams = new LayoutParams(-1, dp(context, 72), Gravity.BOTTOM);
        final int margin = dp(context, 12);
        dockParams.setMargins(margin, 0, margin, margin);
        addView(dock, dockParams);
        tabRow = new LinearLayout(context);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        icons = new ImageView[labels.length];
        captions = new TextView[labels.length];
        int inset = dp(context, 6);
        LayoutParams rowParams = new LayoutParams(-1, -1);
        rowParams.setMargins(inset, inset, inset, inset);
        final Paint indicator = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF bounds = new RectF();
        pill = new View(context) {
            @Override protected void onDraw(Canvas canvas) {
                float cell = getWidth() / (float) labels.length;
                // position counts tabs and can be fractional mid-slide; in RTL the row lays tabs
                // out right to left, so the index is mirrored, e.g. position 0 of 4 tabs draws in
                // cell 3.
                float visual = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? labels.length - 1 - position : position;
                // With a 300px width and 3 tabs, position 1.5 spans 150 to 250 px, each side
                // pulled in 2dp so neighbouring cells leave a gap.
                float left = cell * visual + dp(context, 2), right = cell * (visual + 1) - dp(context, 2);
                bounds.set(left, 1, right, getHeight() - 1);
                float radius = Math.min(skin[5], bounds.height() * .5f);
                indicator.setStyle(Paint.Style.FILL);
                indicator.setColor(alpha(accent, 41));
                canvas.drawRoundRect(bounds, radius, radius, indicator);
                indicator.setStyle(Paint.Style.STROKE);
                indicator.setStrokeWidth(dp(context, 1));
                indicator.setColor(alpha(accent, 74));
                canvas.drawRoundRect(bounds, radius, radius, indicator);
            }
        };
        pill.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Added before tabRow so it draws underneath the tabs, and given the same 6dp inset so its
        // width splits into the same cells as the weight-1 tabs.
        dock.addView(pill, rowParams);
        LayoutParams fitParams = new LayoutParams(-1, -1);
        fitParams.setMargins(inset, inset, inset, inset);
        dock.addView(tabRow, fitParams);
        for (int i = 0; i < labels.length; i++) {
            final LinearLayout tab = new LinearLayout(context);
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(context, 3), 0, dp(context, 3), 0);
            // The tab carries the label for accessibility, focus and tooltip; its icon and caption
            // are excluded so the tab is announced once.
            tab.setContentDescription(labels[i]);
            tab.setTooltipText(labels[i]);
            tab.setFocusable(true);
            tab.setOnClickListener(actions[i]);
            tabRow.addView(tab, new LinearLayout.LayoutParams(0, -1, 1));
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconIds[i]);
            icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            icons[i] = icon;
            tab.addView(icon, new LinearLayout.LayoutParams(dp(context, 22), dp(context, 22)));
            // Captions exist only when skin[7] is nonzero; otherwise captions[i] stays null, which
            // paintTabs checks.
            if (skin[7] != 0) {
                TextView label = new TextView(context);
                label.setText(labels[i]);
                label.setGravity(Gravity.CENTER);
                label.setSingleLine(true);
                label.setIncludeFontPadding(false);
                label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                label.setAutoSizeTextTypeUniformWithConfiguration(8, 11, 1, TypedValue.COMPLEX_UNIT_SP);
                label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-1, dp(context, 17));
                textParams.topMargin = dp(context, 5);
                tab.addView(label, textParams);
                captions[i] = label;
            }
        }
    }

    /**
     * The page is kept only when nextIndex is non-negative and its sole child is a KadrNav, the
     * case in which mount reuses the bar and may animate; anything else is cleared so mount builds
     * a fresh bar.
     */
    static void prepare(LinearLayout page, int nextIndex) {
        if (nextIndex < 0 || page.getChildCount() != 1 || !(page.getChildAt(0) instanceof KadrNav))
            page.removeAllViews();
    }

    static void mount(LinearLayout page, ScrollView target, LinearLayout destination, int[] skin, String[] labels,
            int[] iconIds, View.OnClickListener[] actions, int tabIndex) {
        Context context = page.getContext();
        int side = dp(context, 18);
        // The 109dp bottom padding exceeds the dock's 84dp footprint (72 tall plus a 12 margin),
        // so the end of the scrolled content can clear it.
        destination.setPadding(side, dp(context, 12), side, dp(context, 109));
        ViewGroup parent = (ViewGroup) target.getParent();
        // A view can have only one parent, so target is detached before nav.page adds it.
        if (parent != null) parent.removeView(target);
        KadrNav nav = page.getChildCount() > 0 && page.getChildAt(0) instanceof KadrNav ? (KadrNav) page.getChildAt(0) : null;
        boolean existing = nav != null;
        if (!existing) {
            nav = new KadrNav(context, skin, labels, iconIds, actions);
            page.addView(nav, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        nav.page.removeAllViews();
        nav.page.addView(target, new LayoutParams(-1, -1));
        // Slides and fades only when switching within a reused bar and skin[8] is nonzero; a new
        // bar snaps to its tab.
        nav.select(tabIndex, existing && skin[8] != 0);
        if (existing && skin[8] != 0) {
            target.setAlpha(.79f);
            target.animate().alpha(1f).setDuration(145).setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    private void select(int next, boolean animate) {
        // Clamps to a valid tab: with 4 tabs, 7 becomes 3 and -2 becomes 0. Selecting the active
        // tab again returns early and leaves a running slide alone.
        int safe = Math.max(0, Math.min(icons.length - 1, next));
        if (safe == active) return;
        // The new slide starts from the current position, so an interrupted slide continues from
        // where the pill is.
        if (travel != null) { travel.cancel(); travel = null; }
        int previous = active;
        active = safe;
        for (int i = 0; i < icons.length; i++) tabRow.getChildAt(i).setSelected(i == active);
        // Jumps instead of animating on the first selection (active was -1), when not asked to
        // animate, or when the system has animators turned off.
        if (previous < 0 || !animate || !ValueAnimator.areAnimatorsEnabled()) {
            position = safe;
            paintTabs();
            return;
        }
        travel = ValueAnimator.ofFloat(position, safe);
        travel.setDuration(220);
        travel.setInterpolator(new DecelerateInterpolator(1.65f));
        travel.addUpdateListener(animator -> {
            position = (float) animator.getAnimatedValue();
            paintTabs();
        });
        travel.start();
    }

    private void paintTabs() {
        for (int i = 0; i < icons.length; i++) {
            // Each tint is weighted by closeness to position: at 1.25, tab 1 is 75% accent, tab 2
            // is 25%, and tabs a full unit away or more stay ink.
            int color = mix(ink, accent, Math.max(0, 1f - Math.abs(position - i)));
            icons[i].setColorFilter(color);
            if (captions[i] != null) captions[i].setTextColor(color);
        }
        pill.invalidate();
    }

    @Override protected void onDetachedFromWindow() {
        // Stops a running slide so its listener stops repainting a bar that is off the window.
        if (travel != null) { travel.cancel(); travel = null; }
        super.onDetachedFromWindow();
    }

    /**
     * Replaces the top byte; value must be 0 to 255, e.g. 128 gives alpha 0x80 whatever alpha the
     * input had.
     */
    static int alpha(int color, int value) { return (color & 0x00FFFFFF) | (value << 24); }
    static int dp(Context context, float value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

    /**
     * Blends red, green and blue separately and always returns full opacity; amount 0.5 between
     * channel values 0 and 255 rounds 127.5 to 128.
     */
    static int mix(int from, int to, float amount) {
        int alpha = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int start = from >> shift & 255, end = to >> shift & 255;
            alpha |= Math.round(start + (end - start) * amount) << shift;
        }
        return alpha;
    }

    /**
     * Diagonal gradient from top-left to bottom-right; no border is set when strokeWidth is 0 or
     * less.
     */
    static GradientDrawable round(int top, int bottom, float radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{top, bottom});
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }
}
