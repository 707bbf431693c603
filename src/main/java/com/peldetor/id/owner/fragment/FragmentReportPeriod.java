package com.peldetor.id.owner.fragment;

/**
 * The general report of the days from one picked date to another.
 */
public class FragmentReportPeriod extends FragmentReport {
    public FragmentReportPeriod() {
        super("Laporan Periode", "period");
    }
}
