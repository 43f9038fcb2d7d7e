/*
 * An empty activity that adds nothing to what Activity itself provides.
 */
package com.calberia.extracking;

import android.app.Activity;

public class orderdetails extends Activity {

}
