/*
 * Records one money transaction: the user enters a sum on a calculator view, picks a date and
 * repeat mode, then taps a tag or account button. The same screen also edits or splits an existing
 * transaction. onCreate picks the mode from shared static GV state (transactionToEdit,
 * transactionToSplit, incomeName, widgetId) and from intent extras. A tap goes through goBack,
 * which may first ask for an exchange rate whose onResult callback re-enters createTransaction.
 * createTransaction builds the Transaction, removes the old one's effect when editing, and stores
 * it in singleton.data either plainly or through addTransactionSafe, which also moves account
 * balances. It then applies the global tag, the debt command and the repeat copy before closing.
 * redrawTags rebuilds the button grid whenever parentTag or transferTagsMode changes.
 */
package com.telvitix.monetal.activityAddTransaction;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvitix.monetal.BaseActivity;
import com.telvitix.monetal.CurrencyRates;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.R;
import com.telvitix.monetal.SkillName;
import com.telvitix.monetal.Tag;
import com.telvitix.monetal.Transaction;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.activityConfigureWidget.ActivityConfigureWidget;
import com.telvitix.monetal.activityEditTags.ActivityEditTags;
import com.telvitix.monetal.activityMain.ActivityMain;
import com.telvitix.monetal.models.Analytics;
import com.telvitix.monetal.models.Constants;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.sharedViews.ViewTagButton;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class ActivityAddTransaction extends BaseActivity implements ViewCalculator.KeyboardCalcListener, ViewCheckRate.ViewCheckRateListener, ViewDatePicker.ViewDatePickerListener {
    /**
     * Spacing in pixels, converted from 8 dp by GV.toDIP and applied to all four sides of every
     * tag button.
     */
    int tagsMargin = GV.toDIP(8);
    FlowLayout flowLayout;
    EditText editTextSum;
    TextView tvCurrencySymbol;
    TextView tvRepeat;
    Button butAccount;
    Button butDate;
    Dialog datePickerDialog;
    /**
     * Resolved source account; set by moveLastAccountUp, goBack and createTransaction, and its sum
     * is changed in place by addTransactionSafe, so it must be resolved before that call.
     */
    Income account;
    /**
     * Source account name; the special value "$Debt" marks entries kept on the debt pseudo-account
     * rather than a real account.
     */
    String accountName;
    Singleton singleton;
    LinearLayout linearLayoutHeader;
    Context context;
    String note = "";
    /**
     * Name of the open tag group; empty means the top level, and "$Debt" shows the debts group.
     */
    String parentTag = "";
    /**
     * Debt tag passed in the "debt" extra; a non-empty value switches the screen into
     * transfer-from-debt mode.
     */
    String debtTag = "";
    Transaction transactionToEdit;
    ViewCalculator viewCalculator;
    LinearLayout llBackToParent;
    TransactionType type;
    /**
     * Empty means a one-off transaction; otherwise the mode string understood by GV.getRepeatNote
     * and DateTime.getNextRepeatDate.
     */
    String repeatMode = "";
    DateTime time;
    /**
     * Exchange rate confirmed in ViewCheckRate; goBack resets it to -1, and only a positive value
     * overrides the computed rate.
     */
    Double checkedRate;
    /**
     * Account chosen in the account popup while editing; empty keeps the transaction's original
     * account.
     */
    String newAccountForEditedTransaction = "";
    Boolean widgetAccess = false;
    RelativeLayout containerGlobalTag;
    ViewTransaction splitTransactionView;
    ViewDatePicker viewDatePicker;
    /**
     * Name of the tapped button after removeCurrencyIfExists; used either as the tag name or as
     * the destination account of a transfer.
     */
    String selectedTag;
    /**
     * When true the grid lists accounts instead of tags, so a tap creates a transfer to that
     * account.
     */
    boolean transferTagsMode = false;
    boolean isTransferFromDebt = false;
    /**
     * Set when a debt entry is started without a debt tag; showTipsIfNeeded then shows a warning
     * instead of hints.
     */
    boolean isCreatingExistingDebt = false;

    /**
     * The result comes back through onViewDatePicker_OkClicked, which reads viewDatePicker, so
     * this field must hold the instance shown here. The picker starts from the current time and
     * repeatMode.
     */
    public void openNewDatePickerDialog() {
        singleton.data.guru.markSkillLearned(SkillName.changeDate, context);
        datePickerDialog = new Dialog(this);
        datePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        viewDatePicker = new ViewDatePicker(this, this, time, repeatMode);

        datePickerDialog.setContentView(viewDatePicker);
        datePickerDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // Cleared on entry; createTransaction and the tag editor set it back to true so callers
        // can tell whether anything was stored.
        GV.dataChanged = false;
        setContentView(R.layout.activity_add_transaction);
        // Must run first, because every later step touches the views it looks up.
        findViews();

        Intent intent = getIntent();
        selectedTag = null;

        // singleton has to be set before checkForWidgetAccess and
        // checkContainerGlobalTagVisibility, which both read singleton.data.
        singleton = Singleton.getInstance(this);

        // May set GV.incomeName, which add mode reads below, or may finish this screen and open
        // widget configuration instead.
        checkForWidgetAccess();

        checkContainerGlobalTagVisibility();

        repeatMode = "";
        viewCalculator.listener = this;

        time = new DateTime();
        butDate.setText(getResources().getString(R.string.today));

        butDate.setOnClickListener(v -> {
            Analytics.reportEvent(Analytics.Event.tapDate.name());
            // Only the first tap while the label still reads "today" jumps back to the latest
            // launch date when that lies in the past. createTransaction sets that date to a
            // backdated entry's date, so a run of backdated entries reuses it. Any other tap opens
            // the picker.
            if (butDate.getText().equals(getString(R.string.today)) && GV.latestLaunchDate.isInPast()) {
                time = GV.latestLaunchDate.getCopy();
                butDate.setText(time.toStringWP());
            } else {
                openNewDatePickerDialog();
            }
        });

        // TYPE_NULL stops the system keyboard from opening. Touching the field clears the
        // calculator entry and shows ViewCalculator, and returning true consumes the touch.
        editTextSum.setInputType(InputType.TYPE_NULL);
        editTextSum.setOnTouchListener((v, event) -> {
            viewCalculator.enteredText = "";
            showKeyboard();
            return true;
        });

        if (GV.transactionToEdit != null) { //editing transaction mode
            transactionToEdit = GV.transactionToEdit;
            note = transactionToEdit.description;

            type = transactionToEdit.type;
            repeatMode = transactionToEdit.repeatMode;

            // Remembering the tag's parent makes the grid open inside that group, so the edited
            // tag is visible at once.
            Tag tagted = singleton.data.getTag(transactionToEdit.tagName);
            if (tagted != null && !tagted.parent.equals(""))
                parentTag = tagted.parent;

            accountName = transactionToEdit.income;

            // For a plain edit the sum is prefilled and the calculator hidden, and focus moves to
            // the tag grid, so a single tag tap saves the change.
            if (!GV.transactionToSplit) {
                editTextSum.setText(GV.intToMoneyDecimals(transactionToEdit.sum));
                viewCalculator.enteredText = editTextSum.getText().toString();
                editTextSum.clearFocus();

                editTextSum.setFocusableInTouchMode(false);
                editTextSum.setFocusable(false);
                flowLayout.requestFocus();

                viewCalculator.setVisibility(View.GONE);
            }

            //modify date
            butDate.setText(transactionToEdit.date.toStringWP());
            // Future-dated transactions get a fixed label instead of their date.
            if (transactionToEdit.isFutured()) {
                butDate.setText(R.string.inFuture2099);
            }
            final DateTime timeWP = transactionToEdit.date;
            // Copies day, month and year into the existing time object instead of sharing the
            // edited transaction's DateTime, so picking a new date cannot alter the original.
            time.set(timeWP.day, timeWP.month, timeWP.year);
            // Transfers (a non-empty toIncome) and entries on the debt pseudo-account start with
            // the account grid instead of tags.
            transferTagsMode = !transactionToEdit.toIncome.equals("") || accountName.equals("$Debt");
            // In split mode the new part starts empty, and splitTransactionView shows what remains
            // of the original. Note and group are cleared so they are not copied from the
            // original.
            if (GV.transactionToSplit) {
                editTextSum.setText("");
                viewCalculator.enteredText = editTextSum.getText().toString();
                note = "";
                parentTag = "";

                LinearLayout ll = findViewById(R.id.splitLay);
                ll.setVisibility(View.VISIBLE);
                splitTransactionView = new ViewTransaction(this, GV.transactionToEdit, transactionToEdit.income);
                ll.addView(splitTransactionView);
            }

        } else {  //adding transaction mode
            // GV.incomeName is consumed once and cleared, so a later launch without it does not
            // reuse the account.
            if (GV.incomeName != null) {
                accountName = GV.incomeName;
            }
            GV.incomeName = null;
            widgetAccess = intent.getBooleanExtra("widgetAccess", false);

            String intentType = intent.getStringExtra("type");
            if (intentType != null && intentType.equals("income")) {
                type = TransactionType.income;
            } else {
                type = TransactionType.payment;
            }

            // A launch from the widget turns the password lock off.
            if (widgetAccess) {
                GV.passwordLock = false;
            }

            // A null or "$Debt" account leads to the debt branch. With a "debt" extra the absolute
            // sum is prefilled, e.g. a "sum" of "-1500" becomes GV.intToMoneyDecimals(1500).
            // Without it the user records an existing debt inside the $Debt group.
            if (accountName != null && !accountName.equals("$Debt")) {
                editTextSum.setText("");   // start calculator from zero
            } else {
                debtTag = intent.getStringExtra("debt"); //if specified open calculator,
                if (debtTag == null) debtTag = "";       //so you can quickly modify transaction what transferred from debt
                if (!debtTag.isEmpty()) {
                    isTransferFromDebt = true;
                    editTextSum.setText(GV.intToMoneyDecimals(Math.abs(Long.valueOf(intent.getStringExtra("sum")))));
                    viewCalculator.enteredText = editTextSum.getText().toString();
                    editTextSum.clearFocus();
                    viewCalculator.setVisibility(View.GONE);
                } else {
                    editTextSum.setText("");
                    viewCalculator.enteredText = editTextSum.getText().toString();
                    accountName = "$Debt";
                    parentTag = "$Debt";
                    isCreatingExistingDebt = true;
                }
            }
        }

        // Header and account row are tinted by transaction type.
        LinearLayout ll = (LinearLayout) findViewById(R.id.accountLay); //recolor current account
        if (type == TransactionType.payment) {
            linearLayoutHeader.setBackgroundColor(MyStyle.getColor(this, R.attr.colorExpenseSecondary));
            ll.setBackgroundColor(MyStyle.getColor(this, R.attr.colorExpenseSecondary));
        }
        if (type == TransactionType.income) {
            linearLayoutHeader.setBackgroundColor(MyStyle.getColor(this, R.attr.colorIncomeSecondary));
            ll.setBackgroundColor(MyStyle.getColor(this, R.attr.colorIncomeSecondary));
        }

        Singleton.getInstance(this);

        // The account row appears only when editing a non-transfer, non-split, non-debt
        // transaction and more than one actual account exists. The early transactionToEdit == null
        // test short-circuits before the later dereferences.
        if (singleton.data.getActualAccountsNumber()<=1 || transactionToEdit == null  ||!transactionToEdit.toIncome.isEmpty() || GV.transactionToSplit || transactionToEdit.income.equals("$Debt")) {
            ll.setVisibility(View.GONE);
        } else {
            ll.setVisibility(View.VISIBLE);
            butAccount.setText(getResources().getString(R.string.account) + ": "+  transactionToEdit.income);
        }

        butAccount.setPadding(0, 10, 0, 10);
        butAccount.setOnClickListener(getAccountButtonListener());

        // Only split mode reacts. While the text still holds an operator the remainder is not
        // recomputed. E.g. original 1000 with 300 entered shows 700. An entry above the original
        // caps the field at the full sum and shows 0; that setText re-enters this watcher, which
        // then finds rest 0 and stops.
        editTextSum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (GV.transactionToSplit) {
                    String textEntered = editTextSum.getText().toString();
                    if (textEntered.contains("+") || textEntered.contains("−") || textEntered.contains("×") || textEntered.contains("÷"))
                        return;

                    long rest = GV.transactionToEdit.sum - GV.inputToInt(textEntered);
                    if (rest < 0) {
                        splitTransactionView.textViewSum.setText("0");
                        editTextSum.setText("");
                        editTextSum.append(GV.intToMoney(GV.transactionToEdit.sum));
                    } else {
                        splitTransactionView.textViewSum.setText(GV.intToMoney(rest));
                    }
                }
            }
        });


        // Reorders singleton.data.incomes, which changes the order of the account grid drawn in
        // transfer mode.
        moveLastAccountUp();

        // These extras are read after the mode setup, so they override it; checkForDebtCommand
        // uses all three to open a follow-up screen.
        String iAmntEdit = intent.getStringExtra("accountEditAmount"); //if user did +/- account correction operation
        if (iAmntEdit != null) {
            editTextSum.setText(iAmntEdit);
            viewCalculator.enteredText = iAmntEdit;
            editTextSum.clearFocus();
            editTextSum.setFocusableInTouchMode(false);
            editTextSum.setFocusable(false);
            flowLayout.requestFocus();
            viewCalculator.setVisibility(View.GONE);
        }
        String iTagGroup = intent.getStringExtra("parentTag");
        if (iTagGroup != null) {
            parentTag = iTagGroup;
        }
        String iDoubleTransactionNote = intent.getStringExtra("doubleTransactionNote");
        if (iDoubleTransactionNote != null) {
            note = iDoubleTransactionNote;
        }

        checkRepeatNoteVisibility();

        tvCurrencySymbol = (TextView) findViewById(R.id.tvCurrencySymbol);
        // The currency symbol is shown only for an account in a foreign currency.
        Income account = singleton.data.getAccount(accountName);
        if (account != null && !account.getCurrencySymbolIfForeign().isEmpty()) {
            tvCurrencySymbol.setVisibility(View.VISIBLE);
            tvCurrencySymbol.setText(account.getCurrencySymbolIfForeign());
        } else {
            tvCurrencySymbol.setVisibility(View.GONE);
        }

        setTitle();

        Analytics.logScreen(Analytics.Screen.addTransaction);
    }

    /**
     * A GV.widgetId of -1 means the screen was not opened from a widget. Otherwise the widget's
     * account becomes the default, or the widget is configured again when it has no account.
     */
    private void checkForWidgetAccess() {
        if (GV.widgetId != -1) {
            Income account = singleton.data.getAccountbyWidgetId(GV.widgetId);
            if (account != null) {
                GV.incomeName = account.name;
            } else {
                configureWidgetAgain();
            }
        }
    }

    private void configureWidgetAgain() {
        Intent intent = new Intent(this, ActivityConfigureWidget.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("widgetToconfig", GV.widgetId);
        // Reset before starting the configuration screen, so later launches are not treated as
        // widget launches; this screen then finishes.
        GV.widgetId = -1;
        startActivity(intent);
        this.finish();
    }

    private void findViews() {
        llBackToParent = findViewById(R.id.llBackToParent);
        // The back row returns the grid to the top level of tags.
        llBackToParent.setOnClickListener(v -> {
            parentTag = "";
            redrawTags();
        });

        containerGlobalTag = findViewById(R.id.containerGlobalTag);
        viewCalculator = findViewById(R.id.viewKeyboardCalc);
        flowLayout = findViewById(R.id.flowLayout);
        tvRepeat = findViewById(R.id.tvRepeat);
        butDate = findViewById(R.id.butDate);
        editTextSum = findViewById(R.id.etSum);
        linearLayoutHeader = findViewById(R.id.dateAndSumLinLay);
        butAccount = findViewById(R.id.butAccount);
    }

    /**
     * Menu item ids are indices into getActualAccounts at the moment the popup is built, and the
     * click reads that list again by index, so its order must not change in between. A click only
     * records the choice; createTransaction applies it.
     */
    private View.OnClickListener getAccountButtonListener() {
        return (View v) -> {
            PopupMenu popup = new PopupMenu(this, v);

            int i = 0;
            for (Income account : singleton.data.getActualAccounts()) {
                popup.getMenu().add(Menu.NONE, i, Menu.NONE, account.name);
                ++i;
            }
            popup.show();
            popup.setOnMenuItemClickListener(item -> {
                int id = item.getItemId();
                Income account = singleton.data.getActualAccounts().get(id);
                if (account!=null) {
                    newAccountForEditedTransaction = account.name;
                    butAccount.setText(getResources().getString(R.string.account) + ": " + account.name);
                }
                return true;
            });
        };
    }

    /**
     * globalTagExpense holds "" for none, "#name" for paused, or "name" for active. The container
     * is hidden when no tag matches the name without '#'. A tap records with the global tag while
     * it is active, or reactivates it while it is paused. The clear icon pauses an active tag and
     * clears a paused one. Every change calls this method again to refresh alpha and listeners.
     */
    private void checkContainerGlobalTagVisibility() {
        if (singleton.data.getTag(singleton.data.settings.globalTagExpense.replace("#","")) == null) {
            containerGlobalTag.setVisibility(View.GONE);
        } else {
            ViewTagButton butGlobalTag = findViewById(R.id.butGlobalTag);
            String globalTag = singleton.data.settings.globalTagExpense; //if starts with "#", then global tag is in pause mode
            butGlobalTag.setTag(singleton.data.getTag(globalTag.replace("#","")));
            butGlobalTag.setOnClickListener(view -> { //switch between active/pause modes
                if (isActiveGlobalTagExpense()) {
                    goBack((ViewTagButton) view);
                } else {
                    singleton.data.settings.globalTagExpense = singleton.data.settings.globalTagExpense.replace("#","");
                    checkContainerGlobalTagVisibility();
                }
            });
            butGlobalTag.setOnLongClickListener(view -> {
                showNoteDialog(butGlobalTag);
                return false;
            });
            butGlobalTag.container.setAlpha(isActiveGlobalTagExpense() ? 1f : 0.4f);

            ((ImageView)findViewById(R.id.imgClearGlobalTag)).setOnClickListener(view -> {
                if (singleton.data.settings.globalTagExpense.startsWith("#")) {  //if it was already paused, clear the global tag
                    singleton.data.settings.globalTagExpense = "";
                    checkContainerGlobalTagVisibility();
                } else { //otherwise add to begin # symbol, which means - turn pause mode
                    singleton.data.settings.globalTagExpense = "#"+singleton.data.settings.globalTagExpense;
                    checkContainerGlobalTagVisibility();
                }
            });

            containerGlobalTag.setVisibility(View.VISIBLE);
        }
    }

    /**
     * OK turns line breaks into spaces, e.g. "a\r\nb" becomes "a b", so the note stays one line.
     * It then records the transaction with this tag unless the note is the "#global" command. The
     * soft keyboard is requested 200 ms after the dialog shows, once the field can take input.
     */
    private void showNoteDialog(ViewTagButton tagButton) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        final EditText edittext = new EditText(context);
        edittext.setSingleLine(true);

        if (!note.isEmpty()) {
            edittext.setText(note);
        }
        alert.setPositiveButton(getString(R.string.ok), (dialog, whichButton) -> {
            note = edittext.getText().toString().replaceAll("\\r\\n|\\r|\\n", " ");
            viewCalculator.hide();
            selectedTag = removeCurrencyIfExists(tagButton.tag.name);

            boolean hasGlobalTagCommand = noteHasGlobalTagCommand();
            if (!hasGlobalTagCommand) { // if has specified global tag, then it's no sense to create transaction, so we just stay here
                goBack(tagButton);
            }
        });

        AlertDialog dialog = alert.create();
        dialog.setTitle(getString(R.string.note));
        dialog.setView(edittext, GV.toDIP(16), 0, GV.toDIP(16), 0); //avoiding default big margins
        edittext.requestFocus();
        //open keyboard immediately
        dialog.setOnShowListener(d -> new Handler().postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edittext, InputMethodManager.SHOW_IMPLICIT);
        }, 200));

        dialog.show();
    }

    /**
     * Active means non-empty and not paused by a leading '#'.
     */
    boolean isActiveGlobalTagExpense() {
        String globalTag = singleton.data.settings.globalTagExpense;
        return globalTag.length() > 0 && !globalTag.startsWith("#");
    }


    /**
     * Overload without arguments; the calls inside go to Activity.setTitle with the title for the
     * current type.
     */
    void setTitle() {
        if (type == TransactionType.income) setTitle(getString(R.string.addIncome));
        if (type == TransactionType.payment) setTitle(getString(R.string.addExpense));
    }

    /**
     * The note text is refreshed even when hidden, because it depends on both repeatMode and time.
     */
    private void checkRepeatNoteVisibility() {
        if (repeatMode.length() > 0) {
            tvRepeat.setVisibility(View.VISIBLE);
        } else {
            tvRepeat.setVisibility(View.GONE);
        }
        tvRepeat.setText(GV.getRepeatNote(this, repeatMode, time));
    }

    /**
     * Restores the focusability removed in edit mode and selects the whole text, so the next
     * calculator key replaces the prefilled sum.
     */
    private void showKeyboard() {
        editTextSum.setFocusableInTouchMode(true);
        editTextSum.setFocusable(true);
        editTextSum.requestFocus();
        editTextSum.setSelection(0, editTextSum.length());
        editTextSum.setCursorVisible(true);
        viewCalculator.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the current account to the front of singleton.data.incomes. It is skipped for a single
     * account, for "$Debt", for "Total", for transfers from debt, and for an account name that no
     * longer exists.
     */
    private void moveLastAccountUp() {
        if (accountName == null)
            return;
        if (singleton.data.incomes.size() > 1 && !accountName.equals("$Debt")) {
            if ((accountName != null) && (!accountName.equals("Total")) && !isTransferFromDebt) {
                account = singleton.data.getAccount(accountName);
                if (account == null) return;   // the edited transaction's account was deleted
                singleton.data.incomes.remove(account);
                singleton.data.incomes.add(0, account);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the hardware keyboard becoming hidden is acted on, with a toast; the other case
        // does nothing.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            Toast.makeText(this, "keyboard hidden", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawing on every resume picks up tags changed in ActivityEditTags.
        redrawTags();
    }

    void redrawTags() {
        redrawTags(false);
    }

    void redrawTags(boolean noScale) {
        // Checked before removeAllViews, so the first fill of the grid is not animated.
        boolean isFirstStart = flowLayout.getChildCount() == 0;

        flowLayout.removeAllViews();
        // A forgiven debt being edited forces the tag list even when transfer mode is on.
        boolean isForgivingDebt = (GV.transactionToEdit != null && GV.transactionToEdit.forgivenDebt);
        ViewTagButton tagToReturnButton = null;
        ArrayList<ViewTagButton> tagButtons = new ArrayList<>();

        // Tag mode shows tags of this type or of both types whose parent equals parentTag, plus
        // the open group's own tag as a return button. Transfer mode shows every account except
        // the source instead.
        if ((!(transferTagsMode || isTransferFromDebt)) || isForgivingDebt) {  //transfer should not have tags
            for (int i = 0; i < singleton.data.tags.size(); i++) {

                Tag t = singleton.data.tags.get(i);
                if (t.type != type && t.type != TransactionType.both)  //put tags that are param of the transaction
                    continue;

                if (t.parent.equals(parentTag))
                    tagButtons.add(button(t));

                if (t.name.equals(parentTag)) {
                    tagToReturnButton = button(t);
                }
            }
            if (parentTag.isEmpty()) {
                // The Debts button wraps a Tag built on the spot and never stored; tapping it
                // opens the $Debt group.
                Tag tDebt = new Tag(getString(R.string.tabDebts), Color.BLACK, TransactionType.both);
                ViewTagButton b = new ViewTagButton(flowLayout.getContext(), tDebt);
                b.showGroupLabel(true);
                b.setOnClickListener(v -> {
                    parentTag = "$Debt";
                    redrawTags();
                });
                tagButtons.add(b);
            }
        } else {
            for (int i = 0; i < singleton.data.incomes.size(); i++) {
                Income a = singleton.data.incomes.get(i);
                if (a!=null && !a.name.equals(accountName)) {
                    // The button's tag carries the account name, so goBack and createTransaction
                    // recognize the tap as a transfer to that account.
                    tagButtons.add(createAccountTagButton(new Tag(a.name, Color.parseColor("#000000"), type), a));
                }
            }
        }
        // The grid is sorted first, then the return button is inserted at index 0 so it always
        // stays first. A single LayoutParams instance is shared by all buttons.
        Collections.sort(tagButtons);
        if (tagToReturnButton != null) tagButtons.add(0, tagToReturnButton);

        final FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(tagsMargin, tagsMargin, tagsMargin, tagsMargin);
        for (View o : tagButtons) {
            o.setLayoutParams(layoutParams);
            flowLayout.addView(o);
        }

        if (!isFirstStart)
            runTagsAnimation(noScale);

        updateBackToParentVisibility();

        showTipsIfNeeded();
    }

    /**
     * The back row is hidden at the top level and whenever the entry is tied to the debt account,
     * which keeps the user inside the $Debt group. Unlike the variable of the same name in
     * redrawTags, isForgivingDebt here tests the edited transaction's account.
     */
    private void updateBackToParentVisibility() {
        boolean isForgivingDebt = transactionToEdit != null && transactionToEdit.income.equals("$Debt");
        boolean isDebtSelected = "$Debt".equals(accountName);
        boolean noNeedToShowBackButton = parentTag.isEmpty() || isForgivingDebt || isDebtSelected;
        llBackToParent.setVisibility(noNeedToShowBackButton ? View.GONE : View.VISIBLE);
    }

    /**
     * The account of the edited transaction's tag is drawn transparent. A tap records the transfer
     * and a long tap asks for a note first.
     */
    private ViewTagButton createAccountTagButton(Tag tag, Income income) {
        ViewTagButton b = new ViewTagButton(flowLayout.getContext(), tag);
        if (GV.transactionToEdit != null && GV.transactionToEdit.tagName.equals(income.name)) {
            b.setTransparent(true);
        }
        b.setOnClickListener(v -> goBack((ViewTagButton) v));
        b.setOnLongClickListener((View view) -> {
            singleton.data.guru.markSkillLearned(SkillName.noteFromTag, getApplicationContext());
            showNoteDialog(b);
            return false;
        });
        return b;
    }

    private ViewTagButton button(Tag tag) {
        ViewTagButton b = new ViewTagButton(flowLayout.getContext(), tag);
        if (GV.transactionToEdit != null && GV.transactionToEdit.tagName.equals(tag.name)) {
            b.setTransparent(true);
        }

        // A tap on a group that is not already open enters it; a tap on the open group's own
        // button or on a plain tag records the transaction.
        View.OnClickListener listener = v -> {
            if ((b.isGroupTag) && (!b.tag.name.equals(parentTag))) {
                parentTag = b.tag.name;
                redrawTags();
            } else
                goBack((ViewTagButton) v);
        };

        // The return button hides its group label.
        if (b.tag.name.equals(parentTag)) b.showGroupLabel(false);

        b.setOnClickListener(listener);
        // Group tags do not take notes, so a long tap on them does nothing. Returning false lets
        // the click also fire.
        b.setOnLongClickListener((View view) -> {
            if (!b.isGroupTag) {
                singleton.data.guru.markSkillLearned(SkillName.noteFromTag, getApplicationContext());
                showNoteDialog(b);
            }
            return false;
        });
        return b;
    }

    /**
     * Fades the grid in over 300 ms. It shrinks from 1.03 when returning to the top level and
     * grows from 0.97 when a group opens. noScale skips the scaling, as when the tag type is
     * toggled.
     */
    private void runTagsAnimation(boolean noScale) {
        float startScale;
        if (parentTag.isEmpty()) { /* back at the top level of tags */
            startScale = 1.03f;
        } else { /* opened a tag group */
            startScale = .97f;
        }

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillEnabled(true);
        animationSet.setDuration(300);
        animationSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));

        final ScaleAnimation scaleAnim = new ScaleAnimation(startScale, 1.0f, startScale, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        if (!noScale) {
            animationSet.addAnimation(scaleAnim);
        }
        flowLayout.startAnimation(animationSet);


        // The back row is animated only inside a group: it fades in, grows from 0.97 and slides
        // down 4 pixels.
        if (parentTag.isEmpty()) return;
        AnimationSet animationSetBack = new AnimationSet(true);
        animationSetBack.setFillEnabled(true);
        animationSetBack.setDuration(300);
        animationSetBack.addAnimation(new AlphaAnimation(0.0f, 1.0f));
        final ScaleAnimation scaleAnim2 = new ScaleAnimation(.97f, 1.0f, .97f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        final TranslateAnimation translateAnim = new TranslateAnimation(0, 0, -4, 0);
        animationSetBack.addAnimation(scaleAnim2);
        animationSetBack.addAnimation(translateAnim);
        llBackToParent.startAnimation(animationSetBack);
    }

    private void showTipsIfNeeded() {
        TextView textViewHint = findViewById(R.id.tvHint);
        // The existing-debt warning replaces the hints and returns without changing the hint's
        // visibility.
        if (isCreatingExistingDebt) {
            textViewHint.setText("⚠️"+getString(R.string.existingDebtWarning));
            return;
        }

        // One bullet is added for each skill that is visible but not yet learned, separated by
        // newlines; with none the hint is hidden.
        String hint="";
        if (singleton.data.guru.isNotLearnedButVisible(SkillName.editTags)) {
            hint = "• " + getString(R.string.youCanEditTags);
        }


        if (singleton.data.guru.isNotLearnedButVisible(SkillName.noteFromTag)) {
            if (!hint.isEmpty()) hint+="\n";
            hint+= "• "+getString(R.string.youCanAddNoteHoldingTag);
        }

        if (hint.isEmpty()) {
            textViewHint.setVisibility(View.GONE);
            return;
        }

        textViewHint.setText(hint);
        textViewHint.setVisibility(View.VISIBLE);
    }

    /**
     * An exact "#global" note on a non-transfer payment makes selectedTag the active global
     * expense tag and clears the note. Returning true tells the note dialog not to record
     * anything.
     */
    private boolean noteHasGlobalTagCommand() {
        if (note.equals("#global") && type==TransactionType.payment && !transferTagsMode && !isTransferFromDebt) {
            singleton.data.guru.markSkillLearned(SkillName.travelMode, this);
            Analytics.reportEvent(Analytics.Event.globalTagEnabled.name());
            singleton.data.settings.globalTagExpense = selectedTag;
            note = "";
            checkContainerGlobalTagVisibility();
            return true;
        }
        return false;
    }

    private void goBack(ViewTagButton v) {
        viewCalculator.hide();
        // selectedTag may name a tag or an account; both lookups below are made and only the
        // non-tag case uses the destination.
        selectedTag = removeCurrencyIfExists(v.tag.name);   //strip a currency suffix like "(USD)" from the name

        // An empty field is saved as zero.
        if (editTextSum.getText().toString().equals("")) editTextSum.setText("0");

        // Reset so a rate confirmed for an earlier attempt is not reused.
        checkedRate = -1d;
        account = singleton.data.getAccount(accountName);
        Income destinationAccount = singleton.data.getAccount(selectedTag);

        // A transfer from debt converts its own currency in createTransaction. Other taps on an
        // account with another currency ask for the rate first, and onResult then continues with
        // createTransaction.
        if (isTransferFromDebt) {
            createTransaction();
        } else {
            if (!singleton.data.tagExist(selectedTag) && !account.currency.equals(destinationAccount.currency)) {
                showCurrencyRateDialog(destinationAccount);
            } else {
                createTransaction();
            }
        }
    }

    private void showCurrencyRateDialog(Income destinationAccount) {
        // The dialog gets the source currency, the sum in integer units and the destination
        // currency; OK calls onOkClick, which reports through onResult.
        ViewCheckRate viewCheckRate = new ViewCheckRate(this, account.currency, GV.inputToInt(editTextSum.getText().toString()), destinationAccount.currency);
        viewCheckRate.listener = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> viewCheckRate.onOkClick());
        AlertDialog d = builder.create();
        d.setView(viewCheckRate, 0, 0, 0, 0);
        d.show();
    }

    /**
     * Names matching neither an account nor a tag lose their last five characters, e.g.
     * "Wallet(USD)" becomes "Wallet". Matching names are returned unchanged.
     */
    private String removeCurrencyIfExists(String s) {

        if (!singleton.data.accountExist(s) && !singleton.data.tagExist(s))
            return s.substring(0, s.length() - 5);
        else
            return s;
    }

    private void createTransaction() {
        // The sum is parsed into integer money units by GV.inputToInt.
        long sum = GV.inputToInt(editTextSum.getText().toString());
        Transaction transaction = new Transaction();
        transaction.sum = sum;
        transaction.type = type;
        // The transaction shares the time object rather than a copy.
        transaction.date = time;
        boolean isEditRepeatTransaction = false;
        // Editing a repeat template keeps its repeat mode, and the flag stops a second future copy
        // from being added below.
        if (transactionToEdit != null && transactionToEdit.repeatMode.length() > 0) {
            transaction.repeatMode = repeatMode;
            isEditRepeatTransaction = true;
        }

        // From debt to account: the sum typed in base currency is converted into the account
        // currency, and rate holds the base-to-account ratio from CurrencyRates. A forgiven debt
        // being edited stays on "$Debt" with its original tag.
        if (isTransferFromDebt) {
            transaction.income = selectedTag;  //Moving debt to account
            transaction.tagName = debtTag;
            account = singleton.data.getAccount(selectedTag);
            transaction.currency = account.currency;
            transaction.rate = -1;

            if (!account.currency.equals(singleton.data.settings.currency)) {
                transaction.sum = CurrencyRates.convert(sum, singleton.data.settings.currency, account.currency);
                transaction.rate = CurrencyRates.getRate(singleton.data.settings.currency) / CurrencyRates.getRate(account.currency);
            }
            if ((GV.transactionToEdit != null) && GV.transactionToEdit.forgivenDebt) { //you can forgive debt only if editing transaction
                transaction.income = "$Debt";
                transaction.forgivenDebt = true;
                transaction.tagName = GV.transactionToEdit.tagName;
            }

        } else {

            // With no real source account and either a new entry or a forgiven debt, the entry
            // goes on the debt pseudo-account in base currency with rate 1.
            if(account==null && (transactionToEdit==null || Objects.requireNonNull(transactionToEdit).forgivenDebt)) { //Debt as new Transaction tag
                singleton.data.guru.markSkillLearned(SkillName.addExistingDebt, this);
                transaction.income = "$Debt";  //debts are added in base currency
                transaction.currency = singleton.data.settings.currency;
                transaction.rate = 1;
                transaction.tagName = selectedTag;  //tagName represents the specific debt
                transaction.forgivenDebt = true;
            } else { //Normal transaction

                if (account==null && transactionToEdit!=null) { //if we modify some currency transaction, in which account doesn't exist anymore
                    account =new Income(accountName, 0l, transactionToEdit.currency);
                }
                transaction.income = accountName;  // From Account

                // toIncome is set only when selectedTag names an account and no tag has the same
                // name, so a tag wins on a name clash.
                if (!singleton.data.tagExist(selectedTag) && singleton.data.accountExist(selectedTag)) {
                    transaction.toIncome = selectedTag;  //To Account
                }

                transaction.currency = account.currency;

                transaction.tagName = selectedTag;
                // A positive checked rate wins; otherwise the rate is the base currency rate
                // divided by the account currency rate.
                double courseToBase = CurrencyRates.getRate(singleton.data.settings.currency) / CurrencyRates.getRate(account.currency);
                transaction.rate = checkedRate > 0 ? checkedRate : courseToBase;   //1 if it's same currency
            }
        }


        // The old effect is removed before the new one is added. Split edits skip this because the
        // original stays and only its sum shrinks below. Repeat templates have no effect and are
        // deleted.
        if (GV.transactionToEdit != null && !GV.transactionToSplit && transactionToEdit.repeatMode.length() == 0) {
            singleton.data.deleteTransactionEffectAccounts(GV.transactionToEdit);  //delete old effect on account
        }

        if (GV.transactionToEdit != null && transactionToEdit.repeatMode.length() != 0) {
            singleton.data.deleteTransaction(GV.transactionToEdit);  // repeat transactions  don't have effect on account, just delete them
        }

        // An account picked from the account popup overrides the source account. The currency
        // follows it and the rate is recomputed for it, replacing any checked rate.
        if (!newAccountForEditedTransaction.isEmpty() && singleton.data.getAccount(newAccountForEditedTransaction)!=null) {
            transaction.income = newAccountForEditedTransaction;
            account = singleton.data.getAccount(newAccountForEditedTransaction);
            transaction.currency = account.currency;

            transaction.rate = CurrencyRates.getRate(singleton.data.settings.currency) / CurrencyRates.getRate(account.currency);   //1 if it's same currency
        }

        if (GV.transactionToSplit) {
            singleton.data.guru.markSkillLearned(SkillName.splitTransaction, this);
        }

        // E.g. splitting 300 out of 1000 leaves the original at 700.
        if (GV.transactionToEdit != null && GV.transactionToSplit) { //reduce total moved sum
            GV.transactionToEdit.sum = GV.transactionToEdit.sum - transaction.sum;
        }

        // Only for new entries: a past date is kept for the next date-button tap, otherwise today
        // is kept.
        if (GV.transactionToEdit == null) {
            GV.latestLaunchDate = (transaction.date.compareTo(DateTime.today())==-1) ? transaction.date : DateTime.today();
        }

        if (parentTag.equals("$Debt")) {
            singleton.data.guru.markSkillLearned(SkillName.addDebt, this);
        }

        // Forgiven debts, split parts, debt entries, repeat templates and "#noeffect" notes are
        // stored without touching balances; all others go through addTransactionSafe.
        if (transaction.forgivenDebt || GV.transactionToSplit  || transaction.income.equals("$Debt")  || !transaction.repeatMode.equals("") || note.contains("#noeffect")) {
            singleton.data.addTransaction(transaction);
        } else {
            addTransactionSafe(transaction);  //Transaction is added with calculating its effect on accounts
        }

        singleton.data.sortTransactions();
        GV.dataChanged = true;


        // The command is removed from the stored note and unlocks the related setting.
        if (note.contains("#noeffect")) {
            singleton.data.settings.showNoEffectCommand = true;
            note = note.replace("#noeffect", "");
        }

        // Set after storing, which still reaches the stored entry because the same object was
        // added.
        transaction.description = note;
        // An active global tag replaces the tag and keeps the chosen one in the description, e.g.
        // tag "Food" with note "lunch" under global "Trip" is stored as tag "Trip" with "#Food,
        // lunch".
        if (isActiveGlobalTagExpense() && type == TransactionType.payment) {
            transaction.tagName = singleton.data.settings.globalTagExpense;

            if (!selectedTag.equals(singleton.data.settings.globalTagExpense)) {
                transaction.description = "#" + selectedTag;
                if (note.length() > 0) {
                    transaction.description += ", " + note;
                }
            } else {
                if (note.length() > 0) {
                    transaction.description = note;
                }
            }
        }

        // Runs after the description is set, since it may cut the description at the command.
        checkForDebtCommand(transaction);

        // The current entry is a normal one, because repeatMode was copied to it only when editing
        // a template. A separate template dated at the next repeat date is added without any
        // balance effect.
        if (repeatMode.length() > 0 && !isEditRepeatTransaction) {
            Transaction tr = new Transaction();
            tr.repeatMode = repeatMode;
            tr.date = transaction.date;
            tr.date = transaction.date.getNextRepeatDate(repeatMode);
            tr.currency = transaction.currency;
            tr.description = transaction.description;
            tr.deviceName = transaction.deviceName;
            tr.rate = transaction.rate;
            tr.income = transaction.income;
            tr.sum = transaction.sum;
            tr.type = transaction.type;
            tr.toIncome = transaction.toIncome;
            tr.tagName = transaction.tagName;
            tr.merged = transaction.merged;
            tr.external = transaction.external;

            singleton.data.addTransaction(tr);
            singleton.data.guru.markSkillLearned(SkillName.recurrentTransaction, this);
        }

        // Sound and analytics are only for new entries.
        if (GV.transactionToEdit == null) {  //only for new transactions
            Analytics.reportEvent(Analytics.Event.addTransaction.name());
            playSound(transaction);
        }

        // A plain new income marks a good moment to ask for a rating.
        if (transaction.type == TransactionType.income && GV.transactionToEdit == null && !GV.transactionToSplit && repeatMode.length()==0 ) {
            ActivityMain.bestTimeToAskRating = true;
        }

        singleton.data.guru.markSkillLearned(SkillName.createTransaction, this);

        // A widget launch closes the whole task; otherwise the screen closes as on back.
        if (widgetAccess) {
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Chooses the sound by type and then swaps in the transfer sound for transfers, releasing the
     * first player. Each player releases itself on completion.
     */
    void playSound(Transaction transaction) {
        if (!singleton.data.settings.enableSounds) {
            return;
        }
        MediaPlayer soundTransaction = null;
        if(transaction.type == TransactionType.payment){
            soundTransaction = MediaPlayer.create(context, R.raw.expense);
        }else {
            soundTransaction = MediaPlayer.create(context, R.raw.income);
        }

        if (transaction.isTransfer()) {
            soundTransaction.release();
            soundTransaction = MediaPlayer.create(context, R.raw.transfer);
        }
        soundTransaction.setOnCompletionListener(MediaPlayer::release);
        soundTransaction.start();
    }

    private void checkForDebtCommand(Transaction t) {
        // The command is "#" plus the lower-cased Debts tab label. Text after the command and a
        // space names the debt tag, e.g. "taxi #debts Car loan" gives "Car loan". Only new
        // payments are checked.
        String debtCommand = "#" + getString(R.string.tabDebts).toLowerCase();
        int pos = note.indexOf(debtCommand);
        if (pos >= 0 && type == TransactionType.payment && GV.transactionToEdit == null) {
            String tagD = note.substring(pos).replace(debtCommand + " ", "");

            Tag tag = singleton.data.getTag(tagD);
            // With an existing debt tag, an income on the same account with that debt tag is added
            // and balanced, with the spent tag as its description.
            if (tag != null && tag.parent.equals("$Debt")) {
                Transaction tDebt = new Transaction();
                tDebt.sum = t.sum;
                tDebt.description = t.tagName;
                tDebt.currency = t.currency;
                tDebt.rate = t.rate;
                tDebt.date = t.date;
                tDebt.income = t.income;

                tDebt.tagName = tag.name;
                tDebt.type = TransactionType.income;
                addTransactionSafe(tDebt);
            }

            // The stored note keeps only the text before the command.
            t.description = note.substring(0, pos);
            // With no such debt tag, a new add screen opens in income mode inside the $Debt group
            // with the sum and note prefilled, so the user can pick or create the debt there.
            if (tag == null) {
                Intent intent = new Intent(this, ActivityAddTransaction.class);
                GV.incomeName = account.name;
                intent.putExtra("type", "income");
                intent.putExtra("parentTag", "$Debt");
                intent.putExtra("doubleTransactionNote", t.tagName);
                intent.putExtra("accountEditAmount", GV.intToMoney(t.sum));
                startActivity(intent);
            }
        }
    }

    /**
     * Stores the entry, then changes balances. A payment lowers the source and an income raises
     * it. When selectedTag is an account and not a transfer from debt, the destination moves the
     * other way and toIncome is set. A checked rate multiplies and truncates, e.g. 1000 at 0.9
     * gives 900; otherwise CurrencyRates.convert maps between the two currencies.
     */
    private void addTransactionSafe(Transaction transaction) {
        singleton.data.addTransaction(transaction);
        if (transaction.type == TransactionType.payment) {
            account.sum -= transaction.sum;
            if (!singleton.data.tagExist(selectedTag) && !isTransferFromDebt) {
                if (checkedRate>0) {
                    Income destAccount = singleton.data.getAccount(selectedTag);
                    destAccount.sum = (long)(destAccount.sum + transaction.sum*transaction.rate);
                } else {
                    singleton.data.getAccount(selectedTag).sum += CurrencyRates.convert(transaction.sum, account.currency, singleton.data.getAccount(selectedTag).currency);
                }
                transaction.toIncome = selectedTag;

                singleton.data.guru.markSkillLearned(SkillName.transfer, this);
            }
        }

        if (transaction.type == TransactionType.income) {
            account.sum += transaction.sum;
            if (!singleton.data.tagExist(selectedTag) && !isTransferFromDebt) {
                if (checkedRate>0) {
                    Income destAccount = singleton.data.getAccount(selectedTag);
                    destAccount.sum = (long)(destAccount.sum - transaction.sum*transaction.rate);
                } else {
                    singleton.data.getAccount(selectedTag).sum -= CurrencyRates.convert(transaction.sum, account.currency, singleton.data.getAccount(selectedTag).currency);
                }
                transaction.toIncome = selectedTag;

                singleton.data.guru.markSkillLearned(SkillName.transfer, this);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_transactions, menu);
        // The tag-type toggle is hidden inside the debt group of the debt account and for
        // transfers from debt.
        if (((accountName != null && accountName.equals("$Debt")) && (parentTag != null && parentTag.equals("$Debt"))) || isTransferFromDebt) menu.findItem(R.id.action_changeTagType).setVisible(false);

        MyStyle.overlayMenuIconsColorToMatchTheme(this, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_editTags) {
            return onTagEditorClick();
        }
        if (id == R.id.action_changeTagType) {
            return onTagTypeClick(item);
        }
        // The toolbar home button goes through onBackPressed, so a widget launch also closes the
        // task here.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A "$Debt" group overrides the type, because the later putExtra replaces the same key.
     */
    private boolean onTagEditorClick() {
        GV.dataChanged = true;
        Intent intent = new Intent(this, ActivityEditTags.class);
        if (type == TransactionType.payment)
            intent.putExtra("type", "payment");
        if (type == TransactionType.income)
            intent.putExtra("type", "income");
        if (parentTag.equals("$Debt"))
            intent.putExtra("type", "$Debt");
        startActivity(intent);
        return true;
    }

    /**
     * The icon shows the mode a tap would switch to. The grid returns to the top level and is
     * redrawn without the scale animation.
     */
    private boolean onTagTypeClick(MenuItem item) {
        if (transferTagsMode) {
            transferTagsMode = false;
            item.setIcon(MyStyle.getColoredImage(this, R.drawable.icon_transfer, R.attr.colorTextPrimary));
        } else {
            transferTagsMode = true;
            item.setIcon(MyStyle.getColoredImage(this, R.drawable.icon_tag, R.attr.colorTextPrimary));
        }
        parentTag = "";
        llBackToParent.setVisibility(View.GONE);
        redrawTags(true);
        return true;
    }

    @Override
    public void onBackPressed() {
        // A widget launch closes the whole task instead of returning to the app.
        if (widgetAccess) {
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResultChanged() {
        // The field is only rewritten when empty or different from the calculator result, which
        // avoids needless setText calls that would re-run the split watcher; the cursor then goes
        // to the end.
        if ((editTextSum.getText().length() == 0) ||
                (editTextSum.getText().length() != 0 && !viewCalculator.getResult().equals(editTextSum.getText().toString()))) {
            editTextSum.setText(viewCalculator.getResult());
        }

        editTextSum.setCursorVisible(true);
        editTextSum.setSelection(editTextSum.getText().toString().length());

    }

    @Override
    public void onResult(Double rate) {
        // Called from ViewCheckRate once the user confirms; the stored rate is then used by
        // createTransaction and addTransactionSafe.
        checkedRate = rate;
        createTransaction();
    }

    @Override
    public void onViewDatePicker_OkClicked() {
        time = viewDatePicker.getSelectedDate();
        repeatMode = viewDatePicker.getRepeatMode();
        butDate.setText(time.getDayMonthYear(this));
        // A year more than one past the current year counts as the future: it is set to
        // Constants.futureYear and labelled as such.
        if (time.year > DateTime.today().year + 1) {
            butDate.setText(getResources().getString(R.string.inFuture2099));
            time.year = Constants.futureYear;
        }


        // The repeat note is refreshed after dismissing, since it depends on the new time and
        // repeatMode.
        datePickerDialog.dismiss();
        checkRepeatNoteVisibility();
    }

}
