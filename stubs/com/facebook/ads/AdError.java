/* Stand-in for the Facebook Audience Network SDK (no ad network here): nothing ever loads. */
package com.facebook.ads;

public class AdError {
}
