/*
 * Builds themed account dialogs: show makes a centered, dimmed, scrolling card with a title and
 * optional detail line, then hands its vertical layout and the Dialog to a Fill callback that adds
 * widgets through button, text and field. All colors and the corner radius come from one palette
 * array fixed at construction, with shape and color helpers delegated to KadrNav.
 */
package app.prinero;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class KadrAccountSkin {
    /**
     * Receives the Dialog as well as the layout, e.g. so a button action can dismiss it.
     */
    interface Fill { void add(LinearLayout layout, Dialog dialog); }
    final Activity host;
    final int base, panel, ink, muted, accent, radius;
    /**
     * palette must hold at least six ints in the order base, panel, ink, muted, accent, radius;
     * radius is a pixel corner size, not a color.
     */
    KadrAccountSkin(Activity host, int[] palette) {
        this.host = host; base = palette[0]; panel = palette[1]; ink = palette[2];
        muted = palette[3]; accent = palette[4]; radius = palette[5];
    }
    private int dp(float value) { return KadrNav.dp(host, value); }
    private int tint(int value, int overlay, float amount) { return KadrNav.mix(value, overlay, amount); }

    Button button(LinearLayout page, String label, boolean main, Runnable action) {
        Button button = new Button(host);
        button.setAllCaps(false); button.setText(label); button.setTextSize(14); button.setTextColor(main ? base : ink);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); button.setElevation(0);
        // Removing the animator and elevation keeps the button flat; both minimum heights are set
        // because TextView and View keep separate minimums.
        button.setStateListAnimator(null); button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48));
        button.setPadding(dp(14), dp(8), dp(14), dp(8));
        // The fill mixes accent with -1, opaque white as an ARGB int, for primary buttons, or
        // panel with accent otherwise; the stroke alpha is 148 or 79 out of 255.
        GradientDrawable fill = KadrNav.round(main ? tint(accent, -1, 0.15f) : tint(panel, accent, 0.11f),
                main ? accent : panel, radius, dp(1), KadrNav.alpha(accent, main ? 148 : 79));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(KadrNav.alpha(main ? base : accent, 44)), fill, null));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        // Widgets are appended in call order, so a Fill sets the on-screen order by the order of
        // its calls.
        params.topMargin = dp(8); params.bottomMargin = dp(2); page.addView(button, params);
        button.setOnClickListener(view -> action.run()); return button;
    }

    TextView text(LinearLayout page, String value, int size, boolean strong) {
        TextView view = new TextView(host); view.setText(value); view.setTextSize(size);
        // Strong text is bold ink for headings; other text is muted for secondary copy.
        view.setTextColor(strong ? ink : muted); if (strong) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setLineSpacing(dp(2), 1f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(8); page.addView(view, params); return view;
    }

    EditText field(LinearLayout page, String hint) {
        EditText field = new EditText(host); field.setHint(hint); field.setTextColor(ink); field.setHintTextColor(muted);
        field.setTextSize(15); field.setSingleLine(); field.setMinHeight(dp(49));
        field.setPadding(dp(14), dp(9), dp(14), dp(9));
        StateListDrawable stroke = new StateListDrawable();
        // The focused state must come before the empty catch-all state, since StateListDrawable
        // uses the first matching entry.
        stroke.addState(new int[]{android.R.attr.state_focused}, KadrNav.round(panel, base, radius, dp(2), accent));
        stroke.addState(new int[0], KadrNav.round(panel, base, radius, dp(1), KadrNav.alpha(accent, 77)));
        field.setBackground(stroke);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(7); params.bottomMargin = dp(2); page.addView(field, params); return field;
    }

    void show(String title, String detail, Fill content) {
        Dialog dialog = new Dialog(host); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setCanceledOnTouchOutside(true);
        ScrollView scroll = new ScrollView(host); scroll.setFillViewport(false);
        LinearLayout page = new LinearLayout(host); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(19), dp(18), dp(19), dp(18)); page.setFocusableInTouchMode(true);
        // Corners are at least 10 dp even when the palette radius is smaller.
        int edge = Math.max(dp(10), radius);
        scroll.setBackground(KadrNav.round(tint(panel, accent, 0.11f), base, edge, dp(1), KadrNav.alpha(accent, 100)));
        // Clipping to the outline keeps scrolled content inside the rounded background.
        scroll.setClipToOutline(true); scroll.addView(page, new FrameLayout.LayoutParams(-1, -2));
        TextView headline = text(page, title, 21, true);
        if (Build.VERSION.SDK_INT >= 28) headline.setAccessibilityHeading(true);
        if (detail != null && !detail.isEmpty()) text(page, detail, 13, false);
        // The Fill runs before the view is attached and shown, so all its widgets exist on first
        // layout.
        content.add(page, dialog); dialog.setContentView(scroll); dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the scroll view's rounded card visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(0.56f);
            // Width is the screen minus 28 dp, capped at 430 dp; height wraps content.
            window.setLayout(Math.min(host.getResources().getDisplayMetrics().widthPixels - dp(28), dp(430)), -2);
            window.setGravity(Gravity.CENTER); window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Focus goes to the page, focusable in touch mode, so no field takes focus when the dialog
        // opens.
        page.requestFocus();
    }
}
