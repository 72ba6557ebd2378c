/*
 * Enumerates four account sorting choices: alphabet, maxAmount, lastUsed and custom.
 */
package com.telvitix.monetal.models;

public enum AccountSortingType {

    alphabet,
    maxAmount,
    lastUsed,
    custom,
}
