/*
 * Models one money movement on an account, optionally a transfer to toIncome, in its own currency
 * with an optional fixed rate. It round-trips through a tab-separated export line, and
 * getExportString and the String[] constructor use the same field order. It computes amounts
 * converted to the settings currency or signed from one account's point of view, and orders
 * transactions by date. repeatMode marks planned copies: empty means a real transaction, "?" one
 * waiting for confirmation, and any other value a repeating copy; both kinds of copy count as 0 in
 * getAmount.
 */
package com.telvitix.monetal;

import com.telvitix.monetal.models.Constants;
import com.telvitix.monetal.models.Singleton;

import java.io.Serializable;

public class Transaction implements Serializable,Comparable {
    static final long serialVersionUID = 1L;

    public DateTime date;
    public String   income;
    public long     sum;
    public TransactionType type;
    public String           tagName;
    public String           description;
    public String           currency;

    public double rate;
    public String toIncome;

    /**
     * merged and external are transient and come back false after deserialization.
     */
    public transient boolean merged;
    public transient boolean external;
    public boolean forgivenDebt;
    public boolean fromExport;
    public String  deviceName;
    public String  repeatMode;


    public Transaction(){
        currency = null;
        currency =Singleton.data.settings.currency;
        external =false;
        rate = 1;
        forgivenDebt=false;
        deviceName  ="";
        repeatMode  ="";
        fromExport=false;
        description="";
        toIncome="";
    }

    public Transaction(String incomeName,String toIncome, String tag, long amount, TransactionType type, DateTime date, String description){
        currency = null;
        external =false;
        rate = 1;
        forgivenDebt=false;
        deviceName  ="";
        repeatMode  ="";
        fromExport=false;
        this.description=description;
        this.income = incomeName;
        this.toIncome=toIncome;
        this.tagName = tag;
        this.sum = amount;
        this.type = type;
        this.date = date;
    }

    /**
     * Fields follow getExportString: 1 date, 2 account, 3 sum, 4 type, 5 currency, 6 tag, 7
     * description, 8 forgivenDebt, 9 toIncome and 10 rate. Field 11, repeatMode, is read only when
     * exactly 12 fields are present. Fewer than 11 fields throws an index-out-of-bounds error.
     */
    public Transaction(String[] fields) {
        description="";
        currency = null;
        external = false;
        fromExport = false;
        rate = 1;
        forgivenDebt = false;
        deviceName="";
        repeatMode="";

        date = new DateTime(fields[1]);
        income = fields[2];
        sum = Long.valueOf(fields[3]);
        this.toIncome = fields[9];
        // A decimal comma is turned into a dot, so "1,5" parses as 1.5.
        this.rate = Double.valueOf(fields[10].replace(',','.'));
        this.forgivenDebt = fields[8].equals("true");
        // Any type other than "payment", including "both", becomes income.
        if (fields[4].equals("payment")) type =TransactionType.payment;
        else type =TransactionType.income;

        currency = fields[5];
        tagName = fields[6];
        description = fields[7];
        fromExport=true;

        if( fields.length==12 )
            repeatMode=fields[11];
    }

    public String getExportString() {
        return "T\t"+
                date.toStringWP() + "\t" +
                income       + "\t" +
                sum          + "\t" +
                type         + "\t" +
                currency     + "\t" +
                tagName      + "\t" +
                description  + "\t" +
                forgivenDebt + "\t" +
                toIncome     + "\t" +
                rate         + "\t" +
                repeatMode   + "\n";
    }

    public String getHumanReadableStringForReport(boolean includeTag){
        // With includeTag, a payment tagged Food with description lunch reads "−amount Food,
        // lunch". Without it, the tag is dropped and a space separates the description.
        String sign     = type == TransactionType.payment ? "−" : "+";
        String tagLabel = includeTag      ? tagName : "";
        String delimiter= includeTag      ? ", " : " ";

        String retValue = sign + GV.intToMoney(getAmount()) + " " + tagLabel;

        if(description.length()!=0)
            retValue = retValue + delimiter + description;

        return retValue;
    }

    private boolean isWaitingForConfirmation(){
        return repeatMode.equals("?");
    }

    public boolean isInternal(){
        return deviceName.isEmpty();
    }

    public boolean isExternal(){
        return ! isInternal();
    }

    private boolean isRepeatingCopy() {
        if(repeatMode.isEmpty())
            return false;

        return !repeatMode.equals("?"); // not waiting for confirmation
    }

    public long getAmount(){
        if(currency==null)
            currency=Singleton.data.settings.currency;

        // Planned copies, both waiting and repeating, contribute nothing.
        if( ! repeatMode.isEmpty() )
            return 0;

        // In a foreign currency with a fixed rate, sum 1000 at rate 1.5 gives 1500, truncated
        // toward zero. A rate of -1, or the settings currency, goes through CurrencyRates.convert
        // instead.
        if(!currency.equals(Singleton.data.settings.currency) && rate != -1)
            return (long) (sum*rate);

        return CurrencyRates.convert(sum,currency);
    }

