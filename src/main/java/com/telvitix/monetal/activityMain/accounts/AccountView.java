/*
 * Shows one account as a row: its name, its sum, a secondary "equal" line (a converted amount or a
 * debt or overpayment text), and plus and minus buttons that open the add-transaction screen. The
 * constructor inflates the layout, caches the planned and already-effected recurrent sums, then
 * either writes the texts at once or animates from old text passed in. A tap toggles the selection
 * icon in group mode, opens the transaction list, or briefly flips the sum to today's balance and
 * back. checkSum and checkRate rebuild the expected texts and run the same animations when the
 * shown text differs, and an optional Delegate can block every tap.
 */
package com.telvitix.monetal.activityMain.accounts;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;

import com.telvitix.monetal.CurrencyRates;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.R;
import com.telvitix.monetal.SkillName;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.activityAddAccount.ActivityAddAccount;
import com.telvitix.monetal.activityAddTransaction.ActivityAddTransaction;
import com.telvitix.monetal.activityTransactions.ActivityTransactionList;
import com.telvitix.monetal.models.Analytics;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;

public class AccountView  extends RelativeLayout {

		/**
		 * May be null; every click handler checks it before acting, so a null delegate never
		 * blocks interaction.
		 */
		private final Delegate delegate;



		ImageButton butPlus;
		ImageButton butMinus;
		LinearLayout frame;
		public ImageView imageViewSelectionState;
		/**
		 * True while showActualBalance is flipping the sum to today's balance; a second tap during
		 * that time opens the transaction list instead of flipping again.
		 */
		private boolean nowMode;
		public Income account;
		Context context;
		public boolean isSelected;
		public TextView textViewSum;
		public TextView textViewName;
		public TextView textViewEqual;

		/**
		 * Read once in the constructor and not refreshed afterwards; a nonzero value makes
		 * hasFutureTransactions true and makes a tap flip the balance.
		 */
		public Long todayDifference;
		/**
		 * Subtracted from account.sum for the main figure; checkSum and animateMainSum reuse this
		 * cached value rather than asking the account again.
		 */
		public long recurrentEffectedSum;
		public Long oldSum;

		/**
		 * "~" when either cached amount is nonzero, marking the main figure as approximate;
		 * otherwise empty.
		 */
		String prefix;
		
		/**
		 * An empty sum means the texts are written straight from the account; any other sum is
		 * shown first and then animated to the current value.
		 */
		public AccountView(Context context, Income account, String sum, String equalSum, Delegate delegate) {
			super(context);
			this.delegate = delegate;
			isSelected = false;
			this.context = context;
			// Must run before findControls, because the views it looks up exist only after the
			// layout is inflated into this view.
			init();
			nowMode = false;
			this.account = account;
			todayDifference = account.getPlannedTransactionsSum();
			recurrentEffectedSum = this.account.getReccurentTransactionsSumAlreadyEffected();

			prefix = "";
			// Example: todayDifference 0 and recurrentEffectedSum 500 still give the "~" prefix.
			if (todayDifference != 0 || recurrentEffectedSum != 0 ) {
				prefix = "~";
			}
			oldSum = this.account.sum;
			findControls(this.account);

			// hide selection image
			imageViewSelectionState.setVisibility(View.GONE);

			// Filled in before the currency comparisons below, which call equals on it and would
			// fail on null.
			if (this.account.currency == null) {
				this.account.currency = Singleton.data.settings.currency;
			}

			// set name
			textViewName.setText(this.account.name);


			// set equal sum
			setEqualSum(equalSum);
			// The equal line is shown for a foreign-currency account with a nonzero sum, or for
			// any credit account; getEqualSumForCredit may hide it again.
			if ((!this.account.currency.equals(Singleton.data.settings.currency) && this.account.sum != 0) || this.account.isCredit()) {
				textViewEqual.setVisibility(View.VISIBLE);
			} else {
				textViewEqual.setVisibility(View.GONE);
			}

			// set sum
			if (sum.equals("")) {
				// init view with actual data
				setSum((prefix + GV.intToMoney(this.account.sum - recurrentEffectedSum, this.account.currency)));

				if (!this.account.currency.equals(Singleton.data.settings.currency)) {
					setEqualSum("~" + GV.intToMoney(this.account.getAmount()));
				} else if (this.account.isCredit()) {
					setEqualSum(getEqualSumForCredit());
				}
			} else {
				// sum contain some old values, so let's animate it
				setSum(sum);
				// The old text passed in stays visible until the fade-out ends, then the
				// recomputed sum replaces it.
				animateMainSum();
				if ((this.account.currency.equals(Singleton.data.settings.currency)) && !this.account.isCredit()) {
					// everything as it should be
				} else {
					updateEqualSum();
				}
			}
			
			// In group mode the tap only toggles the selection icon; select or deselect is chosen
			// from the flag before it is flipped.
			setOnClickListener (view -> {
				if (delegate != null && delegate.shouldStopUserInteraction())
					return;

				if (FragmentAccounts.groupMode) {
					if (!isSelected) {
						select();
					} else {
						deselect();
					}
					isSelected = !isSelected;
				} else {
					// && binds tighter than ||, so the list opens when both cached amounts are
					// zero, or whenever a balance flip is already running.
					if (todayDifference == 0 && recurrentEffectedSum == 0 || nowMode) {
						if (todayDifference != 0) {
							Singleton.data.guru.markSkillLearned(SkillName.operateFutureAccount, context);
						}
						Analytics.reportEvent(Analytics.Event.tapAccountTransactions.name());
						Singleton.data.guru.markSkillLearned(SkillName.browseAccountTransactions, context);
						Intent intent = new Intent(view.getContext(), ActivityTransactionList.class);
						// Set before the activity starts; the intent itself carries no extras.
						GV.setAttributes(this.account.name, null, DateTime.today(), TransactionType.both);
						Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(view.getContext(), R.anim.slide_in_left, R.anim.slide_out_left).toBundle();
						view.getContext().startActivity(intent, bundle);
					} else {
						showActualBalance();
					}
				}

			});

			// Runs after all texts are set so it overrides them; the animation callbacks repeat
			// the GV.publicMode check because they rewrite the texts later.
			hideSumIfPublicMode();

			// mark planning feature learned
			if (todayDifference != 0 && !nowMode) {
				Singleton.data.guru.markSkillLearned(SkillName.holdMoneyForFuture, context);
			}
		}

