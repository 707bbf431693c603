package com.peldetor.id.owner.fragment;

/**
 * The general report of one month.
 */
public class FragmentReportMonth extends FragmentReport {
    public FragmentReportMonth() {
        super("Laporan Bulanan", "month");
    }
}
