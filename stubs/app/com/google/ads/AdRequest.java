/*
 * Stand-in for AdMob's AdRequest: carries nothing.
 */
package com.google.ads;

public class AdRequest {
}
