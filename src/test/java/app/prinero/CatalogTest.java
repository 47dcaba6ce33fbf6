package app.prinero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Catalogue, search, filters, title card and Kadr link, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class CatalogTest {
    /**
     * How often an exact text occurs among the visible texts; used to prove that paging and search
     * do not repeat a title.
     */
    private static int count(List<String> texts, String text) {
        return Collections.frequency(texts, text);
    }

    @Test
    public void catalogueOpensAndPagesWithoutRepeats() {
        Device device = Device.start(null);
        // "Показать ещё" is visible only after a page of the catalogue has loaded, so the tests
        // use it as their ready signal.
        device.waitForText("Показать ещё");
        List<String> first = device.texts();
        assertTrue(first.contains("Каталог"));
        assertEquals(1, count(first, "Город ветров"));
        assertTrue(first.contains("2015  ·  ТВ  ·  6+"));
        assertFalse(first.contains("Серебряный волк"));
        device.tap("Показать ещё");
        device.waitForText("Серебряный волк");
        List<String> all = device.texts();
        assertEquals(1, count(all, "Город ветров"));
        assertEquals(1, count(all, "Серебряный волк"));
        // Once the last page has loaded, the button is gone.
        assertNull("the last page offers no more", device.find("Показать ещё"));
    }

    @Test
    public void catalogueDownOffersRetry() throws Exception {
        // An array holder is used because the lambda can only assign to an element of an
        // effectively final variable.
        Device[] device = new Device[1];
        Device.catalogueDown(() -> {
            device[0] = Device.start(null);
            device[0].waitForText("Каталог недоступен. Проверь подключение.");
        });
        device[0].tap("Повторить");
        device[0].waitForText("Город ветров");
    }

    @Test
    public void searchMergesAnimeVostBestFirst() {
        Device device = Device.start(null);
        device.waitForText("Показать ещё");
        // The query is lowercase while the titles start with a capital, so the match ignores case.
        device.type("Название аниме", "город");
        device.tap("Найти");
        device.waitForText("Город огней");
        List<String> texts = device.texts();
        assertTrue(texts.contains("Результаты поиска"));
        assertEquals("AnimeVost's copy of a title AniLiberty has is not listed twice", 1, count(texts, "Город ветров"));
        // Results from the main source come before results that only the alternate source has, and
        // prefix matches come before substring matches.
        assertTrue(texts.indexOf("Город ветров") < texts.indexOf("Облачный город"));
        assertTrue("prefix matches rank above substring matches", texts.indexOf("Город огней") < texts.indexOf("Облачный город"));

        // This path submits through the keyboard's search action instead of the button.
        TextView input = device.field("Название аниме");
        input.setText("нетакогоаниме");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        device.waitForText("По этому запросу ничего не найдено.");
        device.tap("Сбросить поиск");
        device.waitForText("Показать ещё");
        assertFalse(device.texts().contains("Результаты поиска"));
    }

    @Test
    public void filtersCheckTheYearApplyAndReset() {
        Device device = Device.start(null);
        device.waitForText("Показать ещё");
        device.tap("Фильтры");
        device.tap("Параметры");
        device.tap("ТВ");
        // A two-digit year gets a field error and nothing is applied.
        device.type("Любой год", "23");
        device.tap("Применить");
        assertEquals("Введи год из четырёх цифр", String.valueOf(device.field("Любой год").getError()));
        device.type("Любой год", "2015");
        device.tap("Применить");
        device.waitForText("Облачный город");
        List<String> texts = device.texts();
        assertTrue(texts.contains("Город ветров"));
        // The OVA of 2015 is excluded because the TV type was selected, not because of its year.
        assertFalse("an OVA of 2015 is filtered out", texts.contains("Пиксельный рыцарь"));
        assertFalse(texts.contains("Стальной рассвет"));
        assertTrue(texts.stream().anyMatch(text -> text.startsWith("Фильтры · ")));

        // The button's label now starts with "Фильтры · " followed by the active filters.
        device.tap("Фильтры · ");
        device.tap("Сбросить");
        device.waitForText("Стальной рассвет");
        assertTrue(device.texts().contains("Фильтры"));
    }

    @Test
    public void titleCardsOpenForBothSourcesAndFailWithRetry() throws Exception {
        Device device = Device.start(null);
        device.waitForText("Показать ещё");
        device.tap("Стальной рассвет");
        device.waitForText("Карточка аниме");
        device.waitForText("Серии");
        List<String> texts = device.texts();
        assertTrue(texts.contains("▶  Смотреть"));
        // An episode row shows its number and its name, separated by "  ·  ".
        assertTrue(texts.contains("Серия 1  ·  Глава 1"));
        assertTrue(texts.stream().anyMatch(text -> text.startsWith("Стальной рассвет — история")));
        // The favourite button's label flips from ☆ to ★ after it is tapped.
        device.tap("☆ В избранное");
        device.waitForText("★ В избранном");

        device.activity.onBackPressed();
        device.waitForText("Показать ещё");
        device.type("Название аниме", "Город огней");
        device.tap("Найти");
        device.tap("Город огней");
        // A title found only on the alternate source shows this notice on its card.
        device.waitForText("Только на AnimeVost.");
        device.waitForText("Серии");

        device.activity.onBackPressed();
        device.waitForText("Результаты поиска");
        device.tap("Сбросить поиск");
        device.waitForText("Город ветров");
        // The card fails only while the catalogue is down; the retry after the block returns loads
        // it.
        Device.catalogueDown(() -> {
            device.tap("Город ветров");
            device.waitForText("Не удалось загрузить аниме.");
        });
        device.tap("Повторить");
        device.waitForText("▶  Смотреть");
    }

    @Test
    public void kadrLinkOpensTheOneMatchAndIgnoresMalformedLinks() {
        // A percent-encoded title that matches exactly one catalogue entry opens that entry's card
        // directly.
        Device device = Device.start("kadr://open?title=%D0%A1%D0%B0%D0%B4%20%D0%BC%D0%B5%D1%85%D0%B0%D0%BD%D0%B8%D0%B7%D0%BC%D0%BE%D0%B2");
        device.waitForText("Карточка аниме");
        device.waitForText("▶  Смотреть");
        assertTrue(device.texts().stream().anyMatch(text -> text.startsWith("Сад механизмов — история")));

        // A link with an extra parameter is ignored, and the app opens on the plain catalogue with
        // no search results.
        Device ignored = Device.start("kadr://open?title=Сад&page=2");
        ignored.waitForText("Показать ещё");
        assertFalse(ignored.texts().contains("Результаты поиска"));
    }
}
