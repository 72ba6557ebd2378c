// Stand-in for Play Core's ReviewInfo: the token of a granted review flow (never granted here).
package com.google.android.play.core.review;

public class ReviewInfo {
}
