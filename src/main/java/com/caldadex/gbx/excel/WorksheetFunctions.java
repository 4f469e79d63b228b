/*
 * Worksheet functions registered with Excel: a fixed status check and a per-session countdown.
 */
package com.caldadex.gbx.excel;

import com.exceljava.jinx.ExcelFunction;

import java.util.logging.Logger;

public class WorksheetFunctions {

    private static final Logger logger = Logger.getLogger(WorksheetFunctions.class.getName());

    @ExcelFunction("gbx.dev.configStatus")
    public static String jinxConfigStatus() {
        return "good";
    }

    @ExcelFunction("gbx.vm.session.getSecondsRemaining")
    public static long getSecondsRemaining(VmSession s) {
        return s.secondsRemaining();
    }

}
