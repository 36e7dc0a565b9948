/*
 * Declares an activity that adds nothing to EntryActivity and inherits all its behaviour.
 */
package com.b2b.dchyy.wxapi;

public class WXPayEntryActivity extends EntryActivity {
}
