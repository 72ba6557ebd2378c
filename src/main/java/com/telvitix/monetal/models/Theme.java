/*
 * Lists the selectable color themes and maps each one to its style resource.
 * getThemeItemsForAdapter gives a fixed display order starting with Default and leaves out
 * DefaultLight and DefaultDark. MyStyle.updateTheme applies the ID that getThemeID returns.
 */
package com.telvitix.monetal.models;

import com.telvitix.monetal.R;

import java.util.ArrayList;

public enum Theme {
    Dejavu,
    Symphony,
    Poster,
    Bubblegum,
    Matrix,
    Salade,
    Graphite,
    Sailor,
    Vintage,
    Neon,
    Jungles,
    Orchid,
    DesertSunset,
    GoldHarbour,
    Default,
    DefaultLight,
    DefaultDark;

    /**
     * This order differs from the declaration order. It lists 15 of the 17 constants, and ordinals
     * are unaffected.
     */
    public static ArrayList<Theme> getThemeItemsForAdapter() {
        ArrayList<Theme> listItems = new ArrayList<>();
        listItems.add(Default);
        listItems.add(DesertSunset);
        listItems.add(Symphony);
        listItems.add(Poster);
        listItems.add(Bubblegum);
        listItems.add(Matrix);
        listItems.add(Salade);
        listItems.add(Orchid);
        listItems.add(GoldHarbour);
        listItems.add(Dejavu);
        listItems.add(Graphite);
        listItems.add(Sailor);
        listItems.add(Vintage);
        listItems.add(Neon);
        listItems.add(Jungles);
        return listItems;
    }

    public int getThemeID() {
        switch (this) {
            case Default: {return R.style.Default;}
            case Dejavu: {return R.style.Dejavu;}
            case Symphony: {return R.style.Symphony;}
            case Poster: {return R.style.Poster;}
            case Bubblegum: {return R.style.Bubblegum;}
            case Matrix: {return R.style.Matrix;}
            case Salade: {return R.style.Salade;}
            case Graphite: {return R.style.Graphite;}
            case Sailor: {return R.style.Sailor;}
            case Vintage: {return R.style.Vintage;}
            case Neon: {return R.style.Neon;}
            case Jungles: {return R.style.Jungles;}
            case Orchid: {return R.style.Orchid;}
            case DesertSunset: {return R.style.DesertSunset;}
            case GoldHarbour: {return R.style.GoldHarbour;}
        }
        // DefaultLight and DefaultDark have no case and end up here, as would any new constant
        // missing from the switch.
        return 0;
    }

}
