/*
 * Represents a transaction tag with a name, color, type and optional parent, serializable and
 * ordered by name. Helper methods look the name up in Singleton.data to tell whether the tag
 * stands for an account, a sync device or the parent of other tags. getExportString writes the tag
 * as one tab-separated line.
 */
package com.telvitix.monetal;

import android.content.Context;
import android.graphics.Color;

import com.telvitix.monetal.models.Singleton;

import java.io.Serializable;

public class Tag implements Serializable,Comparable {
    static final long serialVersionUID = 1L;
    public String name;
    public int    color;
    public TransactionType type;
    /**
     * Transient, so budget and groupBudget are not serialized and come back as 0 after
     * deserialization.
     */
    public transient long   budget;
    public transient long   groupBudget;
    public String parent;


    public Tag(String tagName, int color, TransactionType type) {
        this(tagName,color,type,"");
    }

    public Tag(String tagName, int color, TransactionType type,String parent) {
        this.name  =tagName;
        this.color =color;
        this.type  =type;
        this.budget =0;
        this.groupBudget =0;
        this.parent=parent;
    }

    public Tag(Device device){
        this.name  =device.name;
        this.color =Color.BLACK;
        this.type  =TransactionType.both;
        this.budget=0;
        this.groupBudget=0;
        this.parent="";
    }

    @Override
    public int compareTo(Object obj) {
        Tag t=(Tag)obj;
        return name.compareTo(t.name);
    }

    public boolean isTransfer(Context context) {
        // getInstance runs before Singleton.data is read. A tag whose name matches an account
        // marks a transfer to that account.
        Singleton.getInstance(context);
        return Singleton.data.getAccount(name) != null;
    }


    public boolean correspondsToCreditAccount(Context context) {
        Singleton.getInstance(context);
        Income a = Singleton.data.getAccount(name);
        return a != null && a.isCredit();
    }

    public boolean isDevice(Context context){
        return Singleton.data.settings.sync.hasDeviceWithName(name);
    }

    public String getExportString(){
        // The color is written as its red, green and blue parts, each followed by a dot, so pure
        // red gives "255.0.0.".
        return "t"+"\t"+name+"\t"+Color.red(color)+"."+Color.green(color)+"."+Color.blue(color)+"."+"\t"+type+"\t"+parent+"\n";
    }

    public boolean isParent(){
        for(Tag tag:Singleton.data.tags)
            if( tag.parent.equals(name) )
                return true;
        return false;
    }

    public boolean isChild(){
        return !parent.equals("");
    }

    public boolean isDebt() {
        return parent.equals("$Debt");
    }
}
