package com.miraria.globalmessenger.ui.screen.messenger.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.testing.AppDriver;
import com.miraria.globalmessenger.ui.component.GlobalMessengerMenuView;
import com.miraria.globalmessenger.ui.screen.messenger.ChatActivity;
import com.miraria.globalmessenger.ui.screen.messenger.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import stub.server.GroupwareRoutes;
import stub.server.HomeRoutes;

/** groupware: the board of a room, reached from the room's option drawer. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {

    private String room;

    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    private GroupwareRoutes gw() {
        return GroupwareRoutes.of(AppDriver.server());
    }

    /** alice logs in, opens her room with bob from the room list and picks "Board" in its options. */
    private BoardListActivity openBoard() {
        room = HomeRoutes.addRoom(AppDriver.server(), "Team", new String[]{AppDriver.ALICE_KEY, AppDriver.BOB_KEY}).key;
        HomeActivity home = AppDriver.loginToHome(AppDriver.ALICE);
        home.onMenuClick(GlobalMessengerMenuView.TAB_CHAT, false);
        ListView rooms = home.findViewById(R.id.home_room_list);
        assertTrue("the room is listed", AppDriver.idleUntil(() -> position(rooms) >= 0, 10000));
        rooms.performItemClick(null, position(rooms), 0);
        ChatActivity chat = AppDriver.next(home, ChatActivity.class);
        ListView options = chat.findViewById(R.id.list_view_user_invited);
        String board = chat.getString(R.string.chat_option_board);
        assertTrue("the options offer the board", AppDriver.idleUntil(() -> row(options, board) >= 0, 5000));
        options.performItemClick(null, row(options, board), 0);
        return AppDriver.next(chat, BoardListActivity.class);
    }

    private int position(ListView rooms) {
        for (int i = 0; i < rooms.getCount(); i++) {
            Object item = rooms.getItemAtPosition(i);
            if (item instanceof ChatRoom && room.equals(((ChatRoom) item).getRoomKey())) return i;
        }
        return -1;
    }

    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("[" + text + "]")) return list.getFirstVisiblePosition() + i;
        }
        return -1;
    }

    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static void waitForText(Activity a, String text) {
        assertTrue("'" + text + "' on " + a.getClass().getSimpleName() + ": " + texts(a.getWindow().getDecorView()),
                AppDriver.idleUntil(() -> texts(a.getWindow().getDecorView()).contains(text), 10000));
    }

    @Test
    public void listShowsTheRoomsPosts() {
        AppDriver.server();
        BoardListActivity list = openBoard();
        gw().addPost(room, AppDriver.BOB_KEY, "0", "Lunch at noon", Collections.singletonMap("menu.txt", "soup".getBytes()));
        gw().addPost("other-room", AppDriver.BOB_KEY, "0", "Not here", null);
        list.onRefresh();
        waitForText(list, "[Lunch at noon]");
        waitForText(list, "[menu.txt]");
        assertTrue(!texts(list.getWindow().getDecorView()).contains("Not here"));
    }
}
