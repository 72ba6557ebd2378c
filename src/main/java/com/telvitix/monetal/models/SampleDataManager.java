/*
 * Fills a Data object with a ready-made demo profile: a currency, five accounts, wallets that
 * group those accounts, the default tag tree plus person tags, a list of dated transactions and a
 * locale-dependent user script. loadSampleData is the entry point and calls getDefaultTags,
 * addDebtTags and setUserScript in that order, each writing into the same Data instance. Accounts,
 * wallets, tags and transactions are tied together only by matching display strings, so every
 * cross-reference is built from the same accounts array or the same string resource.
 * getDefaultTags is public and can also be called alone to get a fresh, growable tag list.
 */
package com.telvitix.monetal.models;

import android.content.Context;
import android.graphics.Color;

import com.telvitix.monetal.Data;
import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.Income;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Tag;
import com.telvitix.monetal.Transaction;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.Wallet;
import com.telvitix.monetal.sharedViews.ServerAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Holds only static methods and keeps no state between calls.
 */
public class SampleDataManager {
	/**
	 * Replaces, rather than appends to, the currency, incomes, wallets, tags, transactions and
	 * user script of data, so any earlier content in those fields is dropped. The context supplies
	 * the localized names, and everything else is fixed literals. The order of steps matters: the
	 * currency is set before the incomes read it, and the default tags are assigned before the
	 * debt tags are appended to them.
	 */
	public static void loadSampleData(Data data, Context context) {
		// Set first because the incomes below copy data.settings.currency; only the third account
		// passes its own currency code instead.
		data.settings.currency = "RUB";
		data.incomes = new ArrayList<Income>();
		// These names act as keys: wallets and transactions refer to accounts by these exact
		// strings, so every reference below indexes this array instead of repeating the text. Only
		// the first name comes from a string resource; the other four are fixed text.
		String[] accounts = {
				context.getString(R.string.cash),
				"Visa",
				"PayPal",
				"Master Card",
				"Yandex Money"
		};
		// Incomes are added in array order, so data.incomes index i holds accounts[i]. The
		// three-argument form takes a currency, and the last two calls pass an extra false flag.
		data.incomes.add(new Income(accounts[0], 72400L, data.settings.currency));
		data.incomes.add(new Income(accounts[1], 2450000L, data.settings.currency));
		data.incomes.add(new Income(accounts[2], 89000L, "USD"));
		// Same as the calls above except for the trailing false argument; the fourth and fifth
		// accounts are the only ones that set it.
		data.incomes.add(new Income(accounts[3], 23000000L, data.settings.currency, false));
		data.incomes.add(new Income(accounts[4], 1800000L, data.settings.currency, false));
		data.wallets = new ArrayList<Wallet>();
		// Added before the named wallets, so it always sits at index 0 of data.wallets and has no
		// accounts attached.
		data.wallets.add(new Wallet(""));

		// An account may belong to several wallets: accounts[2] goes into three wallets and
		// accounts[4] into two, while accounts[0], accounts[1] and accounts[3] each belong to
		// exactly one.
		Wallet mainWallet = new Wallet(context.getString(R.string.mainAccountsWallet));
		mainWallet.accounts.add(accounts[0]);
		mainWallet.accounts.add(accounts[1]);
		mainWallet.accounts.add(accounts[2]);
		data.wallets.add(mainWallet);

		Wallet electronicWallet = new Wallet(context.getString(R.string.electronicWallet));
		electronicWallet.accounts.add(accounts[2]);
		electronicWallet.accounts.add(accounts[4]);
		data.wallets.add(electronicWallet);

		Wallet currencyWallet = new Wallet(context.getString(R.string.currencyWallet));
		currencyWallet.accounts.add(accounts[2]);
		data.wallets.add(currencyWallet);

		Wallet investmentWallet = new Wallet(context.getString(R.string.investmentWallet));
		investmentWallet.accounts.add(accounts[3]);
		investmentWallet.accounts.add(accounts[4]);
		data.wallets.add(investmentWallet);

		// getDefaultTags returns a resizable list, which addDebtTags needs because it calls add on
		// data.tags; addDebtTags must run after this assignment, or its tags would be overwritten.
		data.tags = getDefaultTags(context);
		addDebtTags(data, context);

		// Each transaction passes an account name, an empty second field, a name from the same
		// string resource as one of the tags, an amount, a type, a date and a note that is empty
		// or a localized resource. Reusing the resource keeps the transaction's tag text identical
		// to the tag created above.
		data.transactions = new ArrayList<Transaction>();
		// Entries dated today come first. Across the whole list only accounts[0], accounts[1] and
		// accounts[3] receive transactions; accounts[2] and accounts[4] get none.
		data.transactions.add(
				new Transaction(
						accounts[0],
						"",
						context.getString(R.string.gasoline),
						138400L,
						TransactionType.payment,
						DateTime.today(),
						""
				)
		);
		// One of the few entries with a non-empty note, which is looked up from a resource like
		// the names.
		data.transactions.add(
				new Transaction(
						accounts[1],
						"",
						context.getString(R.string.entertainment),
						45000L,
						TransactionType.payment,
						DateTime.today(),
                        context.getString(R.string.noteEntertainment)
                )
		);
		// One of three income-type entries in the list; all the others are payments.
		data.transactions.add(
				new Transaction(
						accounts[1],
						"",
						context.getString(R.string.salary),
						5800000L,
						TransactionType.income,
						DateTime.today(),
						""
				)
		);
		data.transactions.add(
				new Transaction(
						accounts[0],
						"",
						context.getString(R.string.transport),
						5000L,
						TransactionType.payment,
						DateTime.today(),
						""
				)
		);

		// dayDate is reassigned before each group, so all entries in a group share one date. The
		// offset rises from 1 to 13 in steps of one, then jumps to 96 and 180.
		DateTime dayDate = DateTime.getDayBeforeToday(1);
		data.transactions.add(
				new Transaction(
						accounts[0],
						"",
						context.getString(R.string.food),
						48000L,
						TransactionType.payment,
						dayDate,
						""
				)
		);
		data.transactions.add(
				new Transaction(
						accounts[1],
						"",
						context.getString(R.string.cloth),
						180000L,
						TransactionType.payment,
						dayDate,
                        context.getString(R.string.noteCloth)
                )
		);

		dayDate = DateTime.getDayBeforeToday(2);
		data.transactions.add(
				new Transaction(
						accounts[0],
						"",
						context.getString(R.string.transport),
						7500L,
						TransactionType.payment,
						dayDate,
						""
				)
		);
		data.transactions.add(
				new Transaction(
						accounts[3],
						"",
						context.getString(R.string.food),
						143400L,
						TransactionType.payment,
						dayDate,
						""
				)
		);
		data.transactions.add(
				new Transaction(
						accounts[3],
						"",
						context.getString(R.string.cat),
						20000L,
						TransactionType.payment,
						dayDate,
						""
				)
		);
		// Its name comes from the same resource as one of the person tags added in addDebtTags, so
		// this payment lines up with that tag by text.
		data.transactions.add(
				new Transaction(
						accounts[0],
						"",
						context.getString(R.string.Alice),
						4300L,
						TransactionType.payment,
						dayDate,
						""
				)
		);

		dayDate = DateTime.getDayBeforeToday(3);
		data.transactions.add(
				new Transaction(
						accounts[0],
						"",
						context.getString(R.string.food),
						2123400L,
						TransactionType.payment,
						dayDate,
						""
				)
		);
		data.transactions.add(
				new Transaction(
						accounts[1],
						"",
						context.getString(R.string.cloth),
						1000000L,
						TransactionType.payment,
						dayDate,
						""
				)
		);
		data.transactions.add(
				new Transaction(
						accounts[1],
						"",
						context.getString(R.string.entertainment),
						800000L,
						TransactionType.payment,
						dayDate,
						""
				)
		);
		data.transactions.add(
				new Transaction(
						accounts[1],
						"",
						context.getString(R.string.car),
						1232000L,
						TransactionType.payment,
						dayDate,
						context.getString(R.string.noteCar1)
				)
		);
		data.transactions.add(
				new Transaction(
						accounts[1],
						"",
						context.getString(R.string.car),
						480000L,
						TransactionType.payment,
						dayDate,
						context.getString(R.string.noteCar2)
				)
		);

		dayDate = DateTime.getDayBeforeToday(4);
		data.transactions.add(
				new Transaction(
						accounts[1],
						"",
						context.getString(R.string.travels),
						3280000L,
						TransactionType.payment,
						dayDate,
						""
				)
		);
		data.transactions.add(
				new Transaction(
						accounts[1],
						"",
						context.getString(R.string.health),
						445000L,
						TransactionType.payment,
						dayDate,
						""
				)
		);
		data.transactions.add(
				new Transaction(
						accounts[1],
						"",
						context.getString(R.string.other),
						312000L,
						TransactionType.payment,
						dayDate,
						""
				)
		);
		// Income entry whose name matches another person tag from addDebtTags; those tags use
		// TransactionType.both, so they accept entries of either type.
		data.transactions.add(
				new Transaction(
						accounts[0],
						"",
						context.getString(R.string.Oliver),
						56000L,
						TransactionType.income,
						dayDate,
						""
				)
		);

		dayDate = DateTime.getDayBeforeToday(5);
		data.transactions.add(
				new Transaction(
						accounts[1],
						"",
						context.getString(R.string.home),
						1923000L,
						TransactionType.payment,
						dayDate,
						""
				)
		);
		data.transactions.add(
				new Transaction(
						accounts[1],
						"",
						context.getString(R.string.cat),
						215400L,
						TransactionType.payment,
						dayDate,
						""
				)
		);
		data.transactions.add(
				new Transaction(
						accounts[0],
						"",
						context.getString(R.string.gifts),
						200000L,
						TransactionType.payment,
						dayDate,
						""
				)
		);
		data.transactions.add(
				new Transaction(
						accounts[0],
						"",
						context.getString(R.string.gasoline),
						96500L,
						TransactionType.payment,
						dayDate,
						""
				)
		);

		dayDate = DateTime.getDayBeforeToday(6);
		// Offsets 6 to 13 are small payments from accounts[3], with one extra accounts[1] entry at
		// offset 6.
		data.transactions.add(
				new Transaction(
						accounts[3],
						"",
						context.getString(R.string.food),
						23400L,
						TransactionType.payment,
						dayDate,
						""
				)
		);
		data.transactions.add(
				new Transaction(
						accounts[1],
						"",
						context.getString(R.string.health),
						170000L,
						TransactionType.payment,
						dayDate,
						""
				)
		);

		dayDate = DateTime.getDayBeforeToday(7);
		data.transactions.add(
				new Transaction(
						accounts[3],
						"",
						context.getString(R.string.food),
						27400L,
						TransactionType.payment,
						dayDate,
						""
				)
		);

		dayDate = DateTime.getDayBeforeToday(8);
		data.transactions.add(
				new Transaction(
						accounts[3],
						"",
						context.getString(R.string.food),
						7800L,
						TransactionType.payment,
						dayDate,
						""
				)
		);

		dayDate = DateTime.getDayBeforeToday(9);
		data.transactions.add(
				new Transaction(
						accounts[3],
						"",
						context.getString(R.string.food),
						17800L,
						TransactionType.payment,
						dayDate,
						""
				)
		);

		dayDate = DateTime.getDayBeforeToday(10);
		data.transactions.add(
				new Transaction(
						accounts[3],
						"",
						context.getString(R.string.food),
						32000L,
						TransactionType.payment,
						dayDate,
						""
				)
		);

		dayDate = DateTime.getDayBeforeToday(11);
		data.transactions.add(
				new Transaction(
						accounts[3],
						"",
						context.getString(R.string.food),
						2400L,
						TransactionType.payment,
						dayDate,
						""
				)
		);

		dayDate = DateTime.getDayBeforeToday(12);
		data.transactions.add(
				new Transaction(
						accounts[3],
						"",
						context.getString(R.string.food),
						6500L,
						TransactionType.payment,
						dayDate,
						""
				)
		);

		dayDate = DateTime.getDayBeforeToday(13);
		data.transactions.add(
				new Transaction(
						accounts[3],
						"",
						context.getString(R.string.food),
						14000L,
						TransactionType.payment,
						dayDate,
						""
				)
		);

		// The last three entries fall far outside the two-week span of the rest, at offsets 96 and
		// 180. All three use person-name tags from addDebtTags.
		dayDate = DateTime.getDayBeforeToday(96);
		data.transactions.add(
				new Transaction(
						accounts[0],
						"",
						context.getString(R.string.Thomas),
						72000L,
						TransactionType.payment,
						dayDate,
						""
				)
		);

		dayDate = DateTime.getDayBeforeToday(180);
		data.transactions.add(
				new Transaction(
						accounts[0],
						"",
						context.getString(R.string.Emily),
						120000L,
						TransactionType.payment,
						dayDate,
						""
				)
		);
		data.transactions.add(
				new Transaction(
						accounts[0],
						"",
						context.getString(R.string.Joseph),
						23500L,
						TransactionType.income,
						dayDate,
						""
				)
		);

		// Runs last. It writes only data.userScript and reads nothing set above.
		setUserScript(data);
	}

