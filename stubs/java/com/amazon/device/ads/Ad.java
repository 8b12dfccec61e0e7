// Stand-in for the Amazon Mobile Ads SDK, which no registry serves: an ad that the app's code is
// handed in listener calls. It loads no ad.
package com.amazon.device.ads;

public interface Ad {
}