		private void init() {
			inflate(getContext(), R.layout.view_account, this);
		}

		/**
		 * Runs only for the row whose name matches justCreatedAccountName; clearing that name
		 * makes the effect one-shot. Parts appear in stages: container and name at 300 ms, sum and
		 * buttons at 600 ms, equal line at 800 ms.
		 */
		public void startNewAccountAnimationIfNeeded() {
			if (!ActivityAddAccount.justCreatedAccountName.equals(this.account.name))
				return;
			ActivityAddAccount.justCreatedAccountName = "";

			addAlphaAnimation(findViewById(R.id.container), 500, 300);
			addAlphaAnimation(textViewName, 500, 300);
			animateTranslationY(textViewName, 500, 300, GV.toDIP(-10), 0);

			addAlphaAnimation(textViewSum, 500, 600);
			animateTranslationY(textViewSum, 500, 600, GV.toDIP(10), 0);

			addAlphaAnimation(textViewEqual, 500, 800);
			animateTranslationY(textViewEqual, 500, 800, GV.toDIP(10), 0);

			addAlphaAnimation(butPlus, 500, 600);
			animateTranslationX(butPlus, 500, 600, GV.toDIP(16), 0);

			addAlphaAnimation(butMinus, 500, 600);
			animateTranslationX(butMinus, 500, 600, GV.toDIP(-16), 0);

			if (Singleton.data.settings.enableSounds)
				new Handler().postDelayed( () -> {
					MediaPlayer player = MediaPlayer.create(context, R.raw.account_created);
					// Releases the player when playback ends, since each call creates a new one.
					player.setOnCompletionListener(MediaPlayer::release);
					player.start();
				}, 300);


		}

