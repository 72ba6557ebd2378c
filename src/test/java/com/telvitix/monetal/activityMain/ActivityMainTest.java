package com.telvitix.monetal.activityMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.R;

import org.junit.Test;
import org.robolectric.Robolectric;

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
}
