/*
 * Transaction directions; tags may also use both.
 */
package com.telvitix.monetal;

public enum TransactionType {
    payment,income,both
}
