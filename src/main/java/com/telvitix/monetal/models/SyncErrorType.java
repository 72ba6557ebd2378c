/*
 * Three sync outcomes: no error, too many devices, or a wrong code.
 */
package com.telvitix.monetal.models;

public enum SyncErrorType {
    noError,
    tooManyDevices,
    wrongCode
}