	/**
	 * Appends five tags, one per person-name resource. Each is black, has type both and carries
	 * the "$Debt" marker in the fourth argument, which is the same slot that default child tags
	 * use for their parent's name. Requires data.tags to already be a growable list.
	 */
	private static void addDebtTags(Data data, Context context) {
		data.tags.add(new Tag(context.getString(R.string.Oliver), Color.BLACK, TransactionType.both, "$Debt"));
		data.tags.add(new Tag(context.getString(R.string.Emily), Color.BLACK, TransactionType.both, "$Debt"));
		data.tags.add(new Tag(context.getString(R.string.Thomas), Color.BLACK, TransactionType.both, "$Debt"));
		data.tags.add(new Tag(context.getString(R.string.Alice), Color.BLACK, TransactionType.both, "$Debt"));
		data.tags.add(new Tag(context.getString(R.string.Joseph), Color.BLACK, TransactionType.both, "$Debt"));
	}

	/**
	 * Chooses one of three texts. The Cyrillic check comes first, so when ServerAPI.isCyrillic()
	 * is true the first text wins whatever the locale. Otherwise a default locale string starting
	 * with "en", such as en_US or en_GB, selects the English text, and any other locale gets an
	 * empty script.
	 */
	private static void setUserScript(Data data) {
		if (ServerAPI.isCyrillic()) {
			// Each line is either a bare space line or has the form label: expression with
			// optional # markers. Operands name tags by literal text rather than string resources,
			// so they match only while the tag names for that language use these exact words. The
			// second line uses the first line's label as an operand, so that label text must stay
			// in step with where it is defined.
			data.userScript = "space\n" +
					"Обязательные расходы: Продукты + Транспорт + Кот + [Платежи] + Бензин + Здоровье #bold\n" +
					"Необязательные расходы: [-] - Обязательные расходы #bold\n" +
					"space\n" +
					"Дополнительный доход: [+] - Зарплата\n" +
					"Продукты в месяц: Продукты / 12 #year\n";
		} else if (Locale.getDefault().toString().startsWith("en")) {
			// English counterpart with the same line order and label reuse. Its tag words must
			// equal the English tag resource texts to line up with the tags created in
			// getDefaultTags.
			data.userScript = "space\n" +
					"Obligatory expenses: Food + Transport + Bills + Cat #bold\n" +
					"Non-obligatory expenses: [-] - Obligatory expenses #bold\n" +
					"space\n" +
					"Extra income: [+] - Salary\n" +
					"Food/month: Food / 12 #year\n";
		} else {
			data.userScript = "";
		}
	}

