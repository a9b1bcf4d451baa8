/*
 * Logs alice in through AppDriver and walks from the settings tab into each settings screen. The
 * tests assert against the server's routes and the app's stores: the profile photo and nickname,
 * text size, notification switches across a restart, push keywords, password change, account
 * deletion, chat colour and wallpapers, chat sort and image quality, and the fingerprint lock.
 * List rows are clicked through views their adapters build on demand, popup items through
 * Robolectric's latest popup window, and dialogs through ShadowDialog. setUp resets the chat
 * themes before each test, and AuthSession's static instance is cleared both before and after each
 * test. NATIVE graphics mode makes bitmaps hold real pixels, so the getPixel checks read the
 * colours drawn.
 */
package com.miraria.globalmessenger.ui.screen.messenger.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.testing.AppDriver;
import com.miraria.globalmessenger.ui.screen.messenger.FingerAuthenticateActivity;
import com.miraria.globalmessenger.ui.screen.messenger.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.ByteArrayOutputStream;

import app.messenger.AuthSession;

import stub.server.SettingsRoutes;

/**
 * settings: from the app's start (login, home, the settings tab) to the settings screens, against
 * the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /** The chat themes and the app lock are process-wide singletons: a new app starts without them. */
    @org.junit.Before
    public void setUp() throws Exception {
        // The reset needs the application context because it runs before any activity exists.
        app.messenger.ChatThemeManager.getInstance().resetAllThemeToCurrentThemeDefault(org.robolectric.RuntimeEnvironment.getApplication(), false);
        // Cleared here as well as in tearDown, so a lock left by an earlier test class cannot
        // reach the first test.
        forgetAppLock();
    }

    @After
    public void tearDown() throws Exception {
        AppDriver.tearDown();
        forgetAppLock();
    }

    /**
     * Sets AuthSession's private static field instance to null through reflection, dropping the
     * process-wide session that holds the app lock.
     */
    private static void forgetAppLock() throws Exception {
        java.lang.reflect.Field instance = AuthSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Logs alice in and opens the settings tab. */
    private static HomeActivity settingsTab() {
        // alice logs in and lands on home, then the 300 ms idle lets the settings fragment attach
        // before rows are clicked.
        HomeActivity home = AppDriver.loginToHome(AppDriver.ALICE);
        AppDriver.click(home, R.id.tab_setting);
        AppDriver.idle(300);
        return home;
    }

    /** Clicks the settings row of a menu id (0 profile, 1 display, 2 notifications, 7 talk). */
    private static void clickRow(HomeActivity home, int menuId) {
        ListView list = home.findViewById(R.id.list_view_setting);
        // Looks the id up in the menu list built for this home. The position can differ from the
        // id, e.g. clickRow(home, 8) for the biometric row; an id not in the list gives -1 and
        // fails at getView.
        int position = ExtensionSettingFragment.getMenuItems(home).indexOf(menuId);
        // The adapter builds a fresh view for the click, so the ListView need not be laid out; the
        // assert requires a listener to have handled it.
        assertTrue(list.performItemClick(list.getAdapter().getView(position, null, list), position, position));
        AppDriver.idle(300);
    }

    private static void clickListRow(ListView list, int position) {
        // Unlike clickRow, the click's return value is not checked.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppDriver.idle(300);
    }

    /** Clicks the item of the popup menu shown last (an appcompat PopupMenu's list). */
    private static void clickPopupItem(int itemId) {
        // Only the newest popup window is looked at, so a popup must be opened just before this
        // call.
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf((android.app.Application) org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("a popup menu is shown", popup);
        ListView items = findList(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by MenuItem id rather than position, so reordering the menu does
            // not break the helper; no match throws.
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                clickListRow(items, i);
                return;
            }
        }
        throw new AssertionError("no such popup item");
    }

    /**
     * Depth-first in child order: the first ListView at or below v, or null.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void settingsTabShowsMeWithMyPhotoFromTheServer() throws Exception {
        // An 8 by 8 bitmap filled with 0xff00ff00; PNG is lossless, so the same colour can be read
        // back after loading.
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff00ff00);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // The photo is stored at the server for alice's key before she logs in, so the settings
        // tab must fetch it.
        SettingsRoutes.of(AppDriver.server()).setPhoto(AppDriver.ALICE_KEY, png.toByteArray());

        HomeActivity home = settingsTab();
        String title = ((TextView) home.findViewById(R.id.tv_title)).getText().toString();
        // The title shows alice's id in parentheses.
        assertTrue(title, title.contains("(" + AppDriver.ALICE + ")"));
        ImageView view = home.findViewById(R.id.rounded_image_photo_contact);
        // RoundedImageView wraps what Glide sets in a RoundedDrawable
        assertTrue("photo loaded through Glide", AppDriver.idleUntil(() -> view.getDrawable() instanceof RoundedDrawable
                && ((RoundedDrawable) view.getDrawable()).getSourceBitmap().getPixel(0, 0) == 0xff00ff00, 20000));
    }

    @Test
    public void profileNicknameIsSentToTheServer() {
        HomeActivity home = settingsTab();
        // Row 0 opens the profile screen.
        clickRow(home, 0);
        SettingExtensionProfileActivity profile = AppDriver.next(home, SettingExtensionProfileActivity.class);
        RecyclerView list = profile.findViewById(R.id.list_profile);
        // Adapter position 1 is the nickname row, where the input and the change button appear.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppDriver.idle(300);
        // The holder is looked up again after the click, because a rebind can put another item
        // view at position 1.
        View cell = list.findViewHolderForAdapterPosition(1).itemView;
        ((EditText) cell.findViewById(R.id.ed_input)).setText("Ali");
        cell.findViewById(R.id.bt_change).performClick();
        AppDriver.idle(500);
        boolean sent = false;
        // Every packet the server received is scanned; one that carries the NICKNAME tag and the
        // new name is enough.
        for (String p : AppDriver.server().getReceived()) sent |= p.contains("<NICKNAME") && p.contains("Ali");
        assertTrue("nickname packet sent", sent);
        // The row itself must show the new name afterwards.
        assertEquals("Ali", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_value)).getText().toString());
    }

    @Test
    public void textSizeChoiceIsSavedAndShown() {
        HomeActivity home = settingsTab();
        // Row 1 opens the display screen; its row 0 opens the text size popup.
        clickRow(home, 1);
        SettingExtensionDisplayActivity display = AppDriver.next(home, SettingExtensionDisplayActivity.class);
        ListView list = display.findViewById(R.id.list_display);
        clickListRow(list, 0);
        clickPopupItem(R.id.menu_text_size_large);
        // A freshly built row view reads the saved value, not a view from before the choice.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(display.getString(R.string.setting_extension_value_text_size_large),
                ((TextView) row.findViewById(R.id.tv_value)).getText().toString());
    }

    @Test
    public void notificationAndSoundChoicesAreKeptAcrossARestart() {
        HomeActivity home = settingsTab();
        clickRow(home, 2);
        SettingExtensionNotificationActivity first = AppDriver.next(home, SettingExtensionNotificationActivity.class);
        ListView list = first.findViewById(R.id.list_notification);
        // row 0: the message alerts, kept by the server; row 2: pop-up, a plain switch row;
        // row 3: the new message sound
        SwitchCompat alerts = list.getAdapter().getView(0, null, list).findViewById(R.id.switch_value);
        // The pop-up and sound switches are flipped from whatever they start as, so the test holds
        // for either default.
        SwitchCompat popup = list.getAdapter().getView(2, null, list).findViewById(R.id.switch_value);
        SwitchCompat sound = list.getAdapter().getView(3, null, list).findViewById(R.id.switch_value);
        boolean before = popup.isChecked(), soundBefore = sound.isChecked();
        // The message alerts start on, so turning them off is a change.
        assertTrue(alerts.isChecked());
        alerts.setChecked(false);
        popup.setChecked(!before);
        sound.setChecked(!soundBefore);
        // Waits for the stored flag to turn off, up to 20 s.
        assertTrue("the server answers alerts off", AppDriver.idleUntil(
                () -> !com.miraria.globalmessenger.util.PreferenceStore.isPushNotificationEnabled(first), 20000));
        // Finishing the screen first lets it store its switches before the app is closed.
        first.finish();
        AppDriver.idle(200);

        // the app is closed and started again from its launcher
        AppDriver.closeApp();
        // The relaunch may land on the login screen or straight on home; the login branch signs
        // alice in again and takes home.
        android.app.Activity next = AppDriver.launch();
        if (next instanceof com.miraria.globalmessenger.ui.screen.messenger.LoginActivity) {
            AppDriver.typeLogin((com.miraria.globalmessenger.ui.screen.messenger.LoginActivity) next,
                    AppDriver.server().getDomain(), AppDriver.ALICE, AppDriver.ALICE_PASSWORD);
            AppDriver.click(next, R.id.bt_login);
            assertTrue(AppDriver.idleUntil(() -> AppDriver.hasStarted(HomeActivity.class), 20000));
            next = AppDriver.next(next, HomeActivity.class);
        }
        // Both branches leave home in next.
        HomeActivity restarted = (HomeActivity) next;
        AppDriver.click(restarted, R.id.tab_setting);
        AppDriver.idle(300);
        clickRow(restarted, 2);
        SettingExtensionNotificationActivity again = AppDriver.next(restarted, SettingExtensionNotificationActivity.class);
        ListView list2 = again.findViewById(R.id.list_notification);
        // The alerts value comes from the server, so it must still be off.
        assertFalse(((SwitchCompat) list2.getAdapter().getView(0, null, list2).findViewById(R.id.switch_value)).isChecked());
        // The pop-up and sound switches must show the flipped values that were kept across the
        // restart.
        assertEquals(!before, ((SwitchCompat) list2.getAdapter().getView(2, null, list2).findViewById(R.id.switch_value)).isChecked());
        assertEquals(!soundBefore, ((SwitchCompat) list2.getAdapter().getView(3, null, list2).findViewById(R.id.switch_value)).isChecked());
    }

    @Test
    public void pushKeywordsAreListedAddedAndDeletedThroughTheServer() {
        HomeActivity home = settingsTab();
        clickRow(home, 2);
        SettingExtensionNotificationActivity notifications = AppDriver.next(home, SettingExtensionNotificationActivity.class);
        ListView rows = notifications.findViewById(R.id.list_notification);
        // Row 5 of the notification list opens the push keyword screen.
        clickListRow(rows, 5);
        SettingExtensionPushKeywordActivity screen = AppDriver.next(notifications, SettingExtensionPushKeywordActivity.class);
        ListView list = screen.findViewById(R.id.list_push_keyword);

        ((EditText) screen.findViewById(R.id.ed_input)).setText("fire");
        screen.findViewById(R.id.bt_add_keyword).performClick();
        // Up to 5 s for the server's answer to list the keyword.
        assertTrue(AppDriver.idleUntil(() -> list.getAdapter().getCount() == 1, 5000));
        assertEquals("fire", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_title)).getText().toString());
        // A successful add empties the input.
        assertEquals("", ((EditText) screen.findViewById(R.id.ed_input)).getText().toString());

        // the same keyword again is refused on the screen, without asking the server
        int sent = AppDriver.server().getReceived().size();
        ((EditText) screen.findViewById(R.id.ed_input)).setText("FIRE");
        // "FIRE" is expected to count as the same keyword as "fire": the packet count before and
        // after must match, so nothing was sent.
        screen.findViewById(R.id.bt_add_keyword).performClick();
        AppDriver.idle(300);
        assertEquals(sent, AppDriver.server().getReceived().size());

        // The delete icon asks first; the positive button confirms.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imv_delete_keyword).performClick();
        AppDriver.idle(200);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.idleUntil(() -> list.getAdapter().getCount() == 0, 5000));

        // an answer that comes while the screen is away still ends the wait, and the list the
        // screen shows on opening is the server's
        ((EditText) screen.findViewById(R.id.ed_input)).setText("smoke");
        screen.findViewById(R.id.bt_add_keyword).performClick();
        // The add is sent and the screen is stopped at once; the 2000 ms idle lets the answer
        // arrive while the screen is stopped.
        AppDriver.controller(screen).pause().stop();
        AppDriver.idle(2000);
        AppDriver.controller(screen).restart().resume();
        assertTrue(AppDriver.idleUntil(() -> list.getAdapter().getCount() == 1, 5000));
        // The wait that started with the add must have ended, leaving the add button enabled.
        assertTrue("adding is possible again", screen.findViewById(R.id.bt_add_keyword).isEnabled());
        screen.finish();
        AppDriver.idle(200);
        // Reopening from the same row builds a new screen, whose list must come from the server
        // with the one keyword, smoke.
        clickListRow(rows, 5);
        SettingExtensionPushKeywordActivity again = AppDriver.next(notifications, SettingExtensionPushKeywordActivity.class);
        ListView list2 = again.findViewById(R.id.list_push_keyword);
        assertTrue(AppDriver.idleUntil(() -> list2.getAdapter().getCount() == 1, 5000));
    }

    /** Opens the profile screen from the settings tab and taps its row fromEnd rows from the end. */
    private static SettingExtensionProfileActivity profileRow(HomeActivity home, int fromEnd) {
        clickRow(home, 0);
        SettingExtensionProfileActivity profile = AppDriver.next(home, SettingExtensionProfileActivity.class);
        RecyclerView list = profile.findViewById(R.id.list_profile);
        // Counts back from the end, so fromEnd 1 is the last row and 2 the one before it; with 10
        // rows, fromEnd 2 is position 8.
        int row = list.getAdapter().getItemCount() - fromEnd;
        // Scrolling first makes the target holder bound; otherwise
        // findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(row);
        AppDriver.idle(200);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        AppDriver.idle(300);
        return profile;
    }

    @Test
    public void changePasswordNeedsTheCurrentOneAtTheServer() {
        HomeActivity home = settingsTab();
        // the second row from the end: change password
        SettingExtensionProfileActivity profile = profileRow(home, 2);
        // a wrong current password is refused by the server
        ((EditText) profile.findViewById(R.id.ed_current_password)).setText("not-mine");
        ((EditText) profile.findViewById(R.id.ed_new_password)).setText("alice-new");
        Button change = profile.findViewById(R.id.bt_change_password);
        change.performClick();
        // The server answers a wrong current password with the toast read below.
        assertTrue(AppDriver.idleUntil(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null, 20000));
        assertEquals(profile.getString(R.string.setting_extension_title_change_groupware_new_password_does_not_match),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Clearing the toasts makes the next wait see only the toast of the second attempt.
        org.robolectric.shadows.ShadowToast.reset();
        ((EditText) profile.findViewById(R.id.ed_current_password)).setText(AppDriver.ALICE_PASSWORD);
        change.performClick();
        assertTrue(AppDriver.idleUntil(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null, 20000));
        assertEquals(profile.getString(R.string.setting_extension_title_change_groupware_new_password_success),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // A successful change leaves the profile screen open.
        assertFalse(profile.isFinishing());

        // after logging out, the old password is refused and the new one logs in
        profile.finish();
        // Robolectric moves no lifecycle by itself, so home is restarted and resumed by hand after
        // profile finishes.
        AppDriver.controller(home).restart().resume();
        AppDriver.click(home, R.id.imv_logout);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);
        // Confirming the logout dialog leads to the login screen.
        com.miraria.globalmessenger.ui.screen.messenger.LoginActivity login = AppDriver.next(home, com.miraria.globalmessenger.ui.screen.messenger.LoginActivity.class);
        // Cleared so that only a toast from this login can match the refusal below.
        org.robolectric.shadows.ShadowToast.reset();
        AppDriver.typeLogin(login, AppDriver.server().getDomain(), AppDriver.ALICE, AppDriver.ALICE_PASSWORD);
        AppDriver.click(login, R.id.bt_login);
        String refused = login.getString(R.string.err_login_auth_error);
        // Logging in with the old password must bring the authentication error toast.
        assertTrue("the old password is refused", AppDriver.idleUntil(() -> refused.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 20000));
        AppDriver.typeLogin(login, AppDriver.server().getDomain(), AppDriver.ALICE, "alice-new");
        AppDriver.click(login, R.id.bt_login);
        assertTrue("the new one logs in", AppDriver.idleUntil(() -> AppDriver.hasStarted(HomeActivity.class), 20000));
    }

    @Test
    public void deletingTheAccountClearsTheStoredLocationsWithTheOtherStores() {
        // A location is stored through the content resolver before the account is deleted.
        HomeActivity home = settingsTab();
        // a location the tracking service kept for a room
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(37.5);
        fix.setLongitude(127.0);
        home.getContentResolver().insert(com.miraria.globalmessenger.provider.LocationRecord.LOCATIONS_URI,
                new com.miraria.globalmessenger.provider.LocationRecord("room-1", fix, 1000L, 5f).toContentValues());
        // One room key is stored before the deletion.
        assertEquals(1, app.messenger.LocationHelper.getInstance().getAllRoomKeys(home).size());

        // the last row: delete the account
        SettingExtensionProfileActivity profile = profileRow(home, 1);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion is done once there is no active account.
        assertTrue("the accounts are cleared", AppDriver.idleUntil(() -> app.messenger.AccountStore.getActiveAccount(profile) == null, 20000));
        // The location records go with the account's other stores.
        assertEquals(0, app.messenger.LocationHelper.getInstance().getAllRoomKeys(home).size());
    }

    @Test
    public void chatColourACroppedWallpaperFromTheGalleryAndABundledOneBehindARoom() throws Exception {
        // A room with bob and alice, so the chat tab has a room to open at the end.
        stub.server.HomeRoutes.addRoom(AppDriver.server(), "", new String[]{AppDriver.BOB_KEY, AppDriver.ALICE_KEY}, "hi");
        HomeActivity home = settingsTab();
        clickRow(home, 1);
        SettingExtensionDisplayActivity display = AppDriver.next(home, SettingExtensionDisplayActivity.class);
        // Row 1 of the display list is clicked before the colour, gallery and wallpaper controls
        // below are used.
        clickListRow((ListView) display.findViewById(R.id.list_display), 1);

        // colour: the picker saves the default theme's colour, the preview shows it on return
        AppDriver.click(display, R.id.tv_color);
        SettingExtensionColorPickerActivity picker = AppDriver.next(display, SettingExtensionColorPickerActivity.class);
        RecyclerView colors = picker.findViewById(R.id.recycle_view);
        // The colour cell at position 2 is picked; its highlight must show.
        View cell = colors.findViewHolderForAdapterPosition(2).itemView;
        cell.findViewById(R.id.imv_photo).performClick();
        AppDriver.idle(200);
        assertEquals(View.VISIBLE, colors.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.vg_highlight).getVisibility());
        // Read from the cell's background, so the check below does not depend on the palette's
        // values.
        int colour = ((android.graphics.drawable.ColorDrawable) cell.findViewById(R.id.imv_photo).getBackground()).getColor();
        picker.finish();
        // The preview reads the saved colour when the display screen resumes.
        AppDriver.controller(display).restart().resume();
        AppDriver.idle(300);
        ImageView preview = display.findViewById(R.id.imv_preview);
        assertEquals(colour, ((android.graphics.drawable.ColorDrawable) preview.getDrawable()).getColor());

        // wallpaper: a photo of the gallery, cropped, becomes the preview
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(40, 80, android.graphics.Bitmap.Config.ARGB_8888);
        // A 40 by 80 px bitmap, one opaque colour throughout, so any crop of it has the same
        // centre colour.
        photo.eraseColor(0xff0000ff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        android.net.Uri picked = android.net.Uri.parse("content://media/external/images/media/7");
        // The shadow resolver returns these PNG bytes when the picked URI is opened.
        org.robolectric.Shadows.shadowOf(display.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(png.toByteArray()));
        AppDriver.click(display, R.id.tv_choose_from_gallery);
        clickPopupItem(R.id.menu_gallery);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = org.robolectric.Shadows.shadowOf(display).getNextStartedActivityForResult();
        // The gallery item must start a pick.
        assertEquals(android.content.Intent.ACTION_PICK, pick.intent.getAction());
        org.robolectric.Shadows.shadowOf(display).receiveResult(pick.intent, Activity.RESULT_OK, new android.content.Intent().setData(picked));
        AppDriver.idle(200);
        com.theartofdev.edmodo.cropper.CropImageActivity crop = AppDriver.next(display, com.theartofdev.edmodo.cropper.CropImageActivity.class);
        // The crop screen's button bar is the second child of its root layout, and Crop is the
        // bar's second button.
        android.view.ViewGroup buttons = (android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        buttons.getChildAt(1).performClick(); // Crop
        org.robolectric.shadows.ShadowActivity.IntentForResult cropRequest = org.robolectric.Shadows.shadowOf(display).getNextStartedActivityForResult();
        // The crop result is passed back by hand, as the chooser's was.
        org.robolectric.Shadows.shadowOf(display).receiveResult(cropRequest.intent, org.robolectric.Shadows.shadowOf(crop).getResultCode(), org.robolectric.Shadows.shadowOf(crop).getResultIntent());
        AppDriver.controller(display).restart().resume();
        assertTrue("the cropped photo is the wallpaper", AppDriver.idleUntil(() -> preview.getDrawable() instanceof android.graphics.drawable.BitmapDrawable, 5000));
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) preview.getDrawable()).getBitmap();
        // The centre of the bitmap that is shown, e.g. (20, 40) for a 40 by 80 px image, must
        // still be blue.
        assertEquals(0xff0000ff, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        // a wallpaper of the app's own: the picker lists them; the one tapped is the preview and
        // shows behind a room
        AppDriver.click(display, R.id.tv_wallpaper);
        SettingExtensionWallPaperPickerActivity wallpapers = AppDriver.next(display, SettingExtensionWallPaperPickerActivity.class);
        RecyclerView grid = wallpapers.findViewById(R.id.recycle_view);
        // Three wallpapers ship with the app; position 1 is tapped.
        assertEquals(3, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imv_photo).performClick();
        AppDriver.idle(200);
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.vg_highlight).getVisibility());
        wallpapers.finish();
        AppDriver.controller(display).restart().resume();
        int green = 0xffa5d7a5; // chat_themes/portrait/wallpaper_2.png
        // centre() gives 0 until a bitmap is shown, and 0 never equals this opaque colour.
        assertTrue("the bundled wallpaper is the preview", AppDriver.idleUntil(() -> centre(preview.getDrawable()) == green, 20000));
        display.finish();
        AppDriver.controller(home).restart().resume();
        AppDriver.click(home, R.id.tab_chat);
        ListView rooms = home.findViewById(R.id.home_room_list);
        // The room list is built from the server, so the test waits for the room added at the
        // start.
        assertTrue(AppDriver.idleUntil(() -> rooms.getAdapter().getCount() > 0, 20000));
        rooms.performItemClick(rooms.getAdapter().getView(0, null, rooms), 0, 0);
        com.miraria.globalmessenger.ui.screen.messenger.ChatActivity room = AppDriver.next(home, com.miraria.globalmessenger.ui.screen.messenger.ChatActivity.class);
        // The chosen wallpaper is the room window's background, checked at its centre pixel.
        assertTrue("it shows behind the room", AppDriver.idleUntil(() -> centre(room.getWindow().getDecorView().getBackground()) == green, 20000));
    }

    /** The colour of a picture's centre, 0 for what is no picture. */
    private static int centre(android.graphics.drawable.Drawable d) {
        // A colour or absent drawable returns 0, fully transparent, which no opaque colour
        // matches.
        if (!(d instanceof android.graphics.drawable.BitmapDrawable)) return 0;
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
        // The centre is width / 2 by height / 2, e.g. (20, 40) for 40 by 80 px.
        return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void chatSettingsSortAndImageQualityChoices() {
        HomeActivity home = settingsTab();
        // Row 7 shows the talk settings as a fragment inside home, found by its tag.
        clickRow(home, 7);
        ChatSettingFragment chat = (ChatSettingFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_home_chat_setting");
        ListView list = chat.getView().findViewById(R.id.list_display);
        // Row 0 opens the sort popup and row 1 opens the image quality popup.
        clickListRow(list, 0);
        clickPopupItem(R.id.mnu_sort_favourite);
        clickListRow(list, 1);
        clickPopupItem(R.id.mnu_image_quality_orginal);
        assertEquals(home.getString(R.string.menu_sort_by_favourite),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_value)).getText().toString());
        assertEquals(home.getString(R.string.setting_extension_title_image_resolution_orginal),
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_value)).getText().toString());
        // The original quality is stored as 100.
        assertEquals(100, com.miraria.globalmessenger.util.SessionUtil.getChatImageQuality(home));
    }

    @Test
    public void fingerprintLockOnThenTheLockScreenOnReturn() {
        // the device has a fingerprint sensor with an enrolled finger
        ShadowFingerprintManager finger = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        // The sensor is present and one finger is enrolled, so the lock can be switched on.
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);

        HomeActivity home = settingsTab();
        clickRow(home, 8);
        SettingExtensionBiometricActivity screen = AppDriver.next(home, SettingExtensionBiometricActivity.class);
        RecyclerView list = screen.findViewById(R.id.list_biometric);
        // Switching the lock on asks for a finger first.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.switch_value).performClick();
        AppDriver.idle(200);
        assertTrue("the fingerprint prompt shows", ShadowDialog.getLatestDialog().isShowing());
        finger.authenticationSucceeds();
        AppDriver.idle(200);
        // A good finger closes the prompt and leaves the switch on.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((SwitchCompat) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.switch_value)).isChecked());
        // Row 1 opens the lock timing popup; menu_direct is the immediate choice.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppDriver.idle(200);
        clickPopupItem(R.id.menu_direct);

        // the app goes to the background and comes back after the lock's "immediate" second
        AppDriver.controller(screen).pause().stop();
        // The process lifecycle reaches CREATED only after its own delay once no activity is
        // started, so the test waits for that.
        Lifecycle process = ProcessLifecycleOwner.get().getLifecycle();
        assertTrue(AppDriver.idleUntil(() -> process.getCurrentState() == Lifecycle.State.CREATED, 3000));
        // The condition never holds, so this waits the full 1100 ms, past the lock's one second.
        AppDriver.idleUntil(() -> false, 1100);
        AppDriver.controller(screen).restart().resume();
        // Coming back must start the lock screen.
        FingerAuthenticateActivity lock = AppDriver.next(screen, FingerAuthenticateActivity.class);
        finger.authenticationSucceeds();
        AppDriver.idle(200);
        assertTrue("the finger opens the app again", lock.isFinishing());
        AppDriver.controller(screen).restart().resume();
        AppDriver.idle(200);
        // Right after unlocking, a return does not start the lock again.
        assertFalse(AppDriver.hasStarted(FingerAuthenticateActivity.class));

        // a new password is kept with the lock's login, not in plain, and the lock screen takes it
        AppDriver.controller(lock).pause().stop().destroy();
        screen.finish();
        AppDriver.controller(screen).pause().stop().destroy();
        SettingExtensionProfileActivity profile = profileRow(home, 2);
        ((EditText) profile.findViewById(R.id.ed_current_password)).setText(AppDriver.ALICE_PASSWORD);
        ((EditText) profile.findViewById(R.id.ed_new_password)).setText("alice-new");
        AppDriver.click(profile, R.id.bt_change_password);
        assertTrue(AppDriver.idleUntil(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null, 20000));
        // No stored value in digital_authentication_logins may contain the new password as plain
        // text.
        assertFalse(profile.getSharedPreferences("digital_authentication_logins", 0).getAll().toString().contains("alice-new"));
        AppDriver.controller(profile).pause().stop();
        // The same backgrounding as before, so the lock shows again.
        assertTrue(AppDriver.idleUntil(() -> process.getCurrentState() == Lifecycle.State.CREATED, 3000));
        AppDriver.idleUntil(() -> false, 1100);
        AppDriver.controller(profile).restart().resume();
        FingerAuthenticateActivity again = AppDriver.next(profile, FingerAuthenticateActivity.class);
        ((EditText) again.findViewById(R.id.ed_password)).setText("alice-new");
        AppDriver.click(again, R.id.bt_ok);
        // A right password finishes the lock screen.
        assertTrue("the new password opens the app again", again.isFinishing());
    }
}
