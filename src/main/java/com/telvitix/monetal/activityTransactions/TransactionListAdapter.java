/*
 * Feeds a ListView on the transaction list screen with a mixed list of rows: transactions, day
 * headers, month panels, spacers, a tip and a statistics block. Items are appended in display
 * order through addItem and dropped with clearItems. getItemViewType picks a row kind from each
 * item's class name, and getView hands the row to the matching draw method. Each draw method
 * inflates its layout once, keeps the child views in a holder stored as the view's tag, and
 * rebinds that holder when the view is reused. Rows read display state from the owning activity,
 * the static GV fields and Singleton.data, and their click handlers either toast converted sums or
 * balances or open a new list screen after setting GV fields.
 */
package com.telvitix.monetal.activityTransactions;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;

import com.telvitix.monetal.CurrencyRates;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.Device;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.R;
import com.telvitix.monetal.SkillName;
import com.telvitix.monetal.Sync;
import com.telvitix.monetal.Tag;
import com.telvitix.monetal.Transaction;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.activityTransactions.Views.DayViewHolder;
import com.telvitix.monetal.activityTransactions.Views.DayViewModel;
import com.telvitix.monetal.activityTransactions.Views.MonthViewHolder;
import com.telvitix.monetal.activityTransactions.Views.MonthViewModel;
import com.telvitix.monetal.activityTransactions.Views.SpaceViewHolder;
import com.telvitix.monetal.activityTransactions.Views.SpaceViewModel;
import com.telvitix.monetal.activityTransactions.Views.TipViewHolder;
import com.telvitix.monetal.activityTransactions.Views.TipViewModel;
import com.telvitix.monetal.activityTransactions.Views.TransactionViewHolder;
import com.telvitix.monetal.activityTransactions.Views.TransactionsInfoViewHolder;
import com.telvitix.monetal.activityTransactions.Views.TransactionsInfoViewModel;
import com.telvitix.monetal.models.Analytics;
import com.telvitix.monetal.models.FinanceCalculatedInfo;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;
import com.telvitix.monetal.sharedViews.ViewTagButton;

import java.util.ArrayList;

/**
 * Item order in itemsToShow is display order. Every item must be one of the five view model
 * classes named in getItemViewType or a Transaction, because any other class falls through to the
 * transaction row and its cast.
 */
class TransactionListAdapter extends BaseAdapter {
    /**
     * The values 0 to 5 are the ones getItemViewType returns and are also the switch keys in
     * getView.
     */
    static final int TYPE_TRANSACTION = 0;
    private static final int TYPE_DAY = 1;
    private static final int TYPE_MONTH = 2;
    private static final int TYPE_SPACE = 3;
    /**
     * BaseAdapter needs every value from getItemViewType to be below getViewTypeCount. The highest
     * type used is 5, so 7 keeps that rule.
     */
    private static final int TYPE_MAX_COUNT = 7;
    private static final int TYPE_TIP = 4;
    private static final int TYPE_TRANSACTIONSINFO = 5;

    private final ActivityTransactionList activityTransactionList;
    /**
     * A raw list holding both view models and Transaction objects. The row kind is worked out per
     * item at draw time, not when the item is stored.
     */
    private ArrayList itemsToShow = new ArrayList();
    private final LayoutInflater mInflater;

    /**
     * Created by the first tip row drawn and kept for the adapter's lifetime. While it is
     * non-null, bounceTextView returns at once, so later tip rows are never animated.
     */
    ObjectAnimator bounceAnimator;
    /**
     * Holds the holder of the most recently drawn tip row. It is overwritten each time drawTipView
     * runs.
     */
    TipViewHolder tipHolder;

