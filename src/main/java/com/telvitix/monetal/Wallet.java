/*
 * Names a group of accounts and keeps a sorting choice for them. The wallet is exported as a
 * tab-separated line and its account list is rebuilt from one.
 */
package com.telvitix.monetal;

import com.telvitix.monetal.models.AccountSortingType;

import java.io.Serializable;
import java.util.ArrayList;

public class Wallet implements Serializable {
    private static final long serialVersionUID = 3193322835536042407L;
    public String name;
    public ArrayList<String> accounts;
    public AccountSortingType sortingType=AccountSortingType.lastUsed;

    public Wallet(String name){
        this.name=name;
        this.accounts=new ArrayList<>();
    }

    public String getExportString(){
        // Produces "w", a tab and the name, then a tab before each account.
        StringBuilder retValue = new StringBuilder("w\t"+name);
        for( String ac:accounts )
            retValue.append("\t").append(ac);
        return retValue.toString();
    }

    public void initFromString(String s) {
        String[] arr=s.split("\t");

        accounts=new ArrayList<>();
        // Starts at index 2 to skip the "w" marker and the name, which is not reassigned here.
        // addAccount drops duplicates.
        for(int i=2;i<arr.length;i++)
            addAccount(arr[i]);
    }

    public boolean hasAccount(String incomeName) {
        // A wallet with an empty name counts as holding every account.
        return accounts.contains(incomeName) || name.isEmpty();
    }

    public void addAccount(String account){
        if( ! accounts.contains(account) )
            accounts.add(account);
    }
}