	/**
	 * Builds a new list on every call, so callers may modify the result freely. Tags are grouped
	 * as a parent followed by its children. A child passes its parent's localized name as the
	 * fourth argument, so the link holds only because both sides read the same resource. Income
	 * tags and parents without children use the three-argument form.
	 */
	public static ArrayList<Tag> getDefaultTags(Context context) {

		// Every color uses alpha 255, so all are fully opaque. Colors need not be unique: two
		// children of the health group share one value. The final entry follows the pattern of
		// addDebtTags, so the default list already holds one person tag before loadSampleData adds
		// five more.
		Tag[] defaultTags = {
				new Tag(context.getString(R.string.salary), Color.argb(255, 80, 125, 35), TransactionType.income),
				new Tag(context.getString(R.string.gift), Color.argb(255, 42, 156, 210), TransactionType.income),
				new Tag(context.getString(R.string.investments), Color.argb(255, 35, 125, 125), TransactionType.income),

				new Tag(context.getString(R.string.food), Color.argb(255, 90, 150, 40), TransactionType.payment),
				new Tag(context.getString(R.string.restaurants), Color.argb(255, 51, 197, 159), TransactionType.payment, context.getString(R.string.food)),
				new Tag(context.getString(R.string.fastFood), Color.argb(255, 71, 166, 96), TransactionType.payment, context.getString(R.string.food)),

				new Tag(context.getString(R.string.transport), Color.argb(255, 180, 116, 120), TransactionType.payment),
				new Tag(context.getString(R.string.taxi), Color.argb(255, 224, 144, 73), TransactionType.payment, context.getString(R.string.transport)),
				new Tag(context.getString(R.string.carsharing), Color.argb(255, 80, 134, 225), TransactionType.payment, context.getString(R.string.transport)),

				new Tag(context.getString(R.string.health), Color.argb(255, 175, 76, 60), TransactionType.payment),
				new Tag(context.getString(R.string.medicines), Color.argb(255, 165, 76, 104), TransactionType.payment, context.getString(R.string.health)),
				new Tag(context.getString(R.string.insurance), Color.argb(255, 204, 63, 58), TransactionType.payment, context.getString(R.string.health)),
				new Tag(context.getString(R.string.dentist), Color.argb(255, 204, 63, 58), TransactionType.payment, context.getString(R.string.health)),

				new Tag(context.getString(R.string.home), Color.argb(255, 70, 145, 155), TransactionType.payment),
				new Tag(context.getString(R.string.electronics), Color.argb(255, 132, 132, 132), TransactionType.payment, context.getString(R.string.home)),
				new Tag(context.getString(R.string.furniture), Color.argb(255, 224, 139, 64), TransactionType.payment, context.getString(R.string.home)),
				new Tag(context.getString(R.string.renovation), Color.argb(255, 109, 155, 227), TransactionType.payment, context.getString(R.string.home)),
				new Tag(context.getString(R.string.plants), Color.argb(255, 124, 188, 63), TransactionType.payment, context.getString(R.string.home)),

				new Tag(context.getString(R.string.car), Color.argb(255, 199, 149, 91), TransactionType.payment),
				new Tag(context.getString(R.string.carService), Color.argb(255, 147, 88, 38), TransactionType.payment, context.getString(R.string.car)),
				new Tag(context.getString(R.string.gasoline), Color.argb(255, 199, 137, 46), TransactionType.payment, context.getString(R.string.car)),
				new Tag(context.getString(R.string.carwash), Color.argb(255, 199, 130, 30), TransactionType.payment, context.getString(R.string.car)),
				new Tag(context.getString(R.string.fines), Color.argb(255, 240, 120, 46), TransactionType.payment, context.getString(R.string.car)),
				new Tag(context.getString(R.string.parking), Color.argb(255, 199, 107, 40), TransactionType.payment, context.getString(R.string.car)),

				new Tag(context.getString(R.string.entertainment), Color.argb(255, 200, 70, 30), TransactionType.payment),
				new Tag(context.getString(R.string.cinema), Color.argb(255, 85, 136, 158), TransactionType.payment, context.getString(R.string.entertainment)),
				new Tag(context.getString(R.string.theater), Color.argb(255, 78, 175, 172), TransactionType.payment, context.getString(R.string.entertainment)),
				new Tag(context.getString(R.string.games), Color.argb(255, 107, 159, 243), TransactionType.payment, context.getString(R.string.entertainment)),

				new Tag(context.getString(R.string.gifts), Color.argb(255, 214, 102, 120), TransactionType.payment),
				new Tag(context.getString(R.string.sport), Color.argb(255, 214, 92, 90), TransactionType.payment),
				new Tag(context.getString(R.string.cloth), Color.argb(255, 220, 136, 74), TransactionType.payment),
				new Tag(context.getString(R.string.footwear), Color.argb(255, 55, 120, 160), TransactionType.payment),
				new Tag(context.getString(R.string.travels), Color.argb(255, 178, 53, 107), TransactionType.payment),
				new Tag(context.getString(R.string.cat), Color.argb(255, 87, 102, 175), TransactionType.payment),
				new Tag(context.getString(R.string.other), Color.argb(255, 104, 104, 104), TransactionType.payment),
				new Tag(context.getString(R.string.education), Color.argb(255, 20, 90, 130), TransactionType.payment),
				new Tag(context.getString(R.string.personalCare), Color.argb(255, 167, 122, 208), TransactionType.payment),

				new Tag(context.getString(R.string.bills), Color.argb(255, 130, 94, 124), TransactionType.payment),
				new Tag(context.getString(R.string.phone), Color.argb(255, 110, 94, 104), TransactionType.payment, context.getString(R.string.bills)),
				new Tag(context.getString(R.string.taxes), Color.argb(255, 130, 114, 94), TransactionType.payment, context.getString(R.string.bills)),
				new Tag(context.getString(R.string.internet), Color.argb(255, 100, 94, 124), TransactionType.payment, context.getString(R.string.bills)),

				new Tag(context.getString(R.string.myBestFriend), Color.BLACK, TransactionType.both, "$Debt"),
		};
		// Arrays.asList alone returns a fixed-size view, and calling add on it throws
		// UnsupportedOperationException. Copying it into an ArrayList makes the list growable,
		// which addDebtTags depends on.
		return new ArrayList<Tag>(Arrays.asList(defaultTags));
	}
}
