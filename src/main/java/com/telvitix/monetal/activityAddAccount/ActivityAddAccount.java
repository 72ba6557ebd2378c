/*
 * Screen for creating an account or, when the intent's "account" extra names an existing one,
 * editing it. The balance field shows the stored sum minus planned transactions, and its sign is
 * kept separately in tvSign; saveAndExit adds the planned sum back before storing. The credit
 * switch opens DialogCredit, whose confirm or cancel callbacks set creditLimit and creditOwner.
 * When editing, a difference of more than 99 between the stored and entered balance offers a
 * shortcut to ActivityAddTransaction to record it.
 */
package com.telvitix.monetal.activityAddAccount;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.telvitix.monetal.BaseActivity;
import com.telvitix.monetal.CurrencyRates;
import com.telvitix.monetal.Data;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.R;
import com.telvitix.monetal.SkillName;
import com.telvitix.monetal.activityAddTransaction.ActivityAddTransaction;
import com.telvitix.monetal.models.Analytics;
import com.telvitix.monetal.models.Logger;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;

public class ActivityAddAccount extends BaseActivity implements DialogCredit.DialogCreditListener {

    LinearLayout whatIsAccountContainer;
    TextView tvSign;
    EditText editTextName;
    EditText editTextSum;
    Spinner  currencySpinner;
    SwitchCompat switchCountWithBalance;
    SwitchCompat switchCredit;
    TextView tvAddTransFromDiff;
    TextView tvWhatIsAccount;
    /**
     * Stored balance minus the entered one. checkAddTransFromDiffVisibility recomputes it and
     * onvAddTransFromDiffClick reads it.
     */
    long     amountDifference;
    Singleton ms;
    /**
     * Set to the name of each account created by saveAndExit.
     */
    public static String justCreatedAccountName="";