    /**
     * The activity is used as Context for inflating, colours and toasts, and also as the source of
     * the current account, tag, search and month state.
     */
    TransactionListAdapter(ActivityTransactionList activityTransactionList) {
        this.activityTransactionList = activityTransactionList;
        mInflater = (LayoutInflater) activityTransactionList.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Notifies on every call, so adding n items triggers n refreshes of the list.
     */
    void addItem(final Object item) {
        itemsToShow.add(item);
        notifyDataSetChanged();
    }

    /**
     * Matching on the simple class name means a renamed or subclassed view model lands in the
     * default branch. For example, a subclass of DayViewModel has a different simple name and is
     * drawn as a Transaction, which fails at the cast.
     */
    @Override
    public int getItemViewType(int position) {
        String name = itemsToShow.get(position).getClass().getSimpleName();

        switch (name) {
            case "DayViewModel": {
                return TYPE_DAY;
            }
            case "MonthViewModel":
                return TYPE_MONTH;
            case "SpaceViewModel":
                return TYPE_SPACE;
            case "TipViewModel":
                return TYPE_TIP;
            case "TransactionsInfoViewModel":
                return TYPE_TRANSACTIONSINFO;
            default: {
                return TYPE_TRANSACTION;
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        return itemsToShow.size();
    }

    @Override
    public Object getItem(int position) {
        return itemsToShow.get(position);
    }

    /**
     * The position itself is used as the id, so ids do not follow an item when it moves in the
     * list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Because getItemViewType separates the row kinds, the ListView only passes back a convertView
     * inflated for the same type. That is why each draw method can cast the view's tag straight to
     * its own holder.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row;
        int type = getItemViewType(position);

        switch (type) {
            case TYPE_TRANSACTION: {
                row = drawTransaction(position, convertView);
                break;
            }
            case TYPE_DAY:
                row = drawDayView(position, convertView);
                break;
            case TYPE_MONTH:
                row = drawMonthView(position, convertView);
                break;
            case TYPE_SPACE:
                row = drawSpaceView(position, convertView);
                break;
            case TYPE_TIP:
                row = drawTipView(position, convertView);
                break;
            case TYPE_TRANSACTIONSINFO:
                row = drawTransactionInfoView(position, convertView);
                break;
            // This branch cannot be reached with the current getItemViewType. If it were, it would
            // return the recycled view as is, or null.
            default:
                row = convertView;
                break;
        }

        return row;
    }

    private View drawTransaction(int position, View convertView) {
        TransactionViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_transaction, null);
            holder = new TransactionViewHolder();
            holder.textViewName = convertView.findViewById(R.id.textViewName);
            holder.textViewSum = convertView.findViewById(R.id.textViewSum);
            holder.textViewSign = convertView.findViewById(R.id.textViewSign);
            holder.textViewDecription = convertView.findViewById(R.id.description);
            holder.buttonTag = convertView.findViewById(R.id.ViewTagButton);
            holder.backgroundLayout = convertView.findViewById(R.id.backgroundLayout);
            holder.butRepeat = convertView.findViewById(R.id.butRepeat);
            holder.imageRepeat = convertView.findViewById(R.id.imageRepeat);

            convertView.setTag(holder);
        } else {
            holder = (TransactionViewHolder) convertView.getTag();
        }

        // Tag colours come from the stored tag. A tag name with no stored Tag gets a placeholder
        // using the opacity colour and the income type, so the button still renders.
        Transaction transaction = (Transaction) itemsToShow.get(position);
        Tag tag = Singleton.data.getTag(transaction.tagName);
        if (tag == null)
            tag = new Tag(transaction.tagName, MyStyle.getColor(activityTransactionList, R.attr.colorOpacity), TransactionType.income);
        holder.buttonTag.setTag(tag);
        holder.buttonTag.showGroupLabel(false);

        // The label combines the account name, shown only in the "Total" view, with the device
        // name in parentheses. For example, account "Cash" from device "Phone" gives "Cash
        // (Phone)". With neither part, the label is empty and its view is hidden.
        String name = "";
        if (activityTransactionList.incomeName.equals("Total"))
            if (!transaction.income.equals("$Debt")) //цей знак відокремлює записи про кредити від інших транзакцій
                name = transaction.income + " ";
        if (!transaction.deviceName.isEmpty())
            name = name + "(" + transaction.deviceName + ")";
        holder.textViewName.setText(name);
        if (name.isEmpty())
            holder.textViewName.setVisibility(View.GONE);
        else
            holder.textViewName.setVisibility(View.VISIBLE);

        // The tag button only drills down into a tag while no tag is selected. The listener is
        // explicitly cleared otherwise, so a recycled row does not keep a stale one.
        if (GV.selectedTagName == null)
            holder.buttonTag.setOnClickListener(v -> showTagTransactions(v, transaction));
        else
            holder.buttonTag.setOnClickListener(null);
        // If the note carries a tag and the row's tag is the selected one, this listener replaces
        // the null set above. Tapping then opens the sub-tag view.
        if (GV.subTag == null) {
            String nameFromNote = transaction.getTagFromDescription();
            if (!nameFromNote.isEmpty())
                if (transaction.tagName.equals(GV.selectedTagName))
                    holder.buttonTag.setOnClickListener(v -> showTransactionsFromNoteTag(transaction));
        }

        int colorBackground = MyStyle.getColor(activityTransactionList, R.attr.colorBackgroundSecondary);
        holder.backgroundLayout.setBackground(getRoundCornerDrawable(colorBackground));

        String cur = transaction.currency == null ? Singleton.data.settings.currency : transaction.currency;
        String sum = GV.intToMoney(transaction.sum, cur);
        holder.textViewSum.setText(sum);
        // The sum colour is reset on every bind because the external-device and future-date
        // branches below recolour it on recycled rows.
        holder.textViewSum.setTextColor(MyStyle.getColor(activityTransactionList, R.attr.colorTextPrimary));

        int greenColor = MyStyle.getColor(activityTransactionList, R.attr.colorIncome);
        int textColor = MyStyle.getColor(activityTransactionList, R.attr.colorTextPrimary);
        // The sign colour is reset first so a row reused from a green "+" row does not stay green.
        holder.textViewSign.setTextColor(textColor);
        // The sign depends on whether money enters or leaves the viewed account. Viewing "Cash",
        // an income into "Cash" shows a green "+" with its tag. An income row whose income field
        // is another account shows "−" with that account's name. A payment from another account
        // shows a green "+" with that account's name, while a payment from "Cash" shows "−" with
        // its tag. In the "Total" view, incomes always show "+" and payments always show "−".
        if (transaction.type == TransactionType.income)
            if (transaction.income.equals(activityTransactionList.incomeName) || activityTransactionList.incomeName.equals("Total")) {
                holder.textViewSign.setText("+");
                holder.textViewSign.setTextColor(greenColor);
                holder.buttonTag.setText(transaction.tagName);
            } else {
                holder.textViewSign.setText("−");
                holder.buttonTag.setText(transaction.income);
            }
        if (transaction.type == TransactionType.payment)
            if (!transaction.income.equals(activityTransactionList.incomeName) && !activityTransactionList.incomeName.equals("Total")) {
                holder.textViewSign.setText("+");
                holder.textViewSign.setTextColor(greenColor);
                holder.buttonTag.setText(transaction.income);
            } else {
                holder.textViewSign.setText("−");
                holder.buttonTag.setText(transaction.tagName);
            }

        if (!transaction.description.isEmpty()) {
            holder.textViewDecription.setText(transaction.description);
            holder.textViewDecription.setVisibility(View.VISIBLE);
        } else
            holder.textViewDecription.setVisibility(View.GONE);


        // The listener is reattached on every bind, so the lambda always refers to the transaction
        // currently shown in this row.
        holder.textViewSum.setOnClickListener(v -> {
            // no currency means the default one, so there is nothing to convert
            if (transaction.currency == null || transaction.currency.equals(Singleton.data.settings.currency))
                return;
            onTransactionSumClick(transaction);
        });
        holder.textViewSum.setLongClickable(true);

        // Rows from other devices get a separate look from the activity. The else branch restores
        // full opacity and the primary colour so a recycled row leaves that look behind.
        if (!transaction.deviceName.isEmpty())
            activityTransactionList.setExternalTransactionModeForHolder(holder);
        else {
            holder.textViewSum.setTextColor(MyStyle.getColor(activityTransactionList, R.attr.colorTextPrimary));
            holder.buttonTag.setAlpha(1);
        }

        // A result of 1 marks a date after today. Such rows get a flat background colour in place
        // of the rounded drawable and secondary text. This runs after the device branch, so it
        // overrides the sum colour set there.
        if (transaction.date.compareTo(DateTime.today()) == 1) {
            holder.backgroundLayout.setBackgroundColor(
                    MyStyle.getColor
                            (activityTransactionList,
                                    R.attr.colorBackground));
            holder.textViewSum.setTextColor(
                    MyStyle.getColor
                            (activityTransactionList,
                                    R.attr.colorTextSecondary));
        }

        // An empty repeatMode hides the button. "?" shows a question icon that opens the
        // confirmation dialog. Any other value shows the recurrence icon, which toasts a note
        // built from the mode and date.
        if (transaction.repeatMode.equals(""))
            holder.butRepeat.setVisibility(View.GONE);
        else {
            holder.butRepeat.setVisibility(View.VISIBLE);
            Drawable question = MyStyle.getColoredImage(activityTransactionList, R.drawable.icon_question, R.attr.colorBackground);
            Drawable reccurent = MyStyle.getColoredImage(activityTransactionList, R.drawable.icon_reccurent, R.attr.colorBackground);
            // Both drawables are built on every bind even though only one is used.
            if (transaction.repeatMode.equals("?")) {
                holder.imageRepeat.setImageDrawable(question);
                holder.imageRepeat.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.imageRepeat.setAdjustViewBounds(true);
                holder.butRepeat.setOnClickListener(v -> activityTransactionList.showConfirmTransactionDialog(transaction));
            } else {
                holder.imageRepeat.setImageDrawable(reccurent);
                holder.butRepeat.setOnClickListener(v -> {
                    String note = GV.getRepeatNote(activityTransactionList, transaction.repeatMode, transaction.date);
                    Toast noteToast = Toast.makeText(activityTransactionList.getApplicationContext(), note, Toast.LENGTH_SHORT);
                    // The toast sits at the top centre, 50 dip down.
                    noteToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, GV.toDIP(50));
                    noteToast.show();
                });
            }
        }

        // When a tag is selected and the note starts with "#", the button shows the tag named in
        // the note if it exists. The description then shows the note without that tag, and is
        // hidden if nothing else remains.
        if (transaction.description.startsWith("#") && activityTransactionList.selectedTag != null) {
            String modTagName = transaction.getTagFromDescription();
            if (!modTagName.equals("")) {
                Tag modTag = Singleton.data.getTag(modTagName);
                if (modTag != null) {
                    holder.buttonTag.setTag(modTag);
                    holder.buttonTag.showGroupLabel(false);
                }
                if (!transaction.getDescriptionWithoutTag().isEmpty())
                    holder.textViewDecription.setText(transaction.getDescriptionWithoutTag());
                else
                    holder.textViewDecription.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * A day header shows the date and day sum. Tapping the sum toasts balances, and tapping the
     * date toasts a longer date description.
     */
    private View drawDayView(int position, View convertView) {
        DayViewHolder holder;

        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.view_day, null);
            holder = new DayViewHolder();
            holder.textViewDate = convertView.findViewById(R.id.textViewDate);
            holder.textViewDaySum = convertView.findViewById(R.id.textViewDaySum);
            holder.textViewSpace = convertView.findViewById(R.id.space);
            holder.panel = convertView.findViewById(R.id.panel);

            convertView.setTag(holder);
        } else {
            holder = (DayViewHolder) convertView.getTag();
        }

        DayViewModel viewModel = (DayViewModel) itemsToShow.get(position);
        holder.textViewDate.setText(viewModel.day);
        holder.textViewDaySum.setText(viewModel.sum);
        holder.textViewDaySum.setOnClickListener(v -> {
            onDaySumClick(viewModel.date);
        });

        // For dates where diff() is between 1 and 9, the sum text is replaced by the short
        // lowercase date description.
        if (viewModel.date.diff() > 0 & viewModel.date.diff() < 10)
            holder.textViewDaySum.setText(viewModel.date.getDescription(activityTransactionList, false).toLowerCase());

        // The date is stored on the view as a string and parsed back in the listener. The toast
        // therefore uses whatever date the row holds at tap time, and nothing is shown when the
        // description is empty.
        holder.textViewDate.setTag(viewModel.date.toStringWP());
        holder.textViewDate.setOnClickListener(v -> {
            String sDate = v.getTag().toString();
            DateTime d = new DateTime(sDate);
            String dateDescription = d.getDescription(activityTransactionList, true);
            if (!dateDescription.isEmpty()) {
                Toast t = Toast.makeText(v.getContext(), dateDescription, Toast.LENGTH_SHORT);
                t.show();
            }
        });
        if (viewModel.spaced)
            holder.textViewSpace.setVisibility(View.VISIBLE);
        else
            holder.textViewSpace.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * The reuse branch reads the holder from the view's tag, but no setTag call appears in this
     * method. It relies on the holder constructor having stored itself on the view.
     */
    private View drawTransactionInfoView(int position, View convertView) {
        TransactionsInfoViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_transaction_info, null);
            holder = new TransactionsInfoViewHolder(activityTransactionList, convertView);
        } else {
            holder = (TransactionsInfoViewHolder) convertView.getTag();
        }

        TransactionsInfoViewModel viewModel = (TransactionsInfoViewModel) itemsToShow.get(position);

        holder.averageAmount.setText(activityTransactionList.getString(R.string.averageTransactionAmount) + " " + viewModel.averageAmount);
        holder.days.setText(activityTransactionList.getString(R.string.transactionDays) + " " + viewModel.days + ",  " + activityTransactionList.getString(R.string.dayAverage) + " " + viewModel.averagePerDay);
        holder.averageAllDays.setText(activityTransactionList.getString(R.string.daysInPeriod) + " " + viewModel.totalNumberOfDays + ",  " + activityTransactionList.getString(R.string.dayAverage) + " " + viewModel.averagePerAllDays);
        holder.averageMonthAmount.setText(activityTransactionList.getString(R.string.averageInMonth) + " " + viewModel.averageMonthAmount);
        holder.count.setText(activityTransactionList.getString(R.string.numberOfTransaction) + ": " + viewModel.count);
        holder.minAmount.setText(activityTransactionList.getString(R.string.minAmount) + " " + viewModel.minAmount);
        holder.maxAmount.setText(activityTransactionList.getString(R.string.maxAmount) + " " + viewModel.maxAmount);


        // Lines are hidden when they would repeat another value. The days line is hidden when days
        // equals the transaction count. Min and max are hidden when they are equal or when there
        // are fewer than 10 transactions, and the average line is hidden when it equals the
        // minimum.
        if (viewModel.days.equals(viewModel.count))
            holder.days.setVisibility(View.GONE);
        else
            holder.days.setVisibility(View.VISIBLE);

        if (viewModel.minAmount.equals(viewModel.maxAmount) || Integer.valueOf(viewModel.count) < 10) {
            holder.maxAmount.setVisibility(View.GONE);
            holder.minAmount.setVisibility(View.GONE);
        } else {
            holder.maxAmount.setVisibility(View.VISIBLE);
            holder.minAmount.setVisibility(View.VISIBLE);
        }

        if (viewModel.minAmount.equals(viewModel.averageAmount))
            holder.averageAmount.setVisibility(View.GONE);
        else
            holder.averageAmount.setVisibility(View.VISIBLE);

        // While a search text is active, the average over all days in the period is hidden.
        if (!activityTransactionList.searchedText.equals(""))
            holder.averageAllDays.setVisibility(View.GONE);
        else
            holder.averageAllDays.setVisibility(View.VISIBLE);

        if (activityTransactionList.monthToShow.year - 1 > DateTime.today().year)
            holder.averageMonthAmount.setVisibility(View.VISIBLE);
        else
            holder.averageMonthAmount.setVisibility(View.GONE);

        // The chart is filled last, after all text lines are set.
        holder.setChartData(activityTransactionList, viewModel);

        return convertView;
    }

