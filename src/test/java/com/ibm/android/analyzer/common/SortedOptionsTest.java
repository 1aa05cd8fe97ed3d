/*
 * Checks that the comparator from SortedOptions, given to a HelpFormatter, lists options in the
 * order they were added instead of alphabetically.
 */
package com.ibm.android.analyzer.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.junit.jupiter.api.Test;

class SortedOptionsTest {

    @Test
    void helpListsOptionsInTheOrderAdded() {
        SortedOptions options = new SortedOptions("scan");
        options.addOption(new Option("zeta", true, "last letter"));
        options.addOption(new Option("alpha", false, "first letter"));
        options.addOption(new Option("mu", false, "middle letter"));
        HelpFormatter formatter = new HelpFormatter();
        formatter.setOptionComparator(options.getOptionComparator());
        StringWriter help = new StringWriter();
        // Width 80, left pad 1 and description pad 2 give one space before each option and two
        // spaces after the widest one, "-zeta <arg>".
        formatter.printOptions(new PrintWriter(help), 80, options, 1, 2);
        assertEquals(String.join(System.lineSeparator(), " -zeta <arg>  last letter", " -alpha       first letter", " -mu          middle letter", ""),
                help.toString());
    }
}
