package com.ibm.android.analyzer.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class SortedOptions extends Options {
    private static final long serialVersionUID = 3779907008171316292L;
    private List<Option> optionsList;
    private String mode;

    public SortedOptions(String mode) {
        optionsList = new ArrayList<>();
        this.mode = mode;
    }

    @Override
    public Options addOption(Option opt) {
        optionsList.add(opt);
        return super.addOption(opt);
    }

    /**
     * Return a comparator for Options so that they may be in the order they were originally in
     * @return a comparator ordering options by the order in which they were added
     */
    public Comparator<Option> getOptionComparator() {
        return new SortedOptionComparator();
    }

    private class SortedOptionComparator implements Comparator<Option> {
        @Override
        public int compare(Option o1, Option o2) {
            // indexOf gives -1 for options that were never added, so such options sort first. Each
            // comparison is a linear scan of the list.
            return Integer.compare(optionsList.indexOf(o1), optionsList.indexOf(o2));
        }
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

}
