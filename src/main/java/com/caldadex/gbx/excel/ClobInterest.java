/*
 * Declares an empty public class that holds no state and no behaviour.
 */
package com.caldadex.gbx.excel;

public class ClobInterest {
}
