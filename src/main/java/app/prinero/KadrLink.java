package app.prinero;

import android.content.Intent;

import java.net.URI;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

final class KadrLink {
    private KadrLink() {}

    static String title(Intent intent) {
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
            ? parse(intent.getDataString()) : null;
    }

    static String parse(String raw) {
        // The length cap is applied before any URI parsing.
        if (raw == null || raw.length() > 2_500) return null;
        try {
            URI uri = new URI(raw);
            if (!"kadr".equals(uri.getScheme()) || !"open".equals(uri.getRawAuthority())
                || !"".equals(uri.getRawPath()) || uri.getRawFragment() != null) return null;
            String query = uri.getRawQuery();
            // Exactly one parameter is allowed; any '&' rejects the link.
            if (query == null || !query.startsWith("title=") || query.indexOf('&') >= 0) return null;
            String rawValue = query.substring("title=".length());
            String decoded = Normalizer.normalize(
                URLDecoder.decode(rawValue, "UTF-8"), Normalizer.Form.NFC);
            // The 120 limit counts code points, so an emoji counts once.
            if (decoded.codePointCount(0, decoded.length()) > 120
                || decoded.contains("://")
                || decoded.matches("(?is)^\\s*(javascript|file|data|content|intent|mailto):.*"))
                return null;
            boolean meaningful = false;
            for (int i = 0; i < decoded.length(); ) {
                int c = decoded.codePointAt(i);
                int type = Character.getType(c);
                // Отбрасываем управляющие, форматные, суррогатные и разделительные символы.
                if (c == 0xFFFD || Character.isISOControl(c) || type == Character.FORMAT
                    || type == Character.SURROGATE || type == Character.LINE_SEPARATOR
                    || type == Character.PARAGRAPH_SEPARATOR) return null;
                // At least one letter or digit is required, so "  --  " yields null.
                meaningful |= Character.isLetterOrDigit(c);
                i += Character.charCount(c);
            }
            return meaningful ? collapse(decoded) : null;
        } catch (Exception ignored) { return null; }
    }

    private static String collapse(String s) { return s.replaceAll("[\\s\\p{Zs}]+", " ").trim(); }
    /**
     * The comparison form is NFC, single-spaced and trimmed, then lowercased with the root locale
     * so results do not depend on the device language.
     */
    private static String key(String s) {
        return collapse(Normalizer.normalize(s, Normalizer.Form.NFC)).toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the id when every matching choice shares one id; two different matching ids, no
     * match, or looseTitle give 0.
     */
    static int definite(String title, List<Catalog.Title> choices, boolean looseTitle) {
        if (title == null || choices == null || looseTitle) return 0;
        String wanted = key(title); int found = 0;
        for (Catalog.Title item : choices) {
            if (item == null || item.id == 0 || item.name == null || !wanted.equals(key(item.name)))
                continue;
            if (found != 0 && item.id != found) return 0;
            found = item.id;
        }
        return found;
    }
}
