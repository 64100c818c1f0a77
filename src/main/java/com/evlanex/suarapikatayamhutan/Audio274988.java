package com.evlanex.suarapikatayamhutan;

/**
 * The audio screen under its second name; its helper classes (Audio274988*) are those of
 * {@link Audio274989}.
 */
public class Audio274988 extends Audio274989
{
}
