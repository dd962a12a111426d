package com.lanvadex.breeze.log4j;

/**
 * The layout that log4j.properties names for the service's log file, so each new file starts with
 * the header of AbstractHeaderLayout.
 */
public class ServiceHeaderLayout extends AbstractHeaderLayout
{
}
