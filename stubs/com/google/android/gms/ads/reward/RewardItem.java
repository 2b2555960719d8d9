// Stand-in for the Google Mobile Ads reward that a watched video hands over.
package com.google.android.gms.ads.reward;

public class RewardItem {
}
