/*
 * A real-time Excel value that pushes the supplier's current result once when a cell connects and
 * again on each refresh call.
 */
package com.caldadex.gbx.excel;

import com.exceljava.jinx.Rtd;

import java.util.function.Supplier;

public class VmSubscription<T> extends Rtd<T> {

    private final Supplier<T> valueSupplier;

    public VmSubscription(Supplier<T> valueSupplier) {
        this.valueSupplier = valueSupplier;
    }

    @Override
    public void onConnected() {
        refresh();
    }

    public void refresh() {
        notify(valueSupplier.get());
    }

}