    private View drawSpaceView(int position, View convertView) {
        SpaceViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_space, null);
            holder = new SpaceViewHolder();
            holder.textViewDate = convertView.findViewById(R.id.centerText);
            holder.sizeContainer = convertView.findViewById(R.id.sizeContainer);
            holder.leftText = convertView.findViewById(R.id.leftText);

            convertView.setTag(holder);
        } else {
            holder = (SpaceViewHolder) convertView.getTag();
        }

        SpaceViewModel viewModel = (SpaceViewModel) itemsToShow.get(position);

        holder.textViewDate.setText(viewModel.text);
        holder.leftText.setText(viewModel.leftText);
        holder.leftText.setTextColor(MyStyle.getColor(activityTransactionList, R.attr.colorTextPrimary));
        // The height grows 20 dip per size unit. For example, size 3 gives a minimum of
        // GV.toDIP(60).
        holder.sizeContainer.setMinimumHeight(GV.toDIP(20 * viewModel.size));

        return convertView;
    }

    private View drawTipView(int position, View convertView) {
        TipViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_tip, null);
            holder = new TipViewHolder();
            holder.textView = convertView.findViewById(R.id.text);

            convertView.setTag(holder);
        } else {
            holder = (TipViewHolder) convertView.getTag();
        }

        TipViewModel viewModel = (TipViewModel) itemsToShow.get(position);

        holder.textView.setText(viewModel.text);

        tipHolder = holder;
        bounceTextView(holder.textView);

        return convertView;
    }

    /**
     * The keyframes are in pixels and are spread evenly over 1200 ms, so each of the five moves
     * takes 240 ms. With the 5000 ms pause in onAnimationEnd, one cycle runs about every 6.2
     * seconds.
     */
    private void bounceTextView(TextView view) {
        if (bounceAnimator != null)
            return;

        float[] translationYValues = new float[]{0f, -16f, 16f, -12f, 8f, 0f}; // Values for each step of the bounce
        bounceAnimator = ObjectAnimator.ofFloat(view, "translationY", translationYValues);
        bounceAnimator.setDuration(1200); // Duration of the whole bounce

        bounceAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Each run restarts 5 seconds after it ends, until the list is destroyed.
                // onAnimationEnd also fires after cancel(), so cancelling alone does not stop the loop.
                if (!activityTransactionList.isDestroyed())
                    new Handler().postDelayed(bounceAnimator::start, 5000);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        bounceAnimator.start();
    }

    private View drawMonthView(int position, View convertView) {
        MonthViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_month_panel, null);
            holder = new MonthViewHolder();
            holder.textViewMonth = convertView.findViewById(R.id.textViewMonth);
            holder.totalSum = convertView.findViewById(R.id.totalSum);
            holder.paymentSum = convertView.findViewById(R.id.paymentSum);
            holder.incomeSum = convertView.findViewById(R.id.incomeSum);
            holder.llDevices = convertView.findViewById(R.id.llDevices);

            convertView.setTag(holder);
        } else {
            holder = (MonthViewHolder) convertView.getTag();
        }

        MonthViewModel viewModel = (MonthViewModel) itemsToShow.get(position);

        holder.textViewMonth.setText(viewModel.date);
        holder.totalSum.setText(viewModel.sum);
        holder.paymentSum.setText(viewModel.expense);
        holder.incomeSum.setText(viewModel.income);
        holder.textViewMonth.setTextColor(MyStyle.getColor(activityTransactionList, R.attr.colorTextPrimary));
        holder.totalSum.setTextColor(MyStyle.getColor(activityTransactionList, R.attr.colorTextPrimary));
        holder.paymentSum.setTextColor(MyStyle.getColor(activityTransactionList, R.attr.colorTextPrimary));
        holder.incomeSum.setTextColor(MyStyle.getColor(activityTransactionList, R.attr.colorTextPrimary));

        // Tapping a month sum toasts it converted from the default currency into the account's
        // currency, prefixed with "~". When there is no such account, or its currency is the
        // default, the listeners are cleared so recycled panels do not keep converting.
        Income acc = Singleton.data.getAccount(GV.incomeName);
        if (acc == null || acc.currency.equals(Singleton.data.settings.currency)) {
            holder.totalSum.setOnClickListener(null);
            holder.paymentSum.setOnClickListener(null);
            holder.incomeSum.setOnClickListener(null);
        } else {
            holder.totalSum.setOnClickListener(v -> {
                String s = "~" + GV.intToMoney(CurrencyRates.convert(GV.inputToInt(viewModel.sum), Singleton.data.settings.currency, acc.currency)) + CurrencyRates.getCurrencySymbol(acc.currency);
                Toast t = Toast.makeText(activityTransactionList.getApplicationContext(), s, Toast.LENGTH_SHORT);
                t.show();
            });
            holder.incomeSum.setOnClickListener(v -> {
                String s = "~" + GV.intToMoney(CurrencyRates.convert(GV.inputToInt(viewModel.income), Singleton.data.settings.currency, acc.currency)) + CurrencyRates.getCurrencySymbol(acc.currency);
                Toast t = Toast.makeText(activityTransactionList.getApplicationContext(), s, Toast.LENGTH_SHORT);
                t.show();
            });
            holder.paymentSum.setOnClickListener(v -> {
                String s = "~" + GV.intToMoney(CurrencyRates.convert(GV.inputToInt(viewModel.expense), Singleton.data.settings.currency, acc.currency)) + CurrencyRates.getCurrencySymbol(acc.currency);
                Toast t = Toast.makeText(activityTransactionList.getApplicationContext(), s, Toast.LENGTH_SHORT);
                t.show();
            });
        }

        // The device buttons are rebuilt on every bind, so the container is emptied first. Without
        // this, a reused panel would collect duplicate buttons.
        holder.llDevices.removeAllViews();
        Sync syncData = Singleton.data.settings.sync;
        if (!syncData.isEnabled())
            holder.llDevices.setVisibility(View.GONE);
        else
            holder.llDevices.setVisibility(View.VISIBLE);
        // The own device gets a button only if it has a name and sync is on. A button is faded
        // when its device is hidden, and tapping it flips the visibility flag and tells the
        // activity to redraw.
        if (!syncData.myDevice.name.isEmpty() && syncData.isEnabled()) {
            Tag tag = new Tag(syncData.myDevice);
            ViewTagButton tagButton = new ViewTagButton(activityTransactionList, tag);
            tagButton.setTag(tag);
            tagButton.setTransparent(!syncData.myDevice.visible);
            tagButton.setOnClickListener(v -> {
                syncData.myDevice.visible = !syncData.myDevice.visible;
                activityTransactionList.deviceVisibilityChanged();
            });
            holder.llDevices.addView(tagButton);
        }
        // Buttons for other devices are added even when sync is off. The container is hidden in
        // that case, so they are not seen.
        for (int i = 0; i < syncData.otherDevices.size(); i++) {
            Device device = syncData.otherDevices.get(i);
            Tag tag = new Tag(device);
            ViewTagButton tagButton = new ViewTagButton(activityTransactionList, tag);
            tagButton.setTag(tag);
            tagButton.setTransparent(!device.visible);
            tagButton.setOnClickListener(v -> {
                device.visible = !device.visible;
                activityTransactionList.deviceVisibilityChanged();
            });
            holder.llDevices.addView(tagButton);
        }

        return convertView;
    }

    /**
     * Builds up to two lines: the day's sum in the account currency, then the balance for that
     * date. The balance line is skipped when FinanceCalculatedInfo returns its
     * noBalanceForThisDate value, and nothing is shown when both parts are empty. The symbol
     * appended to the balance comes from the account and stays empty when no account matches.
     */
    private void onDaySumClick(DateTime date) {
        String accountCurrencySum = activityTransactionList.getSumPerDayInAccountCurrency(date);
        String s = "";
        if (!accountCurrencySum.isEmpty())
            s = accountCurrencySum + "\n";
        Income account = Singleton.data.getAccount(activityTransactionList.incomeName);
        String defaultCurrencySymbol = "";
        if (account != null)
            defaultCurrencySymbol = account.getCurrencySymbolIfForeign();

        long val = FinanceCalculatedInfo.sum(date, activityTransactionList.incomeName);
        if (val != FinanceCalculatedInfo.noBalanceForThisDate)
            s += activityTransactionList.getString(R.string.balance) + " " + GV.intToMoney(val) + defaultCurrencySymbol;

        if (s.isEmpty())
            return;
        Toast t = Toast.makeText(activityTransactionList, s, Toast.LENGTH_SHORT);
        t.show();
    }

    /**
     * Only reached when the transaction has a currency other than the default, because of the
     * check in the sum listener. Transfers into an account with a non-default currency go through
     * CurrencyRates.convert; every other case shows getAmount().
     */
    private void onTransactionSumClick(Transaction transaction) {
        Singleton.data.guru.markSkillLearned(SkillName.tapToConvertInDefaultCurrency, activityTransactionList);
        Analytics.reportEvent(Analytics.Event.tapToConvertTransactionSum.name());

        Income toAccount = Singleton.data.getAccount(transaction.toIncome);
        String s;
        if (transaction.isTransfer() && toAccount != null && !toAccount.currency.equals(Singleton.data.settings.currency)) {
            s = "~" + GV.intToMoney(CurrencyRates.convert(transaction.sum, transaction.currency));
        } else {
            s = "~" + GV.intToMoney(transaction.getAmount());
        }
        Toast t = Toast.makeText(activityTransactionList, s, Toast.LENGTH_SHORT);
        t.show();

    }

    /**
     * The new screen gets no Intent extras, only the slide animation. Which account, tag and month
     * it shows is passed through GV, so those fields must be set before startActivity.
     * selectedDate is cleared so the new list is not narrowed to one day.
     */
    private void showTagTransactions(View v, Transaction trn) {
        Singleton.data.guru.markSkillLearned(SkillName.browseExtendedTagInfo, activityTransactionList.getApplicationContext());

        Intent newActivity = new Intent(v.getContext(), ActivityTransactionList.class);
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeCustomAnimation(activityTransactionList, R.anim.slide_in_left, R.anim.slide_out_left);
        Bundle bndlAnimation = options.toBundle();

        GV.setAttributes(GV.incomeName, trn.tagName, GV.monthToShow, null);
        GV.selectedDate = null;
        activityTransactionList.startActivity(newActivity, bndlAnimation);
    }

    /**
     * Works like showTagTransactions but also sets GV.subTag from the note's tag. If the note
     * yields no tag, it falls back to the transaction's own tag name.
     */
    private void showTransactionsFromNoteTag(Transaction trn) {
        Intent newActivity = new Intent(activityTransactionList, ActivityTransactionList.class);
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeCustomAnimation(activityTransactionList, R.anim.slide_in_left, R.anim.slide_out_left);
        Bundle bndlAnimation = options.toBundle();

        GV.setAttributes(GV.incomeName, trn.tagName, GV.monthToShow, null);
        GV.subTag = trn.getTagFromDescription();
        if (GV.subTag.isEmpty())
            GV.subTag = trn.tagName;
        GV.selectedDate = null;
        activityTransactionList.startActivity(newActivity, bndlAnimation);
    }

    /**
     * setCornerRadii takes an x and y radius for each of the four corners, hence eight values.
     * Here every corner is 24 pixels, not dip.
     */
    private Drawable getRoundCornerDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        float r = 24f;
        float[] corners = {r, r, r, r, r, r, r, r};
        drawable.setCornerRadii(corners);
        drawable.setColor(color);
        return drawable;
    }


    /**
     * Unlike addItem, this does not notify the list. The display updates on the next addItem or an
     * explicit notifyDataSetChanged.
     */
    public void clearItems() {
        itemsToShow.clear();
    }
}
