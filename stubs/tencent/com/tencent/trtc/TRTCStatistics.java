/* STAND-IN for the TRTC SDK's TRTCStatistics (see com.tencent.standin.Cloud); no statistics are kept. */
package com.tencent.trtc;

public class TRTCStatistics {
}
