/*
 * Orders transactions by ascending date through DateTime.compareTo. Equal dates compare as 0, so a
 * stable sort keeps their relative order.
 */
package com.telvitix.monetal.models;

import com.telvitix.monetal.Transaction;

import java.util.Comparator;

public class TransactionDateComparer implements Comparator<Transaction> {
    @Override
    public int compare(Transaction one, Transaction other) {
        return one.date.compareTo(other.date);
    }
}
