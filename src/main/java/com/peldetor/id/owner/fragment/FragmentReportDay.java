package com.peldetor.id.owner.fragment;

/**
 * The general report of one day.
 */
public class FragmentReportDay extends FragmentReport {
    public FragmentReportDay() {
        super("Laporan Harian", "day");
    }
}
