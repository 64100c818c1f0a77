/*
 * Subclass of Audio274989 whose onCreate runs the inherited setup first and then sets the toolbar
 * title, so this title replaces any set earlier.
 */
package com.evlanex.suarapikatayamhutan;

import android.os.Bundle;

/**
 * The audio screen under its second name; its helper classes (Audio274988*) are those of
 * {@link Audio274989}. Only its title is its own.
 */
public class Audio274988 extends Audio274989
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio274988_activity_title);
	}
}
