/*
 * Builds a header of '#'-prefixed lines for log4j pattern layouts, which log4j writes when an
 * appender opens its output: version, start timestamp with zone, software name, date, and the
 * tab-separated field names.
 */
package com.lanvadex.breeze.log4j;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.PatternLayout;

public abstract class AbstractHeaderLayout extends PatternLayout
{
    public String getHeader()
    {
        // Both date lines format this single instant, so Start-Date and Date always name the same
        // day.
        Date now = new Date(System.currentTimeMillis());
        StringBuilder builder = new StringBuilder();

        builder.append("#Version: 1.0");
        builder.append(LINE_SEP);

        builder.append("#Start-Date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(now));
        builder.append(LINE_SEP);

        builder.append("#Software: Macromedia Breeze Platform ");
        builder.append(LINE_SEP);

        builder.append("#Date: " + new SimpleDateFormat("yyyy-MM-dd").format(now));
        builder.append(LINE_SEP);

        // Tabs separate the field names, so the whole list stays on one header line.
        builder.append("#Fields: date\ttime\tx-comment\tx-module\tx-status\tx-severity\tx-catagory\t" +
                "x-user\tx-access-request\ttime-taken\tdb-logical-io\tdb-transaction-update-count");
        builder.append(LINE_SEP);

        return builder.toString();
    }
}