    public boolean isTransfer(){
        return !toIncome.isEmpty();
    }

    /**
     * Unlike getAmount, this applies the rate even for the settings currency and ignores
     * repeatMode.
     */
    private long getAmountAtRate(){
        if(currency==null)
            currency=Singleton.data.settings.currency;

        if(rate == -1)
            return CurrencyRates.convert(sum,currency);

        return (long) (sum*rate);
    }

    /**
     * Signs the converted amount from the view of incomeName. On the source account, or for
     * "Total", an income is positive and a payment negative. On any other account, such as a
     * transfer target, the signs flip. Type both gives 0.
     */
    public double absAmount(String incomeName){
        double result;

        if(type == TransactionType.income) {
            if (income.equals(incomeName) || incomeName.equals("Total"))
                result = getAmountAtRate();
            else
                result = -getAmountAtRate();
        } else if(type == TransactionType.payment) {
            if (income.equals(incomeName) || incomeName.equals("Total"))
                result = -getAmountAtRate();
            else
                result = getAmountAtRate();
        }else
            result=0;

        return result;
    }

    /**
     * Same signing as absAmount, but on the raw sum in the transaction's own currency.
     */
    public double absSum(String incomeName){
        double result;

        if(type == TransactionType.income) {
            if (income.equals(incomeName) || incomeName.equals("Total"))
                result = sum;
            else
                result = -sum;
        } else if(type == TransactionType.payment) {
            if (income.equals(incomeName) || incomeName.equals("Total"))
                result = -sum;
            else
                result = sum;
        }else
            result=0;

        return result;
    }

    @Override
    public int compareTo(Object o) {
        Transaction t=(Transaction)o;
        int comparison=date.compareTo(t.date);

        // On the same date, a transaction with a longer deviceName sorts first, so device
        // transactions come before internal ones. Otherwise one waiting for confirmation ("?")
        // comes before a plain one with an empty repeatMode.
        if(comparison==0) {
            if( ! deviceName.equals(t.deviceName))
                return  Double.compare(t.deviceName.length(), deviceName.length());

            if( repeatMode.equals("?") && t.repeatMode.length()==0)
                return -1;

            if( repeatMode.length()==0 && t.repeatMode.equals("?") )
                return 1;
        }

        return comparison;
    }

    public boolean isFutured(){
        return date.year == Constants.futureYear;
    }

    public String getTagFromDescription(){
        // For "#food, lunch" the tag is "food", and for "#food" it is also "food". A description
        // not starting with # has no tag.
        if( description.startsWith("#") ) {
            String[] parts = description.split(",");
            if (parts.length > 0)
                return parts[0].replace("#", "");
        }
        return "";
    }

    public String getDescriptionWithoutTag() {
        String tag=getTagFromDescription();

        if(tag.length()>0) {
            // "#food" leaves an empty description, and "#food, lunch" leaves "lunch".
            if (description.equals("#" + tag))
                return "";
            else
                return description.replace("#" + tag + ", ", "");
        }
        else
            return description;
    }

    public boolean needsToSync() {
        // Only internal transactions dated on or after the sync start date are sent; planned
        // copies of either kind are left out.
        return date.compareTo(Singleton.data.settings.sync.startDate)>-1 && deviceName.length()==0 && !isWaitingForConfirmation() && !isRepeatingCopy();
    }

    /**
     * Gives the unconverted effect on one account. The source account gets +sum for an income and
     * -sum for a payment, the transfer target gets the opposite, and any other account gets 0.
     */
    public long getEffectedSumToAccount(String incomeName) {
        if( income.equals(incomeName) ) {
            if( type == TransactionType.income )
                return sum;

            if( type == TransactionType.payment )
                return -sum;
        }

        // target account of a transfer gets the opposite effect
        if( toIncome != null && toIncome.equals(incomeName) ){
            if( type == TransactionType.income)
                return -sum;

            if( type == TransactionType.payment )
                return sum;

        }
        return 0;
    }

    public boolean repeatedTransactionButShouldEffectAccountSum() {
        try{
            // Only repeating copies qualify. The text after the first "#apply", with spaces
            // removed, is the period: "rent #apply 5" gives 5, and the copy counts when the
            // absolute value of date.diff() is below 5. Unparsable text, or no #apply at all,
            // yields false.
            if( !repeatMode.isEmpty() && !repeatMode.equals("?") ) {
                String[] sarr=description.split("#apply");
                if(sarr.length>1){
                    int periodLength = Integer.parseInt(sarr[1].replace(" ",""));
                    if (Math.abs(date.diff()) < periodLength)
                        return true;
                }
            }
        } catch (Exception ignored){}
        return false;
    }
}
