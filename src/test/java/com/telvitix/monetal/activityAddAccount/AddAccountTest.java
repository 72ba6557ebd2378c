/*
 * Checks that an account on the edit screen cannot be renamed to a name another account already
 * has. The test sets up Cash and Card, opens the screen for Card the way the accounts list does,
 * types Cash and presses the save menu item. The screen must stay open and Card must still exist.
 */
package com.telvitix.monetal.activityAddAccount;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.telvitix.monetal.AppTestBase;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.R;
import com.telvitix.monetal.models.Singleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AddAccountTest extends AppTestBase {

    @Test
    public void anEditedAccountCannotTakeAnotherAccountsName() {
        // getInstance has to run before the adds below, because Singleton.data must exist first.
        Singleton.getInstance(RuntimeEnvironment.getApplication());
        Singleton.data.incomes.add(new Income("Cash", 1000L, "USD"));
        Singleton.data.incomes.add(new Income("Card", 2000L, "USD"));
        // as the accounts list's Edit starts it
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ActivityAddAccount.class).putExtra("account", "Card");
        ActivityAddAccount a = Robolectric.buildActivity(ActivityAddAccount.class, edit).setup().get();
        ((EditText) a.findViewById(R.id.etName)).setText("Cash");
        shadowOf(a).clickMenuItem(R.id.butMenuAddAccount);
        // A refused save keeps the screen open. Had the rename gone through, looking up Card below
        // would fail.
        assertFalse(a.isFinishing());
        assertNotNull(Singleton.data.getAccount("Card"));
    }
}
