/*
 * Robolectric tests of the main screen's start and lifecycle. The first checks the three tab
 * labels, that the pager opens on the Accounts page at index 1, and that the welcome text,
 * add-account button and menu button show. The second pauses and resumes the screen to check
 * butAddAccountAnimationTimer. It then reads CurrencyRates' private static listeners list through
 * reflection to check that destroying a screen and starting the app again leaves the number of
 * listeners unchanged.
 */
package com.telvitix.monetal.activityMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.CurrencyRates;
import com.telvitix.monetal.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

public class ActivityMainTest extends AppTestBase {
    @Test
    public void startsToTheAccountsTabWithItsWelcome() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals("Debts", ((TextView) main.findViewById(R.id.textViewTabDebts)).getText().toString());
        assertEquals("Accounts", ((TextView) main.findViewById(R.id.textViewTabAccounts)).getText().toString());
        assertEquals("Expenses", ((TextView) main.findViewById(R.id.textViewTabExpenses)).getText().toString());
        assertEquals(1, ((LockableViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        TextView welcome = main.findViewById(R.id.tvWelcome);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        assertTrue(welcome.isShown());
        assertTrue(main.findViewById(R.id.butAddAccount).isShown());
        assertTrue(main.findViewById(R.id.butMenu).isShown());
    }

    /** The add-account hint pauses with the screen and comes back with it; a closed screen leaves no accounts list listening for rates. */
    @Test
    public void theScreenAwayStopsItsHintAndLeavesNoListener() throws Exception {
        ActivityController<ActivityMain> controller = startApp();
        controller.pause();
        assertFalse(shadowOf(controller.get().butAddAccountAnimationTimer).hasStarted());
        controller.resume();
        assertTrue(shadowOf(controller.get().butAddAccountAnimationTimer).hasStarted());

        // listeners is private and static, so access is opened with setAccessible and the value is
        // read with a null instance.
        Field field = CurrencyRates.class.getDeclaredField("listeners");
        field.setAccessible(true);
        int listeners = ((List<?>) field.get(null)).size();
        // The old screen goes through the full teardown before the new start. Equal counts mean
        // the destroyed screen left no listener behind when the new screen added its own.
        controller.pause().stop().destroy();
        startApp();
        assertEquals(listeners, ((List<?>) field.get(null)).size());
    }
}
