/*
 * Gives every virtual key screen a custom action bar that spans the full width. onCreate runs the
 * inherited setup and then setUpActionBar, which hides the stock title and home icon and puts the
 * inflated layout_action_bar in their place.
 */
package io.glide.fieldagent.module.ble.vk;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toolbar;

import fr.pelderio.sop.vk.VirtualKeyActivity;

import io.glide.fieldagent.R;

public class BaseVKActivity extends VirtualKeyActivity
{

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setUpActionBar();
	}

	/**
	 * Called from onCreate, and again by subclasses once they have installed their own toolbar. It
	 * does nothing when the activity has no action bar.
	 */
	public void setUpActionBar()
	{
		ActionBar actionBar = getActionBar();
		if ( actionBar != null )
		{
			actionBar.setDisplayShowCustomEnabled( true );
			actionBar.setDisplayShowTitleEnabled( false );
			actionBar.setDisplayShowHomeEnabled( false );

			// Set action bar layout
			LayoutInflater inflator = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View          view      = inflator.inflate( R.layout.layout_action_bar, null );

			actionBar.setCustomView( view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
																	  Gravity.FILL) );

			// set the full space between menu items on the top app bar
			Toolbar parent = (Toolbar) view.getParent();
			// The cast expects the action bar to be backed by a Toolbar, as set with setActionBar.
			// Zero insets let the custom view reach both edges of the bar.
			parent.setContentInsetsAbsolute( 0, 0 );
		}
	}
}
