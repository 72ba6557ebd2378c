/*
 * Shows the accounts of the selected wallet, a total panel above them and a wallet panel that
 * slides down from behind it, and runs a group mode in which the user picks accounts for a new or
 * edited wallet. onResume calls redraw, which rebuilds the list through viewManager and then
 * copies the new AccountViews into the static previousIncomeList, so the next redraw can seed each
 * fresh view with the texts its predecessor showed. Rate and sync callbacks update the shown views
 * and the totals in place instead of redrawing. Wallet editing runs in three steps:
 * showWalletNameDialog, then onWalletNameDialogOkClick, which enters group mode, then
 * finishGroupMode, which builds the wallet and redraws. Static fields selectedWallet, groupMode
 * and walletsVisible carry state across fragment instances.
 */
package com.telvitix.monetal.activityMain.accounts;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;

import com.telvitix.monetal.BaseFragment;
import com.telvitix.monetal.Data;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.R;
import com.telvitix.monetal.SkillName;
import com.telvitix.monetal.Sync;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.Wallet;
import com.telvitix.monetal.activityAddAccount.ActivityAddAccount;
import com.telvitix.monetal.activityTransactions.ActivityTransactionList;
import com.telvitix.monetal.models.AccountSortingType;
import com.telvitix.monetal.models.AccountsHistory;
import com.telvitix.monetal.models.Analytics;
import com.telvitix.monetal.models.FinanceCalculatedInfo;
import com.telvitix.monetal.models.Logger;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;
import com.nitish.typewriterview.TypeWriterView;
import com.tspoon.benchit.Benchit;

import java.util.ArrayList;
import java.util.Comparator;

public class FragmentAccounts extends BaseFragment implements FragmentAccountsListener, AccountView.Delegate {

	/**
	 * Views from the last redraw or sync. It is static, so it outlives the fragment's views, and
	 * redraw looks here for a previous view of the same account whose oldSum differs from the
	 * account's current sum.
	 */
	public static ArrayList<AccountView> previousIncomeList;
	/**
	 * Gap inserted between two shown account views, and between the selectable views in group
	 * mode.
	 */
	static int spaceBetweenAccounts = GV.toDIP(12);
	/**
	 * Gap added once at the top of the list by redraw, before the first account.
	 */
	static int spaceBetweenBlocks = GV.toDIP(24);
	/**
	 * True while the user picks accounts for a wallet. Taps on the total panel and on wallet chips
	 * are ignored then. onCreateView resets it because a new view holds no selection list.
	 */
	public static boolean groupMode;
	/**
	 * Wallet whose accounts are listed. A wallet with an empty name is titled with the "total"
	 * string and has no edit or delete items. onResume reloads it from settings.currentWallet.
	 */
	public static Wallet selectedWallet = new Wallet("");

	LinearLayout llWallets, llWalletContainer;
	RelativeLayout totalPanel;
	TextView tvActualSum, butOkWalletCreation;
	TextView tvTotalSum;
	TextView tvWalletName;
	ImageView imageViewWalletChevron;
	TypeWriterView tvWelcome;
	ImageView imageViewWelcome;
	TypeWriterView tvNoAccounts;
	ScrollView scrollView;
	View rootView;
	LinearLayout accountList;

	LayoutTransition lt;
	/**
	 * Tracks whether the wallet panel is slid down. refreshWalletsPanel resets it to false because
	 * every redraw ends by hiding the panel.
	 */
	public static boolean walletsVisible;
	Context mContext;
	/**
	 * Ids 1 and 2 are shared by the account and the wallet menus. onContextItemSelected tells them
	 * apart by which contextMenu field is set.
	 */
	final int MENU_EDIT = 1;
	final int MENU_DELETE = 2;
	final int MENU_SORT_ALPHABET = 3;
	final int MENU_SORT_MAXAMOUNT = 4;
	final int MENU_SORT_LASTUSED = 5;
	final int MENU_HISTORY_PERIOD_30 = 6;
	final int MENU_HISTORY_PERIOD_90 = 7;
	final int MENU_HISTORY_PERIOD_180 = 8;
	final int MENU_HISTORY_PERIOD_365 = 9;
	final int MENU_HISTORY_PERIOD_LIFELONG = 10;
	/**
	 * onCreateContextMenu clears this and contextMenuWalletView before setting at most one of
	 * them, so the handlers can test for null to know what was long-pressed.
	 */
	AccountView contextMenuAccountView;
	WalletView contextMenuWalletView;
	AccountsHistoryView contextMenuAccountsHistoryView;
	/**
	 * -777 marks that no total has been shown yet. redrawTotalPanel replaces it with the first
	 * sum, so the first display does not animate. For example, a first redraw with sumMain 1200
	 * sets this to 1200, the values compare equal, and no flip plays.
	 */
	long sumMainPrevious = -777;
	long sumAllPrevious = -777;
	/**
	 * Gets its context in onAttach and accountList in onCreateView. Both must be set before redraw
	 * asks it to add views.
	 */
	FragmentAccountsViewManager viewManager = new FragmentAccountsViewManager();
	/**
	 * Created with the name typed in the wallet dialog. finishGroupMode fills it with the selected
	 * accounts.
	 */
	Wallet newWallet;
	/**
	 * When a recurring-transaction view is shown, top tips are not added. When either is shown,
	 * the guru button is not added.
	 */
	boolean hasReccuringTransactionView = false;
	boolean hasTopTipView = false;
	boolean isWelcomeAlreadyAnimated = false;

