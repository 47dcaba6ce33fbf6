/*
 * Robolectric tests that drive MainActivity through Device on a 400×860 dp xhdpi screen, one per
 * home-screen feature: watch history, favourites, genre recommendations, appearance settings and
 * the app update. Each test starts a fresh Device, taps visible labels and waits for text. It then
 * checks the order of texts on screen, stored preferences, toasts or MediaStore rows. The update
 * test also flips a server switch and turns it back off in finally.
 */
package app.prinero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** History, favourites, recommendations, appearance and update. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class HomeTest {
    @Test
    public void historyListsWatchedEpisodesNewestFirstAndOpensThem() {
        Device device = Device.start(null);
        device.play("Стальной рассвет", "Серия 2  ·  Глава 2");
        // Two back presses after each play return to the catalogue before the next title is
        // opened.
        device.activity.onBackPressed();
        device.activity.onBackPressed();
        device.play("Город ветров", "Серия 1  ·  Глава 1");
        device.activity.onBackPressed();
        device.activity.onBackPressed();
        device.waitForText("Продолжить просмотр");
        List<String> catalogue = device.texts();
        // texts() lists depth-first, so "Город ветров" coming before "Каталог" means the row under
        // "Продолжить просмотр" sits above the catalogue and holds the most recently played title.
        assertTrue(catalogue.contains("Город ветров") && catalogue.indexOf("Город ветров") < catalogue.indexOf("Каталог"));

        device.tap("История");
        device.waitForText("История просмотра");
        List<String> history = device.texts();
        assertTrue(history.contains("Город ветров") && history.indexOf("Город ветров") < history.indexOf("Стальной рассвет"));
        // The row for the older title must show episode 2 followed by a time beginning "0:".
        assertTrue(history.stream().anyMatch(text -> text.startsWith("Серия 2  ·  0:")));
        device.tap("Стальной рассвет");
        // Tapping the older history entry must resume the episode that was watched, read back
        // through roomIdentity().
        device.waitFor("episode 2", () -> device.activity.roomPlaying()
                && "2".equals(device.activity.roomIdentity().episode));
    }

    @Test
    public void favouritesListStarredTitlesAndDropUnstarredOnes() {
        Device device = Device.start(null);
        device.waitForText("Показать ещё");
        device.tap("Лунная библиотека");
        device.tap("☆ В избранное");
        device.activity.onBackPressed();
        device.tap("Избранное");
        device.waitForText("Лунная библиотека");
        device.tap("Лунная библиотека");
        // Tapping toggles the button label from "★ В избранном" back to "☆ В избранное".
        device.tap("★ В избранном");
        device.waitForText("☆ В избранное");
        device.activity.onBackPressed();
        // Once the only favourite is removed, the list shows its empty-state text and the title is
        // gone.
        device.waitForText("Добавь аниме в избранное из карточки сериала.");
        assertNull(device.find("Лунная библиотека"));
    }

    @Test
    public void recommendationsFollowGenresAndCanBeHiddenAndRestored() {
        Device device = Device.start(null);
        device.waitForText("Показать ещё");
        device.tap("Город ветров");
        device.tap("☆ В избранное");
        device.activity.onBackPressed();
        device.waitForText("Похожие жанры из истории просмотров и избранного.");
        // find matches descriptions by prefix, so this takes the first dismiss button in
        // depth-first order and strips the prefix to get the recommended title.
        String first = device.find("Не интересно: ").getContentDescription().toString().substring("Не интересно: ".length());
        assertFalse("the favourite itself is not recommended", first.equals("Город ветров"));
        device.find("Не интересно: ").performClick();
        // Hiding shows "Скрыто: " plus the title with an "Отменить" action; undoing must bring
        // that title back as the first recommendation.
        device.waitForText("Скрыто: " + first);
        device.tap("Отменить");
        assertNull(device.find("Скрыто: " + first));
        assertEquals("Не интересно: " + first, device.find("Не интересно: ").getContentDescription().toString());

        device.find("Не интересно: ").performClick();
        device.tap("Вернуть скрытые");
        // Restoring asks for confirmation, and the positive button is clicked on the shadow's
        // latest dialog.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.waitFor("the restore", () -> device.find("Вернуть скрытые") == null);
        assertEquals("Не интересно: " + first, device.find("Не интересно: ").getContentDescription().toString());
    }

    @Test
    public void appearanceAppliesAtOnceIsKeptAndResets() {
        Device device = Device.start(null);
        device.waitForText("Показать ещё");
        device.tap("Настройки");
        device.waitForText("Оформление");
        device.tap("Аметист");
        device.tap("Мята");
        // "Мята" is tapped after "Аметист", yet the test expects the AMETHYST background and
        // palette with accent index 2 stored.
        assertEquals(Palette.AMETHYST.bg, background(device));
        assertEquals("AMETHYST", device.prefs().getString("appearance", ""));
        assertEquals(2, device.prefs().getInt("designAccent", 0));
        device.tap("Только иконки");
        assertEquals(0, device.prefs().getInt("designLabels", 1));

        device.controller.pause().stop().destroy();
        // fresh() resets static fields but not preferences, so the new activity must still use the
        // saved palette.
        Device again = Device.start(null);
        again.waitForText("Показать ещё");
        assertEquals(Palette.AMETHYST.bg, background(again));
        again.tap("Настройки");
        again.tap("Сбросить оформление");
        assertFalse(again.prefs().contains("appearance"));
        again.tap("Избранное");
        again.waitForText("Добавь аниме в избранное из карточки сериала.");
    }

    private static int background(Device device) {
        android.graphics.drawable.Drawable drawable = ((android.view.ViewGroup) device.activity
                .findViewById(android.R.id.content)).getChildAt(0).getBackground();
        return ((ColorDrawable) drawable).getColor();
    }

    @Test
    public void updateIsOfferedDownloadedAndCheckedAgainstItsHash() throws Exception {
        Device device = Device.start(null);
        device.waitForText("Показать ещё");
        device.tap("Настройки");
        device.waitForText("Доступно новое обновление");
        assertNotNull(device.find("Версия 1.1.0"));
        device.tap("Доступно новое обновление");
        // The download is complete once any toast appears; the saved file must then be listed in
        // MediaStore Downloads under its versioned name.
        device.waitFor("the download", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("APK сохранён в «Загрузки». Для установки открой файл вручную.", ShadowToast.getTextOfLatestToast());
        try (android.database.Cursor saved = device.activity.getContentResolver().query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns.DISPLAY_NAME},
                null, null, null)) {
            assertTrue(saved.moveToFirst());
            assertEquals("Kadr-Android-1.1.0.apk", saved.getString(0));
        }

        // Clearing the toast makes the next wait see only the toast for the second download.
        ShadowToast.reset();
        // With this switch on, the second download is expected to fail its hash check and end with
        // the failure toast.
        Device.stub("releases.example", "/admin/spoil-apk", true);
        try {
            device.tap("Доступно новое обновление");
            device.waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            Device.stub("releases.example", "/admin/spoil-apk", false);
        }
        assertEquals("Не удалось скачать и проверить APK. Попробуй позже.", ShadowToast.getTextOfLatestToast());
    }
}
