/*
 * The start: runs Kadr under Robolectric as the launcher does (or as a kadr:// link with
 * -Dlink=...), with the stand-in servers answering for the outside hosts, until the first
 * catalogue page shows; then prints what is on screen and saves it as target/screen.png.
 * Surefire's default includes leave it out: stubs/run mvn -q test -Dtest=Launch
 */
package app.prinero;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class Launch {
    @Test
    public void start() throws Exception {
        String link = System.getProperty("link", "");
        Device device = Device.start(link.isEmpty() ? null : link);
        device.waitFor("the catalogue", () -> device.find("Показать ещё") != null
                || device.find("Каталог недоступен") != null || device.find("Карточка аниме") != null);
        device.waitFor("posters", () -> true);
        for (String text : device.texts()) System.out.println(text);
        device.screenshot("target/screen.png");
    }
}