		/**
		 * fillAfter keeps the view at full alpha once the fade has finished instead of snapping
		 * back.
		 */
		void addAlphaAnimation(View view, int duration, int offset) {
			AlphaAnimation anim = new AlphaAnimation(0, 1);
			anim.setDuration(duration);
			anim.setStartOffset(offset);
			anim.setFillAfter(true);
			view.startAnimation(anim);
		}
		/**
		 * The varargs go straight to ObjectAnimator; for example (-10dp, 0) slides the view down
		 * from 10dp above into place.
		 */
		void animateTranslationY(View view, int duration, int offset, float ... y) {
			ObjectAnimator objectAnim = ObjectAnimator.ofFloat(view, "translationY", y);
			objectAnim.setDuration(duration);
			objectAnim.setStartDelay(offset);
			objectAnim.setInterpolator(new DecelerateInterpolator());
			objectAnim.start();
		}
		void animateTranslationX(View view, int duration, int offset, float ... x) {
			ObjectAnimator objectAnim = ObjectAnimator.ofFloat(view, "translationX", x);
			objectAnim.setDuration(duration);
			objectAnim.setStartDelay(offset);
			objectAnim.setInterpolator(new DecelerateInterpolator());
			objectAnim.start();
		}

		
		/**
		 * Sets the equal line's visibility and color itself as well as returning text. A positive
		 * debt such as 12345 is shown with decimals, while 12300 (divisible by 100) is shown
		 * without. A debt below -100 shows an overpayment of -debtSum; anything from -100 to 0
		 * hides the line and returns "".
		 */
		private String getEqualSumForCredit() {
			long debtSum = account.getDebtSum();
			textViewEqual.setVisibility(View.VISIBLE);
			textViewEqual.setTextColor (MyStyle.getColor(getContext(), R.attr.colorTextSecondary));
			if (debtSum > 0) {
				textViewEqual.setTextColor (MyStyle.getColor(getContext(), R.attr.colorExpense));
				String sum;
				if (debtSum % 100 != 0) {
					sum = context.getString(R.string.debt) + " " + GV.intToMoneyDecimals(debtSum);
				} else {
					sum = context.getString(R.string.debt) + " " + GV.intToMoney(debtSum);
				}
				return sum;
			} else if (Math.abs(debtSum) > 100) {
				return context.getString(R.string.overpayment) + " " + GV.intToMoney(-debtSum);
			} else {
				textViewEqual.setVisibility(View.GONE);
				return "";
			}
		}
		
		private void hideSumIfPublicMode() {
			if (GV.publicMode) {
				setSum("-");
				setEqualSum("-");
			}
		}


		/**
		 * Shows the unselected icon rather than hiding it, so a deselected row still displays its
		 * selection state.
		 */
		public void deselect() {
			imageViewSelectionState.setVisibility(View.VISIBLE);
				
			Drawable icon = MyStyle.getColoredImage(context, R.drawable.icon_guru_visible, R.attr.colorOpacity);
			imageViewSelectionState.setImageDrawable(icon);
		}

		public void select() {
			imageViewSelectionState.setVisibility(View.VISIBLE);
			
			Drawable icon = MyStyle.getColoredImage(context, R.drawable.icon_guru_learned, R.attr.colorPrimary);
			imageViewSelectionState.setImageDrawable(icon);			
		}

		/**
		 * Recolors on every write, so the color always follows the text that was just set.
		 */
		private void setSum(String sum) {
			textViewSum.setText(sum);
			checkAmountColor();
		}

		private void setEqualSum(String sum) {
			textViewEqual.setText(sum);
		}

		
		public boolean hasFutureTransactions() {
			return todayDifference != 0;
		}

		/**
		 * A lone "-" is the public-mode placeholder and is not treated as negative.
		 * countWithBalance chooses between the active and inactive color sets.
		 */
		private void checkAmountColor() {
			String sum = textViewSum.getText().toString();
			int color;
			if (sum.contains("-") && !sum.equals("-")) {
				if (account.countWithBalance)
					color = R.attr.colorNegativeSum;
				else
					color = R.attr.colorNegativeInactiveSum;
				textViewSum.setTextColor(MyStyle.getColor(getContext(), color));
			} else {
				if (account.countWithBalance)
					color = R.attr.colorTextPrimary;
				else {
					color = R.attr.colorTextSecondary;
				}
				int textColor = MyStyle.getColor(getContext(), color);
				textViewSum.setTextColor(textColor);
			}
		}

