/*
 * Named sets of six int values plus a display label; read turns a stored constant name back into a
 * set.
 */
package app.prinero;

enum Palette {
    GRAPHITE("Чёрно-белая",
            -15987698, -14474456, -328965, -4342332, -986891, -13355971),
    AMETHYST("Аметист",
            -15594468, -14016967, -330753, -3556393, -2573569, -12176809),
    ICE("Ледяной синий",
            -16116963, -15062471, -787457, -5060391, -6233089, -14137761),
    FOREST("Хвоя",
            -16050670, -14863831, -1049613, -5190725, -6166599, -14137032),
    ROSE("Сакура",
            -14938088, -13032656, -3593, -2639416, -19762, -11326143),
    OLED("OLED",
            -16777216, -15329768, -328966, -4473921, -1, -14540251),
    WINTER("Зима",
            -15725282, -14410952, -329729, -3815972, -2503425, -12176277);

    final String label;
    /**
     * Order matches the constructor arguments, so each constant's six numbers fill bg through tint
     * in turn.
     */
    final int bg, panel, ink, muted, accent, tint;

    Palette(String label, int bg, int panel, int ink, int muted, int accent, int tint) {
        this.label = label; this.bg = bg; this.panel = panel; this.ink = ink;
        this.muted = muted; this.accent = accent; this.tint = tint;
    }

    /**
     * Any string that is not exactly a constant's name, such as "oled", falls back to GRAPHITE.
     */
    static Palette read(String value) {
        try { return Palette.valueOf(value); } catch (IllegalArgumentException ignored) { return GRAPHITE; }
    }
}
