/* Stand-in for the AdMob SDK's ad request, which no registry here serves. */
package com.google.ads;

public class AdRequest {
}