	/**
	 * The context is kept for dialogs and new views. mContext stays null until this runs, and
	 * redraw returns early while it is null.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
		viewManager.c = context;
	}

	/**
	 * Inflates and binds the views, wires the title and total-panel taps, and registers for
	 * currency-rate updates, which onDestroyView undoes.
	 */
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		groupMode=false;
		findControls(inflater, container);
		viewManager.accountList = accountList;

		scrollView.setVerticalScrollBarEnabled(false);


		tvWalletName.setOnClickListener(v -> walletTitleClick());
		imageViewWalletChevron.setOnClickListener(view -> walletTitleClick());
		tvWalletName.setOnLongClickListener(view -> walletTitleLongClick());
		imageViewWalletChevron.setOnLongClickListener(view -> walletTitleLongClick());
		totalPanel.setOnClickListener(view -> onTotalPanelClick(view.getContext()));

		setHasOptionsMenu(true);
		// The list is static, so it is created only once and kept across later views.
		if (previousIncomeList==null) previousIncomeList = new ArrayList<>();
		Singleton.data.currencyRates.addListener(this);


		// The layout transition is taken off so the first fill of the list does not animate.
		// onResume puts it back after its redraw.
		lt = accountList.getLayoutTransition();
		accountList.setLayoutTransition(null);


