/*
 * Paints a dark diagonal gradient with two translucent radial glows and, optionally, 31 snowflakes
 * whose positions come from a fixed-seed random table. The static apply installs it on a view, or
 * a flat fallback colour, and keeps an existing instance whose snow and motion flags already
 * match. onBoundsChange builds the shaders that draw then reads. While animating, draw queues run
 * about every 50 ms, the scheduled flag stops duplicate callbacks, and setVisible cancels them
 * when hidden.
 */
package app.prinero;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

/**
 * Winter background: a gradient with two soft glows and optional drifting snow.
 */
public final class WinterBackground extends Drawable implements Runnable {
    private static final int COUNT = 31;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Four floats per flake, each in [0,1): horizontal fraction, starting vertical fraction, a
     * size and speed factor, and an alpha factor.
     */
    private final float[] stars = new float[COUNT * 4];
    private final float density;
    private final boolean snow;
    private final boolean motion;
    private final PowerManager power;
    private Shader base;
    private Shader glowLeft;
    private Shader glowRight;
    private boolean scheduled;

    private WinterBackground(Context context, boolean snow, boolean motion) {
        density = context.getResources().getDisplayMetrics().density;
        this.snow = snow;
        this.motion = motion;
        power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Fixed seed, so every instance gets the same flake layout and replacing the drawable does
        // not reshuffle it.
        Random random = new Random(2609);
        for (int i = 0; i < stars.length; i++) stars[i] = random.nextFloat();
    }

    static void apply(View view, boolean enabled, int fallback, boolean snow, boolean motion) {
        if (!enabled) {
            view.setBackgroundColor(fallback);
            return;
        }
        Drawable current = view.getBackground();
        if (current instanceof WinterBackground) {
            WinterBackground winter = (WinterBackground) current;
            // Matching flags keep the current drawable, so its shaders and any pending frame
            // callback survive.
            if (winter.snow == snow && winter.motion == motion) return;
        }
        view.setBackground(new WinterBackground(view.getContext(), snow, motion));
    }

    static void badge(LinearLayout header) {
        float density = header.getResources().getDisplayMetrics().density;
        TextView view = new TextView(header.getContext());
        view.setText("❄  ЗИМА");
        view.setTextColor(0xffdfd1ff);
        view.setTextSize(11);
        view.setSingleLine();
        int h = (int) (8 * density), v = (int) (4 * density);
        view.setPadding(h, v, h, v);
        GradientDrawable shape = new GradientDrawable();
        // A radius far beyond the badge height gives fully rounded, pill-shaped ends.
        shape.setCornerRadius(999 * density);
        shape.setColor(0xff30234b);
        shape.setStroke(Math.max(1, (int) density), 0xff595274);
        view.setBackground(shape);
        // -2 is WRAP_CONTENT for both width and height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMarginStart((int) (10 * density));
        header.addView(view, params);
    }

    @Override protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (bounds.isEmpty()) {
            // Empty bounds drop the shaders, and draw then paints nothing until a real size
            // arrives.
            base = glowLeft = glowRight = null;
            return;
        }
        float width = bounds.width(), height = bounds.height();
        base = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                new int[]{0xff1c1235, 0xff100d1e, 0xff171b33}, new float[]{0f, .52f, 1f},
                Shader.TileMode.CLAMP);
        // Glow centres and radii scale with the bounds; on a 1000 px wide view the left glow sits
        // at x=120 with radius 820.
        glowLeft = new RadialGradient(bounds.left + width * .12f, bounds.top + height * .13f,
                width * .82f, 0x526e45c8, 0x006e45c8, Shader.TileMode.CLAMP);
        glowRight = new RadialGradient(bounds.left + width * .91f, bounds.top + height * .25f,
                width * .75f, 0x4e526de0, 0x00526de0, Shader.TileMode.CLAMP);
    }

    @Override public void draw(Canvas canvas) {
        if (base == null) return;
        Rect bounds = getBounds();
        paint.setColor(0xffffffff);
        paint.setShader(base);
        canvas.drawRect(bounds, paint);
        paint.setShader(glowLeft);
        canvas.drawRect(bounds, paint);
        paint.setShader(glowRight);
        canvas.drawRect(bounds, paint);
        paint.setShader(null);
        if (!snow) return;

        // Flakes move only when motion was requested, system animations are enabled and battery
        // saver is off; otherwise elapsed stays 0 and the layout is static.
        boolean animate = motion && ValueAnimator.areAnimatorsEnabled()
                && (power == null || !power.isPowerSaveMode());
        // The modulo keeps elapsed between 0 and 3600 seconds.
        double elapsed = animate ? (SystemClock.uptimeMillis() % 3_600_000L) / 1000.0 : 0.0;
        for (int i = 0; i < COUNT; i++) {
            int index = i * 4;
            // Horizontal sway is a sine of index plus 0.24 rad per second, with an amplitude of 5
            // to 13 dp.
            float x = bounds.left + stars[index] * bounds.width()
                    + (float) Math.sin(i + elapsed * .24) * (5 + stars[index + 2] * 8) * density;
            // Falls at 0.021 to 0.049 of the height per second, wrapped by % 1.0; a start of 0.9
            // at speed 0.03 after 10 s gives 1.2 % 1 = 0.2, one fifth down.
            float y = bounds.top + (float) ((stars[index + 1] + elapsed * (.021 + stars[index + 2] * .028)) % 1.0)
                    * bounds.height();
            // Skip flakes too close to the top or bottom edge.
            if (y - bounds.top < 12 * density || bounds.bottom - y < 12 * density) continue;
            paint.setColor(0xffe8e3ff);
            // Alpha ranges from 38 to 106.
            paint.setAlpha((int) (38 + stars[index + 3] * 69));
            if (i % 7 == 0) {
                float arm = (3 + stars[index + 2] * 2) * density, side = arm * 0.866f;
                float baseY = arm * 0.5f;
                paint.setStrokeWidth(Math.max(1f, density * 0.72f));
                paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawLine(x, y - arm, x, y + arm, paint);
                canvas.drawLine(x - side, y - baseY, x + side, y + baseY, paint);
                canvas.drawLine(x - side, y + baseY, x + side, y - baseY, paint);
            } else {
                // Other flakes are dots with a radius of 0.65 to 1.9 dp.
                canvas.drawCircle(x, y, (.65f + stars[index + 2] * 1.25f) * density, paint);
            }
        }
        // Only one callback is queued at a time; run clears the flag.
        if (animate && isVisible() && !scheduled) {
            scheduled = true;
            scheduleSelf(this, SystemClock.uptimeMillis() + 50L);
        }
    }

    /**
     * Alpha and colour filters are ignored, and the opaque base gradient covers the whole bounds.
     */
    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter filter) { }
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    /**
     * Hiding cancels the pending frame and resets the flag so a later draw can reschedule; showing
     * again redraws to restart the loop.
     */
    @Override public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (!visible) {
            unscheduleSelf(this);
            scheduled = false;
        } else if (changed || restart) invalidateSelf();
        return changed;
    }
    /**
     * The flag is cleared before invalidating so the following draw may queue the next frame.
     */
    @Override public void run() {
        scheduled = false;
        if (isVisible()) invalidateSelf();
    }
}