    Income account;
    String accountName;
    /**
     * Credit settings held until saving; a limit of 0 means no credit. When editing, both are
     * loaded from the account.
     */
    long creditLimit=0;
    boolean creditOwner=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);
        setTitle(getString(R.string.addAccount));

        ms=Singleton.getInstance(this);
        // Views must be bound before any of them are configured below.
        initControls();

        tvSign.setText("+");
        tvSign.setOnClickListener(v-> onTvSignClick());

        String[] items = Singleton.data.currencyRates.getCurrencyList();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, items);
        currencySpinner.setAdapter(adapter);
        int index = Singleton.data.currencyRates.getPosition(Singleton.data.settings.currency);
        currencySpinner.setSelection(index);

        editTextName.setHint(R.string.exampleAccountName);
        editTextName.setHintTextColor(MyStyle.getColor(this,R.attr.colorTextTertiary));

        accountName=getIntent().getStringExtra("account");
        account=Singleton.data.getAccount(accountName);
        // Edition mode is set up before configureSwitchCredit, so the switch starts checked from
        // the loaded credit limit. It also comes before the sum watcher is attached, so the
        // prefilled balance is not passed through GV.filterInput.
        if( account != null )
            configureForAccountEdition();

        configureEditTextSum();

        tvAddTransFromDiff.setVisibility(View.GONE);
        tvAddTransFromDiff.setOnClickListener(v-> onvAddTransFromDiffClick());

        configureSwitchCredit();

        // With no accounts yet, the explanation is shown and the detailed settings and sign toggle
        // are hidden, so the sign keeps its initial "+".
        if(Singleton.data.incomes.isEmpty()) {
            whatIsAccountContainer.setVisibility(View.VISIBLE);
            findViewById(R.id.imageshadow).setVisibility(View.GONE);
            findViewById(R.id.detailedSettings).setVisibility(View.GONE);
            tvSign.setVisibility(View.GONE);
        }else
            whatIsAccountContainer.setVisibility(View.GONE);

        Analytics.logScreen(Analytics.Screen.addAccount);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The difference check runs 500 ms later on this thread's looper.
        new Handler().postDelayed(this::checkAddTransFromDiffVisibility,500);
    }

    private void initControls() {
        tvSign=findViewById(R.id.tvSign);
        editTextName=findViewById(R.id.etName);
        editTextSum=findViewById(R.id.etSum);
        currencySpinner=findViewById(R.id.currencySpinner);
        switchCountWithBalance=findViewById(R.id.switchCountWithBalance);
        tvAddTransFromDiff=findViewById(R.id.tvAddTransFromDiff);
        switchCredit=findViewById(R.id.switchCredit);
        tvWhatIsAccount=findViewById(R.id.tvWhatIsAccount);
        highlightWordInTextView(tvWhatIsAccount,getString(R.string.account),MyStyle.getColor(this,R.attr.colorError));
        whatIsAccountContainer=findViewById(R.id.whatIsAccountContainer);
    }

    private void configureSwitchCredit() {
        // The checked state is set before the listener is attached, so a loaded credit limit does
        // not reopen DialogCredit.
        switchCredit.setChecked(creditLimit!=0);
        switchCredit.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked)
                new DialogCredit(this);
            else{
                // Switching credit off restores the defaults: limit 0 and owner true.
                creditLimit=0;
                creditOwner=true;
            }
        });
    }

    private void configureEditTextSum() {
        editTextSum.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            // On Done, the difference offer is refreshed, the entry is reformatted with
            // GV.inputToMoney and the keyboard is hidden.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                checkAddTransFromDiffVisibility();
                editTextSum.clearFocus();
                editTextSum.setText(GV.inputToMoney(editTextSum.getText().toString()));
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                assert imm != null;
                imm.hideSoftInputFromWindow(editTextSum.getWindowToken(), 0);
                handled = true;
            }
            return handled;
        });

        editTextSum.addTextChangedListener(new TextWatcher() {
            boolean isEditing=false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The setText call below fires afterTextChanged again; this flag stops that nested
                // call from recursing.
                if(isEditing)
                    return;
                isEditing=true;

                editTextSum.setText(GV.filterInput(s.toString()));
                // Moves the cursor back to the end after the text is replaced.
                editTextSum.setSelection(editTextSum.getText().length());

                isEditing=false;
            }
        });

        // A tap selects the whole amount and forces the keyboard open. Returning true consumes the
        // touch, so the default handling does not run.
        editTextSum.setOnTouchListener((v, event) -> {
            editTextSum.setFocusable(true);
            editTextSum.requestFocus();
            editTextSum.setFocusableInTouchMode(true);
            editTextSum.setSelection(0,editTextSum.length());

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            assert imm != null;
            imm.showSoftInput(editTextSum,InputMethodManager.SHOW_IMPLICIT);

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            return true;
        });
    }

    private void configureForAccountEdition() {
        setTitle(getString(R.string.editAccount));
        editTextName.setText(accountName);
        // The shown balance excludes planned transactions and is a magnitude; a negative value
        // flips tvSign to minus.
        editTextSum.setText(GV.intToMoney(Math.abs(account.sum-account.getPlannedTransactionsSum())));

        if(account.sum-account.getPlannedTransactionsSum()<0)
            tvSign.setText("−");

        currencySpinner.setSelection(Singleton.data.currencyRates.getPosition(account.currency));
        switchCountWithBalance.setChecked(account.countWithBalance);

        editTextName.setEnabled(false);
        editTextName.setEnabled(true);

        creditLimit=account.creditLimit;
        creditOwner=account.creditOwner;

        // Once the account has transactions, touching the currency spinner shows a warning,
        // disables the spinner and consumes the touch, so the currency stays fixed.
        if(Singleton.data.accountHasTransactions(account)){
            currencySpinner.setOnTouchListener((v, event) -> {
                showAlertCantChangeCurrency();
                currencySpinner.setEnabled(false);
                return true;
            });
        }
    }

    public void highlightWordInTextView(TextView textView, String word, int color){
        // color and bold every occurrence of word
        String text=textView.getText().toString();
        SpannableString ss = new SpannableString(text);

        // Each match is colored and bolded, and the search resumes after it, so overlapping
        // matches are skipped. For example, "aa" in "aaa" marks only the first two letters.
        int i=text.indexOf(word);
        while(i!=-1) {
            if(i+word.length()<=text.length()) {
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
                ss.setSpan(foregroundColorSpan, i, i + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                ss.setSpan(boldSpan, i, i + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = text.indexOf(word, i + word.length());
            }else
                i=-1;
        }

        textView.setText(ss);
    }

    @Override
    protected void onStart() {
        super.onStart();
        editTextName.clearFocus();

        // The keyboard opens for the name only when creating a new account.
        if(account == null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            assert imm != null;
            imm.showSoftInput(editTextName, InputMethodManager.SHOW_IMPLICIT);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    private void showAlertCantChangeCurrency() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage(R.string.dontChangeCurrencyForAccountWithTransactions);
        builder.setNegativeButton(getString(R.string.ok),null);
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_add_account, menu);
        return true;
    }

    private void showDialogAccountAlreadyExists(){
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.tagAlreadyExists))
                .setPositiveButton(getString(R.string.ok), (dialog, whichButton) -> { })
                .show();
    }

    private void showDialogAccountCantBeEmpty() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.correctAccountTitle))
                .setPositiveButton(getString(R.string.ok), (dialog, whichButton) -> { })
                .show();
    }

    void onTvSignClick() {
        if( tvSign.getText().equals("+") )
            tvSign.setText("−");
        else
            tvSign.setText("+");
    }

    void onvAddTransFromDiffClick() {
        Singleton.data.guru.markSkillLearned(SkillName.transactionFromSumDifference,this);

        if(account!=null) {
            // A positive difference above 99 means the entered balance is lower, so an expense of
            // that amount is prefilled; any other value gives an income of its magnitude. The view
            // is shown only when the magnitude exceeds 99.
            if (amountDifference > 99) {
                Intent i = new Intent(this, ActivityAddTransaction.class);
                // The target account is passed through GV.incomeName, not as an intent extra.
                GV.incomeName = account.name;
                i.putExtra("type", "payment");
                i.putExtra("accountEditAmount", GV.intToMoney(amountDifference));
                startActivity(i);
            } else {
                Intent i = new Intent(this, ActivityAddTransaction.class);
                GV.incomeName = account.name;
                i.putExtra("type", "income");
                i.putExtra("accountEditAmount", GV.intToMoney(Math.abs(amountDifference)));
                startActivity(i);
            }
        }
    }

    void checkAddTransFromDiffVisibility(){
        if(account==null) {
            tvAddTransFromDiff.setVisibility(View.GONE);
            return;
        }

        // amountDifference is the stored balance (without planned transactions) minus the entered
        // one. Example: stored 5000 and entered 4000 gives 1000, offering an expense; entered 6000
        // gives -1000, offering an income. The entered magnitude takes the sign in tvSign.
        amountDifference=(tvSign.getText().equals("−")?-1:1)*Math.abs(GV.inputToInt(editTextSum.getText().toString()))-(account.sum-account.getPlannedTransactionsSum());
        amountDifference=-amountDifference;

        // Magnitudes of 99 or less, such as 50 or -99, hide the offer.
        if(amountDifference<-99){
            tvAddTransFromDiff.setVisibility(View.VISIBLE);
            tvAddTransFromDiff.setText(getString(R.string.wantToAddIncome)+" "+ GV.intToMoney(Math.abs(amountDifference)) +" ?");
        }else
        if(amountDifference>99){
            tvAddTransFromDiff.setVisibility(View.VISIBLE);
            tvAddTransFromDiff.setText(getString(R.string.wantToAddExpense)+" "+ GV.intToMoney(amountDifference) +" ?");
        }else
            tvAddTransFromDiff.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Home goes back without saving.
            super.onBackPressed();
            return true;
        }

        if (id == R.id.butMenuAddAccount) {
            saveAndExit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreditConfirmed(Long creditLimit, boolean creditOwner) {
        Logger.info("Credit confirmed");
        this.creditLimit =creditLimit;
        this.creditOwner=creditOwner;

        // When the user is not the credit owner, the count-with-balance switch is turned off.
        if(!creditOwner)
            switchCountWithBalance.setChecked(false);
    }

    @Override
    public void onCreditCanceled() {
        Logger.info("Credit canceled");
        // Unchecking fires the switch listener, which resets creditLimit to 0 and creditOwner to
        // true.
        switchCredit.setChecked(false);
    }

    private void saveAndExit() {
        Singleton.getInstance(this);
        Data data=Singleton.data;

        // This local accountName is the entered name. The field this.accountName is the account
        // being edited, or null when creating.
        String accountName=editTextName.getText().toString();

        if (accountName.isEmpty()) {
            showDialogAccountCantBeEmpty();
            return;
        }

        // A name already used by another account or by a tag is rejected; an edited account may
        // keep its own name.
        if ((data.accountExist(accountName) && !accountName.equals(this.accountName)) || data.getTag(accountName)!=null) {
            showDialogAccountAlreadyExists();
            return;
        }

        // When editing, the planned sum is added to this entered balance, which reverses the
        // display. For example, a stored 800 with planned -200 was shown as 1000, and saving 1000
        // stores 800 again.
        long sum = Math.abs(GV.inputToInt(editTextSum.getText().toString()));
        // Spinner positions are used as indexes into CurrencyRates.currencies, so the spinner
        // items must follow that list's order.
        String currency=CurrencyRates.currencies.get(currencySpinner.getSelectedItemPosition()).code;

        // The entered magnitude takes the sign shown in tvSign.
        if(tvSign.getText().equals("−"))
            sum = -Math.abs(sum);

        //** CREATE ACCOUNT
        if(this.accountName==null){
            account=new Income(accountName, sum, currency);
            // The first account created also sets the default currency in settings.
            if (data.incomes.isEmpty())
                data.settings.currency=currency;

            // New accounts are inserted at the front of the list.
            data.incomes.add(0, account);
            data.settings.currentWallet="";
            justCreatedAccountName =accountName;

            Analytics.reportEvent(Analytics.Event.addAccount.name());
        }
        else{
            //** EDIT ACCOUNT
            account.sum=sum+account.getPlannedTransactionsSum();
            account.name=accountName;
            account.currency=currency;
            data.renameAccount(this.accountName,accountName);
        }

        account.countWithBalance=switchCountWithBalance.isChecked();
        account.creditLimit =creditLimit;
        account.creditOwner=creditOwner;
        Singleton.data.guru.markSkillLearned(SkillName.createAccount,this);
        // Leaves the screen after saving.
        onBackPressed();
    }
}
