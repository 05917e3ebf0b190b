package com.avast.cloudutils.monitoring;

/**
 * {@link Op} that is monitored with metric name. Use getName method to get the
 * name. See {@link OpMonitor} for more info.
 * 
 */
class MNOp extends Op {

    private final OpMonitor opMon;

    private final OpName name;

    MNOp(OpName name, OpMonitor opMon) {
        super();
        this.name = name;
        this.opMon = opMon;
    }

    public OpName getName() {
        return name;
    }

    @Override
    public void finish() {
        // The end time must be recorded before the monitor reads the execution time, or
        // getEndNanos throws.
        super.finish();
        // Reports the elapsed time to the owning monitor's timer for this name.
        opMon.finish(this);
    }

}
