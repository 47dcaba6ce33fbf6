/*
 * The bar behind the bottom navigation; updateBackdrop redraws it when what lies behind it moves.
 */
package app.prinero;

import android.content.Context;
import android.view.View;

final class GlassBar extends View {
    GlassBar(Context context) {
        super(context);
    }

    void updateBackdrop() {
        invalidate();
    }
}
