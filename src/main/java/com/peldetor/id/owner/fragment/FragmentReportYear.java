package com.peldetor.id.owner.fragment;

/**
 * The general report of one year.
 */
public class FragmentReportYear extends FragmentReport {
    public FragmentReportYear() {
        super("Laporan Tahunan", "year");
    }
}