		/**
		 * Runs four animation chains. The sum and equal lines flip at once to the value without
		 * planned transactions, and 2000 ms later flip back. Example: sum 10000 with
		 * todayDifference 3000 shows 7000 for about two seconds. nowMode is cleared in the end
		 * callbacks of the second and fourth chains.
		 */
		private void showActualBalance() {
			nowMode = true;
			
			// set today sum
			Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_down);

			Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_up);
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override public void onAnimationEnd(Animation animation) {
					setSum(GV.intToMoney(account.sum - todayDifference, account.currency));
					if (GV.publicMode)
						setSum("-");
					textViewSum.startAnimation(fadeInAnimation);
				}
			});
			textViewSum.startAnimation(fadeOutAnimation);
				
			// set actual sum
			Animation fadeInAnimation2 = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_down);

			Animation fadeOutAnimation2 = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_up);
			fadeOutAnimation2.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override public void onAnimationEnd(Animation animation) {
					nowMode = false;
					long visibleSum = account.getReccurentTransactionsSumAlreadyEffected();
					// Asks the account again for the effected recurrent sum instead of using the
					// cached field, so the figure can differ from the one set in the constructor.
					setSum (prefix + GV.intToMoney(account.sum - visibleSum, account.currency));
					if (GV.publicMode)
						setSum("-");
					textViewSum.startAnimation(fadeInAnimation2);
				}
			});
			// The 2000 ms delay counts from this call, not from the end of the first flip.
			new Handler().postDelayed( () -> textViewSum.startAnimation(fadeOutAnimation2), 2000);
				
				
			// set today equal sum
			Animation fadeInAnimation3 = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_down);

			Animation fadeOutAnimation3 = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_up);
			fadeOutAnimation3.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					// Today's balance is converted with CurrencyRates before formatting, unlike
					// the main sum, which stays in the account's currency.
					long difference = (account.sum - todayDifference);
					long sum = CurrencyRates.convert(difference, account.currency);
					setEqualSum("~" + GV.intToMoney(sum));
					if (GV.publicMode)
						setEqualSum("-");
					textViewEqual.startAnimation(fadeInAnimation3);
				}
			});
			textViewEqual.startAnimation(fadeOutAnimation3);


			// set actual equal sum
			Animation fadeInAnimation4 = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_down);

			Animation fadeOutAnimation4 = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_up);
			fadeOutAnimation4.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override public void onAnimationEnd(Animation animation) {
					long visibleSum = CurrencyRates.convert(account.getReccurentTransactionsSumAlreadyEffected(), account.currency);
					setEqualSum("~" + GV.intToMoney(account.getAmount() - visibleSum));
					nowMode = false;
					if (GV.publicMode)
						setEqualSum("-");
					textViewEqual.startAnimation(fadeInAnimation4);
				}
			});
			
			new Handler().postDelayed( () -> textViewEqual.startAnimation(fadeOutAnimation4), 2000);
		}
		
		/**
		 * Starts after 300 ms with the delayed fade-out. The end callback chooses the credit text
		 * or the converted amount, matching the constructor's choice.
		 */
		private void updateEqualSum() {
			Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_down);
		  	Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_up_delay);
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {}
					@Override public void onAnimationRepeat(Animation animation) {}
					@Override public void onAnimationEnd(Animation animation) {
						if (account.isCredit()) {
							setEqualSum(getEqualSumForCredit());
						} else
						setEqualSum("~" + GV.intToMoney(account.getAmount()));
						if (GV.publicMode)
							setEqualSum("-");
						textViewSum.clearAnimation();
						textViewEqual.startAnimation(fadeInAnimation);
					}
				});
			new Handler().postDelayed( () -> textViewEqual.startAnimation(fadeOutAnimation), 300);	
		}

		/**
		 * The new text is computed in the end callback, so it reflects account.sum at the moment
		 * the fade-out finishes.
		 */
		private void animateMainSum() {
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_up_delay);
			Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_down);

			fadeOutAnimation.setAnimationListener(
				new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {}
					@Override public void onAnimationRepeat(Animation animation) {}
					@Override public void onAnimationEnd(Animation animation) {
						setSum (prefix + GV.intToMoney(account.sum - recurrentEffectedSum, account.currency));
						if (GV.publicMode)
							setSum("-");
						textViewSum.clearAnimation();
						textViewSum.startAnimation(fadeInAnimation);
					}
				}
				);
			textViewSum.startAnimation(fadeOutAnimation);
		}

		/**
		 * With leftHandler set, butMinus shows the plus icon and butPlus the minus icon. The click
		 * listeners follow the icons, so "income" always goes with the plus icon.
		 */
		private void findControls(Income income) {
			textViewEqual = (TextView) findViewById(R.id.textViewEqual);
			textViewName = (TextView) findViewById(R.id.textViewName);
			textViewSum = (TextView) findViewById(R.id.textViewSum);
			imageViewSelectionState = (ImageView ) findViewById(R.id.imageViewSelectionState);
			butPlus = (ImageButton ) findViewById(R.id.butPlus);
			butMinus = (ImageButton) findViewById(R.id.butMinus);
			frame = (LinearLayout ) findViewById(R.id.frame);

			// add animation
			butPlus.setOnTouchListener(getButtonOnTouchListener());
			butMinus.setOnTouchListener(getButtonOnTouchListener());

			// set icons
			ImageButton leftHand = Singleton.data.settings.leftHandler ? butMinus : butPlus;
			ImageButton rightHand = Singleton.data.settings.leftHandler ? butPlus : butMinus;
			rightHand.setImageDrawable(MyStyle.getColoredImage(context, R.drawable.icon_minus, R.attr.colorExpense));
			leftHand.setImageDrawable(MyStyle.getColoredImage(context, R.drawable.icon_plus, R.attr.colorIncome));

			leftHand.setOnClickListener(getOnButtonClickListener(income, "income", Analytics.Event.tapAddIncome));
			rightHand.setOnClickListener(getOnButtonClickListener(income, "payment", Analytics.Event.tapAddExpense));

			// set credit icon if needed
			ImageView imageCredit = findViewById(R.id.imageCredit);
			Drawable icon = MyStyle.getColoredImage(context, R.drawable.icon_bank, R.attr.colorTextSecondary);
			imageCredit.setImageDrawable(icon);
			// The bank icon appears only for credit accounts and is fixed when the controls are
			// set up.
			imageCredit.setVisibility(income.isCredit() ? VISIBLE : GONE);
		}

		/**
		 * The account name goes through GV.incomeName and the transaction kind through the "type"
		 * extra.
		 */
		private View.OnClickListener getOnButtonClickListener(Income income, String type, Analytics.Event event) {
			return (View view) ->
			{
				if (delegate != null && delegate.shouldStopUserInteraction())
					return;

				Analytics.reportEvent(event.name());
				Intent intent = new Intent(getContext(), ActivityAddTransaction.class);
				GV.incomeName = income.name;
				intent.putExtra("type", type);
				getContext().startActivity(intent);
			};
		}

		/**
		 * Dims the button to half alpha while it is pressed and restores it on up or cancel. It
		 * returns false so the click listener still fires.
		 */
		private View.OnTouchListener getButtonOnTouchListener() {
			return (View v, MotionEvent event) ->
			{
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setAlpha(.5f);
						v.invalidate();
						break;
					case MotionEvent.ACTION_UP:
						// fall through -- remove highlight
					case MotionEvent.ACTION_CANCEL:
						v.setAlpha(1);
						v.invalidate();
						break;
				}
				return false;
			};
		}

		/**
		 * For credit accounts, getEqualSumForCredit already changes the equal line's visibility
		 * and color here, even when no update animation follows.
		 */
		public void checkRate() {
			String newSum = "~" + GV.intToMoney(account.getAmount());
			if (account.isCredit()) {
				newSum = getEqualSumForCredit();
			}
			if (!textViewEqual.getText().equals(newSum)) {
				updateEqualSum();
			}
		}

		/**
		 * Uses the cached prefix and recurrentEffectedSum, so only a change in account.sum or
		 * public mode triggers the animation.
		 */
		public void checkSum() {
			// Compared with the text animateMainSum would set.
			String newSum = GV.publicMode ? "-" : prefix + GV.intToMoney(account.sum - recurrentEffectedSum, account.currency);
			if (!newSum.contentEquals(textViewSum.getText())) {
				animateMainSum();
				// The equal line is animated only when the constructor would show it with a
				// computed value: for a foreign currency or a credit account.
				if ((account.currency.equals(Singleton.data.settings.currency)) && !account.isCredit()) {
					// everything as it should be
				} else {
					updateEqualSum();
				}
			}
		}

		/**
		 * INVISIBLE rather than GONE keeps the buttons' space, so the row layout does not shift.
		 */
		public void setSelectionMode() {
			imageViewSelectionState.setVisibility(View.GONE);
			butPlus.setVisibility(View.INVISIBLE);
			butMinus.setVisibility(View.INVISIBLE);
		}

	/**
	 * Lets the owner block taps on the row and on both buttons, for example while another
	 * interaction is in progress.
	 */
	interface Delegate {
		boolean shouldStopUserInteraction();
	}
}
