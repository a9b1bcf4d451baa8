/*
 * Drives the chat screen under Robolectric through sending and receiving attachments: each test
 * opens a room with a Bob peer, then either pushes files through the attach menu and the file
 * chooser or has Bob send them, and checks what reaches the server, Bob and the preview screens.
 * The package-visible helpers attach and tapUntil carry the shared steps. attach walks the menu,
 * the chooser and the result hand-back in the lifecycle order a device would use. tapUntil keeps
 * tapping a cell until the expected screen starts, because earlier taps only download or play the
 * file.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.GridView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.testing.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** chat: files, photos and videos sent from the app and received, their previews, share, read marks. */
@RunWith(RobolectricTestRunner.class)
public class ChatFilesTest {

    /**
     * Runs before each test because Robolectric's shadow player needs media info for any data
     * source it is given; the provider hands every source a 1000 ms duration and no preparation
     * delay.
     */
    @org.junit.Before
    public void setUp() {
        // every video plays one second
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // Reuses ChatActivityTest's teardown through a throwaway instance, so both test classes
        // reset the same shared app and server state.
        new ChatActivityTest().tearDown();
    }

    /** A file at the top of the device's storage, where the file chooser opens. */
    static File write(Activity a, String name, byte[] data) throws Exception {
        // Writes into the storage root itself, not a subfolder, so the chooser's first listing
        // already shows the file; a file of the same name is overwritten.
        File f = new File(android.os.Environment.getExternalStorageDirectory(), name);
        // The stream is closed before the file is returned, so its bytes are on disk when the
        // chooser lists it or the app uploads it.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    public static byte[] png() {
        // Encodes a blank 8x8 ARGB bitmap as PNG, giving real image bytes the app can decode as a
        // photo; PNG is lossless, so the quality of 100 has no effect.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Opens the attach menu's file item, picks the files in the file chooser and taps its OK in the bar. */
    static void attach(ChatActivity chat, File... files) {
        // The grid of attach actions only exists after the more-menu icon is clicked.
        AppDriver.click(chat, R.id.kb_icMoremenu);
        GridView more = chat.findViewById(R.id.grid_view_more);
        assertNotNull("more menu", more);
        // The file item is found by its adapter key rather than a fixed position; if several rows
        // had the key, the last one would be used.
        int at = -1;
        for (int i = 0; i < more.getAdapter().getCount(); i++) {
            if ("attachfile".equals(((app.messenger.MenuAdapter) more.getAdapter()).getItemKey(i))) at = i;
        }
        // performItemClick with a freshly built row view fires the grid's item listener as a tap
        // would.
        more.performItemClick(more.getAdapter().getView(at, null, more), at, at);
        AppDriver.idle(100);
        // The chooser's intent is only peeked, not consumed, because receiveResult later needs
        // this same intent to route the result back to the chat.
        Intent picker = shadowOf(chat).peekNextStartedActivityForResult().intent;
        com.garteno.multipleselection.MultiFilesChooserActivity chooser =
                ChatActivityTest.next(chat, com.garteno.multipleselection.MultiFilesChooserActivity.class);
        android.widget.ListView list = chooser.findViewById(android.R.id.list);
        for (File f : files) {
            // Each file is polled for up to 20000 ms because the chooser lists its folder in the
            // background; matching the bracketed name from AppDriver.texts keeps "[a.png]" from
            // matching a longer name such as "[aa.png]".
            assertTrue(f.getName() + " listed", AppDriver.idleUntil(() -> {
                for (int i = 0; i < list.getCount(); i++) {
                    // Rows are built from the adapter rather than read from the list's children,
                    // so rows outside the visible area are found too.
                    android.view.View row = list.getAdapter().getView(i, null, list);
                    if (AppDriver.texts(row).contains("[" + f.getName() + "]")) {
                        list.performItemClick(row, i, i);
                        return true;
                    }
                }
                return false;
            }, 20000));
        }
        // The bar's OK must both accept the click and leave the chooser finishing with its result
        // set.
        assertTrue(ChatActivityTest.barItem(chooser, chooser.getString(android.R.string.ok)).performClick());
        assertTrue(chooser.isFinishing());
        // The chooser is destroyed and the chat restarted before the result is delivered, then
        // resumed, matching Android's order in which onActivityResult runs before the caller's
        // onResume.
        AppDriver.controller(chooser).pause().stop().destroy();
        AppDriver.controller(chat).restart();
        shadowOf(chat).receiveResult(picker, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        AppDriver.controller(chat).resume();
    }

    @Test
    public void sendsAPhotoAFileAndAVideoThatBobReceives() throws Exception {
        try (ChatActivityTest.Bob bob = new ChatActivityTest.Bob()) {
            ChatActivity chat = ChatActivityTest.openRoom(bob);
            attach(chat, write(chat, "pic.png", png()), write(chat, "notes.txt", "plan".getBytes()),
                    write(chat, "clip.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}));
            // Each attachment reaches Bob as its own message carrying the file's name.
            assertNotNull("photo", bob.await("NAME=\"pic.png\""));
            // The text file's offer is kept so its server file name can be read and the upload
            // fetched back.
            String offer = bob.await("NAME=\"notes.txt\"");
            java.util.Map<String, String> get = new java.util.HashMap<>();
            get.put("MIRARIA_MODE", "get");
            // The regex keeps only the quoted value after SERVERFILENAME=, and (?s) lets .* cross
            // line breaks; an offer holding SERVERFILENAME="abc" yields abc.
            get.put("MIRARIA_SERVERFILENAME", offer.replaceAll("(?s).*SERVERFILENAME=\"([^\"]*)\".*", "$1"));
            get.put("MIRARIA_SENDER", AppDriver.BOB_KEY);
            // Fetches the upload as Bob would, posting a get request with the server file name and
            // Bob's key to the file service, and checks it returns the four bytes written.
            assertEquals("plan", new String(com.miraria.globalmessenger.testing.StandInClient.post(AppDriver.server(), "/winapp/jdoe/messenger_file.php", get, new byte[0])));
            assertNotNull("video", bob.await("NAME=\"clip.mp4\""));
            // a tap on the file's name opens it
            assertTrue("file opened", AppDriver.idleUntil(() -> {
                android.view.View name = ChatActivityTest.cellOf(chat, R.id.tc_name_file);
                if (name == null) return false; // the file's cell is not drawn yet
                // Touch and check repeat on each poll; getNextStartedActivity consumes what it
                // returns, so an intent from an earlier tap that doesn't match is dropped on that
                // pass.
                AppDriver.touch(name, false);
                Intent open = shadowOf(chat).getNextStartedActivity();
                // getData is only read once the action is ACTION_VIEW, and the path must end with
                // the sent file's name.
                return open != null && Intent.ACTION_VIEW.equals(open.getAction()) && open.getData().getPath().endsWith("notes.txt");
            }, 20000));
        }
    }

    @Test
    public void theFileChooserStaysInItsFolderWhenTheScreenTurns() throws Exception {
        try (ChatActivityTest.Bob bob = new ChatActivityTest.Bob()) {
            ChatActivity chat = ChatActivityTest.openRoom(bob);
            // The top-level file makes the root listing differ from the docs listing.
            write(chat, "top.txt", "top".getBytes());
            File docs = new File(android.os.Environment.getExternalStorageDirectory(), "docs");
            // mkdirs returns false when the folder already exists, so the isDirectory check keeps
            // a repeated run from failing.
            assertTrue(docs.mkdirs() || docs.isDirectory());
            try (FileOutputStream out = new FileOutputStream(new File(docs, "minutes.txt"))) {
                out.write("minutes".getBytes());
            }
            // Repeats attach's menu walk without its result handling, because this test finishes
            // the chooser itself.
            AppDriver.click(chat, R.id.kb_icMoremenu);
            GridView more = chat.findViewById(R.id.grid_view_more);
            int at = -1;
            for (int i = 0; i < more.getAdapter().getCount(); i++) {
                if ("attachfile".equals(((app.messenger.MenuAdapter) more.getAdapter()).getItemKey(i))) at = i;
            }
            more.performItemClick(more.getAdapter().getView(at, null, more), at, at);
            AppDriver.idle(100);
            com.garteno.multipleselection.MultiFilesChooserActivity opened =
                    ChatActivityTest.next(chat, com.garteno.multipleselection.MultiFilesChooserActivity.class);
            // Folders are listed with a trailing slash, so "docs/" names the folder row rather
            // than a file.
            assertTrue("docs/ opened", tapRow(opened, "docs/"));
            AppDriver.idle(300);

            // the screen turns: the chooser is made again and still shows the docs folder
            org.robolectric.android.controller.ActivityController<com.garteno.multipleselection.MultiFilesChooserActivity> turned = AppDriver.controller(opened);
            // Copies the current configuration and flips only the orientation, so the controller
            // sees a real orientation change.
            android.content.res.Configuration landscape = new android.content.res.Configuration(opened.getResources().getConfiguration());
            landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
            turned.configurationChange(landscape);
            // The controller's get is read after the change because the chooser may now be a new
            // instance; the earlier reference is not used again.
            com.garteno.multipleselection.MultiFilesChooserActivity chooser = turned.get();
            AppDriver.idle(300);
            // The recreated chooser must show the docs folder's absolute path among its texts, so
            // the folder it was in survived the turn.
            assertTrue("path shown", AppDriver.texts(chooser.getWindow().getDecorView()).contains("[" + docs.getAbsolutePath() + "]"));
            assertTrue("minutes.txt listed", tapRow(chooser, "minutes.txt"));
            // Menu.FIRST confirms the pick; the chooser must then hold RESULT_OK and return the
            // chosen files under "files" as file URI strings.
            assertTrue(shadowOf(chooser).clickMenuItem(android.view.Menu.FIRST));
            assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
            assertEquals(java.util.Arrays.asList(android.net.Uri.fromFile(new File(docs, "minutes.txt")).toString()),
                    shadowOf(chooser).getResultIntent().getStringArrayListExtra("files"));
            // The controller now holds the recreated chooser, so that is the instance torn down.
            turned.pause().stop().destroy();
        }
    }

    /** Taps the chooser's row showing the text, once the folder is listed. */
    private static boolean tapRow(com.garteno.multipleselection.MultiFilesChooserActivity chooser, String text) {
        // The list and its adapter are looked up on every poll, since either may be absent before
        // the first listing or after a recreation; the first row whose bracketed texts hold the
        // text is tapped, else false after 20000 ms.
        return AppDriver.idleUntil(() -> {
            android.widget.ListView list = chooser.findViewById(android.R.id.list);
            if (list == null || list.getAdapter() == null) return false;
            for (int i = 0; i < list.getCount(); i++) {
                android.view.View row = list.getAdapter().getView(i, null, list);
                if (AppDriver.texts(row).contains("[" + text + "]")) {
                    list.performItemClick(row, i, i);
                    return true;
                }
            }
            return false;
        }, 20000);
    }

    /** Taps the first cell view of this id until the app starts an activity of cls (the first tap downloads). */
    static <T extends Activity> T tapUntil(ChatActivity chat, int id, Class<T> cls) {
        // Waiting for the cell first means the tapping loop below never touches a null view.
        assertTrue("cell", AppDriver.idleUntil(() -> ChatActivityTest.cellOf(chat, id) != null, 20000));
        // Every poll taps the cell again and checks whether cls was started; the assertion fails
        // with cls's simple name if it hasn't after 20000 ms.
        assertTrue(cls.getSimpleName(), AppDriver.idleUntil(() -> {
            AppDriver.touch(ChatActivityTest.cellOf(chat, id), false);
            return AppDriver.hasStarted(cls);
        }, 20000));
        // ChatActivityTest.next hands back the started screen as an instance of cls.
        return ChatActivityTest.next(chat, cls);
    }

    @Test
    public void receivesAPhotoAndAVideoAndPreviewsThem() throws Exception {
        try (ChatActivityTest.Bob bob = new ChatActivityTest.Bob()) {
            ChatActivity chat = ChatActivityTest.openRoom(bob);
            byte[] pic = png();
            // Bob sends a picture and a video into the open room, each marked with its IMAGE or
            // VIDEO kind.
            ChatActivityTest.bobSendsFile(bob, chat.getRoomKey(), "p.png", "IMAGE", pic);
            ChatActivityTest.bobSendsFile(bob, chat.getRoomKey(), "v.mp4", "VIDEO", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
            com.miraria.globalmessenger.ui.screen.messenger.previewphoto.MirariaPreviewSlidePhotoActivity photo =
                    tapUntil(chat, R.id.tc_photo_msg, com.miraria.globalmessenger.ui.screen.messenger.previewphoto.MirariaPreviewSlidePhotoActivity.class);
            assertEquals("File preview", photo.getTitle().toString());
            // the bar's Gallery button copies the photo to the download folder and hands it to the media scanner
            assertTrue("gallery shown", AppDriver.touch(photo.findViewById(R.id.share_sd_card), false));
            String exported = photo.getString(R.string.preview_copy_export_info);
            // The copy finishes in the background, so the toast is awaited before reading what the
            // media scanner was given.
            assertTrue("export toast", AppDriver.idleUntil(() -> exported.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 20000));
            java.util.Set<String> scanned = org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths();
            // One saved path and the single mime type image/png show the photo was handed to the
            // scanner once, as a PNG.
            assertEquals(1, scanned.size());
            assertEquals(java.util.Collections.singleton("image/png"), org.robolectric.shadows.ShadowMediaScannerConnection.getSavedMimeTypes());
            File copy = new File(scanned.iterator().next());
            // The copy must sit directly in a folder named by DIRECTORY_DOWNLOADS and hold the
            // sent PNG's bytes unchanged.
            assertEquals(android.os.Environment.DIRECTORY_DOWNLOADS, copy.getParentFile().getName());
            assertTrue(java.util.Arrays.equals(pic, java.nio.file.Files.readAllBytes(copy.toPath())));
            // "open with" in the preview's bar hands the photo to a viewer
            assertTrue("open with shown", AppDriver.touch(photo.findViewById(R.id.share_any), false));
            Intent view = shadowOf(photo).getNextStartedActivity();
            assertNotNull("photo opened", view);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("image/png", view.getType());
            // Closes the preview and brings the chat back in the order a back press would.
            AppDriver.controller(photo).pause().stop().destroy();
            AppDriver.controller(chat).restart().resume();
            // a long press on the downloaded photo opens the quick actions only, not the preview
            assertTrue("long pressed", AppDriver.touch(ChatActivityTest.cellOf(chat, R.id.tc_photo_msg), true));
            app.messenger.QuickActionDialog actions = null;
            // The quick actions are a dialog fragment, so they are found among the chat's
            // fragments; the last matching fragment is kept.
            for (androidx.fragment.app.Fragment f : chat.getSupportFragmentManager().getFragments()) {
                if (f instanceof app.messenger.QuickActionDialog) actions = (app.messenger.QuickActionDialog) f;
            }
            assertNotNull("quick actions", actions);
            org.junit.Assert.assertFalse("no preview behind the quick actions",
                    AppDriver.hasStarted(com.miraria.globalmessenger.ui.screen.messenger.previewphoto.MirariaPreviewSlidePhotoActivity.class));
            actions.dismiss();
            AppDriver.idle(200);
            // the first tap downloads the video, the next plays it in its row, the next opens it full screen
            MirariaPreviewVideoFileActivity video = tapUntil(chat, R.id.tc_video_imgReview, MirariaPreviewVideoFileActivity.class);
            // The full-screen preview's VideoView must be started on a file of 8 bytes, the size
            // of the clip Bob sent, so the downloaded video is complete.
            org.robolectric.shadows.ShadowVideoView played = shadowOf((android.widget.VideoView) video.findViewById(R.id.picassoVideoView));
            assertEquals(org.robolectric.shadows.ShadowVideoView.START, played.getCurrentVideoState());
            assertEquals(8, new File(played.getVideoPath()).length());
        }
    }

    @Test
    public void sharesAReceivedVideoFromItsPreview() throws Exception {
        try (ChatActivityTest.Bob bob = new ChatActivityTest.Bob()) {
            ChatActivity chat = ChatActivityTest.openRoom(bob);
            // Eight bytes are enough for the app to treat the file as a video here.
            byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
            ChatActivityTest.bobSendsFile(bob, chat.getRoomKey(), "v.mp4", "VIDEO", clip);
            // the file service holds each download of the video until let go, then gives its bytes
            java.util.concurrent.CountDownLatch letGo = new java.util.concurrent.CountDownLatch(1);
            // Collects the server file name of each download request; copy-on-write because server
            // threads append while the test thread reads the size.
            java.util.List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
            // Every request blocks on the latch, so a download stays in progress until the finally
            // block below releases it; an interrupt ends the wait early and the clip is still
            // sent.
            com.sun.net.httpserver.HttpHandler held = exchange -> {
                asked.add(exchange.getRequestHeaders().getFirst("MIRARIA_SERVERFILENAME"));
                try {
                    letGo.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The declared length is the clip's 8 bytes.
                exchange.sendResponseHeaders(200, clip.length);
                try (java.io.OutputStream out = exchange.getResponseBody()) {
                    out.write(clip);
                }
            };
            // The same holding handler is put on both file service paths, so the download is held
            // whichever one the app calls.
            AppDriver.server().addRoute("/winapp/jdoe/messenger_file.php", held);
            AppDriver.server().addRoute("/winapp/devuser/messenger_file.php", held);
            // try/finally releases the latch even if an assertion fails, so held server threads
            // always get to answer.
            try {
                // a tap downloads the video, a tap while it downloads cancels it, the next downloads it again
                assertTrue("cell", AppDriver.idleUntil(() -> ChatActivityTest.cellOf(chat, R.id.tc_video_imgReview) != null, 20000));
                AppDriver.touch(ChatActivityTest.cellOf(chat, R.id.tc_video_imgReview), false);
                // asked reaching one entry shows the first tap started a request.
                assertTrue("downloading", AppDriver.idleUntil(() -> asked.size() == 1, 20000));
                AppDriver.touch(ChatActivityTest.cellOf(chat, R.id.tc_video_imgReview), false);
                // The state file path is built by the app's own
                // ResumableFileTransfer.buildStatePath from its files folder and the requested
                // server file name.
                File state = new File(app.messenger.ResumableFileTransfer.buildStatePath(com.miraria.globalmessenger.FileStorage.getFilesDir(chat), asked.get(0)));
                assertTrue("transfer no longer running", AppDriver.idleUntil(() -> {
                    // A null read means no state has been written yet, so polling continues until
                    // the saved mode is 2.
                    app.messenger.CacheFiles.CacheEntry at = app.messenger.CacheFiles.read(state);
                    return at != null && at.mode == 2; // a cancelled download's state
                }, 20000));
                AppDriver.touch(ChatActivityTest.cellOf(chat, R.id.tc_video_imgReview), false);
                // A second request on the server shows the third tap started a fresh download.
                assertTrue("downloading again", AppDriver.idleUntil(() -> asked.size() == 2, 20000));
            } finally {
                // Releasing the latch lets every held request, the cancelled one included, send
                // its bytes.
                letGo.countDown();
            }
            // Now that downloads can finish, tapUntil keeps tapping until the full-screen preview
            // opens.
            MirariaPreviewVideoFileActivity video = tapUntil(chat, R.id.tc_video_imgReview, MirariaPreviewVideoFileActivity.class);
            assertTrue("share shown", AppDriver.touch(video.findViewById(R.id.share_any), false));
            Intent share = shadowOf(video).getNextStartedActivity();
            assertNotNull("share started", share);
            // The share is an ACTION_SEND of type video/mp4 whose EXTRA_STREAM points at the
            // complete 8-byte file.
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("video/mp4", share.getType());
            android.net.Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals(8, new File(stream.getPath()).length());
        }
    }

    @Test
    public void showsSecretPreviewsWhenDownloadsAreNotAllowed() throws Exception {
        // The server setting is added before anything logs in, so it is in place when the room
        // opens; under it, taps open the secret previews instead of the normal ones.
        AppDriver.server().addServerXml("<savebutton mobile=\"0\"/>");
        try (ChatActivityTest.Bob bob = new ChatActivityTest.Bob()) {
            ChatActivity chat = ChatActivityTest.openRoom(bob);
            ChatActivityTest.bobSendsFile(bob, chat.getRoomKey(), "p.png", "IMAGE", png());
            ChatActivityTest.bobSendsFile(bob, chat.getRoomKey(), "v.mp4", "VIDEO", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
            Activity photo = tapUntil(chat, R.id.tc_photo_msg,
                    com.miraria.globalmessenger.ui.screen.messenger.previewphoto.MirariaSecretPreviewSlidePhotoActivity.class);
            // The photo preview is closed and the chat resumed before the video cell is tapped.
            AppDriver.controller(photo).pause().stop().destroy();
            AppDriver.controller(chat).restart().resume();
            MirariaSecretPreviewVideoActivity video = tapUntil(chat, R.id.tc_video_imgReview, MirariaSecretPreviewVideoActivity.class);
            // a tap on the video hides its bar
            assertTrue("bar shown", video.getSupportActionBar().isShowing());
            // The bar starts shown, so its being hidden after the touch on the video view shows
            // the tap's effect.
            assertTrue("video shown", AppDriver.touch(video.findViewById(R.id.vg_video_view), false));
            assertTrue("bar hidden", !video.getSupportActionBar().isShowing());
        }
    }
}
