/*
 * Seeds two dispatch alarms through FireSteps.routes, one for ALICE_KEY and one for BOB_KEY, logs
 * ALICE in and opens the alarm history from the settings tab. It checks that only ALICE's alarm is
 * listed and that tapping the first row shows that alarm's address, description and a timestamp.
 * FireSteps provides the server routes, the login and the text search.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.testing.AppDriver;
import com.miraria.globalmessenger.ui.component.GlobalMessengerMenuView;
import com.miraria.globalmessenger.ui.screen.messenger.HomeActivity;
import com.miraria.globalmessenger.ui.screen.messenger.fireman.alarm_history.AlarmHistory119Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** fire119: the dispatch alarms pushed to the user, from the settings tab: list and detail. */
@RunWith(RobolectricTestRunner.class)
public class AlarmHistoryTest {

    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    @Test
    public void alarmListThenDetail() {
        // addAlarm returns a string that the list shows for that alarm, so it can be searched for
        // in the screen's text.
        String mine = FireSteps.routes().addAlarm(AppDriver.ALICE_KEY, "Pump 3", "Mr Han", "010-555-0101", "12 River Road", "Smoke from the roof");
        String other = FireSteps.routes().addAlarm(AppDriver.BOB_KEY, "Ladder 1", "Ms Yoo", "010-555-0202", "3 Hill Street", "Lift stuck");
        HomeActivity home = FireSteps.home(AppDriver.ALICE);
        // Switching tabs through onMenuClick, followed by a short idle, makes imv_push_alarm
        // available to click.
        home.onMenuClick(GlobalMessengerMenuView.TAB_SETTING, false);
        AppDriver.idle(500);
        AppDriver.click(home, R.id.imv_push_alarm);
        AlarmHistory119Activity alarms = AppDriver.next(home, AlarmHistory119Activity.class);

        FireSteps.waitForText(alarms, mine);
        assertFalse(FireSteps.texts(alarms).contains(other));

        RecyclerView list = alarms.findViewById(R.id.recycle_view_category);
        // findViewByPosition returns only laid-out rows, and the earlier wait for ALICE's alarm
        // ensures row 0 exists.
        View row = list.getLayoutManager().findViewByPosition(0);
        row.performClick();
        FireSteps.waitForText(alarms, "12 River Road");
        FireSteps.waitForText(alarms, "Smoke from the roof");
        String text = FireSteps.texts(alarms);
        // The detail must show a bracketed time in the form dddd-dd-dd dd:dd:dd somewhere in the
        // screen's text.
        assertTrue(text, text.matches(".*\\[\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\].*"));
    }
}