		return rootView;
	}

	/**
	 * With the wallet panel open, a tap only closes it. Otherwise the tap marks the skill as
	 * learned, sets the GV attributes for "Total" up to today for both transaction types, and
	 * opens the transaction list with a left slide.
	 */
	private void onTotalPanelClick(Context context) {
		if (groupMode) return;
		if (isWalletsVisible()) {
			hideWallets();
		} else {
			Analytics.reportEvent(Analytics.Event.tapTotalTransactions.name());
			Singleton.data.guru.markSkillLearned(SkillName.browseTotalTransactions, mContext);
			Intent intent = new Intent(Singleton.context, ActivityTransactionList.class);
			GV.setAttributes("Total", null, DateTime.today(), TransactionType.both);
			startActivity(intent, ActivityOptionsCompat.makeCustomAnimation(context,
					R.anim.slide_in_left, R.anim.slide_out_left).toBundle());
		}
	}

	/**
	 * Creating a wallet from the title is offered only with more than three actual accounts. The
	 * press is consumed either way.
	 */
	private boolean walletTitleLongClick() {
		if (Singleton.data.getActualAccountsNumber() > 3) {
			hideWallets();
			// The title always creates a wallet, whatever wallet was long-pressed before.
			contextMenuWalletView = null;
			showWalletNameDialog();
		}
		return true;
	}

	/**
	 * With fewer than four accounts and a single wallet, the title behaves like the total panel.
	 * For example, 3 accounts and 1 wallet opens the transaction list, while 3 accounts and 2
	 * wallets toggles the wallet panel.
	 */
	private void walletTitleClick() {
		if (Singleton.data.getActualAccountsNumber() < 4 && Singleton.data.wallets.size() == 1) {
			onTotalPanelClick(mContext);
		} else {
			if (walletsVisible) {
				hideWallets();
			} else {
				showWallets();
			}
		}
	}

	/**
	 * When GV.widgetId is not -1, the screen is left at once through back and no redraw runs.
	 * Otherwise the fragment takes sync callbacks until onPause, reloads the selected wallet and
	 * redraws.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (GV.widgetId!=-1){
			requireActivity().onBackPressed();
		}
		else {
			Singleton.data.guru.updateSkillsVisibility();
			Sync.fragmentAccountsListener = this;
			selectedWallet = Singleton.data.getWallet(Singleton.data.settings.currentWallet);
			redraw();
			// Posted because the height is 0 until layout. The panel is first parked where
			// hideWallets puts it, with no animation, and only then made visible.
			llWallets.post(() -> {
				llWallets.animate().translationY(-llWallets.getHeight() - totalPanel.getHeight()).setDuration(0);
				llWallets.setVisibility(View.VISIBLE);
			});
			// Restored only after redraw, so the list built by this resume appears without
			// transition animations.
			accountList.setLayoutTransition(lt);

			FinanceCalculatedInfo.calculate();
		}

		if (mContext!=null) Analytics.logUserProperties(mContext);
	}

	/**
	 * Clearing the sync listener stops sync callbacks from touching views while the fragment is
	 * paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (viewManager.mediaPlayer!=null) viewManager.mediaPlayer.stop();
		Sync.fragmentAccountsListener = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onCreateView adds this fragment again.
		Singleton.data.currencyRates.removeListener(this);
	}



	/**
	 * Must run after onAttach, because mContext tints the chevron with the tertiary text colour.
	 */
	public void findControls(LayoutInflater inflater, ViewGroup container) {
		rootView 							= inflater.inflate(R.layout.fragment_accounts, container, false);
		accountList							= rootView.findViewById(R.id.accountList);
		this.tvWalletName 					= (TextView) rootView.findViewById(R.id.tvWalletName);
		this.imageViewWalletChevron 		= (ImageView) rootView.findViewById(R.id.imageViewWalletChevron);
		Drawable d = MyStyle.getColoredImage(mContext, R.drawable.chevron_down, R.attr.colorTextTertiary);
		this.imageViewWalletChevron.setImageDrawable(d);
		this.tvActualSum 					= (TextView) rootView.findViewById(R.id.totalSum);
		this.tvTotalSum 					= (TextView) rootView.findViewById(R.id.sumAllAccounts);
		this.llWalletContainer 				= (LinearLayout) rootView.findViewById(R.id.llWalletContainer);
		this.llWallets 						= (LinearLayout) rootView.findViewById(R.id.llWallets);
		this.scrollView 					= (ScrollView) rootView.findViewById(R.id.scrollView);
		this.tvNoAccounts 					= (TypeWriterView) rootView.findViewById(R.id.tvNoAccounts);
		this.tvWelcome 						= (TypeWriterView) rootView.findViewById(R.id.tvWelcome);
		this.imageViewWelcome 				= (ImageView) rootView.findViewById(R.id.welcomeImage);
		this.totalPanel 					= (RelativeLayout) rootView.findViewById(R.id.totalPanel);
		this.butOkWalletCreation 			= (TextView) rootView.findViewById(R.id.butOkWalletCreation);
		butOkWalletCreation.setOnClickListener(v -> finishGroupMode());
	}

	public boolean isWalletsVisible() {
		return walletsVisible;
	}

	/**
	 * Slides the panel to sit just above the list, offset by the total panel's height.
	 */
	public void showWallets() {
		llWallets.setVisibility(View.VISIBLE);
		llWallets.animate().translationY(-totalPanel.getHeight()).setDuration(400);
		walletsVisible = true;
	}

	/**
	 * Moves the panel up by its own height plus the total panel's height, out of view. With a 300
	 * px panel and a 120 px total panel, it goes to -420, while showWallets puts it at -120.
	 */
	public void hideWallets() {
		llWallets.clearAnimation();
		llWallets.animate().translationY(-llWallets.getHeight() - totalPanel.getHeight()).setDuration(400);
		walletsVisible = false;
	}

	/**
	 * Rebuilds the wallet chips, sorted by name, and marks the chip whose name matches
	 * selectedWallet. With a single wallet, a hint view is shown in place of the chips.
	 */
	private void refreshWalletsPanel() {

		walletsVisible = false;
		llWalletContainer.removeAllViews();
		// Sorts the shared wallet list itself, not a copy, so later readers see name order.
		Singleton.data.wallets.sort(Comparator.comparing(w -> w.name));

		if (Singleton.data.wallets.size()>1){
			for (Wallet wallet : Singleton.data.wallets) {
				final WalletView walletView = new WalletView(mContext, wallet);
				if (selectedWallet.name.equals(wallet.name)) {
					walletView.setSelected();
				}
				registerForContextMenu(walletView);
				walletView.setOnClickListener(view -> onWalletViewClick((WalletView) view));
				llWalletContainer.addView(walletView);
			}
		}
		else llWalletContainer.addView(viewManager.getHoldTotalToMakeNewWalletView());

	}


	/**
	 * Tapping the current wallet only closes the panel. Another wallet becomes selected and is
	 * stored in settings.currentWallet, and the redraw that follows also hides the panel.
	 */
	private void onWalletViewClick(WalletView walletView) {
		if (groupMode) return;
		if (selectedWallet.name.equals(walletView.wallet.name)) {
			hideWallets();
		} else {
			selectedWallet = Singleton.data.getWallet(walletView.wallet.name);
			Singleton.data.settings.currentWallet = selectedWallet.name;
			redraw();
		}
	}

	/**
	 * For an edit, the field is prefilled with the long-pressed wallet's name. For a new wallet,
	 * it starts empty. initialName carries that mode to the OK handler.
	 */
	private void showWalletNameDialog() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		final EditText edittext = new EditText(mContext);

		String oldName="";
		if (contextMenuWalletView!=null && contextMenuWalletView.wallet!=null) oldName = contextMenuWalletView.wallet.name;
		final String initialName = oldName;

		edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		edittext.setText(oldName);
		edittext.setSingleLine(true);

		alert.setPositiveButton(getString(R.string.ok), (dialog, whichButton) -> onWalletNameDialogOkClick(edittext, initialName));
		AlertDialog dialog = alert.create();
		// When the field gains focus, the dialog window stops blocking input focus and asks for
		// the soft keyboard to stay visible.
		edittext.setOnFocusChangeListener((view, b) -> {
			if (b) {
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});
		dialog.setView(edittext, GV.toDIP(20), 0, GV.toDIP(20), 0);
		dialog.setTitle(getString(R.string.walletName));
		dialog.setMessage(getString(R.string.walletShortInfo));
		dialog.show();
	}

	/**
	 * For a new wallet, a name that already exists reopens the dialog. An empty name or a single
	 * space closes the dialog with no change. Any other name enters group mode: the title and sums
	 * are disabled or hidden, and the list is replaced by selectable views of every account, with
	 * the edited wallet's accounts preselected.
	 */
	private void onWalletNameDialogOkClick(EditText edittext, String initialName) {

		String walletName = edittext.getText().toString();

		// An edit skips the existence check, so a wallet can keep its own name.
		if (Singleton.data.walletExists(walletName) && initialName.isEmpty()) {
			showWalletNameDialog();
			return;
		}

		if (!walletName.isEmpty() && !walletName.equals(" ")) {
			// The selected wallet is reset to the empty-name wallet while accounts are being
			// picked.
			selectedWallet = new Wallet("");

			newWallet = new Wallet(walletName);
			tvWalletName.setText(newWallet.name);
			hideWallets();
			tvWalletName.setEnabled(false);
			imageViewWalletChevron.setEnabled(false);

			llWallets.setVisibility(View.INVISIBLE);
			groupMode = true;
			butOkWalletCreation.setVisibility(View.VISIBLE);
			tvActualSum.setVisibility(View.GONE);
			tvTotalSum.setVisibility(View.GONE);

			accountList.removeAllViews();
			viewManager.addSelectAccountsForWallet();
			ArrayList<String> previouslySelectedAccounts = new ArrayList<>();
			if (!initialName.isEmpty()) {
				previouslySelectedAccounts = contextMenuWalletView.wallet.accounts;
			}
			// Every account is offered, not only those of the wallet that was shown.
			for(Income account: Singleton.data.incomes) {
				AccountView accountView = new AccountView(mContext, account, "", "", this);
				accountView.setSelectionMode();
				accountView.deselect();
				if (previouslySelectedAccounts.contains(account.name)) {
					accountView.select();
					// finishGroupMode reads isSelected to decide which accounts join the wallet.
					accountView.isSelected = true;
				}
				accountList.addView(accountView);
				viewManager.addSpaceView(spaceBetweenAccounts);
			}
			scrollView.setScrollX(0);
			scrollView.setScrollY(0);
		}
	}

	/**
	 * Clears group-mode leftovers, then rebuilds everything. The steps are: the wallet panel; the
	 * shown wallet's accounts in sorted order, while summing them; a snapshot for the next redraw;
	 * the total panel; and the optional blocks in a fixed order. It then hides the wallet panel
	 * and either shows or hides the welcome titles.
	 */
	public void redraw() {

		butOkWalletCreation.setVisibility(View.GONE);
		tvWalletName.setEnabled(true);
		imageViewWalletChevron.setEnabled(true);

		Logger.info("Account fragment: redraw accounts");
		Benchit.begin("redrawAccounts");
		final Context context = mContext;
		if (context==null) return;

		Singleton.getInstance(context);
		Data data = Singleton.data;

		refreshWalletsPanel();
		accountList.removeAllViews();
		viewManager.addSpaceView(spaceBetweenBlocks);
		// Set before the account views are built in the loop below.
		Income.futureTransactions = data.getFutureTransactions(null, "Total");
		tvWalletName.setText(selectedWallet.name.isEmpty()? getString(R.string.total) : selectedWallet.name);

		// The chevron appears only when the panel does something: more than three accounts allow a
		// long press to create a wallet, or more than one wallet can be switched.
		boolean shouldShowChevron = data.getActualAccountsNumber()>3 || data.wallets.size()>1;
		imageViewWalletChevron.setVisibility(shouldShowChevron? View.VISIBLE : View.GONE);


		boolean isSpaceNeeded=false;
		boolean hasFutureTranasctionsInMainAccounts=false;
		boolean hasFutureTranasctionsInOtherAccounts=false;
		int accountsNumber=0;
		long sumMain = 0;
		long sumAll = 0;

		for (Income account : sortedAccountsAccordingWallet()) {
			if (!selectedWallet.hasAccount(account.name)) continue;
			// Returns the first previous view of this account whose oldSum differs from the
			// current sum. Its shown sum and equal texts go to the new view, or empty strings when
			// there is none.
			AccountView oldAccountView = previousIncomeList.stream().filter(a -> account.name.equals(a.account.name) && (account.sum!=a.oldSum)).findFirst().orElse(null);
			AccountView av = new AccountView(mContext, account, oldAccountView==null?"":oldAccountView.textViewSum.getText().toString(), oldAccountView==null?"":oldAccountView.textViewEqual.getText().toString(), this);
			registerForContextMenu(av);
			av.startNewAccountAnimationIfNeeded();
			// sumAll counts every shown account through overallAmount, while sumMain counts only
			// accounts with countWithBalance. For example, a counted account of 1000 and an
			// uncounted credit the user does not own with debt sum -500 give sumMain 1000 and
			// sumAll 1500.
			sumAll += overallAmount(account);

			if (account.countWithBalance) {
				sumMain += av.account.getAmount();
			}
			// These flags put a "~" before the main or the overall total.
			if (av.hasFutureTransactions()){
				if (av.account.countWithBalance) hasFutureTranasctionsInMainAccounts=true;
				else hasFutureTranasctionsInOtherAccounts=true;
			}

			// A gap goes before every account except the first.
			if (isSpaceNeeded) viewManager.addSpaceView(spaceBetweenAccounts);
			accountList.addView(av);
			accountsNumber++;

			// A tip follows each account with future transactions until the operateFutureAccount
			// skill is learned.
			if (av.hasFutureTransactions() && !data.guru.getSkill(SkillName.operateFutureAccount).learned) {
				accountList.addView(viewManager.tipView(getString(R.string.tip_thisAccountHasFutureTransactions)));
			}
			isSpaceNeeded=true;
		}

		// Taken now, so the next redraw compares against the views just built.
		saveAccountsState();

		if (accountsNumber>1){
			viewManager.addSortingSwitcher(this);
		}

		redrawTotalPanel(sumMain, sumAll, hasFutureTranasctionsInMainAccounts, hasFutureTranasctionsInOtherAccounts);
		if (accountsNumber>0) {
			viewManager.addAccountsHistoryIfNeeded(this);
		}
		viewManager.addAccountAmountsInfoIfNeeded();
		viewManager.addRatesViewIfNeeded(data);
		hasReccuringTransactionView = viewManager.addRecurringTransactionViewIfNeeded();
		if (!hasReccuringTransactionView) hasTopTipView = viewManager.addTipsViewsIfNeeded();
		viewManager.addBackupOutdatedView(this);

		hideWallets();
		Benchit.end("redrawAccounts").log();

		if (data.getActualAccountsNumber() > 0) {
			hideWelcomeTitles();
			if (!hasReccuringTransactionView && !hasTopTipView) viewManager.addGuruButtonIfNeeded();
		} else {
			showWelcomeTitles();
		}
		data.accountsHistory.saveState(mContext);
	}

	/**
	 * The panel shows with more than one account, or when sync is on. Texts are set right away,
	 * and updateTotalPanelWithAnimation may then replace them with the old value and flip to the
	 * new one. The second line hides when both sums are equal.
	 */
	private void redrawTotalPanel(long sumMain, long sumAll, boolean hasFutureTranasctionsInMainAccounts, boolean hasFutureTranasctionsInOtherAccounts) {
		if (Singleton.data.incomes.size()>1 || Singleton.data.settings.sync.isEnabled() ) {
			totalPanel.setVisibility(View.VISIBLE);
			String prefixActual = hasFutureTranasctionsInMainAccounts?"~":"";
			tvActualSum.setText(prefixActual+GV.intToMoney(sumMain));

			String prefixTotal = hasFutureTranasctionsInOtherAccounts?"~":"";
			tvTotalSum.setText(prefixTotal+GV.intToMoney(sumAll));
			tvTotalSum.setVisibility(sumMain==sumAll? View.GONE : View.VISIBLE);

			// The first sum after the -777 marker becomes the previous value, so nothing flips on
			// first display.
			if (sumMainPrevious==-777) sumMainPrevious = sumMain;
			if (sumAllPrevious==-777) sumAllPrevious = sumAll;

			updateTotalPanelWithAnimation(sumMain, sumAll, hasFutureTranasctionsInMainAccounts, hasFutureTranasctionsInOtherAccounts);

		}
		else {
			totalPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Sorts a copy, so the order of data.incomes is left as it is. maxAmount sorts descending, so
	 * amounts 50, 200, 120 become 200, 120, 50. alphabet sorts by name. lastUsed keeps the stored
	 * order.
	 */
	private ArrayList<Income> sortedAccountsAccordingWallet() {
		ArrayList<Income> sortedAccounts = new ArrayList<>(Singleton.data.incomes);
		if (selectedWallet.sortingType == AccountSortingType.maxAmount) {
			sortedAccounts.sort((a1, a2) -> Long.compare(a2.getAmount(), a1.getAmount()));
		}

		if (selectedWallet.sortingType == AccountSortingType.alphabet) {
			sortedAccounts.sort(Comparator.comparing(a -> a.name));
		}
		return sortedAccounts;
	}

	/**
	 * Ignoring stores the current time in lastBackupAlertDate and redraws, so
	 * addBackupOutdatedView can decide again. The OK button only reports the event.
	 */
	void showOutdatedBackupAlert(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.backupOutdatedAlertTitle));
		builder.setMessage(getString(R.string.backupOutdatedAlertText));
		builder.setPositiveButton(getString(R.string.backupOutdated_okButton), (dialog, which) -> {
			Analytics.reportEvent(Analytics.Event.iWantEnableBackup.name());
		});

		builder.setNegativeButton(getString(R.string.backupOutdated_ignoreButton), (dialog, which) -> {
			Analytics.reportEvent(Analytics.Event.iWantIgnoreBackup.name());
			Singleton.getInstance(context);
			Singleton.data.settings.lastBackupAlertDate = new DateTime();
			redraw();
		});

		builder.show();
	}


	private void hideWelcomeTitles() {
		tvNoAccounts.clearAnimation();
		tvWelcome.clearAnimation();
		imageViewWelcome.setVisibility(View.GONE);
		tvNoAccounts.setVisibility(View.GONE);
		tvWelcome.setVisibility(View.GONE);
		// With no accounts again, showWelcomeTitles plays anew.
		isWelcomeAlreadyAnimated = false;
	}

	/**
	 * The timeline, in milliseconds: the image fades in from 800 to 2800 and slides from -60 to 0
	 * between 800 and 1800. The welcome text is typed from 1300, dims to half opacity from 3300 to
	 * 4300, and the no-accounts text is typed from 3300.
	 */
	private void showWelcomeTitles() {

		// Plays once until hideWelcomeTitles hides the titles. Later redraws with no accounts
		// leave them as they are.
		if (isWelcomeAlreadyAnimated) return;

		// Animations still running from an earlier call are stopped before new ones start on the
		// same views.
		imageViewWelcome.clearAnimation();
		imageViewWelcome.animate().cancel();
		tvWelcome.clearAnimation();
		tvWelcome.animate().cancel();
		tvNoAccounts.clearAnimation();
		tvNoAccounts.animate().cancel();

		imageViewWelcome.setVisibility(View.INVISIBLE);
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(2000);
		long delayMillis = 800;
		anim.setStartOffset(delayMillis);
		anim.setFillAfter(true);
		imageViewWelcome.startAnimation(anim);

		// move by y from -60
		int distance = 60;
		ObjectAnimator animator = ObjectAnimator.ofFloat(imageViewWelcome, "translationY", -distance, 0);
		animator.setDuration(1000);
		animator.setStartDelay(delayMillis);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.start();

		tvWelcome.setVisibility(View.VISIBLE);
		tvWelcome.setText("");
		new Handler().postDelayed(() -> {
			// The delayed posts can fire after the fragment has left its activity, so each checks
			// first.
			if (getActivity() != null) {
				tvWelcome.animateText(requireActivity().getString(R.string.welcomeToMonetal));
			}
		}, 1300);

		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.5f);
		animation.setDuration(1000);
		long delayMillis_2 = 3300;
		animation.setStartOffset(delayMillis_2);
		animation.setFillAfter(true);
		tvWelcome.startAnimation(animation);

		tvNoAccounts.setVisibility(View.VISIBLE);
		tvNoAccounts.setText("");
		new Handler().postDelayed(() -> {
			if (getActivity() != null) {
				tvNoAccounts.animateText(Html.fromHtml(requireActivity().getString(R.string.tapPlusToAddAccount)));
			}
		}, delayMillis_2);

		isWelcomeAlreadyAnimated = true;
	}

	/**
	 * In public mode, both sums are masked with "-" and the previous values are left unchanged.
	 * Otherwise only a sum that differs from its previous value flips.
	 */
	private void updateTotalPanelWithAnimation(long sumMain, long sumAll, boolean hasFutureTranasctionsInMainAccounts, boolean hasFutureTranasctionsInOtherAccounts) {

		if (GV.publicMode) {
			tvActualSum.setText("-");
			tvTotalSum.setText("-");
			return;
		}

		if (sumMain != sumMainPrevious) {
			String prefix = hasFutureTranasctionsInMainAccounts?"~":"";
			updateActualSumWithAnimation(sumMain, prefix);
		}

		if (sumAll!=sumAllPrevious) {
			// no need to animate the total when it equals the main sum
			if (sumAll != sumMain){
				String prefix = hasFutureTranasctionsInOtherAccounts?"~":"";
				updateTotalAmountWithAnimation(sumAll, prefix);
			}
		}
	}

	/**
	 * Shows the previous total, stores the new one, and after 300 ms starts the flip-out, which
	 * comes after the main sum's flip. When it ends, the text switches to the stored value and
	 * flips in. For example, 1500 is shown, then it turns into 1700.
	 */
	private void updateTotalAmountWithAnimation(long sumAll, String prefix) {
		tvTotalSum.setText(prefix+GV.intToMoney(sumAllPrevious));
		sumAllPrevious = sumAll;

		Animation animFadeIn = AnimationUtils.loadAnimation(tvActualSum.getContext(), R.anim.rotate_down);
		Animation animFadeOut = AnimationUtils.loadAnimation(tvActualSum.getContext(), R.anim.rotate_up_delay);

		animFadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				tvTotalSum.setText(prefix+GV.intToMoney(sumAllPrevious));
				tvTotalSum.clearAnimation();
				tvTotalSum.startAnimation(animFadeIn);
			}
		});
		new Handler().postDelayed(() -> tvTotalSum.startAnimation(animFadeOut), 300);
	}

	/**
	 * Same flip as for the overall total, but it starts at once. The new text is read from
	 * sumMainPrevious, which already holds the new sum when the flip-out ends.
	 */
	private void updateActualSumWithAnimation(long sumMain, String prefix) {
		tvActualSum.setText(prefix+GV.intToMoney(sumMainPrevious));
		sumMainPrevious = sumMain;

		final Animation animFadeIn = AnimationUtils.loadAnimation(tvActualSum.getContext(), R.anim.rotate_down);
		final Animation animFadeOut = AnimationUtils.loadAnimation(tvActualSum.getContext(), R.anim.rotate_up_delay);

		animFadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				tvActualSum.setText(prefix+GV.intToMoney(sumMainPrevious));
				tvActualSum.clearAnimation();
				tvActualSum.startAnimation(animFadeIn);
			}
		});
		tvActualSum.startAnimation(animFadeOut);
	}

	/**
	 * What an account adds to the overall sum. Credit accounts count in one of two ways. If the
	 * user owns the credit, the full amount counts. Otherwise only a negative debt sum counts, as a
	 * positive value: -500 adds 500, while +300 adds nothing.
	 */
	private static long overallAmount(Income account) {
		if (account.isCredit() && !account.creditOwner) return Math.max(0, -account.getDebtSum());
		return account.getAmount();
	}

	/**
	 * Each shown account view re-checks its rate, and the totals are recomputed without a full
	 * redraw.
	 */
	@Override
	public void onRatesUpdated() {
		for (int i = 0; i < accountList.getChildCount(); i++) {
			View child = accountList.getChildAt(i);
			if (child instanceof AccountView) {
				((AccountView) child).checkRate();
			}
		}

		updateWalletTotals();
	}

	/**
	 * Totals the shown wallet's accounts as redraw does and animates the total panel to them.
	 */
	private void updateWalletTotals() {
		long sumMain = 0;
		long sumAll = 0;
		for (Income account : Singleton.data.incomes) {
			if (!selectedWallet.hasAccount(account.name)) continue;
			if (account.countWithBalance) sumMain += account.getAmount();
			sumAll += overallAmount(account);
		}
		updateTotalPanelWithAnimation(sumMain, sumAll, false, false);
	}

	/**
	 * Account views re-check their sums after a sync. The snapshot is retaken, so the next redraw
	 * compares against the synced views.
	 */
	@Override
	public void onSyncRefreshed() {
		for (int i = 0; i < accountList.getChildCount(); i++) {
			View child = accountList.getChildAt(i);
			if (child instanceof AccountView) {
				((AccountView) child).checkSum();
			}
		}

		updateWalletTotals();
		saveAccountsState();
	}

	/**
	 * Cleared first, so only AccountView children of the current list remain. Spaces, tips and
	 * other blocks are skipped.
	 */
	private void saveAccountsState() {
		previousIncomeList.clear();
		for (int i = 0; i < accountList.getChildCount(); i++) {
			View child = accountList.getChildAt(i);
			if (child instanceof AccountView) {
				AccountView accountView = (AccountView) child;
				previousIncomeList.add(accountView);
			}
		}
	}

	/**
	 * The items depend on the pressed view's type, and earlier checks take precedence. A wallet
	 * with an empty name gets no items. Any other registered LinearLayout gets the history-period
	 * items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		contextMenuAccountView = null;
		contextMenuWalletView = null;

		if (v instanceof AccountView) {
			contextMenuAccountView = (AccountView) v;
			menu.add(0, MENU_EDIT, 0, getString(R.string.edit));
			menu.add(0, MENU_DELETE, 0, getString(R.string.delete));

		} else if (v instanceof WalletView) {
			contextMenuWalletView = (WalletView) v;
			if (!contextMenuWalletView.wallet.name.equals("")) {
				menu.add(0, MENU_EDIT, 0, getString(R.string.edit));
				menu.add(0, MENU_DELETE, 0, getString(R.string.delete));
			}

		} else if (v instanceof ViewSortingType) {
			menu.add(0, MENU_SORT_LASTUSED, 0, GV.sortingActionTitle(mContext, AccountSortingType.lastUsed));
			menu.add(0, MENU_SORT_ALPHABET, 0, GV.sortingActionTitle(mContext, AccountSortingType.alphabet));
			menu.add(0, MENU_SORT_MAXAMOUNT, 0, GV.sortingActionTitle(mContext, AccountSortingType.maxAmount));

		} else if (v instanceof LinearLayout) {
			menu.add(0, MENU_HISTORY_PERIOD_30, 0, GV.capitalizeString(getString(R.string.last30days)));
			menu.add(0, MENU_HISTORY_PERIOD_90, 0, GV.capitalizeString(getString(R.string.last90days)));
			menu.add(0, MENU_HISTORY_PERIOD_180, 0, GV.capitalizeString(getString(R.string.last180days)));
			menu.add(0, MENU_HISTORY_PERIOD_365, 0, GV.capitalizeString(getString(R.string.last365days)));
			menu.add(0, MENU_HISTORY_PERIOD_LIFELONG, 0, GV.capitalizeString(getString(R.string.lifelong)));
		}
	}

	/**
	 * Edit opens the account editor with the account's name, or the name dialog for a named
	 * wallet. A sorting choice is stored on selectedWallet and the list is redrawn. A period
	 * choice is stored in settings and only the history view is redrawn. Every item returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case MENU_EDIT:
				if (contextMenuAccountView!=null) {
					Intent intent = new Intent(mContext, ActivityAddAccount.class);
					intent.putExtra("account", contextMenuAccountView.account.name);
					startActivity(intent);
				}
				else if (contextMenuWalletView!=null) {
					if (contextMenuWalletView.wallet.name.isEmpty()) return true;
					showWalletNameDialog();
				}
				break;
			case MENU_DELETE:
				onMenuItemDeleteClick();
				break;
			case MENU_SORT_ALPHABET:
				selectedWallet.sortingType = AccountSortingType.alphabet;
				redraw();
				break;
			case MENU_SORT_MAXAMOUNT:
				selectedWallet.sortingType = AccountSortingType.maxAmount;
				redraw();
				break;
			case MENU_SORT_LASTUSED:
				selectedWallet.sortingType = AccountSortingType.lastUsed;
				redraw();
				break;
			case MENU_HISTORY_PERIOD_30:
				Singleton.data.settings.accountsHistoryPeriod = AccountsHistory.Period.last30Days;
				contextMenuAccountsHistoryView.redraw();
				break;
			case MENU_HISTORY_PERIOD_90:
				Singleton.data.settings.accountsHistoryPeriod = AccountsHistory.Period.last90Days;
				contextMenuAccountsHistoryView.redraw();
				break;
			case MENU_HISTORY_PERIOD_180:
				Singleton.data.settings.accountsHistoryPeriod = AccountsHistory.Period.last180Days;
				contextMenuAccountsHistoryView.redraw();
				break;
			case MENU_HISTORY_PERIOD_365:
				Singleton.data.settings.accountsHistoryPeriod = AccountsHistory.Period.last365Days;
				contextMenuAccountsHistoryView.redraw();
				break;
			case MENU_HISTORY_PERIOD_LIFELONG:
				Singleton.data.settings.accountsHistoryPeriod = AccountsHistory.Period.lifelong;
				contextMenuAccountsHistoryView.redraw();
				break;
		}

		return true;
	}

	/**
	 * The account dialog puts "no" on the positive button and "yes" on the negative one, and only
	 * "yes" deletes and redraws. Deleting the selected wallet falls back to the empty-name wallet
	 * and redraws. Otherwise a redraw happens only when one chip remains, so refreshWalletsPanel
	 * can swap in the hint view.
	 */
	private void onMenuItemDeleteClick() {
		if (contextMenuAccountView!=null) {

			final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(getString(R.string.wantDeleteAccount));
			builder.setMessage(contextMenuAccountView.account.name + getString(R.string.account_willBeDeletedButNotTransaction));
			builder.setPositiveButton(getString(R.string.no), null);
			builder.setNegativeButton(getString(R.string.yes), (dialog, which) -> {
				Singleton.data.deleteAccount(contextMenuAccountView.account);
				redraw();
			});
			builder.show();
		}
		if (contextMenuWalletView!=null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(getString(R.string.delete) + " " + contextMenuWalletView.wallet.name);
			builder.setPositiveButton(getString(R.string.cancel), (dialog, which) -> {});

			builder.setNegativeButton(getString(R.string.delete), (dialog, which) -> {

				if (contextMenuWalletView.wallet.name.isEmpty())return;
				Singleton.data.deleteWallet(contextMenuWalletView);
				llWalletContainer.removeView(contextMenuWalletView);
				if (selectedWallet.name.equals(contextMenuWalletView.wallet.name)) {
					selectedWallet = new Wallet("");
					redraw();
				}
				else {
					if (llWalletContainer.getChildCount()==1) {
						redraw();
					}
				}
			});
			builder.show();
		}
	}

	/**
	 * True after a wallet was long-pressed for edit, until finishGroupMode clears the field.
	 */
	boolean isEditingWalletMode () {
		return contextMenuWalletView!=null && contextMenuWalletView.wallet!=null;
	}

	/**
	 * In edit mode, the old wallet is removed first and a fresh one is built from the selected
	 * accounts. newWallet is added only when it has a name and at least one account, so
	 * deselecting every account of an edited wallet leaves it deleted. The new wallet becomes
	 * selected before the redraw.
	 */
	public void finishGroupMode() {
		butOkWalletCreation.setVisibility(View.GONE);
		groupMode = false;

		if (isEditingWalletMode()) Singleton.data.wallets.remove(contextMenuWalletView.wallet);
		contextMenuWalletView = null;

		for (int i = 0; i < accountList.getChildCount(); i++) {
			View child = accountList.getChildAt(i);
			if (child instanceof AccountView) {
				AccountView accountView = (AccountView) child;
				if (accountView.isSelected) {
					newWallet.addAccount(accountView.account.name);
					accountView.deselect();
				}
			}
		}
		if (newWallet != null && !newWallet.accounts.isEmpty() && newWallet.name.length()!=0) {
			Singleton.data.wallets.add(newWallet);
			selectedWallet = newWallet;
			Singleton.data.guru.markSkillLearned(SkillName.createWallet, mContext);
			Analytics.reportEvent(Analytics.Event.addWallet.name());
		}
		llWallets.setVisibility(View.INVISIBLE);
		tvActualSum.setVisibility(View.VISIBLE);
		redraw();
	}

    /**
     * While the wallet panel is open, this closes it and returns true. Otherwise it returns false.
     */
    @Override
    public boolean shouldStopUserInteraction() {
        if (walletsVisible) {
            hideWallets();
            return true;
        }
        return false;
    }
}
