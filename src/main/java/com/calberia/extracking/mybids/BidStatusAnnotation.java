/*
 * Holds the string codes for bid status that the bid screens compare against the server's Status
 * field, plus a source-only annotation named BidDriverStatus.
 */
package com.calberia.extracking.mybids;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BidStatusAnnotation {

    public final static String ACTIVE = "0";
    public final static String BID_PENDING = "1";
    public final static String BID_ACCEPTED = "2";
    public final static String DISPATCH_BID_DENIED = "4";
    public final static String DRIVER_BID_DENIED = "5";

    @Retention(RetentionPolicy.SOURCE)
    @interface BidDriverStatus{}

}
